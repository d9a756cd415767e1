/*
 * Lets a logged-in user prove control of their phone before changing the password. It shows the
 * account phone masked, sends an SMS code, and once the server accepts the six-character code it
 * hands the phone and code to ModifyPwd2Activity. onCreate must run initViews before
 * initPhoneStep, because the latter writes to the views and may request a code at once. The resend
 * countdown is shared with InputAuthCodeActivity through its static lastSendTime and
 * lastSendPhone. As a result, a code sent from either screen within the last minute resumes the
 * timer instead of sending again. Each network call shows a blocking loading dialog that its
 * callback dismisses first.
 */
package com.welnora.minecloud.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.ResetPasswordApi;
import com.welnora.minecloud.net.account.SmsCodeApi;
import com.welnora.minecloud.ui.dialog.ImageVerifyDialog;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;

public class ModifyPwd1Activity extends BaseActivity {

    private TextView titleView;
    private TextView phoneView;
    private EditText authCodeInput;
    private TextView clearCodeButton;
    private TextView getCodeButton;
    private TextView setPwdButton;
    /**
     * Only one timer runs at a time: startCountDown cancels any previous one, and onDestroy
     * cancels it so that ticks stop touching the views after the screen closes.
     */
    private CountDownTimer countDownTimer;

    /**
     * Account phone read from UserManager in initPhoneStep; it is used for the SMS request, the
     * code check and the hand-off to the next step.
     */
    private String phone;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        phoneView = (TextView) findViewById(R.id.tv_phone_num);
        authCodeInput = (EditText) findViewById(R.id.et_vertifyCode);
        clearCodeButton = (TextView) findViewById(R.id.btn_clear_vertifyCode);
        getCodeButton = (TextView) findViewById(R.id.btn_get_vertifycode);
        setPwdButton = (TextView) findViewById(R.id.btn_set_pwd);

        findViewById(R.id.btn_back).setOnClickListener(this);
        clearCodeButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        setPwdButton.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is only visible while there is text to clear, and every edit
                // re-checks whether the submit button may be enabled.
                if (authCodeInput.getText().length() == 0) {
                    clearCodeButton.setVisibility(View.INVISIBLE);
                } else {
                    clearCodeButton.setVisibility(View.VISIBLE);
                }
                updateSetPwdButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        authCodeInput.addTextChangedListener(textWatcher);
    }

    /**
     * A positive millisInFuture resumes a partial countdown, while 0 or less starts a full
     * 60-second one. Both variants tick once a second and, on finish, re-enable the button with a
     * resend label.
     */
    private void startCountDown(long millisInFuture) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (millisInFuture > 0) {
            countDownTimer = new CountDownTimer(millisInFuture, 1000) {
                @Override
                public void onFinish() {
                    try {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText("重新发送");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        // Integer division truncates, so 39,800 ms remaining is shown as 39s.
                        int seconds = (int) (millisUntilFinished / 1000);
                        getCodeButton.setText(seconds + "s");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onFinish() {
                    try {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText("重新发送");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int seconds = (int) (millisUntilFinished / 1000);
                        getCodeButton.setText(seconds + "s");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        countDownTimer.start();
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ModifyPwd1Activity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_get_vertifycode:
                // An empty image code sends the plain request. If the server answers that an image
                // check is needed, requestSmsCode opens the dialog and retries.
                requestSmsCode("");
                break;
            case R.id.btn_clear_vertifyCode:
                authCodeInput.setText("");
                authCodeInput.requestFocus();
                break;
            case R.id.btn_set_pwd:
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil2.showTip(getResources().getString(R.string.no_network_pls_retry));
                    return;
                }

                activity.showLoading("", false);
                // The code is checked by the server rather than locally. Only on success are the
                // phone and the typed code forwarded, and this screen finishes so that going back
                // skips it.
                ResetPasswordApi.verifyCode(phone, authCodeInput.getText().toString(), new ResetPasswordApi.ResetPasswordCallback() {
                    @Override
                    public void onResult(int errorCode, String msg) {
                        activity.dismissLoading();

                        if (errorCode == 0) {
                            // The input is read again at callback time, so it is the field's
                            // current text that is passed on.
                            ModifyPwd2Activity.start(activity, phone, authCodeInput.getText().toString());
                            ModifyPwd1Activity.this.finish();
                        } else {
                            ToastUtil2.show(ActivateResultCode.getMessage(errorCode, msg));
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd1);

        initViews();
        // initPhoneStep depends on the views from initViews, and it finishes the activity when
        // nobody is logged in.
        initPhoneStep();
    }

    private void updateSetPwdButton() {
        // Exactly six characters enable the button; five or seven leave it disabled.
        if (authCodeInput.getText().length() == 6
                ) {
            setPwdButton.setEnabled(true);
        } else {
            setPwdButton.setEnabled(false);
        }
    }

    /**
     * imgcode is empty on a first attempt and carries the user's answer when this method is called
     * again from ImageVerifyDialog.
     */
    private void requestSmsCode(String imgcode) {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil2.showTip(getResources().getString(R.string.no_network_pls_retry));
            return;
        }

        activity.showLoading("", false);
        SmsCodeApi.requestSmsCode(phone, imgcode, 0, new SmsCodeApi.SmsCodeCallback() {
            @Override
            public void onResult(int errorCode, String errorMsg, GetSmsCodeResponse data) {
                activity.dismissLoading();

                if (errorCode == 0) {
                    ToastUtil2.show(R.string.sms_code_send_succeed);
                    getCodeButton.setEnabled(false);
                    startCountDown(-1);
                    // Recording the time and phone lets initPhoneStep, or InputAuthCodeActivity,
                    // resume the countdown instead of sending another code within the same minute.
                    InputAuthCodeActivity.lastSendTime = System.currentTimeMillis();
                    InputAuthCodeActivity.lastSendPhone = phone;
                } else if (errorCode == ActivateResultCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) {
                    // The dialog's callback calls this method again with the entered image code,
                    // so the flow repeats until the server stops asking or returns another result.
                    ImageVerifyDialog dialog = new ImageVerifyDialog(activity, new ImageVerifyDialog.ImageVerifyCallback() {
                        @Override
                        public void onVerified(String imgcode) {
                            requestSmsCode(imgcode);
                        }
                    });
                    dialog.showWithMessage(errorMsg);
                } else {
                    ToastUtil2.showError(ActivateResultCode.getMessage(errorCode, errorMsg));
                    // On any other error the button is re-enabled so that the user can try again
                    // at once.
                    getCodeButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * 显示当前登录手机号并获取验证码
     */
    private void initPhoneStep() {
        if (!UserManager.getInstance().isLoggedIn()) {
            ToastUtil2.show(R.string.tip_has_not_login);
            this.finish();
            return;
        }

        phone = UserManager.getInstance().getUserInfo().phone;
        titleView.setText("密码设置");

        String formatPhone = "";
        try {
            // Keeps the first three characters and everything from index 7 on, e.g. an
            // 11-character ABCDEFGHIJK becomes ABC****HIJK. A phone shorter than 7 characters
            // throws here; the exception is caught and the view is left empty.
            formatPhone = phone.substring(0, 3) + "****" + phone.substring(7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        phoneView.setText(formatPhone);

        // Example: a code sent 20,000 ms ago to the same phone resumes the countdown at 40,000 ms
        // with the button disabled. Under 1,000 ms, over 59,000 ms, a negative gap or a different
        // phone sends a new code instead.
        long duration = System.currentTimeMillis() - InputAuthCodeActivity.lastSendTime;
        if (TextUtils.equals(InputAuthCodeActivity.lastSendPhone, phone)
                && duration <= 59000 && duration >= 1000) {
            startCountDown(60 * 1000 - duration);
            getCodeButton.setEnabled(false);
        } else {
            requestSmsCode("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so that its callbacks do not run against a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
