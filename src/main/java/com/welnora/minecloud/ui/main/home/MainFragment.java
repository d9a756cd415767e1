/*
 * Drives a home screen that shows file counts per category and recent tags from the connected
 * storage device, plus a banner describing phone network, device link, disk and video casting
 * state. Lifecycle callbacks, EventBus events, a network broadcast receiver and pull-to-refresh
 * all funnel into two paths. refreshAll fires asynchronous count and tag requests, whose callbacks
 * fill in their own views. updateDeviceStatus picks one status banner. The refresh timestamps, the
 * dataIncomplete flag and lastEventTime are shared fields that throttle how often these paths run.
 * Views are bound in onViewCreated, which runs before onActivityCreated issues the first
 * refreshAll.
 */
package com.welnora.minecloud.ui.main.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.jakewharton.rxbinding.view.RxView;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.coturn.Coturn;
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
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.manager.event.OrderCode;
import com.welnora.minecloud.manager.event.EmptyReport;
import com.welnora.minecloud.manager.event.EmptyDetail;
import com.welnora.minecloud.manager.event.TextValue;
import com.welnora.minecloud.manager.event.StatusCode;
import com.welnora.minecloud.manager.snackbar.SnackBarManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserLoginChecker;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.account.PrizeTypeApi;
import com.welnora.minecloud.net.bind.GetPeerListRequest;
import com.welnora.minecloud.net.bind.GetPeerListResponse;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;
import com.welnora.minecloud.ui.storage.doc.DocActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.ui.storage.search.page.FileSearcherActivity;
import com.welnora.minecloud.ui.storage.tag.TagActivity;
import com.welnora.minecloud.ui.storage.tag.TagListActivity;
import com.welnora.minecloud.ui.storage.tag.TagRepository;
import com.welnora.minecloud.ui.storage.video.VideoMainPageActivity;
import com.welnora.minecloud.ui.upload.UploadSelection;
import com.welnora.minecloud.ui2.customview.TagsView;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;
import com.welnora.minecloud.util.DeviceInfo;
import com.welnora.minecloud.util.TintedDrawables;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import rx.functions.Action1;

/**
 * Acts as a snackbar host by handing its own snack layout, message view and action view to
 * SnackBarManager, which it registers with in onActivityCreated and leaves in onDestroy.
 */
public class MainFragment extends BaseFragment implements
        SnackBarManager.SnackBarHost {
    private static final long zeroDelay = 0;
    /**
     * Measured against lastEventTime in showConnectStatus: for the first 10,000 ms after a network
     * event or activity creation, a spinner is shown instead of the error text.
     */
    private final static long reconnectWindow = 10 * 1000; // 提示重新建立连接时间间隔
    /**
     * refreshData reloads everything without further checks once more than 30,000 ms have passed
     * since lastRefreshTime.
     */
    private final static long fullRefreshInterval = 30 * 1000; // 全量刷新间隔时间
    /**
     * A 3,000 ms minimum gap used in three places: the partial branch of refreshData, the delayed
     * re-check in showConnectStatus, and the ModeCode handler, which measures it against
     * lastDeviceUpdateTime instead.
     */
    private final static long partialRefreshInterval = 3 * 1000; // 关键数据刷新间隔时间
    /**
     * Tip codes stored as the tag of tipsInfo by updateDeviceStatus and read back in onClick for
     * rl_tips to choose which help page to open; tag 0 matches none of them, so a tap then does
     * nothing.
     */
    private static final int tipNetDisconnected = 17;
    private static final int tipDeviceFail = 18;
    private static final int tipDeviceOffline = 19;
    private static final int tipDeviceLinkFail = 20;
    private static final int tipDeviceNoDisk = 21;
    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Starts at 0, so the first refreshData always takes the full-refresh branch, because now
     * minus 0 exceeds 30,000. It is also written by the delayed runnable in showConnectStatus, so
     * both paths share one throttle.
     */
    private long lastRefreshTime = 0; // 上次刷新时间
    /**
     * Kept apart from lastRefreshTime so that ModeCode events are throttled on their own clock and
     * don't hold back resume refreshes.
     */
    private long lastDeviceUpdateTime = 0; // 上次设备更新触发刷新的时间
    /**
     * Set to true at the start of every refreshAll and reset to false by any count or tag callback
     * that fails. The partial branch of refreshData and the ModeCode handler only refresh while it
     * is false.
     */
    private boolean dataIncomplete = false;
    /**
     * One receiver instance is registered for both the system connectivity broadcast and the local
     * port-changed broadcast. The same instance is unregistered from both in onDestroy.
     */
    private BroadcastReceiver networkReceiver;

    private ProgressBar connectingProgress;
    private TextView connectingTip;
    private RelativeLayout tipsLayout;
    private TextView tipsInfo;
    private RelativeLayout blueTipsLayout;
    private ImageView blueTipsIcon;
    private TextView blueTipsInfo;
    private TextView blueTipsAction;
    private RelativeLayout snackMsgsLayout;
    private TextView snackInfo;
    private TextView snackAction;
    private ImageView pageTitleIcon;
    private ImageView signalStrengthIcon;
    private ImageView linkTokenButton;
    private PtrFrameLayout refreshLayout;

    private View photoCard;
    private View videoCard;
    private View otherCard;
    private View docCard;
    private View musicCard;
    private View tagCard;

    private TextView photoCount;
    private TextView videoCount;
    private TextView otherCount;
    private TextView docCount;
    private TextView musicCount;
    private TextView moreTagsView;
    private TagsView recentTags;
    private TextView emptyTagsView;

    /**
     * Stamped in onActivityCreated and on every broadcast received. showConnectStatus compares it
     * with the current time to choose between the spinner and the error text.
     */
    private long lastEventTime; // 上次事件发生时间

    /**
     * Casting fields filled by loadVideoCastingState from the stored player state. The blue
     * casting banner's click handler passes them to startCastingPlayer.
     */
    private boolean dlnaCasting;
    private boolean hdmiConnected;
    private String castingTitle;
    private String castingUrl;
    private int castingDuration;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after
     * process death.
     */
    public MainFragment() {
    }

    /**
     * Builds a fragment with the given title stored in its arguments under the key "title".
     */
    public static MainFragment newInstance(String title) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The action label and the click handler are applied only when both action and listener are
     * non-null. Otherwise the label is hidden and the layout's listener is cleared, so a handler
     * set by an earlier call doesn't survive into a tip that has no action.
     */
    private void showBlueTips(int iconId, String message, String action, View.OnClickListener listener) {
        blueTipsLayout.setVisibility(View.VISIBLE);
        blueTipsIcon.setImageResource(iconId);
        blueTipsInfo.setText(message);
        if (action == null || listener == null) {
            blueTipsAction.setVisibility(View.GONE);
            blueTipsLayout.setOnClickListener(null);
        } else {
            blueTipsAction.setVisibility(View.VISIBLE);
            blueTipsAction.setText(action);
            blueTipsLayout.setOnClickListener(listener);
        }
    }

    /**
     * Below API 21 each category swaps its image view for the card view variant; on API 21 and
     * above the layout is left as inflated.
     */
    private void applyLegacyCardLayout(View view) {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            view.findViewById(R.id.cardview_photo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imageview_photo).setVisibility(View.GONE);
            view.findViewById(R.id.cardview_other).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imageview_other).setVisibility(View.GONE);
            view.findViewById(R.id.cardview_video).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imageview_video).setVisibility(View.GONE);
            view.findViewById(R.id.cardview_doc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imageview_doc).setVisibility(View.GONE);
            view.findViewById(R.id.cardview_music).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imageview_music).setVisibility(View.GONE);
        }
    }

    /**
     * 展示链接的状态
     */
    private void showConnectStatus(String st) {
        // Three outcomes follow from the time since lastEventTime. If it is 10 s or more, the
        // spinner is hidden and the text is placed in tipsInfo, whose layout the caller has
        // already made visible. If it is negative, everything is hidden. Otherwise the spinner is
        // shown, and the state is checked again 1.5 s later.
        long nowTicks = System.currentTimeMillis();
        if (nowTicks - lastEventTime >= reconnectWindow) {
            connectingProgress.setVisibility(View.GONE);
            tipsInfo.setText(st);
        } else {
            // A negative elapsed time happens only when the system clock has moved backwards past
            // lastEventTime.
            if (nowTicks - lastEventTime < 0) {
                tipsLayout.setVisibility(View.GONE);
                connectingProgress.setVisibility(View.GONE);
                connectingTip.setVisibility(View.GONE);
            } else {
                tipsLayout.setVisibility(View.GONE);
                connectingProgress.setVisibility(View.VISIBLE);
                connectingTip.setVisibility(View.VISIBLE);
            }

            // Example: an event at 0 ms and a call at 4,000 ms show the spinner, then this runs at
            // 5,500 ms. If it falls through to updateDeviceStatus and an error branch is still
            // active, showConnectStatus runs again. The re-check therefore repeats every 1.5 s
            // until the 10 s window has passed or the state clears.
            connectingTip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //重连成功,判断是否分区还是在获取中
                    if (UrlConstantsDevice.isAnyConnected()
                            && DeviceManager.getInstance().isDeviceNoDisk()
                            && (System.currentTimeMillis() - lastRefreshTime) > partialRefreshInterval) {
                        // Stamping lastRefreshTime before the refresh keeps refreshData from
                        // repeating the same refresh within the next 3 s, and within 30 s unless
                        // its partial-branch conditions hold.
                        lastRefreshTime = System.currentTimeMillis();
                        XLLog.d(TAG, "main refresh -4:");
                        // The partitions request is sent with a null callback, so its result is
                        // not handled here; the refreshAll that follows reads whatever counts the
                        // device returns.
                        DevGetPartitionsRequest.getPartitions(null);
                        refreshAll();
                    } else {
                        updateDeviceStatus();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Skips the request when the view is gone or the device serial is empty. The callback shows
     * the coloured icon when the button carries a tag or the amount is above 0, and the grey icon
     * otherwise; the error arguments are not read.
     */
    private void refreshLinkTokenIcon() {
        if (getView() == null)
            return;
        if (linkTokenButton == null
                || TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn()))
            return;
        PrizeTypeApi.fetchPrizeType(DeviceManager.getInstance().getDeviceSn(),
                new PrizeTypeApi.PrizeTypeCallback() {
                    @Override
                    public void onResult(int filterResult, String filterMsg, int amount) {
                        // Any non-null tag on the button forces the coloured icon whatever amount
                        // the server returns.
                        boolean tryTab = linkTokenButton.getTag() != null;
                        if (tryTab) {
                            linkTokenButton.setImageResource(R.drawable.icon_title_bar_wkjh);
                        } else {
                            if (amount > 0) {
                                linkTokenButton.setImageResource(R.drawable.icon_title_bar_wkjh);
                            } else {
                                linkTokenButton.setImageResource(R.drawable.icon_title_bar_wkjh_grey);
                            }
                        }
                    }
                });
    }

    /**
     * Scales card heights from a design that is 750 units wide to the screen's pixel width.
     * Screens within 5 dp of 360 dp wide keep the inflated sizes.
     */
    private void reviseCardSize() {
        if (mActivity == null) {
            return;
        }
        float density = ScreenUtils2.getDensity(mActivity);
        int widthPixels = ScreenUtils2.screenWidth(mActivity);
        float dpWidth = widthPixels / density;
        if (Math.abs(dpWidth - 360.0F) < 5.0F) { //resize only when the width (in dp) is not 360
            return;
        }

        XLLog.d(TAG, "reviseCardSize");
        // Example: 1080 px at density 2.75 is about 392.7 dp, so the scaling runs. Photo becomes
        // 440/750*1080 = 633, video 417, doc 288, music 187, and other = 417+288+187+41.25−633 =
        // 300 px.
        View[] cards = new View[]{photoCard, videoCard, docCard, musicCard, otherCard};
        int[] oHeights = new int[]{440, 290, 200, 130, 210};
        // The order of the arrays matters. "other" at index 4 is computed last because its formula
        // reads the already-scaled heights at indices 0 to 3.
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cards[i].getLayoutParams();
            if (i == 4) { //other
                // Sized so that photo plus other equals video, doc and music plus a 15 dp gap
                // converted to pixels.
                oHeights[4] = (int) (oHeights[1] + oHeights[2] + oHeights[3] + 15 * density - oHeights[0]);
            } else {
                oHeights[i] = (int) (oHeights[i] / 750.0f * widthPixels);
            }
            params.height = oHeights[i];
            cards[i].setLayoutParams(params);
        }
    }

    /**
     * dataIncomplete is raised before the requests start, so a failing callback can lower it
     * again. The status banner is redrawn at once, while the photo, video, doc and music counts
     * and the tags arrive asynchronously, each updating only its own view.
     */
    private void refreshAll() {
        dataIncomplete = true;
        updateDeviceStatus();

        refreshPhotoCount();
        refreshVideoCount();
        refreshDocCount();
        refreshMusicCount();
        refreshTags();
    }

    private void refreshPhotoCount() {
        // Only response.total is read from the reply. The user id ties the query to the current
        // account, and the trailing false is passed through to the request as given.
        DevGetImgRequest.getImages(0, 0, "time", "down", null, 1, 0,
                null, 0, (UserCenter.getInstance().getUserId()), null, 0L, Long.MAX_VALUE, null,
                null, null, null, null, null, new DevGetImgRequest.ResultCallback() {
                    @Override
                    public void onResult(int code, final String curlmsg, final DevGetImgRequest.MyResponse response) {
                        // Callbacks can arrive after the fragment is detached; isAdded stops them
                        // from touching views then. On code 0 with a non-negative total the number
                        // is shown. Any other result blanks the text and clears dataIncomplete.
                        if (isAdded()) {
                            if (code == 0 && response != null && response.total >= 0) {
                                photoCount.setText(String.valueOf(response.total));
                            } else {
                                photoCount.setText("");
                                dataIncomplete = false;
                            }
                        }
                    }
                }, false);
    }

    private void refreshVideoCount() {
        DevGetRealVideoRequest.getRealVideo(0, 0, 0, 0, -1L, 0,
                UserCenter.getInstance().getUserId(), "", null, 0, new DevGetRealVideoRequest.ResultCallback() {
                    @Override
                    public void onResult(int code, final String curlmsg, final DevGetRealVideoRequest.MyResponse response) {
                        if (isAdded()) {
                            // The video reply carries its total in the videototle field, not in
                            // total as the other requests do.
                            if (code == 0 && response != null && response.videototle >= 0) {
                                videoCount.setText(String.valueOf(response.videototle));
                            } else {
                                videoCount.setText("");
                                dataIncomplete = false;
                            }
                        }
                    }
                }, false);
    }

    private void refreshDocCount() {
        // The type code 8 selects the doc count here; the music and other counts use 4 and 2 in
        // the same call.
        DevGetFileRequest.getFilesOfTypePaged(8, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String curlmsg, DevGetFileRequest.MyResponse response) {
                if (isAdded()) {
                    if (code == 0 && response != null && response.total >= 0) {
                        docCount.setText(String.valueOf(response.total));
                    } else {
                        docCount.setText("");
                        dataIncomplete = false;
                    }
                }
            }
        }, false);
    }

    private void refreshMusicCount() {
        DevGetFileRequest.getFilesOfTypePaged(4, new DevGetFileRequest.GetFileCallback() {
            @Override
            public void onResult(int code, String curlmsg, DevGetFileRequest.MyResponse response) {
                if (isAdded()) {
                    if (code == 0 && response != null && response.total >= 0) {
                        musicCount.setText(String.valueOf(response.total));
                    } else {
                        musicCount.setText("");
                        dataIncomplete = false;
                    }
                }
            }
        }, false);
    }

    private void refreshOtherCount() {
        DevGetFileRequest.getFilesOfTypePaged(
                2, new DevGetFileRequest.GetFileCallback() {
                    @Override
                    public void onResult(int code, String curlmsg,
                                         DevGetFileRequest.MyResponse response) {
                        if (isAdded()) {
                            if (code == 0 && response != null && response.total >= 0) {
                                otherCount.setText(String.valueOf(response.total));
                            } else {
                                otherCount.setText("");
                                dataIncomplete = false;
                            }
                        }
                    }
                }, false);
    }

    private void refreshTags() {
        // Before any tags have been loaded, getTags is null, so the empty placeholder is shown
        // while the first page is fetched.
        if (recentTags.getTags() == null) {
            moreTagsView.setVisibility(View.GONE);
            recentTags.setVisibility(View.GONE);
            emptyTagsView.setVisibility(View.VISIBLE);
        }
        TagRepository repo = new TagRepository();
        repo.loadFirstPage(new TagRepository.TagListCallback() {
            @Override
            public void onError(int err, String msg) {
                // On error the placeholder replaces the tags and dataIncomplete is cleared, the
                // same as a failed count.
                if (isAdded()) {
                    moreTagsView.setVisibility(View.GONE);
                    recentTags.setVisibility(View.GONE);
                    emptyTagsView.setVisibility(View.VISIBLE);
                    dataIncomplete = false;
                }
            }

            @Override
            public void onSuccess(int count, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
                if (isAdded()) {
                    // The "more" link depends on count and not on the list. It can therefore be
                    // visible while the returned list is empty.
                    moreTagsView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    if (tags == null || tags.isEmpty()) {
                        recentTags.setVisibility(View.GONE);
                        emptyTagsView.setVisibility(View.VISIBLE);
                    } else {
                        recentTags.setVisibility(View.VISIBLE);
                        emptyTagsView.setVisibility(View.GONE);
                        // The first fill uses setTagsWithMaxLines with a limit of 2; later fills
                        // only replace the tags and rely on the layout listener below to clamp the
                        // height.
                        if (recentTags.getTags() == null) {
                            recentTags.setTagsWithMaxLines(tags, 2);
                        } else {
                            recentTags.setTags(tags);
                        }
                        // Runs once after the next layout pass. If the tags wrapped onto more than
                        // 2 flex lines they are clamped to 2; otherwise the height is reset. The
                        // listener then removes itself so later layouts aren't affected.
                        recentTags.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (recentTags.getFlexLines() != null && recentTags.getFlexLines().size() > 2) {
                                    recentTags.setMaxLines(2);
                                } else {
                                    recentTags.resetHeight();
                                }
                                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean);
                                // older releases only have the deprecated
                                // removeGlobalOnLayoutListener.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    recentTags.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    recentTags.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void updateDeviceStatus() {
        // Event handlers and the broadcast receiver can call this before onViewCreated has bound
        // the views; signalStrengthIcon stays null until then, so it serves as the guard.
        if (!isAdded() || signalStrengthIcon == null) {
            return;
        }
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();

        // Every indicator is reset first so that nothing from the previous state lingers. The
        // branches below then choose one state, checked in order: phone offline, no device, device
        // connected, device not connected.
        signalStrengthIcon.setVisibility(View.GONE);
        connectingTip.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.VISIBLE);
        blueTipsLayout.setVisibility(View.GONE);

        // Resetting the tag to 0 means a tap on the tips banner does nothing unless one of the
        // branches below sets a code.
        tipsInfo.setTag(0);

        if (mActivity != null && !WirelessUtils.isActiveNetworkConnected(mActivity)) {
            // 展示无网络
            showConnectStatus(getString(R.string.check_phone_net_disconnection_help));
            tipsInfo.setTag(tipNetDisconnected);
        } else if (currentDevice == null) {
            // 无设备
            showConnectStatus(getString(R.string.check_device_fail_help));
            tipsInfo.setTag(tipDeviceFail);
        } else if (UrlConstantsDevice.isAnyConnected()) {
            // While the device is scanning, the no-disk check is skipped, so the scanning banner
            // in the else branch takes over.
            if (currentDevice.isNoDisk() && !DrawerStatusManager.getInstance().isScanning()) {
                showConnectStatus(getString(R.string.check_device_null_help));
                tipsInfo.setTag(tipDeviceNoDisk);

                if (!dlnaCasting) {
                    // Writes 3 into the player's shared static state unless DLNA casting is
                    // active. The connected branch below tests this same value to decide whether
                    // to hide the casting banner.
                    CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = 3;
                    XLLog.info(TAG, "showDeviceStatus isDlnaOrHDMIPlayingState : " + CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState);
                }
                // The LAN icon is shown when a device IP is known and the far icon when the local
                // relay is running; with neither, the icon stays hidden.
                if (UrlConstantsDevice.hasDeviceIp()) {
                    signalStrengthIcon.setVisibility(View.VISIBLE);
                    signalStrengthIcon.setImageResource(R.drawable.signal_strength_lan);
                } else if (UrlConstantsDevice.isLocalCoturnRunning()) { // can p2p connect
                    signalStrengthIcon.setVisibility(View.VISIBLE);
                    signalStrengthIcon.setImageResource(R.drawable.signal_strength_far);
                }
            } else {
                // Healthy link: the error banner and spinner are hidden and the signal icon shows
                // LAN or far depending on whether a device IP is known.
                connectingProgress.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                signalStrengthIcon.setVisibility(View.VISIBLE);
                if (UrlConstantsDevice.hasDeviceIp()) {
                    signalStrengthIcon
                            .setImageResource(R.drawable.signal_strength_lan);
                } else {
                    signalStrengthIcon
                            .setImageResource(R.drawable.signal_strength_far);
                }
                if (DrawerStatusManager.getInstance().isScanning()) {
                    // 展示正在扫描分类
                    showBlueTips(R.drawable.icon_bottom_dialog_face,
                            String.format(getString(R.string.waiting_by_classify), DrawerStatusManager.getInstance().drawerStatus), null, null);
                } else {
                    // Casting state has to be reloaded before the test below, because dlnaCasting
                    // decides whether the banner appears.
                    loadVideoCastingState();
                    if (CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState != 3) {
                        // DLNA casting without a LAN IP hides the banner. Every other case shows
                        // it, with an action that reopens the player using the stored title, URL
                        // and duration.
                        if (dlnaCasting && !UrlConstantsDevice.hasDeviceIp()) {
                            blueTipsLayout.setVisibility(View.GONE);
                        } else {
                            if (mActivity != null) {
                                showBlueTips(R.drawable.icon_tv_video_playing, mActivity.getResources().getString(R.string.video_dlna_casting_info),
                                        mActivity.getResources().getString(R.string.video_dlna_casting_action),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                CustomVideoPlayerActivity.startCastingPlayer(mActivity,
                                                        dlnaCasting, castingTitle, castingUrl, castingDuration);
                                            }
                                        });
                            }
                        }
                    } else { // 界面得隐藏去连接容器
                        blueTipsLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // The same base text gets a suffix: (1) when the device is offline, (2) when it is
            // online but the link failed, and (3) when it is online and Coturn reports error
            // 20611. The tip code differs only between offline and link failure.
            StringBuilder tipInfo = new StringBuilder(getString(R.string.check_device_fail_help));
            if (currentDevice.isOnline()) {
                if (Coturn.getErrorCode() == 20611) {
                    tipInfo.append("(3)");
                } else {
                    tipInfo.append("(2)");
                }

                showConnectStatus(tipInfo.toString());
                tipsInfo.setTag(tipDeviceLinkFail);
            } else {
                tipInfo.append("(1)");
                showConnectStatus(tipInfo.toString());
                tipsInfo.setTag(tipDeviceOffline);
            }
        }
    }

    private void loadVideoCastingState() {
        // Boolean.parseBoolean returns false for a missing "casting_dlna" entry. Integer.parseInt
        // needs "casting_duration" to be a decimal integer string and throws NumberFormatException
        // otherwise.
        Map<String, String> dlnaMap = AppConfig.getInstance().getVideoPlayerCasingState();
        if (dlnaMap != null) {
            dlnaCasting = Boolean.parseBoolean(dlnaMap.get("casting_dlna"));
            castingTitle = dlnaMap.get("casting_title");
            castingUrl = dlnaMap.get("casting_url");
            castingDuration = Integer.parseInt(dlnaMap.get("casting_duration"));
            // When DLNA casting is active and the state is not 3, the method returns early, so the
            // HDMI status is only queried in the other cases.
            if (CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState != 3 && dlnaCasting) {
                XLLog.info(TAG, "getVideoCastingState() DLNA castingState : " + CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState
                        + " , isDlna : " + dlnaCasting + " , castingTitle : " + castingTitle
                        + " , castingUrl : " + castingUrl + " , castingDuration : " + castingDuration);
                return;
            }
        } else {
            XLLog.info(TAG, "getVideoCastingState() DLNA dlnaMap : " + dlnaMap);
        }
        hdmiConnected = VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getInstance());
    }

    /**
     * Gate for every navigation tap: it shows a toast naming the first failing check and returns
     * false. When mActivity is null the network check is skipped and only the device's presence
     * decides.
     */
    private boolean checkNetworkAndDevice() {
        boolean result = false;
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (mActivity != null && !WirelessUtils.isActiveNetworkConnected(mActivity)) {
            ToastUtil2.show(R.string.check_phone_net_disconnection);
        } else if (currentDevice == null) {
            ToastUtil2.show(R.string.check_device_null);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reports the click statistic before opening the coins plan; both steps are skipped when there
     * is no host activity.
     */
    private void showWkCoinDialog() {
        if (mActivity != null) {
            StatManager.reportEvent(ReportEvent.CLICK_WKCOIN.path);
            BeginnerGuideManager.openCoinsPlan(mActivity);
        }
    }

    @Override
    @Nullable
    public BaseActivity getHostActivity() {
        return mActivity;
    }

    /**
     * Reloads only when the flag passed in is true; refreshData applies its own time throttling on
     * top.
     */
    public void onVisibleChanged(boolean wasVisibleBefore) {
        if (wasVisibleBefore) {
            refreshData();
        }
    }

    @Override
    public View getSnackLayout() {
        return snackMsgsLayout;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public TextView getMessageView() {
        return snackInfo;
    }

    @Override
    public TextView getActionView() {
        return snackAction;
    }

    /**
     * Three tiers. More than 30 s since the last refresh reloads everything. More than 3 s reloads
     * too, but only while connected and dataIncomplete is false. Anything sooner only redraws the
     * status. Example: refresh at 0 s, then a resume at 5 s with dataIncomplete true falls through
     * to the status-only branch. The LAN check and link-token icon run on every call.
     */
    public void refreshData() {
        long nowTicks = System.currentTimeMillis();

        if ((nowTicks - lastRefreshTime) > fullRefreshInterval) { // 离上次刷新大于30秒，刷新全部
            lastRefreshTime = System.currentTimeMillis();
            XLLog.d(TAG, "main refresh -1:Resume");
            refreshAll();
        } else if (!dataIncomplete && UrlConstantsDevice.isAnyConnected() && (nowTicks - lastRefreshTime) > partialRefreshInterval) {
            lastRefreshTime = System.currentTimeMillis();
            XLLog.d(TAG, "main refresh -2:Resume");
            refreshAll();
        } else {
            updateDeviceStatus();
        }
        // 局域网连接时检查局域网连接状态
        if (UrlConstantsDevice.hasDeviceIp()) {
            DeviceSearchManager.getInstance().checkLanConnection();
        }
        refreshLinkTokenIcon();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point onViewCreated has bound the views that refreshAll touches. Stamping
        // lastEventTime makes showConnectStatus show the spinner for the first 10 s instead of an
        // error.
        SnackBarManager.getInstance().register(this);
        lastEventTime = System.currentTimeMillis();
        refreshAll();
    }

    @Override
    public void onClick(final View view) {
        if (mActivity != null) {
            super.onClick(view);
            Map<String, String> report;
            switch (view.getId()) {
                case R.id.tv_more_tags:
                    if (checkNetworkAndDevice()) {
                        TagListActivity.start(mActivity, true);
                    }
                    break;
                case R.id.card_photo:
                    if (checkNetworkAndDevice()) {
                        AlbumsActivity.start(mActivity);
                    }
                    break;
                case R.id.card_other:
                    // The statistic is posted before the gate, so a tap on this card is counted
                    // even when navigation is refused.
                    report = new HashMap<>();
                    report.put("action_type", "1");
                    StatManager.postAsync(ReportEvent.FILE_MANAGE.path, report, null, null);

                    if (checkNetworkAndDevice()) {
                        DiskManagerActivity.start(mActivity);
                    }
                    break;
                case R.id.card_video:
                    if (checkNetworkAndDevice()) {
                        VideoMainPageActivity.start(mActivity);
                    }
                    break;
                case R.id.card_doc:
                    if (checkNetworkAndDevice()) {
                        DocActivity.launch(mActivity, 0);
                    }
                    break;
                case R.id.card_music:
                    if (checkNetworkAndDevice()) {
                        DocActivity.launch(mActivity, 1);
                    }
                    break;

                case R.id.iv_btn_search:
                    if (checkNetworkAndDevice()) {
                        FileSearcherActivity.launch(mActivity);
                    }
                    break;
                case R.id.view_signal_strength:
                    BeginnerGuideManager.showSignalTipsDialog(mActivity);
                    updateDeviceStatus();
                    break;
                case R.id.rl_tips:
                    // The tag was stored with setTag(int), which autoboxes it, so the cast to
                    // Integer holds for every value this class sets.
                    Integer tag = (Integer) tipsInfo.getTag();
                    if (tag != null) {
                        switch (tag.intValue()) {
                            case tipNetDisconnected:
                                // Devices whose language matches simplified Chinese get the
                                // Chinese help page; all others get the default one.
                                WebViewActivity.start(mActivity,
                                        Locale.SIMPLIFIED_CHINESE.getLanguage()
                                                .equals(DeviceInfo.getLanguage()) ? ApiEndpoints.NET_ERROR_HELP_CN_URL
                                                : ApiEndpoints.NET_ERROR_HELP_URL, getString(R.string.q_detail));
                                break;
                            case tipDeviceFail:
                            case tipDeviceOffline:
                            case tipDeviceLinkFail:
                                // Starts a device-list refetch whose result is only logged when a
                                // successful reply still leaves no current device. The help page
                                // opens immediately without waiting for it.
                                DeviceManager.getInstance().fetchDevice(new GetPeerListRequest.GetPeerListCallback() {
                                    @Override
                                    public void onResult(int code, String errMsg, GetPeerListResponse.DeviceEntities response) {
                                        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
                                        if (code == 0 && response != null) {
                                            if (currentDevice == null) {
                                                XLLog.warn(TAG, "bind null");
                                            }
                                        }
                                    }
                                });
                                WebViewActivity.start(mActivity,
                                        ApiEndpoints.APP_DISCONNECT_URL + "&title=" + getString(R.string.q_detail));
                                break;
                            case tipDeviceNoDisk:
                                // Re-requests partitions with no callback, then opens the no-disk
                                // help page.
                                DevGetPartitionsRequest.getPartitions(null);
                                WebViewActivity.start(mActivity,
                                        ApiEndpoints.MNT_NODISK_URL + "&title=" + getString(R.string.q_detail));
                                break;
                        }
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast restarts the 10 s spinner window. When a link exists, the page
                // and device list are refreshed; otherwise the status is redrawn, and only a
                // port-change broadcast also triggers a session check.
                lastEventTime = System.currentTimeMillis();
                if (UrlConstantsDevice.isAnyConnected()) {
                    refreshAll();
                    DeviceManager.getInstance().refreshDevices();
                } else {
                    updateDeviceStatus();
                    if (intent != null && "com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED".equals(intent.getAction())) {
                        UserLoginChecker.getInstance().checkSession();
                    }
                }
            }
        };
        // If mActivity is null here, neither registration happens; onDestroy applies the same null
        // check before unregistering.
        if (mActivity != null) {
            mActivity.registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(networkReceiver, new IntentFilter("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED"));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus and the snackbar manager before the receivers, so no event or
        // snackbar request reaches the fragment after this point.
        EventBus.getDefault().unregister(this);
        SnackBarManager.getInstance().unregister(this);
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
        // registered; the catch absorbs it, and in that case the local unregister after it is
        // skipped.
        try {
            if (networkReceiver != null && mActivity != null) {
                mActivity.unregisterReceiver(networkReceiver);
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * A finished scan shows a toast and reloads all counts; progress updates only redraw the
     * status, which shows the scanning text from drawerStatus.
     */
    public void onEventMainThread(
            DrawerStatusManager.DrawerStatusEvent drawerStatusEvent) { // 扫描好了刷新数据
        if (drawerStatusEvent.notifyFinished) {
            // 停止扫描
            ToastUtil2.show(R.string.cadd_adding_done);
            refreshAll();
        } else {
            updateDeviceStatus();
        }
    }

    public void onEventMainThread(StatusCode statusCode) {
        // Only a code of 0 while a device IP is known triggers a full reload; other codes are
        // ignored.
        if (statusCode.getCode() == 0 && UrlConstantsDevice.hasDeviceIp()) {
            refreshAll();
        }
    }

    public void onEventMainThread(ModeCode mc) {
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        // Reloads only when the last load hasn't failed, a link exists, the device has a disk and
        // more than 3 s have passed since the last ModeCode reload; otherwise the status is
        // redrawn.
        if (dataIncomplete == false && UrlConstantsDevice.isAnyConnected()
                && currentDevice != null && !currentDevice.isNoDisk()
                && (System.currentTimeMillis() - lastDeviceUpdateTime) > partialRefreshInterval) {
            lastDeviceUpdateTime = System.currentTimeMillis();
            XLLog.d(TAG, "DeviceUpdateEvent -3");
            refreshAll();
        } else {
            updateDeviceStatus();
        }

        // Pending upload selections reopen the file selector once the device reports a non-empty
        // default directory for index 0.
        if(UploadSelection.getInstance().hasSelectedPaths()){
            if(currentDevice != null && !TextUtils.isEmpty(currentDevice.getDefaultDir(0))){
                if(mActivity != null){
                    UploadSelection.openFileSelector(mActivity);
                }
            }
        }
    }

    public void onEventMainThread(OrderCode orderCode) {
        // Reloads on every such event, without throttling.
        refreshAll();
    }

    public void onEventMainThread(EmptyReport detail) {
        // Reads the same config flag as onViewCreated, so the link-token button's visibility
        // follows config updates.
        linkTokenButton
                .setVisibility(AppConfig.getInstance().getConfigOrDefault().showLinkToken ? View.VISIBLE
                        : View.GONE);
    }

    public void onEventMainThread(EmptyDetail detail) {
        refreshTags();
    }

    public void onEventMainThread(TextValue detail) {
        updateDeviceStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume goes through refreshData, so switching quickly between screens is throttled
        // by the 3 s and 30 s intervals.
        refreshData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        connectingProgress = (ProgressBar) view
                .findViewById(R.id.pb_connecting);
        connectingTip = (TextView) view.findViewById(R.id.tv_connecting_tip);
        tipsLayout = (RelativeLayout) view.findViewById(R.id.rl_tips);
        tipsInfo = (TextView) view.findViewById(R.id.tv_tips_info);
        blueTipsLayout = (RelativeLayout) view.findViewById(R.id.rl_tips_blue);
        blueTipsIcon = (ImageView) view.findViewById(R.id.iv_tips_icon_blue);
        blueTipsInfo = (TextView) view.findViewById(R.id.tv_tips_info_blue);
        blueTipsAction = (TextView) view.findViewById(R.id.tv_tips_action_blue);
        snackMsgsLayout = (RelativeLayout) view.findViewById(R.id.rl_snack_msgs);
        snackInfo = (TextView) view.findViewById(R.id.tv_snack_info);
        snackAction = (TextView) view.findViewById(R.id.tv_snack_action);
        pageTitleIcon = (ImageView) view.findViewById(R.id.iv_page_title);
        // This first title image is overwritten further down by the device-specific choice.
        pageTitleIcon.setImageResource(AppApplication.isBeta() ? R.drawable.page_title_beta : R.drawable.page_title);

        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        int drawableId;
        if (currentDevice == null) {
            drawableId = AppApplication.isBeta() ? R.drawable.page_title_beta : R.drawable.page_title;
        } else {
            // Product id 422 gets its own title image; every other product, like the no-device
            // case, uses the beta or regular image.
            switch (currentDevice.getProductId()) {
                case 422:
                    drawableId = R.drawable.page_title_pro;
                    break;
                default:
                    drawableId = AppApplication.isBeta() ? R.drawable.page_title_beta : R.drawable.page_title;
                    break;
            }
        }
        pageTitleIcon.setImageResource(drawableId);

        signalStrengthIcon = (ImageView) view
                .findViewById(R.id.view_signal_strength);

        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_mainpage);
        photoCard = view.findViewById(R.id.card_photo);
        videoCard = view.findViewById(R.id.card_video);
        otherCard = view.findViewById(R.id.card_other);
        docCard = view.findViewById(R.id.card_doc);
        musicCard = view.findViewById(R.id.card_music);
        tagCard = view.findViewById(R.id.card_tag);

        // Must run after the card fields are assigned, because reviseCardSize reads their layout
        // params.
        reviseCardSize();
        applyLegacyCardLayout(view);

        photoCount = (TextView) view.findViewById(R.id.tv_count_photo);
        videoCount = (TextView) view.findViewById(R.id.tv_count_video);
        otherCount = (TextView) view.findViewById(R.id.tv_count_other);
        docCount = (TextView) view.findViewById(R.id.tv_count_doc);
        musicCount = (TextView) view.findViewById(R.id.tv_count_music);

        moreTagsView = (TextView) view.findViewById(R.id.tv_more_tags);
        moreTagsView.setCompoundDrawablesWithIntrinsicBounds(null, null, TintedDrawables.createTintedDrawable(view.getContext(),
                R.drawable.arrow, ContextCompat.getColor(view.getContext(), R.color.common_blue)), null);
        recentTags = (TagsView) view.findViewById(R.id.view_recent_tags);
        emptyTagsView = (TextView) view.findViewById(R.id.tv_empty_tags_view);

        // Most clickable views share this fragment as listener and are told apart in onClick by
        // id; the link-token button and tag chips have their own handlers.
        signalStrengthIcon.setOnClickListener(this);
        view.findViewById(R.id.iv_btn_search).setOnClickListener(this);
        linkTokenButton = (ImageView) view.findViewById(R.id.iv_btn_wkjh);
        // 2 秒内只响应第一次点击
        RxView.clicks(linkTokenButton)
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        showWkCoinDialog();
                    }
                });
        linkTokenButton
                .setVisibility(AppConfig.getInstance().getConfigOrDefault().showLinkToken ? View.VISIBLE
                        : View.GONE);
        connectingTip.setOnClickListener(this);
        tipsLayout.setOnClickListener(this);
        blueTipsLayout.setOnClickListener(this);
        photoCard.setOnClickListener(this);
        videoCard.setOnClickListener(this);
        otherCard.setOnClickListener(this);
        docCard.setOnClickListener(this);
        musicCard.setOnClickListener(this);
        moreTagsView.setOnClickListener(this);
        // Hidden until refreshTags succeeds with a count above 0.
        moreTagsView.setVisibility(View.GONE);
        recentTags.setOnTagClickListener(new TagsView.OnTagClickListener() {
            @Override
            public void onTagClick(TagsView parent, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
                if (mActivity != null) {
                    TagActivity.start(mActivity, tag);
                }
            }
        });

        // The header is padded 10 dp from the top and wired as both header view and UI handler.
        // setPinContent(true) keeps the content still while the header moves.
        if (mActivity != null) {
            MaterialHeader header = new MaterialHeader(mActivity);
            header.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);
            refreshLayout.setHeaderView(header);
            refreshLayout.addPtrUIHandler(header);
            refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Pull-to-refresh reloads the page and the device list, then ends the
                    // animation after a fixed 1,200 ms whether or not the requests have returned.
                    refreshAll();
                    DeviceManager.getInstance().refreshDevices();

                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.refreshComplete();
                        }
                    }, 1200);
                }
            });
            refreshLayout.setPinContent(true);
        }

        // The debug menu is attached to the title icon only when AppBuildConfig.FLAG_COMBINED is
        // set.
        if (AppBuildConfig.FLAG_COMBINED) {
            DebugMenuManager.bindDebugMenu(mActivity, pageTitleIcon);
        }
    }

}
