/*
 * Asks the device's fdrawer service for image entries with opt=getimg and hands the parsed result
 * to a ResultCallback. The public overloads fill in defaults and chain, each into the next wider
 * one. The chain ends in the 21-argument method, which alone builds the GET request, adds each
 * non-null filter as a parameter and runs it through a BaseCallBackDevice. A transport error or a
 * parse failure reaches the caller as rtn -1 with null data. Otherwise the device's rtn, the
 * ErrorCode message for it and the parsed MyResponse are passed on.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevGetImgRequest {

    /**
     * Loads the current user's images with no paging limit: start 0, count Integer.MAX_VALUE,
     * sortby "time", sorttype "down", typeext 1, typeorg 0 and typeperm 0. tagValue, type, time,
     * both time bounds and every GPS argument are null, so they are left out of the request.
     */
    public static void getImages(final ResultCallback callback) {
        getImages(0, Integer.MAX_VALUE, "time", "down",
                null, 1, 0,
                null, 0, UserCenter.getInstance().getUserId(),
                null, null, null, callback);
    }

    /**
     * Runs the GPS-aware overload with all four GPS bounds and both GPS reference strings null, so
     * none of them is sent.
     */
    public static void getImages(Integer start, Integer count, String sortby, String sorttype,
                                 Long tagValue, Integer typeExt, Integer typeOrg,
                                 Integer type, Integer typePerm,
                                 String userId, Long time, Long startTime, Long endTime,
                                 final ResultCallback callback) {
        getImages(start, count, sortby, sorttype,
                tagValue, typeExt, typeOrg,
                type, typePerm,
                userId, time, startTime, endTime,
                null, null, null, null,
                null, null, callback);
    }

    /**
     * Runs the full query with the cache flag set to false.
     */
    public static void getImages(Integer start, Integer count, String sortby, String sorttype,
                                 Long tagValue, Integer typeExt, Integer typeOrg,
                                 Integer type, Integer typePerm,
                                 String userId, Long time, Long startTime, Long endTime,
                                 Integer sgpslat, Integer egpslat, Integer sgpslon, Integer egpslon,
                                 String gpslatref, String gpslonref, final ResultCallback callback) {
        getImages(start, count, sortby, sorttype,
                tagValue, typeExt, typeOrg,
                type, typePerm,
                userId, time, startTime, endTime,
                sgpslat, egpslat, sgpslon, egpslon,
                gpslatref, gpslonref, callback, false);
    }

    /**
     * Every boxed argument is optional: a null one is left out of the request entirely, not sent
     * as an empty value.
     */
    public static void getImages(Integer start, Integer count, String sortby, String sorttype,
                                 Long tagValue, Integer typeExt, Integer typeOrg,
                                 Integer type, Integer typePerm,
                                 String userId, Long time, Long startTime, Long endTime,
                                 Integer sgpslat, Integer egpslat, Integer sgpslon, Integer egpslon,
                                 String gpslatref, String gpslonref, final ResultCallback callback,
                                 boolean cache) {
        // Request keys differ from the argument names: tagValue is sent as tagvalue, startTime as
        // stime and endTime as etime, and the other camel-case names in lower case.
        GetRequest request = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=getimg");
        if (start != null)
            request.params("start", start);
        if (count != null)
            request.params("count", count);
        if (sortby != null)
            request.params("sortby", sortby);
        if (sorttype != null)
            request.params("sorttype", sorttype);
        if (tagValue != null)
            request.params("tagvalue", tagValue);
        if (typeExt != null)
            request.params("typeext", typeExt);
        if (typeOrg != null)
            request.params("typeorg", typeOrg);
        if (type != null)
            request.params("type", type);
        if (typePerm != null)
            request.params("typeperm", typePerm);
        if (userId != null)
            request.params("userid", userId);
        if (time != null)
            request.params("time", time);
        if (startTime != null)
            request.params("stime", startTime);
        if (endTime != null)
            request.params("etime", endTime);
        if (sgpslat != null)
            request.params("sgpslat", sgpslat);
        if (egpslat != null)
            request.params("egpslat", egpslat);
        if (sgpslon != null)
            request.params("sgpslon", sgpslon);
        if (egpslon != null)
            request.params("egpslon", egpslon);
        if (gpslatref != null)
            request.params("gpslatref", gpslatref);
        if (gpslonref != null)
            request.params("gpslonref", gpslonref);
        request.execute(new BaseCallBackDevice() {

            @Override
            public boolean shouldCacheResponse() {
                // Hands the caller's cache flag to BaseCallBackDevice.
                return cache;
            }

            @Override
            public void onRequestFailed(int errorCode, String errorMessage, Response response) {
                // Both failure paths report rtn -1 with null data and pass on the message
                // BaseCallBackDevice supplied.
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMessage) {
                callback.onResult(-1, errorMessage, null);
            }

            @Override
            public void onResult(String json) {
                try {
                    // A reply Gson cannot parse, or one it maps to null so that reading rtn
                    // throws, ends up in the catch below and is reported as rtn -1 with the
                    // parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // Whatever rtn the device returned is passed on together with data, so the
                    // caller decides from rtn whether data can be used.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    /**
     * Gson fills these fields by their exact names, so renaming one stops it from being read; a
     * key missing from the reply leaves 0 or null.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public int state;
        public int total;
        public List<MyImgInfo> albumlist;

        public static class MyImgInfo extends BaseResponse {
            public String id;
            public long time;
            public long size;
            public int rotation;
            public int duration;
            public String path;

            public int gpslat;
            public String gpslatref;
            public int gpslon;
            public String gpslonref;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MyImgInfo myImgInfo = (MyImgInfo) o;

                return id != null ? id.equals(myImgInfo.id) : myImgInfo.id == null;
            }

            @Override
            public int hashCode() {
                return id != null ? id.hashCode() : 0;
            }
        }
    }

    /**
     * data is null whenever rtn is -1 because of a request failure or a parse error.
     */
    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
