/*
 * Queries upload information for a device path with a GET to the fmgr uploadinfo endpoint and
 * returns the parsed reply through UploadInfoCallback.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class DevQueryUpInfoRequest {

    //回调接口
    public interface UploadInfoCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    /**
     * Transport failures and exceptions both become rtn -1 with the library's message and a null
     * response; errType is not passed on.
     */
    public static void queryUploadInfo(String path, final UploadInfoCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=uploadinfo";

        OkGo.<String>get(url).params("path", path)

                 .execute(new BaseCallBackDevice() {

                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(-1, msg, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        callback.onResult(-1, eMsg, null);
                    }

                    @Override
                    public void onResult(String json) {
                        try {
                            // A null parse result makes reading rtn throw, which lands in the
                            // catch with the parse_fail message.
                            MyResponse response = new Gson().fromJson(json, MyResponse.class);

                            callback.onResult(response.rtn, FmgrErrorCode.messageForCode(response.rtn), response);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                        }
                    }
                });
    }

    /**
     * Gson fills these from reply keys of the same names; absent keys leave 0 or null.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public String path;
        public long length;
        public String cid;
        public long wrtn;
        public int stat;
    }

}
