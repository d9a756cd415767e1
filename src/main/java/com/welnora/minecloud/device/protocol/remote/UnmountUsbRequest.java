/*
 * Asks the router to unmount its USB disk. It uses the device's sysmgr umount_usb function when
 * reachable locally, and the control server's umountUSBDisk call otherwise. A successful reply
 * from either path goes to parseUnmountResult, and the server reply is first unwrapped with
 * extractResult. Transport errors map to the network-busy code, and other failures pass their own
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

public class UnmountUsbRequest {
    public interface UnmountCallback {
        void onResult(int rtn, String msg);
    }

    /**
     * callback must not be null; no branch checks it before calling.
     */
    public static void unmountUsb(final UnmountCallback callback) {
        if (UrlConstantsDevice.isConnected()) {
            String url = UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=mnt&func=umount_usb";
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
                    parseUnmountResult(callback, result);
                }
            });

        } else {
            // The server routes the unmount by the current device id.
            String deviceid = DeviceManager.getInstance().getDeviceId();
            GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/umountUSBDisk")
                    .params("deviceid", deviceid)
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1);
            request.execute(new BaseCallBack() {
                @Override
                public void onResult(int rtn, String msg, Response response) {
                    // A non-success reply from the server reports its rtn and msg straight
                    // through, without parsing a body.
                    callback.onResult(rtn, msg);
                }

                @Override
                public void onFailure(Exception e, String msg) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
                }

                @Override
                public void onSuccess2(String result) {

                    // Strips the server wrapper so the parser sees the device's own reply shape.
                    String reply = extractResult(result);
                    parseUnmountResult(callback, reply);
                }
            });

        }
    }

    /**
     * Valid JSON is reported with its own rtn and msg, leaving the caller to decide what success
     * means. A null or empty reply parses to null, getRtn throws, and the catch reports the
     * analysis error code with its standard message.
     */
    private static void parseUnmountResult(final UnmountCallback callback, String reply) {
        try {
            DefaultResponse response = new Gson().fromJson(reply, DefaultResponse.class);
            callback.onResult(response.getRtn(), response.getMsg());
        } catch (Exception e){
            e.printStackTrace();
            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE));
        }
    }
}
