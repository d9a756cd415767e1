/*
 * Binds a box to the logged-in account with a GET to the control host, and send shares that
 * request with unbinding. send adds the device id, the app version and fixed v and ct parameters.
 * BaseCallBack routes each outcome to one of three overrides, and each one turns it into a code
 * and a message for OnBindListener.
 */
package com.welnora.minecloud.net.bind;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Response;

/**
 * 绑定设备到当前账号
 */
public class BindDeviceRequest {

    public interface OnBindListener {
        void onBindResult(int code, String msg);
    }

    public static void bindDevice(String deviceId, final OnBindListener listener) {
        send(ApiEndpoints.PEER_BIND_PATH, deviceId, listener);
    }

    /** Asks the control host to bind or unbind (path) the box deviceId; the answer goes to listener. */
    static void send(String path, String deviceId, final OnBindListener listener) {
        OkGo.get(ApiEndpoints.CONTROL_BASE_URL + path)
                .params("deviceid", deviceId)
                .params("appversion", AppApplication.getVersionName())
                .params("v", 1)
                .params("ct", 1)
                .execute(new BaseCallBack() {
                    @Override
                    public void onResult(int code, String msg, Response response) {
                        // Passes on the code and message that BaseCallBack has already decided,
                        // unchanged.
                        listener.onBindResult(code, msg);
                    }

                    @Override
                    public void onFailure(Exception e, String msg) {
                        // Reports NETWORK_BUSY's code but keeps the message BaseCallBack supplied,
                        // not NETWORK_BUSY's own message.
                        listener.onBindResult(ErrorCode.NETWORK_BUSY.getCode(), msg);
                    }

                    @Override
                    public void onSuccess2(String result) {
                        try {
                            // The body's rtn and msg go to the listener as they are. A null body
                            // makes fromJson return null, so the next line throws, and that case
                            // ends as ERR_ANALYSIS like malformed text.
                            DefaultResponse response = new Gson().fromJson(result, DefaultResponse.class);
                            listener.onBindResult(response.getRtn(), response.getMsg());
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onBindResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage());
                        }
                    }
                });
    }
}
