/*
 * Lets the user back up or wipe the SD card in the current device. Card state is kept in a query
 * response, which either comes in the start intent or is fetched on resume and three seconds after
 * each connectivity broadcast. A null response is read as the card having been pulled. Backup
 * first checks the network, the device, the card contents and the free space on the destination
 * partition, then asks the device to copy the card's path into the directory from
 * getDefaultDir(6). Wipe asks for confirmation and deletes only when the card reports write_enable
 * 0, and shows a read-only notice when it reports 1.
 */
package com.welnora.minecloud.ui.devmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.tfmgr.DevDeleteRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevStartRequest;
import com.welnora.minecloud.device.protocol.tfmgr.ErrorCode;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

import java.util.Iterator;
import java.util.List;

public class SDCardBackupActivity extends BaseActivity {

    public static void start(Context context) {
        // No response is passed here, so onCreate reads null and the query in onResume fills it
        // in.
        SDCardBackupActivity.start(context, null);
    }

    /**
     * Without a current device the screen is not opened and only a toast is shown. The response
     * travels as a Serializable extra under the key "response".
     */
    public static void start(Context context, DevQueryRequest.QueryResponse response) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, SDCardBackupActivity.class);
            intent.putExtra("response", response);
            context.startActivity(intent);
        }
    }

    private View backButton;
    private TextView titleView;

    private View backupAllItem;
    private TextView backupAllCaptionView;

    private View wipeItem;

    /**
     * A null value means no card state is known. queryCardState fetches it only while it is null,
     * and startBackup and wipeSdCard finish the activity when it is null.
     */
    private DevQueryRequest.QueryResponse queryResponse;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Each connectivity broadcast queues another refresh three seconds later.
                // queryCardState does nothing once a response is cached.
                AppApplication.getMainHandler().postDelayed(refreshTask, 3000);
            }
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            queryCardState();
        }
    };

    /**
     * Returns true when the backup should not be started.
     */
    private boolean checkBackupSpace(ZQBDevice current, long totalSize) {
        // Starts as true, so every path that does not find a matching partition refuses the
        // backup.
        boolean shouldAlert = true;
        String msg = "";

        // Find out the corresponding disk partition, and then compare the available space.

        // 1. Try to get device-defined destination directory.
        // 2. Find out the partition from that directory.
        // 3. Check if the size of that partition is enough.

        List<DiskPartition> usablePartitions = PartitionManager.getInstance().getUsablePartitions();

        // A missing device, a null partition list or an empty partition list gets the partition
        // error dialog.
        if (current == null || usablePartitions == null || usablePartitions.isEmpty()) {
            msg = getString(R.string.sdcard_backup_partition_error);
        } else {
            String dstPathPrefix = current.getDefaultDir(6);
            if (TextUtils.isEmpty(dstPathPrefix)) {
                msg = getString(R.string.sdcard_backup_dst_not_found);
            } else {
                // The first partition whose path is a prefix of the destination decides the
                // result. If none matches, msg stays empty and shouldAlert stays true, so the
                // backup is refused without a dialog.
                for (DiskPartition dp : usablePartitions) {
                    if (dstPathPrefix.startsWith(dp.getPath())) {
                        // 这里要留出备份以外的空间 (200 MB)
                        shouldAlert = dp.getCanUse() - 209715200L <= totalSize;
                        if (!shouldAlert) {
                            msg = "";
                        } else {
                            // The dialog shows the size needed including the reserve, next to the
                            // space the partition can use.
                            msg = getString(R.string.sdcard_backup_not_enough_space_message,
                                    StorageInfo.formatSizeWithPrecision(totalSize + 209715200L, 1),
                                    StorageInfo.formatSizeWithPrecision(dp.getCanUse(), 1));
                        }
                        break;
                    }
                }
            }
        }

        // A dialog appears only when one of the branches above set a message, either an error or a
        // shortfall.
        if (!TextUtils.isEmpty(msg)) {
            OneButtonDialog alertDialog = new OneButtonDialog(activity);
            alertDialog.setContent(msg);
            alertDialog.setBottomText(getString(R.string.sdcard_backup_not_enough_space_ok));
            alertDialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return shouldAlert;
    }

    private void showCaption(String path) {
        backupAllCaptionView.setText(getString(R.string.sdcard_backup_all_caption,
                path));
    }

    private void queryCardState() {
        // A query is sent only with an active network and no cached response, so resumes after the
        // first success send nothing.
        if (WirelessUtils.isActiveNetworkConnected(activity)) {
            if (queryResponse == null) {
                DevQueryRequest.query(new DevQueryRequest.QueryCallback() {
                    @Override
                    public void onResult(int result, String error, DevQueryRequest.QueryResponse response) {
                        // A nonzero result or a null response clears the cache. ECODE_FAIL is read
                        // as a pulled card and closes the screen, while any other error only shows
                        // its text.
                        if (result != ErrorCode.ECODE_OK.getCode() || response == null) {
                            queryResponse = null;
                            if (result == ErrorCode.ECODE_FAIL.getCode()) {
                                ToastUtil2.show(R.string.sdcard_pulled);
                                SDCardBackupActivity.this.finish();
                            } else {
                                ToastUtil2.show(error);
                            }
                        } else {
                            queryResponse = response;
                        }
                    }
                });
            }
        }
    }

    private void startBackup() {
        if (WirelessUtils.isActiveNetworkConnected(activity)) {
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_pulled);
                SDCardBackupActivity.this.finish();
                return;
            }

            ZQBDevice current = DeviceManager.getInstance().getCurrentDevice();
            if (current == null) {
                ToastUtil2.show(R.string.no_device_found);
                return;
            }
            // A count of 0 is treated as an empty card, and no request is sent.
            if (queryResponse.cnt == 0) {
                ToastUtil2.show(R.string.sdcard_empty);
                return;
            }

            // checkBackupSpace shows its own dialog when it refuses, so the method just returns
            // here.
            if (checkBackupSpace(current, queryResponse.size)) {
                return;
            }

            // Fetched again here, although checkBackupSpace already needed it to be non-empty to
            // pass.
            String dstPathPrefix = current.getDefaultDir(6);
            if (TextUtils.isEmpty(dstPathPrefix)) {
                ToastUtil2.show(R.string.sdcard_backup_dst_not_found);
                return;
            }

            activity.showLoading(null, true);
            DevStartRequest.startDefault(queryResponse.path, dstPathPrefix, null, new DevStartRequest.StartCallback() {
                @Override
                public void onResult(int result, String error) {
                    activity.dismissLoading();
                    if (result == ErrorCode.ECODE_OK.getCode()) {
                        ToastUtil2.show(R.string.sdcard_backup_started);
                        return;
                    }
                    // ECODE_INVALIDPARA from the start request is read as the card having been
                    // pulled.
                    if (result == ErrorCode.ECODE_INVALIDPARA.getCode()) {
                        ToastUtil2.show(R.string.sdcard_pulled);
                        SDCardBackupActivity.this.finish();
                    } else {
                        ToastUtil2.show(error);
                    }
                }
            });
        } else {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
        }
    }

    private void wipeSdCard() {
        if (WirelessUtils.isActiveNetworkConnected(activity)) {
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_pulled);
                SDCardBackupActivity.this.finish();
                return;
            }

            // write_enable 0 allows a wipe after confirmation, and 1 shows the read-only notice.
            // Any other value does nothing.
            if (queryResponse.write_enable == 0) {
                final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                confirmDialog.setContentRes(R.string.sdcard_wipe_confirm_message);
                confirmDialog.setLeftButtonRes(R.string.sdcard_wipe_confirm_no);
                confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setRightButtonRes(R.string.sdcard_wipe_confirm_yes);
                confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                        activity.showLoading(null, true);
                        DevDeleteRequest.delete(new DevDeleteRequest.DeleteCallback() {
                            @Override
                            public void onResult(int result, String error) {
                                activity.dismissLoading();
                                if (result == ErrorCode.ECODE_OK.getCode()) {
                                    final OneButtonDialog oneButtonDialog = new OneButtonDialog(activity);
                                    oneButtonDialog.setContent(getString(R.string.sdcard_wiped_message));
                                    oneButtonDialog.setBottomText(getString(R.string.sdcard_wiped_ok));
                                    oneButtonDialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    oneButtonDialog.show();
                                } else if (result == ErrorCode.ECODE_NOAUTH.getCode()) {
                                    ToastUtil2.show(R.string.sdcard_pulled);
                                    SDCardBackupActivity.this.finish();
                                } else {
                                    ToastUtil2.show(error);
                                }
                            }
                        });
                    }
                });
                confirmDialog.show();
            } else if (queryResponse.write_enable == 1) {
                // Show the popup dialog to notify that the SDCard is read only.
                OneButtonDialog oneButtonDialog = new OneButtonDialog(activity);
                oneButtonDialog.setContent(getString(R.string.sdcard_read_only_message));
                oneButtonDialog.setBottomText(getString(R.string.sdcard_read_only_ok));
                oneButtonDialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                oneButtonDialog.show();
            }
        } else {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.sdcard_backup_all_item:
                startBackup();
                break;
            case R.id.sdcard_backup_wipe_item:
                wipeSdCard();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_backup);

        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);
        titleView = ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.sdcard_backup_activity_title);

        backupAllItem = ButterKnife.findById(this, R.id.sdcard_backup_all_item);
        backupAllItem.setOnClickListener(this);

        wipeItem = ButterKnife.findById(this, R.id.sdcard_backup_wipe_item);
        wipeItem.setOnClickListener(this);

        backupAllCaptionView = ButterKnife.findById(this, R.id.sdcard_backup_all_item_tv_caption);
        // The caption is filled with a fixed path string and does not use the destination from
        // getDefaultDir(6).
        showCaption("onecloud/sdbackup");

        // Null when opened through start; onResume then queries.
        queryResponse = (DevQueryRequest.QueryResponse) getIntent().getSerializableExtra("response");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver registered here is unregistered in onDestroy, so the two calls must stay
        // paired.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Drops any refresh still queued on the shared main handler, so queryCardState does not
        // run after destroy.
        AppApplication.getMainHandler().removeCallbacks(refreshTask);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume but only queries while queryResponse is null.
        queryCardState();
    }
}
