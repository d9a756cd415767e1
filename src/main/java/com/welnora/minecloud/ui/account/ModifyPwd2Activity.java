/*
 * Second step of changing a password. It receives the SMS code verified by ModifyPwd1Activity,
 * lets the user type a new password of 6 to 16 characters, and submits it together with that code.
 * readIntent runs before initViews and finishes the activity when the phone or the code is
 * missing. The field opens with the password shown, and one toggle method keeps the visibility
 * flag, the icon and the transformation method in step.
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
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.account.SetPasswordApi;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;

public class ModifyPwd2Activity extends BaseActivity {

    /**
     * phone is only checked for presence in readIntent; code is the value sent along with the new
     * password.
     */
    private String phone;
    private String code;
    private TextView titleView;
    private EditText pwdInput;
    private TextView clearButton;
    private TextView setButton;
    private ImageView toggleIcon;

    private boolean passwordVisible = false;    // 密码是否可见

    private void readIntent() {
        if (getIntent() != null) {
            phone = getIntent().getStringExtra("phone");
            code = getIntent().getStringExtra("code");
        }
        // Both extras are required: an empty or absent phone or code ends the screen.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            finish();
        }
    }

    /**
     * The extra keys "phone" and "code" must match the ones readIntent reads.
     */
    public static void start(Activity activity, String phone, String code) {
        Intent intent = new Intent(activity, ModifyPwd2Activity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("code", code);
        activity.startActivity(intent);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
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

                // Input beyond 16 characters is cut back. The setText call fires this watcher
                // again, so a 17-character paste first disables the button, then the re-entry with
                // 16 characters enables it and skips this branch.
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

    private void updateSetButton() {
        // Enables submission for lengths 6 to 16 inclusive, the same range isValidLength accepts.
        if (pwdInput.getText().length() >= 6
                && pwdInput.getText().length() <= 16) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    private void setupTitle() {
        titleView.setText("密码设置");
        // passwordVisible starts false, so this single toggle makes the password readable when the
        // screen opens.
        if (!passwordVisible) {
            togglePasswordVisibility();
        }
    }

    private void submitPassword() {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil2.showTip(getResources().getString(R.string.no_network_pls_retry));
            return;
        }

        // isValidLength repeats the 6-16 check and shows its own tip on failure, so no further
        // message is needed here.
        if (SetPasswordActivity.isValidLength(pwdInput.getText().toString())) {

            SetPasswordApi.SetPasswordCallback callback = new SetPasswordApi.SetPasswordCallback() {
                @Override
                public void onResult(int errorCode, String msg) {
                    // The loading dialog shown before the request is dismissed first, whatever the
                    // result.
                    activity.dismissLoading();

                    if (errorCode == 0) {
                        ToastUtil2.show("设置密码成功");
                        ModifyPwd2Activity.this.finish();
                    } else {
                        ToastUtil2.showError(ActivateResultCode.getMessage(errorCode, msg));
                    }
                }
            };

            activity.showLoading("", false);
            // The request carries only the verified code and the new password.
            SetPasswordApi.modifyPassword(code, pwdInput.getText().toString(), callback);
        }
    }

    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordVisible = false;
            toggleIcon.setImageResource(R.drawable.icon_pwd_hide);
            pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Moves the cursor to the end after the transformation changes, so typing continues
            // after the existing text.
            pwdInput.setSelection(pwdInput.getText().length());
        } else {
            passwordVisible = true;
            toggleIcon.setImageResource(R.drawable.icon_pwd_show);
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
                submitPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd2);

        // readIntent comes first so that a missing extra finishes the screen before the views are
        // set up.
        readIntent();
        initViews();
        setupTitle();
    }
}
