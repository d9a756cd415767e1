// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * One HTTP request being put together: URL, parameters, headers, tag and timeouts. execute() runs
 * it synchronously; execute(callback) runs it on OkHttp's threads and delivers the callback on the
 * main thread. Parameters set again replace the earlier value unless isReplace is false.
 */
@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest> {

    protected String url;
    protected String method;
    protected Object tag;
    protected long readTimeOut;
    protected long writeTimeOut;
    protected long connectTimeout;
    protected HttpParams params = new HttpParams();
    protected LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    protected AbsCallback<?> mCallback;

    public BaseRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public R url(String url) {
        this.url = url;
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R connTimeOut(long connTimeOut) {
        this.connectTimeout = connTimeOut;
        return (R) this;
    }

    public R readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return (R) this;
    }

    public R writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return (R) this;
    }

    public R headers(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
        return (R) this;
    }

    public R params(Map<String, String> params, boolean... isReplace) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                params(entry.getKey(), entry.getValue(), isReplace);
            }
        }
        return (R) this;
    }

    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value, isReplace.length == 0 || isReplace[0]);
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, long value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, float value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, double value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, char value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public R params(String key, boolean value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Object getTag() {
        return tag;
    }

    public HttpParams getParams() {
        return params;
    }

    /** First value of a plain parameter, or null. Parameters written into the URL are not seen. */
    public String getUrlParam(String key) {
        List<String> values = params.urlParamsMap.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The body this request sends, or null for a request without one. */
    public abstract RequestBody generateRequestBody();

    protected abstract Request generateRequest(RequestBody requestBody);

    /** The URL with every plain parameter appended as a query string. */
    protected String createUrlWithParams() {
        StringBuilder sb = new StringBuilder(url);
        boolean first = url.indexOf('?') < 0;
        if (!first && !url.endsWith("?") && !url.endsWith("&") && !params.urlParamsMap.isEmpty()) {
            sb.append('&');
        }
        boolean started = false;
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                if (started) {
                    sb.append('&');
                } else if (first) {
                    sb.append('?');
                }
                started = true;
                sb.append(encode(entry.getKey())).append('=').append(encode(value));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Sets the default and the request's own headers and the tag on the builder. */
    protected Request.Builder appendHeaders(Request.Builder builder) {
        builder.header("Accept-Language", HttpHeaders.getAcceptLanguage());
        builder.header("User-Agent", HttpHeaders.getUserAgent());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return builder.tag(tag);
    }

    /** The shared client, or one derived from it (same dispatcher) when this request sets timeouts. */
    protected OkHttpClient getClient() {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        if (connectTimeout <= 0 && readTimeOut <= 0 && writeTimeOut <= 0) {
            return client;
        }
        OkHttpClient.Builder builder = client.newBuilder();
        if (connectTimeout > 0) builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /** Builds the OkHttp call for the request as it stands now. */
    public Call getCall() {
        RequestBody body = generateRequestBody();
        if (body != null && mCallback != null) {
            body = new ProgressRequestBody(body, mCallback);
        }
        return getClient().newCall(generateRequest(body));
    }

    /** Runs the request on the calling thread. */
    public Response execute() throws IOException {
        return getCall().execute();
    }

    /**
     * Calls onBefore on this thread (parameters it adds are sent), then sends the request. A 2xx
     * reply goes through convertSuccess (on OkHttp's thread) to onSuccess; any other reply reaches
     * onError with the response (its body kept readable), a failure with response null. onAfter
     * follows either. A call cancelled through its tag gets no callback.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        mCallback = callback;
        callback.onBefore(this);
        final Call call;
        try {
            call = getCall();
        } catch (final Exception e) {
            sendFailure(callback, null, null, e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    sendFailure(callback, call, null, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Response buffered = response;
                    ResponseBody body = response.body();
                    try {
                        if (body != null) {
                            buffered = response.newBuilder()
                                    .body(ResponseBody.create(body.contentType(), body.bytes())).build();
                        }
                    } catch (IOException e) {
                        // the body could not be read; the status is still reported
                    }
                    sendFailure(callback, call, buffered, null);
                    return;
                }
                try {
                    T result = callback.convertSuccess(response);
                    sendSuccess(callback, call, response, result);
                } catch (Exception e) {
                    if (!call.isCanceled()) {
                        sendFailure(callback, call, response, e);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void sendSuccess(final AbsCallback<T> callback, final Call call, final Response response, final T result) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result, call, response);
                callback.onAfter(result, null);
            }
        });
    }

    private static <T> void sendFailure(final AbsCallback<T> callback, final Call call, final Response response, final Exception e) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e);
                callback.onAfter(null, e);
            }
        });
    }

    /** Counts the bytes written and reports upload progress on the main thread. */
    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final AbsCallback<?> callback;

        ProgressRequestBody(RequestBody delegate, AbsCallback<?> callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            final long start = System.currentTimeMillis();
            Sink counting = new ForwardingSink(sink) {
                long written;
                long lastPost;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= 100 || written == total) {
                        lastPost = now;
                        final long current = written;
                        long elapsed = Math.max(1, now - start);
                        final long speed = current * 1000 / elapsed;
                        final float progress = total > 0 ? current * 1.0f / total : 0;
                        OkGo.getInstance().getDelivery().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.upProgress(current, total, progress, speed);
                            }
                        });
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
