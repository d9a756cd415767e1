/*
 * While the current device is offline, repeatedly fetches the peer list with growing delays.
 * startOnlineCheck resets the counter and schedules the first attempt. Each attempt that finds the
 * device still offline (or absent) fetches the list, and that fetch's callback schedules the next
 * attempt, whatever the result. Attempts stop once the device is online or five have been
 * scheduled.
 */
package com.welnora.minecloud.device.manager;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.util.XLLog;

/**
 * 设备离线时，按指数退避定时重试ListPeer。
 */

public class OfflineChecker {

    private static final String TAG = OfflineChecker.class.getSimpleName();

    private OfflineChecker() {
    }

    private static class OfflineCheckerHolder {
        private static final OfflineChecker instance = new OfflineChecker();
    }

    public static OfflineChecker getInstance() {
        return OfflineCheckerHolder.instance;
    }

    private int retryCount = 0;

    private final static long retryBaseDelayMs = 2000;//2s
    private final static int maxRetryCount = 5;//2s,4s,8s,16s,32s

    /**
     * The delay is 2000 × 2^retryCount, so counts 0 to 4 give 2, 4, 8, 16 and 32 seconds. The
     * count rises when an attempt is scheduled, not when it runs.
     */
    private void retryListPeer() {
        XLLog.d(TAG, "enter retryListPeer retryCount:" + retryCount);
        if (retryCount < maxRetryCount) {
            long delayMillis = (long) (retryBaseDelayMs * Math.pow(2, retryCount));
            AppApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                    // If the device is online when the timer fires, no fetch is made, so no
                    // further retry is scheduled.
                    if (device == null || !device.isOnline()) {
                        //离线才再ListPeer
                        XLLog.d(TAG, "start retry ListPeer port");
                        DeviceManager.getInstance().fetchDevice(new GetPeerListRequest.GetPeerListCallback() {
                            @Override
                            public void onResult(int code, String message, GetPeerListResponse.DeviceEntities data) {
                                OfflineChecker.this.retryListPeer();
                            }
                        });
                    }
                }
            }, delayMillis);
            retryCount++;
        }
    }

    public void startOnlineCheck() {
        XLLog.d(TAG, "start check online status");
        retryCount = 0;
        retryListPeer();
    }


}
