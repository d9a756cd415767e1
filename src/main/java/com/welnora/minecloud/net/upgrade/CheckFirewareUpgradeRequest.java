/*
 * Sends the upgrade-check GET for one device id and turns the JSON-RPC reply into a five-value
 * listener call. checkUpgrade adds ct=1, v=1, the app version and the device id as query
 * parameters, and hands the call to UpgradeCheckCallback. The callback uses Gson to parse the body
 * into CheckUpgradeResponse. It then forwards the result code, the JSON-RPC error code and
 * message, the package name and the description. On every non-success path errCode is -1 and the
 * three strings are null.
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
 * 检查固件升级 请求<p/>
 */
public class CheckFirewareUpgradeRequest {
    private static final String TAG = CheckFirewareUpgradeRequest.class.getSimpleName();

    public interface UpgradeCheckListener {
        /**
         * 升级查询结果回调
         *
         * @param resultCode      result字段的值（如果jsonrpc报文头没有解析出来，则表示失败）
         * @param errCode         jsonrpc协议错误
         * @param errorMsg        错误描述
         * @param upgradePackName 升级包
         * @param description     升级描述
         */
        void onResult(int resultCode, int errCode, String errorMsg, String upgradePackName, String description);
    }

    public static class UpgradeCheckCallback extends BaseCallBack {

        private UpgradeCheckListener listener;

        public UpgradeCheckCallback(UpgradeCheckListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess2(String result) {
            XLLog.d(TAG, "doSuccess result = " + result);
            // -3 marks a null body and -2 a body that Gson turned into no object, which keeps the
            // two cases apart.
            if (null == result) {
                listener.onResult(-3, -1, null, null, null);
                return;
            }
            CheckUpgradeResponse response = (new Gson()).fromJson(result, CheckUpgradeResponse.class);
            if (null == response) {
                listener.onResult(-2, -1, null, null, null);
            } else {
                // getResultCode can itself return -4 or -5 when result is missing or unreadable.
                // getApp and getDescription return null when the second result element is absent.
                listener.onResult(response.getResultCode(), response.getErrorCode(), response.getErrorMsg(),
                        response.getApp(), response.getDescription());
            }
        }

        @Override
        public void onResult(int result, String errorMsg, Response response) {
            XLLog.d(TAG, "doHttpError errorCode = " + result);
            // The HTTP error code is passed through as resultCode, while onFailure reduces every
            // exception to -1.
            listener.onResult(result, -1, null, null, null);
        }

        @Override
        public void onFailure(Exception e, String errorMsg) {
            XLLog.d(TAG, "doException Exception = " + e);
            listener.onResult(-1, -1, null, null, null);
        }

    }

    public static void checkUpgrade(String deviceId, final UpgradeCheckListener listener) {
        String request = ApiEndpoints.CONTROL_BASE_URL + "/upgradeCheck";
        XLLog.info(TAG, "request url : " + request);

        OkGo.<String>get(request)
                .params("ct", 1)
                .params("appversion", AppApplication.getVersionName())
                .params("v", 1)
                .params("deviceid", deviceId)
                .execute(new UpgradeCheckCallback(listener));
    }

}
