/*
 * Edits the password of the device's Samba account. The password field is prefilled from the
 * locally stored SAMBA_ACCESS_PWD. Confirming checks the password length, sends the name and
 * password through MediaSambaSwitchRequest.updateUser, and stores both locally only when the
 * device reports success. Leaving with a password that differs from the stored one brings up a
 * dialog to save or discard, where saving replays the confirm button's click.
 */
package com.welnora.minecloud.ui.devmgr.samba;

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
import com.welnora.minecloud.device.protocol.sysmgr.MediaSambaSwitchRequest;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

public class SambaAccountActivity extends BaseActivity {

    private final String TAG = SambaAccountActivity.class.getSimpleName();

    private TextView nameView;
    private EditText pwdEdit;
    private Button confirmButton, clearPwdButton;
    private ImageView showHidePwdIcon;
    private String sambaName;
    private String sambaPwd;
    private boolean pwdVisible;

    /**
     * The screen opens only when a current device exists. Otherwise a toast is shown and nothing
     * starts.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            context.startActivity(new Intent(context, SambaAccountActivity.class));
        }
    }

    private void showChangeDialog(Context context) {
        ConfirmDialog2 dialog = new ConfirmDialog2(context);
        dialog.setContentText(getString(R.string.samba_setting_change_note));
        dialog.setLeftButtonText(getString(R.string.dialog_cancel));
        dialog.setRightButtonText(getString(R.string.save));
        // Cancel discards the edit and closes the screen without saving.
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SambaAccountActivity.this.finish();
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Save reuses the confirm handler, so the same length check applies. An invalid
                // password shows the warning and the screen stays open.
                confirmButton.performClick();
            }
        });
        dialog.show();
    }

    private void initView() {
        ((TextView) ButterKnife.findById(this, R.id.tv_title)).setText(R.string.samba_account_setting);
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);

        nameView = (TextView) ButterKnife.findById(this, R.id.et_multi_media_samba_name);
        pwdEdit = (EditText) ButterKnife.findById(this, R.id.et_multi_media_samba_pwd);
        // The field is prefilled only with a non-empty stored password. This happens before the
        // watcher below is registered, so the prefill does not change the clear button; its
        // starting visibility comes from the layout.
        if (!TextUtils.isEmpty(AppConfig.getUserString("SAMBA_ACCESS_PWD", ""))){
        	pwdEdit.setText(AppConfig.getUserString("SAMBA_ACCESS_PWD", ""));
        }

        clearPwdButton = (Button) ButterKnife.findById(this, R.id.btn_multi_media_samba_clear_pwd);
        showHidePwdIcon = (ImageView) ButterKnife.findById(this, R.id.iv_multi_media_samba_show_hide_pwd);
        confirmButton = (Button) ButterKnife.findById(this, R.id.btn_multi_media_samba_confirm);
        clearPwdButton.setOnClickListener(this);
        showHidePwdIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The clear button is shown only while the field has text. INVISIBLE keeps its space in
        // the layout, so nothing shifts when it toggles.
        TextWatcher mPwdTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pwdEdit.getText().length() == 0) {
                    clearPwdButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPwdButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        pwdEdit.addTextChangedListener(mPwdTextWatcher);
    }

    private boolean isPwdChanged() {
        CharSequence pwdChanged = pwdEdit.getText();
        String pwdSaved = AppConfig.getUserString("SAMBA_ACCESS_PWD", "");
        // TextUtils.equals compares the characters of the stored string and the field text. An
        // empty field with nothing stored therefore counts as unchanged, and leaving needs no
        // prompt.
        if (TextUtils.equals(pwdSaved, pwdChanged)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (isPwdChanged()) {
            // Back goes through the save-or-discard dialog only when the password differs from the
            // stored one.
            showChangeDialog(activity);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_multi_media_samba_clear_pwd:
                pwdEdit.setText("");
                pwdEdit.requestFocus();
                break;
            case R.id.iv_multi_media_samba_show_hide_pwd:
                if (pwdVisible) {
                    pwdVisible = false;
                    showHidePwdIcon.setImageResource(R.drawable.icon_pwd_hide);
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // The cursor is put back at the end after the transformation changes, so
                    // typing continues after the last character.
                    pwdEdit.setSelection(pwdEdit.getText().length());
                } else {
                    pwdVisible = true;
                    showHidePwdIcon.setImageResource(R.drawable.icon_pwd_show);
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    pwdEdit.setSelection(pwdEdit.getText().length());
                }
                break;
            case R.id.btn_multi_media_samba_confirm:
                sambaName = nameView.getText().toString();
                sambaPwd = pwdEdit.getText().toString();

                // 密码可为空，否则长度需在6到16之间
                if (sambaPwd != null && (sambaPwd.length() <= 0 || sambaPwd.length() >= 6) && sambaPwd.length()<=16) {
                    if (activity != null)
                        activity.showLoading(getString(R.string.setting), true);

                    MediaSambaSwitchRequest.updateUser(sambaName, sambaPwd, new MediaSambaSwitchRequest.SambaResultCallback() {

                        @Override
                        public void onResult(int rtn, String errString) {

                            XLLog.d(TAG, "setUserNameAndPwd name : " + sambaName
                                    + " , onSwitch code : " + rtn
                                    + " , msg : " + errString);

                            if (activity != null)
                                activity.dismissLoading();

                            // The local copy is written only after the device accepts the change,
                            // so isPwdChanged and the status text on the settings page reflect
                            // what the device holds. On failure nothing is stored and the screen
                            // stays open.
                            if (rtn == 0) {
                                ToastUtil2.show(R.string.multi_media_activity_samba_confirm_tip_success);
                                AppConfig.putUserString("SAMBA_ACCESS_NAME", sambaName);
                                AppConfig.putUserString("SAMBA_ACCESS_PWD", sambaPwd);

                                finish();
                            } else {
                                ToastUtil2.show(R.string.multi_media_activity_samba_confirm_tip_fail);
                            }
                        }
                    });
                } else {
                    ToastUtil2.showWarning(getString(R.string.samba_pwd_invalid_note));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_account);
        initView();
    }

}
