/*
 * A settings screen with one switch that mirrors a device-side option. onCreate inflates the
 * layout, binds the views and asks the device for the current state, which then sets the switch.
 * Flipping the switch sends the new value to the device. On success the value is also stored in
 * the local player settings; on failure the switch is flipped back with its listener detached, so
 * the revert sends no second request. start opens the screen only when a current device exists.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.setting.MediaDLNASwitchRequest;
import com.welnora.minecloud.ui.view.SlideSwitch;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

public class DlnaSettingActivity extends BaseActivity implements SlideSwitch.OnSwitchChangedListener {

    private final String TAG = DlnaSettingActivity.class.getSimpleName();

    private View backButton;
    private TextView titleView;
    private View dlnaRow;
    private SlideSwitch dlnaSwitch;

    /**
     * Must run after setContentView, because findById looks the views up in the inflated layout.
     */
    private void initViews() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.multi_media_activity_title);
        dlnaRow = ButterKnife.findById(this, R.id.rl_multi_media_dlna);
        dlnaSwitch = (SlideSwitch) ButterKnife.findById(this, R.id.multi_media_dlna_switch);
        dlnaSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Without a current device the screen is not opened and a toast is shown instead.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, DlnaSettingActivity.class);
            context.startActivity(intent);
        }
    }
    private void queryDlnaStatus(){
        MediaDLNASwitchRequest.queryDlnaStatus(new MediaDLNASwitchRequest.DlnaStatusCallback() {
            @Override
            public void onResult(int rtn, String msg, MediaDLNASwitchRequest.DlnaResponse response) {
                XLLog.i(TAG, "Dlna onQuery rtn : " + rtn + " , msg : " + msg);
                // Only a zero code with a body updates the switch; on any failure the switch keeps
                // its layout default. Any status other than "enable", null included, leaves it
                // unchecked.
                if(rtn == 0&&response!=null){
                    XLLog.i(TAG, "Dlna onQuery status : " + response.status);
                    dlnaSwitch.setChecked("enable".equals(response.status));
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(SlideSwitch view, final boolean isChecked) {
        switch (view.getId()) {
            case R.id.multi_media_dlna_switch:
                // isChecked is final so the callback can use the value the user chose.
                MediaDLNASwitchRequest.setDlnaEnabled(isChecked, new MediaDLNASwitchRequest.DlnaSwitchCallback() {
                    @Override
                    public void onResult(int rtn, String msg) {
                        XLLog.i(TAG, "Dlna isChecked : " + isChecked + " , onSwitch code : " + rtn+" , msg : "+msg);
                        if(rtn == 0){
                            // The local setting is changed only after the device accepts, and the
                            // application context is used because it outlives this activity.
                            VodUtil.getInstance().setDLNASwitch(AppApplication.getContext(),isChecked);
                        } else {
                            // The listener is removed around setChecked so that the programmatic
                            // revert does not reach onCheckedChanged and send the opposite
                            // request. The cast selects which setOnCheckedChangeListener overload
                            // receives null.
                            dlnaSwitch.setOnCheckedChangeListener((SlideSwitch.OnCheckedChangeListener) null);
                            dlnaSwitch.setChecked(!isChecked);
                            dlnaSwitch.setOnCheckedChangeListener(DlnaSettingActivity.this);
                        }
                    }
                });
                break;
            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout is set first, then the views are bound, then the query runs,
        // because the query callback writes to dlnaSwitch.
        setContentView(R.layout.activity_dlna_setting);
        initViews();
        queryDlnaStatus();
    }

}
