package com.welnora.minecloud.ui.devmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.devmgr.devmgr.DeviceManageActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import standin.Req;

/**
 * The box's settings, from the "my" tab's device entries, against the box and cloud stand-ins.
 */
public class DevMgrJobsTest extends AppHost {

    // ---------------------------------------------------------------- the device hub

    /** Rename: a name the dialog refuses is not sent; a good one renames the box. */
    @Test
    public void hubRenamesTheBox() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.rename).performClick();
        idle(100);
        EditText name = (EditText) dialog().findViewById(R.id.dlg_device_name);
        assertEquals("My Cloud Box", name.getText().toString());
        name.setText("");
        dialogClick(R.id.dlg_right_btn);
        assertEquals(hub.getString(R.string.device_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.requests("/setDeviceName").isEmpty());

        name.setText("Living room");
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> hub.getString(R.string.rename_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Living room", box.name());
        assertEquals("Living room", ((TextView) hub.findViewById(R.id.device_name)).getText().toString());
    }

    /** Reboot after confirming; the hub waits for the box to come back. */
    @Test
    public void hubRebootsTheBoxAfterConfirming() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.reboot_device).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> box.reboots() == 1);
        waitFor(() -> hub.getString(R.string.device_rebooting).equals(ShadowToast.getTextOfLatestToast()));

        // the first check comes after a minute: the box is back
        idle(60000);
        waitFor(() -> hub.getString(R.string.device_reboot_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Factory reset only after confirming; the saved Samba account is forgotten. */
    @Test
    public void hubResetsTheBoxAfterConfirming() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.restore_setting).performClick();
        idle(100);
        dialogClick(R.id.dlg_left_btn);
        idle(500);
        assertEquals(0, box.resets());

        com.welnora.minecloud.base.AppConfig.putUserString("SAMBA_ACCESS_PWD", "secret12");
        hub.findViewById(R.id.restore_setting).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> hub.getString(R.string.begin_restoring).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, box.resets());
        assertEquals("", com.welnora.minecloud.base.AppConfig.getUserString("SAMBA_ACCESS_PWD", ""));
    }

    /** With two disks the user picks the one to eject; the box lets it go. */
    @Test
    public void hubEjectsTheChosenUsbDisk() {
        assertTrue(box.file("/mnt/sdb1").mkdirs());
        DeviceManageActivity hub = openHub();
        assertEquals(hub.getString(R.string.device_online), subtitle(hub, R.id.device_state));
        hub.findViewById(R.id.reject_disk_safety).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dlg_two_btn) != null);
        dialogClick(R.id.dlg_two_btn);
        waitFor(() -> !box.file("/mnt/sdb1").exists());
        assertTrue(box.file("/mnt/sda1").exists());
        idle(2000);
        waitFor(() -> hub.getString(R.string.reject_disk_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Unbinding the box frees it on the cloud and lands on the bind-check screen. */
    @Test
    public void hubUnbindsTheBoxAndLandsOnBindCheck() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.unbind_device).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        BindDeviceCheckActivity check = waitForScreen(BindDeviceCheckActivity.class);
        assertNull(cloud.deviceOwner(deviceId));
        assertNull(DeviceManager.getInstance().getCurrentDevice());
        assertTrue(hub.isFinishing());
        idle(1000);
        assertFalse(check.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The home screen, its network announced, the box's partitions known; then the "my" tab. */
    private MainActivity openMine() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        idle(1000);
        // the phone announces its network, as its sticky connectivity broadcast does once the home screen listens
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !sysmgr("get_partitions").isEmpty());
        idle(500);
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(500);
        return main;
    }

    private DeviceManageActivity openHub() {
        openMine().findViewById(R.id.rl_mine_device_manage).performClick();
        DeviceManageActivity hub = waitForScreen(DeviceManageActivity.class);
        idle(500);
        return hub;
    }

    /** The box's /sysmgr requests with this func (or opt when it has none). */
    private List<Req> sysmgr(String funcOrOpt) {
        return box.requests("/sysmgr").stream()
                .filter(r -> funcOrOpt.equals(r.param("func")) || funcOrOpt.equals(r.param("opt")))
                .collect(Collectors.toList());
    }

    /** What the box says now to a /sysmgr query. */
    private JsonObject boxSays(String query) throws Exception {
        try (InputStream in = new URL(box.baseUrl() + "/sysmgr?" + query).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void dialogClick(int id) {
        dialog().findViewById(id).performClick();
        idle(100);
    }

    /** The right-hand text a menu row draws. */
    private static String subtitle(Activity a, int id) {
        return field(a.findViewById(id), "rightSubtitle");
    }

    /** The title a menu row draws. */
    private static String title(Activity a, int id) {
        return field(a.findViewById(id), "title");
    }

    private static String field(Object view, String name) {
        try {
            Field f = CustomMenuView.class.getDeclaredField(name);
            f.setAccessible(true);
            return (String) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
