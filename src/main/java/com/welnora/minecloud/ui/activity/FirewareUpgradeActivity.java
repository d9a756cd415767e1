/*
 * Checks whether the current device has newer firmware, offers it in a confirm dialog, starts the
 * upgrade, then polls its progress once a second until the upgrade ends or fails. Control runs
 * from onCreate to checkUpgrade, then through a dialog or the button to startUpgrade. From there
 * progressPoller re-posts itself on the handler after each reply. The flags upgradeAvailable,
 * upgrading, failureCount and destroyed, plus latestVersion, are shared between these callbacks
 * and the click and back handlers. While upgrading is true, back presses and every click are
 * refused with a toast.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.net.upgrade.CheckFirewareUpgradeRequest;
import com.welnora.minecloud.net.upgrade.FirmwareUpgradeProgressRequest;
import com.welnora.minecloud.net.upgrade.StartFirwareUpgradeRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.AppContext;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

/**
 * 用于硬件固件的升级
 */
@Deprecated
public class FirewareUpgradeActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before the first progress query and between later ones.
	 */
	private static final int PROGRESS_DELAY_MS = 1000;

	/**
	 * No extras are passed; the device to upgrade always comes from DeviceManager's current
	 * device.
	 */
	public static void start3(Context context) {
		Intent intent = new Intent(context, FirewareUpgradeActivity.class);
		context.startActivity(intent);
	}

	private TextView currentVersionView;
	private TextView upgradeLogView;
	private View upgradeLayout;
	private Button checkUpgradeButton;
	private ProgressBar progressBar;

	/**
	 * Schedules progressPoller; onDestroy removes its pending posts.
	 */
	private Handler handler = new Handler();

	/**
	 * Set once a check finds a version, so the button then calls startUpgrade directly instead of
	 * checking again.
	 */
	private boolean upgradeAvailable = false; // 是否可以升级
	/**
	 * True from a successful start request until polling stops; it blocks back and all clicks.
	 */
	private boolean upgrading = false;
	/**
	 * Reset only when a start request succeeds, not by successful queries, so failures add up
	 * across one upgrade and the fourth one stops polling.
	 */
	private int failureCount = 0; // 进度查询失败次数
	/**
	 * Lets a progress reply that arrives after onDestroy skip re-posting the poller.
	 */
	private boolean destroyed = false;

	/**
	 * Kept so the version label can show the new version once the upgrade finishes.
	 */
	String latestVersion; // 最新固件版本

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fireware_upgrade);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.hardware_upgrade));

		findViewById(R.id.btn_back).setOnClickListener(this);
		currentVersionView = (TextView) findViewById(R.id.current_version);
		upgradeLogView = (TextView) findViewById(R.id.upgrade_log);
		upgradeLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
		upgradeLayout = findViewById(R.id.upgrade_layout);
		progressBar = (ProgressBar) findViewById(R.id.upgrade_progress);

		checkUpgradeButton = (Button) findViewById(R.id.check_upgrade);
		checkUpgradeButton.setOnClickListener(this);

		// The loading shown next is dismissed by the check's callback.
		checkUpgrade();
		showLoading();

		currentVersionView.setText(String.format(
				getString(R.string.current_hardware_version_format),
				DeviceManager.getInstance().getCurrentDevice().getVersion()));
	}

	private void checkUpgrade() {
		CheckFirewareUpgradeRequest.send(DeviceManager.getInstance().getCurrentDeviceId(),
				new CheckFirewareUpgradeRequest.CheckUpgradeCallback() {
					@Override
					public void onResult(int result, int mandatory,
							final String changelog,
							final String version, String description) {
						dismissLoading();
						checkUpgradeButton
								.setText(R.string.check_upgrade);
						// Only a zero result with a non-empty version counts as available; any
						// other reply, including a failed request, shows the "already latest"
						// toast.
						if (result == 0 && !TextUtils.isEmpty(version)) {
							upgradeAvailable = true;
							upgradeLogView.setText(description);
							latestVersion = version;
							XLLog.d(TAG, "可以升级，最新版本 " + version
									+ " description = " + description);

							// Marks the device as needing an upgrade and sends the
							// "upgrade_change" event.
							DeviceManager.getInstance().getCurrentDevice().setShouldUpgrade(true);
							AppContext.sendEvent("upgrade_change");

							ConfirmDialog2 upgradeDialog = new ConfirmDialog2(
									FirewareUpgradeActivity.this);
							upgradeDialog.setTitle(R.string.hardware_upgrade_dialog_title);
							upgradeDialog.setContent(description);
							upgradeDialog.setPositiveText(R.string.upgrade);
							upgradeDialog.setPositiveListener(
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											startUpgrade();
										}
									});

							// Declining leaves upgradeAvailable true and relabels the button with
							// the target version, so a later tap goes straight to startUpgrade.
							upgradeDialog.setNegativeListener(
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											checkUpgradeButton
													.setText(
															String.format(
																getString(R.string.upgrade_to_version_format),
																version));
										}
									});
							upgradeDialog.show();
						} else {
							ToastUtil2.show("不需要升级，已是最新版本");
							XLLog.d(TAG, "不需要升级，已是最新版本");
						}
					}
				});
	}

	private void startUpgrade() {
		showLoading();
		StartFirwareUpgradeRequest.send(DeviceManager.getInstance().getCurrentDeviceId(),
				new StartFirwareUpgradeRequest.StartUpgradeCallback() {
					@Override
					public void onResult(int result, int messageType, String message) {
						dismissLoading();

						// Both result and messageType must be 0 for the upgrade to count as
						// started.
						if (result == 0 && messageType == 0) { // 升级请求成功
							upgrading = true;
							failureCount = 0;
							ToastUtil2.show("升级请求返回成功，等待下一步查询升级进度");
							XLLog.d(TAG, "升级请求返回成功，等待下一步查询升级进度");
							checkUpgradeButton.setVisibility(View.GONE);
							upgradeLayout.setVisibility(View.VISIBLE);
							// The first progress query runs one second after the start succeeds.
							handler.postDelayed(progressPoller,
									PROGRESS_DELAY_MS);
						} else {
							ToastUtil2.show("升级失败，result = " + result
									+ " code = " + messageType
									+ " message = " + message);
							XLLog.d(TAG, "升级失败，result = " + result
									+ " code = " + messageType
									+ " message = " + message);
						}
					}
				});
	}

	/**
	 * Skips setProgress when the bar already holds this value.
	 */
	private void updateProgress(final int progress) {
		if (progressBar.getProgress() != progress)
			progressBar.setProgress(progress);

	}


	/**
	 * Queries the upgrade stage and maps it to a bar value. Each reply either stops polling or
	 * posts this runnable again after PROGRESS_DELAY_MS.
	 */
	private Runnable progressPoller = new Runnable() {

		@Override
		public void run() {

			// 固件进度查询
			FirmwareUpgradeProgressRequest.send(DeviceManager.getInstance().getCurrentDeviceId(),
					new FirmwareUpgradeProgressRequest.ProgressCallback() {
						@Override
						public void onResult(int result, String progressName) {

							// A failed query still falls through to the checks below with whatever
							// progressName it returned.
							if (result != 0) {
								XLLog.d(TAG, "查询升级进度失败 result = " + result);
								++failureCount;
							}

							// On the fourth failure the button returns and polling stops without a
							// re-post; upgradeAvailable is still true, so a tap restarts the
							// upgrade.
							if (failureCount > 3) {
								XLLog.d(TAG, "查询升级进度失败超过3次，则不再查了，需要重新发起升级请求");
								checkUpgradeButton.setVisibility(View.VISIBLE);
								upgradeLayout.setVisibility(View.GONE);
								upgrading = false;
								return;
							}

							// An empty stage name is treated as a failed upgrade and also ends
							// polling.
							if (TextUtils.isEmpty(progressName)) {
								ToastUtil2.show("查询升级进度失败");
								XLLog.d(TAG, "升级过程发生失败");
								checkUpgradeButton.setVisibility(View.VISIBLE);
								upgradeLayout.setVisibility(View.GONE);
								upgrading = false;
							} else {
								// Any non-empty stage first sets 1000, and a known stage then
								// raises it. For example, "install" gives 1000 and then 8000,
								// while an unknown name stays at 1000.
								updateProgress(1000);

								XLLog.d(TAG, "result = " + result
										+ " progressName = " + progressName);

								switch (progressName) {
								case "download":
									updateProgress(2000);
									break;
								case "ready":
									updateProgress(5000);
									break;
								case "checking":
									updateProgress(6000);
									break;
								case "install":
									updateProgress(8000);
									break;
								case "verify":
									updateProgress(9000);
									break;
								case "success":
									updateProgress(10000);
									break;
								}

								// "none" and "success" both mean the upgrade has finished.
								if (TextUtils.equals(progressName, "none")
										|| TextUtils.equals(progressName, "success")
										) { // 升级过程结束
									ToastUtil2.show("升级成功!");
									XLLog.d(TAG, "升级成功!");

									if (!TextUtils.isEmpty(latestVersion)) {
										currentVersionView
												.setText(String
														.format(getString(R.string.current_hardware_version_format),
																latestVersion));
									}
									// Clears the upgrade flag and sends the same event as the
									// check did.
									DeviceManager.getInstance().getCurrentDevice().setShouldUpgrade(false);
									AppContext.sendEvent("upgrade_change");

									checkUpgradeButton.setVisibility(View.VISIBLE);
									checkUpgradeButton.setText(R.string.check_upgrade);
									upgradeLayout.setVisibility(View.GONE);

									upgradeAvailable = false;
									upgrading = false;

								} else if (!destroyed) {
									handler.postDelayed(progressPoller,
											PROGRESS_DELAY_MS);
								}

							}
						}
					});
		}
	};

	@Override
	protected void onDestroy() {
		// The flag is set as well as removing posts, because a query already in flight can reply
		// after removeCallbacks and would otherwise post again.
		destroyed = true;
		handler.removeCallbacks(progressPoller);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (upgrading) {
			ToastUtil2.show(R.string.hardware_upgrading_do_not_exist);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Every click, including the back button, is refused while upgrading.
		if (upgrading) {
			ToastUtil2.show(R.string.hardware_upgrading_do_not_exist);
			return;
		}

		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.check_upgrade:
			if (upgradeAvailable) {
				startUpgrade();
			} else {
				// The label set here is replaced by the check's callback.
				checkUpgradeButton.setText(R.string.checking_upgrade);
				checkUpgrade();
			}
			break;

		default:
			break;
		}

	}

}
