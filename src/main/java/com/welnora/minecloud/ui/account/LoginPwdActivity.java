/*
 * Drives a password login screen: onCreate inflates the layout, initViews binds the widgets and
 * one shared text watcher, and initData fills in the phone number and then puts focus on the
 * password field. Every edit re-runs updateLoginButton. It enables login only for an 11-character
 * phone, a password of at least 6 characters, and a filled picture code whenever that row is
 * shown. A login click checks connectivity, shows loading and calls LoginApi. The callback
 * branches on the error code; a picture-code demand reveals the row, stores the server message as
 * picCodeToken and fetches an image through refreshPicCode.
 */
package com.welnora.minecloud.ui.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.account.PicCodeApi;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.ui.account.login.LoginConnectHelper;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.KeyboardUtils;

/**
 * 说明：旧的登录界面，使用密码登录
 */
@Deprecated
public class LoginPwdActivity extends BaseActivity {

    /**
     * Row holding the picture-code input. Its visibility decides whether updateLoginButton
     * requires a code, and in code it is made visible only by the login callback in onClick.
     */
    private LinearLayout picCodeLayout;

    private TextView accountLabel;
    private EditText phoneEdit;
     private TextView clearPhoneButton;

    private EditText pwdEdit;
     private TextView clearPwdButton;
     private ImageView pwdToggleButton;

     private EditText picCodeEdit;
     private TextView clearPicCodeButton;
    private ImageView picCodeImage;

    private TextView forgetPwdButton;

    private TextView loginButton;

    /**
     * Tracks the transformation applied to pwdEdit; togglePwdVisibility flips it together with the
     * icon and the transformation so the three stay in step.
     */
    private boolean pwdVisible = false;
    /**
     * Token passed to PicCodeApi. It is null until the server answers ERR_NEED_IMG_VERIFY_CODE,
     * after which it holds that response's message.
     */
    private String picCodeToken;


	/**
	 * Must run after setContentView, because every findViewById here reads the inflated layout.
	 * The activity itself is the click listener for all buttons, which onClick tells apart by view
	 * id.
	 */
	private void initViews() {
		
		accountLabel = (TextView) findViewById(R.id.tv_phone);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		clearPhoneButton = (TextView) findViewById(R.id.btn_clear_phone);

		pwdEdit = (EditText) findViewById(R.id.et_pwd);
		clearPwdButton = (TextView) findViewById(R.id.btn_clear_pwd);
		pwdToggleButton = (ImageView) findViewById(R.id.iv_show_hide_pwd);

		picCodeLayout = (LinearLayout) findViewById(R.id.ll_pic_code);
		picCodeEdit = (EditText) findViewById(R.id.et_pic_Code);
		clearPicCodeButton = (TextView) findViewById(R.id.btn_clear_piccode);
		picCodeImage = (ImageView) findViewById(R.id.iv_pic_code);

		forgetPwdButton = (TextView) findViewById(R.id.btn_forget_pwd);
		
		loginButton = (TextView) findViewById(R.id.btn_login);

		clearPhoneButton.setOnClickListener(this);
		clearPwdButton.setOnClickListener(this);
		pwdToggleButton.setOnClickListener(this);
		clearPicCodeButton.setOnClickListener(this);
		picCodeImage.setOnClickListener(this);
		forgetPwdButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);

        // One watcher is shared by all three inputs, so it recomputes every clear button from the
        // current field lengths rather than from the edited sequence s.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phoneEdit.getText().length() == 0) {
                    clearPhoneButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }
                if (pwdEdit.getText().length() == 0) {
                    clearPwdButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPwdButton.setVisibility(View.VISIBLE);
                }
                if (picCodeEdit.getText().length() == 0) {
                    clearPicCodeButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPicCodeButton.setVisibility(View.VISIBLE);
                }

                // Login enablement must follow each change to any field; without this call the
                // button would keep the state it had before the edit.
                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        pwdEdit.addTextChangedListener(watcher);
        picCodeEdit.addTextChangedListener(watcher);
	}

    /**
     * Example: an 11-character phone and a 6-character password enable the button while the
     * picture row is hidden. Once the row is shown, an empty code disables it again.
     */
    private void updateLoginButton() {
        //图片验证码
        boolean correctPicCode = true;
        if (picCodeLayout.getVisibility() == View.VISIBLE && picCodeEdit.getText().length() == 0) {
            correctPicCode = false;
        }

        // Only lengths are checked here; the characters themselves are not validated.
        if (phoneEdit.getText().length() == 11 && pwdEdit.getText().length() >= 6 && correctPicCode) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    /**
     * The intent extra "phone" wins when it is non-empty; otherwise the phone saved in UserCenter
     * is used for both the label and the input.
     */
    private void initData() {
        String phone = null;
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            phone = getIntent().getStringExtra("phone");
        } else {
            phone = UserCenter.getInstance().getSavedPhone();
        }
        accountLabel.setText(String.format(getString(R.string.your_account), phone));
        phoneEdit.setText(phone);
        // Moves the cursor to the end of the filled-in number, so further typing appends to it.
        phoneEdit.setSelection(phoneEdit.getText().length());
        // Focus and keyboard go to the password field, because the phone has just been filled in
        // above.
        KeyboardUtils.showKeyboard(pwdEdit, activity);
    }

    /**
     * Each branch moves the cursor back to the end after swapping the transformation method, so
     * the caret stays after the last character whichever way it toggles.
     */
    private void togglePwdVisibility() {
        if (pwdVisible) {
            pwdVisible = false;
            pwdToggleButton.setImageResource(R.drawable.icon_pwd_hide_white);
            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pwdEdit.setSelection(pwdEdit.getText().length());
        } else {
            pwdVisible = true;
            pwdToggleButton.setImageResource(R.drawable.icon_pwd_show_white);
            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }

    /**
     * Tapping the image calls this without showing loading first, while the
     * ERR_NEED_IMG_VERIFY_CODE path shows loading before calling it; the callback dismisses it in
     * both cases. A null bitmap counts as failure: the resolved error is shown and the previous
     * image stays in place.
     */
    private void refreshPicCode() {
        PicCodeApi.fetchPicCode(picCodeToken, new PicCodeApi.PicCodeCallback() {
            @Override
            public void onResult(int errCode, String message, Bitmap bitmap) {
                activity.dismissLoading();
                if (bitmap != null) {
                    picCodeImage.setImageBitmap(bitmap);
                } else {
                    ToastUtil2.showError(ErrorCode.resolveMessage(errCode, message));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear_phone:
                phoneEdit.setText("");
                phoneEdit.requestFocus();
                break;
            case R.id.btn_clear_pwd:
                pwdEdit.setText("");
                pwdEdit.requestFocus();
                break;
            case R.id.iv_show_hide_pwd:
                togglePwdVisibility();
                break;
            case R.id.btn_clear_piccode:
                picCodeEdit.setText("");
                picCodeEdit.requestFocus();
                break;
            case R.id.iv_pic_code:
                refreshPicCode();
                break;
            case R.id.btn_login:
                // Hides the keyboard first, whether or not the request is actually sent.
                KeyboardUtils.hideKeyboardFor(pwdEdit, activity);

                // Without a connection nothing is sent and no loading dialog appears.
                if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                    ToastUtil2.showError(getResources().getString(R.string.no_network_pls_retry));
                    return;
                }

                // Loading that cannot be cancelled; the callback dismisses it before checking any
                // result.
                activity.showLoading("", false);
                // The area code comes from the stored user info, not from this screen, and the
                // picture code is sent even when it is empty.
                LoginApi.loginByPassword(UserCenter.getInstance().getUserInfo().phone_area, phoneEdit.getText().toString(), pwdEdit.getText().toString(), picCodeEdit.getText().toString(), new LoginApi.LoginCallback() {
                    @Override
                    public void onResult(int errCode, String message, LoginResponse loginResponse) {
                        activity.dismissLoading();
                        // Zero means success, and loginResponse.data is then handed to
                        // LoginConnectHelper.
                        if (errCode == 0) {
                            //登录成功
                            LoginConnectHelper.onLoginSuccess(activity, loginResponse.data);
                        } else if (errCode == ErrorCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message), R.drawable.icon_toast_cry);
                            // Revealing the row changes updateLoginButton's rule, so it is re-run
                            // at once and disables login until a code is typed.
                            picCodeLayout.setVisibility(View.VISIBLE);
                            updateLoginButton();
                            // message 作为获取图片验证码的参数
                            picCodeToken = message;
                            // picCodeToken is assigned before refreshPicCode, which reads it. The
                            // loading shown here is dismissed by the picture callback.
                            activity.showLoading("", false);
                            refreshPicCode();
                        } else if (errCode == ErrorCode.ERR_IMG_VERIFY_CODE.getCode()) {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message), R.drawable.icon_toast_cry);
                            // A wrong picture code fetches a fresh image with the same token, and
                            // the typed code is kept.
                            refreshPicCode();
                        } else if (errCode == ErrorCode.ERR_PASSWD.getCode()) {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message), R.drawable.icon_toast_cry);
                            // A wrong password unmasks the field so the typed text can be checked;
                            // a field that is already visible stays visible.
                            if (!pwdVisible) {
                                togglePwdVisibility();
                            }
                        } else {
                            ToastUtil2.showError(ErrorCode.resolveMessage(errCode, message));
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_pwd);
        
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
