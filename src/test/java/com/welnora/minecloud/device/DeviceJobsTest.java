package com.welnora.minecloud.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.fmgr.GetFileSizeRequest;
import com.welnora.minecloud.device.protocol.sysmgr.HeartbeatRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.dialog.FirmwareUpgradeProgressDialog;
import com.welnora.minecloud.ui2.dialog.FirmwareUpgradeTipDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;
import standin.BoxServer;
import standin.Req;

/**
 * The device layer under the screens, on the app as it runs (signed in, the box bound, the home
 * screen up): the bound box and its disks, the LAN search and the state it gives, the heartbeat,
 * signed requests, the relay route, the forced firmware upgrade.
 */
public class DeviceJobsTest extends AppHost {

    private DeviceManager devices() {
        return DeviceManager.getInstance();
    }

    private int state() {
        return devices().getDeviceStatusFlags();
    }

    /** Starts the app to its home screen and waits until the LAN search has found the box. */
    private void home() {
        start();
        waitForScreen(MainActivity.class);
        waitFor(UrlConstantsDevice::hasDeviceIp);
    }

    private List<Req> boxCalls(String path, String query) {
        List<Req> out = new ArrayList<>();
        for (Req r : box.requests(path)) {
            if (r.query.contains(query)) {
                out.add(r);
            }
        }
        return out;
    }

    private Req last(List<Req> calls) {
        return calls.get(calls.size() - 1);
    }

    /** The peer list gives the bound box; its partitions (not the SD card), disks and upload folder follow. */
    @Test
    public void fetchesTheBoundBoxWithItsDisksAndUploadFolder() {
        home();
        waitFor(() -> !TextUtils.isEmpty(devices().getCurrentDevice().getDefaultDir(0)));
        // a disk and an SD card plugged into the box
        assertTrue(box.file("/mnt/sdb1").mkdirs());
        assertTrue(box.file("/mnt/mmcblk0p1").mkdirs());
        int[] status = {-1};
        devices().fetchDevice((code, msg, data) -> status[0] = code);
        waitFor(() -> status[0] == 0 && devices().getCurrentDevice().getPartitions().size() == 3);

        ZQBDevice device = devices().getCurrentDevice();
        assertEquals(deviceId, device.getDeviceId());
        assertEquals(box.sn(), device.getDeviceSn());
        assertEquals(box.licence(), device.getLicence());
        List<String> usable = new ArrayList<>();
        for (DiskPartition p : PartitionManager.getInstance().getUsablePartitions()) {
            usable.add(p.getPath());
        }
        assertEquals(Arrays.asList("/mnt/sda1", "/mnt/sdb1"), usable);
        assertEquals("/mnt/sda1/onecloud", device.getDefaultPath());
        assertEquals(box.sn() + "-sda_1", device.getMainPartitionSn());
        assertEquals("/mnt/sda1/onecloud/pictures", device.getDefaultDir(1));
        // the disks are named by their maker, from the box's disk list
        waitFor(() -> {
            List<String> labels = new ArrayList<>();
            for (DiskPartition d : PartitionManager.getInstance().getDisks()) {
                labels.add(d.getLabel());
            }
            return labels.equals(Arrays.asList("Stand-in", "Stand-in"));
        });
        // on the LAN and through the relay, with a disk, an upload folder and a licence
        assertEquals(DeviceManager.STATE_COTURN_REMOTE, state());
    }

    /** The LAN search asks the box at its peer-list address; the state follows what it finds. */
    @Test
    public void lanSearchFindsTheBoxAndSetsTheConnectionState() {
        home();
        assertEquals("127.0.0.1", UrlConstantsDevice.getDeviceLanIp());
        assertEquals(DeviceManager.STATE_COTURN_REMOTE, state() & DeviceManager.STATUS_MASK);

        box.setDiscoverable(false);
        DeviceSearchManager.getInstance().startSearch(500);
        waitFor(() -> DeviceSearchManager.getInstance().getSearchResults().isEmpty());
        idle(500);
        assertFalse(UrlConstantsDevice.hasDeviceIp());
        assertEquals(DeviceManager.STATE_COTURN_ONLY, state() & DeviceManager.STATUS_MASK);

        box.setDiscoverable(true);
        DeviceSearchManager.getInstance().startSearch(500);
        waitFor(UrlConstantsDevice::hasDeviceIp);
        ZQBDevice found = DeviceSearchManager.getInstance().getSearchResults().get(0);
        assertEquals(box.sn(), found.getDeviceSn());
        assertEquals(box.deviceId(), found.getDeviceId());
        assertEquals(box.mac(), found.getMacAddress());
        assertEquals(DeviceManager.STATE_COTURN_REMOTE, state() & DeviceManager.STATUS_MASK);
    }

    /** The home screen's heartbeat; when the box stops answering the LAN route is dropped, and the beat goes on through the relay. */
    @Test
    public void heartbeatNoticesTheBoxGoneAndGoesOnThroughTheRelay() throws Exception {
        home();
        waitFor(() -> !boxCalls("/sysmgr", "opt=heartbeat").isEmpty());
        assertFalse(last(boxCalls("/sysmgr", "opt=heartbeat")).param("sign").isEmpty());

        box.stop();
        idle(HeartbeatRequest.timeout);
        waitFor(() -> !UrlConstantsDevice.hasDeviceIp());
        assertEquals(DeviceManager.STATE_COTURN_ONLY, state() & DeviceManager.STATUS_MASK);

        box = BoxServer.start(box.root());
        idle(HeartbeatRequest.timeout);
        waitFor(() -> !boxCalls("/sysmgr", "opt=heartbeat").isEmpty());
        // through the relay: not signed
        assertEquals("", last(boxCalls("/sysmgr", "opt=heartbeat")).param("sign"));
    }

    /**
     * On the LAN each request is signed with the box's licence at the box's time (its clock runs
     * two hours ahead); GET requests carry the sign as parameters, POST requests in the URL. A
     * sign made with another licence is refused.
     */
    @Test
    public void requestsAreSignedWithTheLicenceAtTheBoxTime() throws Exception {
        box.setClockOffset(2 * 3600_000L);
        Files.write(box.file("/mnt/sda1/a.bin").toPath(), new byte[1234]);
        home();

        int[] beat = {Integer.MIN_VALUE, 0};
        HeartbeatRequest.heartbeat((result, rtn) -> { beat[0] = result; beat[1] = rtn; });
        waitFor(() -> beat[0] != Integer.MIN_VALUE);
        assertEquals(0, beat[0]);
        assertEquals(0, beat[1]);
        Req signed = last(boxCalls("/sysmgr", "opt=heartbeat"));
        assertEquals("1", signed.param("req_type"));
        long boxTime = (System.currentTimeMillis() + 2 * 3600_000L) / 1000;
        assertTrue(signed.param("req_time"), Math.abs(Long.parseLong(signed.param("req_time")) - boxTime) < 60);

        String[] size = {null};
        GetFileSizeRequest.getFileSize(Arrays.asList("/mnt/sda1/a.bin"), new BaseCallBackDevice() {
            @Override
            public void onResult(String s) {
                size[0] = s;
            }

            @Override
            public void onRequestFailed(int code, String message, Response response) {
                size[0] = "failed " + code;
            }

            @Override
            public void onErrorMessage(Exception e, String message) {
                size[0] = message;
            }
        });
        waitFor(() -> size[0] != null);
        assertTrue(size[0], size[0].contains("\"totalsize\":1234"));
        Req post = last(boxCalls("/fmgr", "opt=getsize"));
        assertEquals("POST", post.method);
        assertFalse(post.param("sign").isEmpty());

        box.setIdentity(box.sn(), box.deviceId(), box.mac(), "another licence");
        beat[0] = Integer.MIN_VALUE;
        HeartbeatRequest.heartbeat((result, rtn) -> { beat[0] = result; beat[1] = rtn; });
        waitFor(() -> beat[0] != Integer.MIN_VALUE);
        assertEquals(403, beat[0]);
    }

    /** A box the LAN search does not find is reached through the relay: unsigned, at the relay's local port. */
    @Test
    public void boxNotOnTheLanIsReachedThroughTheRelay() throws Exception {
        box.setDiscoverable(false);
        Files.write(box.file("/mnt/sda1/far.txt").toPath(), "far".getBytes());
        start();
        waitForScreen(MainActivity.class);
        waitFor(UrlConstantsDevice::isLocalCoturnRunning);
        assertFalse(UrlConstantsDevice.hasDeviceIp());
        assertEquals(DeviceManager.STATE_COTURN_ONLY, state() & DeviceManager.STATUS_MASK);
        assertEquals(box.sn(), cloud.requests("/getturnserver").get(0).param("sn"));

        List<String> names = new ArrayList<>();
        int[] rtn = {Integer.MIN_VALUE};
        DevQueryDirRequest.queryDir("/mnt/sda1", (code, path, list) -> {
            for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean f : list) {
                names.add(f.name);
            }
            rtn[0] = code;
        });
        waitFor(() -> rtn[0] != Integer.MIN_VALUE);
        assertEquals(0, rtn[0]);
        assertTrue(names.toString(), names.contains("far.txt"));
        assertNotEquals(BoxServer.HTTP_PORT, Integer.parseInt(UrlConstantsDevice.buildDefaultUrl().replaceAll(".*:", "")));
        assertEquals("", last(boxCalls("/fmgr", "opt=querydir")).param("sign"));
    }

    /** A forced firmware upgrade: the tip that cannot be dismissed, then the upgrade followed to the new version. */
    @Test
    public void forcedFirmwareUpgradeIsShownAndFollowedToTheEnd() {
        cloud.setFirmwareUpdate(deviceId, "2.0.0", "Needed by this app", true);
        home();
        devices().refreshDevices();
        waitFor(() -> dialog(FirmwareUpgradeTipDialog.class) != null);
        Dialog tip = dialog(FirmwareUpgradeTipDialog.class);
        assertEquals("Needed by this app", ((TextView) tip.findViewById(R.id.dlg_content)).getText().toString());
        assertTrue(readable(tip.findViewById(R.id.dlg_content)));
        assertFalse(shadowOf(tip).isCancelable());

        tip.findViewById(R.id.dlg_bottom_text).performClick();
        waitFor(() -> dialog(FirmwareUpgradeProgressDialog.class) != null);
        // the progress is asked every 3 s until the box reports success
        waitFor(() -> {
            idle(3000);
            return "2.0.0".equals(cloud.firmwareVersion(deviceId)) && dialog(FirmwareUpgradeProgressDialog.class) == null;
        });
        waitFor(() -> "2.0.0".equals(devices().getCurrentDevice().getVersion()));
    }

    private static Dialog dialog(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private static org.robolectric.shadows.ShadowDialog shadowOf(Dialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}
