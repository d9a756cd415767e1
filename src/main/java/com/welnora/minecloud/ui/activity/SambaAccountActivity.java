/*
 * Edits the Samba account of the current device, prefilling only the password, which is read from
 * AppConfig under "SAMBA_ACCESS_PWD". Confirm checks the password length and sends the name and
 * password through MediaSambaSwitchRequest. Only on rtn 0 does it save both to AppConfig and close
 * the screen. Leaving with a password that differs from the saved one offers either to discard the
 * edit or to run the same confirm path.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.sysmgr.MediaSambaSwitchRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

public class SambaAccountActivity extends BaseActivity {

    private final String TAG = SambaAccountActivity.class.getSimpleName();

    private TextView nameField;
    private EditText pwdField;
    private Button clearPwdButton;
    private ImageView showHideIcon;
    private Button confirmButton;

    private String sambaName;
    private String sambaPwd;
    private boolean pwdVisible;

    /**
     * The stored password is written into the field before the watcher is attached. The clear
     * button's starting visibility therefore comes from the layout, not from the watcher.
     */
    private void initViews() {
        TextView mLvTitle = ButterKnife.findById(this, R.id.tv_title);
        mLvTitle.setText(R.string.samba_account_setting);

        View mLBack = ButterKnife.findById(this, R.id.btn_back);
        mLBack.setOnClickListener(this);

        nameField = ButterKnife.findById(this, R.id.et_multi_media_samba_name);
        pwdField = ButterKnife.findById(this, R.id.et_multi_media_samba_pwd);
        if (!TextUtils.isEmpty(AppConfig.getString("SAMBA_ACCESS_PWD", ""))) {
            pwdField.setText(AppConfig.getString("SAMBA_ACCESS_PWD", ""));
        }
        clearPwdButton = ButterKnife.findById(this, R.id.btn_multi_media_samba_clear_pwd);
        showHideIcon = ButterKnife.findById(this, R.id.iv_multi_media_samba_show_hide_pwd);
        confirmButton = ButterKnife.findById(this, R.id.btn_multi_media_samba_confirm);

        clearPwdButton.setOnClickListener(this);
        showHideIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);   //confirm

        // Keeps the clear button visible only while the field has text. It is hidden with
        // INVISIBLE, so it keeps its space in the layout.
        pwdField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (pwdField.getText().length() == 0) {
                    clearPwdButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPwdButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

    }

    /**
     * Opens the screen only when a current device exists; otherwise it shows a toast.
     */
    public static void launch(Context from) {
        ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
        if (dev == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent account = new Intent(from, SambaAccountActivity.class);
            from.startActivity(account);
        }
    }

    /**
     * Cancel discards the edit and finishes. Save reuses the confirm button's click path, so
     * validation and the request run exactly as for confirm, and the screen stays open if either
     * fails.
     */
    private void showUnsavedDialog(Context context) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(context);
        dialog.setMessage(getString(R.string.samba_setting_change_note));
        dialog.setLeftButtonText(getString(R.string.dialog_cancel));
        dialog.setRightButtonText(getString(R.string.save));
        dialog.setLeftClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setRightClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmButton.performClick();
            }
        });
        dialog.show();
    }

    /**
     * Compares the stored password with the field's content, character by character, through
     * TextUtils.equals. The name field is not considered, so a name-only edit leaves without a
     * prompt. Example: stored "abc123" against a field holding "abc1234" counts as changed.
     */
    private boolean hasPwdChanged() {
        boolean pwdchanged = true;
        String pwd = AppConfig.getString("SAMBA_ACCESS_PWD", "");
        if (TextUtils.equals(pwd, pwdField.getText())) {
            pwdchanged = false;
        }
        return pwdchanged;
    }

    /**
     * Both the system back key and the title-bar back button end up here, since onClick forwards
     * btn_back to this method.
     */
    @Override
    public void onBackPressed() {
        if (hasPwdChanged()) {
            showUnsavedDialog(activity);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_multi_media_samba_clear_pwd:
                pwdField.setText("");
                pwdField.requestFocus();
                break;
            case R.id.iv_multi_media_samba_show_hide_pwd:
                // Both branches move the cursor to the end after switching the transformation, so
                // typing continues after the last character.
                if(pwdVisible){
                    pwdVisible = false;
                    showHideIcon.setImageResource(R.drawable.icon_pwd_hide);
                    pwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    pwdField.setSelection(pwdField.getText().length());
                }else{
                    pwdVisible = true;
                    showHideIcon.setImageResource(R.drawable.icon_pwd_show);
                    pwdField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    pwdField.setSelection(pwdField.getText().length());
                }
                break;
            case R.id.btn_multi_media_samba_confirm:
                sambaName = nameField.getText().toString();
                sambaPwd = pwdField.getText().toString();
                // empty password, or 6 to 16 characters
                if (sambaPwd != null && (sambaPwd.length() <= 0 || sambaPwd.length() >= 6) && sambaPwd.length() <= 16) {

                    if (null != activity) {
                        activity.showLoadingDialog(getString(R.string.setting), true);
                    }

                    // The loading dialog is dismissed on every result. Name and password are
                    // written to AppConfig only on rtn 0, so a failed request leaves the saved
                    // values, and therefore hasPwdChanged, unchanged.
                    MediaSambaSwitchRequest.setUserNameAndPwd(sambaName, sambaPwd, new MediaSambaSwitchRequest.SwitchCallback() {
                        @Override
                        public void onResult(int rtn, String msg) {

                            // Logs the name and the result code, not the password.
                            XLLog.d(TAG,"setUserNameAndPwd name : " + sambaName +
                                    " , onSwitch code : " + rtn + " , msg : " + msg);

                            if (null != activity) {
                                activity.dismissLoadingDialog();
                            }

                            if (rtn == 0) {
                                ToastUtil2.show(R.string.multi_media_activity_samba_confirm_tip_success);

                                AppConfig.putString("SAMBA_ACCESS_NAME", sambaName);
                                AppConfig.putString("SAMBA_ACCESS_PWD",sambaPwd);
                                finish();
                            } else {
                                ToastUtil2.show(R.string.multi_media_activity_samba_confirm_tip_fail);
                            }
                        }
                    });
                } else {
                    ToastUtil2.showTip(getString(R.string.samba_pwd_invalid_note));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_account);

        initViews();
    }
}
