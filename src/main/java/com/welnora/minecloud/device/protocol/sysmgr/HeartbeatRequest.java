/*
 * Sends one heartbeat GET to the device's sysmgr endpoint and reports the outcome as two ints. The
 * first int is a status: 0 when a body was parsed, a local not-connected code, the analysis-error
 * code, the network-busy code, or the HTTP failure code passed through. The second int is the
 * device's "rtn" field, or -1 when none was read. A connectivity check runs first, so no request
 * is sent while no connection is known.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;

import okhttp3.Response;

import org.json.JSONObject;

public class HeartbeatRequest {

    public static final int DEFAULT_TIMEOUT = 30 * 1000;
    public static int timeout = DEFAULT_TIMEOUT;

    /**
     * Local status for the no-connection case; it never comes from the device.
     */
    public static final int ERR_NOT_CONNECTED = -201;

    public interface HeartbeatCallback {
        void onResult(int result, int rtn);
    }

    public static void heartbeat(HeartbeatCallback callback) {
        boolean connected = UrlConstantsDevice.isAnyConnected();
        if (!connected) {
            // This fires synchronously on the caller's thread before heartbeat returns, unlike
            // every other path, which reports from the request callback.
            callback.onResult(ERR_NOT_CONNECTED, -1);
            return;
        }

        final HeartbeatCallback finalcb = callback;
        GetRequest req = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=heartbeat");
        req.execute(new BaseCallBackDevice() {
            @Override
            public void onResult(String response) {
                if (response == null) {
                    finalcb.onResult(ErrorCode.ANALYSIS_ERROR_CODE, -1);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt falls back to -1 when "rtn" is absent or not numeric, so a
                    // well-formed body without it reports (0, -1).
                    int rtn = json.optInt("rtn", -1);
                    finalcb.onResult(0, rtn);
                } catch (Exception e) {
                    e.printStackTrace();
                    finalcb.onResult(ErrorCode.ANALYSIS_ERROR_CODE, -1);
                }
            }

            @Override
            public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                finalcb.onResult(code, -1);
            }

            @Override
            public void onErrorMessage(Exception e, String desc) {
                finalcb.onResult(ErrorCode.NETWORK_BUSY_CODE, -1);
            }
        });
    }
}
