/*
 * Collects a new phone number plus SMS codes for the old and new numbers, then submits them to
 * switch the account's bound phone. onCreate binds the widgets and three text watchers, then
 * finishes at once if UserCenter reports no login. The get-code button is enabled only for an
 * 11-character new number. It sends two independent SMS requests, one to the stored account and
 * one to the new number, and each reports its own result. The submit layout starts disabled and is
 * enabled only while both code fields are long enough; clicking it sends all three values through
 * UserBindRequest.switchBind.
 */
package com.welnora.minecloud.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.UserBindRequest;
import com.welnora.minecloud.net.account.SmsCodeApi;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.ToastUtil2;

@Deprecated
public class SwitchBindPhoneActivity extends BaseActivity {
    private EditText newPhoneEdit;
    private EditText newCodeEdit;
    private EditText oldCodeEdit;

    private TextView getSmsCodeButton;
    private LinearLayout switchPhoneLayout;
    private Button clearNewPhoneButton;
    private Button clearNewCodeButton;
    private Button clearOldCodeButton;

    /**
     * Needs no extras, since all data comes from UserCenter and the inputs on the screen.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SwitchBindPhoneActivity.class));
    }

    /**
     * super.onClick runs first for every click. btn_back has no case in this switch and falls to
     * default, so anything it does comes from that super call.
     */
    @Override
    public void onClick(View v) {

        super.onClick(v);
        switch (v.getId()) {
            case R.id.clear_new_phone:
                newPhoneEdit.setText("");
                newPhoneEdit.requestFocus();
                break;

            case R.id.btn_get_sms_code:

                // 分别向旧手机号和新手机号发送验证码
                SmsCodeApi.sendSmsCode(UserCenter.getInstance().getPhoneArea(), UserCenter.getInstance().getAccount(), "", 0, new SmsCodeApi.SmsCodeCallback() {
                    @Override
                    public void onResult(int errCode, String message, final GetSmsCodeResponse smsCodeResponse) {
                        if (errCode == 0) {
                            ToastUtil2.show(R.string.get_old_sms_verification_code_success);
                        } else {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message));
                        }
                    }
                });


                // Sent without waiting for the first request. Either may finish first, and a
                // failure of one does not stop the other, so two toasts can appear.
                SmsCodeApi.sendSmsCode(UserCenter.getInstance().getPhoneArea(), newPhoneEdit.getText().toString(), "", 0, new SmsCodeApi.SmsCodeCallback() {
                    @Override
                    public void onResult(int errCode, String message, final GetSmsCodeResponse smsCodeResponse) {
                        if (errCode == 0) {
                            ToastUtil2.show(R.string.get_new_sms_verification_code_success);
                        } else {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message));
                        }
                    }
                });
                break;
            case R.id.clear_new_code:
                newCodeEdit.setText("");
                newCodeEdit.requestFocus();
                break;
            case R.id.clear_old_code:
                oldCodeEdit.setText("");
                oldCodeEdit.requestFocus();
                break;
            case R.id.switch_phone_layout:
                // Sends the raw field texts. On success only a toast is shown and the activity
                // stays open.
                UserBindRequest.switchBind(newPhoneEdit.getText().toString(), newCodeEdit.getText().toString(), oldCodeEdit.getText().toString(), new UserBindRequest.BindCallback() {
                    @Override
                    public void onResult(int errCode, String message) {
                        if (errCode == 0) {
                            ToastUtil2.show(R.string.switch_bind_sim_success);
                        } else {
                            ToastUtil2.show(ErrorCode.resolveMessage(errCode, message));
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_bind_phone);
        findViewById(R.id.btn_back).setOnClickListener(this);
        newPhoneEdit = (EditText) findViewById(R.id.et_new_phone);
        newCodeEdit = (EditText) findViewById(R.id.et_new_sms_code);
        oldCodeEdit = (EditText) findViewById(R.id.et_old_sms_code);

        getSmsCodeButton = (TextView) findViewById(R.id.btn_get_sms_code);
        getSmsCodeButton.setOnClickListener(this);

        switchPhoneLayout = (LinearLayout) findViewById(R.id.switch_phone_layout);
        switchPhoneLayout.setOnClickListener(this);
        // Stays disabled until the two code watchers both see enough characters; those watchers
        // are the only place it is enabled.
        switchPhoneLayout.setEnabled(false);

        clearNewPhoneButton = (Button) findViewById(R.id.clear_new_phone);
        clearNewPhoneButton.setOnClickListener(this);
        clearNewCodeButton = (Button) findViewById(R.id.clear_new_code);
        clearNewCodeButton.setOnClickListener(this);
        clearOldCodeButton = (Button) findViewById(R.id.clear_old_code);
        clearOldCodeButton.setOnClickListener(this);

        newPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button hides while the field is empty; INVISIBLE keeps its space in
                // the layout.
                clearNewPhoneButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // Exactly 11 characters enable sending, while 10 or 12 disable it.
                getSmsCodeButton.setEnabled(s.length() == 11);
            }
        });
        newCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearNewCodeButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // The edited field is counted untrimmed, while the other field is trimmed.
                // Example: new code "123456" with old code " 12345" (5 after trimming) keeps
                // submit disabled; an old code of "654321" enables it.
                if (s.length() < 6) {
                    switchPhoneLayout.setEnabled(false);
                } else {
                    int absLength = oldCodeEdit.getText().toString().trim().length();
                    if (absLength < 6) {
                        switchPhoneLayout.setEnabled(false);
                    } else {

                        switchPhoneLayout.setEnabled(true);
                    }
                }
            }
        });
        // Mirrors the new-code watcher with the roles swapped, so whichever field changes last
        // decides the submit state from both lengths.
        oldCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearOldCodeButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                if (s.length() < 6) {
                    switchPhoneLayout.setEnabled(false);
                } else {
                    int absLength = newCodeEdit.getText().toString().trim().length();
                    if (absLength < 6) {
                        switchPhoneLayout.setEnabled(false);
                    } else {
                        switchPhoneLayout.setEnabled(true);
                    }
                }
            }
        });
        // Checked after every view is bound. Without a login a toast is shown and the activity
        // closes, so no request can be started from this screen.
        if (!UserCenter.getInstance().isLogin()) {
            ToastUtil2.show(R.string.tip_has_not_login);
            finish();
        }
    }
}
