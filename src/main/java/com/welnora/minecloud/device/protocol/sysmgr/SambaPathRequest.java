/*
 * Reads and writes the list of directories the device scans for SMB sharing, each with one sysmgr
 * call tagged with TAG. Replies go straight to the caller's BaseCallBackDevice without parsing
 * here. An exception while building or starting a request is printed and swallowed, and in that
 * case the callback is never invoked.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.util.XLLog;

public class SambaPathRequest {
    public static final String TAG = SambaPathRequest.class.getSimpleName();

    public static void getSambaPaths(BaseCallBackDevice callback) {
        try {
            // The tag puts both the read and the write request under one OkGo key.
            GetRequest call = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=getsmbscandir").tag(TAG);
            call.execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body uses the DLNA path request's RequestBody type, serialised with Gson and logged
     * before it is posted.
     */
    public static void setSambaPaths(DLNAPathRequest.RequestBody requestBody, BaseCallBackDevice callback) {
        try {
            Gson gson = new Gson();
            String body = gson.toJson(requestBody);
            XLLog.d(TAG, "setAccessDir requestbody = " + body);
            PostRequest call = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=setsmbscandir")
                    .upJson(body).tag(TAG);

            call.execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
