/*
 * Lets a user enter a phone number and routes to registration or password login. It also holds the
 * static post-login routine that loads bound devices and opens the main screen. The login button
 * is enabled at 11 characters; on click the number is checked against a pattern and then
 * CheckPhoneRequest decides between InputAuthCodeActivity and LoginPwdActivity. loadPeerList,
 * reached from other screens through enterWithUserInfo, stores the device list and then either
 * goes straight to the main screen or first tries a Coturn connection with a 3-second timeout. The
 * static coturnHandled flag makes sure only the first of success, error or timeout calls
 * finishToMain.
 */
package com.welnora.minecloud.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.AppFlags;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.coturn.Coturn;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.NetAddressManager;
import com.welnora.minecloud.net.account.CheckPhoneRequest;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.activity.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.activity.MainActivity;
import com.welnora.minecloud.ui.dialog.BetaTipsDialog;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.KeyboardUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

public class LoginAuthCodeActivity extends BaseActivity {

    /**
     * Delay, counted from the start of the Coturn attempt, after which the login continues without
     * a connection.
     */
    private static final long COTURN_TIMEOUT_MS = 3 * 1000;

    /**
     * Reset to false before each Coturn attempt and set by whichever of onError, onSuccess or the
     * timeout runs first; the later ones then do nothing.
     */
    private static boolean coturnHandled = false;

    private EditText phoneInput;
    private TextView clearPhoneBtn;
    private TextView loginBtn;
    private TextView agreementBtn;
    private BetaTipsDialog betaDialog;


    /**
     * A null userInfo does nothing. Otherwise the activity is cast to BaseActivity, which throws
     * ClassCastException for other activities, and devices are loaded with the loading view shown.
     */
    public static void enterWithUserInfo(final Activity activity, UserInfo userInfo) {
        if (userInfo != null) {
            loadPeerList((BaseActivity) activity, true);
        }
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP avoids a second copy when this screen is already on top of the
     * task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginAuthCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The phone extra is read by initPhone to prefill the input.
     */
    public static void startWithPhone(Context context, String phone) {
        Intent intent = new Intent(context, LoginAuthCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    /**
     * There are three outcomes. Code 0 with at least one device stores the peers and continues to
     * the main screen. A nonzero code shows a blocking retry dialog. Code 0 with a null or empty
     * list sends the user to bind a device. The callback uses the passed activity for dialogs and
     * navigation, so that activity must still be alive when the request returns.
     */
    public static void loadPeerList(final BaseActivity activity, boolean showLoading) {
        if (showLoading) {
            activity.showLoading("", true);
        }
        GetPeerListRequest.request(new GetPeerListRequest.GetPeerListCallback() {
            @Override
            public void onPeerListResult(int code, String message, GetPeerListResponse.DeviceEntities data) {
                if (code == 0 && data != null && data.devices != null && data.devices.size() > 0) {

                    DeviceManager.getInstance().setPeers(data, false);
                    DeviceSearchManager.getInstance().restart();


                    // Runs 1000 ms after the device search restarts. The remote/local choice is
                    // made only then, not when the list arrives.
                    AppApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // In the remote case the partition and upload-directory requests are
                            // sent at once, with no Coturn step.
                            if (UrlConstantsDevice.isRemote()) {

                                DevGetPartitionsRequest.request(null);
                                DevGetUploadDirRequest.request();
                                finishToMain(activity);

                            } else {
                                XLLog.info("login", "开始连接Coturn");

                                // Cleared here so that a previous attempt's value cannot block
                                // this one.
                                coturnHandled = false;
                                Coturn.getLocalPort(activity, NetAddressManager.getInstance().getAddress(true), DeviceManager.getInstance().getCurrentDeviceId(), new Coturn.GetLocalPortCallback() {
                                    @Override
                                    public void onError(int error, String phone) {
                                        XLLog.debug("login", "Coturn远场连接建立失败");
                                        if (!coturnHandled) {
                                            coturnHandled = true;
                                            finishToMain(activity);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int port) {
                                        XLLog.debug("login", "Coturn远场连接建立成功，端口号为" + port);

                                        if (!coturnHandled) {
                                            coturnHandled = true;

                                            // Only the success path sends these requests; the
                                            // error and timeout paths go to the main screen
                                            // without them.
                                            DevGetPartitionsRequest.request(null);
                                            DevGetUploadDirRequest.request();
                                            finishToMain(activity);
                                        }
                                    }
                                });

                                // Posted after getLocalPort starts. If neither callback has set
                                // coturnHandled within 3000 ms, the login continues without the
                                // connection.
                                AppApplication.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!coturnHandled) {
                                            XLLog.debug("login", "Coturn远场连接建立超时");
                                            coturnHandled = true;
                                            finishToMain(activity);
                                        }
                                    }
                                }, COTURN_TIMEOUT_MS);
                            }

                        }
                    }, 1000);
                } else if (code != 0) {
                    activity.dismissLoading();
                    // The dialog can only be left through its buttons. The positive button returns
                    // to a fresh login screen and finishes this activity. The negative button
                    // calls loadPeerList again, which shows the loading view once more.
                    ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                    final String error = activity.getString(R.string.dialog_tip_listpeer_code_error);
                    // The error string is a format pattern that receives the numeric code.
                    dialog.setMessage(String.format(error, code));
                    dialog.setPositiveText(R.string.switch_account_uid);
                    dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoginAuthCodeActivity.start(activity);
                            activity.finish();
                        }
                    });
                    dialog.setNegativeText(R.string.retry);
                    dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoginAuthCodeActivity.loadPeerList(activity, true);
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    activity.dismissLoading();
                    // Reached only for code 0 with no devices; the user is sent to bind one first.
                    BindDeviceCheckActivity.start(activity);
                    activity.finish();
                }
            }
        });
    }


    /**
     * The running-mode button is shown only when AppFlags.SHOW_RUNNING_MODE is set. Its label is
     * read again after each toggle, so it always names the current environment. A tap on the logo
     * toggles logging through onClick, and a long press opens the log dialog.
     */
    private void initViews() {
        final Button btnRunningMode = ButterKnife.findById(this, R.id.btn_running_mode);
        if (AppFlags.SHOW_RUNNING_MODE) {
            btnRunningMode.setVisibility(View.VISIBLE);
            btnRunningMode.setText(RunningModeHelper.isTestMode(mActivity) ? "测试环境，点击切换到正式环境" : "正式环境，点击切换到测试环境");
            btnRunningMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RunningModeHelper.toggleMode(mActivity);
                    btnRunningMode.setText(RunningModeHelper.isTestMode(mActivity) ? "测试环境，点击切换到正式环境" : "正式环境，点击切换到测试环境");
                }
            });
        }else{
            btnRunningMode.setVisibility(View.GONE);
        }

        ((ImageView)ButterKnife.findById(this, R.id.iv_logo_account)).setImageResource(AppApplication.isBeta() ? R.drawable.logo_account_beta : R.drawable.logo_account);
        findViewById(R.id.iv_logo_account).setOnClickListener(this);
        findViewById(R.id.iv_logo_account).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                XLLog.showLogDialog(mActivity);
                return true;
            }
        });

        phoneInput = (EditText) findViewById(R.id.et_phone);
        clearPhoneBtn = (TextView) findViewById(R.id.btn_clear_phone);
        agreementBtn = (TextView) findViewById(R.id.btn_to_agreement);
        loginBtn = (TextView) findViewById(R.id.btn_login);

        clearPhoneBtn.setOnClickListener(this);
        agreementBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);


        // On each edit, the clear button is hidden for empty input and the login button is updated
        // from the new length.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phoneInput.getText().length() == 0) {
                    clearPhoneBtn.setVisibility(View.INVISIBLE);
                } else {
                    clearPhoneBtn.setVisibility(View.VISIBLE);
                }

                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Finishes every activity in ActivityHolder except the given one, then opens MainActivity and
     * finishes the given one. An exception while finishing the others is printed so the main
     * screen still opens.
     */
    private static void finishToMain(BaseActivity activity) {
        try {
            for (Activity a : ActivityHolder.getInstance().getActivities()) {
                if (a != activity) {
                    a.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.dismissLoading();
        MainActivity.start(activity);
        activity.finish();
    }


    @Override
    public void onBackPressed() {
        // Back exits the whole application rather than returning to an earlier screen.
        AppApplication.exit();
    }


    /**
     * Matches exactly 11 digits starting with 1 whose second digit is 3, 4, 5, 7 or 8; a number
     * starting 16 or 19 is rejected.
     */
    private boolean isValidPhone(String strPhone) {
        return strPhone.matches("^1(3|4|5|7|8)\\d{9}$");
    }

    private void updateLoginButton() {
        // Only the length is checked while typing; the pattern check waits for checkPhoneInput
        // when the button is pressed.
        if (phoneInput.getText().length() == 11) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_logo_account:
                XLLog.toggle();
                break;

            case R.id.btn_clear_phone:
                phoneInput.setText("");
                phoneInput.requestFocus();
                break;

            case R.id.btn_to_agreement: {
                KeyboardUtil.hideKeyboard(phoneInput, mActivity);
                startActivity(new Intent(mActivity, UserAgreementActivity.class));
            }
            break;
            case R.id.btn_login: {

                if (checkPhoneInput()) {
                    KeyboardUtil.hideKeyboard(phoneInput, mActivity);

                    if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                        ToastUtil2.showError(getResources().getString(R.string.no_network_pls_retry));
                    } else {
                        mActivity.showLoading("", false);

                        // The text is read again inside the callback, so it is whatever the field
                        // holds when the reply arrives.
                        CheckPhoneRequest.request(phoneInput.getText().toString(), new CheckPhoneRequest.CheckPhoneCallback() {
                            @Override
                            public void onCheckPhoneResult(int code, String message, int isRegister) {
                                mActivity.dismissLoading();

                                // isRegister 0 means the number has no account and opens the SMS
                                // registration flow. Any positive value opens password login. A
                                // negative value or a nonzero code shows the server message.
                                if (code == 0 && isRegister >= 0){
                                    if (isRegister == 0) {
                                        // 跳转验证码
                                        InputAuthCodeActivity.start(mActivity, phoneInput.getText().toString(), InputAuthCodeActivity.TYPE_REGISTER);
                                    } else {
                                        // 跳转登录
                                        Intent intent = new Intent(mActivity, LoginPwdActivity.class);
                                        intent.putExtra("phone", phoneInput.getText().toString());
                                        startActivity(intent);
                                    }
                                } else {
                                    ToastUtil2.showError(ActivateResultCode.getMessage(code, message));
                                }
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Length is checked before the pattern, so each failure gets its own toast. Only a number that
     * passes both returns true.
     */
    private boolean checkPhoneInput() {
        boolean valid = false;
        String strPhone = phoneInput.getText().toString();
        if (strPhone.length() != 11) {
            ToastUtil2.showError(getString(R.string.tip_phone_error_count));
        } else {
            if (!isValidPhone(strPhone)) {
                ToastUtil2.showError(getString(R.string.tip_phone_illegal));
            } else {
                valid = true;
            }
        }

        return valid;


    }

    /**
     * The intent's phone extra wins when it is non-empty; otherwise the last login phone is used.
     * The cursor goes to the end of the text. In the beta environment the keyboard is opened
     * instead by the beta dialog's dismiss listener.
     */
    private void initPhone() {
        String phoneNum = getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("phone"))
                ? getIntent().getStringExtra("phone") : UserManager.getInstance().getLastLoginPhone();
        phoneInput.setText(phoneNum);
        phoneInput.setSelection(phoneInput.getText().length());

        if (!AppConfig.getInstance().isBetaEnv()) {
            KeyboardUtil.showKeyboard(phoneInput, mActivity);
        }
    }

    /**
     * Any previous dialog is closed first so two never stack. The dialog cannot be cancelled by
     * touch or back, so OK is the only way out. On dismissal the tips flag is set to false and the
     * keyboard opens for the phone input.
     */
    private void showBetaTips() {
        dismissBetaDialog();
        if (AppConfig.getInstance().isBetaEnv()) {
            betaDialog = new BetaTipsDialog(mActivity);
            betaDialog.setTitle(getString(R.string.beta_tips_title));
            betaDialog.setContent(getString(R.string.beta_tips_content));
            betaDialog.setOkText(getString(R.string.beta_tips_ok));
            betaDialog.setCanceledOnTouchOutside(false);
            betaDialog.setCancelable(false);
            betaDialog.setOkListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            betaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppConfig.getInstance().setBetaTipsShown(false);
                    KeyboardUtil.showKeyboard(phoneInput, mActivity);
                }
            });
            betaDialog.show();
        }
    }

    private void dismissBetaDialog() {
        // The reference is cleared only when the dialog was showing; a dialog already dismissed
        // keeps its reference until the next call.
        if (betaDialog != null && betaDialog.isShowing()) {
            betaDialog.dismiss();
            betaDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_auth_code);

        // initViews must run first because initPhone and showBetaTips use phoneInput.
        initViews();
        initPhone();
        showBetaTips();
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden and the dialog dismissed before super.onDestroy, so neither
        // outlives this activity's window.
        KeyboardUtil.hideKeyboard(phoneInput, mActivity);
        dismissBetaDialog();
        super.onDestroy();
    }
}
