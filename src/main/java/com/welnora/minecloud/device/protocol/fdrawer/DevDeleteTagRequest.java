/*
 * Deletes tags on the device with a GET whose tagid parameter lists the ids in parentheses. The
 * device's rtn, its mapped message and the per-tag results come back through DeleteTagCallback.
 * Network errors and unparsable replies arrive as -1 with a null response.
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

public class DevDeleteTagRequest {


    public static void deleteTags (int[] tagIds, DeleteTagCallback callback) {

        // Builds the list as (a,b,...): for example {4, 7} becomes (4,7) and {9} becomes (9). A
        // null or empty array leaves an empty string, which is still sent as tagid.
        String tagid = "";
        if (tagIds != null && tagIds.length > 0) {
            tagid += "(";
            for (int i = 0; i < tagIds.length; i++) {
                tagid += tagIds[i];
                if (i != tagIds.length - 1) {
                    tagid += ",";
                }
            }
            tagid += ")";
        }

        GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=deltag")
                .params("tagid", tagid);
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
                    // rtn is passed on as the error code whether or not it signals success, so
                    // callers must check it themselves.
                    callback.onResult(myResponse.rtn, message, myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        /**
         * Each entry pairs a tagid with the device's result for that tag.
         */
        public List<MyDelTagInfo> taglist;

        public static class MyDelTagInfo extends BaseResponse {
            public int result;
            public int tagid;
        }
    }

    public interface DeleteTagCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }
}
