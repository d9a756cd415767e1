/*
 * Screen where the user types a verification code sent to a phone number or email address, then
 * moves on to password setup or QR scanning. onCreate reads the target and code type from the
 * intent, binds the views, and then either resumes a countdown or asks the presenter for a new
 * code. The static lastSendTime and lastSentPhone are shared by every instance, so reopening the
 * screen for the same target within a minute does not send a second code. Entering the full code
 * triggers a check through the presenter, which reports back through onSendResult, onCheckResult
 * or onBindResult.
 */
package com.welnora.minecloud.ui.account.inputcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.ui.account.setpwd.SetPasswordActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui2.customview.NumInputView;
import com.welnora.minecloud.ui2.dialog.PicCodeDialog;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

import org.json.JSONObject;

/**
 * Only TYPE_VERIFY and TYPE_BIND lead to a check request when the code is complete; any other type
 * from the intent sends none.
 */
public class InputAuthCodeActivity extends BaseActivity implements InputAuthCodeView {
    public static final int TYPE_VERIFY = 1;
    public static final int TYPE_BIND = 2;

    private String phone;
    private String phoneArea;
    private int codeType;
    @BindView(R.id.btn_back)
    TextView mBtnBack;
    @BindView(R.id.tv_tips)
    TextView mTVTips;
    @BindView(R.id.niv_auth_code)
    NumInputView mNivAuthCode;
    @BindView(R.id.btn_get_vertifycode)
    TextView mBtnGetVerifyCode;
    /**
     * Holds at most one live timer; startCountDown and onDestroy cancel it before replacing or
     * dropping it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Static so they survive this activity; set only after a send succeeds, and lastSendTime
     * starts at zero, so the first visit never resumes a countdown.
     */
    public static long lastSendTime = 0;
    public static String lastSentPhone;

    /**
     * A positive countTime resumes with that many milliseconds left; zero or less starts a full
     * 60-second countdown. Cancelling any previous timer first stops two timers from writing to
     * the same button. Exceptions from view updates are printed, not thrown.
     */
    private void startCountDown(long countTime) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countTime > 0) { // 继续倒计时
            countDownTimer = new CountDownTimer(countTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        // Integer division truncates, so 40,000 ms left shows 40 and 39,400 ms
                        // shows 39.
                        int second = (int) (millisUntilFinished / 1000);
                        mBtnGetVerifyCode.setText(String.format(getString(R.string.reget_smscode_after), second));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // The button stays disabled for the whole countdown and is enabled again
                        // only here or when a send fails.
                        mBtnGetVerifyCode.setEnabled(true);
                        mBtnGetVerifyCode.setText(getString(R.string.reget_smscode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else { // 重新开始倒计时
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int second = (int) (millisUntilFinished / 1000);
                        mBtnGetVerifyCode.setText(String.format(getString(R.string.reget_smscode_after), second));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        mBtnGetVerifyCode.setEnabled(true);
                        mBtnGetVerifyCode.setText(getString(R.string.reget_smscode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        countDownTimer.start();
    }

    /**
     * The extra keys must match those read in readIntentExtras.
     */
    public static void start(Activity activity, String phoneArea, String phone, int type) {
        Intent intent = new Intent(activity, InputAuthCodeActivity.class);
        intent.putExtra("phone_area", phoneArea);
        intent.putExtra("phone", phone);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Both branches show the message and shake the input; only a wrong SMS code, for check or
     * bind, also clears the digits so the user can type again.
     */
    private void showError(int errno, String desc) {
        if (errno == ErrorCode.ERR_VERIFY_SMS_CODE.getCode() ||
                errno == ErrorCode.ERR_VERIFY_SMS_CODE_BIND.getCode()) {
            ToastUtil2.showIconToast(ErrorCode.resolveMessage(errno, desc), R.drawable.icon_toast_cry);
            Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
            mNivAuthCode.startAnimation(shake);
            mNivAuthCode.clearInputs();
        } else {
            ToastUtil2.showIconToast(ErrorCode.resolveMessage(errno, desc), R.drawable.icon_toast_cry);
            Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
            mNivAuthCode.startAnimation(shake);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_vertifycode:
                // A manual resend carries no image code; one is added only through PicCodeDialog.
                sendSmsCode("");
                break;
        }
    }

    /**
     * With no network it shows a toast and sends nothing. Otherwise it shows a loading indicator
     * that onSendResult dismisses. The trailing 0 is passed to the presenter unchanged.
     */
    private void sendSmsCode(String imgCode) {
        if (!WirelessUtils.isActiveNetworkConnected(activity)) {
            ToastUtil2.showToast(getResources().getString(R.string.no_network_pls_retry));
            return;
        }
        activity.showLoading("", false);
        ((InputAuthCodePresenter) getPresenter()).sendSmsCode(phoneArea, phone, imgCode, 0);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            codeType = getIntent().getIntExtra("type", 0);
            phoneArea = getIntent().getStringExtra("phone_area");
            phone = getIntent().getStringExtra("phone");
        }
        // A missing or empty phone gives the screen nothing to send a code to, so it closes.
        if (TextUtils.isEmpty(phone)) {
            finish();
        }
    }

    private void bindViews() {
        ButterKnife.bind(this);
        mBtnBack.setOnClickListener(this);
        mBtnGetVerifyCode.setOnClickListener(this);
    }

    /**
     * An email address is shown as it is; a phone number is formatted with its area code.
     */
    private void setupViews() {
        if (StringUtil2.isEmail(phone)) {
            mTVTips.setText(phone);
        } else {
            mTVTips.setText(String.format(getString(R.string.sms_code_send_to), phoneArea, phone));
        }
        long now = System.currentTimeMillis();
        long interval = now - lastSendTime;
        // Resumes only for the same target when the last send was 1 to 59 seconds ago. For
        // example, 20 seconds ago gives 60,000 − 20,000 = 40,000 ms left. Anything else sends a
        // new code, including a gap under one second or a different target.
        if (TextUtils.equals(lastSentPhone, phone) && interval <= 59 * 1000 && interval >= 1000) {
            startCountDown(60 * 1000 - interval);
            mNivAuthCode.getFocus();
            mBtnGetVerifyCode.setEnabled(false);
        } else {
            sendSmsCode("");
        }

        // The check reads the full text from the input view, not the code argument. Which request
        // is sent depends on codeType.
        mNivAuthCode.setCallBack(new NumInputView.TextCompleteListener() {
            @Override
            public void onTextComplete(String code) {
                if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                    ToastUtil2.showToast(getResources().getString(R.string.no_network_pls_retry));
                    return;
                }
                activity.showDefaultLoading();
                switch (codeType) {
                    case TYPE_VERIFY:
                        ((InputAuthCodePresenter) getPresenter()).checkSmsCode(phoneArea, phone, mNivAuthCode.getText());
                        break;
                    case TYPE_BIND:
                        ((InputAuthCodePresenter) getPresenter()).checkBindSmsCode(phoneArea, phone, mNivAuthCode.getText());
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_auth_code);

        readIntentExtras();
        bindViews();
        setupViews();
    }

    @Override
    public void onCheckResult(int errno, String desc) {
        activity.dismissLoading();
        // Zero means the code was accepted. The code and type go to password setup, and this
        // screen closes so Back does not return to it.
        if (errno == 0) {
            // 短信验证通过
            SetPasswordActivity.startWithSmsCode(activity, phoneArea, phone, mNivAuthCode.getText(), codeType);
            finish();
        } else {
            showError(errno, desc);
        }
    }

    @Override
    public void onSendResult(int errno, String desc, GetSmsCodeResponse rsp) {
        activity.dismissLoading();
        if (errno == 0) {
            ToastUtil2.showIconToast(getString(R.string.sms_code_send_succeed), R.drawable.icon_toast_happy);
            mBtnGetVerifyCode.setEnabled(false);
            // Passing -1 selects the full 60-second branch. Recording the time and phone
            // afterwards lets a new instance resume this countdown.
            startCountDown(-1);
            mNivAuthCode.getFocus();
            lastSendTime = System.currentTimeMillis();
            lastSentPhone = phone;
        } else if (errno == ErrorCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) {
            // The server wants an image code first; desc is passed as the dialog's key, and the
            // user's answer is used to resend the SMS request.
            new PicCodeDialog(activity, new PicCodeDialog.OnCodeInputListener() {
                @Override
                public void onCodeInput(String code) {
                    sendSmsCode(code);
                }
            }).showWithKey(desc);
        } else if (errno == ErrorCode.ERR_IMG_VERIFY_CODE.getCode()) {
            // A wrong image code shows the message and immediately requests the SMS again without
            // an image code.
            ToastUtil2.showToast(ErrorCode.resolveMessage(errno, desc));
            mBtnGetVerifyCode.setEnabled(true);
            sendSmsCode("");
        } else {
            ToastUtil2.showToast(ErrorCode.resolveMessage(errno, desc));
            mBtnGetVerifyCode.setEnabled(true);
        }
    }

    @Override
    public void onBindResult(int errno, String desc, boolean isBind) {
        activity.dismissLoading();
        if (errno == 0) {
            // 已绑定时进入扫码界面
            if (isBind) {
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone_area",phoneArea);
                    jsonObject.put("phone",phone);
                    jsonObject.put("authCode",mNivAuthCode.getText());
                    jsonObject.put("type",codeType);
                    QRCodeScannerActivity.startScannerWithData(activity, 2,jsonObject.toString());
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                SetPasswordActivity.startWithSmsCode(activity, phoneArea, phone, mNivAuthCode.getText(), codeType);
                finish();
            }
        } else {
            showError(errno, desc);
        }
    }

    @Override
    public InputAuthCodePresenter createPresenter() {
        return new InputAuthCodePresenter();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops ticks from touching views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
