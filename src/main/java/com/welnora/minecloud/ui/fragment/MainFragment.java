/*
 * Drives the home screen: per-category file counts, a strip of recent tags, and a status strip
 * that explains why the device cannot be reached. Taps on these elements open other screens.
 * refreshHomeData is the central path: it redraws the status strip synchronously through
 * refreshDeviceStatus, then fires asynchronous count and tag requests whose callbacks write into
 * the bound views. Reloads come from lifecycle calls, a connectivity receiver, EventBus device and
 * drawer events, and pull-to-refresh, with timestamp fields throttling them. The dataLoaded flag
 * is set when a reload starts and cleared by any failing callback, so later triggers know to
 * retry. Views are bound in onViewCreated, and the status and load methods rely on that having
 * run.
 */
package com.welnora.minecloud.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.AppFlags;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetFileRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.event.DeviceReadyEvent;
import com.welnora.minecloud.manager.event.DeviceStateChangedEvent;
import com.welnora.minecloud.manager.event.DrawerStatusEvent;
import com.welnora.minecloud.manager.snackbar.SnackBarManager;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.ActivateResultCode;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.account.ActivateUserInfoRequest;
import com.welnora.minecloud.net.account.AccountApi;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.activity.FileManagerActivity;
import com.welnora.minecloud.ui.activity.FileSearcherActivity;
import com.welnora.minecloud.ui.activity.VideoMainPageActivity;
import com.welnora.minecloud.ui.activity.WebViewActivity;
import com.welnora.minecloud.ui.album.AlbumsActivity;
import com.welnora.minecloud.ui.cloud.disk.DiskManagerActivity;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.DialogHelper;
import com.welnora.minecloud.ui.doc.DocActivity;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileManager;
import com.welnora.minecloud.ui.tag.TagActivity;
import com.welnora.minecloud.ui.tag.TagListActivity;
import com.welnora.minecloud.ui.tag.TagListLoader;
import com.welnora.minecloud.ui.view.TagsView;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.DrawableUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also serves SnackBarManager as a listener: it is registered in onActivityCreated and
 * unregistered in onDestroy, and it hands the manager its own snack views through the getters
 * below.
 */
public class MainFragment extends BaseFragment implements SnackBarManager.SnackBarListener {

    /**
     * Used only as the threshold for a negative elapsed time in showConnectingOrInfo, which
     * happens when the system clock is set back after lastConnectChangeTime was taken.
     */
    private static final long ZERO_MS = 0;
    /**
     * Length of the window after a connectivity change or fragment creation. During it,
     * showConnectingOrInfo shows the connecting spinner instead of the error text and keeps
     * re-checking every 1.5 s.
     */
    private static final long REFRESH_INTERVAL_SHORT_MS = 10000;
    /**
     * Age of the last reload beyond which refreshIfStale reloads everything unconditionally.
     */
    private static final long REFRESH_INTERVAL_LONG_MS = 30000;
    /**
     * Minimum gap between automatic retry reloads, compared against lastRefreshTime or
     * lastDeviceChangeRefreshTime so repeated triggers cannot fire a full reload more than once
     * per 3 s.
     */
    private static final long REFRESH_MIN_INTERVAL_MS = 3000;

    /**
     * These codes are stored as the tag of tipsInfo by refreshDeviceStatus and read back in
     * onClick to pick a help page. Tag 0, set when no error applies, matches no case, so a click
     * then does nothing.
     */
    private static final int TIP_TYPE_NETWORK_ERROR = 0x11;
    private static final int TIP_TYPE_DEVICE_NOT_FOUND = 0x12;
    private static final int TIP_TYPE_CLOUD_OFFLINE_1 = 0x13;   // 设备不在线
    private static final int TIP_TYPE_CLOUD_OFFLINE_2 = 0x14;   // 设备在线但连接不通
    private static final int TIP_TYPE_NO_DISK = 0x15;

    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Five of these cards are resized in adjustCardHeights, and those five receive this fragment
     * as their click listener in onViewCreated.
     */
    private View cardPhoto;
    private View cardVideo;
    private View cardOther;
    private View cardDoc;
    private View cardMusic;
    private View cardTag;

    private TextView photoCountView;
    private TextView videoCountView;
    private TextView otherCountView;
    private TextView docCountView;
    private TextView musicCountView;

    /**
     * moreTagsView stays hidden until a tag load reports a positive total. emptyTagsView is the
     * placeholder shown instead of recentTagsView whenever there is nothing to show.
     */
    private TextView moreTagsView;
    private TagsView recentTagsView;
    private TextView emptyTagsView;

    /**
     * A single receiver instance is registered twice in onCreate: with the activity for system
     * connectivity changes and with LocalBroadcastManager for the local port-change action.
     * onDestroy therefore unregisters it from both.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Set at fragment creation and on every broadcast the receiver gets; it marks the start of the
     * 10 s connecting window checked in showConnectingOrInfo.
     */
    private long lastConnectChangeTime;
    /**
     * Shared throttle timestamp for refreshIfStale and the delayed re-check in
     * showConnectingOrInfo. onActivityCreated and pull-to-refresh reload without touching it, and
     * it starts at 0, so the first refreshIfStale after creation always reloads again.
     */
    private long lastRefreshTime;
    /**
     * Kept separate from lastRefreshTime so reloads triggered by DeviceStateChangedEvent are
     * throttled on their own 3 s clock.
     */
    private long lastDeviceChangeRefreshTime;
    /**
     * True as soon as refreshHomeData starts and reset to false by any count or tag callback that
     * fails. It therefore also reads true while requests are still in flight.
     */
    private boolean dataLoaded;
    /**
     * The casting fields are filled by loadCastingState from AppConfig. Title, url and duration
     * are passed to the casting player when the blue tip is tapped; isHdmiConnected keeps its
     * previous value when loadCastingState returns early.
     */
    private boolean isCastingDlna;
    private boolean isHdmiConnected;
    private String castingTitle;
    private String castingUrl;
    private int castingDuration;

    /**
     * The spinner, connecting tip and grey tips layout are toggled between refreshDeviceStatus and
     * showConnectingOrInfo. tipsInfo also carries the tip type as its tag.
     */
    private ProgressBar connectingProgress;
    private TextView connectingTip;
    private RelativeLayout tipsLayout;
    private TextView tipsInfo;

    /**
     * Blue strip used for the drive-sorting progress and for the casting notice, always filled
     * through showBlueTips.
     */
    private RelativeLayout blueTipsLayout;
    private ImageView blueTipsIcon;
    private TextView blueTipsInfo;
    private TextView blueTipsAction;

    private RelativeLayout snackLayout;
    private TextView snackInfo;
    private TextView snackAction;

    private ImageView pageTitleView;
    private ImageView signalStrengthView;

    private PtrFrameLayout ptrLayout;

    /**
     * Stores the title in the arguments under the key "title"; this class never reads that
     * argument itself.
     */
    public static MainFragment newInstance(String title) {
        MainFragment fragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The action label and click handler are applied only when both action and listener are
     * non-null. Otherwise the label is hidden and any earlier handler on the strip is removed,
     * including the fragment listener set in onViewCreated.
     */
    private void showBlueTips(int iconResId, String info, String action, View.OnClickListener listener) {
        blueTipsLayout.setVisibility(View.VISIBLE);
        blueTipsIcon.setImageResource(iconResId);
        blueTipsInfo.setText(info);
        if (action != null && listener != null) {
            blueTipsAction.setVisibility(View.VISIBLE);
            blueTipsAction.setText(action);
            blueTipsLayout.setOnClickListener(listener);
        } else {
            blueTipsAction.setVisibility(View.GONE);
            blueTipsLayout.setOnClickListener(null);
        }
    }

    private void setupCardsForLegacySdk(View parentView) {
        // KITKAT_WATCH is API 20, so this checks for API 21 (Lollipop) or newer. On older devices
        // each category swaps its image view for the card view counterpart.
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH + 1;
        if (!isLollipop) {
            parentView.findViewById(R.id.cardview_photo).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.imageview_photo).setVisibility(View.GONE);

            parentView.findViewById(R.id.cardview_other).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.imageview_other).setVisibility(View.GONE);

            parentView.findViewById(R.id.cardview_video).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.imageview_video).setVisibility(View.GONE);

            parentView.findViewById(R.id.cardview_doc).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.imageview_doc).setVisibility(View.GONE);

            parentView.findViewById(R.id.cardview_music).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.imageview_music).setVisibility(View.GONE);
        }
    }

    /**
     * Within 10 s of lastConnectChangeTime, this shows the spinner and connecting tip, hides the
     * error layout, and schedules a re-check 1.5 s later. The re-check either reloads or calls
     * refreshDeviceStatus, which comes back here, so the status is polled until connected or until
     * the window closes. Example: a change at t=0 and a call at t=4 s shows the spinner, and
     * re-checks follow at 5.5 s, 7 s and later. A call at t=11 s hides the spinner and writes info
     * into tipsInfo.
     */
    private void showConnectingOrInfo(String info) {
        long now = System.currentTimeMillis();
        if (now - lastConnectChangeTime < REFRESH_INTERVAL_SHORT_MS) {
            // Elapsed time is negative only when the clock moved back. The strip is then fully
            // hidden, but the re-check below is still scheduled.
            if ((now - lastConnectChangeTime) < ZERO_MS) {
                connectingProgress.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                connectingTip.setVisibility(View.GONE);
            } else {
                tipsLayout.setVisibility(View.GONE);
                connectingProgress.setVisibility(View.VISIBLE);
                connectingTip.setVisibility(View.VISIBLE);
            }
            // Posting through connectingTip runs the check on the main thread. If the fragment has
            // been detached by then, refreshDeviceStatus returns at its isAdded guard.
            connectingTip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // All three conditions are needed for a reload: the connection is up, the
                    // device reports ready, and the last reload is older than 3 s. The partition
                    // query is re-issued with no callback before the home data reload.
                    if (UrlConstantsDevice.isConnected() && DeviceManager.getInstance().isDeviceReady() && (System.currentTimeMillis() - lastRefreshTime) > REFRESH_MIN_INTERVAL_MS) {
                        lastRefreshTime = System.currentTimeMillis();
                        XLLog.d(TAG, "自动刷新首页数据-4:连接中...");
                        DevGetPartitionsRequest.request(null);
                        refreshHomeData();
                    } else {
                        refreshDeviceStatus();
                    }
                }
            }, 1500);
        } else {
            // tipsLayout is not made visible here; refreshDeviceStatus already set it visible
            // before calling in.
            connectingProgress.setVisibility(View.GONE);
            tipsInfo.setText(info);
        }
    }

    /**
     * Picks the title-bar icon from the privilege count of the current device. It returns and
     * leaves the icon unchanged when there is no view, no icon or an empty peer id. The query is
     * asynchronous, and the callback updates the icon captured here.
     */
    private void updateWkjhIcon() {
        final View parentView = getView();
        if (parentView == null) {
            return;
        }

        final ImageView wkjhIcon = ButterKnife.findById(parentView, R.id.iv_btn_wkjh);
        if (wkjhIcon == null) {
            return;
        }

        String peerId = DeviceManager.getInstance().getPeerId();
        if (TextUtils.isEmpty(peerId)) {
            return;
        }

        AccountApi.getPrivilege(peerId, new AccountApi.PrivilegeCallback() {
            @Override
            public void onResult(int errorCode, String errorDesc, int totalPrivilegeNum) {
                // A non-null tag on the icon forces the coloured image. Otherwise the image is
                // grey when totalPrivilegeNum is 0 or less; errorCode is not consulted.
                boolean showRetina = wkjhIcon.getTag() != null;
                wkjhIcon.setImageResource(showRetina ? R.drawable.icon_title_bar_wkjh : (totalPrivilegeNum > 0 ? R.drawable.icon_title_bar_wkjh : R.drawable.icon_title_bar_wkjh_grey));
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_main;
    }

    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            refreshIfStale();
        }
    }

    /**
     * The SnackBarListener getters return the host activity and views bound in onViewCreated, so
     * they return null if asked before that.
     */
    @Override
    public BaseActivity getHostActivity() {
        return activity;
    }

    @Override
    public View getSnackLayout() {
        return snackLayout;
    }

    @Override
    public TextView getSnackInfoView() {
        return snackInfo;
    }

    @Override
    public TextView getSnackActionView() {
        return snackAction;
    }

    /**
     * Three exclusive branches. Example: a last reload 31 s ago reloads everything. A last reload
     * 5 s ago with a failed earlier load and a live connection also reloads. A last reload 2 s ago
     * only redraws the status strip. Each reload branch stamps lastRefreshTime first.
     */
    public void refreshIfStale() {
        if (System.currentTimeMillis() - lastRefreshTime > REFRESH_INTERVAL_LONG_MS) {
            lastRefreshTime = System.currentTimeMillis();
            XLLog.d(TAG, "自动刷新首页数据-1:Resume时数据超过30s未刷新");
            refreshHomeData();
        } else if (!dataLoaded && UrlConstantsDevice.isConnected() && (System.currentTimeMillis() - lastRefreshTime) > REFRESH_MIN_INTERVAL_MS) {
            lastRefreshTime = System.currentTimeMillis();
            XLLog.d(TAG, "自动刷新首页数据-2:Resume时数据还未加载成功");
            refreshHomeData();
        } else {
            refreshDeviceStatus();
        }
        // Runs after any branch: on a LAN connection the device search is restarted each time.
        if (UrlConstantsDevice.isLan()) {
            DeviceSearchManager.getInstance().startSearch();
        }

        // The privilege icon is re-queried on every call, not only when data is reloaded.
        updateWkjhIcon();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SnackBarManager.getInstance().register(this);
        // Stamping this opens the 10 s connecting window, so the first status drawn shows the
        // spinner rather than an error while the connection is still coming up.
        lastConnectChangeTime = System.currentTimeMillis();
        refreshHomeData();
    }

    @Override
    public void onClick(View v) {
        // Calls super first, then dispatches on the view id. Cards, search and the more-tags link
        // all go through checkDeviceReady first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_btn_search:
                if (checkDeviceReady())
                    FileSearcherActivity.launch(activity);
                break;
            case R.id.view_signal_strength:
                DialogHelper.showConnectionDialog(activity);
                refreshDeviceStatus();
                break;
            case R.id.rl_tips:
                // The tag is the tip type set by refreshDeviceStatus. It is null only if the
                // status has never been drawn, in which case the click is ignored.
                Integer tipsType = (Integer) tipsInfo.getTag();
                if (tipsType != null) {
                    switch (tipsType) {
                        case TIP_TYPE_NETWORK_ERROR:
                            WebViewActivity.start(activity, ApiUrls.URL_HELP_NETWORK, "问题详情");
                            break;
                        case TIP_TYPE_DEVICE_NOT_FOUND:
                        case TIP_TYPE_CLOUD_OFFLINE_1:
                        case TIP_TYPE_CLOUD_OFFLINE_2:
                            // The peer list refresh is fire-and-forget: the help page opens at
                            // once. The callback only logs when the request succeeded but no
                            // current device remains.
                            DeviceManager.getInstance().getPeerList(new GetPeerListRequest.GetPeerListCallback() {
                                @Override
                                public void onResult(int errCode, String errMsg, GetPeerListResponse.DeviceEntities entity) {
                                    ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
                                    if (errCode == 0 && entity != null && device == null) {
                                        XLLog.warn(TAG, "绑定的设备为null，可能被其他端解绑了");
                                    }
                                }
                            });
                            WebViewActivity.start(activity, ApiUrls.URL_HELP_CONNECT + "&title=问题详情", "");
                            break;
                        case TIP_TYPE_NO_DISK:
                            // Re-queries partitions with no callback before showing the no-disk
                            // help, so a disk attached meanwhile can be detected.
                            DevGetPartitionsRequest.request(null);
                            WebViewActivity.start(activity, ApiUrls.URL_HELP_NO_DISK + "&title=问题详情", "");
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.card_photo:
                if (checkDeviceReady())
                    AlbumsActivity.start(activity);
                break;
            case R.id.card_other:
                if (checkDeviceReady())
                    DiskManagerActivity.start(activity);
                break;
            case R.id.card_video:
                if (checkDeviceReady()) {
                    VideoMainPageActivity.start(activity);
                }
                break;
            case R.id.card_doc:
                if (checkDeviceReady()) {
                    // Documents and music open the same activity, told apart by the second
                    // argument, 0 or 1.
                    DocActivity.start(activity, 0);
                }
                break;
            case R.id.card_music:
                if (checkDeviceReady()) {
                    DocActivity.start(activity, 1);
                }
                break;
            case R.id.tv_more_tags:
                if (checkDeviceReady())
                    TagListActivity.start(activity, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering in onCreate lets events arrive before the view exists, which is why
        // refreshDeviceStatus checks signalStrengthView for null.
        EventBus.getDefault().register(this);

        // Every broadcast restarts the connecting window. A live connection then triggers a full
        // reload plus a device info refresh; otherwise only the status is redrawn. The action is
        // compared because both registrations share this receiver: only the local port-change
        // action triggers a login check.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastConnectChangeTime = System.currentTimeMillis();
                if (UrlConstantsDevice.isConnected()) {
                    refreshHomeData();
                    DeviceManager.getInstance().refreshDeviceInfo();
                } else {
                    refreshDeviceStatus();
                    if (intent != null && "com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED".equals(intent.getAction())) {
                        UserLoginChecker.getInstance().check();
                    }
                }
            }
        };
        // Registered on the host activity rather than the fragment, so the registration outlives
        // the view and must be removed in onDestroy.
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        LocalBroadcastManager.getInstance(activity).registerReceiver(networkReceiver, new IntentFilter("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        SnackBarManager.getInstance().unregister(this);
        // Both unregistrations share one try block, and any exception is only printed, so shutdown
        // continues.
        try {
            if (networkReceiver != null) {
                activity.unregisterReceiver(networkReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With greenrobot EventBus, methods named onEventMainThread are called on the main thread for
     * posts of their parameter type. A finished drive-sorting pass shows a toast and reloads. An
     * unfinished one only redraws the status, where refreshDeviceStatus shows the progress in the
     * blue strip.
     */
    public void onEventMainThread(DrawerStatusManager.DrawerStatusInfo drawerStatusInfo) {
        if (drawerStatusInfo.finished) {
            ToastUtil2.show("玩客云硬盘数据加载完毕！");
            refreshHomeData();
        } else {
            refreshDeviceStatus();
        }
    }

    public void onEventMainThread(DrawerStatusEvent event) {
        // Only status 0 on a LAN connection reloads; every other drawer status event is ignored
        // here.
        if (event.getStatus() == 0 && UrlConstantsDevice.isLan()) {
            refreshHomeData();
        }
    }

    public void onEventMainThread(DeviceStateChangedEvent event) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // A device change reloads only when the last load failed, the connection is up, a device
        // with a disk is bound, and 3 s have passed since the last device-triggered reload. Any
        // other case just redraws the status.
        if (!dataLoaded && UrlConstantsDevice.isConnected() && device != null && !device.isNoDisk() && (System.currentTimeMillis() - lastDeviceChangeRefreshTime) > REFRESH_MIN_INTERVAL_MS) {
            lastDeviceChangeRefreshTime = System.currentTimeMillis();
            XLLog.d(TAG, "自动刷新首页数据-3:设备状态改变");
            refreshHomeData();
        } else {
            refreshDeviceStatus();
        }

        // 设备已有默认目录时，继续处理待完成的选择文件操作
        if (SelectFileManager.getInstance().hasPendingTask() &&
                device != null &&
                !TextUtils.isEmpty(device.getDefaultDir(0))) {
            // Runs on every device state event while a task is pending, independent of whether a
            // reload happened above.
            SelectFileManager.resumePendingTask(activity);
        }
    }

    public void onEventMainThread(DeviceReadyEvent event) {
        // A ready device reloads only the tags; the counts are left to the other triggers.
        loadTags();
    }

    /**
     * Rescales five card heights to the screen width unless the screen is about 360 dp wide. The
     * heights array is in the order of cards, and the last entry is derived from the others after
     * they have been scaled.
     */
    private void adjustCardHeights() {
        final float density = DensityUtil.getDensity(activity);
        final int width = DensityUtil.getScreenWidth(activity);
        // width / density is the width in dp. Example: 1080 px at density 3 gives 360 dp, so the
        // method returns and keeps the layout heights.
        if (Math.abs(width / density - 360) < 5) {
            return;
        }

        XLLog.d(TAG, "修正首页卡片的size");

        View[] cards = new View[]{cardPhoto, cardVideo, cardDoc, cardMusic, cardOther};
        int[] heights = new int[]{440, 290, 200, 130, 210};
        for (int i = 0; i < cards.length; i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cards[i].getLayoutParams();
            // other卡片的高度按左右两列等高计算，含15dp的间距
            if (i == cards.length - 1) {
                // Example for 1440 px at density 3.5: the scaled heights are 844, 556, 384 and
                // 249. The other card gets 556 + 384 + 249 + 52.5 − 844 = 397.5, cast to 397, so
                // both columns end level. This works because index 4 is last and reads
                // already-scaled values.
                heights[cards.length - 1] = (int) ((heights[1] + heights[2] + heights[3] + 15 * density) - heights[0]);
            } else {
                // Scales by width / 750. Example: 440 at 1440 px gives 844.8, truncated to 844.
                heights[i] = (int) (heights[i] * 1.0f / 750 * width);
            }
            lp.height = heights[i];
            cards[i].setLayoutParams(lp);
        }
    }

    /**
     * Both title listeners act only when AppFlags.DEBUG is set; in other builds the title does
     * nothing on tap.
     */
    private void setupTitleListeners() {
        pageTitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false outside DEBUG so the long press is not consumed.
                boolean eaten = false;
                if (AppFlags.DEBUG) {
                    FileManagerActivity.launchDefault(activity);
                    eaten = true;
                }
                return eaten;
            }
        });
        pageTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppFlags.DEBUG) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The index of each label here is the which value handled by the switch below,
                    // so order matters when adding or removing entries.
                    String[] items = new String[]{
                            "我的下载特权",
                            "玩客计划",
                            "我的水晶",
                            "我的玩客币",
                            "帮助与反馈",
                            "钱包支付"
                    };
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    String url = ApiUrls.URL_DOWNLOAD_PRIVILEGE + "?title=我的下载特权";
                                    WebViewActivity.start(activity, url, "");
                                    ToastUtil2.showNotice("打开网页：" + url);
                                    break;
                                case 1:
                                    // With an empty peer id nothing happens for this item: no
                                    // request, no toast.
                                    if (!TextUtils.isEmpty(DeviceManager.getInstance().getPeerId())) {
                                        ActivateUserInfoRequest.request(DeviceManager.getInstance().getPeerId(), new ActivateUserInfoRequest.ActivateUserInfoCallback() {
                                            @Override
                                            public void onResult(int error, String errorDesc, int activateState) {
                                                // On success, the activation state from the server
                                                // becomes the type parameter of the reward page url.
                                                // Any other code shows a failure notice.
                                                if (error == ActivateResultCode.SUCCEED.getCode()) {
                                                    String url = ApiUrls.URL_REWARD_PLAN + "?type=" + activateState + "&title=玩客计划";
                                                    WebViewActivity.start(activity, url, "");
                                                    ToastUtil2.showNotice("打开网页：" + url);
                                                } else {
                                                    ToastUtil2.showNotice("获取奖励激活状态失败");
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 2:
                                    String url2 = ApiUrls.URL_MY_CRYSTAL + "&title=我的水晶";
                                    WebViewActivity.start(activity, url2, "");
                                    ToastUtil2.showNotice("打开网页：" + url2);
                                    break;
                                case 3:
                                    String url3 = ApiUrls.URL_MY_COINS + "&title=我的玩客币";
                                    WebViewActivity.start(activity, url3, "");
                                    ToastUtil2.showNotice("打开网页：" + url3);
                                    break;
                                case 4:
                                    final String url4 = ApiUrls.URL_HELP_FEEDBACK + "&title=帮助与反馈";
                                    WebViewActivity.start(activity, url4, "");
                                    ToastUtil2.showNotice("打开网页：" + url4);
                                    break;
                                case 5:
                                    try {
                                        // Looks up a launch intent for the wallet package. When it
                                        // is missing, a confirm dialog is shown and the break
                                        // leaves the switch before the payment call.
                                        if(activity.getPackageManager().getLaunchIntentForPackage("net.onethingtech.wallet") == null){
                                            ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
                                            confirmDialog.setMessage(R.string.tips_wkb_wallet_not_installed);
                                            confirmDialog.setNegativeText(R.string.cancel);
                                            confirmDialog.setPositiveText(R.string.ok);
                                            confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Uri uri = Uri.parse("http://wallet.example/html/guider.html");
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    // The view intent is started only when some activity
                                                    // can resolve it, avoiding
                                                    // ActivityNotFoundException.
                                                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    }
                                                }
                                            });

                                            confirmDialog.show();
                                            break;
                                        }
                                        String description = "desc=漂流瓶打赏-电影XXX&to=0x0000000000000000000000000000000000000000&value=1.2&prepay_id=12345678&order_id=12345678&service_id=1";
                                        String peerId = "";
                                        wallet.pay.WalletPayManager.getInstance().pay(
                                                activity,
                                                description.getBytes(),
                                                peerId.getBytes(),
                                                getString(activity.getApplicationInfo().labelRes).getBytes());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }

                        }
                    });
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same staleness check as onVisibilityChanged, so returning to the screen reloads stale or
        // failed data.
        refreshIfStale();
    }

    private void refreshHomeData() {
        // Set before the requests go out so that any failing callback can clear it afterwards. The
        // status redraw is synchronous; the count and tag loads return later through callbacks.
        dataLoaded = true;

        refreshDeviceStatus();
        loadPhotoCount();
        loadVideoCount();
        loadDocCount();
        loadMusicCount();
        loadTags();
    }

    private void loadPhotoCount() {
        DevGetImgRequest.request(0, 0, "time", "down", null, (int) 1, 0, null, 0, UserManager.getInstance().getUserId(), null, 0l, Long.MAX_VALUE, null, null, null, null, null, null, new DevGetImgRequest.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, String errorDesc, DevGetImgRequest.MyResponse myResponse) {
                // Callbacks can arrive after the fragment is detached; the isAdded check skips
                // touching views in that case.
                if (!isAdded()) {
                    return;
                }
                // A failed call, a null response or a negative total is shown as "0" and marks the
                // data as not loaded, so the next trigger retries.
                if (errorCode == 0 && myResponse != null && myResponse.total >= 0) {
                    photoCountView.setText("" + myResponse.total);
                } else {
                    photoCountView.setText("0");
                    dataLoaded = false;
                }
            }
        }, true);
    }

    private void loadVideoCount() {
        DevGetRealVideoRequest.request(0, 0, 0, 0, -1L, 0, UserManager.getInstance().getUserId(), "", null, 0, new DevGetRealVideoRequest.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, String errorDesc, DevGetRealVideoRequest.MyResponse myResponse) {
                if (!isAdded()) {
                    return;
                }
                // The video response exposes its count in the videototle field, not total as the
                // other requests do.
                if (errorCode == 0 && myResponse != null && myResponse.videototle >= 0) {
                    videoCountView.setText("" + myResponse.videototle);
                } else {
                    videoCountView.setText("0");
                    dataLoaded = false;
                }
            }
        }, true);
    }

    private void loadDocCount() {
        // Document and music counts use the same request, distinguished only by the type code: 8
        // here, 4 for music.
        DevGetFileRequest.request(8, new DevGetFileRequest.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, String errorDesc, DevGetFileRequest.MyResponse myResponse) {
                if (!isAdded()) {
                    return;
                }
                if (errorCode == 0 && myResponse != null && myResponse.total >= 0) {
                    docCountView.setText("" + myResponse.total);
                } else {
                    docCountView.setText("0");
                    dataLoaded = false;
                }
            }
        }, true);
    }

    private void loadMusicCount() {
        DevGetFileRequest.request(4, new DevGetFileRequest.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, String errorDesc, DevGetFileRequest.MyResponse myResponse) {
                if (!isAdded()) {
                    return;
                }
                if (errorCode == 0 && myResponse != null && myResponse.total >= 0) {
                    musicCountView.setText("" + myResponse.total);
                } else {
                    musicCountView.setText("0");
                    dataLoaded = false;
                }
            }
        }, true);
    }

    private void loadOtherCount() {
        DevGetFileRequest.request(2, new DevGetFileRequest.ResponseCallback() {
            @Override
            public void onResponse(int errorCode, String errorDesc, DevGetFileRequest.MyResponse myResponse) {
                if (!isAdded()) {
                    return;
                }
                if (errorCode == 0 && myResponse != null && myResponse.total >= 0) {
                    otherCountView.setText("" + myResponse.total);
                } else {
                    otherCountView.setText("0");
                    dataLoaded = false;
                }
            }
        }, true);
    }

    private void loadTags() {
        // Shows the placeholder only before the first successful load. Later reloads leave
        // existing tags on screen until the new result arrives.
        if (recentTagsView.getTags() == null) {
            moreTagsView.setVisibility(View.GONE);
            recentTagsView.setVisibility(View.GONE);
            emptyTagsView.setVisibility(View.VISIBLE);
        }
        new TagListLoader().load(new TagListLoader.TagListCallback() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                if (!isAdded()) {
                    return;
                }
                moreTagsView.setVisibility(View.GONE);
                recentTagsView.setVisibility(View.GONE);
                emptyTagsView.setVisibility(View.VISIBLE);
                // A tag failure counts as a failed load just like a count failure.
                dataLoaded = false;
            }

            @Override
            public void onSuccess(int tagsTotal, List<DevGetTagListRequest.MyResponse.MyTagInfo> myTagInfoList) {
                if (!isAdded()) {
                    return;
                }
                // The more link depends on the total alone, so it can show even when the returned
                // list is empty.
                moreTagsView.setVisibility(tagsTotal > 0 ? View.VISIBLE : View.GONE);
                if (myTagInfoList != null && !myTagInfoList.isEmpty()) {
                    recentTagsView.setVisibility(View.VISIBLE);
                    emptyTagsView.setVisibility(View.GONE);

                    // The first result initialises the view with a limit of 2; later results only
                    // replace the tags.
                    if (recentTagsView.getTags() == null) {
                        recentTagsView.initTags(myTagInfoList, 2);
                    } else {
                        recentTagsView.setTags(myTagInfoList);
                    }

                    // The listener runs on the next layout pass, once flex lines exist, and
                    // removes itself afterwards, so each successful load adds exactly one.
                    recentTagsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 标签超过两行时截断为两行，否则全部显示
                            if (recentTagsView.getFlexLines() != null && recentTagsView.getFlexLines().size() > 2) {
                                recentTagsView.setMaxLines(2);
                            } else {
                                recentTagsView.showAllLines();
                            }
                            // removeOnGlobalLayoutListener exists from API 16; older devices need
                            // the earlier, deprecated method name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                recentTagsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                recentTagsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                } else {
                    // An empty or null list shows the placeholder instead of the tag strip.
                    recentTagsView.setVisibility(View.GONE);
                    emptyTagsView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectingProgress = (ProgressBar) view.findViewById(R.id.pb_connecting);
        connectingTip = (TextView) view.findViewById(R.id.tv_connecting_tip);
        tipsLayout = (RelativeLayout) view.findViewById(R.id.rl_tips);
        tipsInfo = (TextView) view.findViewById(R.id.tv_tips_info);

        blueTipsLayout = (RelativeLayout) view.findViewById(R.id.rl_tips_blue);
        blueTipsIcon = (ImageView) view.findViewById(R.id.iv_tips_icon_blue);
        blueTipsInfo = (TextView) view.findViewById(R.id.tv_tips_info_blue);
        blueTipsAction = (TextView) view.findViewById(R.id.tv_tips_action_blue);

        snackLayout = (RelativeLayout) view.findViewById(R.id.rl_snack_msgs);
        snackInfo = (TextView) view.findViewById(R.id.tv_snack_info);
        snackAction = (TextView) view.findViewById(R.id.tv_snack_action);

        pageTitleView = (ImageView) view.findViewById(R.id.iv_page_title);
        // Beta builds show a different title image.
        pageTitleView.setImageResource(AppApplication.isBeta() ? R.drawable.page_title_beta : R.drawable.page_title);
        signalStrengthView = (ImageView) view.findViewById(R.id.view_signal_strength);
        ptrLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_mainpage);

        cardPhoto = view.findViewById(R.id.card_photo);
        cardVideo = view.findViewById(R.id.card_video);
        cardOther = view.findViewById(R.id.card_other);
        cardDoc = view.findViewById(R.id.card_doc);
        cardMusic = view.findViewById(R.id.card_music);
        cardTag = view.findViewById(R.id.card_tag);

        // Must run after the card fields above are assigned, because it reads their layout params.
        adjustCardHeights();
        setupCardsForLegacySdk(view);

        photoCountView = (TextView) view.findViewById(R.id.tv_count_photo);
        videoCountView = (TextView) view.findViewById(R.id.tv_count_video);
        otherCountView = (TextView) view.findViewById(R.id.tv_count_other);
        docCountView = (TextView) view.findViewById(R.id.tv_count_doc);
        musicCountView = (TextView) view.findViewById(R.id.tv_count_music);
        moreTagsView = (TextView) view.findViewById(R.id.tv_more_tags);
        // Puts a tinted arrow at the end of the more-tags link.
        moreTagsView.setCompoundDrawablesWithIntrinsicBounds(null, null, DrawableUtil.getTintedDrawable(activity, R.drawable.arrow, ContextCompat.getColor(activity, R.color.common_blue)), null);
        recentTagsView = (TagsView) view.findViewById(R.id.view_recent_tags);
        emptyTagsView = (TextView) view.findViewById(R.id.tv_empty_tags_view);

        signalStrengthView.setOnClickListener(this);
        view.findViewById(R.id.iv_btn_search).setOnClickListener(this);
        ImageView wkjhIcon = ButterKnife.findById(view, R.id.iv_btn_wkjh);
        // 2秒内只能点击一次
        com.c.b.b.f.d(wkjhIcon).n(2, TimeUnit.SECONDS).g(new b.d.c_2<Void>() {
            @Override
            public void call(Void aVoid) {
                reportWkcoinClick();
            }
        });
        connectingTip.setOnClickListener(this);
        tipsLayout.setOnClickListener(this);
        // This listener is replaced or cleared by the first showBlueTips call; onClick has no case
        // for this id.
        blueTipsLayout.setOnClickListener(this);

        cardPhoto.setOnClickListener(this);
        cardVideo.setOnClickListener(this);
        cardOther.setOnClickListener(this);
        cardDoc.setOnClickListener(this);
        cardMusic.setOnClickListener(this);
        moreTagsView.setOnClickListener(this);

        // Kept hidden until a tag load reports a positive total.
        moreTagsView.setVisibility(View.GONE);

        // Tapping a tag opens that tag's page directly, without checkDeviceReady.
        recentTagsView.setOnTagClickListener(new TagsView.OnTagClickListener() {
            @Override
            public void onTagClick(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
                TagActivity.start(activity, myTagInfo);
            }
        });

        // 下拉刷新头部，顶部留10dp间距
        MaterialHeader header = new MaterialHeader(activity);
        // The header is created in code and given 10 dp of top padding before being attached to
        // the layout.
        header.setPadding(0, DensityUtil.dp2px(activity, 10), 0, 0);
        ptrLayout.setHeaderView(header);
        ptrLayout.a(header);
        ptrLayout.setPtrHandler(new in.srain.cube.views.ptr.b_2() {
            @Override
            public void a(PtrFrameLayout frameLayout) {
                // Pulling reloads the home data and device info. 1200 ms later a call is made on
                // ptrLayout whatever the state of the requests.
                refreshHomeData();
                DeviceManager.getInstance().refreshDeviceInfo();
                ptrLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrLayout.d();
                    }
                }, 1200);
            }
        });
        ptrLayout.setPinContent(true);

        // Title listeners are installed last, after pageTitleView has been bound above.
        setupTitleListeners();
    }

    /**
     * @return 当手机未联网或者无玩客云绑定关系时, 返回false;否则返回true
     */
    private boolean checkDeviceReady() {
        // Network is checked before the device, so with no network the device message is never
        // shown. Only a bound device is required; the connection state is not consulted, so true
        // can be returned while the device is unreachable.
        boolean result = false;
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil2.show("网络连接失败，请检查网络设置");
        } else if (device == null) {
            ToastUtil2.show("设备连接失败：未检测到设备");
        } else {
            result = true;
        }
        return result;
    }

    private void refreshDeviceStatus() {
        // This can be called from events and receivers before the view exists or after the
        // fragment is detached; both cases return without touching views.
        if (!isAdded() || signalStrengthView == null) {
            return;
        }

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // Every call first resets the strip to a neutral state and tag 0, then exactly one branch
        // of the chain below builds the final state.
        signalStrengthView.setVisibility(View.GONE);
        connectingTip.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.VISIBLE);
        blueTipsLayout.setVisibility(View.GONE);
        tipsInfo.setTag(0);

        // The checks run in priority order: no network, no bound device, no connection (split by
        // whether the device reports online), then no disk while sorting is idle. Example: an
        // online device that cannot be reached gets message (2) and TIP_TYPE_CLOUD_OFFLINE_2.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            showConnectingOrInfo("网络连接失败，点击查看帮助");
            tipsInfo.setTag(TIP_TYPE_NETWORK_ERROR);
        } else if (device == null) {
            showConnectingOrInfo("连接玩客云失败，点击查看帮助");
            tipsInfo.setTag(TIP_TYPE_DEVICE_NOT_FOUND);
        } else if (!UrlConstantsDevice.isConnected()) {
            if (!device.isOnline()) {
                showConnectingOrInfo("连接玩客云失败，点击查看帮助(1)");
                tipsInfo.setTag(TIP_TYPE_CLOUD_OFFLINE_1);
            } else {
                showConnectingOrInfo("连接玩客云失败，点击查看帮助(2)");
                tipsInfo.setTag(TIP_TYPE_CLOUD_OFFLINE_2);
            }
        } else if (device.isNoDisk() && !DrawerStatusManager.getInstance().isProcessing()) {
            showConnectingOrInfo("未检测到硬盘，点击查看帮助");
            tipsInfo.setTag(TIP_TYPE_NO_DISK);

            // When not casting, the static player state is set to 3. That value later makes the
            // connected branch hide the blue strip and stops loadCastingState from returning
            // early.
            if (!isCastingDlna) {
                CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = 3;
                XLLog.info(TAG, "showDeviceStatus isDlnaOrHDMIPlayingState : " + CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState);
            }

            // Even with no disk, the signal icon shows whether the device is reached over LAN or
            // remotely.
            if (UrlConstantsDevice.isLan()) {
                signalStrengthView.setVisibility(View.VISIBLE);
                signalStrengthView.setImageResource(R.drawable.signal_strength_lan);
            } else if (UrlConstantsDevice.isRemote()) {
                signalStrengthView.setVisibility(View.VISIBLE);
                signalStrengthView.setImageResource(R.drawable.signal_strength_far);
            }
        } else {
            // Connected with a disk, or with drive sorting in progress: the grey strip and spinner
            // go away and the signal icon shows LAN or remote.
            connectingProgress.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.GONE);
            signalStrengthView.setVisibility(View.VISIBLE);
            if (UrlConstantsDevice.isLan()) {
                signalStrengthView.setImageResource(R.drawable.signal_strength_lan);
            } else {
                signalStrengthView.setImageResource(R.drawable.signal_strength_far);
            }

            // Sorting progress takes precedence over any casting notice, and it has no action, so
            // the strip is not actionable during sorting.
            if (DrawerStatusManager.getInstance().isProcessing()) {
                showBlueTips(R.drawable.icon_bottom_dialog_face,
                        String.format("智能分类整理硬盘数据中，请稍后(%d)", DrawerStatusManager.getInstance().progress), null, null);
            } else {
                loadCastingState();
                // Casting state must be reloaded before this check because loadCastingState
                // refreshes isCastingDlna and isHdmiConnected.
                if (CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState == 3) {
                    blueTipsLayout.setVisibility(View.GONE);
                } else {
                    if (isCastingDlna || isHdmiConnected) {
                        // A DLNA cast is only offered for control on LAN; HDMI output is offered
                        // on any connection.
                        if (isCastingDlna && !UrlConstantsDevice.isLan()) { // Dlna投屏并且当前局域网LAN状态异常
                            blueTipsLayout.setVisibility(View.GONE);
                        } else {
                            showBlueTips(R.drawable.icon_tv_video_playing,
                                    activity.getResources().getString(R.string.video_dlna_casting_info),
                                    activity.getResources().getString(R.string.video_dlna_casting_action),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Reads the casting fields when tapped, so it uses
                                            // whatever loadCastingState stored most recently.
                                            CustomVideoPlayerActivity.startCastingPlayer(
                                                    activity, isCastingDlna, castingTitle, castingUrl, castingDuration);
                                        }
                                    });
                        }
                    } else {
                        blueTipsLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reads the stored casting map into fields. When the map is missing it only logs, and the
     * previous DLNA values stay.
     */
    private void loadCastingState() {
        Map<String, String> dlnaMap = AppConfig.getInstance().getCastingInfo();
        if (dlnaMap != null) {
            isCastingDlna = Boolean.parseBoolean(dlnaMap.get("casting_dlna"));
            castingTitle = dlnaMap.get("casting_title");
            castingUrl = dlnaMap.get("casting_url");
            castingDuration = Integer.parseInt(dlnaMap.get("casting_duration"));
            // While DLNA casting is active and the state is not 3, this returns early, so the HDMI
            // status is not re-queried and keeps its previous value.
            if (CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState != 3 && isCastingDlna) {
                XLLog.info(TAG, "getVideoCastingState() DLNA castingState : " + CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState + " , isDlna : "
                        + isCastingDlna + " , castingTitle : " + castingTitle + " , castingUrl : " + castingUrl + " , castingDuration : " + castingDuration);
                return;
            }
        } else {
            XLLog.info(TAG, "getVideoCastingState() DLNA dlnaMap : " + dlnaMap);
        }

        // Reached when there is no map or no active DLNA cast; queries the player library for the
        // HDMI link state.
        isHdmiConnected = VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getInstance());
    }

    /**
     * Records the click as a stat event before opening the coin dialog.
     */
    private void reportWkcoinClick() {
        StatManager.reportEvent("report/click/wkcoin");
        DialogHelper.showCoinDialog(activity);
    }
}
