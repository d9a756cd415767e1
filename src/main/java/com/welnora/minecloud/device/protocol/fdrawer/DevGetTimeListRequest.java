/*
 * Requests a time-grouped list from the device's fdrawer service with opt=gettimelist and delivers
 * the parsed MyResponse to a ResultCallback. Each non-null argument becomes one request parameter.
 * Failures of the request or of parsing arrive as rtn -1 with null data, and a parsed reply passes
 * the device's rtn and its ErrorCode message on.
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

public class DevGetTimeListRequest {
    /**
     * Accepts the same filters as the image query minus the time range and GPS bounds, plus ttype;
     * each is optional, and tagValue is sent as tagvalue, the rest in lower case.
     */
    public static void getTimeList(Integer start, Integer count, String sortby, String sorttype,
                                   Long tagValue, Integer typeExt, Integer typeOrg,
                                   Integer type, Integer typePerm,
                                   String userId, Integer ttype, Long time,
                                   final ResultCallback callback) {


        GetRequest request = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer" + "?opt=gettimelist");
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
        if (ttype != null)
            request.params("ttype", ttype);
        if (time != null)
            request.params("time", time);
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
                    // A parse error, or a null result that makes reading rtn throw, is caught
                    // below and becomes rtn -1 with the parse_fail string.
                    MyResponse data = new Gson().fromJson(json, MyResponse.class);

                    // The device's rtn reaches the caller even when it signals an error, so check
                    // it before reading albumlist.
                    callback.onResult(data.rtn, ErrorCode.getMessageByCode(data.rtn), data);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * Entries arrive under albumlist, read by exact field name like every field here.
     */
    public static class MyResponse extends BaseResponse {

        public int rtn;
        public int total;

        public List<MyTimeInfo> albumlist;

        /**
         * Each entry holds only a time and a number; with no equals override, two entries with
         * equal values are still distinct objects.
         */
        public static class MyTimeInfo extends BaseResponse {

            public long time;
            public int number;
        }
    }


    public interface ResultCallback {
        void onResult(int rtn, String errorMessage, MyResponse data);
    }
}
