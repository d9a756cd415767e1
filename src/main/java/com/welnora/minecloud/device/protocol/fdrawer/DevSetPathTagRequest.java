/*
 * Attaches tags, given by name, to a path on the device. setPathTag URL-encodes the path into the
 * query, places the names in the JSON body as namelist, and POSTs to setpathtag. The reply lists
 * one result per entry, with a tagid, an id string, a name and a result code. Callers get it
 * through SetPathTagCallback, or rtn -1 with a null response on transport or parse failure.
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

public class DevSetPathTagRequest {

    public static void setPathTag(String path, List<String> tagNameList, final SetPathTagCallback callback){
        Gson gson = new Gson();
        MyBody myBody = new MyBody(tagNameList);
        String jsonBody = gson.toJson(myBody);
        // Leaving "/" unescaped keeps separators readable: "/Photos/My Trip" is sent as
        // "/Photos/My%20Trip", while "&" or "=" inside the path are still escaped.
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=setpathtag&path="+ Uri.encode(path, "/");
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
                // A body that is not JSON, or an empty one that Gson turns into null, lands in the
                // catch and is reported as a parse failure.
                try{
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevSetPathTagRequest.MyResponse.class);
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn), response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
        public List<MyResult> resultlist;

        public static class MyResult extends BaseResponse {
            public int tagid;
            public String id;
            public String name;
            public int result;
        }
    }
    public interface SetPathTagCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    /**
     * Serialized as {"namelist":[...]}. The names go in the body, so unlike the path they need no
     * URL escaping.
     */
    private static class MyBody extends BaseJavaBean {
        public List<String> namelist;
        public MyBody(List<String> tagNameList){
            this.namelist = tagNameList;
        }
    }
}
