/*
 * Checks with the server whether the current session is still valid, posting no parameters, and
 * reports the server's iRet and sMsg to a SessionCallback. Network failures map to NETWORK_BUSY
 * and unreadable replies map to ERR_ANALYSIS. BaseCallBack's own result code is passed through
 * unchanged, so callers must handle codes beyond those listed in the interface.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

import org.json.JSONObject;

public class SessionCheckRequest {

    public interface SessionCallback {
        /**
         * 服务器session检查结果
         * @param iRet    0为正常， -4未登录， -5需要重新登录
         * @param sMsg      出错信息
         */
        void onResult(int iRet, String sMsg);
    }

    /**
     * 检查服务器端session合法性
     */
    public static void checkSession(final SessionCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/user/check-session" + ApiEndpoints.getAppVersionQuery();

        OkGo.post(url)
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int code, String msg, Response response) {
                        // Passes the code from BaseCallBack straight through, with no translation
                        // into the session codes.
                        callback.onResult(code, msg);
                    }

                    @Override
                    public void onFailure(Exception e, String toastMsg) {
                        callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(), com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage());
                    }

                    @Override
                    public void onSuccess2(String resp) {
                        try {
                            JSONObject obj = new JSONObject(resp);

                            // A reply without iRet yields -1, which is not 0, so it never counts
                            // as a valid session.
                            int iRet = obj.optInt("iRet" ,-1);
                            String sMsg = obj.optString("sMsg", "");

                            callback.onResult(iRet, sMsg);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(), com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage());
                        }
                    }
                });
    }
}
