// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpParams;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request with a body. With upJson/upString the body is that text (mediaType set) and the
 * parameters go into the query string; with files or isMultipart(true) it is multipart/form-data;
 * otherwise the parameters are sent as a url-encoded form.
 */
@SuppressWarnings("unchecked")
public abstract class BaseBodyRequest<R extends BaseBodyRequest> extends BaseRequest<R> {

    protected MediaType mediaType;
    protected String content;
    protected boolean isMultipart;

    public BaseBodyRequest(String url, String method) {
        super(url, method);
    }

    public R isMultipart(boolean isMultipart) {
        this.isMultipart = isMultipart;
        return (R) this;
    }

    public R upJson(String json) {
        this.content = json;
        this.mediaType = HttpParams.MEDIA_TYPE_JSON;
        return (R) this;
    }

    public R upString(String string) {
        this.content = string;
        this.mediaType = HttpParams.MEDIA_TYPE_PLAIN;
        return (R) this;
    }

    public R params(String key, File file) {
        params.put(key, file, file == null ? null : file.getName());
        return (R) this;
    }

    public R params(String key, File file, String fileName) {
        params.put(key, file, fileName);
        return (R) this;
    }

    @Override
    public RequestBody generateRequestBody() {
        if (mediaType != null) {
            // With upJson or upString given null, this stub still sends an empty text body; OkGo
            // then falls back to the form or multipart body.
            return RequestBody.create(mediaType, content == null ? "" : content);
        }
        if (isMultipart || !params.fileParamsMap.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
                for (String value : entry.getValue()) {
                    builder.addFormDataPart(entry.getKey(), value);
                }
            }
            for (Map.Entry<String, List<HttpParams.FileWrapper>> entry : params.fileParamsMap.entrySet()) {
                for (HttpParams.FileWrapper wrapper : entry.getValue()) {
                    // Every file part is sent as application/octet-stream in this stub, whereas
                    // OkGo uses the type it guessed from the file name.
                    builder.addFormDataPart(entry.getKey(), wrapper.fileName,
                            RequestBody.create(HttpParams.MEDIA_TYPE_STREAM, wrapper.file));
                }
            }
            return builder.build();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                builder.add(entry.getKey(), value);
            }
        }
        return builder.build();
    }

    @Override
    protected Request generateRequest(RequestBody requestBody) {
        String target = mediaType != null ? createUrlWithParams() : url;
        return appendHeaders(new Request.Builder()).url(target).method(method, requestBody).build();
    }
}
