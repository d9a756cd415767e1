/*
 * Sends a new list of scan directories as a JSON body holding a paths array. On the local network
 * it posts to the device's sysmgr endpoint; otherwise it posts to the server's setScandir endpoint
 * and adds deviceid as a parameter.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseDeviceCallBack;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiUrls;

import java.util.List;

public class DevSetScanDirRequest {

    public static void setScanDir(List<String> paths, BaseDeviceCallBack callback) {
        // The body is serialised once before the branch, so both routes send the same JSON. A null
        // list gives an object without paths, since Gson skips null fields by default.
        String json = new Gson().toJson(new MyBody(paths));
        if(UrlConstantsDevice.isLocalNetwork()) {
            OkGo.post(UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=setscandir")
                    .upJson(json)
                    .execute(callback);
        } else {
            OkGo.post(ApiUrls.serverBaseUrl + "/setScandir")
                    .upJson(json)
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .execute(callback);
        }
    }

    private static class MyBody extends BaseJavaBean {

        public List<String> paths;

        public MyBody(List<String> paths) {
            this.paths = paths;
        }
    }

}
