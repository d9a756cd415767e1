/*
 * Asks the server whether an app update is recommended, and passes the caller the whole reply
 * parsed with Gson as a RecommendUpdateResponse, together with its iRet and sMsg. Transport
 * failures, BaseCallBack result codes and parse errors all report a null response with an error
 * code.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

public class RecommendUpdateRequest {

    private static final String TAG = RecommendUpdateRequest.class.getSimpleName();


    public interface UpdateCallback {
        void onResult(int iRet, String sMsg, RecommendUpdateResponse response);
    }

    /**
     * 检查更新
     */
    public static void checkUpdate(final UpdateCallback callback) {
        // Logs the full request URL before the request is sent.
        XLLog.info(TAG, "checkUpdate url : " + ApiEndpoints.apiBaseUrl + "/client/recommendupdate"
                + ApiEndpoints.getAppVersionQuery());

        OkGo.post(ApiEndpoints.apiBaseUrl + "/client/recommendupdate" + ApiEndpoints.getAppVersionQuery())
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int code, String msg, Response response) {
                        // Forwards BaseCallBack's code and message with no response object.
                        callback.onResult(code, msg, null);
                    }

                    @Override
                    public void onFailure(Exception e, String toastMsg) {
                        callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(),
                                com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage(), null);
                    }

                    @Override
                    public void onSuccess2(String resp) {
                        XLLog.d(TAG, "doSuccess result : " + resp);
                        try {
                            Gson gson = new Gson();
                            // The whole body is mapped, and iRet is not checked here, so a
                            // response object is passed on for error codes too; callers should
                            // check iRet before reading data. An empty body makes Gson return
                            // null, the field access below then throws, and the catch reports
                            // ERR_ANALYSIS.
                            RecommendUpdateResponse response = gson.fromJson(resp, RecommendUpdateResponse.class);
                            callback.onResult(response.iRet, response.sMsg, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(),
                                    com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage(), null);
                        }
                    }
                });


    }
}
