/*
 * Collects a new password of 6 to 16 characters, either for first-time setup or for a reset after
 * SMS verification, submits it, and then logs the user in with it. The mode, phone and SMS code
 * come from intent extras read before the views are built. setupView then chooses the tips text,
 * reveals the password and opens the keyboard. Once the server accepts the password, a login call
 * follows: success enters the app with the returned user info, and failure falls back to
 * LoginAuthCodeActivity with the phone. Static length and strength checks are also offered to
 * other screens, and both show a tip when they fail.
 */
package com.welnora.minecloud.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.account.SetPasswordApi;
import com.welnora.minecloud.util.KeyboardUtil;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 设置密码（包括登录密码，新密码等）
 */
public class SetPasswordActivity extends BaseActivity {

    private TextView tipsView1;
    private TextView tipsView2;
    private EditText pwdInput;
    private TextView clearButton;
    private TextView setButton;
    private ImageView toggleIcon;

    private boolean passwordVisible = false;    // 密码是否可见

    /**
     * This holds TYPE_SET_PASSWORD or TYPE_RESET_PASSWORD. It defaults to reset when the extra is
     * absent, as with start(Activity), which also leaves smsCode null; phone then falls back to
     * the logged-in user's.
     */
    private int type;

    /**
     * Taken from the extra or, when that is empty, from the logged-in user; it is used both for
     * the submit and for the automatic login.
     */
    private String phone;
    /**
     * Null when the activity was started without an SMS code.
     */
    private String smsCode;

    private void readIntent() {
        if (getIntent() != null) {
            type = getIntent().getIntExtra("type", TYPE_RESET_PASSWORD);
            phone = getIntent().getStringExtra("phone");
            // The fallback only applies while someone is logged in; otherwise phone stays empty
            // and setupView finishes the screen.
            if (TextUtils.isEmpty(phone) && UserManager.getInstance().isLoggedIn()) {
                phone = UserManager.getInstance().getUserInfo().phone;
            }
            smsCode = getIntent().getStringExtra("smscode");
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * These values choose both the tips shown in setupView and the endpoint used on submit.
     */
    public static final int TYPE_SET_PASSWORD = 1;
    public static final int TYPE_RESET_PASSWORD = 2;

    /**
     * 启动设置密码Activity
     *
     * @param activity 发起跳转的activity
     * @param phone 手机号
     * @param smscode 短信验证码
     * @param type {@link SetPasswordActivity#TYPE_SET_PASSWORD}设置密码，{@link #TYPE_RESET_PASSWORD}重置密码
     */
    public static void startWithSmsCode(Activity activity, String phone, String smscode, int type) {
        // The extra keys "phone", "smscode" and "type" must match the ones readIntent reads.
        Intent intent = new Intent(activity, SetPasswordActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("smscode", smscode);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    private void initViews() {
        tipsView1 = (TextView) findViewById(R.id.tv_tips_1);
        tipsView2 = (TextView) findViewById(R.id.tv_tips_2);
        pwdInput = (EditText) findViewById(R.id.et_pwd);
        clearButton = (TextView) findViewById(R.id.btn_clear_pwd);
        setButton = (TextView) findViewById(R.id.btn_set_pwd);
        toggleIcon = (ImageView) findViewById(R.id.iv_show_hide_pwd);

        findViewById(R.id.btn_back).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        toggleIcon.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pwdInput.getText().length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                updateSetButton();

                // Cutting the text back to 16 characters fires this watcher again with 16
                // characters, which re-enables the button and skips this branch.
                if (s.length() > 16) {
                    pwdInput.setText(s.subSequence(0, 16));
                    pwdInput.setSelection(16);
                    ToastUtil2.showTip("您最多可设置16位密码");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        pwdInput.addTextChangedListener(textWatcher);
    }

    /**
     * Accepts lengths from 6 to 16 inclusive. Null or any other length shows a tip and returns
     * false, so callers do not need a message of their own.
     */
    public static boolean isValidLength(String pwd) {
        if (pwd != null && pwd.length() >= 6 && pwd.length() <= 16) {
            return true;
        }
        ToastUtil2.showTip("请输入6-16位密码串");
        return false;
    }

    /**
     * 强度校验
     */
    public static boolean isValidPassword(String pwd) {
        // Stricter than isValidLength: it needs at least 8 characters and still no more than 16.
        if (pwd == null || pwd.length() < 8 || pwd.length() > 16) {
            ToastUtil2.showTip("请输入8-16位密码串");
            return false;
        }

        int digitCnt = 0;
        int lowerCharCnt = 0;
        int upperCharCnt = 0;
        int otherCharCnt = 0;
        // Only ASCII digits and letters get their own classes; anything else, including spaces and
        // non-ASCII letters, counts as "other".
        for (char ch : pwd.toCharArray()) {
            if (ch >= '0' && ch <= '9') {
                digitCnt ++;
            } else if (ch >= 'a' && ch <= 'z') {
                lowerCharCnt ++;
            } else if (ch >= 'A' && ch <= 'Z') {
                upperCharCnt ++;
            } else {
                otherCharCnt ++;
            }
        }

        // level counts how many of the four classes appear. For example, abc12345 has lowercase
        // letters and digits, giving level 2, and passes; abcdefgh reaches only level 1 and fails.
        int level = 0;
        if (digitCnt > 0) {
            level ++;
        }
        if (lowerCharCnt > 0) {
            level ++;
        }
        if (upperCharCnt > 0) {
            level ++;
        }
        if (otherCharCnt > 0) {
            level ++;

        }

        if (level < 2) {
            ToastUtil2.showTip("密码应至少包含数字、小写字母、大写字母、字符中的两种");
            return false;
        }

        return true;
    }

    private void updateSetButton() {
        if (pwdInput.getText().length() >= 6
                && pwdInput.getText().length() <= 16) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    private void setupView() {
        // A phone is needed both to submit and to log in, so without a login and without a phone
        // extra the screen finishes.
        if (!UserManager.getInstance().isLoggedIn() && TextUtils.isEmpty(phone)) {
            ToastUtil2.showTip(getString(R.string.tip_has_not_login));
            finish();
        }

        // Any type other than the two constants leaves the tips as they are in the layout.
        switch (type) {
            case TYPE_SET_PASSWORD:
                tipsView1.setText("设置登录密码");
                tipsView2.setVisibility(View.INVISIBLE);
                break;
            case TYPE_RESET_PASSWORD:
                tipsView1.setText("设置新密码");
                tipsView2.setVisibility(View.VISIBLE);
                break;
        }

        if (!passwordVisible) {
            togglePasswordVisibility();
        }

        // Opens the keyboard on the password field so that the user can type straight away.
        KeyboardUtil.showKeyboard(pwdInput, activity);
    }

    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordVisible = false;
            // This screen uses the white icon variants; the logic is otherwise the same as in
            // ModifyPwd2Activity.
            toggleIcon.setImageResource(R.drawable.icon_pwd_hide_white);
            pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pwdInput.setSelection(pwdInput.getText().length());
        } else {
            passwordVisible = true;
            toggleIcon.setImageResource(R.drawable.icon_pwd_show_white);
            pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            pwdInput.setSelection(pwdInput.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_clear_pwd:
                pwdInput.setText("");
                pwdInput.requestFocus();
                break;
            case R.id.iv_show_hide_pwd:
                togglePasswordVisibility();
                break;
            case R.id.btn_set_pwd:
                // The length is checked again here, and the keyboard is only hidden once the
                // password passes.
                if(isValidLength(pwdInput.getText().toString())) {
                    KeyboardUtil.hideKeyboard(pwdInput, activity);

                    SetPasswordApi.SetPasswordCallback callback = new SetPasswordApi.SetPasswordCallback() {
                        @Override
                        public void onResult(int errorCode, String msg) {
                            activity.dismissLoading();

                            if (errorCode == 0) {
                                ToastUtil2.show("设置密码成功", R.drawable.icon_toast_happy);

                                activity.showLoading("正在为您自动登录中", false);
                                // Logs in with the phone and the password still in the field, so a
                                // successful set leads straight into the app. The third argument
                                // is passed as an empty string.
                                LoginApi.login(phone, pwdInput.getText().toString(), "", new LoginApi.LoginCallback() {
                                    @Override
                                    public void onResult(int errorCode, String msg, LoginResponse response) {
                                        activity.dismissLoading();

                                        if (errorCode == 0) {
                                            LoginAuthCodeActivity.enterWithUserInfo(activity, response.data);
                                        } else {
                                            ToastUtil2.show(ActivateResultCode.getMessage(errorCode, msg), R.drawable.icon_toast_cry);
                                            // If the automatic login fails, the user is sent to
                                            // the code-login screen with the phone already filled
                                            // in.
                                            LoginAuthCodeActivity.startWithPhone(activity, phone);
                                        }
                                    }
                                });
                            } else {
                                // A failed set keeps the user on this screen with the message from
                                // ActivateResultCode.
                                ToastUtil2.showTip(ActivateResultCode.getMessage(errorCode, msg));
                            }
                        }
                    };

                    // The type picks the endpoint; both endpoints receive the same phone, SMS
                    // code, new password and callback. A type other than the two constants sends
                    // nothing and shows no loading dialog.
                    switch (type) {
                        case TYPE_SET_PASSWORD:
                            activity.showLoading("正在设置密码", false);
                            SetPasswordApi.setPassword(phone, smsCode, pwdInput.getText().toString(), callback);
                            break;
                        case TYPE_RESET_PASSWORD:
                            activity.showLoading("正在设置新密码", false);
                            SetPasswordApi.resetPassword(phone, smsCode, pwdInput.getText().toString(), callback);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        // readIntent must run first, because setupView relies on type and phone, and initViews
        // must run before any view is used.
        readIntent();
        initViews();
        setupView();
    }


}
