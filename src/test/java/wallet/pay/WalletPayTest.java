/*
 * Runs payments through the WalletPay facade rather than OtcPay directly. WalletApp receives each
 * otst link, and its static paid flag decides the answer it gives. The entry's result is then
 * passed to WalletPay.onActivityResult, whose callback records "paid" or "unpaid" together with
 * the callback data. Answers and links pile up in call order within one test.
 */
package wallet.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import onething.otcpay.OtcPay;
import onething.otcpay.PayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.WalletApp;

/**
 * Paying through the wallet.pay facade, as the web page bridge does, hands the wallet stand-in an
 * otst://payment link; its answer comes back as success, failure or cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WalletPayTest {

    private final List<String> answers = new ArrayList<>();
    private final List<Uri> links = new ArrayList<>();

    /**
     * paid is static and outlives the test instance, so it is reset after every test.
     */
    @After
    public void unpaid() {
        WalletApp.paid = false;
    }

    private void pay(String txData, String callbackData) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback data bytes come back as the message on success and as purchaseData on
        // failure, as the assertions below show.
        WalletPay.getInstance().pay(page, txData.getBytes(), callbackData.getBytes(), "app".getBytes());
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).clearNextStartedActivities();
        ActivityController<PayEntryActivity> entry = Robolectric.buildActivity(PayEntryActivity.class, request.intent).setup();
        // The first activity the entry starts is taken as the wallet link here, without filtering
        // by action.
        Intent toWallet = shadowOf(entry.get()).getNextStartedActivity();
        if (toWallet != null) {
            links.add(toWallet.getData());
            // WalletApp answers using the entry as context; running the looper lets that answer
            // arrive before the entry resumes.
            WalletApp.open(entry.get(), toWallet);
            shadowOf(Looper.getMainLooper()).idle();
            entry.pause().resume();
        }
        WalletPay.onActivityResult(request.requestCode, shadowOf(entry.get()).getResultCode(),
                shadowOf(entry.get()).getResultIntent(), new WalletPay.WalletPayCallback() {
                    @Override
                    public void onOtcPaySuccess(String message) {
                        answers.add("paid " + message);
                    }

                    @Override
                    public void onOtcPayFail(String purchaseData, int errorCode, String errorMessage) {
                        answers.add("unpaid " + purchaseData + " " + errorCode);
                    }
                });
    }

    @Test
    public void walletAnswersComeBackThroughTheFacade() {
        WalletApp.paid = true;
        // Three payments: a paid one, an unpaid one (cancel, code RESULT_CANCELED), and one with
        // no prepay_id that never reaches the wallet.
        pay("desc=space&value=1.2&prepay_id=42&order_id=7", "order7");
        WalletApp.paid = false;
        pay("prepay_id=43", "order8");
        pay("value=1.2", "order9");

        // Only two links are expected, because the order without prepay_id fails before any link
        // is opened.
        assertEquals(2, links.size());
        assertEquals("otst", links.get(0).getScheme());
        assertEquals("payment", links.get(0).getHost());
        assertEquals("paid order7", answers.get(0));
        assertEquals("unpaid order8 " + Activity.RESULT_CANCELED, answers.get(1));
        assertEquals("unpaid order9 " + OtcPay.ERROR_INVALID_PARAMS, answers.get(2));
    }
}
