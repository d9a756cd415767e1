/*
 * Runs a device firmware upgrade screen. On create it shows a loading indicator and asks the
 * server whether a newer version exists, then offers that version in a confirm dialog whose accept
 * button starts the upgrade. A successful start request hides the check button, shows the progress
 * layout and begins a progress query that runs once per second by posting itself again on the
 * activity's handler. Each query maps the reported stage name to a progress bar value. Polling
 * stops on a finished stage, on an empty stage name, or after more than three failed queries.
 * While the upgrading flag is set, back presses and clicks only show a toast.
 */
package com.welnora.minecloud.ui.devmgr;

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
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.BroadcastUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

@Deprecated
public class FirewareUpgradeActivity extends BaseActivity {

    /**
     * Delay in milliseconds before the first progress query after a successful start, and between
     * each query and the next.
     */
    private static final int PROGRESS_POLL_DELAY = 1000;

    public static void start(Context context) {
        Intent intent = new Intent(context, FirewareUpgradeActivity.class);
        context.startActivity(intent);
    }

    private Button checkUpgradeButton;
    private View upgradeLayout;
    private ProgressBar progressBar;
    private TextView currentVersionView;
    private TextView upgradeLogView;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * progress queries are posted to the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Set when a check returns a version, so a later tap on the check button starts the upgrade at
     * once instead of checking again. Cleared after a successful upgrade.
     */
    private boolean upgradeAvailable = false;
    /**
     * True from a successful start request until a query ends polling. While it is true,
     * onBackPressed and onClick are blocked.
     */
    private boolean upgrading = false;
    /**
     * Reset only in startUpgrade. Later successful queries do not lower it, so the fourth failed
     * query in total ends polling, even if the failures were not back to back.
     */
    private int failureCount = 0;
    /**
     * Version from the last positive check. It is shown as the current version once an upgrade
     * finishes, and only when it is not empty.
     */
    String latestVersion;

    private Runnable progressQueryTask = new Runnable() {
        @Override
        public void run() {
            // Each run sends one progress request for the current device id. Whether another run
            // is posted is decided only in the listener below.
            FirmwareUpgradeProgressRequest.requestProgress(DeviceManager.getInstance().getDeviceId(), new FirmwareUpgradeProgressRequest.ProgressListener() {
                @Override
                public void onResult(int result, String progressName) {
                    // A nonzero result counts as a failure but does not end this run. While the
                    // count stays at three or less, progressName is still examined below.
                    if (result != 0) {
                        XLLog.d(TAG, "查询升级进度失败 result = " + result);
                        failureCount++;
                    }
                    // On the fourth failed query, polling ends without rescheduling. Clearing
                    // upgrading re-enables back and taps, and the check button returns.
                    if (failureCount > 3) {
                        XLLog.d(TAG, "查询升级进度失败超过3次，则不再查了，需要重新发起升级请求");
                        checkUpgradeButton.setVisibility(View.VISIBLE);
                        upgradeLayout.setVisibility(View.GONE);
                        upgrading = false;
                    } else {
                        // An empty or null stage name is treated as a failed upgrade. It ends
                        // polling and brings the check button back without posting again.
                        if (TextUtils.isEmpty(progressName)) {
                            ToastUtil2.show(getString(R.string.fireware_upgrade_check_progress_fail));
                            XLLog.d(TAG, "升级过程发生失败");
                            checkUpgradeButton.setVisibility(View.VISIBLE);
                            upgradeLayout.setVisibility(View.GONE);
                            upgrading = false;
                        } else {
                            // Every non-empty stage first sets 1000, and the switch then raises
                            // the bar for the stages it knows. For example, "install" goes 1000
                            // then 8000, and a stage the switch does not list stays at 1000.
                            updateProgress(1000);
                            XLLog.d(TAG, "result = " + result + " progressName = " + progressName);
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
                            // Both "none" and "success" count as finished. For "none" the bar is
                            // left at 1000, because the switch has no case for it.
                            if (TextUtils.equals(progressName, "none") || TextUtils.equals(progressName, "success")) {
                                // 成功了
                                ToastUtil2.show(getString(R.string.fireware_upgrade_success));
                                XLLog.d(TAG, "升级成功!");
                                if (!TextUtils.isEmpty(latestVersion)) {
                                    currentVersionView.setText(String.format(getString(R.string.current_hardware_version_format), latestVersion));
                                }
                                // Clears the device's upgrade mark and sends the "upgrade_change"
                                // local broadcast, mirroring what checkUpgrade does when an update
                                // is found.
                                DeviceManager.getInstance().getCurrentDevice().setShouldUpgrade(false);
                                BroadcastUtils.sendLocalBroadcast("upgrade_change");

                                checkUpgradeButton.setVisibility(View.VISIBLE);
                                checkUpgradeButton.setText(R.string.check_upgrade);
                                upgradeLayout.setVisibility(View.GONE);
                                // Cleared so that the next tap on the check button runs a new
                                // check rather than starting another upgrade.
                                upgradeAvailable = false;
                                upgrading = false;
                            } else if (!isDestroyed()) {
                                // Schedules the same task again, so one query runs per
                                // PROGRESS_POLL_DELAY until a terminal stage or destroy.
                                handler.postDelayed(progressQueryTask, PROGRESS_POLL_DELAY);
                            }
                        }

                    }

                }
            });
        }
    };

    /**
     * Skips the update when the bar already reports this value. The set runs at once on the
     * calling thread, so successive updates keep their order.
     */
    private void updateProgress(final int progress) {
        if (progressBar.getProgress() != progress) {
            progressBar.setProgress(progress);
        }
    }

    private void checkUpgrade() {
        // An update counts as available only when result is 0 and the version is not empty. For
        // example, result 0 with an empty version is handled like "no update".
        CheckFirewareUpgradeRequest.checkUpgrade(DeviceManager.getInstance().getDeviceId(), new CheckFirewareUpgradeRequest.UpgradeCheckListener() {
            @Override
            public void onResult(int result, final int showToast, final String message, final String version, final String desc) {
                // Dismisses the loading shown by onCreate. The button text is reset in every
                // outcome, which also undoes the "checking" label set by onClick.
                dismissLoading();
                checkUpgradeButton.setText(R.string.check_upgrade);
                if (result == 0 && !TextUtils.isEmpty(version)) {
                    upgradeAvailable = true;
                    upgradeLogView.setText(desc);
                    latestVersion = version;
                    XLLog.d(TAG, "可以升级，最新版本 " + version + " description = " + desc);
                    // Marks the current device as needing an upgrade and broadcasts
                    // "upgrade_change" before the dialog opens.
                    DeviceManager.getInstance().getCurrentDevice().setShouldUpgrade(true);
                    BroadcastUtils.sendLocalBroadcast("upgrade_change");
                    ConfirmDialog2 upgradeDialog = new ConfirmDialog2(FirewareUpgradeActivity.this);
                    upgradeDialog.setTitle(R.string.hardware_upgrade_dialog_title);
                    upgradeDialog.setContentText(desc);
                    upgradeDialog.setRightButtonRes(R.string.upgrade);
                    upgradeDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startUpgrade();
                        }
                    });
                    // Declining keeps upgradeAvailable true and relabels the button with the
                    // offered version, so the next tap goes straight to startUpgrade.
                    upgradeDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkUpgradeButton.setText(String.format(getString(R.string.upgrade_to_version_format), version));
                        }
                    });
                    upgradeDialog.show();
                } else {
                    ToastUtil2.show(getString(R.string.fireware_upgrade_no_update));
                    XLLog.d(TAG, "不需要升级，已是最新版本");
                }
            }
        });
    }

    private void startUpgrade() {
        showDefaultLoading();
        // The start counts as accepted only when both result and code are 0. On any other pair,
        // views and flags stay as they were, so the same button can retry.
        StartFirwareUpgradeRequest.startUpgrade(DeviceManager.getInstance().getDeviceId(), new StartFirwareUpgradeRequest.StartUpgradeListener() {
            @Override
            public void onResult(int result, int code, String message) {
                dismissLoading();
                if (result == 0 && code == 0) {
                    // 成功..
                    upgrading = true;
                    // Gives each started upgrade a fresh budget of three failed progress queries.
                    failureCount = 0;
                    ToastUtil2.show(getString(R.string.fireware_upgrade_wait_update));
                    XLLog.d(TAG, "升级请求返回成功，等待下一步查询升级进度");
                    checkUpgradeButton.setVisibility(View.GONE);
                    upgradeLayout.setVisibility(View.VISIBLE);
                    // Posts only the first query. Each later one is posted by progressQueryTask
                    // itself, as long as polling has not ended.
                    handler.postDelayed(progressQueryTask, PROGRESS_POLL_DELAY);
                } else {
                    // 失败了
                    ToastUtil2.show(getString(R.string.fireware_upgrade_fail) + result + " code = " + code + " message = " + message);
                    XLLog.d(TAG, "升级失败，result = " + result + " code = " + code + " message = " + message);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops any queued query. The reschedule branch also checks isDestroyed, so a query that
        // completes after this does not post again.
        handler.removeCallbacks(progressQueryTask);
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
        // While an upgrade runs, every click, including the back button, only shows the toast.
        // super.onClick is skipped as well.
        if (upgrading) {
            ToastUtil2.show(R.string.hardware_upgrading_do_not_exist);
        } else {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.check_upgrade:
                    // This branch is reached after the user declined the dialog, or after a failed
                    // start request. Both leave upgradeAvailable set.
                    if (upgradeAvailable) {
                        startUpgrade();
                    } else {
                        checkUpgradeButton.setText(R.string.checking_upgrade);
                        checkUpgrade();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fireware_upgrade);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(R.string.hardware_upgrade));
        findViewById(R.id.btn_back).setOnClickListener(this);
        currentVersionView = (TextView) this.findViewById(R.id.current_version);
        upgradeLogView = (TextView) this.findViewById(R.id.upgrade_log);
        upgradeLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        upgradeLayout = this.findViewById(R.id.upgrade_layout);
        progressBar = (ProgressBar) this.findViewById(R.id.upgrade_progress);
        checkUpgradeButton = (Button) this.findViewById(R.id.check_upgrade);
        checkUpgradeButton.setOnClickListener(this);

        // The check is sent first and the loading indicator is shown right after. The check
        // callback dismisses it.
        checkUpgrade();
        showDefaultLoading();

        // The shown version comes from the current device, if there is one. It is replaced by
        // latestVersion after a successful upgrade.
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            currentVersionView.setText(String.format(getString(R.string.current_hardware_version_format), DeviceManager.getInstance().getCurrentDevice().getVersion()));
        }
    }
}
