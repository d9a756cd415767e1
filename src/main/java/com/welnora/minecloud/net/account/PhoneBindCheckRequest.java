/*
 * Asks the server whether a phone number or an email address is already bound to an account, and
 * reports the answer to an IsBoundCallback. The request form carries the area code, the address
 * under a key chosen by its form, an account type and the verification code. The reply's
 * data.is_bind is turned into a boolean, and network, BaseCallBack and parse failures all report
 * false together with their error code.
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
 * 验证手机号或邮箱是否已被绑定
 */
public class PhoneBindCheckRequest {
    public interface IsBoundCallback {
        void onResult(int iRet, String sMsg, boolean isBound);
    }

    /**
     * 检测手机号或者邮箱是否被绑定
     * @param phone_area
     *           手机区号
     * @param phoneOrEmail
     *           手机号或者邮箱
     * @param smsCode
     *           验证码
     */
    public static void checkBound(final String phone_area, final String phoneOrEmail,
                                  final String smsCode, final IsBoundCallback callback) {
        String url = ApiEndpoints.apiBaseUrl + "/user/isbind" + ApiEndpoints.getAppVersionQuery();
        // StringUtil2.isEmail decides both the key and the account type. Input it accepts as an
        // email goes out as mail with account_type "1"; anything else goes out as phone with
        // account_type "0". The area code is sent in both cases.
        PostRequest request = OkGo.<String>post(url)
                .params("phone_area", phone_area)
                .params(StringUtil2.isEmail(phoneOrEmail) ? "mail" : "phone", phoneOrEmail)
                .params("account_type", StringUtil2.isEmail(phoneOrEmail) ? "1" : "0")
                .params("smscode", smsCode);

        request.execute(new BaseCallBack() {
            @Override
            public void onFailure(Exception e, String toastMsg) {
                // Reports false on failure, so false alone does not mean "not bound"; the code
                // tells the two apart.
                callback.onResult(com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getCode(),com.welnora.minecloud.net.ErrorCode.NETWORK_BUSY.getMessage(), false);
            }

            @Override
            public void onSuccess2(String resp) {
                try {
                    JSONObject obj = new JSONObject(resp);
                    int iRet = obj.optInt("iRet" ,-1);
                    String sMsg = obj.optString("sMsg", "");
                    // Stays false when data is missing. The flag is read whatever iRet says, so
                    // callers should check iRet before relying on it.
                    boolean isBound = false;

                    JSONObject jsonObject = obj.optJSONObject("data");
                    if (jsonObject != null) {
                        // Only is_bind equal to 1 counts as bound; a missing key gives optInt's 0,
                        // and any other value gives false.
                        isBound = jsonObject.optInt("is_bind") == 1;
                    }

                    callback.onResult(iRet, sMsg, isBound);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getCode(), com.welnora.minecloud.net.ErrorCode.ERR_ANALYSIS.getMessage(), false);
                }
            }

            @Override
            public void onResult(int code, String msg, Response response) {
                // Passes BaseCallBack's code and message through with isBound false.
                callback.onResult(code, msg,false);
            }
        });
    }
}
