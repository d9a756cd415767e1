/*
 * Builds the "my" page of the main screen: device name, connection status, disk space, phone
 * number, the transfer and cloud-add task counters, privilege entries and a set of rows that open
 * other screens. onViewCreated runs initViews and then initAnimations. initViews looks up the
 * views, paints the device section, and registers for EventBus events, SdcardBackupManager
 * callbacks and a "device_name_changed" broadcast; onDestroyView releases all three. Device state
 * changes arrive through onEventMainThread and repaint the device section. onResume repaints the
 * counters, the red dots and the status, and refreshes the privilege text when the host's current
 * tab is "my". Each counter slides its old value out and its new value in, and both counters share
 * four Animation instances loaded once.
 */
package com.welnora.minecloud.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseEvent;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.manager.SdcardBackupManager;
import com.welnora.minecloud.manager.event.DeviceStateChangedEvent;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.account.AccelerateReportRequest;
import com.welnora.minecloud.net.account.AccountApi;
import com.welnora.minecloud.ui.activity.AboutUsActivity;
import com.welnora.minecloud.ui.activity.AutoBackupActivity;
import com.welnora.minecloud.ui.activity.CloudAddListActivity;
import com.welnora.minecloud.ui.activity.DeviceManageActivity;
import com.welnora.minecloud.ui.activity.MainActivity;
import com.welnora.minecloud.ui.activity.MultiMediaSettingActivity;
import com.welnora.minecloud.ui.activity.SettingActivity;
import com.welnora.minecloud.ui.activity.TaskListActivity;
import com.welnora.minecloud.ui.activity.WebViewActivity;
import com.welnora.minecloud.ui.dialog.PromptDialog;
import com.welnora.minecloud.util.AppContext;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitListManager;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.b_2;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

/**
 * Also acts as an SdcardBackupManager listener, so upgrade status changes can resync the red dots
 * while the page is alive.
 */
public class MoreFragment extends BaseFragment implements SdcardBackupManager.SdcardBackupListener {
    private static final String TAG = MoreFragment.class.getSimpleName();
    private static final int UPDATE_DELAY_MS = 3000;

    private ImageView deviceIcon;
    private TextView deviceNameText;

    private TextView phoneNumText;
    private View topLayout;
    private View upgradeDot;
    private View messageDot;
    private TextView statusText;
    private ImageView statusIcon;
    private TextView unusedMemoryText;
    private TextView totalMemoryText;
    private TextView diskSpaceText;
    private TextView diskSpaceHintText;
    private TextView taskListNumText;
    private TextView taskListNumPreText;
    private TextView cloudAddPreText;
    private TextView cloudAddNumText;
    private TextView downloadPrivilegeText;
    /**
     * Cloud-add count currently on screen. refreshTaskCloudNum compares the fresh count against it
     * to decide whether to animate and in which direction. It starts at 0, so the first nonzero
     * count slides up from "0".
     */
    private int preCloudNum;
    private int taskCloudNum;
    private RelativeLayout upgradeLayout;
    private ProgressBar upgradeProgress;

    private PtrFrameLayout pullRefreshLayout;
    private Animation translateBottomInAnim;
    private Animation translateBottomOutAnim;
    private Animation translateTopInAnim;
    private Animation translateTopOutAnim;
    private BroadcastReceiver deviceNameReceiver;

    /**
     * The title travels in the arguments bundle under the key "title"; the fragment itself is
     * built with the no-argument constructor as the framework requires for recreation.
     */
    public static MoreFragment newInstance(String title) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_more;
    }

    @Override
    public void onUpgradeStatusChanged() {
        refreshUpgradeDots();
    }

    /**
     * 更新云添加任务数
     */
    public void refreshTaskCloudNum() {
        XLLog.d(TAG, "mPreCloudNum = " + preCloudNum + ", mTaskCloudNum = " + taskCloudNum);
        // The count comes from TransmitListManager. Views are touched only when it differs from
        // the value on screen, so repeated onResume calls with an unchanged count start no
        // animation.
        taskCloudNum = TransmitListManager.getInstance().getCloudTaskCount();
        if (preCloudNum != taskCloudNum) {
            // Example: going from 3 to 5, the pre text shows 3 and slides out while 5 slides in
            // from the top; going from 5 to 2 uses the opposite pair. The out animations' end
            // listeners hide the pre text afterwards. Dropping to 0 hides both texts at once,
            // without animation.
            if (taskCloudNum > 0) {
                cloudAddPreText.setText("" + preCloudNum);
                cloudAddNumText.setText("" + taskCloudNum);
                cloudAddNumText.setVisibility(View.VISIBLE);
                if (taskCloudNum >= preCloudNum) {
                    cloudAddPreText.setVisibility(View.VISIBLE);
                    cloudAddNumText.startAnimation(translateTopInAnim);
                    cloudAddPreText.startAnimation(translateBottomOutAnim);
                } else if (taskCloudNum < preCloudNum) {
                    cloudAddPreText.setVisibility(View.VISIBLE);
                    cloudAddNumText.startAnimation(translateBottomInAnim);
                    cloudAddPreText.startAnimation(translateTopOutAnim);
                }
            } else {
                cloudAddPreText.setVisibility(View.GONE);
                cloudAddNumText.setVisibility(View.GONE);
            }
            // Stored only on change, so the next call compares against what is actually displayed.
            preCloudNum = taskCloudNum;
        }
    }

    /**
     * Transfer-list counterparts of taskCloudNum and preCloudNum: the latest count read and the
     * count on screen, both starting at 0.
     */
    private int taskNum;
    private int lastTaskNum;

    /**
     * 更新任务数
     */
    public void refreshTaskNum() {
        XLLog.e(TAG, "MoreFragment updateTaskListNum()..." + lastTaskNum + ", mTaskNum = " + taskNum);
        // Same scheme as refreshTaskCloudNum, but it uses getTaskCount and the task list texts.
        taskNum = TransmitListManager.getInstance().getTaskCount();
        if (lastTaskNum != taskNum) {
            if (taskNum > 0) {
                taskListNumPreText.setText("" + lastTaskNum);
                taskListNumText.setText("" + taskNum);
                taskListNumText.setVisibility(View.VISIBLE);
                if (taskNum >= lastTaskNum) {
                    taskListNumPreText.setVisibility(View.VISIBLE);
                    taskListNumText.startAnimation(translateTopInAnim);
                    taskListNumPreText.startAnimation(translateBottomOutAnim);
                } else if (taskNum < lastTaskNum) {
                    taskListNumPreText.setVisibility(View.VISIBLE);
                    taskListNumText.startAnimation(translateBottomInAnim);
                    taskListNumPreText.startAnimation(translateTopOutAnim);
                }
            } else {
                taskListNumPreText.setVisibility(View.GONE);
                taskListNumText.setVisibility(View.GONE);
            }
            lastTaskNum = taskNum;
        }
    }

    /**
     * 展示我的界面
     */
    public void onMyPageShown() {
        // Does nothing unless the host is MainActivity and its current tab is "my", so resuming
        // while another tab is active shows no prompt and leaves the privilege text as it was.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            String targetTab = MainActivity.class.cast(activity).getCurrentTab();
            if ("my".equals(targetTab)) {
                // 检查配置是否需要展示弹窗
                if (AppConfig.getInstance().needShowPromptDialog()) {
                    new PromptDialog(getActivity()).show();
                    // The flag is cleared right after showing, so the prompt appears once until
                    // something sets the flag in AppConfig again.
                    AppConfig.getInstance().setNeedShowPromptDialog(false);
                }
                refreshDownloadPrivilege();
            }
        }
    }

    public void refreshDownloadPrivilege() {
        // Reads the static status held on AccelerateReportRequest instead of issuing a request.
        // Any status other than the two handled ones, including null, clears the text.
        if (AccelerateReportRequest.status == AccelerateReportRequest.ReportStatus.Get) {
            downloadPrivilegeText.setText(getString(R.string.main_frag_setting_my_download_privilege_status_get));
            downloadPrivilegeText.setTextColor(getResources().getColor(R.color.text_color_blue));
        } else if (AccelerateReportRequest.status == AccelerateReportRequest.ReportStatus.NO_GET) {
            downloadPrivilegeText.setText(getString(R.string.main_frag_setting_my_download_privilege_status_no_get));
            downloadPrivilegeText.setTextColor(getResources().getColor(R.color.text_color_gray_light));
        } else {
            downloadPrivilegeText.setText("");
        }
    }

    /**
     * 按设备查询并显示水晶或金币入口
     */
    public void requestDownloadPrivilege() {
        // Returns silently before the view exists. Both entries are hidden first, so an error, an
        // unknown code or a missing device serial all leave them hidden. No query is sent when the
        // serial is empty.
        View fragment = getView();
        if (fragment != null) {
            final View crystalView = ButterKnife.findById(fragment, R.id.rl_setting_my_crystal);
            crystalView.setVisibility(View.GONE);
            final View coinsView = ButterKnife.findById(fragment, R.id.rl_setting_my_coins);
            coinsView.setVisibility(View.GONE);
            String sn = DeviceManager.getInstance().getDeviceSn();
            if (!TextUtils.isEmpty(sn)) {
                // The callback captures the two views found now. On success, activateCode 1 shows
                // only the crystal entry, 2 shows only the coins entry, and any other code hides
                // both; any error code hides both.
                AccountApi.queryPrivilege(sn, new AccountApi.PrivilegeCallback() {
                    @Override
                    public void onResult(int errCode, String errMsg, int activateCode) {
                        if (errCode == ActivateResultCode.SUCCEED.getCode()) {
                            switch (activateCode) {
                                case 1:
                                    crystalView.setVisibility(View.VISIBLE);
                                    coinsView.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    crystalView.setVisibility(View.GONE);
                                    coinsView.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    crystalView.setVisibility(View.GONE);
                                    coinsView.setVisibility(View.GONE);
                                    break;
                            }
                        } else {
                            crystalView.setVisibility(View.GONE);
                            coinsView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Web rows pass the localized title as a query parameter. The crystal, coins and help URLs
        // append it with "&", which yields a valid query only if those base constants already
        // carry one; the privilege and message center URLs start a query with "?".
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_setting_my_crystal:
                WebViewActivity.start(context, ApiUrls.MY_CRYSTAL_URL + "&title=" + getString(R.string.main_frag_setting_my_crystal), "");
                break;
            case R.id.rl_setting_my_coins:
                WebViewActivity.start(context, ApiUrls.MY_COINS_URL + "&title=" + getString(R.string.main_frag_setting_my_coins), "");
                break;
            case R.id.rl_setting_my_download_privilege:
                WebViewActivity.start(context, ApiUrls.DOWNLOAD_PRIVILEGE_URL + "?title=" + getString(R.string.main_frag_setting_my_download_privilege), "");
                break;
            case R.id.rl_message_center:
                WebViewActivity.start(context, ApiUrls.MESSAGE_CENTER_URL + "?title=" + getString(R.string.main_frag_setting_my_message_center), "");
                break;
            case R.id.rl_setting_task_list:
                // 传输列表
                TaskListActivity.start(context);
                break;
            case R.id.rl_setting_remote_download:
                // 云添加列表
                CloudAddListActivity.start(context);
                break;
            case R.id.rl_setting_media:
                // Media settings need a phone network; without one a toast is shown instead of
                // navigating.
                if (!NetworkUtil.isNetworkAvailable((Context) context)) {
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                    break;
                }
                // 多媒体设置
                MultiMediaSettingActivity.start(context);
                break;
            // 备份配置
            case R.id.rl_setting_backup:
                AutoBackupActivity.start(context);
                break;
            // 设备管理
            case R.id.rl_setting_device_manage:
                // The device is read before the checks, but the network check runs first, so with
                // no network only the network toast appears even if no device is current.
                ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                if (!NetworkUtil.isNetworkAvailable((Context) context)) {
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                    break;
                }
                if (device == null) {
                    ToastUtil2.show("玩客云当前不在线，请检查");
                    break;
                }
                DeviceManageActivity.start(context);
                break;
            // 设置
            case R.id.rl_setting_set:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            // 帮助
            case R.id.rl_setting_help:
                WebViewActivity.start(context, ApiUrls.HELP_URL + "&title=" + getString(R.string.main_frag_setting_help), "");
                break;
            case R.id.rl_setting_about_us:
                AboutUsActivity.start(context);
                break;
            default:
                break;
        }
    }

    /**
     * Each refresh helper runs only after the views it touches have been looked up, for example
     * refreshDiskUsage after the two memory texts. The counters are not refreshed here; onResume
     * does that later, after initAnimations has run.
     */
    private void initViews(View view) {
        deviceIcon = ButterKnife.findById(view, R.id.device);
        deviceNameText = ButterKnife.findById(view, R.id.username);
        topLayout = ButterKnife.findById(view, R.id.rl_setting_top_layout);
        phoneNumText = ButterKnife.findById(view, R.id.tel_num_login);
        upgradeDot = ButterKnife.findById(view, R.id.fragment_more_upgrade_dot);
        // Starts hidden until refreshUpgradeDots runs from onResume or the listener callback.
        upgradeDot.setVisibility(View.GONE);
        messageDot = ButterKnife.findById(view, R.id.message_center_dot);

        statusText = ButterKnife.findById(view, R.id.status);
        statusIcon = ButterKnife.findById(view, R.id.status_icon);

        refreshPhoneNumber();
        refreshDeviceStatus();

        unusedMemoryText = ButterKnife.findById(view, R.id.memory_unused);
        totalMemoryText = ButterKnife.findById(view, R.id.memory_total);
        refreshDiskUsage();

        ButterKnife.findById(view, R.id.rl_setting_task_list).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_remote_download).setOnClickListener(this);
        taskListNumText = ButterKnife.findById(view, R.id.tv_setting_task_list_num);
        taskListNumPreText = ButterKnife.findById(view, R.id.tv_setting_task_list_num_pre);
        cloudAddNumText = ButterKnife.findById(view, R.id.tv_cadd_num);
        cloudAddPreText = ButterKnife.findById(view, R.id.tv_cadd_pre);

        downloadPrivilegeText = ButterKnife.findById(view, R.id.tv_setting_my_download_privilege_status);
        // getView already returns the root here, because the framework sets it between
        // onCreateView and onViewCreated; otherwise requestDownloadPrivilege would return without
        // querying.
        requestDownloadPrivilege();

        ButterKnife.findById(view, R.id.rl_setting_my_crystal).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_my_coins).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_my_download_privilege).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_message_center).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_help).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_about_us).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_device_manage).setOnClickListener(this);

        ButterKnife.findById(view, R.id.rl_setting_set).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_media).setOnClickListener(this);
        ButterKnife.findById(view, R.id.rl_setting_backup).setOnClickListener(this);
        
        upgradeProgress = (ProgressBar) view.findViewById(R.id.upgrade_progress);

        pullRefreshLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_layout);// 下拉刷新整体宿主
        MaterialHeader header = new MaterialHeader(context);
        // 10 dp of top padding is converted to pixels for the current screen density.
        header.setPadding(0, DensityUtil.dp2px(context, 10.0F), 0, 0);
        pullRefreshLayout.setHeaderView(header);
        pullRefreshLayout.a(header);
        pullRefreshLayout.setPtrHandler(new b_2() {
            @Override
            public void a(PtrFrameLayout frame) {
                DeviceManager.getInstance().refreshDevice();// 刷新设备状态
                pullRefreshLayout.d();
            }
        });
        pullRefreshLayout.setPinContent(true);

        // Paired with unregister in onDestroyView. Events are delivered to onEventMainThread on
        // the main thread, which is why it may touch views directly.
        EventBus.getDefault().register(this);

        SdcardBackupManager.getInstance().addListener(this);

        refreshDeviceName();

        // isAdded is checked first so that getActivity is not null when the name refresh is posted
        // to the UI thread. A broadcast arriving while the fragment is detached is dropped.
        deviceNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MoreFragment.this.isAdded()) {
                    MoreFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDeviceName();
                        }
                    });
                }
            }
        };

        // Registered on the application-wide context, so it would keep referencing this fragment
        // if onDestroyView did not unregister it.
        AppContext.get().registerReceiver(deviceNameReceiver, new IntentFilter("device_name_changed"));
    }

    /**
     * Loaded once and shared by both counters. The counters are first refreshed in onResume, which
     * runs after onViewCreated has called this, so the animations exist before either counter
     * starts one.
     */
    private void initAnimations() {
        translateBottomInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_bottom_in);
        translateBottomOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_bottom_out);
        translateTopInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_top_in);
        translateTopOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_top_out);
        translateBottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // One Animation object serves both counters, so its end hides both pre texts, not
                // only the one that slid. This is how the old value disappears after sliding away.
                taskListNumPreText.setVisibility(View.GONE);
                cloudAddPreText.setVisibility(View.GONE);
            }
        });
        translateTopOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                taskListNumPreText.setVisibility(View.GONE);
                cloudAddPreText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called at init, on device state events and on the rename broadcast. It falls back to a fixed
     * default name when no device is current.
     */
    private void refreshDeviceName() {
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            String deviceName = DeviceManager.getInstance().getCurrentDevice().getDeviceName();
            deviceNameText.setText(deviceName);
        } else {
            deviceNameText.setText("玩客云");
        }
    }

    /**
     * Both dots come from static state on SdcardBackupManager, so this can be called at any time
     * to resync. onResume and the listener callback both use it.
     */
    private void refreshUpgradeDots() {
        if (SdcardBackupManager.isUpgradeAvailable()) {
            upgradeDot.setVisibility(View.VISIBLE);
        } else {
            upgradeDot.setVisibility(View.GONE);
        }
        if (SdcardBackupManager.hasNewMessage) {
            messageDot.setVisibility(View.VISIBLE);
        } else {
            messageDot.setVisibility(View.GONE);
        }
    }

    private void refreshPhoneNumber() {
        String phoneNumber = UserManager.getInstance().getPhoneNumber();
        // The resource string supplies the label before the number. The whole line is hidden when
        // no number is known, for example before login.
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumText.setText(getString(R.string.tel_num_login) + phoneNumber);
            phoneNumText.setVisibility(View.VISIBLE);
        } else {
            phoneNumText.setVisibility(View.GONE);
        }
    }
    /**
     * The low four bits choose the case. Values 0 and 1 share the no-network look with the
     * exception icon; 2 (offline) and 3 (not connected) use dimmer text and no icon. Any other
     * value counts as connected, and the 0x10 flag then chooses no-disk over online. Example: 0x14
     * has low bits 4 with the flag set, so it shows no-disk with the exception icon; 0x04 shows
     * online with the dot icon.
     */
    private void refreshDeviceStatus() {
        int status = DeviceManager.getInstance().getDeviceStatus();
        String statusStr;
        // 低4位为连接状态，0x10 位表示无磁盘
        switch (status & 0x0F) {
            case 0:
            case 1:
                statusStr = getString(R.string.device_status_no_net);
                statusText.setTextColor(getResources().getColor(R.color.white));
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.icon_status_exception);
                break;
            case 2:
                statusStr = getString(R.string.device_offline);
                statusText.setTextColor(getResources().getColor(R.color.color_thin_white));
                statusIcon.setVisibility(View.GONE);
                break;
            case 3:
                statusStr = getString(R.string.device_not_conn);
                statusText.setTextColor(getResources().getColor(R.color.color_thin_white));
                statusIcon.setVisibility(View.GONE);
                break;
            default:
                if ((status & 0x10) == 0) {
                    statusStr = getString(R.string.device_online);
                    statusText.setTextColor(getResources().getColor(R.color.white));
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.icon_status_dot);
                } else {
                    statusStr = getString(R.string.device_status_no_disk);
                    statusText.setTextColor(getResources().getColor(R.color.white));
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.icon_status_exception);
                }
                break;
        }

        statusText.setText(statusStr);
    }

    /**
     * Sums the free and total bytes over every partition of the current device. No device, a null
     * or empty list, or partitions that all report zero capacity leave allTotal at 0 and hide both
     * texts.
     */
    private void refreshDiskUsage() {
        List<DiskPartition> partitions = null;
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            partitions = DeviceManager.getInstance().getCurrentDevice().getPartitions();
        }
        long allTotal = 0;
        long allUnused = 0;
        if (partitions != null && !partitions.isEmpty()) {
            for (DiskPartition partition : partitions) {
                allUnused += partition.getCanUse();
                allTotal += partition.getCapacity();
            }
        }

        if (allTotal == 0) {
            unusedMemoryText.setVisibility(View.GONE);
            totalMemoryText.setVisibility(View.GONE);
        } else {
            unusedMemoryText.setVisibility(View.VISIBLE);
            // 剩余空间不足 200MB 时标红
            if (allUnused < 209715200L) {
                // The check uses the summed free space. For example, two partitions with 150 MB
                // free each give 300 MB and stay white, while 100 MB plus 50 MB gives 150 MB and
                // turns red.
                unusedMemoryText.setTextColor(ContextCompat.getColor(AppApplication.getInstance(), R.color.red));
            } else {
                unusedMemoryText.setTextColor(ContextCompat.getColor(AppApplication.getInstance(), R.color.white));
            }
            // Sizes are formatted by FileSizeUtil and placed into resource format strings taken
            // from the application instance rather than from the fragment.
            unusedMemoryText.setText(String.format(AppApplication.getInstance().getString(R.string.main_frag_setting_my_disk_room_unused), FileSizeUtil.formatSize(allUnused, 2)));
            totalMemoryText.setVisibility(View.VISIBLE);
            totalMemoryText.setText(String.format(AppApplication.getInstance().getString(R.string.main_frag_setting_my_disk_room_total), FileSizeUtil.formatSize(allTotal, 2)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the animations are loaded, since the end listeners in
        // initAnimations capture the pre text fields.
        initViews(view);
        initAnimations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the three registrations made in initViews. Callbacks arriving after this would
        // otherwise touch views that no longer exist.
        AppContext.get().unregisterReceiver(deviceNameReceiver);
        EventBus.getDefault().unregister(this);
        SdcardBackupManager.getInstance().removeListener(this);
    }

    public void onEventMainThread(BaseEvent e) {
        // Only DeviceStateChangedEvent is acted on; other BaseEvent types are ignored. Task
        // counters and privilege entries are not refreshed here.
        if (e instanceof DeviceStateChangedEvent) {
            refreshPhoneNumber();
            refreshDeviceStatus();
            refreshDeviceName();
            refreshDiskUsage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counters, dots and status are re-read on every resume, because transfers and device
        // state can change while another screen is in front.
        refreshTaskNum();
        refreshTaskCloudNum();
        refreshUpgradeDots();
        refreshDeviceStatus();
        onMyPageShown();
    }
}
