/*
 * Controls Samba sharing for the current device and leads to its account and path screens. The
 * switch's starting state comes from the launching intent. Toggling the switch sends
 * MediaSambaSwitchRequest.setEnabled, and its callback shows or hides the account section whatever
 * rtn is returned. The account section is inflated from a ViewStub the first time
 * updateAccountView runs, which also requests the Samba path list and reveals the path row if that
 * succeeds. A one-time guide note, controlled by the prefs_samba_path_setting_note preference,
 * appears either then or on a later reveal. The account status text shows whether a Samba password
 * is stored locally and is refreshed on resume.
 */
package com.welnora.minecloud.ui.devmgr.samba;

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
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNAPathSettingActivity;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;
import com.welnora.minecloud.ui2.dialog.DlnaPathDialogs;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ToastUtil2;

import okhttp3.Response;

/**
 * samba设置页
 */

public class SambaSettingActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {
    private final String TAG = SambaSettingActivity.class.getSimpleName();
    /**
     * Intent extra that carries the switch state from start into restoreSwitchState.
     */
    public static final String SAMBA_DATA_CHECKED_KEY = "samba_data_checked";

    private SlideSwitch sambaSwitch;
    private View backButton;
    private TextView titleView;
    private View accountSettingView;
    /**
     * Holds the path row only after the path request succeeds. It stays null otherwise, which the
     * guide check in updateAccountView relies on.
     */
    View pathSettingView;

    public static void start(Context context, boolean isChecked) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent i = new Intent(context, SambaSettingActivity.class);
            i.putExtra(SAMBA_DATA_CHECKED_KEY, isChecked);
            context.startActivity(i);
        }
    }

    private void updateAccountView(int visibility, boolean isFirst) {
        // The first call inflates the stub, whatever visibility it is given. This is also where
        // statusText is found and the path request is made, so both happen at most once per
        // activity.
        if (accountSettingView == null) {
            ViewStub sambaSettingViewStub = ButterKnife.findById(this, R.id.stub_samba_setting);
            accountSettingView = sambaSettingViewStub.inflate();
            ButterKnife.findById(this, R.id.layout_samba_account_setting).setOnClickListener(this);
            statusText = (TextView) ButterKnife.findById(this, R.id.text_setting_status);
            //加载samba路径设置
            loadSambaPath(isFirst);
        }else{
            //其他地方第一次进入设置页需要弹出操作引导
            if(AppConfig.getUserBoolean("prefs_samba_path_setting_note", true)){
                // On later reveals the guide shows only if it has not been shown yet, the call
                // came from a user toggle, the path row is already visible and the section is
                // being shown. Clearing the preference makes the guide appear once.
                if(isFirst && pathSettingView != null &&  pathSettingView.getVisibility() == View.VISIBLE){
                    if ( View.VISIBLE == visibility){
                        AppConfig.putUserBoolean("prefs_samba_path_setting_note", false);
                        DlnaPathDialogs.showDlnaPathNote(activity,R.string.multi_media_activity_item_samba);
                    }
                }
            }
        }
        // Visibility is applied after any inflation, so a GONE call on first use inflates the
        // section and hides it at once.
        accountSettingView.setVisibility(visibility);

        // The status reads "not set" when no password is stored locally. SambaAccountActivity
        // saves the password only after the device accepts it.
        if (visibility == View.VISIBLE)
            statusText.setText(TextUtils.isEmpty(AppConfig.getUserString("SAMBA_ACCESS_PWD", "")) ? R.string.samba_account_no_set : R.string.samba_account_set_complete);
    }

    /**
     * 获取samba访问路径
     */
    private void loadSambaPath(final boolean isFirst) {
        SambaPathRequest.getSambaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int error, String error_message, Response response) {
                // Failures are only logged. The path row and divider then keep their state from
                // the layout.
                XLLog.logError(TAG, "getSambaAccessDir doHttpError-->" + error + ", " + error_message + ", " + response);
            }

            @Override
            public void onErrorMessage(Exception e, String error_message) {
                // Exceptions are sent to the failure log with the code -99999 and no response.
                onRequestFailed(-99999, error_message, null);
            }

            @Override
            public void onResult(String result) {
                XLLog.d(TAG, "getSambaAccessDir doSuccess-->" + result);
                Gson gson = new Gson();
                // The Samba path reply is parsed with the DLNA path response type and only its rtn
                // is read here.
                DLNAPathRequest.ResponseBody data = gson.fromJson(result, DLNAPathRequest.ResponseBody.class);

                if (data.rtn == 0) {
                    pathSettingView = ButterKnife.findById(activity, R.id.layout_samba_path_setting);
                    pathSettingView.setVisibility(View.VISIBLE);
                    pathSettingView.setOnClickListener(activity);//绑定点击事件
                    //绑定分割线view
                    ButterKnife.findById(activity, R.id.line_samba_path_setting).setVisibility(View.VISIBLE);
                    //第一次显示提示
                    if (AppConfig.getUserBoolean("prefs_samba_path_setting_note", true)) {
                        if (isFirst) {
                            AppConfig.putUserBoolean("prefs_samba_path_setting_note", false);
                            DlnaPathDialogs.showDlnaPathNote(activity,R.string.multi_media_activity_item_samba);
                        }
                    }
                } else {
                    // A non-zero rtn is logged the same way as a transport failure.
                    onRequestFailed(data.rtn, "rtn is not zero", null);
                }
            }
        });
    }

    private void initView() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.main_frag_setting_media);

        sambaSwitch = (SlideSwitch) findViewById(R.id.multi_media_samba_switch);
        sambaSwitch.setOnCheckedChangeListener(this);
    }


    private void restoreSwitchState() {
        // Without the extra the switch starts off. The restore passes isFirst as false, so opening
        // the screen does not trigger the guide.
        sambaSwitch.setChecked(getIntent().getBooleanExtra(SAMBA_DATA_CHECKED_KEY, false));
        if (sambaSwitch.isChecked()) {
            updateAccountView(View.VISIBLE, false);
        }
    }

    @Override
    public void onCheckedChanged(SlideSwitch slideSwitch, final boolean isChecked) {
        switch (slideSwitch.getId()) {
            case R.id.multi_media_samba_switch:
                MediaSambaSwitchRequest.setEnabled(isChecked, new MediaSambaSwitchRequest.SambaResultCallback() {

                    @Override
                    public void onResult(int rtn, String errString) {
                        // The callback logs rtn but does not branch on it, so the section follows
                        // the requested state even if the device reports an error.
                        XLLog.logInfo(TAG, "Samba isChecked : " + isChecked
                                + " , onSwitch code : " + rtn
                                + " , msg : " + errString);
                        if (isChecked) {
                            // A user toggle passes true, so the guide note can appear when sharing
                            // is turned on.
                            updateAccountView(View.VISIBLE, true);
                        } else {
                            updateAccountView(View.GONE, false);
                        }
                    }
                });

                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.layout_samba_account_setting:
                SambaAccountActivity.start(this);
                break;
            case R.id.layout_samba_path_setting:
                //判断网络，设备是否连接
                if (!WirelessUtils.isActiveNetworkConnected(this)){
                    ToastUtil2.show(R.string.no_network_pls_retry);
                    return ;
                }
                ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if(device == null){
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return ;
                }
                if(!device.isOnline()){
                    ToastUtil2.show(R.string.check_device_null);
                    return ;
                }
                if(!UrlConstantsDevice.isAnyConnected()){
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return ;
                }

                if(device.isNoDisk()){
                    ToastUtil2.show(R.string.check_device_no_dick);
                    return;
                }
                DLNAPathSettingActivity.start(this, 1);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_setting);
        initView();

        // 初始化数据
        restoreSwitchState();

        // 是否显示新手引导
        BeginnerGuideManager.showGuideIfNeeded(2, true);
    }

    /**
     * Stays null until the account section is first inflated, so onResume skips the update before
     * then.
     */
    private TextView statusText;

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the status after returning from SambaAccountActivity, which may have stored or
        // cleared the password.
        if (statusText != null)
            statusText.setText(TextUtils.isEmpty(AppConfig.getUserString("SAMBA_ACCESS_PWD", "")) ? R.string.samba_account_no_set : R.string.samba_account_set_complete);
    }

}
