/*
 * Fetches the tags attached to one file. getFileTag puts the file id straight into the query
 * string of a GET to getfiletag. It parses the reply with the tag-list response type, so callers
 * read the same structure a tag listing returns. Failures give rtn -1 and a null response;
 * otherwise the device's rtn and a mapped message come with the parsed object.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class GetFileTagRequest {

    public static void getFileTag(String fileId, final GetFileTagCallback callback){

        // fileId is concatenated without encoding, so it must already be URL-safe; a null id is
        // sent as the text "null".
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=getfiletag&fileid="+fileId;
        GetRequest getRequest  = OkGo.get(url);
        getRequest.execute(new BaseCallBackDevice() {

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
                // An empty reply parses to null and reading rtn then throws. That case and
                // malformed JSON both land in the catch and return rtn -1.
                try{
                    Gson gson = new Gson();
                    DevGetTagListRequest.MyResponse response = gson.fromJson(data, DevGetTagListRequest.MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    public interface GetFileTagCallback {
        void onResult(int rtn, String msg, DevGetTagListRequest.MyResponse response);
    }
}
