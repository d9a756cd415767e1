/*
 * Polls the control service for a device's firmware upgrade progress and reports a result code and
 * the current stage name. requestProgress sends a GET with the same ct, appversion, v and deviceid
 * parameters as the other upgrade requests. ProgressCallback decodes the body into
 * UpgradeProgressResponse. The codes chosen locally are -1 for an HTTP error, -2 for an exception,
 * -3 for a null body, and -4 when parsing throws or yields null.
 */
package com.welnora.minecloud.net.upgrade;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

/**
 * 固件升级进度查询
 */
public class FirmwareUpgradeProgressRequest {

    private static final String TAG = FirmwareUpgradeProgressRequest.class.getSimpleName();

    public interface ProgressListener {
        /**
         * name is the name field of the reply's second result element, or null on any failure
         * path.
         */
        void onResult(int result, String name);
    }

    public static void requestProgress(String deviceId, final ProgressListener listener) {
        String request = ApiEndpoints.CONTROL_BASE_URL + "/upgradeProgress";

        OkGo.<String>get(request)
                .params("ct", 1)
                .params("appversion", AppApplication.getVersionName())
                .params("v", 1)
                .params("deviceid", deviceId)
                .execute(new ProgressCallback(listener));
    }

    public static class ProgressCallback extends BaseCallBack {

        private ProgressListener listener;

        public ProgressCallback(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess2(String result) {
            XLLog.d(TAG, "doSuccess result = " + result);
            if (null == result) {
                listener.onResult(-3, null);
                return;
            }

            try {
                UpgradeProgressResponse response = (new Gson()).fromJson(result, UpgradeProgressResponse.class);
                if (null == response) {
                    listener.onResult(-4, null);
                } else {
                    // A parsed reply can still carry -4 or -5 from getResultCode. So -4 alone does
                    // not tell whether the JSON itself or its result field could not be read.
                    listener.onResult(response.getResultCode(), response.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onResult(-4, null);
            }
        }

        @Override
        public void onResult(int result, String errorMsg, Response response) {
            XLLog.d(TAG, "doHttpError errorCode = " + result);
            listener.onResult(-1, null);
        }

        @Override
        public void onFailure(Exception e, String errorMsg) {
            XLLog.d(TAG, "doException Exception = " + e);
            listener.onResult(-2, null);
        }

    }
}
