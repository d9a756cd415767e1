package standin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import onething.otcpay.OtcPay;

/**
 * Stand-in host (test and run support, not part of the app): the wallet app that the payment SDK
 * opens with an otst://payment link. It answers unpaid, as a user who leaves the wallet without
 * paying: it confirms nothing, so the SDK reports a cancel. Only a test sets {@link #paid}; the
 * wallet then confirms the order's prepay_id with the broadcast the SDK waits for.
 */
public final class WalletApp {
    public static boolean paid = false;

    private WalletApp() {
    }

    /** The wallet opened with the SDK's VIEW intent. */
    public static void open(Context context, Intent view) {
        Uri link = view.getData();
        if (!paid || link == null || !"otst".equals(link.getScheme())) {
            return;
        }
        String query = link.getQuery();
        String txData = query.substring(query.indexOf(OtcPay.EXTRA_TX_DATA + "=") + OtcPay.EXTRA_TX_DATA.length() + 1).split("&")[0];
        for (String pair : new String(Base64.decode(txData, Base64.NO_PADDING)).split("&")) {
            if (pair.startsWith(OtcPay.EXTRA_PREPAY_ID + "=")) {
                context.sendBroadcast(new Intent(OtcPay.ACTION_PAY_SUCCESS)
                        .putExtra(OtcPay.EXTRA_PREPAY_ID, pair.substring(OtcPay.EXTRA_PREPAY_ID.length() + 1)));
            }
        }
    }
}
