/*
 * Applies one tag id to a batch of file ids on the device, with the kind of change chosen by the
 * action value. setTag sends the file ids as a JSON body under filelist and puts tagId and action
 * in the query string of a POST to settag. The reply is parsed into a resultlist of id and result
 * pairs and delivered through SetTagCallback. Network errors and unparsable replies both come back
 * as rtn -1 with a null response.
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

public class DevSetTagRequest {

    /**
     * Tags or untags the files in fileIdList. action is sent unchanged as the action query value;
     * this method does not restrict it to particular values.
     */
    public static void setTag(List<String> fileIdList, int tagId, int action, final SetTagCallback callback){
        Gson gson = new Gson();
        MyBody myBody = new MyBody(fileIdList);
        // With a null fileIdList, Gson's default settings omit the field, so the body becomes {}.
        String jsonBody = gson.toJson(myBody);
        // tagId and action are ints, so they need no escaping when concatenated into the URL.
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=settag&tagid="+tagId +"&action="+ action;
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
                // Malformed JSON, or an empty reply that parses to null, throws here and reaches
                // the callback as rtn -1 with the parse-failure string.
                try {
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevSetTagRequest.MyResponse.class);
                    // A nonzero device rtn still comes with the parsed response, so callers can
                    // inspect resultlist even when the batch as a whole reports an error.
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
        public List<DevSetTagRequest.MyResponse.MyResult> resultlist;
        /**
         * One entry per file the device reports on: the file's id as a string and the device's
         * result code for it.
         */
        public static class MyResult  extends BaseResponse{
            public String id;
            public int result;
        }
    }
    public interface SetTagCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    private static class MyBody extends BaseJavaBean {
        public List<String> filelist;
        public MyBody(List<String> fileIdList) {
            this.filelist = fileIdList;
        }
    }
}
