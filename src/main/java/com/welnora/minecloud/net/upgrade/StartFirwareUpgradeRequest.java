/*
 * Asks the control service to begin a firmware upgrade on one device and reports a result code, a
 * JSON-RPC error code and a message. startUpgrade sends the GET with ct=1, v=1, the app version
 * and the device id. StartUpgradeCallback maps the outcome: the HTTP error code with "net error",
 * -1 for an exception, -2 when the reply or its result list is missing or empty, and otherwise the
 * first result value.
 */
package com.welnora.minecloud.net.upgrade;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

import okhttp3.Response;

/**
 * 开始固件升级
 */
public class StartFirwareUpgradeRequest {
    private static final String TAG = StartFirwareUpgradeRequest.class.getSimpleName();

    public interface StartUpgradeListener {
        /**
         * errorCode is 0 when the reply has no error object or when the request failed before a
         * reply was parsed. In those cases msg is a fixed text, not a server message.
         */
        void onResult(int resultCode, int errorCode, String msg);
    }

    public static class StartUpgradeCallback extends BaseCallBack {

        private StartUpgradeListener listener;

        public StartUpgradeCallback(StartUpgradeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int result, String errorMsg, Response response) {
            XLLog.d(TAG, "doHttpError errorCode = " + result);
            listener.onResult(result, 0, "net error");
        }

        @Override
        public void onFailure(Exception e, String errorMsg) {
            XLLog.d(TAG, "doException Exception = " + e);
            listener.onResult(-1, 0, "exception");
        }

        @Override
        public void onSuccess2(String result) {
            XLLog.d(TAG, "doSuccess result = " + result);
            StartUpgradeResponse response = (new Gson()).fromJson(result, StartUpgradeResponse.class);
            if (null == response) {
                listener.onResult(-2, 0, "no result");
                return;
            }

            // Only the first element of result becomes the code, and any later elements are
            // ignored.
            List<Integer> res = response.getResult();
            StartUpgradeResponse.ErrorBean error = response.getError();
            if (res == null || res.isEmpty()) {
                listener.onResult(-2, 0, "no result");
            } else {
                if (error != null) {
                    listener.onResult(res.get(0), error.getCode(), error.getMessage());
                } else {
                    listener.onResult(res.get(0), 0, "error is null");
                }
            }
        }
    }


    public static void startUpgrade(String deviceId, final StartUpgradeListener listener) {
        String request = ApiEndpoints.CONTROL_BASE_URL + "/upgradeStart";

        OkGo.<String>get(request)
                .params("ct", 1)
                .params("appversion", AppApplication.getVersionName())
                .params("v", 1)
                .params("deviceid", deviceId)
                .execute(new StartUpgradeCallback(listener));
    }
}
