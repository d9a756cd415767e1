package com.welnora.minecloud.ui.main.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.util.JsInterface;

import org.json.JSONObject;
import org.junit.Test;


/**
 * The web pages and their bridge: the "my" tab's membership and cloud storage entries, and the
 * calls a page makes on util/JsInterface ("mc"). No script runs in Robolectric's WebView, so the
 * test plays the page: it calls the bridge and reads the javascript: calls the app answers with.
 */
public class WebJobsTest extends AppHost {

    /**
     * A page asks for the account and the box, names itself, sets a right button that opens a
     * link, asks for the box's space, has a QR code scanned and closes.
     */
    @Test
    public void pageUsesTheBridge() throws Exception {
        WebViewActivity page = openFromMyTab(R.id.rl_mine_help);
        WebView web = page.findViewById(R.id.wv_content);
        JsInterface mc = (JsInterface) shadowOf(web).getJavascriptInterface(JsInterface.NAME_SPACE);

        JSONObject account = new JSONObject(mc.getAccountInfo());
        assertEquals(userId, account.getString("userid"));
        mc.getDeviceInfo("onDevice");
        waitFor(() -> answered(web, "onDevice", deviceId));

        mc.setNavigationBarTitle("Box help");
        mc.setRightBtn("More", cloud.baseUrl() + "/help/more");
        idle(10);
        assertEquals("Box help", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        TextView right = page.findViewById(R.id.tv_right_title);
        assertEquals("More", right.getText().toString());
        right.performClick();
        WebViewActivity more = waitForScreen(WebViewActivity.class);
        assertEquals(cloud.baseUrl() + "/help/more", shadowOf((WebView) more.findViewById(R.id.wv_content)).getLastLoadedUrl());
        more.finish();
        waitFor(() -> screen() == page);

        mc.getBoxSpace("", "onSpace");
        waitFor(() -> answered(web, "onSpace", "total"));

        mc.openScanCode("", "onScan");
        QRCodeScannerActivity scanner = waitForScreen(QRCodeScannerActivity.class);
        scanner.findViewById(R.id.tv_right_title).performClick();
        idle(10);
        Intent pick = handedOver.get(handedOver.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrCode("TICKET-42"))));
        waitFor(() -> screen() == page && answered(web, "onScan", "TICKET-42"));

        mc.closeWebView();
        waitForScreen(MainActivity.class);
    }

    /**
     * The "my" tab's crystal entry (the box's prize type) opens the crystal page; the cloud storage
     * entry shows and opens the storage page with the account's cookies, where paying hands the
     * order to the wallet app and, without it, tells the page it failed.
     */
    @Test
    public void membershipAndCloudStoragePages() throws Exception {
        cloud.setConfig("link_token", true);
        cloud.setConfig("distributed_storage", true);
        WebViewActivity crystal = openFromMyTab(R.id.rl_mine_my_crystal);
        String crystalUrl = shadowOf((WebView) crystal.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertTrue(crystalUrl, crystalUrl.startsWith(ApiEndpoints.WKJH_INDEX_URL));
        crystal.finish();
        MainActivity main = waitForScreen(MainActivity.class);
        assertTrue(main.findViewById(R.id.tv_mine_cloud_storage).isShown());

        main.findViewById(R.id.rl_mine_cloud_storage).performClick();
        WebViewActivity storage = waitForScreen(WebViewActivity.class);
        WebView web = storage.findViewById(R.id.wv_content);
        assertEquals(ApiEndpoints.CLOUDSPACE_URL, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(ApiEndpoints.CLOUDSPACE_URL);
        assertTrue(cookies, cookies.contains("userid=" + userId));
        JsInterface mc = (JsInterface) shadowOf(web).getJavascriptInterface(JsInterface.NAME_SPACE);
        mc.callOtcPay("{\"tx_data\":{\"prepay_id\":\"p1\",\"amount\":\"9\"},\"cb_data\":\"order-1\"}", "onPaid");
        waitFor(() -> answered(web, "onPaid", "'false'"));
        assertTrue(texts(storage).contains(storage.getString(R.string.tips_wkb_wallet_not_installed)));
    }

    private WebViewActivity openFromMyTab(int entry) {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(entry).performClick();
        return waitForScreen(WebViewActivity.class);
    }

    /** Whether the app called the page's function callback with an argument holding text. */
    private static boolean answered(WebView web, String callback, String text) {
        String last = shadowOf(web).getLastLoadedUrl();
        return last != null && last.startsWith("javascript:") && last.contains(callback) && last.contains(text);
    }
}
