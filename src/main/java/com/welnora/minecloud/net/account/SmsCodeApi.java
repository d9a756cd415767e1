/*
 * Asks the server to send a verification code to a phone or mail account by POSTing to
 * /sys/getsmscode, then hands the parsed GetSmsCodeResponse with its iRet and sMsg to
 * SmsCodeCallback. The short overload derives the account type from the account string, and the
 * long one sends every field as given. Failures report NETWORK_BUSY or ERR_ANALYSIS with a null
 * response.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.StringUtil2;

import okhttp3.Response;

public class SmsCodeApi {

    public static void sendSmsCode(String phoneArea, String mailORphone, String picCode, int smscodeWay, SmsCodeCallback callback) {
        // StringUtil2.isEmail decides accountType: an account it accepts gives 1, anything else 0.
        SmsCodeApi.sendSmsCode(phoneArea, mailORphone, picCode, smscodeWay, 1, StringUtil2.isEmail(mailORphone) ? 1 : 0, callback);
    }

    public static void sendSmsCode(String phoneArea, String account, String picCode, int checkCode, int smscodeWay, int accountType,  final SmsCodeCallback callback) {

        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/sys/getsmscode" + ApiEndpoints.getAppVersionQuery())
                .params("phone_area", phoneArea)
                .params(accountType == 1 ? "mail" : "phone", account)
                .params("img_code", picCode)
                .params("check", checkCode)
                .params("type", smscodeWay)
                .params("account_type", accountType);
        request.execute(new BaseCallBack() {
            @Override
            public void onResult(int errorCode, String errMsg, Response response) {
                callback.onResult(errorCode, errMsg, null);
            }

            @Override
            public void onFailure(Exception exception, String string) {
                callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
            }

            @Override
            public void onSuccess2(String response) {
                try {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, so the next line then throws and the
                    // catch reports ERR_ANALYSIS.
                    GetSmsCodeResponse result = gson.fromJson(response, GetSmsCodeResponse.class);
                    callback.onResult(result.iRet, result.sMsg, result);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                }
            }
        });
    }

    public interface SmsCodeCallback {
        void onResult(int code, String msg, GetSmsCodeResponse getSmsCodeResponse);
    }
}
