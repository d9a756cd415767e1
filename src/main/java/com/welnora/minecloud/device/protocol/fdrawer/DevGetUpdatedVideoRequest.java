/*
 * Fetches a list of videos from the device's fdrawer service with opt=getupdatedvideo, sending
 * count and userid, and passes the parsed MyResponse to a ResultCallback. Request failures and
 * parse failures both arrive as rtn -1 with null data. A parsed reply passes the device's rtn and
 * its ErrorCode message along with the data.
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

public class DevGetUpdatedVideoRequest {
    public static void getUpdatedVideos(int count, String userId, final ResultCallback callback) {
        // Both parameters are always added; count is a primitive int, and no cache flag is set.
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=getupdatedvideo")
                .params("count", count).params("userid", userId).execute(new BaseCallBackDevice() {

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
                    // A parse error is caught below and reported as rtn -1 with the parse_fail
                    // string; a null result also lands there, because reading rtn throws.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // A non-success rtn still comes with data, so callers must check rtn first.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    /**
     * videototle, seriestotle and videolist are read by their exact spelling, so renaming a field
     * stops Gson from filling it.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int videototle;
        public int seriestotle;
        public String msg;
        public List<MyVideoInfo> videolist;

        public static class MyVideoInfo extends BaseResponse {
            /**
             * seriesid is an int here, so a reply value outside the int range makes Gson throw and
             * the whole reply is reported as a parse failure.
             */
            public int seriesid;
            public int type;

            public long time;
            //文件大小
            public long filesize;
            //文件路径
            public String filepath;
            //图片路径
            public String imagepath;
            //视频类型
            public int videotype;

            /**
             * No equals override in this class, so entries with the same cid are not treated as
             * equal in collections.
             */
            public String cid;

            //视频名称
            public String videoname;

            //视频简介
            public String introduce;

            //视频导演
            public String director;

            //视频演员
            public String actor;

            //所属系列名称
            public String seriesname;

            //视频所属系列索引数
            public int videoindex;

            public String ratio;

            public long duration;//总时长
            public int filecount;//视频文件个数
            public int fileid;//视频文件ID
            public String imgpath;//图片存放路径
            public String firstletter;
        }
    }

    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
