/*
 * Looks up online subtitles for a video by content id and/or name plus its duration, using an OkGo
 * GET, and reports each outcome through OnlineSubTitleCallback.onQuery. getOnlineSubTitle builds
 * the query. BaseCallBackDevHDMI then delivers a success, an HTTP error or an exception. On
 * success, the body is parsed with Gson into OnlineSubTitleResponse, whose DataBean entries
 * describe the subtitle candidates. Every callback path passes an error code and a message, and
 * the response object is non-null only when parsing produced one.
 */
package com.cyvolio.yueyangvod.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.base.BaseCallBackDevHDMI;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;
import com.cyvolio.yueyangvod.net.base.BaseResponse;
import com.cyvolio.yueyangvod.net.base.ErrorCodeDevice;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.List;

import okhttp3.Response;

public class OnlineSubtitleRequest {
    public static void getOnlineSubTitle(final Context context, String cid, String name, long duration, final OnlineSubTitleCallback callback) {
        XLLogVod.i("OnlineSubtitleRequest", "cid : " + cid + " , name : " + name + " , duration : " + duration);
        // Returns without ever calling the callback when context is null, when both cid and name
        // are empty, or when duration is zero or negative, so a caller waiting on the callback
        // hears nothing in these cases.
        if(context == null || (TextUtils.isEmpty(cid) && TextUtils.isEmpty(name)) || duration <= 0) {
            return;
        }

        GetRequest getRequest = OkGo.get(UrlConstants.ONLINE_SUBTITLE_URL);
        // Only non-empty identifiers are sent, so the query may carry cid, name, or both.
        if(!TextUtils.isEmpty(cid)) {
            getRequest.params("cid", cid);
        }
        if(!TextUtils.isEmpty(name)) {
            getRequest.params("name", name);
        }
        if(duration > 0) {
            getRequest.params("duration", duration);
        }

        getRequest.execute(new BaseCallBackDevHDMI() {
            @Override
            public void doSuccess(String results) {
                XLLogVod.d("OnlineSubtitleRequest", "doSuccess result : " + results);
                OnlineSubTitleResponse subtitleResponse = null;
                if(results == null) {
                    // A null body is reported as "no server response" with a localized message and
                    // no response object.
                    callback.onQuery(ErrorCodeDevice.NET_ERROR_NONE_RESPONSE, context.getResources().getString(R.string.request_server_no_response), null);
                    return;
                } else {
                    // Parse exceptions are only printed here and fall through to the null check
                    // below, which reports NET_ERROR_JSON_EXCEPTION; Gson also returns null for an
                    // empty body, which takes the same path.
                    try {
                        Gson gson = new Gson();
                        subtitleResponse = gson.fromJson(results, OnlineSubTitleResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(subtitleResponse == null) {
                        callback.onQuery(ErrorCodeDevice.NET_ERROR_JSON_EXCEPTION, context.getResources().getString(R.string.request_parse_fail), null);
                        return;
                    }

                    // The server's own code and result text are passed through unchanged together
                    // with the parsed object, so the callback must check the code itself to tell a
                    // real hit from a server-side refusal.
                    callback.onQuery(subtitleResponse.getCode(), subtitleResponse.getResult(), subtitleResponse);
                }
            }

            @Override
            public void doHttpError(int requestCode, String message, Response response) {
                XLLogVod.d("OnlineSubtitleRequest", "doHttpError errorCode : " + requestCode + " , msg : " + message);
                // HTTP failures forward the HTTP request code and message, with a null response
                // object.
                callback.onQuery(requestCode, message, null);
            }

            @Override
            public void doException(Exception e, String message) {
                XLLogVod.d("OnlineSubtitleRequest", "doException msg : " + message);
                // Any exception during the call is mapped to NET_ERROR_EXCEPTION with the message
                // given by the base callback.
                callback.onQuery(ErrorCodeDevice.NET_ERROR_EXCEPTION, message, null);
            }
        });
    }

    /**
     * Receives an error code, a message and either the parsed reply or null.
     */
    public interface OnlineSubTitleCallback {
        void onQuery(int errorCode, String msg, OnlineSubtitleRequest.OnlineSubTitleResponse subTitleResponse);
    }

    /**
     * Gson target for the subtitle reply, so the field names must match the JSON keys code, result
     * and data.
     */
    public static class OnlineSubTitleResponse extends BaseResponse {

        private int code;
        private String result;
        private List<DataBean> data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public List<DataBean> getData() {
            return data;
        }

        public void setData(List<DataBean> data) {
            this.data = data;
        }

        /**
         * One subtitle candidate: its source cid, name, file extension, download url, duration and
         * the languages it offers.
         */
        public static class DataBean extends BaseNoConfoundClass {

            private String cid;
            private String name;
            private String ext;
            private String url;
            private long duration;
            private List<String> languages;

            public String getCid() {
                return cid;
            }

            public void setCid(String cid) {
                this.cid = cid;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public long getDuration() {
                return duration;
            }

            public void setDuration(int duration) {
                this.duration = duration;
            }

            public List<String> getLanguages() {
                return languages;
            }

            public void setLanguages(List<String> languages) {
                this.languages = languages;
            }
        }
    }
}
