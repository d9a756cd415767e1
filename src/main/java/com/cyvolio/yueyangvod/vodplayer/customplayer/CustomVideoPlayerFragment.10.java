package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.DLNAUtil;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.utils.ConvertUtil;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.NetWorkStateReceiver;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vod.ui.VodContentFragment;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.Device;

/**
 * Hosts the custom video player: local playback through APlayerAndroid, or a casting-only screen
 * that drives a DLNA or HDMI target without opening a local player.
 */
public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();

    private Runnable mUpdateRunnable;

    private final ScheduledExecutorService mUpdateScheduler;

    private Handler mUIHandler;

    private Handler.Callback mTaskOperateMessageListener;

    private FragmentManager mFragmentManager;
    private VodContentFragment mVideoListFragment;

    private Activity mActivity;

    private int mCurPlayerSeekPosition;
    private String mVideoPositionAction;
    private Handler mVideoPositionHandler;

    private boolean mIsDone;

    private CustomVideoPlayerView mVodPlayerView;

    private boolean isPlayingPause;
    private boolean isPaused;

    private int mCurBuffer;
    private long mFirstBufferTime;

    private String mVideo;
    private Serializable mToken;
    private String mTitle;
    private int mVideoDuration;
    private String mDlnaUrl;

    private boolean mVideoShowNext;

    private boolean isCheckNet;

    private ExecutorService mCachedThreadPool;

    private VodManager.AppDataListener mAppDataListener;

    private BroadcastReceiver mSubtitleBroadcastReceiver;

    private APlayerAndroid mAPlayer;

    /**
     * This is static, so the last casting playback state outlives a fragment instance and is read
     * again by the next casting-only screen. It starts at 3.
     */
    public static int isDlnaOrHDMIPlayingState = 3;

    private boolean isCastingDlna;
    private boolean isCastingOnly;
    private boolean isHDMICasting;
    private boolean mHasHDMIConnected;
    private VodDLNACastingView mDlnaCastingLayout;
    public static Device mCurSelectedDevice;

    private RelativeLayout mDlnaDeviceLayout;
    private LinearLayout mDlnaSearchingLayout;
    private LinearLayout mDlnaSearchingNoDeviceLayout;
    private ListView mDlnaDeviceListView;

    private int mDeviceNum;

    private Runnable mDlnaNoDeviceRunnable;

    private int mCurVideoIndex;

    /**
     * These parallel static lists must be filled before the fragment is created. onCreate takes
     * entry 0 of each as the first video to play.
     */
    public static ArrayList<String> mTitleList;
    public static ArrayList<Long> mVideoDurationList;
    public static ArrayList<String> mVideoUrlList;
    public static ArrayList<String> mDlnaUrlList;
    public static ArrayList<Serializable> mTokenList;

    private boolean isLan;
    private String sn;
    private String video_cid;
    private long first_screen_buffer_time;

    private long mFirstBufferTime_Start;
    private long video_head_pull_time;
    private boolean mFirstBufferRecordDone;

    private String file_type;
    private boolean download;
    private String file_size;
    private String file_duration;
    private String video_ratio;
    private String video_bitrate;

    private long average_buffer_time;
    private long total_buffer_time;
    private long this_buffer_time;

    private int seek_count;
    private int buffer_count;
    private int download_speed_count;
    private StringBuilder download_speed;

    private Runnable mNetworkCheckRunnable;
    private NetWorkStateReceiver netWorkStateReceiver;

    public static boolean isMobileNetwork;

    private boolean isDownloadTaskSwitchOn;

    private Runnable mPlayerSeekRunnable;
    private Runnable mHideSeekInfoRunnable;

    /**
     * This is static, so a single download task is shared by every instance of this fragment.
     */
    private static DownloadTask mDownloadTask = null;
    private boolean hasRecordDownloadState;

    public interface SeriesVideoDataListener {
        String getVideoCid(int index);
        String getFileType(int index);
        String getFileSize(int index);
        String getFileDuration(int index);
        String getVideoRatio(int index);
        String getVideoBitrate(int index);
    }

    /**
     * Metadata is looked up by mCurVideoIndex, so the index must be valid for the listener's
     * series.
     */
    public static SeriesVideoDataListener mSeriesVideoDataListener;

    public void setVideoPlay(IVideoPlay videoPlay) {
        this.mVideoPlay = videoPlay;
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
        XLLogVod.w(TAG, "setIsPaused isPaused : " + isPaused);
    }

    private IVideoPlay mVideoPlay;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLLogVod.i(TAG, "EnterPlayer onCreate");

        isMobileNetwork = NetHelper.isMobileNet(mActivity);

        mAppDataListener = VodManager.getInstance().getAppDataListener();

        mCachedThreadPool = Executors.newCachedThreadPool();

        if (isDownloadTaskSwitchOn) {
            initDownloadLib();
        }

        initDlna();

        // Keeps the screen on for as long as this window holds the flag.
        if (mActivity != null) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Casting-only arguments carry the title, URL and duration directly. Otherwise
                // these values come from entry 0 of the static lists.
                isCastingOnly = bundle.getBoolean("video_casting_only_key");

                if (isCastingOnly) {
                    isCastingDlna = bundle.getBoolean("video_casting_dlna_key");

                    mTitle = bundle.getString("video_casting_title_key");
                    mDlnaUrl = bundle.getString("video_casting_url_key");

                    mVideoDuration = bundle.getInt("video_casting_duration_key");
                    XLLogVod.i(TAG, "onCreate isCastingOnly isCastingDlna : " + isCastingDlna
                            + " , mTitle : " + mTitle + " , mDlnaUrl : " + mDlnaUrl + " , mVideoDuration : "
                            + mVideoDuration);
                } else {
                    mVideoShowNext = bundle.getBoolean("video_show_next_key");
                    if (mTitleList != null && mTitleList.size() > 0) {
                        mTitle = mTitleList.get(0);
                    }
                    if (mVideoDurationList != null && mVideoDurationList.size() > 0) {
                        // A null element would throw on unboxing. Values above Integer.MAX_VALUE
                        // are truncated by intValue().
                        mVideoDuration = new Long(mVideoDurationList.get(0)).intValue();
                    }
                    if (mVideoUrlList != null && mVideoUrlList.size() > 0) {
                        mVideo = mVideoUrlList.get(0);
                        // Runs only after mVideo has been set from the list.
                        transRealVideoUrl();
                    }

                    mCurPlayerSeekPosition = bundle.getInt("video_position_key");
                    mVideoPositionAction = bundle.getString("video_position_action");
                    if (mTokenList != null && mTokenList.size() > 0) {
                        mToken = mTokenList.get(0);
                    }
                    if (mDlnaUrlList != null && mDlnaUrlList.size() > 0) {
                        mDlnaUrl = mDlnaUrlList.get(0);

                    }

                    isCheckNet = bundle.getBoolean("video_check_net_key");
                }

                XLLogVod.i(TAG, "onCreate mVideo : " + mVideo + " , mDlnaUrl : " + mDlnaUrl
                        + " , mVideoShowNext : " + mVideoShowNext);
                XLLogVod.i(
                        TAG,
                        "isDeviceOnline : "
                        + (mAppDataListener != null ? mAppDataListener.isDeviceOnline() : null)
                                + " , isCoturn : "
                                + (mAppDataListener != null ? mAppDataListener.isCoturn() : null));
            }
        }

        // Created in onCreate on the main thread, so every runnable posted to it later runs on the
        // UI thread.
        mUIHandler = new Handler(mTaskOperateMessageListener);

        mVideoPositionHandler = new Handler();

        if (mAppDataListener != null) {
            sn = mAppDataListener.getDeviceSNCode();
            isLan = mAppDataListener.isLan();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vod_player_custom_view, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scheduler is shut down in onDestroyView, and scheduling on a shut-down executor
        // throws RejectedExecutionException. It fires immediately, then 1 second after each run
        // ends.
        if (mUpdateScheduler != null && !mUpdateScheduler.isShutdown()) {
            mUpdateScheduler.scheduleWithFixedDelay(mUpdateRunnable, 0, 1, TimeUnit.SECONDS);
        }

        initDlnaView();

        XLLogVod.d(TAG, "onViewCreated isCastingOnly : " + isCastingOnly
                + " , isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState
                + " , isCastingDlna : " + isCastingDlna + " , castingTitle : " + mTitle
                + " , castingUrl : " + mDlnaUrl + " , castingDuration : " + mVideoDuration
                + " , mCurSelectedDevice : " + mCurSelectedDevice);
        // Casting-only mode shows the controls at position 0 with the passed duration and never
        // opens a local player.
        if (isCastingOnly) {
            if (mVodPlayerView != null) {
                mVodPlayerView.hideFirstLoading();
                mVodPlayerView.initTitle(mTitle);
                mVodPlayerView.mediaPlayerPrepared(0, mVideoDuration);
                mVodPlayerView.updatePlayBtnImg(isDlnaOrHDMIPlayingState != 1);
            }
            mDlnaCastingLayout.setVisibility(View.VISIBLE);
            // Any casting that is not DLNA is treated as HDMI.
            isHDMICasting = !isCastingDlna;
            mDlnaCastingLayout.showLoadingBar(false);
            if (isCastingDlna) {
                if (mCurSelectedDevice != null) {
                    // The static device chosen before this fragment existed is handed to
                    // DLNAContainer so that casting targets it.
                    DLNAContainer.getInstance().setSelectedDevice(mCurSelectedDevice);
                    mDlnaCastingLayout.updateCastingTips(true,
                            DLNAUtil.formatDeviceName(getContext(), mCurSelectedDevice));
                    XLLogVod.v(TAG, "onViewCreated mCurSelectedDevice formatDeviceName : "
                            + DLNAUtil.formatDeviceName(getContext(), mCurSelectedDevice));
                }
            } else {
                mDlnaCastingLayout.updateCastingTips(true,
                        mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
                mHasHDMIConnected =
                        VodUtil.getInstance().isHDMIStatusConnected(
                                mAppDataListener != null ? mAppDataListener.getApplication() : null);
            }
            XLLogVod.v(TAG, "onViewCreated getDLNAPosition()...");
            getDLNAPosition();
            mVodPlayerView.showDlnaBtn(false);
        } else {
            if (mVodPlayerView != null) {
                // The old surface is released first so that only one SurfaceView is attached to
                // the player view.
                releaseSurfaceView();
                SurfaceView mSurfaceView = createSurfaceView();
                initData(mSurfaceView);
            }
            VodUtil.getInstance().showVideoPlayerGuide(mActivity,
                    mVodPlayerView != null ? mVodPlayerView.getTitleBarView() : null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        XLLogVod.i(TAG, "onResume.....");
        setIsPaused(false);
        registerNetChange();

        // The network check is skipped for local "file:" URLs, which need no network.
        if (isCheckNet && mVideo != null && !mVideo.startsWith("file:")) {
            initNetWorkCheckTimer();
        }

        // Playback resumes only when onPause paused it. A video the user paused stays paused. The
        // flag is cleared either way.
        if (isPlayingPause && !isPlaying()) {
            playBtnOperation();
        }
        if (isPlayingPause) {
            isPlayingPause = false;
        }
    }

    @Override
    public void onPause() {
        setIsPaused(true);
        XLLogVod.i(TAG, "onPause.....");

        mUIHandler.removeCallbacks(mNetworkCheckRunnable);
        if (mActivity != null) {
            mActivity.unregisterReceiver(netWorkStateReceiver);
        }

        // Playback is paused here and isPlayingPause is set so that onResume knows to restart it.
        if (isPlaying()) {
            isPlayingPause = true;
            playBtnOperation();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        XLLogVod.d(TAG, "onDestroyView.....");

        String download_speed_str = "";
        // Statistics are reported only when the average buffer time is at most 10,000,000.
        // Otherwise the whole report is dropped.
        if (average_buffer_time <= 10000000) {
            if (download_speed != null) {
                download_speed_str = download_speed.toString();
            }
            VodUtil.getInstance().reportVideoDetailInfo(sn, isLan, file_type, download, file_size,
                    file_duration, video_bitrate, video_head_pull_time, first_screen_buffer_time,
                    mFirstBufferTime, average_buffer_time, seek_count, buffer_count,
                    download_speed_str, NetHelper.isWifi(mActivity.getApplicationContext()),
                    video_ratio);
        }

        stopVideoPositionBroadcastTask();
        if (mCachedThreadPool != null) {
            mCachedThreadPool.shutdown();
        }
        if (mUpdateScheduler != null) {
            mUpdateScheduler.shutdown();
        }

        // The casting state must be saved before the DLNA service is stopped on the next line.
        if (isDlnaCastingVisible()) {
            saveVideoCastingState();
        }
        DLNAUtil.stopDLNAService(mActivity.getApplicationContext());

        if (mActivity != null && mSubtitleBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mSubtitleBroadcastReceiver);
        }

        if (mAPlayer != null) {
            // Listeners are removed before close and destroy so that player callbacks cannot reach
            // this destroyed fragment.
            clearPlayerListeners();
            mAPlayer.close();
            mAPlayer.destroy();
        }

        // The end event is recorded before the task is cleared, because recording needs the task.
        recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_ENDED);
        clearDownloadTask();
        if (isDownloadTaskSwitchOn) {
             DownloadTask.uninitXLEngine(mActivity.getApplicationContext());
        }

        super.onDestroyView();
    }

    public void init() {
        if (mVideoListFragment != null) {
            mVideoListFragment.init();
        }
    }

    public void showCastingDevice(Context context, boolean needShowDialog) {
        if (context != null) {
            XLLogVod.i(TAG, "showCastingDevice.....");

            updateCastingList();

            if (needShowDialog) {
                mDlnaDeviceLayout.startAnimation(AnimationUtils.loadAnimation(
                        mActivity.getApplicationContext(), R.anim.vod_control_bar_right_in));
            }
            mDlnaDeviceLayout.setVisibility(View.VISIBLE);

            if (mDeviceNum > 0) {
                mDlnaSearchingLayout.setVisibility(View.GONE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.VISIBLE);
            } else {
                mDlnaSearchingLayout.setVisibility(View.VISIBLE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.GONE);

                // Show the "no device" view if nothing is found within 5 seconds
                mUIHandler.removeCallbacks(mDlnaNoDeviceRunnable);
                mUIHandler.postDelayed(mDlnaNoDeviceRunnable, 5000);
            }
        }
    }

    public void startPlayVideo(String title, String videoUrl, int curPosition) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }

        mTitle = title;
        mVideo = videoUrl;

        // Per-video statistics are reset so that the report in onDestroyView describes only the
        // current video.
        mCurBuffer = 0;
        mIsDone = false;

        this_buffer_time = 0;
        total_buffer_time = 0;
        average_buffer_time = 0;
        video_head_pull_time = 0;
        first_screen_buffer_time = 0;
        seek_count = 0;
        buffer_count = 0;
        download_speed_count = 0;
        download_speed = new StringBuilder();

        // Metadata comes from the static listener at mCurVideoIndex, so that index must already
        // point at this video.
        if (mSeriesVideoDataListener != null) {
            video_cid = mSeriesVideoDataListener.getVideoCid(mCurVideoIndex);
            file_type = mSeriesVideoDataListener.getFileType(mCurVideoIndex);
            file_size = mSeriesVideoDataListener.getFileSize(mCurVideoIndex);
            file_duration = mSeriesVideoDataListener.getFileDuration(mCurVideoIndex);
            video_ratio = mSeriesVideoDataListener.getVideoRatio(mCurVideoIndex);
            video_bitrate = mSeriesVideoDataListener.getVideoBitrate(mCurVideoIndex);
        }

        // First-screen buffering is timed from this point. The stop and any player recreation
        // below are included in that time.
        mFirstBufferTime_Start = System.currentTimeMillis();
        mFirstBufferRecordDone = false;

        // The current playback is stopped before the new URL is opened on the same player.
        stopPlayer();

        if (mVodPlayerView != null) {
            mVodPlayerView.initTitle(mTitle);
        }

        // A player is created only when none exists. Otherwise the existing one is reused for the
        // new URL.
        if (mAPlayer == null) {
            releaseSurfaceView();

            SurfaceView mSurfaceView = createSurfaceView();
            recreatePlayer(mSurfaceView);
        }

        if (mAPlayer != null) {
            // Remote URLs are encoded before opening. Local "file:" paths are passed unchanged.
            if (!mVideo.startsWith("file:")) {
                mVideo = ConvertUtil.toDlnaURLEncoded(mVideo);
            }
            mAPlayer.open(mVideo);
            startPlayer("startPlayVideo");

            XLLogVod.i(TAG, "startPlayVideo title : " + mTitle + " , curPosition : " + curPosition
                    + " , videoUrl : " + mVideo);


            VodUtil.getInstance().reportVideoState(
                    mAppDataListener != null && mAppDataListener.isLan(), mVideo.startsWith("file:"));

            // This is reset so that the download state is recorded again for the new video.
            hasRecordDownloadState = false;
            recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_CALL_START);
            XLLogVod.d(TAG, "DownloadInfo name : " + mTitle + " , fileSize : "
                    + CustomVideoPlayerActivity.mCurVideoFileSize);
            // The record goes to <appPath>/cache. Without a listener the path is an empty string.
            VodUtil.getInstance().saveDownloadLibRecord(
                    ((mAppDataListener != null ? (mAppDataListener.getAppPath() + "/cache") : "")),
                    "\n\nDownloadInfo name : " + mTitle + " , fileSize : "
                            + CustomVideoPlayerActivity.mCurVideoFileSize + "\n");
        }
    }

    /**
     * Reposting cancels the earlier hide, so the seek info stays visible for delay ms after the
     * last trigger.
     */
    public void autoHideSeekInfo(boolean trigger, int delay) {
        if (trigger) {
            mUIHandler.removeCallbacks(mHideSeekInfoRunnable);
            mUIHandler.postDelayed(mHideSeekInfoRunnable, delay);
        } else {
            mUIHandler.removeCallbacks(mHideSeekInfoRunnable);
        }
    }

    /**
     * This debounces seeking. Each trigger pushes the seek back to 1 s after the latest call, so
     * repeated key presses produce one seek.
     */
    public void delaySeekPlayer(boolean trigger) {
        XLLogVod.d(TAG, "delaySeekPlayer hide : " + trigger);
        if (trigger) {
            mUIHandler.removeCallbacks(mPlayerSeekRunnable);
            mUIHandler.postDelayed(mPlayerSeekRunnable, 1000);
        } else {
            mUIHandler.removeCallbacks(mPlayerSeekRunnable);
        }
    }

    /**
     * Only BACK key-down is consumed. Its key-up and all other keys return false and are left to
     * the caller.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    finishOperation();
                    return true;
                }
                break;
        }
        return dispatch;
    }

    @Override
    public void addExtraVideoInfo() {
        XLLogVod.i(TAG, "addExtraVideoInfo.....mVideoListFragment != null : "
                + (mVideoListFragment != null));
        if (mVideoListFragment != null) {
            mFragmentManager = getFragmentManager();
            FragmentTransaction addTransaction = mFragmentManager.beginTransaction();
            addTransaction.add(R.id.vod_video_info_layout, mVideoListFragment);
            addTransaction.commit();
        }
    }

    /**
     * Returns an empty string when there is no download task or no task info. Otherwise it returns
     * one line per speed.
     */
    public String getDownloadTaskInfoToShow() {
        StringBuilder stringBuilder = new StringBuilder();
        XLTaskInfo taskInfo;
        if (mDownloadTask != null) {
            taskInfo = mDownloadTask.getTaskInfo();
            if (taskInfo != null) {
                stringBuilder.append("onBuffer : " + mCurBuffer + "\n");
                stringBuilder.append("mDownloadSpeed : "
                        + mVodPlayerView.formatSpeed(taskInfo.mDownloadSpeed) + "\n");
                stringBuilder.append("mOriginSpeed : "
                        + mVodPlayerView.formatSpeed(taskInfo.mOriginSpeed) + "\n");
                stringBuilder.append("mP2SSpeed : "
                        + mVodPlayerView.formatSpeed(taskInfo.mP2SSpeed) + "\n");
                stringBuilder.append("mP2PSpeed : "
                        + mVodPlayerView.formatSpeed(taskInfo.mP2PSpeed) + "\n");
                stringBuilder.append("mAdditionalResDCDNSpeed : "
                        + mVodPlayerView.formatSpeed(taskInfo.mAdditionalResDCDNSpeed));
                return stringBuilder.toString();
            }
        }
        return "";
    }
}
