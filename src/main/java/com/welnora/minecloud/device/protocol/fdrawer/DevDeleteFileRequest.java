/*
 * Asks the device to delete a list of files with one JSON POST and reports the outcome through
 * DeleteFileCallback. HTTP failures and unparsable replies both reach the callback as -1 with a
 * null response. Otherwise the callback receives the device's rtn code, the message ErrorCode maps
 * it to, and the parsed per-file results.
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

public class DevDeleteFileRequest {

    public static void deleteFiles (List<String> fileList, String timeStamp, DeleteFileCallback callback) {

        Gson gson = new Gson();

        // Gson takes the body key filelist from the MyBody field name, so renaming that field
        // changes what the device receives.
        String jsonBody = gson.toJson(new MyBody(fileList));

        // The timeStamp argument is sent as the userid query parameter.
        PostRequest postRequest = OkGo.post(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=delfile&userid=" + timeStamp)
                .upJson(jsonBody);
        postRequest.execute(new BaseCallBackDevice() {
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
                    // An empty reply makes fromJson return null, so reading rtn throws and the
                    // catch reports it as a parse failure.
                    MyResponse myResponse = gson.fromJson(resp, MyResponse.class);
                    String message = ErrorCode.getMessageByCode(myResponse.rtn);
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
         * One entry per file, each pairing an id with its own result, so callers can see which
         * deletions failed even when rtn covers the whole request.
         */
        public List<MyResult> resultlist;

        public static class MyResult extends BaseResponse {
            public int result;
            public String id;
        }
    }

    private static class MyBody extends BaseJavaBean {
        public List<String> filelist;

        public MyBody (List<String> fileList) {
            this.filelist = fileList;
        }
    }

    public interface DeleteFileCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }
}
