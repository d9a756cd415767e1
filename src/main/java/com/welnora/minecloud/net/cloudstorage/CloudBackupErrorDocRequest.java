/*
 * Loads a JSON document of error explanations, in English or Chinese, from a configurable host and
 * hands it to an ErrorDocCallback as a map of ErrorBean. The two fetch methods are identical apart
 * from the document path and the log label. Every outcome, whether a transport failure, a reported
 * exception, an empty body or an unparseable body, calls back once with a map, empty when nothing
 * was parsed, so callers never receive null. When the callback itself is null, the result is
 * dropped.
 */
package com.welnora.minecloud.net.cloudstorage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Response;

/**
 * 错误代码文档请求
 */

public class CloudBackupErrorDocRequest {

    private static final String TAG = CloudBackupErrorDocRequest.class.getSimpleName();
    /**
     * Public and not final, so other code can point both fetches at another host before calling
     * them.
     */
    public static String ERROR_DOC_HOST = "http://config.storage.example";

    /**
     * Receives one map per fetch, possibly empty and never null.
     */
    public interface ErrorDocCallback {

        void onErrorDocLoaded(HashMap<String, ErrorBean> errorDocs);
    }

    /**
     * Asynchronous: it returns at once and delivers the map later through callback.
     */
    public static void fetchEnglishErrorDocs(final ErrorDocCallback callback) {
        OkGo.get(ERROR_DOC_HOST + "/pmap/csbox/csbox-errcode_en.json").execute(new BaseCallBackDevice() {

            @Override
            public void onRequestFailed(int errorCode, String message, Response response) {
                if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }
            }

            @Override
            public void onResult(String responseBody) {
                // Logs the whole body, so a large document produces a large log line.
                XLLog.d(CloudBackupErrorDocRequest.TAG, "en, result-->" + responseBody);

                // An empty body calls back an empty map.
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<HashMap<String, ErrorBean>>() {
                        }.getType();
                        // Gson maps each top-level key of the document to an ErrorBean. A body of
                        // only whitespace makes Gson return null, which is passed on as an empty map.
                        HashMap<String, ErrorBean> errorDocs = gson.fromJson(responseBody, type);
                        if (callback != null) {
                            callback.onErrorDocLoaded(errorDocs != null ? errorDocs : new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                        }

                    } catch (Exception e) {
                        // Malformed JSON or a type mismatch lands here, for example a top-level
                        // value that is not an object, and Gson's exception is replaced by an
                        // empty map.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                        }
                    }

                } else if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }


            }
        });
    }

    /**
     * Same flow as fetchEnglishErrorDocs but for the Chinese document, so a change to one usually
     * needs the same change in the other.
     */
    public static void fetchChineseErrorDocs(final ErrorDocCallback callback) {
        OkGo.get(ERROR_DOC_HOST + "/pmap/csbox/csbox-errcode_cn.json").execute(new BaseCallBackDevice() {

            @Override
            public void onRequestFailed(int errorCode, String message, Response response) {
                if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }
            }

            @Override
            public void onResult(String responseBody) {
                XLLog.d(CloudBackupErrorDocRequest.TAG, "cn, result-->" + responseBody);
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<HashMap<String, ErrorBean>>() {
                        }.getType();
                        HashMap<String, ErrorBean> errorDocs = gson.fromJson(responseBody, type);
                        if (callback != null) {
                            callback.onErrorDocLoaded(errorDocs != null ? errorDocs : new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                        }
                    }

                } else if (callback != null) {
                    callback.onErrorDocLoaded(new HashMap<String, CloudBackupErrorDocRequest.ErrorBean>());
                }
            }
        });
    }


    /**
     * Bean for one document entry. Gson fills desc, reason and handle by field name and ignores
     * keys in an entry that match no field.
     */
    public final static class ErrorBean extends BaseResponse {

        /**
         * A fixed serialVersionUID keeps Java-serialized instances compatible across builds as
         * long as the fields stay compatible.
         */
        private static final long serialVersionUID = 2075176791444126203L;

        /**
         * 描述
         */
        private String desc;
        /**
         * 原因
         */
        private String reason;
        /**
         * 推荐处理
         */
        private String handle;


        public String getDesc() {
            return desc;
        }


        public String getHandle() {
            return handle;
        }


        public String getReason() {
            return reason;
        }


        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setHandle(String handle) {
            this.handle = handle;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

    }


}
