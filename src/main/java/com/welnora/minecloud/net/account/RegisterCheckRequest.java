/*
 * Asks the server whether a phone number is already registered, and reports iRet, sMsg and a
 * register flag. The flag is 0 for not registered, 1 for registered, and -1 when it is unknown
 * because of a network or parse failure or a reply without it.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 检测帐号是否已注册
 */
public class RegisterCheckRequest {

    public interface RegisterCheckCallback {
        void onResult(int iRet, String sMsg, int isRegister);// 0未注册，1已注册
    }

    public static void checkRegistered(final String phone, final RegisterCheckCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/user/check" + ApiEndpoints.getAppVersionQuery();
        // The connection timeout is 6 * 1000 = 6000 ms for this request only.
        PostRequest request = OkGo.<String>post(url)
                .params("phone", phone)
                .connTimeOut(6 * 1000);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(),com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage(), -1);
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    // Read from the top level of the reply, not from a data object, and regardless
                    // of iRet.
                    int register = obj.optInt("register", -1);// 0未注册，1已注册
                    callback.onResult(iRet, sMsg, register);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(), com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage(), -1);
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Passes BaseCallBack's code and message through with the register flag -1.
                callback.onResult(code, msg,-1);
            }
        });
    }

}
