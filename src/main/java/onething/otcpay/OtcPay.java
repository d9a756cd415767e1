package onething.otcpay;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import java.util.List;

public class OtcPay {
    // activity result errorCode extra key
    public static final String EXTRA_ERROR_CODE = "errorCode";
    // txData key
    public static final String EXTRA_TX_DATA = "tx-data";

    private static final String SCHEME = "otst";
    private static final String HOST_PAYMENT = "payment";
    public static final String EXTRA_RESOURCE = "resource";
    /**
     * Broadcast action that PayEntryActivity listens for to learn that the payment succeeded.
     */
    public static final String ACTION_PAY_SUCCESS = "ACTION_ENTRY_PAY_SUCCESS_OTST";

    /**
     * Key read from the decoded tx data and compared with the prepay id carried by the success
     * broadcast.
     */
    public static final String EXTRA_PREPAY_ID = "prepay_id";

    /**
     * Error code that PayEntryActivity returns when it cannot parse the URI or find a prepay id.
     */
    public static final int ERROR_INVALID_PARAMS = 41733;

    /**
     * handleResult ignores any result whose request code differs from this one.
     */
    private static final int REQUEST_CODE = 41732;
    private static final int SDK_VERSION = 20180123;

    private Uri buildPayUri(byte[] txData, byte[] resource) {
        return Uri.parse(SCHEME + "://" + HOST_PAYMENT + "?" + EXTRA_TX_DATA + "="
                + Base64.encodeToString(txData, Base64.NO_PADDING) + "&" + EXTRA_RESOURCE + "="
                + Base64.encodeToString(resource, Base64.NO_PADDING));
    }

    private static volatile OtcPay instance = null;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads from each creating one.
     */
    public static OtcPay getInstance() {
        if (instance == null) {
            synchronized (OtcPay.class) {
                if (instance == null) {
                    instance = new OtcPay();
                }
            }
        }
        return instance;
    }

    /**
     * RESULT_OK leads to onSuccess. RESULT_CANCELED with an errorCode extra leads to onFailure,
     * for example errorCode 41733 gives onFailure(41733). RESULT_CANCELED without that extra leads
     * to onCancel. Other result codes invoke no callback, and -1 serves as the "absent" marker, so
     * an error code of -1 is reported as a cancel.
     */
    public static void handleResult(int requestCode, int resultCode, Intent data,
                                    PayCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            callback.onSuccess();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null && data.getIntExtra(EXTRA_ERROR_CODE, -1) != -1) {
                callback.onFailure(data.getIntExtra(EXTRA_ERROR_CODE, 0));
            } else {
                callback.onCancel();
            }
        }
    }

    public static int getVersion() {
        return SDK_VERSION;
    }

    /**
     * The result comes back to this activity's onActivityResult, which should pass it to
     * handleResult.
     */
    public void pay(Activity activity, byte[] txData, byte[] resource) {
        if (activity == null) {
            throw new IllegalArgumentException("Context must not null");
        }

        Uri uri = buildPayUri(txData, resource);
        Intent intent = new Intent(activity, PayEntryActivity.class);
        intent.setData(uri);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void pay(Fragment fragment, byte[] txData, byte[] resource) {
        if (fragment == null) {
            throw new IllegalArgumentException("Context must not null");
        }

        Uri uri = buildPayUri(txData, resource);
        // The intent is built with the host activity as context, but the result is delivered to
        // the fragment's own onActivityResult.
        Intent intent = new Intent(fragment.getActivity(), PayEntryActivity.class);
        intent.setData(uri);

        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Same flow as the platform Fragment overload, for support library fragments.
     */
    public void pay(android.support.v4.app.Fragment fragment, byte[] txData, byte[] resource) {
        if (fragment == null) {
            throw new IllegalArgumentException("Context must not null");
        }

        Uri uri = buildPayUri(txData, resource);
        Intent intent = new Intent(fragment.getActivity(), PayEntryActivity.class);
        intent.setData(uri);

        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean isOtstInstalled(Context context) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder().append(SCHEME).append("://").append(HOST_PAYMENT)
                        .toString())), 0);
        return resolveInfos.size() > 0;
    }
}
