package com.welnora.minecloud.ui.main.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.umeng.message.PushAgent;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;

import io.palaima.debugdrawer.timber.model.LogEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.IntStream;

/** The settings screen's jobs: check for an update and install it, and the forced upgrade. */
public class SettingJobsTest extends AppHost {

    private static final byte[] APK = "PK a new version of the app".getBytes();

    /** The user opens settings, checks for an update, agrees: the package is downloaded and handed to the installer. */
    @Test
    public void checkUpdateDownloadsAndInstalls() throws Exception {
        cloud.setAppUpdate("1.2.0", false, APK, "Faster uploads");
        start();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.check_upgrade).performClick();
        waitFor(() -> shown("Faster uploads"));
        assertTrue(shown("A new version is available"));
        click(screen().getString(R.string.upgrade));
        Intent install = waitForHandedOver(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
    }

    /**
     * The update check's other outcomes: none offered says the app is the latest; a package that
     * does not match its MD5 is not installed.
     */
    @Test
    public void noUpdateOrABrokenPackageInstallsNothing() throws Exception {
        start();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.check_upgrade).performClick();
        waitFor(() -> settings.getString(R.string.already_the_latest_version).equals(ShadowToast.getTextOfLatestToast()));

        cloud.setAppUpdate("1.2.0", false, APK, "Faster uploads");
        cloud.putFile("/download/app-1.2.0.apk", "PK damaged on the way".getBytes());
        settings.findViewById(R.id.check_upgrade).performClick();
        waitFor(() -> shown("Faster uploads"));
        click(settings.getString(R.string.upgrade));
        File apk = new File(AppApplication.getAppDataRoot() + "/cache/apk/app-1.2.0.apk");
        waitFor(apk::exists);
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertTrue(handedOver.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
    }

    /** The forced package arrives damaged: the user is told and may retry, which installs it once it is whole. */
    @Test
    public void forcedUpgradeRetriesAFailedDownload() throws Exception {
        cloud.setAppUpdate("2.0.0", true, APK, "This version is no longer served");
        cloud.putFile("/download/app-2.0.0.apk", "PK damaged on the way".getBytes());
        Activity boot = start();
        waitFor(() -> shown("This version is no longer served"));
        click(boot.getString(R.string.upgrade));
        waitFor(() -> shown(boot.getString(R.string.um_upgrade_fail_title)));
        cloud.putFile("/download/app-2.0.0.apk", APK);
        click(boot.getString(R.string.retry));
        Intent install = waitForHandedOver(Intent.ACTION_VIEW);
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    /** The account host refuses this version: the start stops at an undismissable update dialog that installs the new one. */
    @Test
    public void forcedUpgradeBlocksTheStartAndInstalls() throws Exception {
        cloud.setAppUpdate("2.0.0", true, APK, "This version is no longer served");
        Activity boot = start();
        waitFor(() -> shown("This version is no longer served"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(readable(dialog.findViewById(R.id.dlg_content)));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(boot.getString(R.string.upgrade));
        Intent install = waitForHandedOver(Intent.ACTION_VIEW);
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        assertEquals(boot, screen());
    }

    /** Clear the cache: after the confirmation every cache folder the app writes is emptied. */
    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        start();
        SettingActivity settings = openSettings();
        File[] dirs = {settings.getCacheDir(), settings.getExternalCacheDir(), new File(AppApplication.getAppDataRoot(), "cache"),
                new File(settings.getCacheDir().getParentFile(), "app_webview/Cache")};
        for (File dir : dirs) {
            new File(dir, "sub").mkdirs();
            Files.write(new File(dir, "sub/cached.bin").toPath(), new byte[4096]);
        }
        settings.findViewById(R.id.clear_cache).performClick();
        assertTrue(shown(settings.getString(R.string.setting_clear_cache_tips)));
        click(settings.getString(R.string.confirm));
        waitFor(() -> java.util.Arrays.stream(dirs).noneMatch(d -> new File(d, "sub/cached.bin").exists()));
    }

    /**
     * The switches: transfers also over mobile data, videos on mobile data, push off and on again;
     * the app reads them back (a new settings screen shows them) and the push service follows.
     */
    @Test
    public void switchesAreStoredAndPushFollows() throws Exception {
        start();
        SettingActivity settings = openSettings();
        CompoundButton wifiOnly = settings.findViewById(R.id.wifi_transfer_switch);
        CompoundButton video = settings.findViewById(R.id.video_mobile_network_switch);
        CompoundButton push = settings.findViewById(R.id.notification_switch);
        assertFalse(wifiOnly.isChecked() || video.isChecked());
        assertTrue(push.isChecked());
        wifiOnly.performClick();
        video.performClick();
        push.performClick();
        idle(10);
        assertFalse(pushEnabled(settings));
        push.performClick();
        idle(10);
        assertTrue(pushEnabled(settings));
        waitFor(() -> cloud.statActions().contains("report/push/on"));

        assertFalse(AppConfig.getInstance().isTaskOnlyWifi());
        assertTrue(AppConfig.getInstance().isVideoMobileNetwork());
        settings.findViewById(R.id.btn_back).performClick();
        screen().findViewById(R.id.rl_mine_app_settings).performClick();
        SettingActivity again = waitForScreen(SettingActivity.class);
        assertTrue(((CompoundButton) again.findViewById(R.id.wifi_transfer_switch)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.video_mobile_network_switch)).isChecked());
    }

    /** Log out: after the confirmation the account host ends the session and the login screen shows. */
    @Test
    public void logOutEndsTheSessionAndShowsLogin() throws Exception {
        start();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.logout).performClick();
        assertTrue(shown(settings.getString(R.string.ensure_logout)) && shown("Tips"));
        assertTrue(readable(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_left_btn)));
        click(settings.getString(R.string.confirm));
        waitForScreen(LoginAuthCodeActivity.class);
        waitFor(() -> !cloud.requests("/user/logout").isEmpty());
        assertTrue(cloud.requests("/user/logout").get(0).cookies().containsKey("sessionid"));
        assertTrue(CookieManager2.getInstance().getSessionId().isEmpty());
        assertFalse(UserCenter.getInstance().isLogin());
    }

    /**
     * The about page's log switch, left on by an earlier run (a long press on the logo): what the
     * restarted app logs (here an update check) is listed in the log viewer (a tap on the logo),
     * and its share hands those lines over as a file; a long press then turns the switch off.
     */
    @Test
    public void aboutPageLogViewerListsAndSharesWhatTheAppLogged() throws Exception {
        leftByAnEarlierRun(app -> app.getSharedPreferences("log_config", Context.MODE_MULTI_PROCESS).edit().putBoolean("openlog", true).commit());
        start();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.check_upgrade).performClick();
        waitFor(() -> settings.getString(R.string.already_the_latest_version).equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.about_us).performClick();
        AboutUsActivity about = waitForScreen(AboutUsActivity.class);
        about.findViewById(R.id.iv_about_us_logo).performClick();
        idle(100);
        String check = "checkUpdate url : " + cloud.baseUrl() + "/client/recommendupdate?appversion=1.0.0";
        ListAdapter logs = ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).getAdapter();
        assertTrue(IntStream.range(0, logs.getCount()).anyMatch(i -> check.equals(((LogEntry) logs.getItem(i)).getMessage())));

        ComponentName sharer = new ComponentName("org.example.share", "Share");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(sharer, text);
        click("Share");
        Intent share = waitForHandedOver(Intent.ACTION_SEND);
        String exported = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(exported, exported.contains("RecommendUpdateRequest") && exported.contains(check));
        about.findViewById(R.id.iv_about_us_logo).performLongClick();
        assertEquals("Log off", ShadowToast.getTextOfLatestToast());
    }

    private static boolean pushEnabled(Activity a) throws Exception {
        java.lang.reflect.Field f = PushAgent.class.getDeclaredField("enabled");
        f.setAccessible(true);
        return f.getBoolean(PushAgent.getInstance(a));
    }

    private SettingActivity openSettings() {
        MainActivity main = waitForScreen(MainActivity.class);
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(R.id.rl_mine_app_settings).performClick();
        return waitForScreen(SettingActivity.class);
    }

    private Intent waitForHandedOver(String action) {
        waitFor(() -> handedOver.stream().anyMatch(i -> action.equals(i.getAction())));
        return handedOver.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }
}
