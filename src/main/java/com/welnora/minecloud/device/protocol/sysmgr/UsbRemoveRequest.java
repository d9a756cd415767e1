/*
 * Asks the device to remove a USB disk through sysmgr's mnt/usb_remove call, with the given path
 * as the "name" query parameter and type=disk. A reply body goes through handleResponse, which
 * decodes a DefaultResponse and passes on its rtn and msg. An HTTP failure keeps its code and
 * text, and an error reported through onErrorMessage maps to the network-busy code.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;

import okhttp3.Response;

public class UsbRemoveRequest {

    public interface UsbRemoveCallback {
        void onResult(int retCode, String message);
    }

    public static void removeUsb(String path, final UsbRemoveCallback callback) {
        GetRequest quest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=mnt&func=usb_remove")
                .params("name", path).params("type", "disk");
        quest.execute(new BaseCallBackDevice() {
            @Override
            public void onResult(String response) {
                UsbRemoveRequest.handleResponse(callback, response);
            }

            @Override
            public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                callback.onResult(code,errorMsg);
            }

            @Override
            public void onErrorMessage(Exception e, String desc) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE,desc);
            }
        });
    }

    /**
     * A null or empty body makes Gson return null, so getRtn throws. That exception is caught here
     * and reported as the analysis-error code with its message, the same way as malformed JSON.
     */
    private static void handleResponse(final UsbRemoveCallback callback, String response) {
        try {
            DefaultResponse result = new Gson().fromJson(response, DefaultResponse.class);
            int rtn = result.getRtn();
            String msg = result.getMsg();
            callback.onResult(rtn, msg);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE));
        }
    }

}
