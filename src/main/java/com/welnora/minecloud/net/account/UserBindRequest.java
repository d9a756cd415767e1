/*
 * Changes the phone number bound to the account. bindAccount, which is deprecated, binds a phone
 * by type with one SMS code. switchBind moves the binding to a new phone, using codes sent to both
 * the old and the new number. When switchBind succeeds while a user is logged in, it writes the
 * new phone into the current user info and then logs the user out, all before the callback runs.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用户绑定功能
 */
public class UserBindRequest {

    public interface BindCallback {
        void onResult(int iRet, String sMsg);
    }

    @Deprecated
    public static void bindAccount(final int bindType, final String phone, final String smscode, final BindCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/user/bind" + ApiEndpoints.getAppVersionQuery();
        PostRequest request = OkGo.<String>post(url)
                .params("type", bindType)
                .params("phone", phone)
                .params("smscode", smscode);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                // Unlike the other failure paths in this class, this passes BaseCallBack's
                // toastMsg as the message instead of the NETWORK_BUSY text.
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(), toastMsg);
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    callback.onResult(iRet, sMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(), com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage());
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Forwards BaseCallBack's code and message unchanged.
                callback.onResult(code,msg);
            }
        });
    }


    /**
     * 代替绑定手机
     *
     * @param newPhone
     * @param newSmsCode
     * @param oldSmsCode
     * @param callback
     */
    public static void switchBind(final String newPhone, final String newSmsCode,
                                  final String oldSmsCode, final BindCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/user/switchbind" + ApiEndpoints.getAppVersionQuery();
        PostRequest request = OkGo.<String>post(url)
                .params("new_phone", newPhone)
                .params("new_smscode", newSmsCode)
                .params("old_smscode", oldSmsCode);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(),
                        com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage());
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");

                    // Success is tested against the literal 0 rather than ErrorCode.SUCCEED. The
                    // local update happens only when a user is logged in at the moment the reply
                    // arrives.
                    if (iRet == 0
                            && UserCenter.getInstance().isLogin()) {
                        // The phone is written before logout, so anything logout does with the
                        // current user info already sees the new number. Because logout runs
                        // before the callback, the caller finds the user logged out when onResult
                        // arrives.
                        UserCenter.getInstance().getUserInfo().phone = newPhone;
                        UserCenter.getInstance().logout();
                    }
                    callback.onResult(iRet, sMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(),
                            com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage());
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Passes BaseCallBack's code and message through without changing any local user
                // state.
                callback.onResult(code, msg);
            }
        });
    }
}
