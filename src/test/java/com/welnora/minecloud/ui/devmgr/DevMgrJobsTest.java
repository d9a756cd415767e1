/*
 * Drives the box's settings screens end to end under Robolectric, starting from the home screen's
 * "my" tab and clicking through to each screen the way a user would. Each test then checks three
 * things: the toasts and views on the phone, the requests the box and cloud recorded, and the
 * box's state as read back over HTTP. The box, cloud and deviceId fields come from AppHost and are
 * shared by every helper here. Tests seed them first (folders via box.file, settings via boxTold,
 * cloud flags), because each screen reads its state when it opens. The private helpers at the end
 * turn /sysmgr traffic into JSON, find dialogs and list rows, and read CustomMenuView's private
 * text by reflection.
 */
package com.welnora.minecloud.ui.devmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.devmgr.devinfo.DeviceInfoActivity;
import com.welnora.minecloud.ui.devmgr.devmgr.DeviceManageActivity;
import com.welnora.minecloud.ui.devmgr.diskset.DiskSettingActivity;
import com.welnora.minecloud.ui.devmgr.diskset.DiskSettingActivityForMining;
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNAPathChoiceActivity;
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNAPathSettingActivity;
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNASettingActivity;
import com.welnora.minecloud.ui.devmgr.mediaset.MultiMediaSettingActivity;
import com.welnora.minecloud.ui.devmgr.netset.NetworkSettingActivity;
import com.welnora.minecloud.ui.devmgr.samba.SambaAccountActivity;
import com.welnora.minecloud.ui.devmgr.samba.SambaSettingActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.util.JsInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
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
        // openHub has already waited for the partitions query and a short idle, so the hub opens
        // with the box known to be online and its items usable.
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.rename).performClick();
        idle(100);
        EditText name = (EditText) dialog().findViewById(R.id.dlg_device_name);
        // The dialog is prefilled with the box's current name, here the default "My Cloud Box".
        assertEquals("My Cloud Box", name.getText().toString());
        name.setText("");
        // An empty name must be stopped by the dialog itself: the check below expects no
        // /setDeviceName request to have reached the cloud.
        dialogClick(R.id.dlg_right_btn);
        assertEquals(hub.getString(R.string.device_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.requests("/setDeviceName").isEmpty());

        name.setText("Living room");
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> hub.getString(R.string.rename_success).equals(ShadowToast.getTextOfLatestToast()));
        // The rename goes through the cloud's /setDeviceName, yet box.name() changes too, so the
        // request must reach the box as well as show success.
        assertEquals("Living room", box.name());
        // The hub's own header updates without a reload.
        assertEquals("Living room", ((TextView) hub.findViewById(R.id.device_name)).getText().toString());
    }

    /** Reboot after confirming; the hub waits for the box to come back. */
    @Test
    public void hubRebootsTheBoxAfterConfirming() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.reboot_device).performClick();
        idle(100);
        // The right button confirms; box.reboots() counts the reboot commands the box received, so
        // exactly one is expected.
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> box.reboots() == 1);
        waitFor(() -> hub.getString(R.string.device_rebooting).equals(ShadowToast.getTextOfLatestToast()));

        // the first check comes after a minute: the box is back
        idle(60000);
        // This success toast can only come after the box answers again, which is why the idle
        // above must let the first check come due.
        waitFor(() -> hub.getString(R.string.device_reboot_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Factory reset only after confirming; the saved Samba account is forgotten. */
    @Test
    public void hubResetsTheBoxAfterConfirming() {
        DeviceManageActivity hub = openHub();
        hub.findViewById(R.id.restore_setting).performClick();
        idle(100);
        // The left button declines. After half a second box.resets() must still be 0, so
        // cancelling sends nothing.
        dialogClick(R.id.dlg_left_btn);
        idle(500);
        assertEquals(0, box.resets());

        // A Samba password is saved before the confirmed reset, so the clearing asserted at the
        // end can be seen; without it the final check would pass trivially.
        com.welnora.minecloud.base.AppConfig.putUserString("SAMBA_ACCESS_PWD", "secret12");
        hub.findViewById(R.id.restore_setting).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> hub.getString(R.string.begin_restoring).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, box.resets());
        // After the reset the key reads back as the "" default, meaning the stored value was
        // removed or blanked.
        assertEquals("", com.welnora.minecloud.base.AppConfig.getUserString("SAMBA_ACCESS_PWD", ""));
    }

    /** With two disks the user picks the one to eject; the box lets it go. */
    @Test
    public void hubEjectsTheChosenUsbDisk() {
        // A second partition beside the default /mnt/sda1 turns the eject action into a choice
        // between two disks.
        assertTrue(box.file("/mnt/sdb1").mkdirs());
        DeviceManageActivity hub = openHub();
        assertEquals(hub.getString(R.string.device_online), subtitle(hub, R.id.device_state));
        hub.findViewById(R.id.reject_disk_safety).performClick();
        // The choice dialog appears only once the disk list has loaded, so both the dialog and its
        // second-disk button are polled before clicking.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dlg_two_btn) != null);
        dialogClick(R.id.dlg_two_btn);
        // Only sdb1 disappears while sda1 stays, so dlg_two_btn picked the second disk.
        waitFor(() -> !box.file("/mnt/sdb1").exists());
        assertTrue(box.file("/mnt/sda1").exists());
        // The success toast comes some time after the eject, so two seconds pass before polling
        // for it.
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
        // Unbinding ends on the bind-check screen with the cloud record cleared, no current device
        // in DeviceManager, and the hub finishing.
        BindDeviceCheckActivity check = waitForScreen(BindDeviceCheckActivity.class);
        assertNull(cloud.deviceOwner(deviceId));
        assertNull(DeviceManager.getInstance().getCurrentDevice());
        assertTrue(hub.isFinishing());
        idle(1000);
        // A second later the bind check is still open; nothing closes it right after it opens.
        assertFalse(check.isFinishing());
    }

    /** With the box offline the hub refuses its items, but unbinding still goes through. */
    @Test
    public void offlineBoxCanOnlyBeUnbound() {
        // Both sides are taken down: the box stops answering and the cloud reports it offline, so
        // the hub shows the offline state.
        box.stop();
        cloud.setDeviceOnline(deviceId, false);
        // openMine(false) skips waiting for the partitions query, which a stopped box would never
        // answer.
        openMine(false).findViewById(R.id.rl_mine_device_manage).performClick();
        DeviceManageActivity hub = waitForScreen(DeviceManageActivity.class);
        assertEquals(hub.getString(R.string.device_offline), subtitle(hub, R.id.device_state));
        hub.findViewById(R.id.rename).performClick();
        idle(100);
        // Items that need the box give a toast and open no dialog; dialog() returns null when
        // nothing is showing.
        assertEquals(hub.getString(R.string.check_device_off_line), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());

        // Unbinding only needs the cloud, so it still completes with the box down.
        hub.findViewById(R.id.unbind_device).performClick();
        idle(100);
        dialogClick(R.id.dlg_right_btn);
        waitForScreen(BindDeviceCheckActivity.class);
        assertNull(cloud.deviceOwner(deviceId));
    }

    // ---------------------------------------------------------------- the hub's screens

    /** Disk settings: both disks shown; the second made master disk and 20 GB given to mining on the first. */
    @Test
    public void diskSettingsSetMasterDiskAndMiningSpace() {
        box.setVersion("1.0.400");
        assertTrue(box.file("/mnt/sdb1").mkdirs());
        // The hub is opened with two partitions present; the screen shows its second disk row only
        // when a second disk exists.
        openHub().findViewById(R.id.cmv_disk_setting).performClick();
        DiskSettingActivity disks = waitForScreen(DiskSettingActivity.class);
        waitFor(() -> disks.findViewById(R.id.rl_disk_set_2).isShown());
        TextView master1 = disks.findViewById(R.id.tv_set_maindisk_btn_1), master2 = disks.findViewById(R.id.tv_set_maindisk_btn_2);
        // By default the first disk is the master and has 0 set aside for mining.
        assertEquals(disks.getString(R.string.has_set_to_main_disk), master1.getText().toString());
        assertEquals(disks.getString(R.string.set_to_main_disk), master2.getText().toString());
        assertEquals("0", ((EditText) disks.findViewById(R.id.et_mining_space_1)).getText().toString());

        disks.findViewById(R.id.ll_set_maindisk_btn_2).performClick();
        // One press of plus on disk 1 moves its mining space from 0 to 20, which is the GB figure
        // the title refers to.
        disks.findViewById(R.id.tv_btn_plus_1).performClick();
        assertEquals(disks.getString(R.string.has_set_to_main_disk), master2.getText().toString());
        assertEquals("20", ((EditText) disks.findViewById(R.id.et_mining_space_1)).getText().toString());
        // The title's right-hand button saves and closes the screen.
        disks.findViewById(R.id.tv_right_title).performClick();
        waitFor(() -> disks.isFinishing());
        assertEquals(disks.getString(R.string.tips_save_success), ShadowToast.getTextOfLatestToast());
        // The box names disks by its serial plus the device name, so the master is now "<sn>-sdb".
        assertEquals(box.sn() + "-sdb", boxSays("opt=mnt&func=getmasterdisk").get("user_sn").getAsString());
        JsonObject sda = boxSays("opt=mnt&func=getminesize").getAsJsonArray("mineinfo").get(0).getAsJsonObject();
        assertEquals(box.sn() + "-sda", sda.get("disk_sn").getAsString());
        // The box stores mining space in bytes: 20L << 30 = 20 × 1,073,741,824 = 21,474,836,480.
        assertEquals(20L << 30, sda.get("disk_mine").getAsLong());
    }

    /** Mining space, opened from a web page: left unchanged, the screen closes without asking to save. */
    @Test
    public void miningDiskSettingsLeftUnchangedCloseWithoutAsking() {
        box.setVersion("1.0.400");
        openMine().findViewById(R.id.rl_mine_help).performClick();
        WebViewActivity page = waitForScreen(WebViewActivity.class);
        // The page's JavaScript bridge is fetched from the WebView shadow under
        // JsInterface.NAME_SPACE, so the call below acts as page script calling into the app.
        JsInterface mc = (JsInterface) shadowOf((WebView) page.findViewById(R.id.wv_content)).getJavascriptInterface(JsInterface.NAME_SPACE);
        mc.jumpToDiskSetting("onDisk", 1);
        DiskSettingActivityForMining disks = waitForScreen(DiskSettingActivityForMining.class);
        waitFor(() -> disks.findViewById(R.id.rl_disk_set_1).isShown());
        // The short idle lets loading finish, so the screen records no edit; back then closes it
        // with no save prompt.
        idle(500);
        disks.findViewById(R.id.btn_back).performClick();
        idle(100);
        assertNull(dialog());
        waitFor(disks::isFinishing);
    }

    /** Device info shows the box's identity; its serial number can be copied. */
    @Test
    public void deviceInfoShowsTheBox() {
        openHub().findViewById(R.id.device_info).performClick();
        DeviceInfoActivity info = waitForScreen(DeviceInfoActivity.class);
        // Each row's title is its format string filled with the box's value; the IP row expects
        // the loopback address.
        assertEquals(info.getString(R.string.device_info_sn_format, box.sn()), title(info, R.id.device_sn));
        assertEquals(info.getString(R.string.device_info_mac_format, box.mac()), title(info, R.id.device_mac));
        assertEquals(info.getString(R.string.device_info_ip_format, "127.0.0.1"), title(info, R.id.device_ip));
        assertEquals(info.getString(R.string.device_info_version_format, box.version()), title(info, R.id.device_version));
        info.findViewById(R.id.device_sn_copy_clip).performClick();
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the bare serial, without the row's format, in the clipboard's first
        // item.
        assertEquals(box.sn(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Media scan folders: the box scans all partitions; the user picks the OneCloud folders and leaves, saving. */
    @Test
    public void scanFoldersAreSetOnTheBox() {
        // The OneCloud folder on sda1 gives the "default" option a real path to save.
        assertTrue(box.file("/mnt/sda1/OneCloud").mkdirs());
        openHub().findViewById(R.id.scan_path_setting).performClick();
        ScanPathSettingActivity scan = waitForScreen(ScanPathSettingActivity.class);
        CheckBox all = scan.findViewById(R.id.checkbox_all), onecloud = scan.findViewById(R.id.checkbox_default);
        // The screen loads the box's setting; "all partitions" is what it starts with.
        waitFor(() -> all.isChecked());
        // The options are exclusive: picking the default row checks it and unchecks "all".
        scan.findViewById(R.id.default_path_layout).performClick();
        assertTrue(onecloud.isChecked());
        assertFalse(all.isChecked());

        scan.findViewById(R.id.btn_back).performClick();
        idle(100);
        // Leaving with a change asks whether to save; the right button saves before the screen
        // closes.
        dialogClick(R.id.dlg_right_btn);
        waitFor(() -> scan.isFinishing());
        assertEquals(scan.getString(R.string.scan_path_setting_save_success), ShadowToast.getTextOfLatestToast());
        // Only the one OneCloud folder is saved, as a JSON array of full paths.
        assertEquals("[\"/mnt/sda1/OneCloud\"]", boxSays("opt=getscandir").get("paths").toString());
    }

    /** Custom scan folders the box already has: listed once, on the first visit and on the next. */
    @Test
    public void customScanFoldersAreListedOnceOnEveryVisit() throws Exception {
        assertTrue(box.file("/mnt/sda1/Movies").mkdirs());
        assertTrue(box.file("/mnt/sda1/Music").mkdirs());
        // The two custom folders are written to the box directly, as another client would, before
        // the screen is ever opened.
        boxTold("opt=setscandir", "{\"paths\":[\"/mnt/sda1/Movies\",\"/mnt/sda1/Music\"]}");
        DeviceManageActivity hub = openHub();
        // Two visits from the same hub: the second must not add the loaded folders to the list
        // again.
        for (int visit = 1; visit <= 2; visit++) {
            hub.findViewById(R.id.scan_path_setting).performClick();
            ScanPathSettingActivity scan = waitForScreen(ScanPathSettingActivity.class);
            CheckBox custom = scan.findViewById(R.id.checkbox_custom);
            waitFor(custom::isChecked);
            idle(500);
            // Two rows on both visits; a list that kept earlier rows and then added the box's
            // would have four the second time.
            assertEquals(2, scan.<RecyclerView>findViewById(R.id.new_path_recycler_view).getAdapter().getItemCount());
            // leaving keeps the list on the phone; the box is not asked again
            scan.findViewById(R.id.btn_back).performClick();
            idle(100);
            // A save prompt may or may not appear on leaving; if it does, the left button leaves
            // without saving.
            if (dialog() != null) {
                dialogClick(R.id.dlg_left_btn);
            }
            waitFor(scan::isFinishing);
        }
    }

    /** A custom scan folder inside OneCloud is shown locked: tapping its delete icon keeps it. */
    @Test
    public void customScanFolderInsideOneCloudCannotBeDeleted() throws Exception {
        // The first seeded folder lies inside OneCloud, the second does not.
        assertTrue(box.file("/mnt/sda1/OneCloud/Movies").mkdirs());
        assertTrue(box.file("/mnt/sda1/Music").mkdirs());
        boxTold("opt=setscandir", "{\"paths\":[\"/mnt/sda1/OneCloud/Movies\",\"/mnt/sda1/Music\"]}");
        openHub().findViewById(R.id.scan_path_setting).performClick();
        ScanPathSettingActivity scan = waitForScreen(ScanPathSettingActivity.class);
        waitFor(scan.<CheckBox>findViewById(R.id.checkbox_custom)::isChecked);
        idle(500);
        RecyclerView paths = scan.findViewById(R.id.new_path_recycler_view);
        // Position 0 is tapped, and after the idle the count is still 2, so that row was kept.
        paths.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        idle(500);
        assertEquals(2, paths.getAdapter().getItemCount());
    }

    /** Diagnosis runs its four checks against the phone's network, the cloud and the box: all pass. */
    @Test
    public void diagnosisFindsTheBox() {
        openHub().findViewById(R.id.detect_util).performClick();
        DeviceDiagnoseActivity diagnose = waitForScreen(DeviceDiagnoseActivity.class);
        diagnose.findViewById(R.id.diagnose_btn).performClick();
        LinearLayout steps = diagnose.findViewById(R.id.diagnose_content);
        // Three steps appear first; the fourth waits for the LAN search.
        waitFor(() -> steps.getChildCount() == 3);
        // the LAN search takes three seconds
        idle(3000);
        waitFor(() -> diagnose.findViewById(R.id.finish_view).isShown());
        // Exactly four step rows once the finish view shows.
        assertEquals(4, steps.getChildCount());
        int[] passed = {R.string.device_diagnose_mobile_network_success, R.string.device_diagnose_mobile_server_success,
                R.string.device_diagnose_lan_find_success, R.string.device_diagnose_network_find_success};
        for (int i = 0; i < 4; i++) {
            // Each step row's name is checked in order against its success string.
            assertEquals(diagnose.getString(passed[i]), ((TextView) steps.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertFalse(diagnose.findViewById(R.id.exception_view).isShown());
        // After a run the start button is relabelled as a restart.
        assertEquals(diagnose.getString(R.string.device_diagnose_restart),
                ((TextView) diagnose.findViewById(R.id.diagnose_btn)).getText().toString());
    }

    // ---------------------------------------------------------------- firmware, network

    /** Firmware upgrade: none at first; then one the cloud offers, confirmed and followed stage by stage to the new version. */
    @Test
    public void firmwareUpgradeShowsItsProgress() throws Exception {
        openHub().findViewById(R.id.hardware_upgrade).performClick();
        FirewareUpgradeActivity upgrade = waitForScreen(FirewareUpgradeActivity.class);
        // With nothing offered by the cloud, the first check gives the no-update toast and shows
        // no dialog.
        waitFor(() -> upgrade.getString(R.string.fireware_upgrade_no_update).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());

        // later the cloud offers one: checking again finds it
        cloud.setFirmwareUpdate(deviceId, "1.0.500", "Faster transfers", false);
        upgrade.findViewById(R.id.check_upgrade).performClick();
        waitFor(() -> dialog() != null);
        // The confirm dialog shows the release note the cloud gave with the offer.
        assertEquals("Faster transfers", ((TextView) dialog().findViewById(R.id.dlg_content)).getText().toString());
        dialogClick(R.id.dlg_right_btn);
        ProgressBar bar = upgrade.findViewById(R.id.upgrade_progress);
        waitFor(() -> upgrade.findViewById(R.id.upgrade_layout).isShown());
        // Confirming sends exactly one /upgradeStart to the cloud.
        assertEquals(1, cloud.requests("/upgradeStart").size());

        // while it runs, leaving is refused
        upgrade.onBackPressed();
        // Back is refused with a toast while the upgrade runs, and the screen stays open.
        assertEquals(upgrade.getString(R.string.hardware_upgrading_do_not_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());

        // one progress query a second while the box goes through its stages: the bar passes half,
        // then the box reports success
        waitFor(() -> bar.getProgress() >= 5000);
        View check = upgrade.findViewById(R.id.check_upgrade);
        // The check button shows again only when the upgrade is over, which is when the success
        // toast is expected.
        waitFor(check::isShown);
        assertEquals(upgrade.getString(R.string.fireware_upgrade_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1.0.500", box.version());
        // The version line is filled from the new firmware version.
        assertEquals(upgrade.getString(R.string.current_hardware_version_format, "1.0.500"),
                ((TextView) upgrade.findViewById(R.id.current_version)).getText().toString());
    }

    /** The box's network: loaded as DHCP, switched to a static address, sent, the box found again. */
    @Test
    public void networkSettingsSwitchTheBoxToStatic() throws Exception {
        openHub().findViewById(R.id.network_setting).performClick();
        NetworkSettingActivity net = waitForScreen(NetworkSettingActivity.class);
        SlideSwitch dhcp = net.findViewById(R.id.ip_switch);
        // The switch shows DHCP once the box's network settings have loaded, and the address
        // fields stay hidden.
        waitFor(() -> dhcp.isChecked());
        assertFalse(net.findViewById(R.id.layout_ip_edit_text).isShown());
        // nothing changed yet: nothing to save
        assertFalse(net.findViewById(R.id.tv_right_title).isShown());

        // Turning DHCP off shows the fields for a fixed address and DNS.
        dhcp.performClick();
        assertTrue(net.findViewById(R.id.layout_ip_edit_text).isShown());
        ((EditText) net.findViewById(R.id.network_address)).setText("127.0.0.9");
        ((EditText) net.findViewById(R.id.first_dns)).setText("127.0.0.53");
        net.findViewById(R.id.tv_right_title).performClick();
        idle(100);
        // The right button confirms sending the change to the box.
        dialogClick(R.id.dlg_right_btn);
        // The screen has sent the change once a set_network request appears among the box's
        // /sysmgr requests.
        waitFor(() -> !sysmgr("set_network").isEmpty());
        JsonObject said = boxSays("opt=netcfg&func=get_network");
        // The box now keeps a static address and manual DNS with the values typed above.
        assertEquals("static", said.get("type").getAsString());
        assertEquals("manual", said.get("dnstype").getAsString());
        assertEquals("127.0.0.9", said.get("ip").getAsString());
        assertEquals("127.0.0.53", said.get("dns1").getAsString());

        // the screen waits for the box to answer again, then closes
        idle(5000);
        // The screen closes with the success toast only after the five seconds of waiting for the
        // box to answer again.
        waitFor(() -> net.isFinishing());
        assertEquals(net.getString(R.string.change_network_setting_success), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- multimedia

    /**
     * DLNA and Samba switches, from the "my" tab: each turns its service on the box on or off; the
     * screen says whether a TV is on the box's HDMI port.
     */
    @Test
    public void multimediaSwitchesTurnDlnaAndSambaOnAndOff() throws Exception {
        // With a TV marked as connected, the HDMI row should read as connected.
        box.setTvConnected(true);
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        String on = media.getString(R.string.text_enabled), off = media.getString(R.string.text_disabled);
        // By default DLNA is on and Samba is off; all three rows are polled together because they
        // fill in after the box answers.
        waitFor(() -> on.equals(subtitle(media, R.id.multi_media_dlna)) && off.equals(subtitle(media, R.id.multi_media_samba))
                && media.getString(R.string.text_connected).equals(subtitle(media, R.id.multi_media_hdmi)));

        media.findViewById(R.id.multi_media_dlna).performClick();
        DLNASettingActivity dlna = waitForScreen(DLNASettingActivity.class);
        SlideSwitch dlnaSwitch = dlna.findViewById(R.id.multi_media_dlna_switch);
        assertTrue(dlnaSwitch.isChecked());
        dlnaSwitch.performClick();
        // Switching off is checked on the box itself, not just on the switch.
        waitFor(() -> "disable".equals(status("dlna")));
        dlna.findViewById(R.id.btn_back).performClick();
        // Coming back from the DLNA screen makes the media screen show the new state.
        waitForScreen(MultiMediaSettingActivity.class);
        waitFor(() -> off.equals(subtitle(media, R.id.multi_media_dlna)));

        media.findViewById(R.id.multi_media_samba).performClick();
        SambaSettingActivity samba = waitForScreen(SambaSettingActivity.class);
        SlideSwitch sambaSwitch = samba.findViewById(R.id.multi_media_samba_switch);
        assertFalse(sambaSwitch.isChecked());
        // While Samba is off the account row is not in the layout at all, so findViewById returns
        // null.
        assertNull(samba.findViewById(R.id.layout_samba_account_setting));
        sambaSwitch.performClick();
        waitFor(() -> "enable".equals(status("smb")));
        // After enabling, the account row is added and shown, so the check first guards against
        // null.
        waitFor(() -> samba.findViewById(R.id.layout_samba_account_setting) != null
                && samba.findViewById(R.id.layout_samba_account_setting).isShown());
        samba.findViewById(R.id.btn_back).performClick();
        waitForScreen(MultiMediaSettingActivity.class);
        // Back on the media screen Samba now reads as enabled.
        waitFor(() -> on.equals(subtitle(media, R.id.multi_media_samba)));
    }

    /** A DLNA switch the box does not apply goes back to the state the box keeps. */
    @Test
    public void dlnaSwitchTheBoxFailsGoesBack() {
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        waitFor(() -> media.getString(R.string.text_enabled).equals(subtitle(media, R.id.multi_media_dlna)));
        media.findViewById(R.id.multi_media_dlna).performClick();
        DLNASettingActivity dlna = waitForScreen(DLNASettingActivity.class);
        SlideSwitch dlnaSwitch = dlna.findViewById(R.id.multi_media_dlna_switch);
        assertTrue(dlnaSwitch.isChecked());

        // The box is stopped after the screen loaded, so the switch can still be used but the
        // request fails.
        box.stop();
        dlnaSwitch.performClick();
        // The switch flips at once, before any answer, and then goes back once the request fails.
        assertFalse(dlnaSwitch.isChecked());
        waitFor(dlnaSwitch::isChecked);
        // The path row stays shown because the state has gone back to enabled.
        assertTrue(dlna.findViewById(R.id.layout_dlna_path_setting).isShown());
    }

    /** The Samba account: a password the rule refuses is not sent; a good one is set on the box. */
    @Test
    public void sambaAccountIsSetOnTheBox() throws Exception {
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        media.findViewById(R.id.multi_media_samba).performClick();
        SambaSettingActivity samba = waitForScreen(SambaSettingActivity.class);
        samba.findViewById(R.id.multi_media_samba_switch).performClick();
        // The status text is added only after Samba is turned on.
        waitFor(() -> samba.findViewById(R.id.text_setting_status) != null);
        TextView status = samba.findViewById(R.id.text_setting_status);
        assertEquals(samba.getString(R.string.samba_account_no_set), status.getText().toString());

        samba.findViewById(R.id.layout_samba_account_setting).performClick();
        SambaAccountActivity account = waitForScreen(SambaAccountActivity.class);
        EditText pwd = account.findViewById(R.id.et_multi_media_samba_pwd);
        // "abc" breaks the password rule; the refusal toast shows and no request with stat=user
        // reaches the box.
        pwd.setText("abc");
        account.findViewById(R.id.btn_multi_media_samba_confirm).performClick();
        idle(100);
        assertEquals(account.getString(R.string.samba_pwd_invalid_note), ShadowToast.getTextOfLatestToast());
        assertTrue(sysmgr("smb").stream().noneMatch(r -> "user".equals(r.param("stat"))));

        pwd.setText("secret12");
        account.findViewById(R.id.btn_multi_media_samba_confirm).performClick();
        waitFor(() -> account.isFinishing());
        // The first /sysmgr smb request with stat=user carries the account as a JSON body.
        Req sent = sysmgr("smb").stream().filter(r -> "user".equals(r.param("stat"))).findFirst().get();
        JsonObject body = JsonParser.parseString(sent.body).getAsJsonObject();
        assertEquals("admin", body.get("username").getAsString());
        assertEquals("secret12", body.get("password").getAsString());
        // The box reports the user name back when asked, so the account was stored, not just sent.
        assertEquals("admin", boxSays("opt=self&func=smb&stat=query").get("username").getAsString());
        waitForScreen(SambaSettingActivity.class);
        // The status view found before setting the account now reads as set.
        assertEquals(samba.getString(R.string.samba_account_set_complete), status.getText().toString());
    }

    /** DLNA's shared folders: from all disks to one folder the user picks on the box. */
    @Test
    public void dlnaSharesTheChosenFolder() throws Exception {
        // Two folders on sda1 give the picker more than one row to choose from.
        assertTrue(box.file("/mnt/sda1/Movies").mkdirs());
        assertTrue(box.file("/mnt/sda1/Music").mkdirs());
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        MultiMediaSettingActivity media = waitForScreen(MultiMediaSettingActivity.class);
        waitFor(() -> media.getString(R.string.text_enabled).equals(subtitle(media, R.id.multi_media_dlna)));
        media.findViewById(R.id.multi_media_dlna).performClick();
        DLNASettingActivity dlna = waitForScreen(DLNASettingActivity.class);
        waitFor(() -> dlna.findViewById(R.id.layout_dlna_path_setting).isShown());
        dlna.findViewById(R.id.layout_dlna_path_setting).performClick();
        DLNAPathSettingActivity paths = waitForScreen(DLNAPathSettingActivity.class);
        CheckBox all = paths.findViewById(R.id.cb_path_all), custom = paths.findViewById(R.id.cb_path_custom);
        waitFor(() -> all.isChecked());
        paths.findViewById(R.id.layout_path_custom).performClick();
        DLNAPathChoiceActivity choice = waitForScreen(DLNAPathChoiceActivity.class);
        ListView list = choice.findViewById(R.id.list_view);
        // The picker lists the box's folders; the wait lasts until both rows are laid out.
        waitFor(() -> list.getChildCount() >= 2);
        row(list, "Movies").findViewById(R.id.layout_cb).performClick();
        choice.findViewById(R.id.tv_right_title).performClick();
        waitFor(() -> choice.isFinishing());
        assertEquals(choice.getString(R.string.tips_save_success), ShadowToast.getTextOfLatestToast());
        JsonObject said = boxSays("opt=getdlnadir");
        // A custom choice saves all_disk 0 with only the picked folder in paths.
        assertEquals(0, said.get("all_disk").getAsInt());
        assertEquals("[\"/mnt/sda1/Movies\"]", said.get("paths").toString());
        // back on the folder setting: the custom choice now holds
        waitForScreen(DLNAPathSettingActivity.class);
        // Back on the folder setting, custom is checked and all is not.
        waitFor(() -> custom.isChecked() && !all.isChecked());
    }

    /** Samba's shared folders: one folder picked, then all disks again. */
    @Test
    public void sambaSharesTheChosenFoldersOrAllDisks() {
        // One folder on sda1 is enough for the Samba picker.
        assertTrue(box.file("/mnt/sda1/Music").mkdirs());
        openMine().findViewById(R.id.rl_mine_multi_media).performClick();
        waitForScreen(MultiMediaSettingActivity.class).findViewById(R.id.multi_media_samba).performClick();
        SambaSettingActivity samba = waitForScreen(SambaSettingActivity.class);
        // Samba starts off; enabling it makes the path row appear.
        samba.findViewById(R.id.multi_media_samba_switch).performClick();
        waitFor(() -> samba.findViewById(R.id.layout_samba_path_setting) != null && samba.findViewById(R.id.layout_samba_path_setting).isShown());
        samba.findViewById(R.id.layout_samba_path_setting).performClick();
        // Samba's shared folders use the same setting and picker screens as DLNA.
        DLNAPathSettingActivity paths = waitForScreen(DLNAPathSettingActivity.class);
        CheckBox all = paths.findViewById(R.id.cb_path_all), custom = paths.findViewById(R.id.cb_path_custom);
        waitFor(() -> all.isChecked());

        paths.findViewById(R.id.layout_path_custom).performClick();
        DLNAPathChoiceActivity choice = waitForScreen(DLNAPathChoiceActivity.class);
        ListView list = choice.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() >= 1);
        row(list, "Music").findViewById(R.id.layout_cb).performClick();
        choice.findViewById(R.id.tv_right_title).performClick();
        waitFor(() -> choice.isFinishing());
        // The picked folder is saved as Samba's scan directory, and DLNA's list stays empty.
        assertEquals("[\"/mnt/sda1/Music\"]", boxSays("opt=getsmbscandir").get("paths").toString());
        assertEquals("[]", boxSays("opt=getdlnadir").get("paths").toString());
        waitForScreen(DLNAPathSettingActivity.class);
        waitFor(() -> custom.isChecked());

        // Choosing all disks on the setting screen and saving replaces the custom list.
        paths.findViewById(R.id.layout_path_all).performClick();
        paths.findViewById(R.id.tv_right_title).performClick();
        waitFor(() -> paths.isFinishing());
        assertEquals(paths.getString(R.string.tips_save_success), ShadowToast.getTextOfLatestToast());
        JsonObject said = boxSays("opt=getsmbscandir");
        assertEquals(1, said.get("all_disk").getAsInt());
        // For all disks the box keeps all_disk 1 and lists the partition root /mnt/sda1 instead of
        // the folder.
        assertEquals("[\"/mnt/sda1\"]", said.get("paths").toString());
    }

    // ---------------------------------------------------------------- the bind check

    /** Signed in with no box: the bind check stays; once a box is bound, refreshing opens it on the home screen. */
    @Test
    public void bindCheckWaitsForABoxThenOpensHome() {
        // noBox and start sign in with no box bound, so the app opens on the bind check.
        noBox();
        start();
        BindDeviceCheckActivity check = waitForScreen(BindDeviceCheckActivity.class);
        // The bind check asks the cloud's /listPeer for bound boxes; a second after that it is
        // still the screen on top.
        waitFor(() -> !cloud.requests("/listPeer").isEmpty());
        idle(1000);
        assertTrue(check == screen());

        // The box is bound on the cloud side only; the screen learns of it just through the
        // refresh button.
        cloud.bindDevice(PHONE, deviceId);
        check.findViewById(R.id.btn_title_right).performClick();
        waitForScreen(MainActivity.class);
        waitFor(() -> DeviceManager.getInstance().getCurrentDevice() != null);
        // The home screen takes the newly bound box as current, with the box's serial.
        assertEquals(box.sn(), DeviceManager.getInstance().getDeviceSn());
        assertTrue(check.isFinishing());
    }

    /** Leaving the bind check signs out and opens the login screen. */
    @Test
    public void bindCheckBackSignsOut() {
        noBox();
        start();
        BindDeviceCheckActivity check = waitForScreen(BindDeviceCheckActivity.class);
        idle(1000);
        // Back on the bind check sends exactly one /user/logout and clears the signed-in state.
        check.findViewById(R.id.btn_back).performClick();
        waitForScreen(LoginAuthCodeActivity.class);
        assertEquals(1, cloud.requests("/user/logout").size());
        assertFalse(UserCenter.getInstance().isLogin());
    }

    // ---------------------------------------------------------------- helpers

    /** The home screen, its network announced, the box's partitions known; then the "my" tab. */
    private MainActivity openMine() {
        return openMine(true);
    }

    /**
     * When boxUp is false the wait condition holds at once, so a stopped box that never answers
     * get_partitions does not stall the test.
     */
    private MainActivity openMine(boolean boxUp) {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        idle(1000);
        // the phone announces its network, as its sticky connectivity broadcast does once the home screen listens
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !boxUp || !sysmgr("get_partitions").isEmpty());
        idle(500);
        // rb_tab_2 is the tab button for the "my" page, whose rows open the screens these tests
        // use.
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(500);
        return main;
    }

    /**
     * Opens the hub from the "my" tab with the box running, then idles half a second so the hub
     * can load before use.
     */
    private DeviceManageActivity openHub() {
        openMine().findViewById(R.id.rl_mine_device_manage).performClick();
        DeviceManageActivity hub = waitForScreen(DeviceManageActivity.class);
        idle(500);
        return hub;
    }

    /** The box's /sysmgr requests with this func (or opt when it has none). */
    private List<Req> sysmgr(String funcOrOpt) {
        // A request matches if either its func or its opt equals the argument, so sysmgr("smb")
        // finds func=smb requests and sysmgr("get_partitions") finds the partitions query.
        return box.requests("/sysmgr").stream()
                .filter(r -> funcOrOpt.equals(r.param("func")) || funcOrOpt.equals(r.param("opt")))
                .collect(Collectors.toList());
    }

    /** What the box says now to a /sysmgr query. */
    private JsonObject boxSays(String query) {
        // A plain GET against the box's live state. Any IOException becomes an AssertionError, so
        // callers need not declare it, and a reply that is not a JSON object fails in
        // getAsJsonObject.
        try (InputStream in = new URL(box.baseUrl() + "/sysmgr?" + query).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the box's state as another client would: a /sysmgr query with a JSON body. */
    private void boxTold(String query, String json) throws java.io.IOException {
        // Writing a body with setDoOutput(true) makes HttpURLConnection send a POST instead of a
        // GET.
        HttpURLConnection c = (HttpURLConnection) new URL(box.baseUrl() + "/sysmgr?" + query).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The reply is used as the failure message; only a reply beginning with {"rtn":0
            // passes.
            assertTrue(reply, reply.startsWith("{\"rtn\":0"));
        }
    }

    /** The row of a list that shows this name. */
    private static View row(ListView list, String name) {
        // Only rows currently laid out count as children, so the wanted name must be on screen;
        // otherwise an AssertionError names the missing row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The box's DLNA or Samba status ("enable" or "disable"). */
    private String status(String func) {
        // The same query with stat=query serves both services, for example func=dlna or func=smb,
        // and reads the "status" field.
        return boxSays("opt=self&func=" + func + "&stat=query").get("status").getAsString();
    }

    private static Dialog dialog() {
        // Robolectric keeps the last dialog created even after it closes, so one that is no longer
        // showing counts as none.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void dialogClick(int id) {
        // Fails with a NullPointerException when no dialog is showing, which makes a missing
        // dialog stop the test at once.
        dialog().findViewById(id).performClick();
        idle(100);
    }

    /** The right-hand text a menu row draws. */
    private static String subtitle(Activity a, int id) {
        // CustomMenuView keeps the drawn text in private fields rather than in child TextViews, so
        // it is read by reflection.
        return field(a.findViewById(id), "rightSubtitle");
    }

    /** The title a menu row draws. */
    private static String title(Activity a, int id) {
        return field(a.findViewById(id), "title");
    }

    private static String field(Object view, String name) {
        try {
            // The field is looked up on CustomMenuView itself; a view of another class makes f.get
            // throw IllegalArgumentException, which the catch below does not turn into an
            // AssertionError.
            Field f = CustomMenuView.class.getDeclaredField(name);
            f.setAccessible(true);
            return (String) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
