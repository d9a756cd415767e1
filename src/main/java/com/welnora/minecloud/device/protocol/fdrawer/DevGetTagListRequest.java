/*
 * Reads the album tag list from the device's fdrawer service with opt=listtag, sending only the
 * paging, sort, activity and time filters that are not null. The parsed MyResponse, or rtn -1 with
 * null data on failure, goes to a ResultCallback. MyTagInfo doubles as a value type that code can
 * build, copy and compare by name, beyond what Gson fills in.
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

public class DevGetTagListRequest {
    /**
     * FDRAWER_PATH:获取相册标签列表
     */
    public static void getTags(Integer start, Integer count,
                               String sortby, String sorttype,
                               Integer sactivity, Integer eactivity,
                               Long stime, Long etime, final ResultCallback callback) {

        // A null argument is left out of the request; sactivity and eactivity bound the activity
        // value and stime and etime bound time.
        GetRequest request = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=listtag");

        if (start != null)
            request.params("start", start);
        if (count != null)
            request.params("count", count);
        if (sortby != null)
            request.params("sortby", sortby);
        if (sorttype != null)
            request.params("sorttype", sorttype);
        if (sactivity != null)
            request.params("sactivity", sactivity);
        if (eactivity != null)
            request.params("eactivity", eactivity);
        if (stime != null)
            request.params("stime", stime);
        if (etime != null)
            request.params("etime", etime);

        request.execute(new BaseCallBackDevice() {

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
                    // A parse exception, or a null result that makes reading rtn throw, is caught
                    // below and turned into rtn -1 with the parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // The device's rtn goes through unchanged with data, so callers check it
                    // before using taglist.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * Tags arrive under the taglist key; Gson matches field names exactly, and a key that is
     * missing leaves 0 or null.
     */
    public static class MyResponse extends BaseResponse {

        public int rtn;
        public int total;

        public List<MyTagInfo> taglist;

        public static class MyTagInfo extends BaseResponse {

            //标签 id
            public int tagid;

            //标签名称
            public String name;

            public long time;

            public int depth;

            //标签下图片个数
            public int number;

            //标签是否为用户活动相关
            public int activity;

            public int relation;

            /**
             * Gson uses this no-arg constructor; the others build tags in code, leaving any field
             * they do not set at 0 or null.
             */
            public MyTagInfo() {
            }

            public MyTagInfo(String name) {
                this.name = name;

            }

            public MyTagInfo(int tagid, String name) {
                this.tagid = tagid;
                this.name = name;
            }

            public MyTagInfo(int tagid, String name, long time, int depth, int number, int activity, int relation) {
                this.tagid = tagid;
                this.name = name;
                this.time = time;
                this.depth = depth;
                this.number = number;
                this.activity = activity;
                this.relation = relation;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MyTagInfo myTagInfo = (MyTagInfo) o;

                return name != null ? name.equals(myTagInfo.name) : myTagInfo.name == null;
            }

            @Override
            public int hashCode() {
                return name != null ? name.hashCode() : 0;
            }

            /**
             * Builds a new instance from all seven fields of data; name points to the same String,
             * and a null data throws NullPointerException.
             */
            public static MyTagInfo copy(MyTagInfo data) {
                return new MyTagInfo(data.tagid,
                        data.name,
                        data.time,
                        data.depth,
                        data.number,
                        data.activity, data.relation);
            }

            @Override
            public String toString() {
                // Returns name unchanged, so a tag built without a name gives null here.
                return name;
            }
        }
    }

    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
