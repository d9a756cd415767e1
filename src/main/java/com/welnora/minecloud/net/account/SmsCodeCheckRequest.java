/*
 * Sends a phone or email verification code to the server for checking, and reports only iRet and
 * sMsg. The form carries the area code, the address under "mail" or "phone" as StringUtil2.isEmail
 * decides, account_type "1" for email or "0" otherwise, and the code. Network failures map to
 * NETWORK_BUSY, unreadable replies map to ERR_ANALYSIS, and BaseCallBack's own result codes are
 * passed through unchanged.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.StringUtil2;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 检查短信或邮件验证码
 */
public class SmsCodeCheckRequest {

    public interface SmsCodeCallback {
        void onResult(int iRet, String sMsg);
    }

    public static void checkSmsCode(final String phone_area, final String phoneOrEmail,
                                    final String smsCode, final SmsCodeCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/sys/checksmscode" + ApiEndpoints.getAppVersionQuery();
        // The same isEmail check picks both the key and account_type, so the two always agree. The
        // area code is sent for emails too.
        PostRequest request = OkGo.<String>post(url)
                .params("phone_area", phone_area)
                .params(StringUtil2.isEmail(phoneOrEmail) ? "mail" : "phone", phoneOrEmail)
                .params("account_type", StringUtil2.isEmail(phoneOrEmail) ? "1" : "0")
                .params("smscode", smsCode);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(), com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage());
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    // A missing iRet becomes -1 and a missing sMsg becomes an empty string, so the
                    // callback always receives non-null text.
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
                callback.onResult(code, msg);
            }
        });
    }
}
