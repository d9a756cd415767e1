/*
 * Invisible trampoline between the caller and the external payment app. onCreate parses the
 * prepay_id from the Base64 tx data in the URI, registers an OtcReceiver for it, and reopens the
 * same URI as ACTION_VIEW. The next onResume after that means the user has returned, and the
 * activity finishes with RESULT_OK only if the matching success broadcast arrived. If parsing
 * fails, it finishes at once with an invalid-params error code.
 */
package onething.otcpay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class PayEntryActivity extends Activity {
    private OtcReceiver receiver;
    /**
     * False until the first onResume; on a later resume the activity treats it as a return from
     * the payment app.
     */
    private boolean resumed = false;
    private String prepayId;

    private void registerPaymentReceiver() {
        IntentFilter filter = new IntentFilter(OtcPay.ACTION_PAY_SUCCESS);
        receiver = new OtcReceiver(prepayId);
        registerReceiver(receiver, filter);
    }

    @Override
    public void finish() {
        // Disables the exit animation, matching the entry in onCreate, so the trampoline is never
        // seen.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        // Prepared in advance so that every parse failure returns ERROR_INVALID_PARAMS through the
        // catch block.
        Intent resultData = new Intent();
        resultData.putExtra(OtcPay.EXTRA_ERROR_CODE, OtcPay.ERROR_INVALID_PARAMS);

        try {

            // uri query parsing.
            Uri uri = getIntent().getData();
            String query = uri.getQuery();
            Map<String, String> queryParams = new HashMap<>();
            // Splits the raw query on '&' and then '='. A pair without '=' is skipped, and in
            // "a=b=c" only "b" is kept for "a".
            for (String param : query.split("&")) {
                String[] paramPair = param.split("=");
                if (paramPair.length < 2) {
                    continue;
                }
                queryParams.put(paramPair[0], paramPair[1]);
            }

            // 对用base64 decoded后的tx data字符串进行处理
            String txData = queryParams.get("tx-data");
            // A missing tx-data value or bad Base64 throws here and ends in the catch block.
            String decodedTxData = new String(Base64.decode(txData, Base64.NO_PADDING));
            Map<String, String> txDataParams = new HashMap<>();
            for (String param : decodedTxData.split("&")) {
                String[] paramPair = param.split("=");
                // Unlike the outer query parse, only pairs with exactly one '=' are kept.
                if (paramPair.length != 2) {
                    continue;
                }
                txDataParams.put(paramPair[0], paramPair[1]);
            }
            prepayId = txDataParams.get("prepay_id");
            if (TextUtils.isEmpty(prepayId)) {
                throw new IllegalArgumentException("prepay_id must not null");
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED, resultData);
            finish();
            return;
        }

        // Registered before the payment app starts so that a success broadcast sent during payment
        // is not missed.
        registerPaymentReceiver();
        Uri uri = getIntent().getData();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The exception is caught because the receiver was never registered when onCreate
            // exited early.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            // Without the matching broadcast, the return counts as a cancel; no error code is
            // attached, so handleResult calls onCancel.
            if (!receiver.isReceived()) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
        resumed = true;
    }
}
