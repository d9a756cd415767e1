/*
 * Searches files on the device by keyword. searchFile sends start, count and key as GET parameters
 * to the searchfile operation. It parses the reply into a MyResponse holding a total, matching
 * files, and tag groups that each have their own file list. searchFileByKey is the unpaged form.
 * Failures yield rtn -1 and a null response; otherwise the device's rtn and a mapped message are
 * passed on.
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

import java.util.List;

import okhttp3.Response;

public class DevSearchFileRequest {

    public static void searchFileByKey(String key, final SearchFileCallback callback){
        // Starting at 0 with count Integer.MAX_VALUE asks for every match in one reply, so only
        // the device bounds the result size.
        searchFile(0 , Integer.MAX_VALUE , key , callback);
    }

    public static void searchFile(int start, int count, String key, final SearchFileCallback callback){
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=searchfile";
        GetRequest getRequest  = OkGo.get(url);
        // start and count are passed through unchecked; negative values are sent as given.
        getRequest.params("start", start);
        getRequest.params("count", count);
        // The key is added through params rather than concatenated into the URL, so OkGo builds
        // the query string for it.
        getRequest.params("key", key);
        getRequest.execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String message, Response response) {
                callback.onResult(-1, message, null);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMsg) {
                callback.onResult(-1, errorMsg, null);
            }

            @Override
            public void onResult(String data) {
                try{
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevSearchFileRequest.MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }

            }
        });
    }

    public interface SearchFileCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int total;

        public List<SearchTags> tagimglist;

        public List<SearchFile> filelist;

        /**
         * Used by both filelist and each SearchTags entry, so both lists parse into the same file
         * shape.
         */
        public class SearchFile extends BaseResponse {
            public String id;
            public int type;
            public int typeext;
            public String path;
            public long time;
            public long size;
            public int rotation; //旋转角度
            public long duration; //时长

        }

        /**
         * One tag group in the reply, with its id, its name, the count reported by the device, and
         * its own files.
         */
        public class SearchTags  extends BaseResponse{
            public int tagid;
            public List<SearchFile> filelist;
            public String name;
            public int count;
        }
    }
}
