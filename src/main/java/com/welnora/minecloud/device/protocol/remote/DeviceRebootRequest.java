/*
 * Asks the router to reboot. It uses the device's sysmgr endpoint when reachable locally, and the
 * control server's deviceReboot call otherwise. A successful reply from either path goes to
 * parseRebootResult, and the server reply is first unwrapped with extractResult. Transport errors
 * map to the network-busy code, while HTTP failures and server non-success replies pass their own
 * code and message through.
 */
package com.welnora.minecloud.device.protocol.remote;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;

import okhttp3.Response;

/**
 * 路由器重启操作
 */
public class DeviceRebootRequest {
    public interface RebootCallback {
        void onResult(int rtn, String msg);
    }

    /**
     * callback must not be null; no branch checks it.
     */
    public static void reboot(final RebootCallback callback) {
        if (UrlConstantsDevice.isConnected()){
            String url = UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=mnt&func=reboot";
            OkGo.get(url).execute(new BaseCallBackDevice() {
                @Override
                public void onRequestFailed(int code, String msg, Response response) {
                    // An HTTP-level failure from the device passes its code and message through
                    // unchanged.
                    callback.onResult(code, msg);
                }

                @Override
                public void onErrorMessage(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
                }

                @Override
                public void onResult(String result) {
                    parseRebootResult(callback, result);
                }
            });

        } else {
            // The server needs the current device id to route the reboot to the right router.
            String deviceid = DeviceManager.getInstance().getDeviceId();

            GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/deviceReboot")
                    .params("deviceid", deviceid)
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1);
            request.execute(new BaseCallBack() {
                @Override
                public void onResult(int rtn, String msg, Response response) {
                    // A non-success reply from the server reports its rtn and msg directly,
                    // without parsing a body.
                    callback.onResult(rtn, msg);
                }

                @Override
                public void onFailure(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
                }

                @Override
                public void onSuccess2(String result) {

                    // Strips the server wrapper so the parser sees the same shape the device
                    // returns.
                    String reply = extractResult(result);
                    parseRebootResult(callback, reply);
                }
            });
        }
    }

    /**
     * A reply that is valid JSON is reported with whatever rtn and msg it carries. A null or empty
     * reply makes fromJson return null, so getRtn throws and the catch reports the analysis error
     * code with its standard message.
     */
    private static void parseRebootResult(RebootCallback callback, String reply) {
        try {
            DefaultResponse response = new Gson().fromJson(reply, DefaultResponse.class);
            callback.onResult(response.getRtn(), response.getMsg());
        } catch (Exception e){
            e.printStackTrace();
            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE));
        }
    }
}
