/*
 * Fetches details of one device path with a GET to the fmgr fdetail endpoint and passes either the
 * parsed reply or an error code and message to DetailCallback.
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

public class DevFileDetailRequest {

    //回调接口
    public interface DetailCallback {
        void onResult(int rtn, String msg, MyResponse response);
    }

    /**
     * Returns at once; the outcome arrives through one of the three overridden BaseCallBackDevice
     * hooks.
     */
    public static void fetchDetail(String path, final DetailCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=fdetail";

        OkGo.<String>get(url).params("path", path)

                 .execute(new BaseCallBackDevice() {


                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        // errType and msg pass through unchanged with a null response.
                        callback.onResult(errType, msg, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        callback.onResult(-1, eMsg, null);
                    }

                    @Override
                    public void onResult(String json) {
                        try {
                            // An empty body makes fromJson return null, so reading rtn throws and
                            // the catch reports -1 with the parse_fail string.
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
     * Gson fills these from reply keys of the same names; missing keys leave 0 or null.
     */
    public static class MyResponse extends BaseResponse {
        public int rtn;
        public String path;
        public int type;
        public String name;
        public long modified;
        public int subfile;
        public int subdir;
        public long size;
    }
}
