/*
 * Sends one tag id to the device's settagactivity operation as a GET parameter and reports only a
 * status. Unlike the other tag requests here, its callback receives just rtn and a message. On
 * error that is -1 with the failure text. Once the reply parses, it is the device's rtn with the
 * message mapped from it.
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

import okhttp3.Response;

public class DevSetTagActivityRequest {

    public static void setTagActivity(int tagId, final SetTagActivityCallback callback){
        String url = UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=settagactivity";
        GetRequest getRequest  = OkGo.get(url);
        // Passed as an int through params, so any value, including 0 or a negative id, is sent
        // unchanged.
        getRequest.params("tagid", tagId);
        getRequest.execute(new BaseCallBackDevice() {

            @Override
            public void onRequestFailed(int rtn, String message, Response response) {
                callback.onResult(-1, message);
            }

            @Override
            public void onErrorMessage(Exception e, String errorMsg) {
                callback.onResult(-1, errorMsg);
            }

            @Override
            public void onResult(String data) {
                try{
                    Gson gson = new Gson();
                    MyResponse response = gson.fromJson(data, DevSetTagActivityRequest.MyResponse.class);
                    // The parsed object is dropped once its rtn is read, because MyResponse
                    // carries nothing else.
                    callback.onResult(response.rtn, ErrorCode.getMessageByCode(response.rtn));
                }catch (Exception e){
                    e.printStackTrace();
                    // The caller cannot tell a reply that fails to parse from a network failure,
                    // since both use rtn -1.
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail));
                }
            }
        });
    }

    public interface SetTagActivityCallback {
        void onResult(int rtn, String msg);
    }

    public static class MyResponse extends BaseResponse {
        public int rtn;
    }
}
