/*
 * Logs the user out by sending a POST to /user/logout and, without waiting for its reply, clearing
 * local session state: cookies, user info, devices and the account cache. The callback is optional
 * and only reports the server's iRet and sMsg, or the NETWORK_BUSY or ERR_ANALYSIS codes; the
 * local state is cleared whatever it reports.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.net.ErrorCode;

import de.greenrobot.event.EventBus;

import okhttp3.Response;

import org.json.JSONObject;

public class LogoutApi {

    public static void logout(final LogoutCallback callback) {
        OkGo.post(ApiEndpoints.apiBaseUrl + "/user/logout" + ApiEndpoints.getAppVersionQuery())
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int errorCode, String errMsg, Response response) {
                        if (callback != null) {
                            callback.onResult(errorCode, errMsg);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception, String string) {
                        if (callback != null) {
                            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess2(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply without iRet is reported as -1, and a missing sMsg as an
                            // empty string.
                            int iRet = json.optInt("iRet", -1);
                            String sMsg = json.optString("sMsg", "");

                            if (callback != null) {
                                callback.onResult(iRet, sMsg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage());
                            }
                        }
                    }
                });

        // OkGo's execute only queues the request, so these clearing steps run straight away and do
        // not depend on the server's answer.
        CookieManager2.getInstance().clearCookies();
        // The user id for the MessageEvent is read here, before setUserInfo(null) on the next line
        // clears the user info.
        EventBus.getDefault().post(new UserCenter.MessageEvent(UserCenter.getInstance().getUserId()));
        UserCenter.getInstance().setUserInfo((UserInfo) null);
        DeviceManager.getInstance().release();
        UserCenter.getInstance().clearAccountCache();
    }

    public interface LogoutCallback {
        void onResult(int code, String msg);
    }
}
