package com.welnora.minecloud.ui.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.util.AesHelper;
import com.welnora.minecloud.util.JsInterface;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.main.BootActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;
import com.welnora.minecloud.ui.storage.tag.CreateTagActivity;
import com.welnora.minecloud.ui.storage.doc.DocActivity;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.main.clipboard.EmptyActivity;
import com.welnora.minecloud.ui.upload.selectalbum.FileAlbumListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.net.URL;
import java.util.Map;

/** The main screen's jobs: the "+" menu, the session check, a copied link, push messages. */
public class HomeJobsTest extends AppHost {

    /**
     * Another app shares a photo with the app while it runs: the upload picker opens with the
     * photo, and uploading it puts it on the box.
     */
    @Test
    public void sharedFileGoesToTheUploadPicker() throws Exception {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> !DeviceManager.getInstance().getCurrentDevice().isNoDisk());
        File photo = new File(tmp.newFolder("camera"), "beach.jpg");
        Files.write(photo.toPath(), new byte[3000]);
        main.getApplication().startActivity(new Intent(Intent.ACTION_SEND).setClass(main, BootActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        FileSelectActivity picker = waitForScreen(FileSelectActivity.class);
        waitFor(() -> shown("beach.jpg") && picker.findViewById(R.id.tv_done).isEnabled());
        picker.findViewById(R.id.tv_done).performClick();
        waitForScreen(CreateTagActivity.class).findViewById(R.id.upload_text_view).performClick();
        waitFor(() -> findOnBox("beach.jpg") != null && findOnBox("beach.jpg").length() == 3000);
    }

    private File findOnBox(String name) {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(box.root().toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The main screen counts the box's files by kind; a card opens its category. */
    @Test
    public void homeCountsTheBoxFiles() throws Exception {
        File disk = new File(box.root(), "mnt/sda1");
        for (String name : new String[]{"a.jpg", "b.png", "c.mp4", "d.pdf", "e.mp3", "f.mp3", "g.zip"}) {
            new File(disk, "x/" + name).getParentFile().mkdirs();
            Files.write(new File(disk, "x/" + name).toPath(), new byte[10]);
        }
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> "2".equals(count(main, R.id.tv_count_photo)) && "1".equals(count(main, R.id.tv_count_video))
                && "1".equals(count(main, R.id.tv_count_doc)) && "2".equals(count(main, R.id.tv_count_music)));
        // nothing counts all files: the All files card shows no number
        assertEquals("", count(main, R.id.tv_count_other));
        main.findViewById(R.id.card_music).performClick();
        waitForScreen(DocActivity.class);
    }

    private static String count(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The phone loses its network: after the reconnect window the main screen says so, and the
     * tip opens the help page; when the network is back the tip goes.
     */
    @Test
    public void connectionTipsFollowTheNetwork() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> !DeviceManager.getInstance().getCurrentDevice().isNoDisk());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(11000);
        String offline = main.getString(R.string.check_phone_net_disconnection_help);
        waitFor(() -> shown(offline));
        main.findViewById(R.id.rl_tips).performClick();
        WebViewActivity help = waitForScreen(WebViewActivity.class);
        assertEquals(ApiEndpoints.NET_ERROR_HELP_URL, help.getIntent().getStringExtra("url"));
        help.finish();
        waitForScreen(MainActivity.class);

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(11000);
        waitFor(() -> !main.findViewById(R.id.rl_tips).isShown());
    }

    /**
     * SD card backup with the wipe option ticked: the card is copied into the box and wiped, the
     * user is told; tapping again once it is done says the card is backed up. The tab tapped reads
     * checked, the other not.
     */
    @Test
    public void sdCardBackupWithWipe() throws Exception {
        File card = box.file("/mnt/mmcblk0p1/DCIM");
        card.mkdirs();
        Files.write(new File(card, "a.jpg").toPath(), new byte[1000]);
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        RadioButton home = main.findViewById(R.id.rb_tab_1), me = main.findViewById(R.id.rb_tab_2);
        me.performClick();
        assertTrue(me.isChecked() && !home.isChecked());
        waitFor(() -> box.requests("/tfmgr").size() > 0);
        idle(500);
        main.findViewById(R.id.rl_mine_sdcard_backup).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // a tap on the dimmed area around the box leaves the question open
        View around = confirm.findViewById(R.id.dlg_root);
        long now = SystemClock.uptimeMillis();
        around.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        around.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        idle(10);
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dlg_delete_file).performClick();
        confirm.findViewById(R.id.dlg_right_btn).performClick();
        waitFor(() -> main.getString(R.string.sdcard_backup_toast_wipe_message).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !new File(card, "a.jpg").exists());
        assertEquals(1000, findOnBox("a.jpg").length());
        main.findViewById(R.id.rl_mine_sdcard_backup).performClick();
        idle(10);
        assertEquals(main.getString(R.string.sdcard_has_backup), ShadowToast.getTextOfLatestToast());
        home.performClick();
        assertTrue(home.isChecked() && !me.isChecked());
    }

    /**
     * The receivers: a network change makes the app search the LAN, where it now finds the box;
     * a new system language goes into the requests' Accept-Language.
     */
    @Test
    public void networkAndLanguageChangesReachTheApp() throws Exception {
        box.setDiscoverable(false);
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        idle(2000);
        assertFalse(UrlConstantsDevice.hasDeviceIp());
        box.setDiscoverable(true);
        toManifestReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(UrlConstantsDevice::hasDeviceIp);

        RuntimeEnvironment.setQualifiers("+zh-rCN");
        toManifestReceivers(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(300);
        int before = box.requests().size();
        main.findViewById(R.id.rb_tab_2).performClick();
        waitFor(() -> box.requests().stream().skip(before).anyMatch(r -> String.valueOf(r.headers.get("accept-language")).startsWith("zh-CN")));
    }

    /** Hands a system broadcast to the receivers the manifest declares for it, as the system does. */
    private static void toManifestReceivers(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /**
     * WeChat sign-in without WeChat on the phone: asking it says WeChat is missing; an intent that
     * does not come from WeChat is refused and the entry screen closes.
     */
    @Test
    public void wechatEntryRefusesWhatWechatDidNotSend() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        WXEntryActivity.start(main);
        assertEquals(main.getString(R.string.uninstall_wechat), ShadowToast.getTextOfLatestToast());
        Bundle resp = new Bundle();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code";
        auth.toBundle(resp);
        main.startActivity(new Intent(main, WXEntryActivity.class).putExtras(resp));
        idle(10);
        assertEquals(main, screen());
        assertEquals("unknow parames", ShadowToast.getTextOfLatestToast());
    }

    /** "+" opens the upload menu; its entries open the photo picker and the remote download screen. */
    @Test
    public void plusMenuOpensThePickers() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        main.findViewById(R.id.iv_tab_add).performClick();
        idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_photo).performClick();
        waitForScreen(FileAlbumListActivity.class).finish();
        waitForScreen(MainActivity.class).findViewById(R.id.iv_tab_add).performClick();
        idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_net).performClick();
        waitForScreen(CloudAddActivity.class);
    }

    /**
     * A phone whose battery readings moved between the first two of the hourly samples an earlier
     * run kept, and held steady since, is no emulator: it stays on the main screen, signed in.
     */
    @Test
    public void steadyBatteryAfterAnEarlierChangeStaysSignedIn() throws Exception {
        long hour = 3600000L, now = System.currentTimeMillis();
        // as manager/EmulatorChecker keeps them: JSON, AES with the default key, Base64 (the
        // phone now reads 4012 mV, 28.5 degrees)
        String samples = "[{\"time\":" + (now - 4 * hour) + ",\"voltage\":3950,\"temperature\":285},"
                + "{\"time\":" + (now - 3 * hour) + ",\"voltage\":4012,\"temperature\":285},"
                + "{\"time\":" + (now - 2 * hour) + ",\"voltage\":4012,\"temperature\":285},"
                + "{\"time\":" + (now - hour - 60000) + ",\"voltage\":4012,\"temperature\":285}]";
        leftByAnEarlierRun(app -> {
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "btyifs"))) {
                out.write(Base64.encodeToString(AesHelper.encryptWithDefaultKey(samples.getBytes()), Base64.DEFAULT).getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        start();
        Activity main = waitForScreen(MainActivity.class);
        idle(5000);
        assertFalse(main.isFinishing());
        assertTrue(cloud.requests("/user/logout").isEmpty());
    }

    /**
     * The main screen finds no account in memory (as when the system restored it in a new process)
     * and the account host says the session ended: the user is told, and confirming restarts the
     * app, which lands on the login screen.
     */
    @Test
    public void endedSessionLeadsToLogin() throws Exception {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/user/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", "sessionid=" + CookieManager2.getInstance().getSessionId());
        assertEquals(200, c.getResponseCode());
        UserCenter.getInstance().setUserInfo(null);
        main.findViewById(R.id.rb_tab_2).performClick();
        waitFor(() -> shown(main.getString(R.string.user_out_login_tips)));
        click(main.getString(R.string.confirm));
        waitForScreen(LoginAuthCodeActivity.class);
    }

    /**
     * The user leaves the main screen for another app and comes back, then leaves the help page
     * for a link it opens in the browser and comes back: each time the app counts itself away,
     * then in front again.
     */
    @Test
    public void leavingTheAppAndComingBackIsTracked() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        AppApplication app = (AppApplication) main.getApplication();
        awayAndBack(() -> {
            idle(0);
            assertFalse(app.isForeground());
        });
        assertTrue(app.isForeground());

        // the help page opens a link in the browser: the app is away until the user comes back
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(R.id.rl_mine_help).performClick();
        WebViewActivity page = waitForScreen(WebViewActivity.class);
        ((JsInterface) shadowOf((WebView) page.findViewById(R.id.wv_content)).getJavascriptInterface(JsInterface.NAME_SPACE))
                .openSiteInBrowser(cloud.baseUrl() + "/news/1");
        idle(10);
        assertEquals(Intent.ACTION_VIEW, handedOver.get(handedOver.size() - 1).getAction());
        awayAndBack(() -> {
            idle(0);
            assertFalse(app.isForeground());
        });
        assertTrue(app.isForeground());
    }

    /** A link on the clipboard is offered for remote download when the app comes to the front; accepting creates the task on the box. */
    @Test
    public void copiedLinkBecomesRemoteDownload() {
        String link = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=holiday.mp4";
        start();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        waitForScreen(EmptyActivity.class);
        waitFor(() -> shown("holiday.mp4") && !DeviceManager.getInstance().getCurrentDevice().isNoDisk());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        waitFor(() -> !cloud.remoteDownload(deviceId).tasks().isEmpty());
        Map<String, Object> task = cloud.remoteDownload(deviceId).tasks().get(0);
        assertEquals("holiday.mp4", task.get("name"));
        assertEquals("", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    /**
     * Push messages: "storage changed" for this box makes the app read the box's partitions again
     * (a disk plugged in shows up), while one for another box or an old one is dropped; a finished
     * remote download shows its notification; a clicked message opens its page.
     */
    @Test
    public void pushMessagesBecomeDeviceEvents() throws Exception {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> PartitionManager.getInstance().getUsablePartitions().size() == 1);
        new File(box.root(), "mnt/sdb1").mkdirs();
        int reads = partitionReads();
        long now = System.currentTimeMillis() / 1000;
        push("{\"msgType\":\"device_push_1\",\"deviceSn\":\"OTHER-SN\",\"timeStamp\":" + now + "}");
        push("{\"msgType\":\"device_push_1\",\"deviceSn\":\"" + box.sn() + "\",\"timeStamp\":" + (now - 600) + "}");
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(reads, partitionReads());
        assertEquals(1, PartitionManager.getInstance().getUsablePartitions().size());
        push("{\"msgType\":\"device_push_1\",\"deviceSn\":\"" + box.sn() + "\",\"timeStamp\":" + now + "}");
        waitFor(() -> PartitionManager.getInstance().getUsablePartitions().size() == 2);
        assertEquals(reads + 1, partitionReads());

        // a remote download finished on the box: the phone shows it
        push("{\"msgType\":\"remoteDownloadTaskComplete\",\"peerId\":\"" + deviceId + "\",\"taskId\":\"7\",\"taskName\":\"holiday.mp4\"}");
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("\"holiday.mp4\"下载完成", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        UMessage clicked = new UMessage();
        clicked.after_open = "go_custom";
        clicked.extra = new HashMap<>();
        clicked.extra.put("url", cloud.baseUrl() + "/news/1");
        PushAgent.getInstance(main).getNotificationClickHandler().handleMessage(main, clicked);
        WebViewActivity page = waitForScreen(WebViewActivity.class);
        assertEquals(cloud.baseUrl() + "/news/1", shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
    }

    private int partitionReads() {
        return (int) box.requests("/sysmgr").stream().filter(r -> r.query.contains("get_partitions")).count();
    }

    private void push(String custom) {
        UMessage m = new UMessage();
        m.custom = custom;
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler().dealWithCustomMessage(RuntimeEnvironment.getApplication(), m);
        idle(10);
    }

    /**
     * Without a box, the user scans the box's QR code from a picture: a code that is no box code
     * is refused and scanning again reopens the gallery; the box's code binds it to the account
     * and the main screen opens.
     */
    @Test
    public void scanningTheBoxCodeBindsIt() throws Exception {
        QRCodeScannerActivity scanner = scannerPickingAPicture();
        pickPicture(scanner, qrCode("http://box.example/bind?x=1"));
        waitFor(() -> shown(scanner.getString(R.string.qr_code_bind_invalidate_code)));
        click(scanner.getString(R.string.ensure));
        pickPicture(scanner, qrCode("http://box.example/bind?d=" + deviceId));
        waitForScreen(MainActivity.class);
        assertEquals(userId, cloud.deviceOwner(deviceId));
        assertEquals(deviceId, DeviceManager.getInstance().getDeviceId());
    }

    /** A file picked from the gallery that is no picture: the scanner says so and offers another pick. */
    @Test
    public void pickedFileThatIsNoPictureIsRefused() throws Exception {
        QRCodeScannerActivity scanner = scannerPickingAPicture();
        File notAPicture = tmp.newFile("note.jpg");
        Files.write(notAPicture.toPath(), "no picture".getBytes());
        pickPicture(scanner, notAPicture);
        waitFor(() -> shown(scanner.getString(R.string.qr_code_scan_fail_restart_pic)));
    }

    /** Without a box: the bind screen's scanner, opened on the gallery to pick a picture. */
    private QRCodeScannerActivity scannerPickingAPicture() {
        noBox();
        start();
        waitForScreen(BindDeviceCheckActivity.class).findViewById(R.id.btn_to_bind).performClick();
        QRCodeScannerActivity scanner = waitForScreen(QRCodeScannerActivity.class);
        scanner.findViewById(R.id.tv_right_title).performClick();
        idle(10);
        return scanner;
    }

    /** Hands a picture back from the gallery the app opened last. */
    private void pickPicture(Activity picker, File picture) {
        Intent pick = handedOver.get(handedOver.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        handedOver.clear();
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(10);
    }
}
