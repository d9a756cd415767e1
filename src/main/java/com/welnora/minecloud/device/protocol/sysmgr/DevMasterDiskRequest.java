/*
 * Reads and sets the device's master disk through the sysmgr mnt getmasterdisk and setmasterdisk
 * endpoints. Both methods parse the reply into MyResponse and report rtn, a description and the
 * parsed object through MasterDiskCallback. Transport failures give ErrorCode.NETWORK_BUSY_CODE
 * and parse failures give ErrorCode.ANALYSIS_ERROR_CODE, with a null response in each error case.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.GsonManager;

import okhttp3.Response;

public class DevMasterDiskRequest {

    /**
     * Shared by both calls, so a set reply is read through the same fields as a get reply.
     */
    public static class MyResponse extends BaseResponse {
        public String msg;
        public int rtn;
        public String tmp_sn;
        public String user_sn;
    }

    public interface MasterDiskCallback {
        void onResult(int rtn, String description, MyResponse response);
    }

    public static void getMasterDisk(MasterDiskCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=getmasterdisk");
        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String response) {
                try {
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    // A successful parse always reports an empty description, not the msg field;
                    // if Gson returns null for an empty body, reading rtn throws and lands in the
                    // catch below.
                    callback.onResult(myResponse.rtn, "", myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception's own message becomes the description, unlike the success
                    // path.
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                }
            }
        });
    }

    public static void setMasterDisk(MasterDiskCallback callback, String userSn) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=setmasterdisk");
        // The serial goes as the user_sn query parameter on a GET; the empty boolean array fills
        // OkGo's optional replace-flag varargs.
        OkGo.<String>get(url.toString()).params("user_sn", userSn, new boolean[0]).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String response) {
                try {
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    callback.onResult(myResponse.rtn, "", myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                }
            }
        });
    }
}
