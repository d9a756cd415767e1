/*
 * Queries and sets a device reddot flag through the sysmgr self reddot endpoint. queryRedDot also
 * copies the reply's reddot value into the shared FeatureManager.deviceSupportFlag and notifies
 * FeatureManager's listeners, but only when rtn is 0. setRedDot sends the new state and leaves
 * that flag alone. Every callback use is null-checked, so both methods accept a null callback.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.GsonManager;

import okhttp3.Response;

public class DevSetDiskRedDotRequest {

    public static class MyResponse extends BaseResponse {
        /**
         * Read into FeatureManager.deviceSupportFlag by queryRedDot.
         */
        public boolean reddot;
        public int rtn;
    }

    public interface RedDotCallback {
        void onResult(int rtn, String description, MyResponse response);
    }

    public static void queryRedDot(final RedDotCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=self&func=reddot");

        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                if (callback != null) {
                    callback.onResult(rtn, msg, null);
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
                }
            }

            @Override
            public void onResult(String response) {
                try {
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    // The shared flag changes only on rtn 0, so a failed query keeps the last
                    // value; listeners are notified before the caller's callback runs, and a null
                    // parse result throws here and is reported by the catch.
                    if (myResponse.rtn == 0) {
                        FeatureManager.deviceSupportFlag = myResponse.reddot;
                        FeatureManager.getInstance().notifyListeners();
                    }
                    if (callback != null) {
                        callback.onResult(myResponse.rtn, "", myResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                    }
                }
            }
        });
    }

    public static void setRedDot(RedDotCallback callback, boolean state) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=self&func=reddot");

        // Same URL as the query; the stat parameter, sent as the boolean's text form, turns it
        // into a set.
        OkGo.<String>get(url.toString()).params("stat", state, new boolean[0]).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                if (callback != null) {
                    callback.onResult(rtn, msg, null);
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
                }
            }

            @Override
            public void onResult(String response) {
                try {
                    // Unlike queryRedDot, this never updates FeatureManager.deviceSupportFlag,
                    // even when rtn is 0.
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    if (callback != null) {
                        callback.onResult(myResponse.rtn, "", myResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                    }
                }
            }
        });
    }
}
