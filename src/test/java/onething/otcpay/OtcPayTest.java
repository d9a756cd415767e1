/*
 * Drives a whole payment under Robolectric. A plain activity calls OtcPay.pay, and the intent it
 * starts for a result is replayed into PayEntryActivity. The wallet's side is played by an
 * optional success broadcast and a pause/resume. The entry's result then goes to
 * OtcPay.handleResult, whose callback writes into a list that the tests read in order.
 */
package onething.otcpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Paying hands the wallet an otst://payment link; the wallet's answer comes back as success, failure or cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OtcPayTest {

    private final List<String> results = new ArrayList<>();
    /**
     * Each outcome becomes one string in results. JUnit builds a new instance for every test, so
     * the list starts empty in each one and keeps the order of pay calls within it.
     */
    private final PayCallback callback = new PayCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(int code) { results.add("failure " + code); }
        @Override public void onCancel() { results.add("cancel"); }
    };

    /** Pays from an activity, lets the wallet answer (or not), and hands the result back to OtcPay. */
    private Uri pay(String txData, boolean walletPaysPrepayId) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OtcPay.getInstance().pay(caller, txData.getBytes(), "shop".getBytes());
        // The request code and intent of the activity that pay() started for a result are reused
        // below, just as Android would deliver them.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();

        ActivityController<PayEntryActivity> entry =
                Robolectric.buildActivity(PayEntryActivity.class, request.intent).setup();
        Intent toWallet = shadowOf(entry.get()).getNextStartedActivity();
        // The entry may start other activities first; only an ACTION_VIEW intent counts as the
        // link to the wallet. Null means the wallet was never opened.
        while (toWallet != null && !Intent.ACTION_VIEW.equals(toWallet.getAction())) {
            toWallet = shadowOf(entry.get()).getNextStartedActivity();
        }
        if (toWallet != null && walletPaysPrepayId) {
            // Adding 10 skips the length of "prepay_id=", so "prepay_id=42" yields "42" as the
            // paid id.
            String prepayId = txData.substring(txData.indexOf("prepay_id=") + 10);
            entry.get().sendBroadcast(new Intent(OtcPay.ACTION_PAY_SUCCESS).putExtra(OtcPay.EXTRA_PREPAY_ID, prepayId));
        }
        // Running the main looper delivers the broadcast before the entry resumes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (toWallet != null) {
            // Mimics the user leaving for the wallet and coming back; the entry must have finished
            // by the check below.
            entry.pause().resume();
        }
        ShadowActivity entryShadow = shadowOf(entry.get());
        assertTrue(entry.get().isFinishing());
        OtcPay.handleResult(request.requestCode, entryShadow.getResultCode(), entryShadow.getResultIntent(), callback);
        return toWallet == null ? null : toWallet.getData();
    }

    @Test
    public void walletGetsPaymentLinkAndAnswersSuccessOrCancel() {
        Uri link = pay("prepay_id=42", true);
        assertEquals("otst", link.getScheme());
        assertEquals("payment", link.getHost());
        assertEquals("prepay_id=42",
                new String(Base64.decode(link.getQueryParameter(OtcPay.EXTRA_TX_DATA), Base64.NO_PADDING)));

        // With no broadcast, this second payment has to end as a cancel.
        pay("prepay_id=43", false);
        assertEquals(2, results.size());
        assertEquals("success", results.get(0));
        assertEquals("cancel", results.get(1));
    }

    @Test
    public void orderWithoutPrepayIdFailsWithInvalidParams() {
        // With no prepay_id the entry never opens the wallet, so no link comes back and the
        // callback reports ERROR_INVALID_PARAMS.
        Uri link = pay("amount=5", false);
        assertEquals(null, link);
        assertEquals("failure " + OtcPay.ERROR_INVALID_PARAMS, results.get(0));
    }
}
