/*
 * Reads the list of scan directories from the device when it is reachable locally, or from the
 * control server otherwise. Both paths share one device-style callback, so the server reply is
 * parsed as it arrives, without unwrapping. The parsed GetScanDirResponse is returned together
 * with its own rtn and msg.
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
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

import okhttp3.Response;

/**
 * 获取扫描目录
 */
@Deprecated
public class DevGetScanDirRequest {

    public interface ScanDirCallback {
        void onResult(int rtn, String msg, GetScanDirResponse response);
    }

    public  static class GetScanDirResponse extends BaseResponse{
        /**
         * rtn starts at -1. Gson overwrites it when the field is present, and builds this class
         * through its no-arg constructor, so a reply without rtn keeps -1.
         */
        private int rtn = -1;
        private String msg;
        public List<String> paths;
    }


    /**
     * callback must not be null; no path checks it before calling.
     */
    public static void getScanDirs(final ScanDirCallback callback) {
        BaseCallBackDevice httpEngineCallback = new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int code, String msg, Response response) {
                callback.onResult(code, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String result) {
                try {
                    // A null or empty body makes fromJson return null, so reading response.rtn
                    // throws and the catch reports an analysis error with its standard message.
                    GetScanDirResponse response = new Gson().fromJson(result, GetScanDirResponse.class);
                    callback.onResult(response.rtn, response.msg, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE), null);
                }
            }
        };

        if (UrlConstantsDevice.isConnected()) {
            // Unlike the partitions request, neither request here is tagged.
            OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=getscandir").execute(httpEngineCallback);
        } else {
            // Identifies the device and app version by query parameters, with v and ct both sent
            // as 1.
            GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/getScandir")
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1);
            request.execute(httpEngineCallback);
        }
    }
}
