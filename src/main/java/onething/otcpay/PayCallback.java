package onething.otcpay;

/**
 * Outcome callbacks from OtcPay.handleResult; each handled result calls exactly one of them.
 */
public interface PayCallback {
    void onSuccess();
    void onFailure(int error);
    void onCancel();
}
