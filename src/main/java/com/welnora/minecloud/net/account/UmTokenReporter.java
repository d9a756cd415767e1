/*
 * Sends a push token to the /report/um-token endpoint; LoginApi calls it after each login reply
 * with iRet 0. Success, HTTP error and failure are only written to the debug log under
 * MessagePushManager.TAG, and nothing is returned to the caller.
 */
package com.welnora.minecloud.net.account;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

public class UmTokenReporter {

    public static void reportUmToken(String umToken) {
        // The token and the current user id are logged before the empty check, so even a skipped
        // report leaves a log line.
        XLLog.d(MessagePushManager.TAG, "reportUMToken um_token = " + umToken
                + "; UserId=" + UserCenter.getInstance().getUserId());

        // A null or empty token sends nothing.
        if (!TextUtils.isEmpty(umToken)) {
            PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/report/um-token" + ApiEndpoints.getAppVersionQuery() + "&nc=GB")
                    .params("um_token", umToken);
            request.execute(new BaseCallBack() {

                @Override
                public void onResult(int errorCode, String errMsg, Response response) {
                    XLLog.d(MessagePushManager.TAG, "reportUMToken doHttpError errorCode = " + errorCode);
                }

                @Override
                public void onFailure(Exception exception, String string) {
                    XLLog.d(MessagePushManager.TAG, "reportUMToken doException Exception = " + exception);
                }

                @Override
                public void onSuccess2(String response) {
                    XLLog.d(MessagePushManager.TAG, "reportUMToken doSuccess result = " + response);
                }
            });
        }
    }
}
