/*
 * Lets the user reset the current device after a confirm dialog, then polls until the device
 * reports online again. A click on the restore view first checks for a current device (outside
 * direct mode), then confirms, disables the view and calls RemoteSettingsClient. On success a
 * Handler polls the device status; on failure the view is re-enabled with a toast. The handler's
 * pending polls are cleared before a new handler replaces it and in onDestroy.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.RemoteSettingsClient;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 恢复出厂设置
 * 
 */
@Deprecated
public class RestoreSettingActivity extends BaseActivity {

	private View restoreView;

	/**
	 * Created on each successful restore, on the looper of the thread running the restore
	 * callback; the poll messages it sends itself live here.
	 */
	private Handler pollHandler;

	public static void start(Context context) {
		context.startActivity(new Intent(context, RestoreSettingActivity.class));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v != restoreView) {
			return;
		}
		ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
		// Outside direct mode a current device is required before the confirm dialog is shown.
		if (!UrlConstantsDevice.isDirectMode() && device == null) {
			ToastUtil2.show(R.string.no_device_found);
			return;
		}
		final ConfirmDialog2 cd = new ConfirmDialog2(this);
		cd.setMessage(R.string.confirm_restore);
		cd.setMessageGravity(Gravity.CENTER);
		cd.setPositiveListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Disabled for the whole operation so the restore cannot be started twice; both
				// the success and the failure paths re-enable it.
				restoreView.setEnabled(false);
				showLoadingDialog(R.string.restore_setting_ing);
				RemoteSettingsClient.restoreSettings(new RemoteSettingsClient.RestoreCallback() {
					
					@Override
					public void onRestoreResult(int retcode, String msg) {
						if (retcode == 0) {
							// A poll from an earlier restore that is still pending is dropped
							// before the new handler replaces it.
							if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
							pollHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									// Poll timing: the first check runs 35 seconds after a
									// successful restore, then each offline result refreshes the
									// status and checks again 10 seconds later. For example, a
									// device online by the third check finishes about 55 seconds
									// in.
									if (DeviceManager.getInstance().isDeviceOnline()) {
										ToastUtil2.show(R.string.restore_success);
										dismissLoading();
										restoreView.setEnabled(true);
										finish();
									} else {
										DeviceManager.getInstance().refreshDeviceStatus();
										sendEmptyMessageDelayed(100, 10 * 1000);
									}
								}
							};
							// The device is marked offline first, so the poll waits for it to come
							// back instead of reading the old online state. In direct mode there may be
							// no current device to mark.
							ZQBDevice current = DeviceManager.getInstance().getCurrentDevice();
							if (current != null) current.setOffline();
							pollHandler.sendEmptyMessageDelayed(100, 35 * 1000);
						} else {
							ToastUtil2.show(R.string.restore_fail);
							dismissLoading();
							restoreView.setEnabled(true);
						}
					}
				});
			}
		});
		cd.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_setting);
		findViewById(R.id.btn_back).setOnClickListener(this);
		restoreView = findViewById(R.id.restore_setting);
		restoreView.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pending polls are removed so the handler does not show toasts or call finish after the
		// activity is destroyed.
		if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
