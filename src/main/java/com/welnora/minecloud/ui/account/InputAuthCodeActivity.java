/*
 * Handles SMS verification for a phone number, either for registration or for a password reset.
 * parseIntent reads the phone and type, initViews binds the widgets, and initData either resumes a
 * running countdown or requests a new code. When NumInputView reports a full code,
 * ResetPasswordApi verifies it, and on success SetPasswordActivity opens. The static lastSendPhone
 * and lastSendTime are shared by every instance, so reopening the screen for the same number
 * within a minute does not send another SMS.
 */
package com.welnora.minecloud.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.ResetPasswordApi;
import com.welnora.minecloud.net.account.SmsCodeApi;
import com.welnora.minecloud.ui.dialog.ImageVerifyDialog;
import com.welnora.minecloud.ui.view.NumInputView;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;

public class InputAuthCodeActivity extends BaseActivity {

    /**
     * Set only after a successful send and read in initData; being static, the values outlive this
     * activity for the whole process.
     */
    public static String lastSendPhone;
    public static long lastSendTime;

    /**
     * Passed through to SetPasswordActivity; the verify callback only acts on these two values.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_RESET_PWD = 2;

    private TextView backBtn;
    private NumInputView codeInput;
    private TextView tipsView;
    private TextView getCodeBtn;
    private String phone;
    private int type;

    /**
     * At most one timer runs at a time: startCountDown cancels the previous one, and onDestroy
     * cancels the last one.
     */
    private CountDownTimer countDownTimer;


    private void parseIntent() {
        if (getIntent() != null) {
            type = getIntent().getIntExtra("type", 0);
            phone = getIntent().getStringExtra("phone");
        }
        if (TextUtils.isEmpty(phone)) {
            // finish() does not return from onCreate, so initViews and initData still run after
            // it.
            finish();
        }
    }


    /**
     * A positive time counts down that many milliseconds; zero or negative selects a full 60000
     * ms. Each tick shows whole seconds by integer division, for example 40999 ms gives 40.
     * onFinish re-enables the button so the user can request again.
     */
    private void startCountDown(long time) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (time > 0) {
            countDownTimer = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Exceptions from the view update are printed and swallowed, so a failing tick
                    // never propagates out of the timer callback.
                    try {
                        int sec = (int) (millisUntilFinished / 1000);
                        getCodeBtn.setText(sec + "s后重新获取");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        getCodeBtn.setEnabled(true);
                        getCodeBtn.setText("重新获取");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            countDownTimer = new CountDownTimer(60000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int sec = (int) (millisUntilFinished / 1000);
                        getCodeBtn.setText(sec + "s后重新获取");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        getCodeBtn.setEnabled(true);
                        getCodeBtn.setText("重新获取");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        countDownTimer.start();
    }


    public static void start(Activity activity, String phone, int type) {
        Intent intent = new Intent(activity, InputAuthCodeActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    private void initViews() {
        backBtn = (TextView) findViewById(R.id.btn_back);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        getCodeBtn = (TextView) findViewById(R.id.btn_get_vertifycode);
        codeInput = (NumInputView) findViewById(R.id.niv_auth_code);

        backBtn.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);
    }


    /**
     * imageCode is empty on a normal send and carries the token from ImageVerifyDialog on a retry.
     * Code 0 starts the 60-second lockout and records the send. The image-verification code opens
     * the dialog, whose callback calls this method again with the token. Any other code shows the
     * error and re-enables the button. With no network only a toast appears and the button state
     * is left unchanged.
     */
    private void requestSmsCode(final String imageCode) {
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            ToastUtil2.showError(getResources().getString(R.string.no_network_pls_retry));
        } else {
            mActivity.showLoading("", false);

            SmsCodeApi.request(phone, imageCode, 0, new SmsCodeApi.SmsCodeCallback() {
                @Override
                public void onSmsCodeResult(int code, String message, GetSmsCodeResponse response) {
                    mActivity.dismissLoading();
                    if (code == 0) {
                        ToastUtil2.show(getString(R.string.sms_code_send_succeed), R.drawable.icon_toast_happy);
                        getCodeBtn.setEnabled(false);
                        // -1 selects the 60-second branch of startCountDown.
                        startCountDown(-1);
                        codeInput.getFocus();
                        // Recorded so that a later initData for the same phone can resume the
                        // countdown rather than resend.
                        lastSendTime = System.currentTimeMillis();
                        lastSendPhone = phone;
                    } else if (code == ActivateResultCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) {
                        ImageVerifyDialog dialog = new ImageVerifyDialog(mActivity, new ImageVerifyDialog.ImageVerifyCallback() {
                            @Override
                            public void onImageCodeInput(String verifyToken) {
                                requestSmsCode(verifyToken);
                            }
                        });
                        dialog.show(message);
                    } else {
                        ToastUtil2.showError(ActivateResultCode.getMessage(code, message));
                        getCodeBtn.setEnabled(true);
                    }

                }
            });
        }
    }

    private void initData() {
        this.tipsView.setText("验证码发送至：" + phone);

        // l is the time in milliseconds since the last successful send. A resend is skipped only
        // for the same phone with l between 1000 and 59000. Example: a send 20000 ms ago gives
        // startCountDown(40000), so the button shows 40s. lastSendTime of 0 makes l huge, so the
        // first visit always requests a code.
        long l = System.currentTimeMillis() - lastSendTime;
        if (TextUtils.equals(lastSendPhone, phone) && l <= 59000L && l >= 1000) {
            startCountDown(60000L - l);
            codeInput.getFocus();
            getCodeBtn.setEnabled(false);
        } else {
            requestSmsCode("");
        }

        // The verify request reads codeInput.getText() rather than the callback's code argument.
        // On success, types 1 and 2 both forward the phone and code to SetPasswordActivity and
        // close this screen. Any other type, such as the 0 default from parseIntent, stays here.
        // On failure the input shakes and the user can retype.
        codeInput.setCallBack(new NumInputView.InputCallback() {
            @Override
            public void onCodeInput(String code) {
                if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                    ToastUtil2.showError(getResources().getString(R.string.no_network_pls_retry));
                } else {
                    mActivity.showLoading("", false);
                    ResetPasswordApi.request(phone, codeInput.getText(), new ResetPasswordApi.ResetPasswordCallback() {
                        @Override
                        public void onVerifyCodeResult(int code, String message) {
                            mActivity.dismissLoading();
                            if (code == 0) {
                                switch (type) {
                                    case 1: {
                                        SetPasswordActivity.startWithSmsCode(mActivity, phone, codeInput.getText(), type);
                                        finish();
                                    }
                                    break;
                                    case 2: {
                                        SetPasswordActivity.startWithSmsCode(mActivity, phone, codeInput.getText(), type);
                                        finish();
                                    }
                                    break;
                                }
                            } else {
                                ToastUtil2.show(ActivateResultCode.getMessage(code, message), R.drawable.icon_toast_cry);
                                Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.shake);
                                codeInput.startAnimation(shake);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_vertifycode:
                // A manual resend starts without an image token; if the server demands one,
                // requestSmsCode opens the dialog.
                requestSmsCode("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_auth_code);

        parseIntent();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer keeps pending ticks from touching views of the destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
