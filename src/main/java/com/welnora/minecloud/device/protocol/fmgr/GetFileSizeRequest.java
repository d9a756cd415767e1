/*
 * Posts a list of paths as JSON to the device's file-manager size endpoint and hands the raw reply
 * to the caller's device callback. MyResponse describes the reply fields the caller can parse: rtn
 * and the total size.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

public class GetFileSizeRequest {
    public static final String TAG = GetFileSizeRequest.class.getSimpleName();
    public static void getFileSize(List<String> paths,BaseCallBackDevice callBackDevice){
        try {
            Body body = new Body(paths);
            String request = new Gson().toJson(body);
            XLLog.d(TAG,"getFileSize request body = " + request);
            // The operation is selected by the opt=getsize query on the shared fmgr path.
            PostRequest postRequest = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=getsize");
            // The read timeout is set to 60000 ms, one minute, for this request only.
            postRequest.readTimeOut(60000L);
            postRequest.upJson(request);
            // The class-name tag groups pending size requests under one OkGo tag, for example so
            // they can be cancelled together.
            postRequest.tag(TAG).execute(callBackDevice);
        }catch (Exception e){
            // An exception while building or sending the request is only logged. The callback is
            // not invoked on this path.
            XLLog.error(TAG,"getFileSize exception -->" + e.toString());
        }
    }

    public static class Body extends BaseJavaBean{
        /**
         * Serialized under file_list, so two paths become {"file_list":["a","b"]}.
         */
        @SerializedName("file_list")
        public List<String> mPathList;
        public Body(List<String> pathList){
            mPathList = pathList;
        }
    }

    public static class MyResponse extends BaseResponse{
        @SerializedName("rtn")
        public int rtn;
        /**
         * A long, so totals above Integer.MAX_VALUE bytes (about 2 GiB) still fit.
         */
        @SerializedName("totalsize")
        public long mTotalSize;
    }
}
