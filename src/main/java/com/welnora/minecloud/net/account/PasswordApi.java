/*
 * Sends the three password requests (set at sign-up, reset, and change) as form POSTs through
 * OkGo, to endpoint paths from ApiEndpoints with the app version query appended. Each builder uses
 * StringUtil2.isEmail to choose whether the account goes in a mail or a phone field and sets
 * account_type to match. It then passes a PasswordHttpCallback, which turns each response path
 * into one code and message for the caller's PasswordCallback.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.StringUtil2;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 设置密码(注册)、找回密码、修改密码. Passwords go out hashed as at login (Md5Utils.md5Permuted).
 */
public class PasswordApi {

    /**
     * Receives either the code and message that BaseCallBack passes to onResult, the iRet and sMsg
     * parsed from a body, or a local ErrorCode pair for network and parse failures.
     */
    public interface PasswordCallback {
        void onResult(int code, String msg);
    }

    /**
     * 注册: 手机号或邮箱 + 验证码 + 新密码
     */
    public static void setPassword(String phoneArea, String phoneOrEmail, String smsCode, String password, PasswordCallback callback) {
        // When isEmail accepts the input, the request carries mail and account_type 1; otherwise
        // it carries phone and account_type 0. phone_area is sent in both cases.
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + ApiEndpoints.SET_PWD_PATH + ApiEndpoints.getAppVersionQuery())
                .params("phone_area", phoneArea)
                .params(StringUtil2.isEmail(phoneOrEmail) ? "mail" : "phone", phoneOrEmail)
                .params("account_type", StringUtil2.isEmail(phoneOrEmail) ? "1" : "0")
                .params("smscode", smsCode)
                .params("pwd", Md5Utils.md5Permuted(password));
        request.execute(new PasswordHttpCallback(callback));
    }

    /**
     * 找回密码: qrCode 为扫描到的设备二维码(账号未绑定设备时为空)
     */
    public static void forgetPassword(String phoneArea, String phoneOrEmail, String smsCode, String qrCode, String password, PasswordCallback callback) {
        // Same account fields as setPassword, plus qrcode.
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + ApiEndpoints.FORGET_PWD_PATH + ApiEndpoints.getAppVersionQuery())
                .params("phone_area", phoneArea)
                .params(StringUtil2.isEmail(phoneOrEmail) ? "mail" : "phone", phoneOrEmail)
                .params("account_type", StringUtil2.isEmail(phoneOrEmail) ? "1" : "0")
                .params("smscode", smsCode)
                .params("qrcode", qrCode)
                .params("pwd", Md5Utils.md5Permuted(password));
        request.execute(new PasswordHttpCallback(callback));
    }

    /**
     * 修改密码(需登录)
     */
    public static void updatePassword(String phoneOrEmail, String smsCode, String oldPassword, String newPassword, PasswordCallback callback) {
        // Sends no phone_area, unlike the other two, and hashes the old and new passwords
        // separately.
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + ApiEndpoints.UPDATE_PWD_PATH + ApiEndpoints.getAppVersionQuery())
                .params(StringUtil2.isEmail(phoneOrEmail) ? "mail" : "phone", phoneOrEmail)
                .params("account_type", StringUtil2.isEmail(phoneOrEmail) ? "1" : "0")
                .params("smscode", smsCode)
                .params("old_pwd", Md5Utils.md5Permuted(oldPassword))
                .params("new_pwd", Md5Utils.md5Permuted(newPassword));
        request.execute(new PasswordHttpCallback(callback));
    }

    /**
     * One instance per request, bound to the caller's callback; every path below calls that
     * callback directly, so it has to be non-null.
     */
    private static class PasswordHttpCallback extends BaseCallBack {
        private PasswordCallback callback;

        PasswordHttpCallback(PasswordCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(int code, String msg, Response response) {
            callback.onResult(code, msg);
        }

        @Override
        public void onFailure(Exception e, String msg) {
            // The exception and msg are dropped; for a transport failure the caller only sees the
            // NETWORK_BUSY code and message.
            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage());
        }

        @Override
        public void onSuccess2(String resp) {
            try {
                JSONObject obj = new JSONObject(resp);
                // Missing fields fall back to iRet -1 and an empty sMsg; a body of {"iRet":0}
                // gives the caller code 0 and an empty message.
                callback.onResult(obj.optInt("iRet", -1), obj.optString("sMsg", ""));
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when resp is not a JSON object, so a plain-text body reports
                // ERR_ANALYSIS instead of throwing out of the callback.
                callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage());
            }
        }
    }
}
