/*
 * Shows details of the currently selected device and lets the user copy its serial number. It
 * closes at once when there is no current device. Otherwise it fills the serial, MAC, IP and
 * version rows, each through a format string. A tap on the copy view puts the serial on the
 * clipboard and shows a toast.
 */
package com.welnora.minecloud.ui.devmgr.devinfo;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 设备信息
 */
public class DeviceInfoActivity extends BaseActivity {


	private ZQBDevice device;
	private TextView snCopyView;

	/**
	 * The view with rootViewId must be a CustomMenuView, or the cast throws. The data is inserted
	 * into the string resource as a format argument.
	 */
	private void setMenuTitle(int rootViewId, int stringId, String data) {
		CustomMenuView menuView = (CustomMenuView) findViewById(rootViewId);
		menuView.setTitle(String.format(getString(stringId), data));
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the click first; this switch then adds only the serial copy.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.device_sn_copy_clip:
			ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager != null) {
				// Copies the serial as plain text. The success toast appears only when the
				// clipboard service was obtained.
				clipboardManager.setText(device.getDeviceSn());
				ToastUtil2.show(getString(R.string.tips_clip_board_sn_success));
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device is looked up before any layout is inflated, so a missing device just finishes
		// the screen with nothing drawn.
		device = DeviceManager.getInstance().getCurrentDevice();
		if (device == null) {
			// 没有连接设备就不该出现这个界面
			finish();
			return;
		}
		
		setContentView(R.layout.activity_device_info);

		setMenuTitle(R.id.device_sn, R.string.device_info_sn_format, device.getDeviceSn());
		setMenuTitle(R.id.device_mac, R.string.device_info_mac_format, device.getMacAddress());
		
		String ip = device.getActualLanIP();
		// The actual LAN IP is preferred; if it is null or empty, the stored LAN IP is shown
		// instead.
		if(TextUtils.isEmpty(ip)) {
			ip = device.getLanIp();
		}
		
		setMenuTitle(R.id.device_ip, R.string.device_info_ip_format, ip);
		setMenuTitle(R.id.device_version, R.string.device_info_version_format, device.getVersion());

		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_info));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes the title-bar back button through onBackPressed, so it behaves the same
				// as the system back key.
				DeviceInfoActivity.this.onBackPressed();
			}
		});

		snCopyView = ButterKnife.findById(this, R.id.device_sn_copy_clip);
		snCopyView.setOnClickListener(this);
	}
}
