/*
 * Sends a list of scan directories as JSON, shaped {"paths":[...]}. It goes to the device's sysmgr
 * endpoint when the device is reachable locally, or to the control server otherwise. A single
 * callback turns the DefaultResponse reply into rtn and msg for the caller.
 */
package com.welnora.minecloud.device.protocol.remote;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;

import java.util.List;

import okhttp3.Response;

/**
 * 设置扫描目录（可以设置多个）
 */
@Deprecated
public class DevSetScanDirRequest {

    public interface SetScanDirCallback {
        void onResult(int rtn, String msg);
    }

    /**
     * callback must not be null. paths is serialized as given, and plain Gson omits null fields,
     * so a null list sends {}.
     */
    public static void setScanDirs(List<String> paths, final SetScanDirCallback callback) {

        BaseCallBackDevice callBack = new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int code, String msg, Response response) {
                callback.onResult(code, msg);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg);
            }

            @Override
            public void onResult(String result) {

                DefaultResponse response;
                // Any parse exception is folded into null, so malformed bodies and bodies that
                // parse to null both take the same branch below.
                try {
                    response = new Gson().fromJson(result, DefaultResponse.class);
                } catch (Exception e) {
                    response = null;
                }
                if (response == null) {
                    // On parse failure, the raw body is passed as msg rather than a resource
                    // message.
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, result);
                    return;
                }
                callback.onResult(response.getRtn(), response.getMsg());
            }
        };
        MyBody myBody = new MyBody(paths);
        // The body is built once and reused by whichever branch runs.
        String body = new Gson().toJson(myBody);

        if (UrlConstantsDevice.isConnected()) {
            // The direct device call posts the JSON body to the setscandir operation, with no tag.
            PostRequest request = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=setscandir");
            request.upJson(body).execute(callBack);

        } else {
            // The server call carries the same JSON body, plus the device id, app version, and v
            // and ct set to 1 as parameters.
            PostRequest request = OkGo.post(ApiEndpoints.CONTROL_BASE_URL + "/setScandir")
                    .upJson(body)
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1);
            request.execute(callBack);
        }
    }

    private static class MyBody extends BaseJavaBean {
        public List<String> paths;

        public MyBody(List<String> paths) {
            this.paths = paths;
        }
    }
}
