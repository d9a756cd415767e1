/*
 * Fetches the device's description of one file, looked up either by numeric id or by path, and
 * hands the parsed record to FileInfoCallback. Both public entry points share requestFileInfo,
 * which puts on the request only the key that was actually given.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class DevFDInfoRequest {


    /**
     * 根据文件id 获取文件描述
     */
    public static void getFileInfoById (int fileId, FileInfoCallback callback) {
        // The empty path keeps the path parameter off the request.
        requestFileInfo(fileId, "", callback);
    }

    /**
     * 根据文件路径 获取文件描述
     */
    public static void getFileInfoByPath (String path, FileInfoCallback callback) {
        // -1 fails the id > 0 test below, so only the path is sent.
        requestFileInfo(-1, path, callback);
    }


    private static void requestFileInfo(int fileId, String path, FileInfoCallback callback) {

        GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=getfdinfo");

        if (!TextUtils.isEmpty(path)) {
            getRequest.params("path", path);
        }

        // An id of 0 or below is not sent, so getFileInfoById(0, ...) reaches the device with
        // neither id nor path.
        if (fileId > 0) {
            getRequest.params("id", fileId);
        }

        // Failures give -1 and a null response. A parsed reply gives its rtn together with the
        // message ErrorCode maps it to.
        getRequest.execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int statusCode, String error, Response response) {
                callback.onResult(-1, error, null);
            }

            @Override
            public void onErrorMessage(Exception e, String error) {
                callback.onResult(-1, error, null);
            }

            @Override
            public void onResult(String resp) {
                try {
                    Gson gson = new Gson();
                    MyResponse myResponse = gson.fromJson(resp, MyResponse.class);
                    String message = ErrorCode.getMessageByCode(myResponse.rtn);
                    callback.onResult(myResponse.rtn, message, myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });

    }

    /**
     * Gson binds these fields to the device's JSON keys by name, so renaming a field leaves it
     * unfilled. Fields missing from a reply keep their Java defaults, 0 or null.
     */
    public static class MyResponse extends BaseResponse {
        public int id;
        public String path;
        public int type;
        public String typeext;
        public long size;
        public long ctime;
        public long stime;
        public int width;
        public int height;
        public double gpslat;
        public double gpslatref;
        public double gpslon;
        public double gpslonref;
        public long duration;
        public String model;
        public int rotation;
        public int rtn;

    }

    public interface FileInfoCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }


}
