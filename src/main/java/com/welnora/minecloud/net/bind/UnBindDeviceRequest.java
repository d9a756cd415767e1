/*
 * Unbinds a box by sending the shared bind request to the unbind path, with a method reference
 * that adapts UnbindCallback to OnBindListener.
 */
package com.welnora.minecloud.net.bind;

import com.welnora.minecloud.net.ApiEndpoints;

/**
 * 解除设备与当前账号的绑定
 */
public class UnBindDeviceRequest {

    public interface UnbindCallback {
        void onResult(int code, String msg);
    }

    public static void unbind(String deviceId, final UnbindCallback callback) {
        BindDeviceRequest.send(ApiEndpoints.PEER_UNBIND_PATH, deviceId, callback::onResult);
    }
}
