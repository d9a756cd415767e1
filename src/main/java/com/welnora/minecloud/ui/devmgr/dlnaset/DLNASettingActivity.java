/*
 * Lets the user turn the device's DLNA media service on or off and, while it is on, open the DLNA
 * path setting screen. Callers launch it through start with the on/off state they already know,
 * and onCreate sets the switch from that state. Toggling sends a switch request to the device: an
 * accepted change updates the local player flag and shows or hides the content area, while a
 * refused change puts the switch back. The content area is inflated from a stub the first time it
 * is shown, which triggers one path query; when that query succeeds, the path row appears. A
 * stored user preference limits the path note dialog to a single showing.
 */
package com.welnora.minecloud.ui.devmgr.dlnaset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.sysmgr.DLNAPathRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaDLNASwitchRequest;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.DlnaPathDialogs;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import okhttp3.Response;

public class DLNASettingActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {
    private final String TAG = DLNASettingActivity.class.getSimpleName();
    /**
     * Intent extra key for the DLNA state the caller already knows; initSwitchState reads it back.
     */
    private static final String EXTRA_DLNA_DATA_CHECKED = "dlna_data_checked";

    /**
     * Root of the inflated stub. It stays null until the first setContentVisibility call, which
     * uses that null as its signal to inflate.
     */
    private View contentView;
    private View backButton;
    private TextView titleView;
    private SlideSwitch dlnaSwitch;
    /**
     * Path row, assigned only in a successful path query callback, so it is null before that and
     * its use is guarded by null checks.
     */
    private View pathSettingLayout;

    /**
     * This entry point opens nothing when no current device is selected and shows a toast instead.
     */
    public static void start(Context context, boolean isChecked) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        Intent intent = new Intent(context, DLNASettingActivity.class);
        intent.putExtra(EXTRA_DLNA_DATA_CHECKED, isChecked);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_setting);
        // initView must run before initSwitchState, which reads the dlnaSwitch field that initView
        // assigns.
        initView();
        initSwitchState();
    }

    private void initView() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        // The activity itself is the click listener, and onClick dispatches on the view id.
        backButton.setOnClickListener(this);
        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.main_frag_setting_media);
        dlnaSwitch = (SlideSwitch) ButterKnife.findById(this, R.id.multi_media_dlna_switch);
        dlnaSwitch.setOnCheckedChangeListener(this);
    }

    private void initSwitchState() {
        // A missing extra counts as off. When opened already on, isFirstView is false, so the path
        // note is not shown at this point.
        dlnaSwitch.setChecked(getIntent().getBooleanExtra(EXTRA_DLNA_DATA_CHECKED, false));
        if (dlnaSwitch.isChecked())
        {
            setContentVisibility(View.VISIBLE,false);
        }
    }

    /**
     * Shows or hides the content area, inflating it on first use. A ViewStub can be inflated only
     * once, so later calls take the else branch and only change visibility. Example: the screen
     * opens with DLNA off and the user turns it on, so contentView is null, the stub inflates and
     * requestDlnaPath(true) runs; if the user then turns it off and on again, the else branch runs
     * instead.
     */
    private void setContentVisibility(int visibility, boolean isFirstView)
    {
        if (contentView == null) {
            ViewStub dlnaPlayerViewStub = ButterKnife.findById(this, R.id.stub_dlna_setting);
            contentView = dlnaPlayerViewStub.inflate();
            // For a first showing, the note is left to the path query callback, because the path
            // row is not visible until that query succeeds.
            requestDlnaPath(isFirstView);

        } else {
            // The note is shown at most once per stored preference. It needs a user-initiated show
            // and an already revealed path row, and the preference is cleared before the dialog
            // opens.
            if (AppConfig.getUserBoolean("prefs_dlna_path_setting_note", true) && isFirstView
                    && pathSettingLayout!=null && pathSettingLayout.getVisibility()==View.VISIBLE
                    && visibility== View.VISIBLE) {
                AppConfig.putUserBoolean("prefs_dlna_path_setting_note", false);
                DlnaPathDialogs.showDlnaPathNote(activity,R.string.multi_media_activity_item_dlna);
            }
        }
        // This runs in both branches, so even a hide request on a stub that was never inflated
        // inflates it and starts a path query first.
        contentView.setVisibility(visibility);
    }

    /**
     * Asks the device for its DLNA paths. The result only decides whether the path row appears;
     * failures are logged, and the row stays unrevealed.
     */
    private void requestDlnaPath(final boolean isFirstView)
    {
        DLNAPathRequest.getDlnaPaths(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int errorCode, String message, Response response) {
                XLLog.e(TAG, "getDLNAAccessDir doHttpError-->" + errorCode + ", " + message + ", " + response);
            }

            @Override
            public void onErrorMessage(Exception e, String message) {
                // Exceptions go through the same logging path, with a fixed error code.
                onRequestFailed(-99999, message, null);
            }

            @Override
            public void onResult(String data) {
                XLLog.d(TAG, "getDLNAAccessDir doSuccess-->" + data);
                DLNAPathRequest.ResponseBody responseBody = (new Gson()).fromJson(data, DLNAPathRequest.ResponseBody.class);
                // Only rtn 0 counts as success; any other value is logged as a failure with that
                // code.
                if (responseBody.rtn == 0) {
                    // 得到路径之后显示出来
                    pathSettingLayout = ButterKnife.findById(activity, R.id.layout_dlna_path_setting);
                    pathSettingLayout.setOnClickListener(activity);
                    pathSettingLayout.setVisibility(View.VISIBLE);
                    // The divider line is revealed together with the row.
                    ButterKnife.findById(activity, R.id.line_dlna_path_setting).setVisibility(View.VISIBLE);

                    // Same once-only note rule as in setContentVisibility, here for the case where
                    // the paths arrive after the content was shown.
                    if (AppConfig.getUserBoolean("prefs_dlna_path_setting_note", true) && isFirstView)
                    {
                        AppConfig.putUserBoolean("prefs_dlna_path_setting_note", false);
                        DlnaPathDialogs.showDlnaPathNote(activity,R.string.multi_media_activity_item_dlna);
                    }
                } else{
                    onRequestFailed(responseBody.rtn, "rtn is not zero", null);
                }
            }
        });

    }

    @Override
    public void onCheckedChanged(final SlideSwitch v, final boolean isChecked) {
        switch (v.getId()) {
            case R.id.multi_media_dlna_switch:
                // The UI changes below happen only inside the callback, after the device answers,
                // not when the switch is first flipped.
                MediaDLNASwitchRequest.switchDlna(isChecked, new MediaDLNASwitchRequest.DlnaSwitchCallback() {
                    @Override
                    public void onResult(int rtn, String msg) {
                        XLLog.i(TAG, "Dlna isChecked : " + isChecked + " , onSwitch code : " + rtn + " , msg : " + msg);
                        // The local player flag changes only when the device accepts the switch.
                        // A refusal puts the switch back, and the visibility stays as it was.
                        if (rtn == 0) {
                            VodUtil.getInstance().setDLNASwitch(AppApplication.getInstance(), isChecked);
                        } else {
                            // Detaching the listener around the revert keeps this method from
                            // treating the programmatic change as a new toggle and sending another
                            // request.
                            dlnaSwitch.setOnCheckedChangeListener((SlideSwitch.OnCheckedChangeListener) null);
                            dlnaSwitch.setChecked(!isChecked);
                            dlnaSwitch.setOnCheckedChangeListener(DLNASettingActivity.this);
                            return;
                        }
                        if (isChecked) {
                            // A user turning DLNA on counts as a first view, so the one-time note
                            // may appear.
                            setContentVisibility(View.VISIBLE,true);
                        } else {
                            setContentVisibility(View.GONE,false);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            // Each check below shows its own toast and stops before the path screen opens: phone
            // network, current device, device online, LAN connection, then a disk on the device.
            case R.id.layout_dlna_path_setting:
                // 判断网络
                if (!WirelessUtils.isActiveNetworkConnected(this)) {
                    ToastUtil2.show(R.string.no_network_pls_retry);
                    return;
                }
                ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if (device == null) {
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return;
                }
                if (!device.isOnline()) {
                    ToastUtil2.show(R.string.check_device_null);
                    return;
                }
                // 判断内网
                if (!UrlConstantsDevice.isAnyConnected()) {
                    ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
                    return;
                }

                // 判断有硬盘
                if (device.isNoDisk()) {
                    ToastUtil2.show(R.string.check_device_no_dick);
                    return;
                }

                DLNAPathSettingActivity.start(this,0);
                break;

        }
    }
}
