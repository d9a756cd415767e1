/*
 * Resets the connected device to factory settings after a confirm dialog, then waits for the
 * device to come back online. A successful reset request marks the current device offline and
 * schedules the first online check 35 seconds later. Each check that still finds the device
 * offline reloads the device manager and retries 10 seconds later. An online result shows success
 * and finishes the activity. The restore button stays disabled, and the loading indicator visible,
 * from confirmation until the request fails or the device is back.
 */
package com.welnora.minecloud.ui.devmgr;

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
import com.welnora.minecloud.device.protocol.remote.DeviceResetRequest;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;

@Deprecated
public class RestoreSettingActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, RestoreSettingActivity.class);
        context.startActivity(intent);
    }

    private View restoreButton;
    /**
     * Built anew for each successful reset and holds that reset's online-check messages. onDestroy
     * clears it.
     */
    private Handler restoreHandler;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the restore button is handled here. Any other click is left to the super.onClick
        // call above.
        if (v != restoreButton) {
            return;
        }

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

        // The reset goes ahead if either a device IP is known or a current device exists. Only
        // when both are missing does it stop with a toast.
        if (!UrlConstantsDevice.hasDeviceIp() && device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
        confirmDialog.setContentRes(R.string.confirm_restore);
        confirmDialog.setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restoreButton.setEnabled(false);
                showLoadingById(R.string.restore_setting_ing);
                DeviceResetRequest.reset(new DeviceResetRequest.ResetCallback() {
                    @Override
                    public void onResult(int result, String error) {
                        if (result != 0) {
                            ToastUtil2.show(R.string.restore_fail);
                            dismissLoading();
                            restoreButton.setEnabled(true);
                        } else {
                            // Clears the previous handler's pending checks, so only one chain of
                            // online checks runs at a time.
                            if (null != restoreHandler) {
                                restoreHandler.removeCallbacksAndMessages(null);
                            }
                            restoreHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);

                                    // Trace of the timing: the first check runs at 35 s, then at
                                    // 45 s, 55 s and so on. This goes on until the device is
                                    // online or onDestroy removes the messages, and the message
                                    // code 100 is not inspected.
                                    if (DeviceManager.getInstance().isDeviceOnline()) {
                                        ToastUtil2.show(R.string.restore_success);
                                        dismissLoading();
                                        restoreButton.setEnabled(true);
                                        finish();

                                    } else {
                                        DeviceManager.getInstance().reload();
                                        sendEmptyMessageDelayed(100, 10 * 1000);
                                    }

                                }
                            };
                            // The device may be reached by IP alone, without a current device
                            ZQBDevice current = DeviceManager.getInstance().getCurrentDevice();
                            if (current != null) {
                                current.setOffline();
                            }
                            restoreHandler.sendEmptyMessageDelayed(100, 35 * 1000);
                        }
                    }
                });
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_setting);
        findViewById(R.id.btn_back).setOnClickListener(this);
        restoreButton = findViewById(R.id.restore_setting);
        restoreButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Removes pending online checks, so none of them runs or calls finish after the activity
        // is destroyed.
        if (null != restoreHandler) {
            restoreHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
