/*
 * Asks the device's fdrawer service for video entries with opt=getrealvideo and passes the parsed
 * MyResponse, or a failure, to a ResultCallback. The shorter overload runs the longer one with
 * caching off. The longer one adds the optional filters, always sends seriesid and runs the
 * request through a BaseCallBackDevice. Transport and parse failures arrive as rtn -1 with null
 * data, while a parsed reply passes the device's own rtn and its ErrorCode message through.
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

public class DevGetRealVideoRequest {
    /**
     * FDRAWER_PATH:获取真实视频
     */
    public static void getRealVideo(Integer start, Integer count, Integer sortby, Integer sorttype, long seriesid, Integer typeperm, String userid, String type, Integer dpart, Integer from, final ResultCallback callback) {
        // Delegates with the cache flag set to false.
        getRealVideo(start, count, sortby, sorttype, seriesid, typeperm, userid, type, dpart, from, callback, false);
    }

    /**
     * FDRAWER_PATH:获取真实视频
     */
    public static void getRealVideo(Integer start, Integer count, Integer sortby, Integer sorttype, long seriesid, Integer typeperm, String userid, String type, Integer dpart, Integer from, final ResultCallback callback, boolean cache) {
        GetRequest request = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=getrealvideo");
        // sortby and sorttype are Integers here, not Strings as in the image query; any null boxed
        // argument is left out of the request.
        if (start != null)
            request.params("start", start);
        if (count != null)
            request.params("count", count);
        if (sortby != null)
            request.params("sortby", sortby);
        if (sorttype != null)
            request.params("sorttype", sorttype);

        // seriesid is a primitive long, so it is always sent, and a value of 0 goes out as 0
        // rather than being omitted.
        request.params("seriesid", seriesid);

        if (typeperm != null){
            request.params("typeperm", typeperm);
        }

        if (userid != null)
            request.params("userid", userid);
        if (type != null)
            request.params("type", type);
        if (dpart != null)
            request.params("dpart", dpart);
        if (from != null)
            request.params("from", from);
        request.execute(new BaseCallBackDevice() {

            @Override
            public boolean shouldCacheResponse() {
                // Hands the caller's cache flag to BaseCallBackDevice.
                return cache;
            }

            @Override
            public void onRequestFailed(int errorCode, String errorMessage, Response response) {
                // Both failure paths report rtn -1 with null data and the message
                // BaseCallBackDevice produced.
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMessage) {
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onResult(String json) {
                try {
                    // Malformed JSON, or a reply Gson maps to null so that reading rtn throws, is
                    // caught below and reported as rtn -1 with the parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // A non-success rtn still arrives together with the parsed data, so callers
                    // must check rtn first.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * Gson maps keys to these field names exactly, so videototle, seriestotle and videolist must
     * keep their spelling for the reply to be read.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int videototle;
        public int seriestotle;
        public String msg;
        public List<MyVideoInfo> videolist;

        public static class MyVideoInfo extends BaseResponse {
            /**
             * The implicit no-arg constructor lets Gson run this initializer, so seriesid stays 0
             * when the reply leaves it out.
             */
            public long seriesid = 0;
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
            public String doubanCoverUrl; //豆瓣图片的url

            public double doubanscore; //豆瓣评分
            public String firstletter;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MyVideoInfo myImgInfo = (MyVideoInfo) o;

                return cid != null ? cid.equals(myImgInfo.cid) : myImgInfo.cid == null;
            }

            @Override
            public int hashCode() {
                return cid != null ? cid.hashCode() : 0;
            }
        }
    }

    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
