/*
 * Coordinates local network device discovery. A full search clears the shared result list, starts
 * a SingleSearch with the given timeout and, once that time has passed, posts status events from
 * the main thread. checkLanConnection first probes the known device IP by unicast and falls back
 * to a full search only when that probe does not find the device.
 */
package com.welnora.minecloud.device.searcher;

import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.manager.event.StatusCode;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceSearchManager {

    private static final String TAG = DeviceSearchManager.class.getSimpleName();
    private static List<ZQBDevice> searchResults = Collections
            .synchronizedList(new ArrayList<ZQBDevice>());

    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final DeviceSearchManager INSTANCE = new DeviceSearchManager();
    }

    private DeviceSearchManager() {
    }

    public static DeviceSearchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void startSearch(final int timeOut) {
        XLLog.d(TAG, "开始搜索近场设备，timeout=" + timeOut);
        // Entries from a previous search are removed before the new search begins.
        getSearchResults().clear();

        new SingleSearch().onSearchResult(timeOut);

        // The completion runs on the main thread after the same delay the search was given, so
        // StatusCode(1) and ModeCode are posted once the search window has closed. If the current
        // device is on the LAN, BackupServiceNotification is told about it first.
        AppApplication.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                //近场搜索完成
                ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if (device != null && device.isLan()) {
                    BackupServiceNotification.getInstance().sendCurrentDevice();
                }
                EventBus.getDefault().post(new StatusCode(1));
                EventBus.getDefault().post(new ModeCode());
            }
        }, timeOut);
    }

    public List<ZQBDevice> getSearchResults() {
        // The list is recreated if the field is ever null, so callers never receive null.
        if (searchResults == null)
            searchResults = Collections.synchronizedList(new ArrayList<ZQBDevice>());
        return searchResults;
    }

    public void checkLanConnection() {
        if (UrlConstantsDevice.hasDeviceIp()) {
            XLLog.d(TAG, "检查近场连接");
            // The probe and the check both use 1200 ms: the search receives for 1200 ms, and the
            // main thread reads found after 1200 ms.
            final SingleIpSearch ipSearch = new SingleIpSearch(UrlConstantsDevice.getDeviceLanIp());
            ipSearch.onSearchResult(1200);
            AppApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ipSearch.found) {//发现设备 连接正常
                        XLLog.d(TAG, "近场连接正常");
                    } else { // 发现异常，重新搜索
                        XLLog.d(TAG, "近场连接异常，重新搜索近场设备列表");
                        // A failed probe triggers a shorter full search of 3000 ms instead of the
                        // default 10000 ms.
                        startSearch(3000);
                    }
                }
            }, 1200L);
        } else {
            // Without a known device IP there is nothing to probe, so the full 10000 ms search
            // runs directly.
            searchWithDefaultTimeout();
        }
    }

    public void searchWithDefaultTimeout() {
        startSearch(10000);
    }

}
