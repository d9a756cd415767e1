/*
 * Queries the server for the current device's acceleration activity state and reports the outcome
 * through one QueryCallback call. The request is a GET built from the API base URL, the device
 * peer id, the app version and a fixed activity id. The reply goes through BaseCallBack:
 * onSuccess2 parses the JSON into MyResponse, and parse failures and network failures are turned
 * into ErrorCode values.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

/**
 * 理论上方法不要依赖UI
 *
 */

public class AccelerateQueryRequest {
    private static final String TAG = AccelerateQueryRequest.class.getSimpleName();
    /**
     * When there is no current device this reports NETWORK_BUSY through the callback without
     * sending a request.
     */
    public static void queryAccelerateInfo(final QueryCallback callback) {
        // Checked before building the URL because the peer id is a required query parameter.
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            XLLog.f(TAG, "device == null");
            callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
            return;
        }
        // Parameters are concatenated without URL encoding, so the peer id and version name are
        // sent as they are.
        String url = ApiEndpoints.apiBaseUrl + "/act/onecloud/queryDeviceActInfo"
                + "?pid=" + device.getPeerId()   // 设备id
                + "&v=" + "1"
                + "&ct=" + "1"
                + "&appversion=" + AppApplication.getVersionName()  // app version
                + "&actid=" + "OCLD201708211633390221";

        OkGo.get(url).execute(new BaseCallBack() {
            @Override
            public void onResult(int rtn, String action, Response response) {
                callback.onResult(rtn, action, null);
            }

            @Override
            public void onSuccess2(String message) {
                // A null body counts as a parse error, not a success.
                if (message == null) {
                    callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                    return;
                }
                MyResponse response = null;
                // Gson exceptions are swallowed so that a bad body leaves response null and falls
                // into the ERR_ANALYSIS branch below.
                try {
                    response = new Gson().fromJson(message, MyResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response == null) {
                    callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
                } else {
                    // On success the result code comes from the body's rtn field and the message
                    // is null.
                    callback.onResult(response.rtn, null, response);
                }


            }

            @Override
            public void onFailure(Exception e, String errorMsg) {
                // Every transport failure is reported as NETWORK_BUSY, and the exception and its
                // message are dropped.
                callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);

            }

        });


    }

    /**
     * Gson fills these public fields by JSON key name; the threshold and current counts arrive as
     * strings, not numbers.
     */
    public class MyResponse extends BaseResponse {
        public int rtn;
        public String acc_status;
        public String ul_threshold_num;
        public String ul_cur_num;
        public String dl_threshold_num;
        public String dl_cur_num;


    }

    public interface QueryCallback {
        void onResult(int res, String message, MyResponse response);
    }

}
