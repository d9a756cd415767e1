/*
 * Fetches the list of scan directories. On the local network it asks the device's sysmgr endpoint
 * directly; otherwise it calls the server's getScandir endpoint with the current device id as a
 * parameter.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseDeviceCallBack;
import com.welnora.minecloud.device.protocol.BaseDeviceResponse;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiUrls;

import java.util.List;

public class DevGetScanDirRequest {

    public static void getScanDir(BaseDeviceCallBack callback) {
        if(UrlConstantsDevice.isLocalNetwork()) {
            OkGo.get(UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=getscandir")
                    .execute(callback);
        } else {
            OkGo.get(ApiUrls.serverBaseUrl + "/getScandir")
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .execute(callback);
        }
    }

    public static class GetScanDirResponse extends BaseDeviceResponse {
        /**
         * Directory paths from the reply; Gson leaves this null when the body has no paths field.
         */
        public List<String> paths;
    }
}
