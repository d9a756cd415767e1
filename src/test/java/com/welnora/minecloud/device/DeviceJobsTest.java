package com.welnora.minecloud.device;

import static org.junit.Assert.assertEquals;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.ui.main.home.MainActivity;

import org.junit.Test;

public class DeviceJobsTest extends AppHost {

    @Test
    public void fetchesTheBoundBox() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        long t0 = System.currentTimeMillis();
        com.welnora.minecloud.util.XLLog.setLogMode(1);
        start();
        com.welnora.minecloud.util.XLLog.setLogMode(1);
        waitForScreen(MainActivity.class);
        System.out.println("MAIN after " + (System.currentTimeMillis() - t0));
        DeviceManager dm = DeviceManager.getInstance();
        waitFor(() -> dm.getCurrentDevice() != null && dm.getCurrentDevice().getDefaultPath() != null);
        System.out.println("DEV after " + (System.currentTimeMillis() - t0) + " " + dm.getCurrentDevice().getDefaultPath()
                + " lan=" + UrlConstantsDevice.getDeviceLanIp() + " flags=" + Integer.toHexString(dm.getDeviceStatusFlags()));
        waitFor(() -> UrlConstantsDevice.hasDeviceIp());
        System.out.println("LAN after " + (System.currentTimeMillis() - t0) + " flags=" + Integer.toHexString(dm.getDeviceStatusFlags()));
        for (standin.Req r : cloud.requests()) System.out.println("CLOUD " + r.method + " " + r.path + " " + r.query);
        for (standin.Req r : box.requests()) System.out.println("BOX " + r.method + " " + r.path + " " + r.query);
    }
}
