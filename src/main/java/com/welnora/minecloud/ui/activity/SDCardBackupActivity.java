/*
 * Lets the user back up the device's SD card to a directory on the device, and wipe the card,
 * based on a cached QueryResponse that describes the card. The response either arrives in the
 * launch intent or is fetched by queryDevice. That fetch runs on each resume and again 3 seconds
 * after any connectivity broadcast, but a request is sent only while no response is held.
 * startBackup and startWipe both read the cached response and refuse to run without network. Both
 * close the screen when the device reports the card as gone, and startBackup also passes through
 * checkSpace before sending the start request.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.device.protocol.tfmgr.DevDeleteRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevStartRequest;
import com.welnora.minecloud.device.protocol.tfmgr.TfErrorCode;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.OneButtonDialog;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.List;

public class SDCardBackupActivity extends BaseActivity {

    private TextView titleView;

    private View backButton;

    private View backupAllItem;
    private TextView backupAllCaption;

    private View wipeItem;

    /**
     * Card description shared by every action; null means not yet known. Since queryDevice only
     * requests while it is null, a stored response is not requested again, only cleared by a
     * failed query.
     */
    private DevQueryRequest.QueryResponse queryResponse;

    /**
     * Delays the query 3 seconds after each connectivity change instead of querying at once.
     * Repeated broadcasts queue the runnable repeatedly, and onDestroy removes every queued copy.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                AppApplication.getHandler().postDelayed(queryRunnable, 3 * 1000);
            }
        }
    };

    private Runnable queryRunnable = new Runnable() {

        @Override
        public void run() {
            queryDevice();
        }
    };

    /**
     * Sends nothing and gives no feedback when the network is down or a response is already
     * cached. Otherwise the result arrives asynchronously and either stores the response or clears
     * it and reports the error.
     */
    private void queryDevice() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            if (queryResponse == null) {
                DevQueryRequest.QueryCallback cb = new DevQueryRequest.QueryCallback() {

                    @Override
                    public void onResult(int errcode, String msg, DevQueryRequest.QueryResponse response) {
                        if (errcode == TfErrorCode.ECODE_OK.getCode() && response != null) {
                            queryResponse = response;
                        } else {
                            queryResponse = null;
                            // ECODE_FAIL is taken as the card having been removed, so the screen
                            // closes. Any other error only shows the device's message and leaves
                            // the screen open with no cached response.
                            if (errcode == TfErrorCode.ECODE_FAIL.getCode()) {
                                ToastUtil2.show(R.string.sdcard_pulled);
                                finish();
                            } else {
                                ToastUtil2.show(msg);
                            }
                        }
                    }
                };
                DevQueryRequest.request(cb);
            }
        }
    }

    public static void launch(Context context) {
        launch(context, null);
    }

    /**
     * Refuses to open the screen when no device is current. A non-null response travels as the
     * "response" extra and is restored in onCreate, which lets the caller skip the first query.
     */
    public static void launch(Context context, DevQueryRequest.QueryResponse response) {
        ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
        if (dev == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent it = new Intent(context, SDCardBackupActivity.class);
            it.putExtra("response", response);
            context.startActivity(it);
        }
    }

    /**
     * Returns true when the backup must not proceed, and false only when there is enough room. The
     * target is the first partition, in list order, whose path is a prefix of the default
     * directory. It passes only if its usable bytes minus the reserve are strictly greater than
     * neededSize. Example: 1073741824 usable minus 209715200 leaves 864026624, so a 524288000-byte
     * backup passes, while one of exactly 864026624 bytes fails. If no partition matches, no
     * message is set, no dialog appears and true is still returned.
     */
    private boolean checkSpace(ZQBDevice dev, long neededSize) {
        boolean beyondSpace = true;
        String message = "";
        List<DiskPartition> list = dev.getPartitions();
        if (list == null || list.isEmpty()) {
            message = getString(R.string.sdcard_backup_partition_error);
        } else {
            String dst = dev.getDefaultDir(6);
            if (TextUtils.isEmpty(dst)) {
                message = getString(R.string.sdcard_backup_dst_not_found);
            } else {
                for (DiskPartition widget : list) {
                    if (dst.startsWith(widget.getPath())) {
                        // 209715200 bytes (200 MB) are kept free on the target partition
                        if (widget.getCanUse() - 209715200L > neededSize) {
                            beyondSpace = false;
                        } else {
                            // The reported requirement includes the reserve, so the user sees the
                            // backup size plus the reserve next to the partition's usable space.
                            String need = FileSizeUtil.formatSize(neededSize + 209715200L, 1);
                            String can = FileSizeUtil.formatSize(widget.getCanUse(), 1);
                            message = getString(R.string.sdcard_backup_not_enough_space_message, need, can);
                        }
                        break;
                    }
                }
            }
        }
        // One dialog serves all three failures: no partition list, no destination directory, or
        // too little space. Its button only dismisses it.
        if (!TextUtils.isEmpty(message)) {
            OneButtonDialog dialog = new OneButtonDialog(activity);
            dialog.setMessage(message);
            dialog.setButtonText(getString(R.string.sdcard_backup_not_enough_space_ok));
            dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        return beyondSpace;
    }

    /**
     * Checks run in this order: network, cached response, current device, non-empty card (cnt 0
     * stops here), then free space. Only when all pass is the start request sent, with the card
     * path from the response and the device's default directory as destination.
     */
    private void startBackup() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_pulled);
                finish();
            } else {
                final ZQBDevice dev = DeviceManager.getInstance().getCurrentDevice();
                if (dev == null) {
                    ToastUtil2.show(R.string.no_device_found);
                } else if (queryResponse.cnt == 0) {
                    ToastUtil2.show(R.string.sdcard_empty);
                } else if (!checkSpace(dev, queryResponse.size)) {
                    String dst = dev.getDefaultDir(6);
                    if (TextUtils.isEmpty(dst)) {
                        ToastUtil2.show(R.string.sdcard_backup_dst_not_found);
                    } else {
                        activity.showLoadingDialog(null, true);
                        DevStartRequest.StartCallback cb = new DevStartRequest.StartCallback() {

                            @Override
                            public void onResult(int errcode, String msg) {
                                // The loading dialog is dismissed before branching, so it closes
                                // on every outcome.
                                activity.dismissLoadingDialog();
                                if (errcode == TfErrorCode.ECODE_OK.getCode()) {
                                    ToastUtil2.show(R.string.sdcard_backup_started);
                                } else if (errcode == TfErrorCode.ECODE_INVALIDPARA.getCode()) {
                                    ToastUtil2.show(R.string.sdcard_pulled);
                                    finish();
                                } else {
                                    ToastUtil2.show(msg);
                                }
                            }
                        };
                        DevStartRequest.request(queryResponse.path, dst, null, cb);
                    }
                }
            }
        } else {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
        }
    }

    /**
     * Fills the caption template with the destination text; onCreate passes a fixed path here, not
     * the value from getDefaultDir.
     */
    private void setBackupCaption(String dst) {
        backupAllCaption.setText(getString(R.string.sdcard_backup_all_caption, dst));
    }

    /**
     * Behaviour depends on write_enable in the cached response: 0 asks for confirmation before
     * deleting, 1 shows the read-only message, and any other value does nothing. As in
     * startBackup, a missing response closes the screen and a missing network only shows a toast.
     */
    private void startWipe() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            if (queryResponse == null) {
                ToastUtil2.show(R.string.sdcard_pulled);
                finish();
            } else {
                if (queryResponse.write_enable == 0) {
                    final ConfirmDialog2 dialog =  new ConfirmDialog2(activity);
                    dialog.setMessage(R.string.sdcard_wipe_confirm_message);
                    dialog.setLeftButtonText(R.string.sdcard_wipe_confirm_no);
                    dialog.setLeftClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButtonText(R.string.sdcard_wipe_confirm_yes);
                    // Only this button sends the delete request. The confirmation is dismissed
                    // first, so the loading dialog is the only one visible while the request runs.
                    dialog.setRightClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog.dismiss();
                            activity.showLoadingDialog(null, true);
                            DevDeleteRequest.DeleteCallback cb = new DevDeleteRequest.DeleteCallback() {

                                @Override
                                public void onResult(int errcode, String msg) {
                                    activity.dismissLoadingDialog();
                                    if (errcode == TfErrorCode.ECODE_OK.getCode()) {
                                        OneButtonDialog dialog = new OneButtonDialog(activity);
                                        dialog.setMessage(getString(R.string.sdcard_wiped_message));
                                        dialog.setButtonText(getString(R.string.sdcard_wiped_ok));
                                        dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                arg0.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    } else if (errcode == TfErrorCode.ECODE_NOAUTH.getCode()) {
                                        ToastUtil2.show(R.string.sdcard_pulled);
                                        finish();
                                    } else {
                                        ToastUtil2.show(msg);
                                    }
                                }
                            };
                            DevDeleteRequest.request(cb);
                        }
                    });
                    dialog.show();
                } else if (queryResponse.write_enable == 1) {
                    OneButtonDialog dialog = new OneButtonDialog(activity);
                    dialog.setMessage(getString(R.string.sdcard_read_only_message));
                    dialog.setButtonText(getString(R.string.sdcard_read_only_ok));
                    dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    dialog.show();
                }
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
                startWipe();
                break;
            default:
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

        backupAllCaption = ButterKnife.findById(this, R.id.sdcard_backup_all_item_tv_caption);
        setBackupCaption("onecloud/sdbackup");

        // Restores the response given to launch, or null if none was given. This runs before the
        // first onResume, so a supplied response suppresses the initial query.
        queryResponse = (DevQueryRequest.QueryResponse) getIntent().getSerializableExtra("response");

        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole lifetime, not only while it is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Queued delayed queries are dropped before the receiver goes, so none fires after the
        // activity is destroyed.
        AppApplication.getHandler().removeCallbacks(queryRunnable);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, but sends nothing once a response is cached.
        queryDevice();
    }
}
