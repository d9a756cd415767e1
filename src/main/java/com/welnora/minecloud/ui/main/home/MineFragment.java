/*
 * Shows the account, the current device, disk usage and a column of entries with count badges and
 * red dots, and runs the one-tap SD card backup flow. Refreshes come from several sources:
 * onResume, pull-to-refresh, EventBus events, FeatureManager state callbacks, a local device-name
 * broadcast and connectivity changes. Each source calls some of the update methods below. The SD
 * card query answer is cached in mQueryResponse for the backup click handlers, and
 * mPreLocalTaskNum and mPreRemoteTaskNum remember the last badge values drawn. setupView, run from
 * onViewCreated, binds views and registers the listeners, onDestroyView removes them, and most
 * update methods return early when the fragment is not added.
 */
package com.welnora.minecloud.ui.main.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.functions.Action1;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding.view.RxView;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevStartRequest;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.manager.event.DialogEvent;
import com.welnora.minecloud.manager.event.EmptyReport;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.account.PrizeTypeApi;
import com.welnora.minecloud.net.cloudstorage.CloudStorageInfoRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageInfoResponse;
import com.welnora.minecloud.net.model.TaskListInfo;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.devmgr.devmgr.DeviceManageActivity;
import com.welnora.minecloud.ui.devmgr.mediaset.MultiMediaSettingActivity;
import com.welnora.minecloud.ui.main.setting.SettingActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.upload.autobackup.AutoBackupActivity;
import com.welnora.minecloud.ui.upload.tasklist.TaskListActivity;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.BroadcastUtils;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitStats;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * As a FeatureManager.StateListener it is added in registerReceivers and removed in
 * unregisterReceivers, and each state change only redraws the red dots.
 */
public class MineFragment extends BaseFragment implements FeatureManager.StateListener {

    /**
     * Set once any SD card query has answered, whatever its result. While mQueryResponse is null,
     * onSdCardBackupClick uses it to tell "still checking" apart from "card not found".
     */
    private boolean mDeviceQueried;

    /**
     * Badge counts above this show as "99+". For example, 150 tasks display "99+" and exactly 99
     * displays "99".
     */
    private static final int MAX_BADGE_COUNT = 99;
    private static final String TAG = MineFragment.class.getSimpleName();
    // 会员项
    @BindView(R.id.rl_mine_join_onecloud_plan)
    protected ViewGroup mJoinOneCloudPlayLayout;
    @BindView(R.id.iv_mine_join_onecloud_plan)
    protected ImageView mJoinOneCloudPlayImageView;
    @BindView(R.id.tv_mine_join_onecloud_plan)
    protected TextView mJoinOneCloudPlayTextView;
    @BindView(R.id.rl_mine_my_crystal)
    protected ViewGroup mMyCrystalLayout;
    @BindView(R.id.iv_mine_my_crystal)
    protected ImageView mMyCrystalImageView;
    @BindView(R.id.tv_mine_my_crystal)
    protected TextView mMyCrystalTextView;
    @BindView(R.id.rl_mine_my_coins)
    protected ViewGroup mMyCoinsLayout;
    @BindView(R.id.iv_mine_my_coins)
    protected ImageView mMyCoinsImageView;
    @BindView(R.id.tv_mine_my_coins)
    protected TextView mMyCoinsTextView;
    
    @BindView(R.id.rl_mine_message_center)
    protected ViewGroup mMessageCenterLayout;
    @BindView(R.id.iv_mine_message_center)
    protected ImageView mMessageCenterImageView;
    @BindView(R.id.iv_mine_message_center_dot)
    protected ImageView mMessageCenterDotImageView;
    @BindView(R.id.tv_mine_message_center)
    protected TextView mMessageCenterTextView;
    @BindView(R.id.rl_mine_remote_download)
    protected ViewGroup mRemoteDownloadLayout;
    @BindView(R.id.iv_mine_remote_download)
    protected ImageView mRemoteDownloadImageView;
    @BindView(R.id.tv_mine_remote_download)
    protected TextView mRemoteDownloadTextView;
    @BindView(R.id.tv_mine_remote_download_msg_number)
    protected TextView mRemoteDownloadNumberTextView;
    @BindView(R.id.rl_mine_task_list)
    protected ViewGroup mTaskListLayout;
    @BindView(R.id.iv_mine_task_list)
    protected ImageView mTaskListImageView;
    @BindView(R.id.tv_mine_task_list)
    protected TextView mTaskListTextView;
    @BindView(R.id.tv_mine_task_list_msg_number)
    protected TextView mTaskListNumberTextView;
    @BindView(R.id.rl_mine_multi_media)
    protected ViewGroup mMultiMediaLayout;
    @BindView(R.id.iv_mine_multi_media)
    protected ImageView mMultiMediaImageView;
    @BindView(R.id.tv_mine_multi_media)
    protected TextView mMultiMediaTextView;
    @BindView(R.id.rl_mine_auto_backup)
    protected ViewGroup mAutoBackupLayout;
    @BindView(R.id.iv_mine_auto_backup)
    protected ImageView mAutoBackupImageView;
    @BindView(R.id.tv_mine_auto_backup)
    protected TextView mAutoBackupTextView;
    @BindView(R.id.rl_mine_cloud_storage)
    protected ViewGroup mCloudStorageLayout;
    /**
     * Its visibility is the opposite of the cloud storage red dot. updateCloudStorageStatus shows
     * it when either recent-install check passes, and updateRedDots shows the dot only when
     * neither passes.
     */
    @BindView(R.id.rl_mine_cloud_storage_new)
    protected ViewGroup mCloudStorageNewLayout;
    @BindView(R.id.iv_mine_cloud_storage)
    protected ImageView mCloudStorageImageView;
    @BindView(R.id.iv_mine_cloud_storage_dot)
    protected ImageView mCloudStorageDotImageView;
    @BindView(R.id.tv_mine_cloud_storage)
    protected TextView mCloudStorageTextView;
    @BindView(R.id.tv_mine_cloud_storage_status)
    protected TextView mCloudStorageStatusTextView;
    @BindView(R.id.rl_mine_sdcard_backup)
    protected ViewGroup mSdCardBackupLayout;
    @BindView(R.id.iv_mine_sdcard_backup)
    protected ImageView mSdCardBackupImageView;
    /**
     * Besides being drawn, its tag acts as a flag. onSdCardBackupClick sets it, and from then on a
     * successful query in requestSdCardInfo no longer stores the response under "sdBackUp" or
     * notifies listeners while this view lives.
     */
    @BindView(R.id.iv_sdcard_backup_dot)
    protected ImageView mSdCardBackupDotImageView;
    @BindView(R.id.tv_mine_sdcard_backup)
    protected TextView mSdCardBackupTextView;
    @BindView(R.id.rl_mine_device_info)
    protected ViewGroup mDeviceInfoLayout;
    @BindView(R.id.iv_mine_device)
    protected ImageView mDeviceIconImageView;
    @BindView(R.id.iv_mine_status_icon)
    protected ImageView mDeviceStatusImageView;
    @BindView(R.id.tv_mine_device_name)
    protected TextView mDeviceNameTextView;
    @BindView(R.id.tv_mine_status_text)
    protected TextView mDeviceStatusTextView;
    @BindView(R.id.rl_mine_device_manage)
    protected ViewGroup mDeviceManageLayout;
    @BindView(R.id.iv_mine_device_manage)
    protected ImageView mDeviceManageImageView;
    @BindView(R.id.iv_mine_device_manage_dot)
    protected ImageView mDeviceManageDotImageView;
    @BindView(R.id.tv_mine_device_manage)
    protected TextView mDeviceManageTextView;
    @BindView(R.id.rl_mine_app_settings)
    protected ViewGroup mAppSettingsLayout;
    @BindView(R.id.iv_mine_app_settings)
    protected ImageView mAppSettingsImageView;
    @BindView(R.id.iv_mine_app_settings_dot)
    protected ImageView mAppSettingsDotImageView;
    @BindView(R.id.tv_mine_app_settings)
    protected TextView mAppSettingsTextView;
    @BindView(R.id.rl_mine_help)
    protected ViewGroup mHelpLayout;
    @BindView(R.id.iv_mine_help)
    protected ImageView mHelpImageView;
    @BindView(R.id.iv_mine_help_dot)
    protected ImageView mHelpDotImageView;
    @BindView(R.id.tv_mine_help)
    protected TextView mHelpTextView;
    @BindView(R.id.tv_mine_memory_unused)
    protected TextView mMemoryUnusedTextView;
    @BindView(R.id.tv_mine_memory_total)
    protected TextView mTotalMomeryTextView;
    // 下拉刷新扩展库
    @BindView(R.id.pl_mine)
    protected PtrFrameLayout mPtrFrameLayout;
    @BindView(R.id.tv_mine_account)
    protected TextView mAccountTextView;

    /**
     * Posted 3000 ms after a connectivity broadcast. It queries with notify true, so
     * FeatureManager listeners hear the result. unregisterReceivers removes it, so it cannot run
     * after the view is gone.
     */
    private Runnable mDelayedQueryTask = new Runnable() {
        @Override
        public void run() {
            requestSdCardInfo(true);
        }
    };
    /**
     * Last successful SD card query answer. It is null before the first success and after any
     * failed query. onSdCardBackupClick and startSdCardBackup read it, and its backuped field is
     * set locally once a backup starts.
     */
    private DevQueryRequest.QueryResponse mQueryResponse;
    /**
     * Current and last drawn counts for the task list badge. The badge is only redrawn when the
     * two differ, and updateEntryVisibility resets the last drawn value to 0 when it hides the
     * badge.
     */
    private int mLocalTaskNum;
    private int mPreLocalTaskNum;
    /**
     * Same pair for the remote download badge, fed by TransmitStats.getTaskCount.
     */
    private int mRemoteTaskNum;
    private int mPreRemoteTaskNum;
    /**
     * One receiver serves two registrations: the local broadcast manager for "device_name_changed"
     * and the activity for connectivity changes. Both are undone in unregisterReceivers.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive when the fragment is not attached; they are dropped here
            // because getActivity() is used below.
            if (!isAdded()) {
                XLLog.f(TAG, "Fragment is currently not added to its activity");
                return;
            }
            // The name update is posted to the UI thread because it writes to a TextView.
            if (TextUtils.equals("device_name_changed", intent.getAction())) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateDeviceName();
                    }
                });
            } else if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                AppApplication.getMainHandler().postDelayed(mDelayedQueryTask, 3000);
            }
        }
    };

    /**
     * Takes no arguments; everything the fragment shows is read from singletons at refresh time.
     */
    public static MineFragment newInstance() {
        return new MineFragment();
    }

    /**
     * Binding comes first because every later call writes to the bound views. Receivers are
     * registered last, so no event or broadcast can trigger an update before the initial device
     * name, account and storage values are drawn.
     */
    private void setupView(View view) {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        ButterKnife.bind(this, view);
        // The join entry is not part of onMineItemClick. Its taps go through RxView with
        // throttleFirst, so only the first tap in each 2-second window opens the dialog and the
        // rest are dropped.
        RxView.clicks(mJoinOneCloudPlayLayout).throttleFirst(2, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void t) {
                        openCoinDialog();
                    }
                });
        setupPullToRefresh();
        updateDeviceName();
        updateAccountName();
        updateStorageUsage();
        registerReceivers();
    }

    /**
     * Draws the remote task badge from the cached TransmitStats count. With fromNet true, it also
     * asks TransmitStats to refresh its task list.
     */
    private void updateRemoteTaskNum(boolean fromNet) {
        if(!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }

        XLLog.d(TAG, "updateRemoteTaskNum()... mPreRemoteNum = " + mPreRemoteTaskNum + ", mRemoteTaskNum = " + mRemoteTaskNum);
        // Example: with mPreRemoteTaskNum 0 and a count of 120, the badge shows "99+". A later
        // call with 120 changes nothing, and a call with 0 hides the badge.
        mRemoteTaskNum = TransmitStats.getInstance().getTaskCount();
        if (mPreRemoteTaskNum != mRemoteTaskNum) {
            mPreRemoteTaskNum = mRemoteTaskNum;
            if (mRemoteTaskNum > 0) {
                String show = "";
                if (mRemoteTaskNum > MAX_BADGE_COUNT) {
                    show = MAX_BADGE_COUNT + "+";
                } else {
                    show = String.valueOf(mRemoteTaskNum);
                }

                mRemoteDownloadNumberTextView.setText(show);
                mRemoteDownloadNumberTextView.setVisibility(View.VISIBLE);
            } else {
                mRemoteDownloadNumberTextView.setVisibility(View.GONE);
            }
        }
        if (fromNet) {
            // On success it redraws from the refreshed count with fromNet false, so the callback
            // does not start another refresh. Only a success listener is added, so a failed
            // refresh leaves the badge as drawn from the cached count.
            TransmitStats.getInstance().refreshTasks().addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {
                @Override
                public void onSuccess(TaskListInfo res) {
                    updateRemoteTaskNum(false);
                }
            });
        }
    }

    /**
     * Returns true when the backup must not go on, after showing a one-button dialog that says
     * why. Returns false, with no dialog, when the default directory has room for backupSize
     * bytes. The caller stops on true.
     */
    private boolean checkSdCardBackupSpace(ZQBDevice device, long backupSize) {
        String msg = "";
        // Having no usable partition at all is reported before the device is asked for a
        // destination directory.
        List<DiskPartition> pars = PartitionManager.getInstance().getUsablePartitions();
        if (pars == null || pars.isEmpty()) {
            msg = getString(R.string.sdcard_backup_partition_error);
        } else {
            // startSdCardBackup repeats this getDefaultDir call with the same arguments to get the
            // path once this check passes.
            DefaultPartitionDir defaultPath = device.getDefaultDir(6, false, backupSize);
            if (TextUtils.isEmpty(defaultPath.defaultDir)) {
                msg = getString(R.string.sdcard_backup_dst_not_found);
            } else if (defaultPath.dp.getUserUseableSpace() < backupSize) {
                msg = getString(R.string.sdcard_backup_not_enough_space_message,
                        StorageInfo.formatSizeWithPrecision(209715200L + backupSize, 1),
                        StorageInfo.formatSizeWithPrecision(defaultPath.dp.getCanUse(), 1));
            } else {
                return false;
            }
        }

        if (!TextUtils.isEmpty(msg)) {
            OneButtonDialog dialog = new OneButtonDialog(mActivity);
            dialog.setContent(msg);
            dialog.setBottomText(getString(R.string.sdcard_backup_not_enough_space_ok));
            dialog.setOnBottomClickListener(new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        // Reached only after one of the three error branches has set msg and the dialog has been
        // shown.
        return true;
    }

    /**
     * 请求 SD 卡信息，是否显示红点，是否是只读等
     *
     * @param notify 是否通知监听者
     */
    private void requestSdCardInfo(final boolean notify) {
        // No query is made without an active phone network and a device connection; mQueryResponse
        // and mDeviceQueried then keep their old values.
        if (!WirelessUtils.isActiveNetworkConnected((Context) mActivity) || !UrlConstantsDevice.isAnyConnected()) {
            return;
        }
        // With no cached answer yet, listeners are notified before the query as well as after it.
        if (mQueryResponse == null && notify) {
            FeatureManager.getInstance().notifyListeners();
        }
        DevQueryRequest.query(new DevQueryRequest.QueryCallback() {

            @Override
            public void onResult(int err, String msg, DevQueryRequest.QueryResponse response) {
                if (mActivity == null) {// 页面结束了
                    return;
                }
                mActivity.dismissLoading();
                // Marked before the result is checked, so a failed query also counts as answered.
                mDeviceQueried = true;

                if (err == com.welnora.minecloud.device.protocol.tfmgr.ErrorCode.ECODE_OK.getCode() && response != null) {
                    mQueryResponse = response;
                    // Only queries with notify true publish the result. The pull-to-refresh,
                    // resume and red-dot paths pass false, so they never reach notifyListeners
                    // from here. Once the user taps backup, the dot's tag also stops successful
                    // results from being published.
                    if (mSdCardBackupDotImageView.getTag() == null && notify) {
                        // The response's string form is stored under "sdBackUp". Failed queries
                        // and onSdCardBackupClick store null under the same key.
                        AppConfig.getInstance().putObject("sdBackUp", (Object) mQueryResponse.toString());
                        FeatureManager.getInstance().notifyListeners();
                    }
                } else {
                    mQueryResponse = null;
                    if (notify) {
                        AppConfig.getInstance().putObject("sdBackUp", (Object) null);
                        FeatureManager.getInstance().notifyListeners();
                    }
                }
            }

        });
    }

    /**
     * EventBus, FeatureManager and the local broadcast are registered unconditionally. The
     * connectivity receiver needs the activity and is skipped when mActivity is null.
     */
    private void registerReceivers() {
        EventBus.getDefault().register(this);
        FeatureManager.getInstance().addListener(this);
        BroadcastUtils.getLocalBroadcastManager().registerReceiver(mReceiver,
                new IntentFilter("device_name_changed"));
        if (mActivity != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * The pending delayed query is removed first, so it cannot run once the listeners and views
     * are gone. Each registration made in registerReceivers is undone here, with the same null
     * check on mActivity.
     */
    private void unregisterReceivers() {
        AppApplication.getMainHandler().removeCallbacks(mDelayedQueryTask);
        BroadcastUtils.getLocalBroadcastManager().unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        FeatureManager.getInstance().removeListener(this);
        if (mActivity != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Resets every entry to its base state: all red dots hidden, both count badges hidden, and the
     * three config-driven entries shown or hidden from AppConfig.
     */
    private void updateEntryVisibility() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        // 1. 消除小红点
        mMessageCenterDotImageView.setVisibility(View.GONE);
        mSdCardBackupDotImageView.setVisibility(View.GONE);
        mDeviceManageDotImageView.setVisibility(View.GONE);
        mAppSettingsDotImageView.setVisibility(View.GONE);
        mHelpDotImageView.setVisibility(View.GONE);
        mCloudStorageDotImageView.setVisibility(View.GONE);
        // 2. 显示控件
        mRemoteDownloadLayout.setVisibility(AppConfig.getInstance().getConfigOrDefault().showCloudAddition ? View.VISIBLE : View.GONE);
        mRemoteDownloadNumberTextView.setVisibility(View.GONE);
        // Resetting the last drawn count to 0 together with hiding the badge lets the next count
        // update show it again. Without the reset, an unchanged count of, say, 5 would match the
        // stored 5 and leave the badge hidden.
        mPreRemoteTaskNum = 0;
        mTaskListNumberTextView.setVisibility(View.GONE);
        mPreLocalTaskNum = 0;
        mCloudStorageLayout.setVisibility(AppConfig.getInstance().getConfigOrDefault().showDistributedStorage ? View.VISIBLE : View.GONE);
        mCloudStorageStatusTextView.setVisibility(View.GONE);
        mAutoBackupLayout.setVisibility(AppConfig.getInstance().getConfigOrDefault().showAutoBackup ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a Material-style progress header with 10 dp top padding and wires the refresh handler.
     */
    private void setupPullToRefresh() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        // 添加下拉进度
        final MaterialHeader header = new MaterialHeader(mActivity);
        header.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // The refresh handler runs the same steps as onResume except refreshDeviceStatus, and also
        // refreshes the device list.
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (!isAdded()) {
                    XLLog.f(TAG, "Fragment is currently not added to its activity");
                    return;
                }
                // 更新信息: Entry 配置信息 (红点+事件) / 任务数量
                updateEntryVisibility();
                updateLocalTaskNum();
                refreshRemoteTaskNum();
                updateMemberEntries();
                updateCloudStorageStatus();
                // 小红点
                updateRedDots();
                requestSdCardInfo(false);
                // 刷新设备列表
                DeviceManager.getInstance().refreshDevices();
                // 结束下拉刷新操作动画
                mPtrFrameLayout.refreshComplete();
            }
        });
        // Pinning keeps the content still while the header is pulled down.
        mPtrFrameLayout.setPinContent(true);
    }

    /**
     * 刷新远程下载
     */
    private void refreshRemoteTaskNum() {
        updateRemoteTaskNum(true);
    }

    /**
     * Same badge logic as updateRemoteTaskNum, fed by TransmitStats.countActive and with no
     * network refresh.
     */
    private void updateLocalTaskNum() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        XLLog.e(TAG, "updateLocalTaskNum()... mPreLocalTaskNum = " + mPreLocalTaskNum + ", mLocalTaskNum = " + mLocalTaskNum);
        mLocalTaskNum = TransmitStats.getInstance().countActive();
        if (mPreLocalTaskNum != mLocalTaskNum) {
            mPreLocalTaskNum = mLocalTaskNum;
            if (mLocalTaskNum > 0) {

                String show = "";
                if (mLocalTaskNum > MAX_BADGE_COUNT) {
                    show = MAX_BADGE_COUNT + "+";
                } else {
                    show = String.valueOf(mLocalTaskNum);
                }

                mTaskListNumberTextView.setText(show);
                mTaskListNumberTextView.setVisibility(View.VISIBLE);
            } else {
                mTaskListNumberTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows at most one of the three member entries. With showLinkToken off, all three are hidden.
     * Otherwise the join entry is shown first, and if a device serial is known, the prize type
     * from the server picks the entry.
     */
    private void updateMemberEntries() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        if (!AppConfig.getInstance().getConfigOrDefault().showLinkToken) {
            mJoinOneCloudPlayLayout.setVisibility(View.GONE);
            mMyCrystalLayout.setVisibility(View.GONE);
            mMyCoinsLayout.setVisibility(View.GONE);
        } else {

            mJoinOneCloudPlayLayout.setVisibility(View.VISIBLE);
            mMyCrystalLayout.setVisibility(View.GONE);
            mMyCoinsLayout.setVisibility(View.GONE);

            // An empty serial stops here with the join entry already showing, so no request is
            // made.
            String sn = DeviceManager.getInstance().getDeviceSn();
            if (TextUtils.isEmpty(sn)) {
                return;
            }
            // Example: prizeType 1 shows the crystal entry and 2 shows the coins entry. Any other
            // value, or a failed request, falls back to the join entry.
            PrizeTypeApi.fetchPrizeType(sn, new PrizeTypeApi.PrizeTypeCallback() {


                @Override
                public void onResult(int code, String msg, int prizeType) {
                    if (code == ErrorCode.SUCCEED.getCode()) {
                        switch (prizeType) {
                            case 1://晶石
                                mJoinOneCloudPlayLayout.setVisibility(View.GONE);
                                mMyCrystalLayout.setVisibility(View.VISIBLE);
                                mMyCoinsLayout.setVisibility(View.GONE);
                                break;
                            case 2://微客币
                                mJoinOneCloudPlayLayout.setVisibility(View.GONE);
                                mMyCrystalLayout.setVisibility(View.GONE);
                                mMyCoinsLayout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mJoinOneCloudPlayLayout.setVisibility(View.VISIBLE);
                                mMyCrystalLayout.setVisibility(View.GONE);
                                mMyCoinsLayout.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        mJoinOneCloudPlayLayout.setVisibility(View.VISIBLE);
                        mMyCrystalLayout.setVisibility(View.GONE);
                        mMyCoinsLayout.setVisibility(View.GONE);
                    }
                }
            });

        }


    }

    /**
     * Falls back to the app name when there is no current device.
     */
    private void updateDeviceName() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            String name = DeviceManager.getInstance().getCurrentDevice().getDeviceName();
            mDeviceNameTextView.setText(name);
        } else {
            mDeviceNameTextView.setText(R.string.app_name);
        }
    }


    /**
     * Each dot mirrors one FeatureManager flag. The SD card dot also starts a query with notify
     * false through updateSdCardBackupDot.
     */
    private void updateRedDots() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        if (FeatureManager.hasUpdate()) {
            mAppSettingsDotImageView.setVisibility(View.VISIBLE);
        } else {
            mAppSettingsDotImageView.setVisibility(View.GONE);
        }
        if (FeatureManager.isUploading()) {
            mMessageCenterDotImageView.setVisibility(View.VISIBLE);
        } else {
            mMessageCenterDotImageView.setVisibility(View.GONE);
        }
        if (FeatureManager.hasActiveTasks()) {
            mHelpDotImageView.setVisibility(View.VISIBLE);
        } else {
            mHelpDotImageView.setVisibility(View.GONE);
        }
        if (FeatureManager.isDeviceReady()) {
            mDeviceManageDotImageView.setVisibility(View.VISIBLE);
        } else {
            mDeviceManageDotImageView.setVisibility(View.GONE);
        }
        updateSdCardBackupDot();
        // The cloud storage dot shows only when the entry is enabled and neither recent-install
        // check passes, the opposite of the "new" layout in updateCloudStorageStatus.
        if (FeatureManager.isDistributedStorageShown()) {
            if (!AppConfig.getInstance().isRecentlyInstalled("1.5.0") && !AppConfig.getInstance().isRecentlyInstalled("1.5.1")) {
                mCloudStorageDotImageView.setVisibility(View.VISIBLE);
            } else {
                mCloudStorageDotImageView.setVisibility(View.GONE);
            }
        } else {
            mCloudStorageDotImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the account line when no masked account exists. A phone-number account is shown
     * through the tel_num_login format with its area code; any other account is shown as the
     * masked string alone.
     */
    private void updateAccountName() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        String acc = UserCenter.getInstance().getMaskedAccount();
        if (TextUtils.isEmpty(acc)) {
            mAccountTextView.setVisibility(View.GONE);
        } else {
            if (StringUtil2.isNotPhoneNumber(UserCenter.getInstance().getAccount())) {
                mAccountTextView.setText(acc);
            } else {
                mAccountTextView.setText(String.format(Locale.getDefault(), getString(R.string.tel_num_login), UserCenter.getInstance().getPhoneArea(), acc));
            }
            mAccountTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps device status flags to a text, its color and a status icon. The low four bits choose
     * the case, and bit 0x10 is read only when those bits are 4 or more.
     */
    private void refreshDeviceStatus() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }

        int flags = DeviceManager.getInstance().getDeviceStatusFlags();
        String deviceStatus = "";
        // Example: flags 0x12 has low bits 2 and shows device_offline with no icon, ignoring bit
        // 0x10. Flags 0x14 reaches default with bit 0x10 set and shows device_status_no_disk with
        // the exception icon. Flags 0x04 shows device_online with the dot icon.
        switch (flags & 0xf) {
            case 0:
            case 1:
                deviceStatus = getString(R.string.device_status_no_net);
                mDeviceStatusTextView.setTextColor(getResources().getColor(R.color.white));
                mDeviceStatusImageView.setVisibility(View.VISIBLE);
                mDeviceStatusImageView.setImageResource(R.drawable.icon_status_exception);
                break;
            case 2:
                deviceStatus = getString(R.string.device_offline);
                mDeviceStatusTextView.setTextColor(getResources().getColor(R.color.color_thin_white));
                mDeviceStatusImageView.setVisibility(View.GONE);
                break;
            case 3:
                deviceStatus = getString(R.string.device_not_conn);
                mDeviceStatusTextView.setTextColor(getResources().getColor(R.color.color_thin_white));
                mDeviceStatusImageView.setVisibility(View.GONE);
                break;
            default:
                boolean stopService = (flags & 0x10) != 0;
                if (!stopService) {
                    deviceStatus = getString(R.string.device_online);
                    mDeviceStatusTextView.setTextColor(getResources().getColor(R.color.white));
                    mDeviceStatusImageView.setVisibility(View.VISIBLE);
                    mDeviceStatusImageView.setImageResource(R.drawable.icon_status_dot);
                } else {
                    deviceStatus = getString(R.string.device_status_no_disk);
                    mDeviceStatusTextView.setTextColor(getResources().getColor(R.color.white));
                    mDeviceStatusImageView.setVisibility(View.VISIBLE);
                    mDeviceStatusImageView.setImageResource(R.drawable.icon_status_exception);
                }
                break;
        }

        mDeviceStatusTextView.setText(deviceStatus);
    }

    /**
     * 更新存储空间
     */
    private void updateStorageUsage() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        final long userUseableSpace = PartitionManager.getInstance().getAvailableSpace(false);
        final long total = PartitionManager.getInstance().getTotalCapacity();
        // A total of 0 hides both lines with INVISIBLE, which keeps their layout space.
        if (total == 0) {
            mMemoryUnusedTextView.setVisibility(View.INVISIBLE);
            mTotalMomeryTextView.setVisibility(View.INVISIBLE);
            return;
        }

        mMemoryUnusedTextView.setVisibility(View.VISIBLE);
        // Free space under 209715200 bytes (200 MiB) is drawn in red. For example, 150 MiB free
        // turns red and 300 MiB stays white; both values are shown with two-digit precision.
        if (userUseableSpace < 209715200L) {
            mMemoryUnusedTextView.setTextColor(ContextCompat.getColor(AppApplication.getInstance(), R.color.red));
        } else {
            mMemoryUnusedTextView.setTextColor(ContextCompat.getColor(AppApplication.getInstance(), R.color.white));
        }
        mMemoryUnusedTextView.setText(String.format(AppApplication.getInstance().getString(R.string.main_frag_setting_my_disk_room_unused),
                StorageInfo.formatSizeWithPrecision(userUseableSpace, 2)));
        mTotalMomeryTextView.setVisibility(View.VISIBLE);
        mTotalMomeryTextView.setText(String.format(AppApplication.getInstance().getString(R.string.main_frag_setting_my_disk_room_total),
                StorageInfo.formatSizeWithPrecision(total, 2)));
    }

    /**
     * Shows the cloud storage entry according to config and fills its status text from a server
     * request. A null response leaves the text as it was, and a failed request hides it.
     */
    private void updateCloudStorageStatus() {
        if (!AppConfig.getInstance().getConfigOrDefault().showDistributedStorage) {
            mCloudStorageLayout.setVisibility(View.GONE);
        } else {
            mCloudStorageLayout.setVisibility(View.VISIBLE);
            mCloudStorageNewLayout.setVisibility(AppConfig.getInstance().isRecentlyInstalled("1.5.0") || AppConfig.getInstance().isRecentlyInstalled("1.5.1") ? View.VISIBLE : View.GONE);
            CloudStorageInfoRequest.fetchInfo(new RequestCallbacks.SuccessCallback<CloudStorageInfoResponse>() {
                @Override
                public void onSuccess(CloudStorageInfoResponse response) {
                    if (!isAdded()) {
                        return;
                    }
                    if (response != null) {
                        // Status values are checked in order, and only when none of 0, 4, 5 or 6
                        // matches does the sum trial_remain + remain decide. Example: 10 and 3
                        // give 13, which is at most 15, so to_be_renewed shows; 20 and 0 give 20,
                        // so activated shows.
                        if (response.status == 0 || response.status == 5) {
                            // 未开通
                            mCloudStorageStatusTextView.setVisibility(View.VISIBLE);
                            mCloudStorageStatusTextView.setText(R.string.mine_cloud_storage_status_nonactivated);
                            return;
                        }
                        if (response.status == 6) {
                            // 未开通
                            mCloudStorageStatusTextView.setVisibility(View.VISIBLE);
                            mCloudStorageStatusTextView.setText(R.string.mine_cloud_storage_status_nonactivated);
                            return;
                        }
                        if (response.status == 4) {
                            // 已过期
                            mCloudStorageStatusTextView.setVisibility(View.VISIBLE);
                            mCloudStorageStatusTextView.setText(R.string.mine_cloud_storage_status_expired);
                            return;
                        }
                        if (response.trial_remain + response.remain > 15) {
                            // 已开通
                            mCloudStorageStatusTextView.setVisibility(View.VISIBLE);
                            mCloudStorageStatusTextView.setText(R.string.mine_cloud_storage_status_activated);
                            return;
                        }
                        if (response.trial_remain + response.remain <= 15) {
                            // 待续费
                            mCloudStorageStatusTextView.setVisibility(View.VISIBLE);
                            mCloudStorageStatusTextView.setText(R.string.mine_cloud_storage_status_to_be_renewed);
                            return;
                        }
                        mCloudStorageStatusTextView.setVisibility(View.GONE);
                    }
                }
            }, new RequestCallbacks.FailureCallback<CloudStorageInfoResponse>() {
                @Override
                public void onFailure(@Nullable CloudStorageInfoResponse response, RequestException ex) {
                    if (isAdded()) {
                        mCloudStorageStatusTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The query runs with notify false and answers later, so the dot set here comes from
     * FeatureManager's current state, not from this query.
     */
    private void updateSdCardBackupDot() {
        requestSdCardInfo(false);
        if (FeatureManager.isSdBackupActive()) {
            mSdCardBackupDotImageView.setVisibility(View.VISIBLE);
        } else {
            mSdCardBackupDotImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in this order: network, cached query answer, current device, non-empty card, free
     * space, then destination directory. The first failure shows a toast or dialog and stops. Only
     * after all of them pass is the confirm dialog built.
     */
    private void startSdCardBackup() {
        if (!WirelessUtils.isActiveNetworkConnected((Context) mActivity)) {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
            return;
        }

        if (mQueryResponse == null) {
            ToastUtil2.show(R.string.sdcard_pulled);
            return;
        }

        final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        // A cached answer with cnt 0 gets the sdcard_empty toast instead of a backup.
        if (mQueryResponse.cnt == 0) {
            ToastUtil2.show(R.string.sdcard_empty);
            return;
        }

        boolean hasNoSpace = checkSdCardBackupSpace(device, mQueryResponse.size);
        if (hasNoSpace) {
            return;
        }

        final String defaultPath = device.getDefaultDir(6, false, mQueryResponse.size).defaultDir;
        if (TextUtils.isEmpty(defaultPath)) {
            ToastUtil2.show(R.string.sdcard_backup_dst_not_found);
            return;
        }

        // The dialog's content text and its parent are hidden, leaving only the checkbox,
        // relabeled as the wipe option, and the two buttons. The checkbox's top padding is set to
        // -3 dp.
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(mActivity);
        ((View) confirmDialog.getContentView().getParent()).setVisibility(View.GONE);
        confirmDialog.getContentView().setVisibility(View.GONE);
        confirmDialog.getDeleteCheckBox().setText(R.string.sdcard_backup_dialog_wipe_message);
        confirmDialog.getDeleteCheckBox().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        confirmDialog.getDeleteCheckBox().setGravity(Gravity.TOP);
        confirmDialog.getDeleteCheckBox().setButtonDrawable(R.drawable.checkbox_selector);
        confirmDialog.getDeleteCheckBox().setPadding(confirmDialog.getDeleteCheckBox().getPaddingLeft(), -ScreenUtils2.dpToPx(3), confirmDialog.getDeleteCheckBox().getPaddingRight(), confirmDialog.getDeleteCheckBox().getPaddingBottom());
        // Margins are changed on the existing LayoutParams object, which must be a
        // LinearLayout.LayoutParams or the cast throws. They take effect when the dialog is shown
        // below.
        LinearLayout.LayoutParams checkBoxParams = (LinearLayout.LayoutParams) confirmDialog.getDeleteCheckBox().getLayoutParams();
        checkBoxParams.setMargins(ScreenUtils2.dpToPx(30), ScreenUtils2.dpToPx(30), ScreenUtils2.dpToPx(30), ScreenUtils2.dpToPx(26));
        confirmDialog.setLeftButtonRes(R.string.sdcard_backup_dialog_no);
        confirmDialog.setRightButtonRes(R.string.sdcard_backup_dialog_yes);
        confirmDialog.setDeleteCheckVisible(true);
        confirmDialog.setLeftButtonListener(new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setRightButtonListener(new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mQueryResponse is checked again because a query that failed after the dialog
                // opened will have cleared it.
                confirmDialog.dismiss();
                if (mQueryResponse == null) {
                    ToastUtil2.show(ResourceUtils.getString(R.string.mine_sdcard_not_found), R.drawable.icon_toast_cry);
                    return;
                }
                if (mActivity != null) {
                    mActivity.showLoading(null, true);
                    // Sends the card path from the cached answer, the destination directory found
                    // before the dialog opened, and the checkbox state read at tap time.
                    DevStartRequest.start(mQueryResponse.path, defaultPath, confirmDialog.isChecked(), null, new DevStartRequest.StartCallback() {

                        @Override
                        public void onResult(int err, String msg) {
                            if (mActivity == null) {
                                return;
                            }
                            mActivity.dismissLoading();

                            if (err == com.welnora.minecloud.device.protocol.tfmgr.ErrorCode.ECODE_OK.getCode()) {
                                // Locale.ENGLISH keeps the stored timestamp in ASCII digits
                                // whatever the device locale.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                String dateString = formatter.format(new Date());
                                AppConfig.getInstance().putString2("prefs_backup_sdcard_done", dateString);
                                Toast.makeText(mActivity, R.string.sdcard_backup_started, Toast.LENGTH_SHORT).show();
                                // Marking the cached response as backed up makes the next tap take
                                // the "already backed up" branch without a new query. A query
                                // that failed meanwhile has cleared it, so it may be null here.
                                if (mQueryResponse != null) {
                                    mQueryResponse.backuped = 1;
                                }
                                // With the wipe box checked, write_enable 0 gets a short toast and
                                // 1 gets a one-button dialog with the read-only message. Any other
                                // value shows nothing extra.
                                if (confirmDialog.isChecked() && mQueryResponse != null) {
                                    if (mQueryResponse.write_enable == 0) {
                                        Toast.makeText(mActivity, R.string.sdcard_backup_toast_wipe_message, Toast.LENGTH_SHORT).show();
                                    } else if (mQueryResponse.write_enable == 1) {
                                        final OneButtonDialog dialog = new OneButtonDialog(mActivity);
                                        dialog.setContent(getString(R.string.sdcard_backup_dialog_read_only_message));
                                        dialog.setBottomText(getString(R.string.sdcard_read_only_ok));
                                        dialog.setOnBottomClickListener(new android.content.DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                            } else if (err == com.welnora.minecloud.device.protocol.tfmgr.ErrorCode.ECODE_INVALIDPARA.getCode()) {
                                ToastUtil2.show(R.string.sdcard_pulled);
                            } else {
                                ToastUtil2.show(msg);
                            }
                        }

                    });
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * The join entry opens a guide dialog rather than a page. The tap is reported under the same
     * event as the coins page.
     */
    private void openCoinDialog() {
        StatManager.reportEvent(ReportEvent.CLICK_WKCOIN.path);
        BeginnerGuideManager.showSignalTipsDialog(mActivity);
    }

    private void openMyCoinsPage() {
        StatManager.reportEvent(ReportEvent.CLICK_WKCOIN.path);
        // The title goes in as a query parameter. It is joined with "&" here, in openCrystalPage
        // and in openHelpPage, but with "?" in openMessageCenter.
        WebViewActivity.start(mActivity, ApiEndpoints.WKB_INDEX_URL + "&title=" + getString(R.string.main_frag_setting_my_coins_1));
    }

    private void openCrystalPage() {
        WebViewActivity.start(mActivity, ApiEndpoints.WKJH_INDEX_URL + "&title=" + getString(R.string.main_frag_setting_my_crystal));
    }

    private void openMessageCenter() {
        Map<String, String> params = new HashMap<>();
        params.put("action_type", "1");
        // The visit is posted asynchronously with action_type "1" and no callbacks before the page
        // opens.
        StatManager.postAsync(ReportEvent.MESSAGE_CENTER.path, params, null, null);
        WebViewActivity.start(mActivity, ApiEndpoints.MSG_CENTER_URL + "?title=" + getString(R.string.main_frag_setting_my_message_center));
    }

    /**
     * Clears the stored "sdBackUp" value on every tap, even when no backup follows. Listeners are
     * notified at the end of every path, including the toast-only ones.
     */
    private void onSdCardBackupClick() {
        AppConfig.getInstance().putObject("sdBackUp", (Object) null);
        if (!WirelessUtils.isActiveNetworkConnected((Context) mActivity)) {
            ToastUtil2.show(R.string.sdcard_network_unavailable_message);
            return;
        }

        if (mQueryResponse == null) {
            // While mQueryResponse is null, mDeviceQueried decides the toast: "still checking"
            // before any query has answered, "not found" after one has.
            if (mDeviceQueried) {
                ToastUtil2.show(ResourceUtils.getString(R.string.mine_sdcard_not_found), R.drawable.icon_toast_cry);
            } else {
                ToastUtil2.show(R.string.sdcard_is_checking);
            }
        } else if (mQueryResponse.backuped != 0) {
            // sdBackupDisabled is set on both paths that have a query answer, but not when there
            // is none.
            FeatureManager.sdBackupDisabled = true;
            ToastUtil2.show(R.string.sdcard_has_backup);
        } else {
            FeatureManager.sdBackupDisabled = true;
            // The tag stops later successful queries from republishing the SD state for this view.
            // The dot is hidden before the checks in startSdCardBackup, which may still stop
            // without backing up.
            mSdCardBackupDotImageView.setTag(new Object());
            mSdCardBackupDotImageView.setVisibility(View.GONE);
            startSdCardBackup();
        }
        FeatureManager.getInstance().notifyListeners();
    }

    /**
     * The network check comes before the device check, so without a network the toast names the
     * network even when there is also no device.
     */
    private void openDeviceManage() {
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (!WirelessUtils.isActiveNetworkConnected((Context) mActivity)) {
            ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
        } else if (currentDevice == null) {
            ToastUtil2.show(getString(R.string.check_device_null));
        } else
            DeviceManageActivity.start(mActivity);
    }

    private void openSettings() {
        startActivity(new Intent(mActivity, SettingActivity.class));
    }

    private void openHelpPage() {
        WebViewActivity.start(mActivity, ApiEndpoints.FAQ_INDEX_URL + "&title=" + getString(R.string.main_frag_setting_help));
    }

    private void openTaskList() {
        TaskListActivity.start(mActivity);
    }

    private void openRemoteDownload() {
        CloudAddListActivity.start(mActivity);
    }

    /**
     * Opens only with an active phone network. The auto backup, task list and remote download
     * entries open without this check.
     */
    private void openMultiMediaSettings() {
        boolean active = WirelessUtils.isActiveNetworkConnected((Context) mActivity);
        if (!active) {
            ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
        } else {
            MultiMediaSettingActivity.start(mActivity);
        }

    }

    private void openAutoBackupSettings() {
        AutoBackupActivity.start(mActivity);
    }

    private void openCloudStoragePage() {
        WebViewActivity.start(mActivity, ApiEndpoints.CLOUDSPACE_URL, null, true);
    }

    /**
     * 主动刷新状态
     */
    public void refreshAll() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        updateEntryVisibility();
        updateLocalTaskNum();
        refreshRemoteTaskNum();
        updateMemberEntries();
        updateCloudStorageStatus();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    /**
     * Redraws only the red dots. The SD query started through updateRedDots uses notify false, so
     * this callback does not lead to another notifyListeners call from requestSdCardInfo.
     */
    @Override
    public void onStateChanged() {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        updateRedDots();
    }

    /**
     * Listeners are removed before super.onDestroyView, while mActivity and the bound views are
     * still in place.
     */
    @Override
    public void onDestroyView() {
        unregisterReceivers();
        super.onDestroyView();
    }

    /**
     * 接受事件
     *
     * @param response 事件
     */
    public void onEventMainThread(ApiResponse response) {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        // ModeCode refreshes the header block: account, device status, device name and storage.
        // EmptyReport runs the same five updates as refreshAll, and DialogEvent refreshes only the
        // cloud storage status.
        if (response instanceof ModeCode) {
            updateAccountName();
            refreshDeviceStatus();
            updateDeviceName();
            updateStorageUsage();

        } else if (response instanceof UploadTaskResult) {
            // UploadTaskResult redraws the task list badge only when getCode2 is 1, and
            // DownloadEvent only when its info is present with state 4. Other values are ignored.
            if (((UploadTaskResult) response).getCode2() == 1) {
                updateLocalTaskNum();
            }
        } else if (response instanceof DownloadEvent) {
            DownloadEvent event = (DownloadEvent) response;
            if (event.downloadInfo != null && event.downloadInfo.getState() == 4) {
                updateLocalTaskNum();
            }
        } else if (response instanceof DialogEvent) {
            updateCloudStorageStatus();
        } else if (response instanceof EmptyReport) {
            updateEntryVisibility();
            updateLocalTaskNum();
            refreshRemoteTaskNum();
            updateMemberEntries();
            updateCloudStorageStatus();
        }
    }

    /**
     * ButterKnife wires these ids when setupView binds the view. The join entry is left out
     * because its clicks go through the throttled RxView subscription.
     */
    @OnClick({R.id.rl_mine_my_coins, R.id.rl_mine_my_crystal, R.id.rl_mine_message_center,
            R.id.rl_mine_remote_download, R.id.rl_mine_task_list, R.id.rl_mine_multi_media,
            R.id.rl_mine_auto_backup, R.id.rl_mine_cloud_storage, R.id.rl_mine_sdcard_backup,
            R.id.rl_mine_device_manage, R.id.rl_mine_app_settings, R.id.rl_mine_help})
    public void onMineItemClick(View v) {
        if (!isAdded()) {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.rl_mine_my_coins:
                openMyCoinsPage();
                break;
            case R.id.rl_mine_my_crystal:
                // 晶石
                openCrystalPage();
                break;
            case R.id.rl_mine_message_center:
                // 消息中心
                openMessageCenter();
                break;
            case R.id.rl_mine_remote_download:
                // 远程下载
                openRemoteDownload();
                break;
            case R.id.rl_mine_task_list:
                // 任务列表
                openTaskList();
                break;
            case R.id.rl_mine_multi_media:
                // 多媒体设置
                openMultiMediaSettings();
                break;
            case R.id.rl_mine_auto_backup:
                // 自动备份
                openAutoBackupSettings();
                break;
            case R.id.rl_mine_cloud_storage:
                // 增值服务云存储
                openCloudStoragePage();
                break;
            case R.id.rl_mine_sdcard_backup:
                // 一键备份
                onSdCardBackupClick();
                break;
            case R.id.rl_mine_device_manage:
                // 设备管理
                openDeviceManage();
                break;
            case R.id.rl_mine_app_settings:
                // 系统设置
                openSettings();
                break;
            case R.id.rl_mine_help:
                // 帮助
                openHelpPage();
                break;
            default:
                break;
        }

    }

    /**
     * Runs the full refresh each time the fragment resumes, including device status, which
     * pull-to-refresh does not redraw.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            updateEntryVisibility();
            updateLocalTaskNum();
            refreshRemoteTaskNum();
            updateMemberEntries();
            updateCloudStorageStatus();
            updateRedDots();
            refreshDeviceStatus();
            requestSdCardInfo(false);
        } else {
            XLLog.f(TAG, "Fragment is currently not added to its activity");
        }

    }

    /**
     * setupView runs once per created view, so the listeners removed in onDestroyView are
     * registered again when a new view is created.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView(view);
    }

}
