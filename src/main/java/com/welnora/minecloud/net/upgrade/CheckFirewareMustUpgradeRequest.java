/*
 * Asks the server whether the current device's pending firmware upgrade is mandatory and reports
 * the answer through one listener call. Local checks run first and in order: no current device,
 * device offline, then no upgrade packages. Each of these answers at once with -11, -12 or -13 and
 * makes no network call. Otherwise a GET URL is built from the format string, and the body's
 * mustupgrade flag is passed on with result 0. Every failure path reports isMustUpgrade as false.
 */
package com.welnora.minecloud.net.upgrade;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.util.XLLog;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 检查固件是否必须升级
 * 返回json {"mustupgrade":false}
 * 该请求包含两个版本号，设备固件版本号和app当前版本号
 */
public class CheckFirewareMustUpgradeRequest {
    private static final String TAG = CheckFirewareMustUpgradeRequest.class.getSimpleName();

    public interface MustUpgradeListener {
        /**
         * result is 0 only on a parsed success, and errorMsg then carries the raw response body
         * rather than an error text.
         */
        void onResult(int result, String errorMsg, boolean isMustUpgrade);
    }

    public static void checkMustUpgrade(final MustUpgradeListener listener) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            listener.onResult(-11, "device is null", false);
            return;
        }

        // 设备离线不查询
        if (!device.isOnline()) {
            listener.onResult(-12, "device is offline", false);
            return;
        }

        // 没有升级包也不查询
        if (!device.shouldUpgrade()) {
            listener.onResult(-13, "device has no upgrade packages", false);
            return;
        }

        // 路径依次为：设备SN、包名、平台、固件版本号、app版本号
        String url = String.format(ApiEndpoints.MUST_UPGRADE_URL_FORMAT,
                device.getDeviceSn(), "onecloud-app", "android", device.getVersion(), AppApplication.getVersionName());
        XLLog.info(TAG, "request url : " + url);
        OkGo.<String>get(url).execute(new BaseCallBack() {

            @Override
            public void onSuccess2(String result) {
                XLLog.d(TAG, "doSuccess result = " + result);
                boolean shouldUpgrade = false;
                // A missing mustupgrade key, or a value org.json cannot read as a boolean, ends in
                // the catch below, so an unexpected body reports -1 instead of a plain false with
                // 0.
                try {
                    //{"mustupgrade":false}
                    JSONObject obj = new JSONObject(result);
                    // 是否需要升级，true表示必须升级, false表示不需要升级
                    shouldUpgrade = obj.getBoolean("mustupgrade");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(-1, e.getMessage(), false);
                    return;
                }
                listener.onResult(0, result, shouldUpgrade);
            }

            @Override
            public void onFailure(Exception e, String errorMsg) {
                listener.onResult(-1, errorMsg, false);
            }

            @Override
            public void onResult(int result, String errorMsg, Response response) {
                // The HTTP error path forwards its code unchanged, so callers can see codes other
                // than the local negatives and -1.
                listener.onResult(result, errorMsg, false);
            }
        });
    }
}
