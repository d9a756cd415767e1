/*
 * Fetches the files filed under one tag from the device's fdrawer service with opt=gettagfile,
 * sending only tagid, and delivers the parsed list to a ResultCallback. A network error, a server
 * error or an unparseable reply reaches the callback as rtn -1 with null data. Otherwise the
 * device's rtn, its ErrorCode message and the parsed MyResponse are passed on.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevGetTagFileListRequest {
    /**
     * FDRAWER_PATH:获取标签下的文件列表
     */
    public static void getTagFiles(int tagId, final ResultCallback callback) {
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=gettagfile");

        // tagId is a primitive int, so it is always sent; no cache flag is set here, unlike the
        // image and real-video queries.
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=gettagfile").params("tagid", tagId).execute(new BaseCallBackDevice() {

            @Override
            public void onRequestFailed(int errorCode, String errorMessage, Response response) {
                // Both failure paths report rtn -1 with null data.
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMessage) {
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onResult(String json) {
                try {
                    // Any parse error, including a null result that makes reading rtn throw, goes
                    // to the catch and becomes rtn -1 with the parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * The files arrive under the albumlist key, which is read by field name like every other field
     * here.
     */
    public static class MyResponse extends BaseResponse {

        public int rtn;
        public int total;
        public List<MyPathInfo> albumlist;

        /**
         * MyPathInfo overrides neither equals nor hashCode, so two entries with the same id are
         * still distinct objects in a collection.
         */
        public static class MyPathInfo extends BaseResponse {

            public String id;
            public long time;
            public int type;
            public long size;
            public int typeext;
            public String path;

            public int duration;

            public int rotation;


        }
    }


    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
