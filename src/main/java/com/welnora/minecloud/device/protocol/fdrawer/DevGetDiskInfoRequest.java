/*
 * Requests the disk summary from the device with a single GET and passes the parsed counts and
 * sizes to DiskInfoCallback, along with the device's rtn and its mapped message.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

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

/**
 * 获取盒子磁盘的信息.
 */
public class DevGetDiskInfoRequest {


    public static void getDiskInfo(DiskInfoCallback callback) {
        GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=getdiskinfo");
        getRequest.execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int statusCode, String error, Response response) {
                // -1 with a null response covers both HTTP failures and errors reported through
                // onErrorMessage, so the code alone does not tell them apart.
                callback.onResult(-1, error, null);
            }

            @Override
            public void onErrorMessage(Exception e, String error) {
                callback.onResult(-1, error, null);
            }

            @Override
            public void onResult(String resp) {
                // A null or malformed reply makes the parse or the rtn read throw, and it is
                // reported as -1 with the parse-failure text.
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
     * Holds a count and a size for each category (images, video, documents, audio, other), plus
     * the overall disk size, used space and free space. Gson fills each field from the JSON key of
     * the same name.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public long disk_size;
        public int img_count;
        public long img_size;
        public int video_count;
        public long video_size;
        public int doc_count;
        public long doc_size;
        public int audio_count;
        public long audio_size;
        public int other_count;
        public long other_size;
        public long disk_used;
        public long disk_free;

    }



    public interface DiskInfoCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }
}
