/*
 * Scans a code through a hosted ScannerFragment and either hands the raw result back to the caller
 * or uses it to bind a device. The launch helpers put a SCAN_MODE extra that onCreate reads into
 * mode, and onScanResult branches on that mode. In bind mode the scanned URL's d parameter goes to
 * BindDeviceRequest; on success the device list is cleared and either MainActivity opens or, when
 * renameAfterBind is set, a rename dialog drives a retrying rename first. Network state is checked
 * on resume, in a connectivity receiver and in refreshScanner, and decides whether the fragment
 * stops local decoding or shows the camera preview. Gallery images go through pickImage and
 * onActivityResult.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.bind.BindDeviceRequest;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.net.bind.RenameDeviceRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.RenameDialog2;
import com.welnora.minecloud.ui.qrcode.view.ScannerCallback;
import com.welnora.minecloud.ui.qrcode.view.ScannerFragment;
import com.welnora.minecloud.util.AppContext;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.UriPathUtils;
import com.welnora.minecloud.util.UrlParamParser;
import com.welnora.minecloud.util.XLLog;

import java.util.Map;

/**
 * 二维码扫描
 */
public class QRCodeScannerActivity extends BaseActivity implements ScannerCallback {

	/**
	 * Mode values stored in the SCAN_MODE extra: MODE_SCAN returns the scanned text to the caller,
	 * and MODE_BIND binds the scanned device.
	 */
	public static final int MODE_SCAN = 0;
	public static final int MODE_BIND = 1;
	
	/**
	 * Result extra keys written in MODE_SCAN: the error code as its enum ordinal, the scanned text
	 * and the isQrcode flag.
	 */
	private static final String SCAN_ERROR_CODE_EXTRA = "EXTRA_SCAN_ERROR_CODE";
	
	private static final String SCAN_CODE_EXTRA = "EXTRA_SCAN_CODE";
	
	private static final String IS_QRCODE_EXTRA = "EXTRA_IS_QRCODE";

	static final String TAG = QRCodeScannerActivity.class.getSimpleName();
	
	private ScannerFragment scannerFragment;
	
	/**
	 * Read from the SCAN_MODE extra in onCreate, defaulting to MODE_BIND; it picks the title and
	 * the branch taken in onScanResult.
	 */
	private int mode;
	
	/** pick image request code */
	private static final int REQUEST_PICK_IMAGE = 0x1201;
	
	private TextView rightTitleView;
	
	private BroadcastReceiver networkReceiver;

	/**
	 * Only read in this class, so a successful bind opens MainActivity directly unless this flag
	 * has been set to true beforehand.
	 */
	boolean renameAfterBind = false;
	
	/**
	 * Starts the scanner in the given mode with no result expected by the caller.
	 */
	public static void launch(Activity activity, int mode) {
		Intent intent = new Intent(activity, QRCodeScannerActivity.class);
		intent.putExtra("SCAN_MODE", mode);
		activity.startActivity(intent);
	}
	
	/**
	 * Shows a non-cancellable dialog whose negative button closes the activity and whose positive
	 * button calls refreshScanner to scan again; the title, message and positive label differ per
	 * failure.
	 */
	private void showDialog(String title, String message, String pbtnstr) {
		ConfirmDialog2 cd = new ConfirmDialog2(activity);
		cd.setCancelable(false);
		cd.setCanceledOnTouchOutside(false);
		cd.setTitleText(title);
		cd.setMessage(message);
		cd.setNegativeText("取消");
		cd.setNegativeListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		cd.setPositiveText(pbtnstr);
		cd.setPositiveListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				refreshScanner();
			}
		});
		cd.show();
	}
	
	/**
	 * Always opens in MODE_SCAN, so the caller receives the scanned text in its onActivityResult
	 * under the extras above.
	 */
	public static void launchForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, QRCodeScannerActivity.class);
		intent.putExtra("SCAN_MODE", MODE_SCAN);
		activity.startActivityForResult(intent, requestCode);
	}
	
	private void updateTitle() {
		switch (mode) {
		case MODE_SCAN:
			((TextView) findViewById(R.id.tv_title)).setText("扫描二维码");
			break;
		case MODE_BIND:
			((TextView) findViewById(R.id.tv_title)).setText("绑定设备");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resumes scanning after a dialog. When offline it only stops local decoding; when online it
	 * reopens the gallery if the fragment is in local-image mode, and otherwise restores the
	 * camera preview.
	 */
	private void refreshScanner() {
		if (!NetworkUtil.isNetworkAvailable(activity)) {// 没网络
			if(scannerFragment != null){
				scannerFragment.stopLocalDecode();
			}
		} else {// 有网络情况下
			if (scannerFragment != null && ScannerType.SCANNER_TYPE_LOCAL == scannerFragment.getScannerType()) {      // 本地扫描模式时，走系统相册
				pickImage();
			} else {
				if(scannerFragment != null){
					scannerFragment.showCameraPreview();
				}
			}
		}
	}
	
	/**
	 * 调用系统相册选取图片
	 */
	private void pickImage() {
		XLLog.d(TAG, "selectImage.....");
		try {

			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
		} catch (Exception e) {
			XLLog.d(TAG, "selectImage.....Exception : " + e.getLocalizedMessage());
			// If no gallery activity can be started, the scanner closes rather than waiting for a
			// result that will not arrive.
			finish();
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Called by the fragment when a decode finishes. Any code other than success shows the retry
	 * dialog; success either returns the text (MODE_SCAN) or starts a bind (MODE_BIND).
	 */
	@Override
	public void onScanResult(ScanErrorCode scanErrorCode, String scanCode, boolean isQrcode) {
		XLLog.d(TAG, "handleScanCode: scanErrorCode = " + scanErrorCode + " , scanCode = " + scanCode + " , isQrcode = " + isQrcode);
		if (ScanErrorCode.SCAN_ERRORCODE_SUCC == scanErrorCode) {
			switch (mode)
			{
			case MODE_SCAN:
				// Reuses the launching intent as the result, so the SCAN_MODE extra travels back
				// along with the three result extras.
				Intent rIntent = getIntent();
				rIntent.putExtra(SCAN_ERROR_CODE_EXTRA, scanErrorCode.ordinal());
				rIntent.putExtra(SCAN_CODE_EXTRA, scanCode);
				rIntent.putExtra(IS_QRCODE_EXTRA, isQrcode);
				setResult(RESULT_OK, rIntent);			
				finish();
				break;
			case MODE_BIND:
				// 解析二维码参数
				Map<String, String> paramMap = UrlParamParser.parse(scanCode);
				// The device id is the d parameter of the scanned URL; an empty or missing value
				// falls through to the invalid-code dialog below.
				final String deviceId = paramMap.get("d");
				XLLog.d(TAG, "解析到的deviceId："+deviceId);
				// 调用设备绑定
				if(!TextUtils.isEmpty(deviceId)){
					activity.showLoading("设备绑定中…", true);
					BindDeviceRequest.requestBind(deviceId, new BindDeviceRequest.BindCallback(){

						@Override
						public void onBindResult(int retcode, String msg) {
							activity.dismissLoading();
							// Known codes get fixed messages (already bound, server error, network
							// error), and any other non-zero code shows the server message and the
							// code with a rescan button. Every failure goes through showDialog, so
							// the user can rescan or leave.
							if (retcode == 10406) {
								showDialog("绑定失败", "该玩客云设备已经被绑定，如需更换绑定，请先与原账号解绑，如有任何问题，请联系客服",
										"我知道了");
							} else if (retcode == -2) {
								showDialog("绑定失败", "服务器异常，请稍候再试", "我知道了");
							} else if (retcode == -3) {
								showDialog("绑定失败", "网络连接异常，请检查网络后再试", "我知道了");
							} else if (retcode != 0) {
								showDialog("绑定失败", "绑定设备失败:" + msg + "(" + retcode + ")", "重新扫描");
							} else {
								// 成功
								// 绑定后，是否需要重命名
								DeviceManager.getInstance().clearDevices();
								// The device list was cleared just above so that it is reloaded
								// with the newly bound device.
								if (!renameAfterBind) {
									ToastUtil2.show("绑定成功");
									startActivity(new Intent(activity, MainActivity.class));
									finish();
								} else {
									final RenameDialog2 rd = new RenameDialog2(activity);
									rd.setTitleText("绑定成功");
									rd.setMessage("您可以为该设备备注名");
									// The suggested name is a fixed prefix, a dash and the last
									// four characters of the id; for example, an id ending in A1B2
									// gives prefix-A1B2. Ids of four characters or fewer are used
									// whole.
									rd.setInputText("玩客云"
											+ "-"
											+ (deviceId.length() > 4 ? deviceId.substring(deviceId
													.length() - 4) : deviceId));
									rd.setCancelListener(new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											startActivity(new Intent(activity, MainActivity.class));
											finish();
										}
									});
									rd.setConfirmListener(new DialogInterface.OnClickListener() {
										
										// Retries the rename every 3 seconds until it succeeds or
										// more than 60 seconds have passed since startTime, which
										// is fixed at the first attempt and passed unchanged to
										// each retry. On success the peer list is reloaded before
										// MainActivity opens; on timeout the device list is
										// cleared and MainActivity opens anyway.
										void renameDevice(final String deviceName, final long startTime) {
											showLoading("正在连接并重命名设备…", false);
											RenameDeviceRequest.requestRename(deviceId, deviceName,
													new RenameDeviceRequest.RenameCallback() {

														@Override
														public void onRenameResult(int retcode, String msg) {
															if (retcode == 0) {
																AppContext
																		.reportEvent("device_name_changed");
																DeviceManager.getInstance()
																		.loadPeerList(
																				new GetPeerListRequest.GetPeerListCallback() {

																					@Override
																					public void onPeerListResult(
																							int retcode,
																							String message,
																							GetPeerListResponse.DeviceEntities info) {
																						dismissLoading();
																						startActivity(new Intent(activity, MainActivity.class));
																						finish();
																					}

																				});

															} else {
																// Worked case: the first attempt runs at t=0 and
																// retries follow at about 3, 6, 9 seconds and so on;
																// the first failure seen after 60 seconds gives up.
																if (System.currentTimeMillis() - startTime > 60 * 1000) {
																	ToastUtil2.show("设备重命名失败");
																	DeviceManager.getInstance().clearDevices();
																	dismissLoading();
																	startActivity(new Intent(activity, MainActivity.class));
																	finish();
																} else {
																	XLLog.e(TAG, "重命名设备失败，需重试");
																	AppApplication.getHandler().postDelayed(
																			new Runnable() {

																				@Override
																				public void run() {
																					renameDevice(deviceName,
																							startTime);
																				}

																			}, 3000);
																}
															}
														}
													});

										}

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// startTime is taken here, once per confirm click, so
											// the 60-second limit covers all the retries that
											// follow.
											renameDevice(rd.nameInput.getText().toString(), System.currentTimeMillis());
										}
									});
									// A non-cancellable loading indicator stays up for 2 seconds
									// before the rename dialog appears.
									activity.showLoading("设备绑定中…", false);
									AppApplication.getHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											activity.dismissLoading();
											rd.show();
										}
									}, 2000);
								}
							}
						}
						
					});
				}else{
					// Reached when the scanned text has no usable d parameter.
					showDialog("解析失败", "二维码无效，请扫描设备底部二维码",
							"确定");
					
				}

				break;
			default:
				break;
			
			}
		} else{
			showDialog("扫描失败", "无法识别此二维码或姿势不对，换个姿势，再来一次！", "重试");
		}
	}

	@Override
	public void onScannerStatusChanged(ScannerStatus scannerStatus) {
		XLLog.d(TAG, "onScannerStatusChanged: scannerStatus = " + scannerStatus);
	}

	@Override
	public void onScannerChanged(ScannerType oldScannerType, ScannerType newScannerType) {
		XLLog.d(TAG, "onScannerChanged: oldScannerType = " + oldScannerType + " , newScannerType = " + newScannerType);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		XLLog.c(TAG, "onActivityResult requestCode : " + requestCode + " , resultCode : " + resultCode);
		// Only the gallery request is handled here, and only while the fragment exists.
		if (REQUEST_PICK_IMAGE == requestCode && scannerFragment != null) {
			if (RESULT_OK == resultCode && data != null) {
				Uri selectImage = data.getData();
				// The picker's URI is turned into a file path for the fragment to decode; the
				// decode result then arrives in onScanResult, the same as a camera scan.
				String imagePath = UriPathUtils.getPath(activity, selectImage);
				scannerFragment.decodeLocalImage(imagePath);
			}
			else {
				// Cancelling the picker or getting no data switches the fragment back to camera
				// scanning.
				scannerFragment.setScannerType(ScannerType.SCANNER_TYPE_CAMERA);
			}
		}
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.tv_right_title:
				pickImage();
				break;
			default:
				break;
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qrcode);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		rightTitleView = (TextView)findViewById(R.id.tv_right_title);
		rightTitleView.setText("从相册添加");
		rightTitleView.setVisibility(View.VISIBLE);
		rightTitleView.setOnClickListener(this);
		
		if (getIntent() != null) {
			// Without the extra, the activity defaults to bind mode.
			mode = getIntent().getIntExtra("SCAN_MODE", MODE_BIND);
		}
		
		updateTitle();
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.qrcodescanner_fragment_container);
		// After a configuration change the fragment manager restores the existing fragment, so a
		// new one is added only when the container is empty.
		if (null == fragment) {
			fragment = ScannerFragment.newInstance();
			fm.beginTransaction().add(R.id.qrcodescanner_fragment_container, fragment).commitAllowingStateLoss();
		}
		scannerFragment = (ScannerFragment)fragment;
		
		// On each connectivity broadcast, offline stops local decoding and online restores the
		// camera preview, the same split that refreshScanner makes.
		networkReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(scannerFragment != null && activity != null){
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						scannerFragment.stopLocalDecode();
					} else {
						scannerFragment.showCameraPreview();
					}
				}
			}
		};
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(networkReceiver != null){
			unregisterReceiver(networkReceiver);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the offline case is handled on resume; when online, the fragment is left as it is.
		if(!NetworkUtil.isNetworkAvailable(activity)) {
			// 屏蔽摄像头的使用
			XLLog.c(TAG, "onResume isNetwork not Available , forbidCamera...");
			if (scannerFragment != null) {
				scannerFragment.stopLocalDecode();
			}
		}
	}
}
