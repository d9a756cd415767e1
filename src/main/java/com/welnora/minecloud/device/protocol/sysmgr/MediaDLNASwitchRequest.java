/*
 * Queries and toggles the device's DLNA service through the sysmgr self dlna endpoint, with the
 * action given as the stat query value. Both methods handle the reply the same way. A null or
 * unparsable body reports -99 with a localized string resource, and a transport error reports -97
 * with its message. A parsed reply reports its rtn with a description looked up in the tfmgr
 * ErrorCode table. Only queryDlnaStatus also returns the parsed DlnaResponse with its status
 * field.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.tfmgr.ErrorCode;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class MediaDLNASwitchRequest {

    public static class DlnaResponse extends BaseResponse {
        public int rtn;
        public String status;
    }

    /**
     * Neither method checks callbacks for null, so callers must pass one.
     */
    public interface DlnaStatusCallback {
        void onResult(int rtn, String description, DlnaResponse response);
    }

    public interface DlnaSwitchCallback {
        void onResult(int rtn, String description);
    }

    public static void queryDlnaStatus(DlnaStatusCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=self&func=dlna&stat=query");
        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(-97, msg, null);
            }

            @Override
            public void onResult(String response) {
                DlnaResponse myResponse;
                if (response == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.server_no_response), null);
                    return;
                }
                try {
                    myResponse = new Gson().fromJson(response, DlnaResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    myResponse = null;
                }
                if (myResponse == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.parse_fail), null);
                } else {
                    // The description is looked up from rtn with messageOf rather than taken from
                    // the reply body.
                    callback.onResult(myResponse.rtn, ErrorCode.messageOf(myResponse.rtn), myResponse);
                }
            }
        });
    }

    public static void switchDlna(boolean enable, DlnaSwitchCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=self&func=dlna&stat=");
        // With enable false the URL ends in stat=disable.
        url.append(enable ? "enable" : "disable");
        // Sent as a POST with no body; the whole request lives in the query string.
        OkGo.<String>post(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(-97, msg);
            }

            @Override
            public void onResult(String response) {
                DlnaResponse myResponse;
                if (response == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.server_no_response));
                    return;
                }
                try {
                    myResponse = new Gson().fromJson(response, DlnaResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    myResponse = null;
                }
                if (myResponse == null) {
                    callback.onResult(-99, ResourceUtils.getString(R.string.parse_fail));
                } else {
                    // Same rtn mapping as the query, but only the code and its description reach
                    // the caller; the parsed status is dropped.
                    callback.onResult(myResponse.rtn, ErrorCode.messageOf(myResponse.rtn));
                }
            }
        });
    }
}
