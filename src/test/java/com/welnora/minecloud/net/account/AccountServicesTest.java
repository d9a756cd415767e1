package com.welnora.minecloud.net.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.setting.SettingActivity;
import com.welnora.minecloud.ui.main.web.WebViewFragment;
import com.welnora.minecloud.ui2.dialog.UploadFileDialog;
import com.welnora.minecloud.util.JsInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Req;

/**
 * The account host's services around the jobs, from the screen a user starts from,
 * against the cloud stand-in: the config and the user agreement, the cloud storage plan, plugins,
 * the push token, the activation type and the app update check of the main screen (the settings'
 * check, the install and the forced upgrade: ui/main/setting/SettingJobsTest).
 */
public class AccountServicesTest extends AppHost {

    /**
     * The config and the user agreement: the server's switches shape the screens (cloud addition
     * on: its row in the settings, which the app hides by default); a new agreement is shown over
     * the main screen until the page closes it.
     */
    @Test
    public void theConfigShapesTheScreensAndANewAgreementIsShown() {
        cloud.setConfig("cloud_addition", true);
        cloud.setAgreementVersion(2);
        start();
        Activity main = waitForScreen(MainActivity.class);
        waitFor(() -> agreement(main) != null && agreement(main).getDialog() != null);
        WebView page = agreement(main).getView().findViewById(R.id.wv_content);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("v=2"));
        ((JsInterface) shadowOf(page).getJavascriptInterface("mc")).closeWebView();
        waitFor(() -> agreement(main) == null);
        assertEquals(1, cloud.requests("/user/isneedshow").size());

        click(main, R.id.rb_tab_2);
        click(main, R.id.rl_mine_app_settings);
        Activity settings = waitForScreen(SettingActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cloud_add_setting).getVisibility());
    }

    /** The cloud storage plan shows on the "me" tab once the config offers it: here paid and running. */
    @Test
    public void theCloudStoragePlanShowsOnTheMeTab() {
        cloud.setConfig("distributed_storage", true);
        cloud.setCloudStorage(PHONE, 1, 30, 10L << 30);
        start();
        Activity main = waitForScreen(MainActivity.class);
        click(main, R.id.rb_tab_2);
        TextView status = main.findViewById(R.id.tv_mine_cloud_storage_status);
        waitFor(() -> main.getString(R.string.mine_cloud_storage_status_activated).equals(status.getText().toString()));
    }

    /**
     * What the main screen asks the account host for on its own: after sign-in the push token goes
     * to the server; the plugin offered to the account counts as new in the "+" panel; the box's
     * activation types are kept and pick the member entry of the "me" tab (crystals); a new app
     * version puts a dot on the settings entry.
     */
    @Test
    public void pluginsPushTokenActivationTypeAndUpdateCheck() {
        cloud.addPlugin(7, "Photo frame", cloud.baseUrl() + "/plugins/7");
        cloud.setConfig("link_token", true);
        cloud.setAppUpdate("9.9.9", false, "a newer app package".getBytes(), "Faster sync");
        start();
        Activity main = waitForScreen(MainActivity.class);
        waitFor(() -> !cloud.requests("/report/um-token").isEmpty());
        String token = MessagePushManager.getInstance().getRegistrationId();
        assertFalse(token.isEmpty());
        assertEquals(token, last(cloud.requests("/report/um-token")).param("um_token"));

        click(main, R.id.iv_tab_add);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UploadFileDialog);
        TextView newPlugins = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg_number);
        waitFor(() -> newPlugins.isShown() && "1".equals(newPlugins.getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();

        click(main, R.id.rb_tab_2);
        View crystals = main.findViewById(R.id.rl_mine_my_crystal);
        waitFor(() -> crystals.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.rl_mine_my_coins).getVisibility());
        waitFor(() -> AppConfig.getInstance().getActivateUserInfoType() == 1);
        View updateDot = main.findViewById(R.id.iv_mine_app_settings_dot);
        waitFor(() -> updateDot.getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ helpers

    private static WebViewFragment agreement(Activity main) {
        return (WebViewFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
    }

    private void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        idle(0);
    }

    private static Req last(List<Req> requests) {
        return requests.get(requests.size() - 1);
    }
}
