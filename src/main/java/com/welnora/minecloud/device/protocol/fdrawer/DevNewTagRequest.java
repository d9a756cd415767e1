/*
 * Creates tags on the device from a list of names. newTag wraps the names in a JSON body under
 * namelist and POSTs it to the newtag operation. Failures reach NewTagCallback as rtn -1 with a
 * null response. A parsed reply passes the device's rtn, a message mapped from it, and a
 * resultlist holding a tagid, time and result for each entry.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevNewTagRequest {
    /**
     * The names travel in the body, not the URL, so they need no URL escaping; for names a and b
     * the body is {"namelist":["a","b"]}.
     */
    public static void newTag(List<String> tagNameList, final NewTagCallback callback){
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=newtag";
        Gson gson = new Gson();
        MyBody myBody = new MyBody(tagNameList);
        String json = gson.toJson(myBody);
        PostRequest postRequest = OkGo.post(url);
        postRequest.upJson(json).execute(new BaseCallBackDevice() {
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
                // Any exception while parsing or reading rtn, including malformed JSON, is
                // reported as rtn -1 with the parse-failure string and a null response.
                try {
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        public List<MyResult> resultlist;

        public static class MyResult  extends BaseResponse{
            public int tagid;
            /**
             * Parsed as a long, so values above 2147483647 are kept intact.
             */
            public long time;
            public int result;
        }
    }

    public interface NewTagCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    private static class MyBody extends BaseJavaBean {
        public List<String> namelist;
        public MyBody(List<String> tagNameList){
            this.namelist = tagNameList;
        }
        public static class Tag extends BaseResponse {
            public String name;
            public Tag(String name) {
                this.name = name;
            }
        }
    }
}
