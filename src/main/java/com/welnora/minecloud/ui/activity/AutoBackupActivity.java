/*
 * Shows the auto-backup settings for the selected device and saves changes to them. The photo and
 * video switches read and write flags in AppConfig under the current device id. Each toggle stores
 * the new value and then refreshes the backup service notification. The location label is fixed
 * text. One row opens album selection and another returns to the previous screen. The page can
 * only be opened through start when a device is selected, because every stored setting is keyed by
 * that device's id.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.ui.view.SlideSwitch;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 自动备份页面
 */
public class AutoBackupActivity extends BaseActivity implements SlideSwitch.OnCheckedChangeListener {

    private View backButton;
    private TextView titleText;

    private View photoItemView;
    private SlideSwitch photoSwitch;

    private View videoItemView;
    private SlideSwitch videoSwitch;

    private TextView locationText;

    private View chooseAlbumsView;

    /**
     * Opens the page only when DeviceManager has a device. Without one it shows a toast and
     * launches nothing, since the switches would have no device id to read or write.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, AutoBackupActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_backup);

        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);

        titleText = ButterKnife.findById(this, R.id.tv_title);
        titleText.setText(R.string.auto_backup_activity_title);

        photoItemView = ButterKnife.findById(this, R.id.auto_backup_album_item_photo);
        photoSwitch = ButterKnife.findById(this, R.id.auto_backup_album_item_photo_switch);
        // The stored value is applied before the listener is attached. Loading the saved state
        // therefore cannot reach onSwitchChanged and write the same value back or refresh the
        // notification.
        photoSwitch.setChecked(AppConfig.getInstance().isPhotoBackupEnabled(DeviceManager.getInstance().getDeviceId()));
        photoSwitch.setOnCheckedChangeListener(this);

        videoItemView = ButterKnife.findById(this, R.id.auto_backup_album_item_video);
        videoSwitch = ButterKnife.findById(this,R.id.auto_backup_album_item_video_switch);
        videoSwitch.setChecked(AppConfig.getInstance().isVideoBackupEnabled(DeviceManager.getInstance().getDeviceId()));
        videoSwitch.setOnCheckedChangeListener(this);


        locationText = ButterKnife.findById(this, R.id.auto_backup_album_item_tv_location);
        // The location is a fixed path string. It is not read from config or from the device.
        setLocation("onecloud/mobilebackup");

        chooseAlbumsView = ButterKnife.findById(this, R.id.auto_backup_choose_albums);
        chooseAlbumsView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setLocation(String location) {
        this.locationText.setText(location);
    }

    /**
     * Maps the switch's view id to the matching AppConfig setter for the current device. An id
     * that matches neither case changes nothing, but the notification refresh below still runs.
     */
    @Override
    public void onSwitchChanged(SlideSwitch slideSwitch, boolean open) {
        switch (slideSwitch.getId()) {

            case R.id.auto_backup_album_item_photo_switch:
                AppConfig.getInstance().setPhotoBackupEnabled(DeviceManager.getInstance().getDeviceId(), open);
                break;

            case R.id.auto_backup_album_item_video_switch:
                AppConfig.getInstance().setVideoBackupEnabled(DeviceManager.getInstance().getDeviceId(), open);
                break;
        }
        // Refreshes after either switch changes, so the backup notification reflects the new photo
        // or video state.
        BackupServiceNotification.getInstance().refresh();
    }

    /**
     * Handles the two views registered in onCreate. Clicks from any other id fall through the
     * switch and are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_backup_choose_albums:
                ChooseAlbumsActivity.start(this);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }
}
