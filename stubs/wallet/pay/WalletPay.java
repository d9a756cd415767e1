package wallet.pay;

import android.app.Activity;
import android.content.Intent;

import onething.otcpay.OtcPay;
import onething.otcpay.PayCallback;

/**
 * Replacement of outside code (the wallet payment SDK that the web page bridge calls; no registry
 * serves it): the project's own onething.otcpay SDK under the name the app calls. pay hands the
 * order to OtcPay, which opens the wallet with an otst://payment link; onActivityResult turns
 * OtcPay's answer into the callback, with the page's callback data. This SDK's link carries no
 * app name.
 */
public class WalletPay extends OtcPay {

    public interface WalletPayCallback {
        void onOtcPaySuccess(String message);

        void onOtcPayFail(String purchaseData, int errorCode, String errorMessage);
    }

    private static final WalletPay instance = new WalletPay();
    private String purchaseData;

    public static WalletPay getInstance() {
        return instance;
    }

    public void pay(Activity activity, byte[] txData, byte[] resource, byte[] appName) {
        purchaseData = new String(resource);
        pay(activity, txData, resource);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data,
                                        final WalletPayCallback callback) {
        handleResult(requestCode, resultCode, data, new PayCallback() {
            @Override
            public void onSuccess() {
                callback.onOtcPaySuccess(instance.purchaseData);
            }

            @Override
            public void onFailure(int error) {
                callback.onOtcPayFail(instance.purchaseData, error, "invalid payment params");
            }

            @Override
            public void onCancel() {
                callback.onOtcPayFail(instance.purchaseData, Activity.RESULT_CANCELED, "payment canceled");
            }
        });
    }
}
