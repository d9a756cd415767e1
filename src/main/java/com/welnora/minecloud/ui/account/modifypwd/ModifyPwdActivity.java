/*
 * Screen where a signed-in user changes their password using an SMS code, the old password and a
 * new one. On creation it binds views, then loads the account and either resumes an SMS countdown
 * that is still running or requests a new code. A shared TextWatcher keeps the clear buttons and
 * the submit button in step with the three inputs. Requests go through ModifyPwdPresenter, which
 * reports back through onSmsCodeResult and onModifyPwdResult. A success result logs out and
 * reopens the code login for the same number.
 */
package com.welnora.minecloud.ui.account.modifypwd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.LogoutApi;
import com.welnora.minecloud.ui.account.inputcode.InputAuthCodeActivity;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.account.setpwd.SetPasswordActivity;
import com.welnora.minecloud.ui2.dialog.PicCodeDialog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 修改密码
 */
public class ModifyPwdActivity extends BaseActivity implements ModifyPwdView {

    @BindView(R.id.tv_title)
    TextView mTVTitle;                   // 标题
    @BindView(R.id.tv_phone_num)
    TextView mTVPhoneNum;                // 电话号码
    @BindView(R.id.et_vertifyCode)
    EditText mETVerifyCode;              // 验证码
    @BindView(R.id.btn_clear_vertifyCode)
    TextView mBtnClearVerifyCode;        // 删除验证码
    @BindView(R.id.btn_get_vertifycode)
    TextView mBtnGetVerifyCode;          // 获取验证码
    @BindView(R.id.btn_set_pwd)
    TextView mBtnSetPwd;                 // 完成
    @BindView(R.id.et_pwd_old)
    EditText mETPwdOld;                  // 旧密码
    @BindView(R.id.btn_clear_pwd_old)
    TextView mBtnClearPwdOld;            // 删除旧密码
    @BindView(R.id.iv_show_hide_pwd_old)
    ImageView mIVShowHidePwdOld;         // 展示/隐藏旧密码
    @BindView(R.id.et_pwd)
    EditText mETPwd;                     // 新密码
    @BindView(R.id.btn_clear_pwd)
    TextView mBtnClearPwd;               // 删除新密码
    @BindView(R.id.iv_show_hide_pwd)
    ImageView mIVShowHidePwd;            // 展示/隐藏新密码



    /**
     * Drives the resend button's seconds label; cancelled before a new one is created and again in
     * onDestroy, so at most one runs.
     */
    private CountDownTimer smsCountDown;
    /**
     * Both values are filled in initAccountInfo and are used for every SMS and password request.
     */
    private String countryCode;
    private String phoneNumber;
    /**
     * Track whether each field currently shows plain text; the toggle methods flip them.
     */
    private boolean oldPwdVisible = false;
    private boolean newPwdVisible = false;

    /**
     * A positive argument is the remaining time to count from; zero or less means a full 60-second
     * countdown. Each tick shows whole seconds by integer division, e.g. 42 500 ms shows "42s".
     * Finishing re-enables the button and shows the resend label.
     */
    private void startSmsCountDown(long lastSmsSend) {
        if (smsCountDown != null) {
            smsCountDown.cancel();
            smsCountDown = null;
        }
        if (lastSmsSend > 0) {
            smsCountDown = new CountDownTimer(lastSmsSend, 1000) {
                @Override
                public void onFinish() {
                    try {
                        mBtnGetVerifyCode.setEnabled(true);
                        mBtnGetVerifyCode.setText(getString(R.string.resend_smscode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int last = (int) (millisUntilFinished / 1000);
                        mBtnGetVerifyCode.setText(last + "s");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            smsCountDown = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onFinish() {
                    try {
                        mBtnGetVerifyCode.setEnabled(true);
                        mBtnGetVerifyCode.setText(getString(R.string.resend_smscode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int last = (int) (millisUntilFinished / 1000);
                        mBtnGetVerifyCode.setText(last + "s");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        }
        smsCountDown.start();
    }


    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ModifyPwdActivity.class));
    }

    /**
     * With no active network it only warns and returns. Otherwise it shows loading, which
     * onSmsCodeResult dismisses. An empty picCode means no image code is sent.
     */
    private void requestSmsCode(String picCode) {
        if (!WirelessUtils.isActiveNetworkConnected((Context) activity)) {
            ToastUtil2.showWarning(getResources().getString(R.string.no_network_pls_retry));
            return;
        }
        activity.showLoading("", false);
        ((ModifyPwdPresenter) getPresenter()).requestSmsCode(picCode, countryCode, phoneNumber);
    }

    /**
     * Must run before initAccountInfo, which writes to the bound title, phone and button views.
     */
    private void initViews() {
        ButterKnife.bind(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnClearVerifyCode.setOnClickListener(this);
        mBtnGetVerifyCode.setOnClickListener(this);
        mBtnSetPwd.setOnClickListener(this);
        mBtnClearPwdOld.setOnClickListener(this);
        mBtnClearPwd.setOnClickListener(this);
        mIVShowHidePwdOld.setOnClickListener(this);
        mIVShowHidePwd.setOnClickListener(this);

        // One watcher is shared by all three fields, so any edit re-evaluates every clear button
        // and the submit state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mETVerifyCode.getText().length() == 0) {
                    mBtnClearVerifyCode.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearVerifyCode.setVisibility(View.VISIBLE);
                }
                if (mETPwdOld.getText().length() == 0) {
                    mBtnClearPwdOld.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPwdOld.setVisibility(View.VISIBLE);
                }
                if (mETPwd.getText().length() == 0) {
                    mBtnClearPwd.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPwd.setVisibility(View.VISIBLE);
                }
                // Trims the new password to 16 characters and puts the cursor at the end; the
                // setText fires this watcher again, but at length 16 nothing more is trimmed.
                if (mETPwd.getText().length() > 16) {
                    mETPwd.setText(mETPwd.getText().subSequence(0, 16));
                    mETPwd.setSelection(16);
                    ToastUtil2.showWarning(ModifyPwdActivity.this.getString(R.string.tip_password_too_long));
                }
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mETVerifyCode.addTextChangedListener(textWatcher);
        mETPwdOld.addTextChangedListener(textWatcher);
        mETPwd.addTextChangedListener(textWatcher);
    }


    /**
     * Submit is enabled only for a 6-character code, an old password of at least 6 characters and
     * a new one of 8 to 16.
     */
    private void updateSubmitButton() {
        boolean vertifyStatus = mETVerifyCode.getText().length() == 6;
        boolean pwdOldStatus = mETPwdOld.getText().length() >= 6;
        boolean pwdNewStatus = mETPwd.getText().length() >= 8 &&
                mETPwd.getText().length() <= 16;
        if (vertifyStatus && pwdOldStatus && pwdNewStatus)
            mBtnSetPwd.setEnabled(true);
        else
            mBtnSetPwd.setEnabled(false);
    }

    /**
     * A logged-out user gets a toast and the screen closes before any field is read.
     */
    private void initAccountInfo() {
        if (!UserCenter.getInstance().isLogin()) {
            ToastUtil2.showToast(R.string.tip_has_not_login);
            finish();
            return;
        }
        // 初始化电话号码
        countryCode = UserCenter.getInstance().getPhoneArea();
        phoneNumber = UserCenter.getInstance().getAccount();
        mTVTitle.setText(getString(R.string.password_set));
        String showPhone = "";
        // Keeps the first three characters, then "****", then everything from index 7. For
        // example, "13812345678" with area "86" shows "+86 138****5678"; mail accounts get no area
        // prefix. Any exception, such as an account shorter than 7 characters, leaves the label
        // empty.
        try {
            showPhone = (UserInfo.ACCOUNT_TYPY_MAIL.equals(UserCenter.getInstance().getUserInfo().accountType) ?
                    "" : ("+" + countryCode + " "))
                    + phoneNumber.substring(0, 3)
                    + "****"
                    + phoneNumber.substring(7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTVPhoneNum.setText(showPhone);
        // The last send time and phone are static fields shared with InputAuthCodeActivity. If the
        // same number was sent a code 1 to 59 seconds ago, the countdown resumes instead of
        // sending again. Sent 20 000 ms ago gives a 40 000 ms countdown; otherwise a code is
        // requested at once.
        long timeDiff = (System.currentTimeMillis() - InputAuthCodeActivity.lastSendTime);
        if (TextUtils.equals(InputAuthCodeActivity.lastSentPhone, phoneNumber)
                && timeDiff <= 59000 && timeDiff >= 1000) {  // 同一号码一分钟内已发送过，继续倒计时
            startSmsCountDown(60000 - timeDiff);
            mBtnGetVerifyCode.setEnabled(false);
        } else {
            requestSmsCode("");
        }
    }

    /**
     * Network and password-format checks run first and return quietly; the presenter receives the
     * phone, code, old password and new password in that order.
     */
    private void submitPasswordChange() {
        if (!WirelessUtils.isActiveNetworkConnected((Context) activity)) {
            ToastUtil2.showWarning(getResources().getString(R.string.no_network_pls_retry));
            return;
        }
        if (!SetPasswordActivity.isValidPassword(mETPwd.getText().toString(), 1)) {
            return;
        }
        activity.showLoading("", false);
        ((ModifyPwdPresenter) getPresenter()).changePassword(phoneNumber, mETVerifyCode.getText().toString(),
                mETPwdOld.getText().toString(), mETPwd.getText().toString());

    }

    /**
     * Swapping the transformation method shows or masks the text. The cursor is then put back at
     * the end, and the icon follows the new state.
     */
    private void toggleOldPasswordVisibility() {
        if (oldPwdVisible) {
            oldPwdVisible = false;
            mIVShowHidePwdOld.setImageResource(R.drawable.icon_pwd_hide);
            mETPwdOld.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mETPwdOld.setSelection(mETPwdOld.getText().length());
        } else {
            oldPwdVisible = true;
            mIVShowHidePwdOld.setImageResource(R.drawable.icon_pwd_show);
            mETPwdOld.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mETPwdOld.setSelection(mETPwdOld.getText().length());
        }
    }

    private void toggleNewPasswordVisibility() {
        if (newPwdVisible) {
            newPwdVisible = false;
            mIVShowHidePwd.setImageResource(R.drawable.icon_pwd_hide);
            mETPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mETPwd.setSelection(mETPwd.getText().length());
        } else {
            newPwdVisible = true;
            mIVShowHidePwd.setImageResource(R.drawable.icon_pwd_show);
            mETPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mETPwd.setSelection(mETPwd.getText().length());
        }
    }

    @Override
    public void onModifyPwdResult(int code, String desc) {
        activity.dismissLoading();
        if (code == 0) {
            ToastUtil2.showToast(getString(R.string.password_set_success));
            // 退出登录
            LogoutApi.logout(null);
            // 跳到验证码登录页面
            LoginAuthCodeActivity.startActivityWithPhone(activity, phoneNumber);
            finish();
        } else {
            ToastUtil2.showError(ErrorCode.resolveMessage(code, desc));
        }
    }

    @Override
    public void onSmsCodeResult(int code, String desc, GetSmsCodeResponse data) {
        activity.dismissLoading();
        if (code == 0) {
            ToastUtil2.showToast(R.string.sms_code_send_succeed);
            mBtnGetVerifyCode.setEnabled(false);
            startSmsCountDown(-1);
            InputAuthCodeActivity.lastSendTime = System.currentTimeMillis();
            InputAuthCodeActivity.lastSentPhone = phoneNumber;
        } else if (code == ErrorCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) { // 弹出图形验证码输入
            // The description is passed to the dialog as its key; the entered image code is sent
            // with a new SMS request.
            PicCodeDialog picCodeDialog = new PicCodeDialog(activity,
                    new PicCodeDialog.OnCodeInputListener() {
                        @Override
                        public void onCodeInput(String picCode) {
                            requestSmsCode(picCode);
                        }
                    });
            picCodeDialog.showWithKey(desc);
        } else if (code == ErrorCode.ERR_IMG_VERIFY_CODE.getCode()) { // 重新获取图形验证码
            // A wrong image code warns and immediately requests again without an image code.
            ToastUtil2.showWarning(ErrorCode.resolveMessage(code, desc));
            mBtnGetVerifyCode.setEnabled(true);
            requestSmsCode("");
        } else {
            // 短信发送失败
            ToastUtil2.showError(ErrorCode.resolveMessage(code, desc));
            // On any other failure the button is re-enabled so the user can try again by hand.
            mBtnGetVerifyCode.setEnabled(true);
        }
    }

    @Override
    public ModifyPwdPresenter createPresenter() {
        return new ModifyPwdPresenter();
    }

    @Override
    public void onClick(View view) {
        // The get-code button always requests without an image code; clear buttons empty their
        // field and focus it, which also fires the watcher.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_get_vertifycode:
                requestSmsCode("");
                break;
            case R.id.btn_clear_pwd:
                mETPwd.setText("");
                mETPwd.requestFocus();
                break;
            case R.id.iv_show_hide_pwd:
                toggleNewPasswordVisibility();
                break;
            case R.id.btn_clear_pwd_old:
                mETPwdOld.setText("");
                mETPwdOld.requestFocus();
                break;
            case R.id.iv_show_hide_pwd_old:
                toggleOldPasswordVisibility();
                break;
            case R.id.btn_clear_vertifyCode:
                mETVerifyCode.setText("");
                mETVerifyCode.requestFocus();
                break;
            case R.id.btn_set_pwd:
                submitPasswordChange();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        initViews();
        initAccountInfo();
    }

    /**
     * Cancels the countdown so its callbacks stop touching the views once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (smsCountDown != null) {
            smsCountDown.cancel();
            smsCountDown = null;
        }
        super.onDestroy();
    }
}
