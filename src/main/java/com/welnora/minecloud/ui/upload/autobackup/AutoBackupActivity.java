/*
 * Shows the auto backup settings for the current device: one switch for photos and one for videos,
 * plus an entry to the album picker. On create, each switch is set from the value AppConfig stores
 * for the current device serial. After that, every toggle is written back under that serial and
 * followed by BackupServiceNotification.sendConfig(). The static start() refuses to open the
 * screen when DeviceManager reports no current device.
 */
package com.welnora.minecloud.ui.upload.autobackup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

public class AutoBackupActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {
    private TextView titleView;
    private View backButton;
    private View videoItem;
    private View photoItem;
    private SlideSwitch videoSwitch;
    private SlideSwitch photoSwitch;
    private TextView locationView;
    private View chooseAlbumsButton;

    /**
     * Shows a toast and returns without starting the activity when there is no current device.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        context.startActivity(new Intent(context, AutoBackupActivity.class));
    }

    private void setLocation(String text) {
        locationView.setText(text);
    }

    @Override
    public void onCheckedChanged(SlideSwitch slideSwitch, boolean isChecked) {
        // The switch is identified by its view id, and its new state is stored under the current
        // device serial; an unknown id stores nothing.
        switch (slideSwitch.getId()) {
            case R.id.auto_backup_album_item_photo_switch:
                AppConfig.getInstance().setAutoBackupImage(DeviceManager.getInstance().getDeviceSn(), isChecked);
                break;

            case R.id.auto_backup_album_item_video_switch:
                AppConfig.getInstance().setAutoBackupVideo(DeviceManager.getInstance().getDeviceSn(), isChecked);
                break;

            default:
                break;
        }

        // Runs after every switch change, including unknown ids, so the configuration is pushed
        // after each stored toggle.
        BackupServiceNotification.getInstance().sendConfig();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                // If onBackPressed throws, the message is logged and the activity is finished
                // directly, so the back button still closes the screen.
                try {
                    onBackPressed();
                } catch (Exception e) {
                    XLLog.f(TAG, e.getMessage());
                    finish();
                }
                break;

            case R.id.auto_backup_choose_albums:
                // ChooseAlbumsActivity.start repeats the current-device check and may show a toast
                // instead of opening.
                ChooseAlbumsActivity.start(this);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_backup);

        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.auto_backup_activity_title);

        photoItem = ButterKnife.findById(this, R.id.auto_backup_album_item_photo);
        photoSwitch = (SlideSwitch) ButterKnife.findById(this, R.id.auto_backup_album_item_photo_switch);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // cannot reach onCheckedChanged and cause a write or sendConfig.
        photoSwitch.setChecked(AppConfig.getInstance().isAutoBackupImage(DeviceManager.getInstance().getDeviceSn()));
        photoSwitch.setOnCheckedChangeListener(this);

        videoItem = ButterKnife.findById(this, R.id.auto_backup_album_item_video);
        videoSwitch = (SlideSwitch) ButterKnife.findById(this, R.id.auto_backup_album_item_video_switch);
        videoSwitch.setChecked(AppConfig.getInstance().isAutoBackupVideo(DeviceManager.getInstance().getDeviceSn()));
        videoSwitch.setOnCheckedChangeListener(this);

        locationView = (TextView) ButterKnife.findById(this, R.id.auto_backup_album_item_tv_location);
        // The location shown is a fixed string, not read from AppConfig.
        setLocation("onecloud/mobilebackup");

        chooseAlbumsButton = ButterKnife.findById(this, R.id.auto_backup_choose_albums);
        chooseAlbumsButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
