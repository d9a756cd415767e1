/*
 * Broadcast receiver that records whether a payment-success broadcast carried the prepay id it was
 * built with; PayEntryActivity reads isReceived when the user comes back.
 */
package onething.otcpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OtcReceiver extends BroadcastReceiver {
    private String prepayId;
    private boolean received = false;

    public OtcReceiver(String prepayId) {
        this.prepayId = prepayId;
    }

    public boolean isReceived() {
        return received;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String prepayIdRecevied = intent.getStringExtra(OtcPay.EXTRA_PREPAY_ID);
        if (prepayId.equals(prepayIdRecevied)) {
            // The flag is never reset, so one matching broadcast marks this receiver as successful
            // for its whole lifetime.
            received = true;
        }
    }
}
