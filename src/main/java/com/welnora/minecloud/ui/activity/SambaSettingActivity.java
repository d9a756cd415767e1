/*
 * Shows the Samba on/off switch and, while it is on, rows for account and path settings. onCreate
 * asks the device for the switch state and, if enabled, shows the account row without a tip.
 * Toggling sends the new state and shows or hides the account row once the request returns. The
 * account row lives in a ViewStub inflated on first use, and that inflation also starts the path
 * query, which reveals the path row only when the device answers rtn 0.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.sysmgr.DLNAPathRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaSambaSwitchRequest;
import com.welnora.minecloud.device.protocol.sysmgr.SambaPathRequest;
import com.welnora.minecloud.ui.dialog.DialogHelper;
import com.welnora.minecloud.ui.dialog.TipDialog;
import com.welnora.minecloud.ui.view.SlideSwitch;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.NetworkUtil;

import okhttp3.Response;

/**
 * Receives clicks from the back button and the account and path rows, plus checked changes of the
 * Samba switch.
 */
public class SambaSettingActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {

    private final String TAG = SambaSettingActivity.class.getSimpleName();

    private View backButton;
    private TextView titleView;
    private SlideSwitch sambaSwitch;
    /**
     * Path row, looked up only after a successful path query, so it is null until then.
     */
    View pathSettingView;
    private View accountSettingView;
    private TextView statusText;

    private void initViews() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);

        titleView = ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.main_frag_setting_media);

        sambaSwitch = ButterKnife.findById(this, R.id.multi_media_samba_switch);

        sambaSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * The stub is inflated on the first call, even when hiding, and the path is queried then, its tip
     * asked for only when isChecked is true. statusText stays null until then, which is why onResume
     * checks it.
     */
    private void setAccountSettingVisible(int visibility, boolean isChecked) {
        if (null == accountSettingView) {
            ViewStub stub = ButterKnife.findById(this, R.id.stub_samba_setting);
            accountSettingView = stub.inflate();

            ButterKnife.findById(this, R.id.layout_samba_account_setting).setOnClickListener(this);
            statusText = ButterKnife.findById(this, R.id.text_setting_status);
            querySambaPath(isChecked);
        }
        // The visibility change applies on every call, while inflation and the path query happen
        // only on the first call.
        accountSettingView.setVisibility(visibility);

        // The status reflects only whether a password is stored in AppConfig, not what the device
        // holds.
        if (visibility == View.VISIBLE) {
            statusText.setText(TextUtils.isEmpty(AppConfig.getString("SAMBA_ACCESS_PWD", "")) ? R.string.samba_account_no_set : R.string.samba_account_set_complete);
        }
    }

    public static void launch(Context from) {
        ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
        if (dev == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent dlna = new Intent(from, SambaSettingActivity.class);
            from.startActivity(dlna);
        }
    }

    /**
     * The reply is parsed as DLNAPathRequest.ResponseBody, and only its rtn is read. On rtn 0, the
     * path row and its divider become visible. Any other rtn, an HTTP error or a failure is only
     * logged.
     */
    private void querySambaPath(final boolean isShowNote) {
        SambaPathRequest.request(new BaseCallBackDevice() {
            @Override
            public void doHttpError(int statusCode, String responseString, Response response) {
                XLLog.error(TAG, "getSambaAccessDir doHttpError-->" + statusCode + ", " + responseString + ", " + response);
            }

            @Override
            public void doFailure(Exception e, String responseString) {
                doHttpError(-99999, responseString, null);
            }

            @Override
            public void doSuccess(String rspString) {
                XLLog.d(TAG, "getSambaAccessDir doSuccess-->" + rspString);

                DLNAPathRequest.ResponseBody rsp = new Gson().fromJson(rspString, DLNAPathRequest.ResponseBody.class);
                if (rsp.rtn == 0) {
                    pathSettingView = ButterKnife.findById(activity, R.id.layout_samba_path_setting);
                    pathSettingView.setVisibility(View.VISIBLE);
                    pathSettingView.setOnClickListener(activity);
                    ButterKnife.findById(activity, R.id.line_samba_path_setting).setVisibility(View.VISIBLE);

                    // The tip shows at most once while the stored flag stays false. The flag
                    // starts true and is set false before the dialog opens. This branch runs only
                    // when isShowNote is true, which is the case when the user's own switch-on
                    // first reveals the account row.
                    if (AppConfig.getBoolean("prefs_samba_path_setting_note", true) && isShowNote) {
                        AppConfig.putBoolean("prefs_samba_path_setting_note", false);
                        TipDialog.show(activity, R.string.multi_media_activity_item_samba);
                    }
                } else {
                    doHttpError(rsp.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    /**
     * Status "enable" checks the switch and any other status unchecks it. An error or a null
     * response leaves the switch as laid out. Only the enabled case touches the account row,
     * passing false so that no tip appears.
     */
    private void querySambaSwitch() {
        MediaSambaSwitchRequest.query(new MediaSambaSwitchRequest.StatusCallback() {
            @Override
            public void onResult(int rtn, String msg, MediaSambaSwitchRequest.SambaResponse response) {

                XLLog.info(TAG, "Samba onQuery rtn : " + rtn + " , msg : " + msg);

                if (rtn == 0 && response != null) {
                    XLLog.info(TAG, "Samba onQuery status : " + response.status);
                    sambaSwitch.setChecked("enable".equals(response.status));
                    if (sambaSwitch.isChecked()) {
                        setAccountSettingVisible(View.VISIBLE, false);
                    }

                }
            }
        });
    }

    @Override
    public void onCheckedChanged(final SlideSwitch view, final boolean isChecked) {

        switch (view.getId()) {
            case R.id.multi_media_samba_switch:
                // The account row follows the requested state whatever rtn the device returns,
                // because rtn is only logged.
                MediaSambaSwitchRequest.setSwitch(isChecked, new MediaSambaSwitchRequest.SwitchCallback() {
                    @Override
                    public void onResult(int rtn, String msg) {

                        XLLog.info(TAG,"Samba isChecked : " + isChecked + " , onSwitch code : " + rtn + " , msg : " + msg);

                        if (isChecked) {  // make setting icon visible.
                            setAccountSettingVisible(View.VISIBLE, true);
                        } else {
                            setAccountSettingVisible(View.GONE, false);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.layout_samba_account_setting:
                SambaAccountActivity.launch(this);
                break;
            case R.id.layout_samba_path_setting:
                // Guards run in order and each stops with its own toast: network, current device,
                // device online, device connection, disk present.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    ToastUtil2.show(R.string.no_network_pls_retry);
                    return;
                }
                ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if (null == device) {
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return;
                }
                if (!device.isOnline()) {
                    ToastUtil2.show(R.string.check_device_null);
                    return;
                }
                if (!UrlConstantsDevice.isConnected()) {
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return;
                }
                if (device.isNoDisk()) {
                    ToastUtil2.show(R.string.check_device_no_dick);
                    return;
                }

                DLNAPathSettingActivity.start(this, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_setting);

        initViews();

        // The switch state comes from the device, not from local storage, so the switch shows the
        // layout's default until this query answers.
        querySambaSwitch();
        DialogHelper.setDialogState(2, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the status on return from SambaAccountActivity, which may have just stored a
        // new password.
        if (statusText != null) {
            statusText.setText(TextUtils.isEmpty(AppConfig.getString("SAMBA_ACCESS_PWD", "")) ? R.string.samba_account_no_set : R.string.samba_account_set_complete);
        }
    }
}
