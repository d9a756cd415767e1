/*
 * Lets the user set a login password (type 1) or a new password after a forgotten one (type 2). It
 * uses the phone number and codes passed in the launching Intent or, if no phone came in, the
 * logged-in account. onCreate reads the extras, binds the views and then configures the page. A
 * watcher on the input shows the clear button, enables submit for 8 to 16 characters and cuts the
 * text at 16. On submit the text is validated and sent with PasswordApi; on success the same phone
 * and password log in automatically, and if that login fails the auth-code login screen opens.
 */
package com.welnora.minecloud.ui.account.setpwd;

import android.app.Activity;
import android.content.Context;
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
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.account.PasswordApi;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.account.login.LoginConnectHelper;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

public class SetPasswordActivity extends BaseActivity {

	private TextView tipText1;
	private TextView tipText2;

	private EditText passwordInput;
	private TextView clearButton;
	private TextView setButton;
	private ImageView visibilityIcon;

	/**
	 * 1 selects the set-login-password flow and 2 the forgot-password flow; readIntentExtras
	 * defaults it to 2 when the Intent carries no type.
	 */
	private int type;
	private String phoneArea;
	private String phone;
	private String smsCode;
	/**
	 * Forwarded unchanged to PasswordApi; only the type 2 request sends it.
	 */
	private String qrCode;
	/**
	 * Starts false, so the toggle in setupPage switches the field to plain text when the page
	 * opens.
	 */
	private boolean passwordVisible = false;


	/**
	 * Passes no extras, so the page runs with type 2 and takes the phone from the logged-in
	 * account.
	 */
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, SetPasswordActivity.class);
		activity.startActivity(intent);
	}

	public static void startWithSmsCode(Activity activity, String area_code, String phone, String smsCode, int type) {
		Intent intent = new Intent(activity, SetPasswordActivity.class);
		intent.putExtra("phone_area", area_code);
		intent.putExtra("phone", phone);
		intent.putExtra("smscode", smsCode);
		intent.putExtra("type", type);
		activity.startActivity(intent);
	}

	/**
	 * Same extras as startWithSmsCode plus qrCode, which only the type 2 request uses.
	 */
	public static void startWithQrCode(Activity activity, String area_code, String phone, String smsCode, String qrCode, int type) {
		Intent intent = new Intent(activity, SetPasswordActivity.class);
		intent.putExtra("phone_area", area_code);
		intent.putExtra("phone", phone);
		intent.putExtra("smscode", smsCode);
		intent.putExtra("qrCode", qrCode);
		intent.putExtra("type", type);
		activity.startActivity(intent);
	}

	/**
	 * Returns true for 8 to 16 characters with at least one ASCII digit and at least one ASCII
	 * letter of either case. Any other character counts as special and is neither required nor
	 * rejected. For example, "abcd1234" passes and "abcdefgh" fails the mix check. Each failure
	 * shows a toast; type 1 picks the alternate mix message, and onClick passes 0.
	 */
	public static boolean isValidPassword(String password, int type) {
		boolean ret = true;
		if (password == null || password.length() < 8 || password.length() > 16) {
			ToastUtil2.show(AppApplication.getInstance().getString(R.string.password_set_8_to_16));
			return false;
		}

		char[] charArr = password.toCharArray();
		int digitNumber = 0;
		int alphaLowerNumber = 0;
		int alphaUpperNumber = 0;
		int specialNumber = 0;
		for (char ch : charArr) {
			if (ch >= '0' && ch <= '9') {
				digitNumber++;
			} else if (ch >= 'a' && ch <= 'z') {
				alphaLowerNumber++;
			} else if (ch >= 'A' && ch <= 'Z') {
				alphaUpperNumber++;
			} else {
				specialNumber++;
			}
		}

		if (digitNumber<=0 || (alphaLowerNumber+alphaUpperNumber <= 0)) {
			if (type == 1) {
				ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_8_16_pwd_1));
			}else {
				ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_8_16_pwd));
			}
			ret = false;
		}

		return ret;
	}

	/**
	 * Accepts 6 to 16 characters and shows a toast otherwise; unlike isValidPassword it checks no
	 * character mix.
	 */
	public static boolean isValidLength(String password) {
		if (password == null || password.length() < 6 || password.length() > 16) {
			ToastUtil2.show(AppApplication.getInstance().getString(R.string.password_set_6_to_16));
			return false;
		}
		return true;
	}


	/**
	 * Extras missing from the Intent leave their fields null. The account fallback applies only
	 * when no phone extra was given and a user is logged in.
	 */
	private void readIntentExtras() {
		if (getIntent() != null) {
			type = getIntent().getIntExtra("type", 2);
			phoneArea = getIntent().getStringExtra("phone_area");
			phone = getIntent().getStringExtra("phone");
			if (TextUtils.isEmpty(phone) && UserCenter.getInstance().isLogin()) {
				phoneArea = UserCenter.getInstance().getPhoneArea();
				phone = UserCenter.getInstance().getAccount();
			}
			smsCode = getIntent().getStringExtra("smscode");
			qrCode = getIntent().getStringExtra("qrCode");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);

		// Order matters: setupPage reads type and phone and uses the views that initViews binds.
		readIntentExtras();
		initViews();
		setupPage();
	}


	private void initViews() {
		tipText1 = (TextView) findViewById(R.id.tv_tips_1);
		tipText2 = (TextView) findViewById(R.id.tv_tips_2);

		passwordInput = (EditText) findViewById(R.id.et_pwd);
		clearButton = (TextView) findViewById(R.id.btn_clear_pwd);
		setButton = (TextView) findViewById(R.id.btn_set_pwd);
		visibilityIcon = (ImageView) findViewById(R.id.iv_show_hide_pwd);

		View btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		clearButton.setOnClickListener(this);
		setButton.setOnClickListener(this);
		visibilityIcon.setOnClickListener(this);

		TextWatcher passwordInputListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also runs for programmatic changes, so emptying the field with the clear
				// button hides that button and disables submit.
				if(passwordInput.getText().length() == 0){
					clearButton.setVisibility(View.INVISIBLE);
				}else{
					clearButton.setVisibility(View.VISIBLE);
				}
				updateSetButton();
                // Truncating with setText fires this callback again with 16 characters, which
                // passes the check and ends the recursion; setSelection(16) puts the cursor at the
                // end of the cut text.
                if (s.length() > 16) {
                    passwordInput.setText(s.subSequence(0,16));
                    passwordInput.setSelection(16);

                    ToastUtil2.show(getString(R.string.tip_password_too_long));
                }
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		passwordInput.addTextChangedListener(passwordInputListener);

	}

	/**
	 * Enables submit for 8 to 16 characters, the same length range isValidPassword accepts, so the
	 * character-mix rule is only checked on click.
	 */
	private void updateSetButton() {
		if (passwordInput.getText().length() >= 8 && passwordInput.getText().length() <= 16) {
			setButton.setEnabled(true);
		}else {
			setButton.setEnabled(false);
		}
	}

	private void setupPage() {
		// With no logged-in user and no phone passed in, there is no account to set a password
		// for, so the page closes.
		if (!UserCenter.getInstance().isLogin() && TextUtils.isEmpty(phone)) {
			ToastUtil2.show(getString(R.string.tip_has_not_login));
			finish();
		}

		switch (type) {
			case 1:
				tipText1.setText(getString(R.string.set_login_password));
				tipText2.setVisibility(View.INVISIBLE);
				break;
			case 2:
				tipText1.setText(getString(R.string.set_new_password_1));
				tipText2.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}


		// passwordVisible is still false on first setup, so the password starts out shown in plain
		// text.
		if (!passwordVisible) {
			togglePasswordVisibility();
		}

		KeyboardUtils.showKeyboard(passwordInput, activity);
	}

	/**
	 * Switches between masked dots and plain text and updates the icon to match; each branch moves
	 * the cursor to the end of the text after the switch.
	 */
	private void togglePasswordVisibility() {
		if (passwordVisible) {
			passwordVisible = false;
			visibilityIcon.setImageResource(R.drawable.icon_pwd_hide_white);
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			passwordInput.setSelection(passwordInput.getText().length());
		}else {
			passwordVisible = true;
			visibilityIcon.setImageResource(R.drawable.icon_pwd_show_white);
			passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			passwordInput.setSelection(passwordInput.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_clear_pwd:
				passwordInput.setText("");
				passwordInput.requestFocus();
				break;
			case R.id.iv_show_hide_pwd:
				togglePasswordVisibility();
				break;
			case R.id.btn_set_pwd:
				// Passing 0 selects the default mix message. The network check comes after
				// validation, so format errors are reported even when offline.
				if (isValidPassword(passwordInput.getText().toString(), 0)) {
					if (!WirelessUtils.isActiveNetworkConnected((Context) activity)) {
						ToastUtil2.show((getResources().getString(R.string.no_network_pls_retry)));
						return;
					}

					KeyboardUtils.hideKeyboardFor(passwordInput, activity);

					PasswordApi.PasswordCallback callback = new PasswordApi.PasswordCallback() {
						@Override
						public void onResult(int code, String message) {
							// The loading dialog shown before the request is closed first in every
							// outcome.
							activity.dismissLoading();

							if (code == 0) {
								ToastUtil2.showWithIcon(getString(R.string.password_set_success), R.drawable.icon_toast_happy);

								activity.showLoading(getString(R.string.doing_auto_login), false);

								// auto login.
								LoginApi.loginByPassword(phoneArea, phone, passwordInput.getText().toString(), "", new LoginApi.LoginCallback() {
									@Override
									public void onResult(int retCode, String retMessage, LoginResponse response) {
										activity.dismissLoading();
										if (retCode == 0) {
											LoginConnectHelper.onLoginSuccess(activity, response.data);
										}else {
											ToastUtil2.showWithIcon(ErrorCode.resolveMessage(retCode, retMessage), R.drawable.icon_toast_cry);
											LoginAuthCodeActivity.startActivityWithPhone(activity, phone);
										}
									}
								});
							}else {
								// The phone-exists error also routes to the auth-code login for
								// this phone; any other error only shows its resolved message.
								if (code == ErrorCode.ERR_PHONE_EXISTE.getCode()) {
									ToastUtil2.show(ErrorCode.resolveMessage(code, message));
									LoginAuthCodeActivity.startActivityWithPhone(activity, phone);
								}else {
									ToastUtil2.show(ErrorCode.resolveMessage(code, message));
								}
							}
						}
					};

					// Type 1 calls setPassword with the SMS code; type 2 calls forgetPassword,
					// which also takes qrCode. Any other type sends nothing after the keyboard is
					// hidden.
					switch (type) {
						case 1:
							activity.showLoading(getString(R.string.doing_set_login_password), false);
							PasswordApi.setPassword(phoneArea, phone, smsCode, passwordInput.getText().toString(), callback);
							break;
						case 2:
							activity.showLoading(getString(R.string.doing_set_new_password), false);
							PasswordApi.forgetPassword(phoneArea, phone, smsCode, qrCode, passwordInput.getText().toString(), callback);
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
	}
}
