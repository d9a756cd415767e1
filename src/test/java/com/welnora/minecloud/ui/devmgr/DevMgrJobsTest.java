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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.devmgr.devmgr.DeviceManageActivity;
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNASettingActivity;
import com.welnora.minecloud.ui.devmgr.mediaset.MultiMediaSettingActivity;
import com.welnora.minecloud.ui.devmgr.netset.NetworkSettingActivity;
import com.welnora.minecloud.ui.devmgr.samba.SambaAccountActivity;
import com.welnora.minecloud.ui.devmgr.samba.SambaSettingActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.customview.SlideSwitch;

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

    // ---------------------------------------------------------------- firmware, network

    /** A firmware upgrade the cloud offers: confirmed, followed stage by stage to the new version. */
    @Test
    public void firmwareUpgradeShowsItsProgress() throws Exception {
        cloud.setFirmwareUpdate(deviceId, "1.0.500", "Faster transfers", false);
        openHub().findViewById(R.id.hardware_upgrade).performClick();
        FirewareUpgradeActivity upgrade = waitForScreen(FirewareUpgradeActivity.class);
        waitFor(() -> dialog() != null);
        assertEquals("Faster transfers", ((TextView) dialog().findViewById(R.id.dlg_content)).getText().toString());
        dialogClick(R.id.dlg_right_btn);
        ProgressBar bar = upgrade.findViewById(R.id.upgrade_progress);
        waitFor(() -> upgrade.findViewById(R.id.upgrade_layout).isShown());
        assertEquals(1, cloud.requests("/upgradeStart").size());

        // while it runs, leaving is refused
        upgrade.onBackPressed();
        assertEquals(upgrade.getString(R.string.hardware_upgrading_do_not_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());

        // one progress query a second until the box reports success
        for (int i = 0; i < 10 && !upgrade.getString(R.string.fireware_upgrade_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            int polls = cloud.requests("/upgradeProgress").size();
            idle(1000);
            waitFor(() -> cloud.requests("/upgradeProgress").size() > polls);
            idle(100);
            assertTrue(bar.getProgress() >= 1000);
        }
        assertEquals(upgrade.getString(R.string.fireware_upgrade_success), ShadowToast.getTextOfLatestToast());
        waitFor(() -> bar.getProgress() == 10000);
        assertEquals("1.0.500", box.version());
        assertEquals(upgrade.getString(R.string.current_hardware_version_format, "1.0.500"),
                ((TextView) upgrade.findViewById(R.id.current_version)).getText().toString());
        assertTrue(upgrade.findViewById(R.id.check_upgrade).isShown());
    }

    /** The box's network: loaded as DHCP, switched to a static address, sent, the box found again. */
    @Test
    public void networkSettingsSwitchTheBoxToStatic() throws Exception {
        openHub().findViewById(R.id.network_setting).performClick();
        NetworkSettingActivity net = waitForScreen(NetworkSettingActivity.class);
        SlideSwitch dhcp = net.findViewById(R.id.ip_switch);
        waitFor(() -> dhcp.isChecked());
        assertFalse(net.findViewById(R.id.layout_ip_edit_text).isShown());
        // nothing changed yet: nothing to save
        assertFalse(net.findViewById(R.id.tv_right_title).isShown());

        dhcp.performClick();
        assertTrue(net.findViewById(R.id.layout_ip_edit_text).isShown());
        ((EditText) net.findViewById(R.id.network_address)).setText("127.0.0.9");
        ((EditText) net.findViewById(R.id.first_dns)).setText("127.0.0.53");
        net.findViewById(R.id.tv_right_title).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> !sysmgr("set_network").isEmpty());
        JsonObject said = boxSays("opt=netcfg&func=get_network");
        assertEquals("static", said.get("type").getAsString());
        assertEquals("manual", said.get("dnstype").getAsString());
        assertEquals("127.0.0.9", said.get("ip").getAsString());
        assertEquals("127.0.0.53", said.get("dns1").getAsString());

        // the screen waits for the box to answer again, then closes
        idle(5000);
        waitFor(() -> net.isFinishing());
        assertEquals(net.getString(R.string.change_network_setting_success), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- multimedia

    /** DLNA and Samba switches, from the "my" tab: each turns its service on the box on or off. */
    @Test
    public void multimediaSwitchesTurnDlnaAndSambaOnAndOff() throws Exception {
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        String on = media.getString(R.string.text_enabled), off = media.getString(R.string.text_disabled);
        waitFor(() -> on.equals(subtitle(media, R.id.multi_media_dlna)) && off.equals(subtitle(media, R.id.multi_media_samba)));

        media.findViewById(R.id.multi_media_dlna).performClick();
        DLNASettingActivity dlna = waitForScreen(DLNASettingActivity.class);
        SlideSwitch dlnaSwitch = dlna.findViewById(R.id.multi_media_dlna_switch);
        assertTrue(dlnaSwitch.isChecked());
        dlnaSwitch.performClick();
        waitFor(() -> "disable".equals(status("dlna")));
        dlna.findViewById(R.id.btn_back).performClick();
        waitForScreen(MultiMediaSettingActivity.class);
        waitFor(() -> off.equals(subtitle(media, R.id.multi_media_dlna)));

        media.findViewById(R.id.multi_media_samba).performClick();
        SambaSettingActivity samba = waitForScreen(SambaSettingActivity.class);
        SlideSwitch sambaSwitch = samba.findViewById(R.id.multi_media_samba_switch);
        assertFalse(sambaSwitch.isChecked());
        assertNull(samba.findViewById(R.id.layout_samba_account_setting));
        sambaSwitch.performClick();
        waitFor(() -> "enable".equals(status("smb")));
        waitFor(() -> samba.findViewById(R.id.layout_samba_account_setting) != null
                && samba.findViewById(R.id.layout_samba_account_setting).isShown());
        samba.findViewById(R.id.btn_back).performClick();
        waitForScreen(MultiMediaSettingActivity.class);
        waitFor(() -> on.equals(subtitle(media, R.id.multi_media_samba)));
    }

    /** The Samba account: a password the rule refuses is not sent; a good one is set on the box. */
    @Test
    public void sambaAccountIsSetOnTheBox() throws Exception {
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        media.findViewById(R.id.multi_media_samba).performClick();
        SambaSettingActivity samba = waitForScreen(SambaSettingActivity.class);
        samba.findViewById(R.id.multi_media_samba_switch).performClick();
        waitFor(() -> samba.findViewById(R.id.text_setting_status) != null);
        TextView status = samba.findViewById(R.id.text_setting_status);
        assertEquals(samba.getString(R.string.samba_account_no_set), status.getText().toString());

        samba.findViewById(R.id.layout_samba_account_setting).performClick();
        SambaAccountActivity account = waitForScreen(SambaAccountActivity.class);
        EditText pwd = account.findViewById(R.id.et_multi_media_samba_pwd);
        pwd.setText("abc");
        account.findViewById(R.id.btn_multi_media_samba_confirm).performClick();
        idle(100);
        assertEquals(account.getString(R.string.samba_pwd_invalid_note), ShadowToast.getTextOfLatestToast());
        assertTrue(sysmgr("smb").stream().noneMatch(r -> "user".equals(r.param("stat"))));

        pwd.setText("secret12");
        account.findViewById(R.id.btn_multi_media_samba_confirm).performClick();
        waitFor(() -> account.isFinishing());
        Req sent = sysmgr("smb").stream().filter(r -> "user".equals(r.param("stat"))).findFirst().get();
        JsonObject body = JsonParser.parseString(sent.body).getAsJsonObject();
        assertEquals("admin", body.get("username").getAsString());
        assertEquals("secret12", body.get("password").getAsString());
        assertEquals("admin", boxSays("opt=self&func=smb&stat=query").get("username").getAsString());
        waitForScreen(SambaSettingActivity.class);
        assertEquals(samba.getString(R.string.samba_account_set_complete), status.getText().toString());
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
    private JsonObject boxSays(String query) {
        try (InputStream in = new URL(box.baseUrl() + "/sysmgr?" + query).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The box's DLNA or Samba status ("enable" or "disable"). */
    private String status(String func) {
        return boxSays("opt=self&func=" + func + "&stat=query").get("status").getAsString();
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
