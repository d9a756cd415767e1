/*
 * Lets the user pick files and folders on the current device for a cloud backup, asks the device
 * for their combined size after each change, and then starts an upload task. The path selector
 * fragment reports list reloads, clicks and selection changes through a listener; each selection
 * change updates selectedPaths and calls countFileSize, whose callback sets isCountingSize,
 * isSizeReady and selectedTotalSize. Those three values decide whether the done button is enabled
 * and what a click on it does. A handler shows a waiting hint when a size request takes over a
 * second, and after a CloudStorageEntry event it opens the task list 1.5 seconds later and closes
 * this screen.
 */
package com.welnora.minecloud.ui.cstorage.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.fmgr.GetFileSizeRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageErrorCode;
import com.welnora.minecloud.net.cloudstorage.CreateUploadTaskRequest;
import com.welnora.minecloud.net.cloudstorage.UploadInfo;
import com.welnora.minecloud.net.cloudstorage.api.CloudStorageEntry;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageTaskListActivity;
import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorFragment;
import com.welnora.minecloud.ui.cstorage.pathselector.PathSelectorListener;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class BackupPathChoiceActivity extends BaseActivity {
    private PathSelectorFragment pathSelectorFragment;
    private TextView doneButton;
    private TextView selectedInfoView;
    private ProgressBar progressBar;

    /**
     * Total from the last successful size reply, shown through
     * StorageInfo.formatSizeWithPrecision; failures and resets set it back to 0.
     */
    private long selectedTotalSize;
    public static final int MSG_COUNT_SIZE = 11;
    public static final int MSG_FINISH_AFTER_TASK = 12;

    /**
     * Set by updateSizeInfo to whether the total is above zero, so it tracks the done button's
     * enabled state; failures and back navigation clear it.
     */
    private boolean hasSelection;
    private static final int MAX_SELECT_COUNT = 20;
    /**
     * isCountingSize is true only while a size request is waiting for its callback; isSizeReady
     * becomes true only after a reply with rtn 0. The done click checks both.
     */
    private boolean isCountingSize;
    private boolean isSizeReady;

    /**
     * Folder entries get PathSelectorFragment.SEPARATOR appended, so a folder and a file with the
     * same path stay distinct strings.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private ActivityHandler handler = new ActivityHandler(BackupPathChoiceActivity.this);

    /**
     * Static and holding the activity only through a WeakReference, so a delayed message does not
     * keep a destroyed activity alive; messages that arrive after collection are dropped by the
     * null check.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<BackupPathChoiceActivity> activityRef;

        private ActivityHandler(BackupPathChoiceActivity backupPathChoiceActivity) {
            activityRef = new WeakReference<>(backupPathChoiceActivity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            BackupPathChoiceActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Runs only when the size request has not answered within one second, because
                    // every callback removes this message first.
                    case MSG_COUNT_SIZE:
                        activity.selectedInfoView.setText(activity.getString(R.string.backup_waiting_count));
                        activity.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MSG_FINISH_AFTER_TASK:
                        CloudStorageTaskListActivity.start(activity);
                        activity.finish();
                        break;
                }
            }
        }
    }

    /**
     * Opens the screen only when DeviceManager has a current device; otherwise a toast is shown
     * and nothing starts.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            context.startActivity(new Intent(context, BackupPathChoiceActivity.class));
        }
    }

    /**
     * Sizes the fragment's listPath, not selectedPaths. Each call cancels earlier requests under
     * GetFileSizeRequest.TAG and restarts the one-second hint timer, so at most one hint message
     * is pending.
     */
    private void countFileSize(List<String> listPath) {
        isCountingSize = true;
        isSizeReady = false;
        OkGo.getInstance().cancelTag(GetFileSizeRequest.TAG);
        handler.removeMessages(MSG_COUNT_SIZE);
        handler.sendEmptyMessageDelayed(MSG_COUNT_SIZE, 1000L);
        GetFileSizeRequest.getFileSize(listPath, new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int errorCode, String msg, Response response) {
                XLLog.g(GetFileSizeRequest.TAG, "doHttpError, errorCode = " + errorCode + ", msg = " + msg);
                isCountingSize = false;
                isSizeReady = false;
                handler.removeMessages(MSG_COUNT_SIZE);
                selectedTotalSize = 0;
                hasSelection = false;
                doneButton.setEnabled(hasSelection);
                selectedInfoView.setText(R.string.count_file_size_fail);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                // Exceptions are routed into onRequestFailed with the terminal error code, so both
                // paths reset state the same way.
                onRequestFailed(CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode(), e.toString() + "-->" + msg, null);
            }

            @Override
            public void onResult(String doSuccess) {
                XLLog.d(GetFileSizeRequest.TAG, "getFileSize, doSuccess = " + doSuccess);
                handler.removeMessages(MSG_COUNT_SIZE);
                isCountingSize = false;
                progressBar.setVisibility(View.GONE);
                try {
                    // A non-zero rtn, a parse error or a null parse result all end in
                    // onRequestFailed. Example: rtn 0 with mTotalSize 0 sets isSizeReady, but
                    // updateSizeInfo leaves done disabled because the total is not above zero.
                    GetFileSizeRequest.MyResponse response = new Gson().fromJson(doSuccess, GetFileSizeRequest.MyResponse.class);
                    if (response.rtn == 0) {
                        isSizeReady = true;
                        selectedTotalSize = response.mTotalSize;
                        updateSizeInfo();
                    } else {
                        onRequestFailed(response.rtn, "doSuccess: get files size fail", null);
                    }
                } catch (Exception e) {
                    onRequestFailed(CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode(), e.toString(), null);
                }
            }
        });
    }

    private void initView() {
        ButterKnife.findById(this, R.id.btn_back).setOnClickListener(this);
        ((TextView) ButterKnife.findById(this, R.id.tv_title)).setText(R.string.backup_select_file);

        selectedInfoView = (TextView) ButterKnife.findById(this, R.id.text_selected_info);
        progressBar = (ProgressBar) ButterKnife.findById(this, R.id.progress_bar);
        doneButton = (TextView) ButterKnife.findById(this, R.id.btn_done);
        doneButton.setOnClickListener(this);
    }

    /**
     * The fragment hides disks and partitions and starts with selection disabled; the cap of 20 is
     * applied by the fragment, which reports going past it through isOverLimit.
     */
    private void initPathSelector() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        pathSelectorFragment = new PathSelectorFragment();
        pathSelectorFragment.setShowDisks(false);
        pathSelectorFragment.setShowPartitions(false);
        pathSelectorFragment.setSelectionEnabled(false);
        pathSelectorFragment.setMaxSelectCount(MAX_SELECT_COUNT);
        fragmentTransaction.replace(R.id.layout_path_selector, pathSelectorFragment);
        fragmentTransaction.commit();

        pathSelectorFragment.setPathSelectorListener(new PathSelectorListener() {
            @Override
            public void onPathListChanged(int state, List<AdapterItem> itemList) {
                ButterKnife.findById(activity, R.id.bottom_layout).setVisibility(View.VISIBLE);
                // state 2: the list was requested again, so the selection is dropped
                if (state == 2) {
                    if (hasSelection) {
                        resetSelectedSize();
                    }
                    selectedPaths.clear();
                    isCountingSize = false;
                    isSizeReady = false;
                    OkGo.getInstance().cancelTag(GetFileSizeRequest.TAG);
                    handler.removeMessages(MSG_COUNT_SIZE);
                }
            }

            @Override
            public void onItemClick(AdapterItem item, View view, int position) {
                // Only file rows toggle on a row tap; the new state is the inverse of the row
                // checkbox and is applied through the fragment.
                if (item.type == AdapterItem.TYPE_FILE) {
                    CheckBox checkBox = (CheckBox) view
                            .findViewById(R.id.cb_select_file);
                    pathSelectorFragment.setItemChecked(item,
                            !checkBox.isChecked());
                }
            }

            @Override
            public void onItemAction(AdapterItem selectItem, List<String> listPath, boolean isSelect, boolean isOverLimit) {
                if (selectItem.type == AdapterItem.TYPE_DISK) {
                    return;
                }
                if (isOverLimit) {
                    String tips = getString(R.string.count_file_limit, MAX_SELECT_COUNT);
                    ToastUtil2.show(tips);
                    return;
                }
                String path;
                if (selectItem.type == AdapterItem.TYPE_FILE) {
                    // 选中单个文件
                    path = selectItem.path;
                } else {
                    // 选中文件夹
                    path = selectItem.path + PathSelectorFragment.SEPARATOR;
                }
                // The contains checks keep selectedPaths free of duplicates when the same item is
                // selected twice, and make deselecting an absent path a no-op.
                if (isSelect) {
                    if (!selectedPaths.contains(path)) {
                        selectedPaths.add(path);
                    }
                } else {
                    if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                    }
                }
                countFileSize(listPath);
            }
        });
    }

    /**
     * Shows a zero total and disables done; it does not touch hasSelection, which callers clear
     * themselves where they need to.
     */
    private void resetSelectedSize() {
        selectedTotalSize = 0;
        selectedInfoView.setText(getString(R.string.backup_selected_all_size, StorageInfo.formatSizeWithPrecision(selectedTotalSize, 2)));
        doneButton.setEnabled(false);
    }

    private void updateSizeInfo() {
        selectedInfoView.setText(getString(R.string.backup_selected_all_size, StorageInfo.formatSizeWithPrecision(selectedTotalSize, 2)));
        hasSelection = selectedTotalSize > 0;
        doneButton.setEnabled(hasSelection);
    }

    /**
     * When the fragment consumes back to move up a level, the selection is dropped; only when it
     * does not is the activity closed. Any exception is logged instead of being thrown.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!pathSelectorFragment.handleBackPressed()) {
                super.onBackPressed();
            } else {
                if (hasSelection) {
                    hasSelection = false;
                    resetSelectedSize();
                }
                selectedPaths.clear();
            }
        } catch (Exception e) {
            XLLog.g(TAG, "backup path choice aty exception-->" + e.toString());
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            // A click while counting only shows a wait toast. Once the size is ready, the paths
            // and the total, as a decimal string, go into the shared UploadInfo before
            // CreateUploadTaskRequest.startUpload runs; otherwise a failure toast is shown.
            case R.id.btn_done:
                if (isCountingSize) {
                    ToastUtil2.show(R.string.cs_waitting_task_count_size);
                    return;
                }
                if (isSizeReady) {
                    UploadInfo.getUploadInfo().setSrcPathList(selectedPaths);
                    UploadInfo.getUploadInfo().setTotalSize(String.valueOf(selectedTotalSize));
                    CreateUploadTaskRequest.startUpload(this, 0);
                } else {
                    ToastUtil2.show(getString(R.string.cs_task_fail_tip), R.drawable.icon_toast_cry);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_path_choice);
        // Pairs with the unregister in onDestroy; while registered, onEventMainThread receives
        // CloudStorageEntry events.
        EventBus.getDefault().register(this);
        // The fragment transaction commits asynchronously, so initView assigns the views
        // before listener callbacks use them.
        initPathSelector();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Cancels the size request and both message types so no callback or delayed message
        // touches the views after destroy.
        EventBus.getDefault().unregister(this);
        OkGo.getInstance().cancelTag(GetFileSizeRequest.TAG);
        handler.removeMessages(MSG_COUNT_SIZE);
        handler.removeMessages(MSG_FINISH_AFTER_TASK);
        selectedPaths.clear();
        super.onDestroy();
    }

    /**
     * EventBus calls this method on the main thread for each posted CloudStorageEntry, going by
     * the onEventMainThread naming convention.
     */
    public void onEventMainThread(CloudStorageEntry event) {
        // 根据任务的结果等待1.5s，然后走到任务列表页
        handler.sendEmptyMessageDelayed(MSG_FINISH_AFTER_TASK, 1500L);
    }
}
