/*
 * Creates a directory on the device with a GET to the fmgr r_mkdir endpoint, passing dirpath as a
 * query parameter, and reports rtn with a message through MkDirCallback.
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

public class DevMkDirRequest {

    //回调接口
    public interface MkDirCallback {
        void onResult(int rtn, String msg);
    }

    /**
     * Transport failures and exceptions both report -1, each with its own message text.
     */
    public static void makeDir(String dirPath, final MkDirCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=r_mkdir";

        OkGo.<String>get(url).params("dirpath", dirPath).

                execute(new BaseCallBackDevice() {

                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(-1, msg);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        callback.onResult(-1, eMsg);
                    }

                    @Override
                    public void onResult(String json) {
                        try {
                            // If parsing yields null or throws, the catch reports -1 with the
                            // parse_fail string. Otherwise the device's rtn is passed on with
                            // FmgrErrorCode's message for it.
                            MyResponse response = new Gson().fromJson(json, MyResponse.class);
                            callback.onResult(response.rtn, FmgrErrorCode.messageForCode(response.rtn));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail));
                        }

                    }

                });


    }

    /**
     * Only rtn is read from the reply; Gson ignores any other keys.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
    }

}
