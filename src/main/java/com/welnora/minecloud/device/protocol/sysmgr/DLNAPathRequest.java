/*
 * Reads and writes the folder list the device uses for DLNA, through the sysmgr getdlnadir and
 * setdlnadir endpoints. Both calls hand the caller's BaseCallBackDevice straight to OkGo, so
 * parsing into ResponseBody or SettingResponse is left to the caller.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

public class DLNAPathRequest {

    public static final int ERROR_UNKNOWN = -99999;
    public static final String TAG = DLNAPathRequest.class.getSimpleName();

    /**
     * One entry of SettingResponse, pairing a path with its own result code.
     */
    public static class PathBody extends BaseResponse {
        public String path;
        public int result;
    }

    public static class RequestBody extends BaseResponse {
        public List<String> paths;

        public RequestBody(List<String> paths) {
            this.paths = paths;
        }
    }

    /**
     * Reply to getDlnaPaths; paths starts as an empty list, so a reply that omits the key still
     * leaves a list rather than null.
     */
    public static class ResponseBody extends BaseResponse {
        public int all_disk;
        public List<String> paths = new ArrayList();
        public int rtn;
    }

    public static class SettingResponse extends BaseResponse {
        public List<PathBody> paths = new ArrayList();
        public int rtn;
    }

    public static void getDlnaPaths(BaseCallBackDevice callBack) {
        try {
            StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
            url.append("/sysmgr?opt=getdlnadir");
            // Tagged with TAG so these requests can be cancelled together through OkGo's tag
            // cancellation; an exception while building the request is only printed and the
            // callback is never called.
            OkGo.<String>get(url.toString()).tag(TAG).execute(callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDlnaPaths(RequestBody body, BaseCallBackDevice callBack) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(body);
            // Logs the outgoing JSON body before it is posted.
            XLLog.d(TAG, "setAccessDir requestbody = " + json);

            StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
            url.append("/sysmgr?opt=setdlnadir");
            OkGo.<String>post(url.toString()).upJson(json).tag(TAG).execute(callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
