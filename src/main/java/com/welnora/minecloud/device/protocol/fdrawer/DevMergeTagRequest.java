/*
 * Merges a set of existing tags under one tag name on the device. mergeTag serializes the tag ids
 * into a JSON body as taglist, puts the name in the query string and POSTs both to the mergetag
 * operation. The anonymous callback sends every outcome to MergeTagCallback.onResult. Transport
 * failures and errors give rtn -1 with a null response. A parsed reply gives the device's rtn, a
 * message looked up from it, and the per-tag resultlist.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import android.net.Uri;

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

public class DevMergeTagRequest {

    public static void mergeTag(String tagName, List<Integer> mergeTagList, final MergeTagCallback callback){
        Gson gson = new Gson();
        MyBody myBody = new MyBody(mergeTagList);
        String jsonBody = gson.toJson(myBody);
        // Uri.encode escapes every character outside the unreserved set, so a name such as "a&b"
        // becomes "a%26b" and cannot add another query parameter.
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=mergetag&name=" + Uri.encode(tagName);
        PostRequest postRequest = OkGo.post(url);
        postRequest.upJson(jsonBody);
        postRequest.execute(new BaseCallBackDevice() {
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
                // Gson returns null for an empty body, so reading response.rtn then throws. The
                // catch reports that as rtn -1 with the parse-failure string instead of crashing.
                try{
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevMergeTagRequest.MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    public static class MyResponse extends BaseResponse {
        /**
         * Passed unchanged as the callback's rtn; if the reply omits it, Gson leaves the int
         * default 0.
         */
        public int rtn;
        public List<MyResult> resultlist;
        public static class MyResult extends BaseResponse{
            public int tagid;
            public int result;
        }
    }
    public interface MergeTagCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    /**
     * Gson uses the public field name as the JSON key, so the body looks like {"taglist":[3,5]}.
     * With Gson's default settings a null list is dropped, giving {}.
     */
    private static class MyBody extends BaseJavaBean {
        public List<Integer> taglist;
        public MyBody(List<Integer> mergeTagList){
            this.taglist = mergeTagList;
        }
    }
}
