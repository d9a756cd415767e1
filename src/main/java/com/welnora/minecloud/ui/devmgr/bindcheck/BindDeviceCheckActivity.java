/*
 * Decides, right after the account logs in, whether to skip ahead to the main screen or to offer
 * ways to bind a device. On creation it checks the login, then asks the server for the account's
 * peer list. If at least one device comes back, it stores that list and opens the main screen.
 * Otherwise the screen stays open. From there the user can log out, force a refresh and go on,
 * scan a QR code to bind, or open the official web page.
 */
package com.welnora.minecloud.ui.devmgr.bindcheck;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.account.LogoutApi;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 去绑定或者刷新
 */

public class BindDeviceCheckActivity extends BaseActivity {

	/**
	 * Plain launch with no extras or flags, so the calling activity stays in the back stack.
	 */
	public static void start(Activity context) {
		Intent starter = new Intent(context, BindDeviceCheckActivity.class);
		context.startActivity(starter);
	}
	
	/**
	 * Each of these views must exist in the layout, so this runs after setContentView. All clicks
	 * go to this activity's onClick switch.
	 */
	private void initView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_title_right).setOnClickListener(this);
        findViewById(R.id.btn_to_bind).setOnClickListener(this);
        findViewById(R.id.btn_to_introduction).setOnClickListener(this);
	}
	
	/**
	 * If the user is not logged in, it shows a toast and closes the screen without making any
	 * network request.
	 */
	private void checkBindStatus() {
		if(!UserCenter.getInstance().isLogin()) {
			ToastUtil2.show(R.string.has_not_login);
			finish();
			return;
		}
		
		activity.showLoading(getString(R.string.checking_device_bind_status), false);
		GetPeerListRequest.getPeerList(new GetPeerListRequest.GetPeerListCallback() {
			
			@Override
			public void onResult(int retcode, String msg, GetPeerListResponse.DeviceEntities devlist) {
				// The loading dialog is dismissed on every result. A nonzero retcode or an empty
				// device list does nothing further, so the user stays here with the bind options.
				activity.dismissLoading();
				if(retcode == 0) {
					// 当前是否有绑定的设备
					if(devlist != null && devlist.devices != null && devlist.devices.size() > 0) {
						// The device list is stored before the main screen starts, so that screen
						// can read it.
						DeviceManager.getInstance().updateDevices(devlist);
						MainActivity.start(activity);
						finish();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Going back from here shuts down the whole app instead of returning to the previous
		// screen.
		AppApplication.closeApp();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back: {
			LogoutApi.logout(new LogoutApi.LogoutCallback() {
				
				@Override
				public void onResult(int code, String data) {
					try {
						startActivity(new Intent(activity, LoginAuthCodeActivity.class));
						finish();
					} catch (Exception e) {
						XLLog.log(e.getMessage());
					}
				}
			});
			break;
		}
		case R.id.btn_title_right:
			// Opens the main screen right after asking for a refresh, without checking whether any
			// device is bound.
			DeviceManager.getInstance().refreshDevices();
			MainActivity.start(activity);
			finish();
			break;
		case R.id.btn_to_bind:
			// 开启扫描二维码Activity进行绑定
			QRCodeScannerActivity.startScanner(activity, QRCodeScannerActivity.MODE_BIND);
			break;
		case R.id.btn_to_introduction: {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(getString(R.string.url_official));
			intent.setData(content_url);
			// Launches only if some app can handle the web link, which avoids
			// ActivityNotFoundException when no browser is installed.
			if (intent.resolveActivity(activity.getPackageManager()) != null)
				startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device_check);
		
		initView();
		checkBindStatus();
	}
}
