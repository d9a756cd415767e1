/*
 * Lists videos from the device's fdrawer service with opt=getvideo and passes the parsed
 * MyResponse to a ResultCallback. The one-argument overload fills in defaults for the current user
 * and calls the full method. The full method sends all nine parameters. Transport failures and
 * parse failures reach the callback as rtn -1 with null data, and otherwise the device's rtn, its
 * ErrorCode message and the data are passed on.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevGetVideoRequest {
    public static void getVideos(final ResultCallback callback) {
        // Trace of the defaults: start 0, count Integer.MAX_VALUE, sortby "name", sorttype "up",
        // then seriesid, typeext, typeorg and typeperm all 0, and the user id from UserCenter.
        getVideos(0, Integer.MAX_VALUE,"name", "up",  0, 0, 0, 0, UserCenter.getInstance().getUserId(), callback);
    }

    /**
     * No argument can be left out here, unlike the boxed queries, and no cache flag is set.
     */
    public static void getVideos(int start, int count, String sortby, String sorttype, long seriesid, int typeext, int typeorg, int typeperm, String userid, final ResultCallback callback) {
        // seriesid, typeext, typeorg and typeperm are primitives, so they are always sent, 0 included.
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=getvideo").params("start", start).params("count", count).params("sortby", sortby).params("sorttype", sorttype).params("seriesid", seriesid).params("typeext", typeext).params("typeorg", typeorg).params("typeperm", typeperm).params("userid", userid).execute(new BaseCallBackDevice() {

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
                    // A parse error, or a null result that makes reading rtn throw, is caught
                    // below and becomes rtn -1 with the parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // The device's rtn reaches the caller unchanged together with data, so callers
                    // check it before using albumlist.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * Videos arrive under the albumlist key; each entry carries only id, size, path and duration,
     * and with no equals override, equal values are still distinct objects.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int total;
        public List<MyVideoInfo> albumlist;

        public static class MyVideoInfo extends BaseResponse {
            public String id;
            public long size;
            public String path;
            public long duration;
        }
    }

    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
