/*
 * Plays one video-on-demand source at a time in a full-screen VodPlayerView backed by a single
 * MediaPlayerProxy held in mMediaPlayer. A play URL travels from startupThroughSourceType through
 * getOnlineVideoUrl or setPlayUrl, then checkReadyToPlay, then startMediaPlayer, which calls
 * prepareAsync; the prepared listener then posts to mUIHandler, which starts playback. Player
 * callbacks and the background Timer task mostly hand their work to mUIHandler messages, and
 * mTaskOperateMessageListener handles those and updates the view. Shared flags steer the flow:
 * mPlayCMD decides whether a finished prepare or a resume starts playback, mIsChangingEpisode
 * blocks controls during a source switch, and isSeeking keeps timer ticks from moving the progress
 * bar. In the default hasNewBehavior mode a VodContentFragment list supplies URLs through
 * playVideoNow, and mUIHandler must exist before any startup path runs.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseVodActivity;
import com.cyvolio.yueyangvod.net.entities.VideoGroup;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.ScreenUtils;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.UrlConfig;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.utils.broadcast.BatteryListener;
import com.cyvolio.yueyangvod.utils.broadcast.GlobalBroadcast;
import com.cyvolio.yueyangvod.utils.broadcast.NetworkStateListener;
import com.cyvolio.yueyangvod.vod.ui.VodContentFragment;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;
import com.cyvolio.yueyangvod.vodplayer.libscomponent.VodPlayerDownloadManager;
import com.cyvolio.yueyangvod.vodplayer.mediaplayer.MediaPlayerProxy;
import com.cyvolio.yueyangvod.vodplayer.protocol.EpisodeInfo;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds at most one player proxy; createMediaPlayer will not build a second one while mMediaPlayer
 * is non-null, so every path that switches sources either resets the existing player or calls
 * releaseMediaPlayer before createMediaPlayer.
 */
public final class VodPlayerActivity extends BaseVodActivity {
    private static final String TAG = VodPlayerActivity.class.getName();

    // 其他到播放器携带的数据key
    public static final String INTENT_KEY_VOD_PLAYER_PARAMS = "intent_key_vod_player_params";
    // 页面首次加载 loading 最短显示时间
    private static final long FIRST_LOADING_SHOW_MINIMUM_TIME = 1000;
    // audio进度范围最大值
    public static int AUDIO_PROGRESS_BAR_MAX = 100;
    // 退出快捷按钮相应时间
    private static final long QuiteInteval = 3000;
    public static final String BUNDLE_KEY_VOD_QUALITY = "bundle_vod_quality";
    public static final String BUNDLE_KEY_VOD_LOCAL_INFO = "bundle_vod_local_info";
    // 页面关闭等待时间
    private static final int FINISH_DELAY = 2000;
    // 播放器准备超时时间
    private static final int VOD_PREPARE_TIME_OUT_DELAY = 20000;
    // 进度条更新时间间隔
    private static final int UPDATE_INTERVAL = 1000;
    // 打开WIFI设置页面的请求码
    private static final int REQUEST_CODE_WIFI_SETTING = 1;
    // 报速的刷新间隔(单位秒)
    private static final int REQUEST_SPEED_INTERVAL = 10;
    private static final int AUTIO_PLAY_NEXT_TOAST_INTEVAL = 5000;
    private static final String LIB_UFFMPEG_NAME = "libuffmpeg.so";
    private static final String LIB_UPLAYER23_NAME = "libuplayer23.so";

    // 画面满屏
    public static final int SURFACE_SIZE_TYPE_FULL = 1;
    // 画面自适应
    public static final int SURFACE_SIZE_TYPE_SUITE = 2;
    // 系统亮度最大值
    public static final int SYSTEM_BRIGHTNESS_MAX = 255;

    // UI操作处理消息类型
    private static final int HANDLE_MSG_UPDATE = 77892;
    /**
     * Message codes handled by the switch in mTaskOperateMessageListener. The timer thread and
     * player callbacks send these so that the view work runs on the thread that created
     * mUIHandler.
     */
    private static final int HANDLE_MSG_MEDIAPLAYER_PREPARED = 77893;
    private static final int HANDLE_MSG_ON_ERROR = 77894;
    private static final int HANDLE_MSG_ON_SLICED_SUCCESS = 77895;
    private static final int HANDLE_MSG_ON_SLICED_FAILED = 77896;
    private static final int HANDLE_MSG_PLAY_NEXT = 77897;
    private static final int HANDLE_MSG_PLAY_ERROR = 77898;
    // 拖动结束，重置拖动状态
    private static final int HANDLE_MSG_SEEK_COMPLETE = 77899;

    /**
     * Intent extras written by startActivity and read back in addVideoListFragment to build the
     * category list fragment.
     */
    private static final String TARGET_CATEGORY_ID = "target_category_id";
    private static final String TARGET_CATEGORY_NAME = "target_category_name";

    // 当前准备状态
    private int mCurPrepareState = 0;
    // 视频时长
    private int mVideoDuration = 0;
    // 当前播放位置
    private int mCurPlayPos = 0;
    // 定时更新计数
    private int mMinuUpdate = 0;
    // 视频宽
    private int mVideoWidth = 0;
    // 视频高
    private int mVideoHeight = 0;
    // 当前音量大小值
    private int mCurAudioProgress = 0;
    // 当前屏幕画面模式
    private int mCurSurfaceSizeType = SURFACE_SIZE_TYPE_SUITE;

    // 播放参数数据
    private VodPlayerParams mVodPlayerParams = null;
    // 播放资源URL
    private String mCurPlayingUrl = null;
    // 播放协议协商对象
    private Object mVodProtocolObj = null;
    // 前一个页面是否退出
    private boolean isLogout = false;
    // 是否在拖动状态
    private boolean isSeeking = false;
    // 视频 Buffer中（非初次Buffer ，中间暂停类）
    private boolean isBuffering = true;
    // activity为onpause状态
    private boolean mIsOnPausing = false;
    // 是否正在进行切集操作
    private boolean mIsChangingEpisode = false;
    // 首次加载过程中进入了 onPause
    private boolean mFirstLoadingOnPause = false;
    // 入参数据是否有效
    private boolean mPlayParamsValid = false;

    // 页面实例
    private FragmentManager mFragmentManager;
    // 页面实例
    private VodContentFragment mVodContentFragment;
    // 页面容器
    private FrameLayout mVodInfoLayout;
    /**
     * Looked up and made invisible only when hasNewBehavior is true; in the intent-driven mode
     * these fields stay null.
     */
    private ImageButton vod_player_btn_forward;
    private ImageButton vod_player_btn_rewind;
    private ImageButton vod_player_btn_lock;

    // 播放器操作指令
    private  MediaPlayerPlayCMD mPlayCMD = MediaPlayerPlayCMD.Play_Prepare_Start;
    // 播放View
    private VodPlayerView mVodPlayerView = null;
    // UI操作处理句柄
    private Handler mUIHandler = null;
    // 播放核心
    private MediaPlayerProxy mMediaPlayer = null;
    // 计时器
    private Timer mTimer = null;
    // 计时任务
    private UpdateTimerTask mUpdateTimerTask = null;


    // 播放库下载地址
    private String mLibDownloadUrl = null;
    // 选集列表适配器
    private EpisodeListAdapter mEpisodeListAdapter = null;
    // 当前选中选集
    private String mSelectedEpisodeUrl;



    // 是否加载新版本行为
	private boolean hasNewBehavior = true;

    // 录播信息加载监听
    private OnVodInfoListener mVodInfoListener = new OnVodInfoListener() {
        // Both callbacks start playback the same way through playVideoNow; an empty URL is
        // ignored, so whatever is playing keeps going.
        @Override
        public void onFinishLoadingInfo(String movieName, String playUrl) {
            if (!TextUtils.isEmpty(playUrl)) {
                playVideoNow(playUrl);
            }
        }

        @Override
        public void playVideo(String movieName, String playUrl) {
            if (!TextUtils.isEmpty(playUrl)) {
                playVideoNow(playUrl);
            }
        }
    };

    /**
     * startMediaPlayer posts this 20000 ms after prepareAsync, and onPrepared removes it. If it
     * runs, the prepare counts as failed and handlePlayError shows the time-out text, which may
     * close the activity.
     */
    private Runnable mPrepareTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            XLLogVod.d(TAG, "mPrepareTimeoutRunnable : timeout , playError");
            handlePlayError(R.string.vod_toast_prepare_time_out);
        }
    };

    /**
     * Acts only when there is more than one episode entry and the chosen size type differs from
     * the current one. changeEpisodeBySizeType selects the matching entry; a null result leaves
     * the player and the UI lock state untouched.
     */
    private OnDefinitionChoicedListener mOnDefinitionChoiceListener = new OnDefinitionChoicedListener() {
        @Override
        public void onDefinitionChoiced(int sizeType) {
            XLLogVod.d(TAG, "mOnDefinitionChoiceListener " + sizeType);
            mVodPlayerView.switchDefinitionChoiceWindow();

            if (mVodPlayerParams != null) {
                if (mVodPlayerParams.getEpisodeCount() > 1) {
                    EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
                    if (ep.mSizeType != sizeType) {
                        EpisodeInfo chosenEp = mVodPlayerParams.changeEpisodeBySizeType(sizeType);
                        // The switch has only a default branch, so every size type follows the
                        // same path.
                        switch (sizeType) {
                            default:
                                if (chosenEp != null) {
                                    mVodPlayerView.setSelectedDefinition(sizeType);
                                    mVodPlayerView.setBottomBarLock(true, mVodPlayerParams);
                                    mVodPlayerView.hideCenterProgressView();
                                    mVodPlayerView.dimissVideoSeekBarThumb();
                                    mVodPlayerView.showCircleLoading(R.string.vod_history_loading);
                                    // Listeners are detached and the timer stopped before the
                                    // post, so events from the old player cannot reach this
                                    // activity while the swap is queued.
                                    clearMediaPlayerListeners();
                                    stopUpdateTimerTask();
                                    mIsChangingEpisode = true;
                                    // The swap runs after this callback returns.
                                    // releaseMediaPlayer has to come first because
                                    // createMediaPlayer does nothing while a player exists.
                                    // startupThroughSourceType(false) then prepares the new entry
                                    // without the Wi-Fi prompt.
                                    mUIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 释放并重新创建MediaPlayer对象
                                            releaseMediaPlayer();
                                            createMediaPlayer();
                                            startupThroughSourceType(false);
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }
            }
        }
    };

    // 缓冲过程取消按钮UI操作
    private VodPlayerFirstLoadingView.FirstLoadingInfoListener mOnFirstLoadingInfoListener = new VodPlayerFirstLoadingView.FirstLoadingInfoListener() {
        @Override
        public void onFirstLoadingBackClicked() {
            // Cancelling on the first-loading screen closes at once, without the delayed finish
            // used by the network dialogs.
            VodPlayerActivity.this.finish();
        }
    };

    // MediaPlayer 准备监听
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        // Runs when the asynchronous prepare completes. It cancels the prepare timeout, clears the
        // switch flag, restores the saved position for the current episode, copies size and
        // duration, and then hands the start to the UI handler.
        @Override
        public void onPrepared(MediaPlayer mp) {
            XLLogVod.d(TAG, "mOnPreparedListener : onPrepared , mp = " + mp);
            mUIHandler.removeCallbacks(mPrepareTimeoutRunnable);

            mIsChangingEpisode = false;

            // 取播放历史
            mCurPlayPos = VodUtil.getInstance().loadPlayHistory(VodPlayerActivity.this,
                    mVodPlayerParams.getCurrentEpisode());
            // 取视频时长
            if (mp != null) {
                mVideoDuration = mp.getDuration();
                if (mVideoDuration == 0) {
                    XLLogVod.e(TAG, "mVideoDuration == 0");
                }
            } else {
                XLLogVod.e(TAG, "mp is null in mOnPreparedListener");
            }

            // 取视频大小
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            XLLogVod.i(TAG, "mVideoWidth=" + mVideoWidth + "  mVideoHeight=" + mVideoHeight + " mCurPlayPos=" + mCurPlayPos);
            ((MediaPlayerProxy) mp).getAudioTrackList();
            ((MediaPlayerProxy) mp).getSubtitleList();

            // The duration is stored on the episode so that the timer handler's end-of-video test
            // and later history saves can use it.
            mVodPlayerParams.getCurrentEpisode().mDuration = mVideoDuration;
            // 如果播放位置在片尾2秒以内 ， 或者 小于1秒 ， 播放位置设置为0
            if (mCurPlayPos >= (mVodPlayerParams.getCurrentEpisode().mDuration - 2000) ||
                    mCurPlayPos < 1000) {
                mCurPlayPos = 0;
            }
            XLLogVod.i(TAG, "mCurPlayPos = " + mCurPlayPos);
            // Example with a 60000 ms video: a saved 58500 is at least 58000 and a saved 700 is
            // below 1000, so both become 0 and no seek happens; a saved 30000 is sought to
            // directly.
            if (mCurPlayPos > 0) {
                seekToPlayer(mCurPlayPos);
            }
            // Unlocks the bottom bar that the definition and episode switch paths lock before
            // re-preparing.
            mVodPlayerView.setBottomBarLock(false, mVodPlayerParams);

            // The start is deferred to HANDLE_MSG_MEDIAPLAYER_PREPARED so that the handler can
            // hold the first-loading screen for its minimum time.
            VodPlayerActivity.this.mUIHandler.sendEmptyMessage(HANDLE_MSG_MEDIAPLAYER_PREPARED);
        }
    };

    // MediaPlayer部分事件监听
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            XLLogVod.d(TAG, "onInfo : mp = " + mp + " , what = " + what + " , extra = " + extra + " mPlayerState = " );

            // Returns true for buffering start and buffering end; every other code, including the
            // percent update, returns false.
            boolean onInfoConsumed = true;
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    XLLogVod.d(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_START !");
                    // Local sources get no circle loader during buffering, but isBuffering is
                    // still set for every source.
                    if (!VodUtil.isLocalSourceType(mVodPlayerParams.mVodSourceType)) {
                        XLLogVod.d(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_START, showCircleLoading");
                        mVodPlayerView.showCircleLoading(R.string.vod_player_notify_loading_text);
                    }
                    isBuffering = true;
                }
                break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    XLLogVod.d(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_END !");
                    // 如果正在提示面板过程中
                    if (mVodPlayerView.isNetworkDialogShowing()) {
                        // Buffering that ends while the network prompt is open pauses playback
                        // instead of letting it run behind the dialog; otherwise the control bar
                        // is set to auto-hide.
                        pausePlayer();
                    } else {
                        mVodPlayerView.autoHideControlBar(true);
                    }
                    XLLogVod.d(TAG, "MEDIA_INFO_BUFFERING_END, hideLoading");
                    mVodPlayerView.hideCircleLoading();
                    isBuffering = false;
                    XLLogVod.d(TAG, "loading on MediaPlayer.MEDIA_INFO_BUFFERING_END");
                }
                break;

                // 缓冲百分比，更新后按未消费处理
                case MediaPlayerProxy.MEDIA_INFO_READY_PLAY_PERCENT: {
                    if (mVodPlayerView != null) {
                        // The value shown is extra plus one; for example, a reported 49 displays
                        // as 50.
                        mVodPlayerView.updateCircleLoadingPercent(R.string.vod_player_notify_loading_text, extra + 1);
                    }
                }

                default:
                    onInfoConsumed = false;
                    break;
            }

            return onInfoConsumed;
        }

    };

    // MediaPlayer缓冲进度监听
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            XLLogVod.d(TAG, "onBufferingUpdate : mp = " + mp+" percent="+percent);
            if(mp != null){
                try{
                    // Converts the buffered percentage to milliseconds for the secondary progress.
                    // The duration is divided by 100 first with integer division: 45 percent of
                    // 123456 ms is 45 × 1234 = 55530. An exception from querying a player in the
                    // wrong state is logged, and the update is skipped.
                    int secondProgress = (percent * (mp.getDuration() / 100));
                    mVodPlayerView.updateSecondProgress(secondProgress);
                }catch(Exception e){
                    XLLogVod.d(TAG, "onBufferingUpdate error "+e.getMessage());
                    XLLogVod.d(TAG, "MPState "+((MediaPlayerProxy) mp).getState());
                    e.printStackTrace();
                }
            }
        }

    };


    // MediaPlayer  SeekComplete监听
    private MediaPlayer.OnSeekCompleteListener mOnMediaplayerSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            XLLogVod.d(TAG, "onSeekComplete : mp = " + mp);
            // Ends the drag state and hides the loader. Auto-hide of the control bar is left alone
            // while the network dialog is showing.
            if (!mVodPlayerView.isNetworkDialogShowing()) {
                mVodPlayerView.autoHideControlBar(true);
            }
            XLLogVod.d(TAG, "onSeekComplete, hideLoading");
            mVodPlayerView.hideCircleLoading();
            isSeeking = false;
        }

    };

    // MediaPlayer  VideoSizeChanged监听
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            XLLogVod.d(TAG, "onVideoSizeChanged : mp = " + mp + " , width = " + width + " , height = " + height);
        }

    };

    /**
     * Called by the player and also called directly with null from the HANDLE_MSG_UPDATE case near
     * the end of a video. It zeroes the position, saves history unless isLogout is set, stops the
     * player, and then picks what plays next.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            XLLogVod.d(TAG, "OnCompletionListener : onCompletion");
            EpisodeInfo curEpisodeInfo = mVodPlayerParams.getCurrentEpisode();
            curEpisodeInfo.mCurPlayPos = 0;
            mCurPlayPos = 0;
            if (!isLogout) {
                // 记录播放历史
                VodUtil.getInstance().savePlayHistory(VodPlayerActivity.this, curEpisodeInfo,
                        mVodPlayerParams.mVodSourceType);
            }
            stopPlayer();
            XLLogVod.d(TAG, "curEpisodeInfo.mHaveNext " + curEpisodeInfo.mHaveNext);
            // In new-behavior mode the next item always comes from the fragment list, whatever
            // mHaveNext says. In the other mode only an episode with mHaveNext advances, and the
            // last one finishes the activity.
            if (hasNewBehavior) {
                mUIHandler.sendEmptyMessage(HANDLE_MSG_PLAY_NEXT);
            } else {
                if (curEpisodeInfo.mHaveNext) {
                    showToast(R.string.vod_toast_play_auto_next_on_completion, Toast.LENGTH_LONG);
                    mUIHandler.sendEmptyMessage(HANDLE_MSG_PLAY_NEXT);
                } else {
                    if (!hasNewBehavior && !isLogout) {
                        XLLogVod.d(TAG, "OnCompletion isPlaying " + isPlaying());
                        finish();
                    }
                }
            }
        }
    };



    /**
     * 播放库下载结果监听
     */
    private BroadcastReceiver mLibDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the result of the player-library download. On success, with params present,
            // it marks the params valid and re-runs both startup and resume setup. Every broadcast
            // carrying this action unregisters the receiver, so one registration serves one
            // result.
            if (intent != null && (intent.getAction()).equals("action_xl_downlaod_playerlib")) {
                boolean ret = intent.getBooleanExtra("extraBoolean_PlayerResult", false);
                if (ret) {
                    if (mVodPlayerParams != null) {
                        XLLogVod.d(TAG, "mLibDownloadReceiver.onreceive");
                        mPlayParamsValid = true;
                        loadLibAndStartPlayVideo();
                        initAfterActivityResume();
                    }
                }
                LocalBroadcastManager.getInstance(VodPlayerActivity.this).unregisterReceiver(mLibDownloadReceiver);
            }
        }
    };

    /**
     * 播放核心回调
     */
    private MediaPlayerProxy.Callback mMediaPlayerCallback = new MediaPlayerProxy.Callback() {

        @Override
        public MediaPlayerProxy.MediaPlayerType onGetPlayerType() {
            // The proxy is always asked for the software player.
            return MediaPlayerProxy.MediaPlayerType.MediaPlayer_SoftPlayer;
        }

        @Override
        public SurfaceView onRecreateSurface() {
            XLLogVod.d(TAG, "func onRecreateSurface enter");

            releaseSurfaceView();

            return createSurfaceView();
        }

    };


    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            XLLogVod.d(TAG, "mOnErrorListener : onError , what = " + what + " , extra = " + extra);
            mUIHandler.sendEmptyMessage(HANDLE_MSG_ON_ERROR);
            return true;
        }

    };


    // 下载库处理监听
    private VodPlayerDownloadManager.VodDownloadManagerListener mDownloadManagerListener
            = new VodPlayerDownloadManager.VodDownloadManagerListener() {

        @Override
        public void onAlreadyDownloading() {
        }

        @Override
        public void onDownloadManagerNotValid() {
            // 下载失败，请退出重进重试
            handlePlayError(R.string.vod_lib_download_download_manager_invalid);
        }

        @Override
        public void onSDCardNotExit() {
            // 未发现存储卡
            handlePlayError(R.string.vod_lib_download_no_sdcard_error);
        }
    };


    // 下载库点击监听
    private DialogInterface.OnClickListener mDownloadLibClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mLibDownloadUrl != null) {
                    IntentFilter intentFilter =
                            new IntentFilter("action_xl_downlaod_playerlib");
                    LocalBroadcastManager.getInstance(VodPlayerActivity.this)
                            .registerReceiver(mLibDownloadReceiver, intentFilter);
                    showToast(R.string.vod_lib_download_downloading, Toast.LENGTH_LONG);
                    VodPlayerDownloadManager.startDownload(VodPlayerActivity.this,
                            mLibDownloadUrl,
                            mDownloadManagerListener);
                }
        }
    };


    // 主体页所有按钮监听
    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid == R.id.vod_player_btn_main) {
                XLLogVod.d(TAG, "onClick vod_player_btn_main");
                mVodPlayerView.autoHideControlBar(true);
                mVodPlayerView.hideEpisodeList();
                if (isSeeking) {
                    XLLogVod.d(TAG, "onClick isSeeking true");
                    //如果正在拖动进度条，不允许操作
                } else if (mVodPlayerView.getLockState() == VodPlayerView.ViewLockState.Locking_PlayError) {
                    playRetry();
                } else if (isPlaying()) {
                    pausePlayer();
                } else {
                    startPlayer("mOnBtnClickListener");
                }
            } else if (vid == R.id.vod_player_btn_definition_choice) {
                if (!mIsChangingEpisode) {//切换清晰度过程中  禁点按钮
                    // Resets the command so that the prepare following a definition change starts
                    // playback by itself.
                    mPlayCMD = MediaPlayerPlayCMD.Play_Prepare_Start;
                    mVodPlayerView.autoHideControlBar(false);
                    mVodPlayerView.switchDefinitionChoiceWindow();
                    mVodPlayerView.autoHideControlBar(true);
                }
            } else if (vid == R.id.vod_player_btn_back) {
                finish();
            } else if (vid == R.id.vod_player_btn_forward) {
                XLLogVod.d(TAG, "next btn clicked");
                mVodPlayerView.autoHideControlBar(true);
                mVodPlayerView.hideEpisodeList();
                // Pauses first. In new-behavior mode playNext loads the fragment's next video; in
                // the other mode it locks the bar and shows the next-episode loader.
                pausePlayer();
                playNext();

            } else if (vid == R.id.vod_player_btn_rewind) {
                XLLogVod.d(TAG, "prev btn clicked");
                mVodPlayerView.autoHideControlBar(true);
                mVodPlayerView.hideEpisodeList();
                playPre();
            } else if (vid == R.id.vod_player_btn_size) {
                changeVideoScreenSize();
            } else if (vid == R.id.vod_player_btn_lock) {
                // 如果处于切换清晰度过程中，不允许操作
                if (!mIsChangingEpisode) {
                    mVodPlayerView.autoHideControlBar(false);
                    mVodPlayerView.switchScreenLock(mVodPlayerParams);
                    mVodPlayerView.autoHideControlBar(true);
                }
            } else if (vid == R.id.vod_player_btn_choose_episode) {
                // The episode list opens only when the adapter has entries and the control bar is
                // visible.
                if (mEpisodeListAdapter != null && mEpisodeListAdapter.getCount() > 0 && mVodPlayerView.isControlBarVisible()) {
                    mVodPlayerView.switchEpisodeList();
                }
            } else if (vid == R.id.vod_player_btn_choose_episode_parent) {
                if(!mIsChangingEpisode){
                    mVodPlayerView.performChooseEpisodeClick();
                }
            }
        }
    };


    private AdapterView.OnItemClickListener mOnEpisodeItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mIsChangingEpisode) {// 如果是正在切换多集过程中
                return;
            }
            if (mVodPlayerParams == null) {
                return;
            }
            // Click guards: nothing happens during a switch, without params or a resource list,
            // for an index outside the list, or for the resource that is already playing.
            EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
            if (ep == null || ep.getResourceDataList() == null) {
                return;
            }
            EpisodeInfo.SingleResourceData resData = getEpisodeResource(position);
            if (resData == null || resData.mUrl.equals(ep.mUrl)) {
                return;
            }
            // This locks the bottom bar, shows loading, sets the change flag and pauses. The
            // episode then points at the chosen resource, and the episode-change message starts
            // it; its prepare or error clears the flag.
            mVodPlayerView.setBottomBarLock(true, mVodPlayerParams);
            mVodPlayerView.hideCenterProgressView();
            mVodPlayerView.dimissVideoSeekBarThumb();
            mVodPlayerView.showCircleLoading(R.string.vod_history_loading);
            mIsChangingEpisode = true;
            mVodPlayerView.hideEpisodeList();
            pausePlayer();
            // Overwriting the URL in place is what the HANDLE_MSG_ON_SLICED_SUCCESS case reads
            // through getCurrentEpisode; that case also moves mSelectedEpisodeUrl and redraws the
            // list.
            ep.mUrl = resData.mUrl;
            mUIHandler.obtainMessage(HANDLE_MSG_ON_SLICED_SUCCESS, mVodPlayerParams).sendToTarget();
        }

    };


    /**
     * One object keeps the gesture state across onTouchMoveStart, the move callbacks and
     * onTouchMoveUp. Horizontal drags seek, vertical drags on the left change window brightness,
     * and vertical drags on the right change music volume; the lock-button and bottom-bar lock
     * states block all three.
     */
    TouchListenerProxy.ProxyTouchListener mOnSurfaceViewTouchListener = new TouchListenerProxy.ProxyTouchListener() {

        // -1 means no start position was read. This disables position updates while moving and the
        // seek on release.
        private int mCurPosition = -1;
        private int mDuration = -1;
        // 0 means not yet read. Brightness is taken from system settings on the first left-side
        // drag and then carried over to later drags.
        private float mCurBrightness = 0;
        private float mMaxAudio = 0;
        private float mCurAudio = 0;
        private float mSeekMsPerPix = 0;
        private float mVolumeStepPerPix = 0;
        private float mBrightnessStepPerPix = 0;
        private AudioManager mAudioManager = null;
        private float mScreenHeight;
        private float mScreenWidth;

        @Override
        public void onTouchDoubleTap() {
            XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchDoubleTap");
            // With the lock button engaged, a double tap only toggles the control bar instead of
            // changing the picture size.
            if (mVodPlayerView.getLockState() == VodPlayerView.ViewLockState.Locking_LockButton) {
                mVodPlayerView.switchControlBarVisibleAutoHide();
            } else {
                changeVideoScreenSize();
            }
        }

        @Override
        public void onTouchMoveHorizontal(float startX, float startY, float curX, float curY) {
            if (mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockButton
                    && mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockBottomBar) {
                // 根据像素变化和步长计算fastforward步长
                if (mCurPosition != -1 && mDuration != -1) {
                    // Each call adds (startX − curX) × mSeekMsPerPix to the running position, so a
                    // move toward smaller x moves forward. The result is clamped to 0..duration
                    // before the center progress is updated.
                    float delta = (startX - curX) * mSeekMsPerPix;
                    XLLogVod.d(TAG, "SurfaceViewTouchListener delta : " + delta);
                    mCurPosition = (int) (delta + mCurPosition);
                    if (mCurPosition < 0) {
                        mCurPosition = 0;
                    }
                    // 如果位置超出范围
                    if (mCurPosition > mDuration) {
                        mCurPosition = mDuration;
                    }
                    mVodPlayerView.updateCenterProgressWithText(mCurPosition);
                }
            }
        }

        @Override
        public void onTouchMoveStart(TouchListenerProxy.TouchOperateType touchOptType) {
            XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchMoveStart");
            if (mVodPlayerView == null) {
                return;
            }
            if (mVodPlayerView.getLockState() == VodPlayerView.ViewLockState.Locking_LockButton) {
                mVodPlayerView.switchControlBarVisibleAutoHide();
            } else if (mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockBottomBar) {
                mVodPlayerView.hideControlBar(false);
                // Screen dimensions are re-read on every gesture start, so the step sizes follow
                // rotation.
                mScreenHeight = VodUtil.getScreenHeight(VodPlayerActivity.this);
                mScreenWidth = VodUtil.getScreenWidth(VodPlayerActivity.this);
                if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveHorizontal) {
                    // 横向滑动
                    mCurPosition = -1;
                    mDuration = -1;
                    // Raising isSeeking here keeps timer ticks from moving the progress bar during
                    // the drag.
                    isSeeking = true;
                    if (mMediaPlayer != null) {
                        try {
                            mCurPosition = mMediaPlayer.getCurrentPosition();
                            mDuration = mMediaPlayer.getDuration();
                            // 计算 pixel 变化到 时间变化步长
                            final float deltaDuration = mDuration * 0.20f;
                            mSeekMsPerPix = deltaDuration / mScreenWidth;
                            mVodPlayerView.showCenterProgressWithTextView(mCurPosition,  mDuration);
                        } catch (Exception e) {
                            XLLogVod.d(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // Without a start position no seek follows on release, so the drag state ends here.
                    if (mCurPosition == -1 || mDuration == -1) {
                        mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
                    }
                } else if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveVerticalLeft) {
                    // 左侧显示
                    if (mCurBrightness == 0) {
                        // 获取当前亮度
                        mCurBrightness = getScreenBrightness(VodPlayerActivity.this);
                        // 光感 分为 255 级 ， 两平均
                        mBrightnessStepPerPix = SYSTEM_BRIGHTNESS_MAX / mScreenHeight;
                        XLLogVod.d(TAG, "SurfaceViewTouchListener " + "mBrightnessStepPerPix:" + mBrightnessStepPerPix);
                    }
                    mVodPlayerView.showCenterProgressView(VodCenterProgressView.CenterProgressType.CenterProgress_Brightness, (int) mCurBrightness,
                            SYSTEM_BRIGHTNESS_MAX);
                    XLLogVod.d(TAG, "Brightness init: " + mCurBrightness);
                } else if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveVerticalRight) {
                    // 右侧显示
                    if (mAudioManager == null) {
                        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        mMaxAudio = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        mVolumeStepPerPix = mMaxAudio / mScreenHeight;
                        XLLogVod.d(TAG, "SurfaceViewTouchListener " + "mVolumeStepPerPix:" + mVolumeStepPerPix);
                    }
                    mCurAudio = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: volume 9 of a 15-level maximum gives 9 / 15 × 100 = 60.
                    mCurAudioProgress = (int) (mCurAudio / mMaxAudio * AUDIO_PROGRESS_BAR_MAX);
                    mVodPlayerView.showCenterProgressView(VodCenterProgressView.CenterProgressType.CenterProgress_Volume, mCurAudioProgress,
                            AUDIO_PROGRESS_BAR_MAX);
                    XLLogVod.d(TAG, "Audio init: cur " + mCurAudio + " max " + mMaxAudio);
                }
            }
        }

        @Override
        public void onTouchMoveUp(TouchListenerProxy.TouchOperateType touchOptType) {
            XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchMoveUp");
            // Acts only if a center progress is showing. Only a horizontal drag with a valid start
            // seeks; vertical drags have already applied their changes while moving.
            if (mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockButton
                    && mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockBottomBar
                    && mVodPlayerView.isCenterProgressViewShown()) {
                if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveHorizontal) {
                    if (mCurPosition != -1 && mDuration != -1) {
                        // 横向滑动结束
                        seekToPlayer(mCurPosition);
                        // Sent through the handler, so isSeeking drops only after timer updates
                        // already queued have been handled with the time frozen.
                        mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
                    }
                } else if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveVerticalLeft) {
                    ;
                } else if (touchOptType == TouchListenerProxy.TouchOperateType.touch_moveVerticalRight) {
                    ;
                }
                mVodPlayerView.hideCenterProgressView();
            }
        }

        @Override
        public void onTouchMoveVerticalLeft(float startX, float startY, float curX, float curY) {
            if (mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockButton
                    && mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockBottomBar) {
                // 左侧screen
                mCurBrightness += (curY - startY) * mBrightnessStepPerPix;
                // 检范围
                if (mCurBrightness < 1) {
                    mCurBrightness = 1;
                }
                if (mCurBrightness > SYSTEM_BRIGHTNESS_MAX) {
                    mCurBrightness = SYSTEM_BRIGHTNESS_MAX;
                }
                setScreenBrightness((int) mCurBrightness, VodPlayerActivity.this);
                mVodPlayerView.updateCenterProgressView((int) mCurBrightness);
            }
        }

        @Override
        public void onTouchMoveVerticalRight(float startX, float startY, float curX, float curY) {
            if (mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockButton
                    && mVodPlayerView.getLockState() != VodPlayerView.ViewLockState.Locking_LockBottomBar) {
                // 右侧screen
                // 计算音量变化 梯度
                mCurAudio += (curY - startY) * mVolumeStepPerPix;
                // 检范围
                if (mCurAudio < 0) {
                    mCurAudio = 0;
                }
                if (mCurAudio > mMaxAudio) {
                    mCurAudio = mMaxAudio;
                }
                mCurAudioProgress = (int) (mCurAudio / mMaxAudio * AUDIO_PROGRESS_BAR_MAX);
                mVodPlayerView.setVolProgress(mCurAudioProgress);
                mVodPlayerView.updateCenterProgressView(mCurAudioProgress);
                XLLogVod.d(TAG, "Audio mCurAudio : " + mCurAudio);
            }
        }

        @Override
        public void onTouchSingleTap() {
            XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchSingleTap");
            // 单击screen，变换autohide
            if (mVodPlayerView != null) {
                mVodPlayerView.switchControlBarVisibleAutoHide();
            }
        }


    };

    /**
     * Seek-bar progress is used as a playback position in milliseconds: onStopTrackingTouch passes
     * it to seekToPlayer and stores it in mCurPlayPos when the seek is issued.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarVideoChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mVodPlayerView.updateVideoSeekBarThumb(seekBar, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            mVodPlayerView.autoHideControlBar(false);
            mVodPlayerView.updateVideoSeekBarThumb(seekBar, seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mVodPlayerView.autoHideControlBar(true);
            if (mMediaPlayer != null) {
                int curProgress = seekBar.getProgress();
                if (seekToPlayer(curProgress)) {
                    mCurPlayPos = curProgress;
                }
            }
            mVodPlayerView.dimissVideoSeekBarThumb();
            // isSeeking is cleared through the handler after the seek has been issued.
            mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
        }

    };



    private SeekBar.OnSeekBarChangeListener mOnSeekBarAudioChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            XLLogVod.d(TAG, "VerticalSeekBar onProgressChanged fromUser " + fromUser);
            // Only programmatic changes (fromUser false) set STREAM_MUSIC. Example: progress 60
            // with a maximum of 15 gives (int)(0.6 × 15) = 9; a progress of 0 or less also
            // switches the button to its silent look.
            if (!fromUser) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audio != null) {
                    float curPercent = (float) progress / AUDIO_PROGRESS_BAR_MAX;
                    float maxVolumn = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int curVolumn = (int) (curPercent * maxVolumn);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, curVolumn, 0);
                    mCurAudioProgress = progress;
                    if (progress <= 0) {
                        mVodPlayerView.setVolBtnBgSilence(true);
                    } else {
                        mVodPlayerView.setVolBtnBgSilence(false);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mVodPlayerView.autoHideControlBar(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mMediaPlayer != null) {
                if (!isFirstBuffering()) {
                    mVodPlayerView.autoHideControlBar(true);
                }
            }
        }

    };

    // UI操作处理回调
    private Handler.Callback mTaskOperateMessageListener = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // 计时提醒
                case HANDLE_MSG_UPDATE:
                    Bundle data = msg.getData();
                    if (data != null) {
                        int curPlayPosValue = data.getInt(BUNDLE_KEY_PROGRESS);

                        if (mVideoDuration - mCurPlayPos >= 5000 && mVideoDuration - curPlayPosValue < 5000) {
                        }

                        // A position of 0 or less leaves mCurPlayPos unchanged.
                        if (curPlayPosValue > 0) {
                            mCurPlayPos = curPlayPosValue;
                        }
                        String curTimeText = data.getString(BUNDLE_KEY_TIME);
                        // Local sources put no speed into the bundle, so the view receives -1 for
                        // them.
                        int speed = data.getInt(BUDLE_KEY_SPEED, -1);
                        // 如果在拖动 time 不更新，发送 -1 给 View
                        if (isSeeking) {
                            mVodPlayerView.updateProgress(-1, curTimeText, speed);
                        } else {
                            mVodPlayerView.updateProgress(mCurPlayPos, curTimeText, speed);
                        }
                        // 判断是否播放 片尾 ， 是否加载下个视频
                        if (mCurPlayPos >= (mVodPlayerParams.getCurrentEpisode().mDuration - 2000)) {
                            mCurPlayPos = 0;
                            mOnCompletionListener.onCompletion(null);
                        }
                    }
                    break;

                case HANDLE_MSG_MEDIAPLAYER_PREPARED:
                    mVodPlayerView.mediaPlayerPrepared(mCurPlayPos, mVideoDuration);
            		mVodPlayerView.setFirstLoadingLock(false, mVodPlayerParams);
                    setSurfaceViewScale(SURFACE_SIZE_TYPE_SUITE);
                	mVodPlayerView.setFirstLoadingProgress(100);
                    // Example: if the loading screen appeared 300 ms ago, the start runnable is
                    // posted after 700 ms; if it appeared 1500 ms ago, the runnable runs now.
                    long firstLoadingElapsedTime = System.currentTimeMillis()
                            - mVodPlayerView.getFirstLoadingStartShowTime();
                    if (mVodPlayerView.isFirstLoadingShown()
                            && firstLoadingElapsedTime < FIRST_LOADING_SHOW_MINIMUM_TIME) {
                        mUIHandler.postDelayed(mStartPlayOnPreparedRunnable, FIRST_LOADING_SHOW_MINIMUM_TIME
                                - firstLoadingElapsedTime);
                    } else {
                        mStartPlayOnPreparedRunnable.run();
                    }
                    break;

                case HANDLE_MSG_ON_ERROR:
                    // Listeners are detached and the timer stopped before the error screen, so the
                    // failed player sends nothing more.
                    clearMediaPlayerListeners();
                    stopUpdateTimerTask();// 停止计时
                    handlePlayError(R.string.vod_toast_play_error);
                    break;

                case HANDLE_MSG_ON_SLICED_SUCCESS:
                    // Only a VodPlayerParams payload is accepted. The selected marker and the list
                    // change only when the URL actually differs; then the player is reset and
                    // re-prepared without the Wi-Fi prompt.
                    if(msg.obj instanceof VodPlayerParams){
                        mVodPlayerParams = (VodPlayerParams) msg.obj;
                        mVodPlayerView.initTitle(mVodPlayerParams);
                        if (mSelectedEpisodeUrl != null && mVodPlayerParams.getCurrentEpisode() != null
                                && !mSelectedEpisodeUrl.equals(mVodPlayerParams.getCurrentEpisode().mUrl)) {
                            mSelectedEpisodeUrl = mVodPlayerParams.getCurrentEpisode().mUrl;
                            mEpisodeListAdapter.notifyDataSetChanged();
                        }
                        resetPlayer();
                        startupThroughSourceType(false);
                    }
                    break;

                case HANDLE_MSG_ON_SLICED_FAILED:
                    // 切集失败
                    XLLogVod.d(TAG, "onSlicedFailed runOnUiThread");
                    mVodPlayerView.setBottomBarLock(false, mVodPlayerParams);
                    mVodPlayerView.hideCircleLoading();
                    showToast(R.string.vod_toast_url_error, Toast.LENGTH_LONG);
                    break;

                case HANDLE_MSG_PLAY_NEXT:
                    playNext();
                    break;

                case HANDLE_MSG_PLAY_ERROR:
                    int strId = msg.arg1;
                    handlePlayError(strId);
                    break;
                case HANDLE_MSG_SEEK_COMPLETE:
                    isSeeking = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Playback starts only if mPlayCMD is still Play_Prepare_Start and no network dialog is open.
     * onPause moves the command to Play_Prepare or Play_None, so a prepare that finishes in the
     * background does not start playback. The loaders are hidden in every case.
     */
    private Runnable mStartPlayOnPreparedRunnable = new Runnable() {

        @Override
        public void run() {
            // 非网络提示框状态且指令为准备后播放时，开始播放
            if (!mVodPlayerView.isNetworkDialogShowing() && mPlayCMD == MediaPlayerPlayCMD.Play_Prepare_Start) {
                startPlayer("mStartPlayOnPreparedRunnable run");
            }
            mVodPlayerView.hideFirstLoading();
            mVodPlayerView.hideCircleLoading();
        }
    };

    // 计时器任务
    private class UpdateTimerTask extends TimerTask {

        /**
         * Runs on the Timer's own thread every 1000 ms while playing. It only reads the player and
         * posts HANDLE_MSG_UPDATE, leaving the UI work to the handler.
         */
        @Override
        public void run() {
            // 计时器方法
            if (mMediaPlayer != null && isPlaying()) {
                // 获取位置
                int curPlayPos = 0;
                curPlayPos = mMediaPlayer.getCurrentPosition();
                Bundle bundle = new Bundle();
                Message msg = mUIHandler.obtainMessage();
                msg.what = HANDLE_MSG_UPDATE;
                bundle.putInt(BUNDLE_KEY_PROGRESS, curPlayPos);
                // 每隔若干次更新时间并保存播放历史
                if (mMinuUpdate < 10) {
                    mMinuUpdate++;
                } else {
                    mMinuUpdate = 0;
                    bundle.putString(BUNDLE_KEY_TIME, VodUtil.getTimeString());
                    // 保存播发历史
                    mVodPlayerParams.getCurrentEpisode().mCurPlayPos = curPlayPos;
                    VodUtil.getInstance().savePlayHistory(VodPlayerActivity.this,
                            mVodPlayerParams.getCurrentEpisode(), mVodPlayerParams.mVodSourceType);
                }
                int speed = 0;
                // Download speed is read and reported only for network sources.
                if(!VodUtil.isLocalSourceType(mVodPlayerParams.mVodSourceType)){
                    speed = mMediaPlayer.getDataSourceSpeed();
                    bundle.putInt(BUDLE_KEY_SPEED, speed);
                }
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

    }

	/**
	 * Bundle keys shared by UpdateTimerTask and the HANDLE_MSG_UPDATE case.
	 */
	private static final String BUDLE_KEY_SPEED = "bundle_key_speed";
    private static final String BUNDLE_KEY_PROGRESS = "bundle_key_progress";
    private static final String BUNDLE_KEY_TIME = "bundle_key_time";
	/**
	 * Intent extra read in onCreate; when it is absent the value is true, which selects the
	 * fragment-list mode.
	 */
	public static final String HAS_NEW_BEHAVIOR = "HAS_NEW_BEHAVIOR";

	/**
	 * Sets no HAS_NEW_BEHAVIOR extra, so the activity opens in new-behavior mode with the list for
	 * the given category.
	 */
	public static void startActivity(Context context,String taragetCategoryId, String targetCategoryName) {
        Intent intent = new Intent(context, VodPlayerActivity.class);
        intent.putExtra(TARGET_CATEGORY_ID, taragetCategoryId);
        intent.putExtra(TARGET_CATEGORY_NAME, targetCategoryName);
        context.startActivity(intent);
    }

    // 添加视频列表页面
    private void addVideoListFragment() {

        Intent intent = getIntent();
        String taragetCategoryId = intent.getStringExtra(TARGET_CATEGORY_ID);
        String targetCategoryName = intent.getStringExtra(TARGET_CATEGORY_NAME);
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The fragment gets mVodInfoListener, through which its selections reach playVideoNow.
        mVodContentFragment = VodContentFragment.newInstance(taragetCategoryId, targetCategoryName, mVodInfoListener);

        transaction.add(R.id.vod_video_info_layout, mVodContentFragment);
        transaction.commit();
    }


    /**
     * 设置视频画面大小
     *   画面大小类型
     *          SURFACE_SIZE_TYPE_FULL ， 满屏
     *          SURFACE_SIZE_TYPE_SUITE ，自适应
     *
     */
    private void setSurfaceViewScale(int surfaceSize) {
        // The box starts as the screen size; in portrait width and height are swapped, so the fit
        // is always worked out in landscape terms.
        int videoWidth = ScreenUtils.getScreenWidth();
        int videoHeight = ScreenUtils.getScreenHeight();

        final int sceneWidth = ScreenUtils.getScreenWidth();
        final int sceneHeight = ScreenUtils.getScreenHeight();

        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // "竖屏"
            videoWidth = sceneHeight;
            videoHeight = sceneWidth;
        }
        int surfaceWidth = videoWidth;
        int surfaceHeight = videoHeight;

        switch(surfaceSize){
        case SURFACE_SIZE_TYPE_FULL:
            mCurSurfaceSizeType = SURFACE_SIZE_TYPE_FULL;
            break;
        case SURFACE_SIZE_TYPE_SUITE:
            mCurSurfaceSizeType = SURFACE_SIZE_TYPE_SUITE;
            // Suite mode fits the video inside the box by aspect ratio. A 1920×800 video in a
            // 1920×1080 box keeps the width, and the height becomes 800 × 1920 / 1920 = 800. A
            // 640×480 video gets width 640 × 1080 / 480 = 1440 at height 1080. Equal ratios, or an
            // unknown video size, keep the whole box.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * videoHeight > videoWidth * mVideoHeight) {
                    surfaceHeight = mVideoHeight * videoWidth / mVideoWidth;
                } else if (mVideoWidth * videoHeight < videoWidth * mVideoHeight) {
                    surfaceWidth = mVideoWidth * videoHeight / mVideoHeight;
                }
            }
            break;
            default:
                break;
        }

        // Both the player and the view receive the same size; full mode passes the unscaled box.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            // 回调MediaPlayer方法，调整画面
            boolean isFullSize = mCurSurfaceSizeType == SURFACE_SIZE_TYPE_FULL;
            if (mMediaPlayer != null) {
                mMediaPlayer.changeVideoSize(surfaceWidth, surfaceHeight);
            }

            mVodPlayerView.setScreenSize(isFullSize, surfaceWidth, surfaceHeight);
        }
    }


    // 录播请求
    private void getOnlineVideoUrl() {
        // Only sliced episodes continue: their URL is marked ready and preparation is attempted.
        // An unsliced episode leaves the loader at 20 percent.
        XLLogVod.d(TAG, "func getOnlineVideoUrl");
        mVodPlayerView.setFirstLoadingProgress(20);
        if (mVodPlayerParams != null
            && mVodPlayerParams.getCurrentEpisode() != null) {
            EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
            if (ep.mSliced) {
                setPlayUrl(ep.mUrl);
                checkReadyToPlay();
            }
        }
    }

    /**
     * 检测是否可以开始准备播放（）
     */
    private void checkReadyToPlay() {
        XLLogVod.d(TAG, "func checkReadyToPlay enter， mCurPrepareState " + mCurPrepareState);
        // Preparation begins only when setPlayUrl has set the ready bit; startMediaPlayer also
        // needs mMediaPlayer, which initAfterActivityResume creates.
        if ((mCurPrepareState & PREPARE_STATE_URL_READY) > 0) {
        	// 播放API方法,设置播放资源ULR，地址
                startMediaPlayer();
        }
        XLLogVod.d(TAG, "func checkReadyToPlay exit");
    }

    public void showVodInfoLayout(boolean isShow){
        if(mVodInfoLayout != null){
            mVodInfoLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    // 检参数有效性
    private boolean checkVideoInfo(VodPlayerParams vodPlayerParams) {
        // Beyond returning validity, a valid result resets mCurEP to 0. The chain of checks that
        // follows only logs which condition failed.
        boolean isVideoValid = false;
        if (vodPlayerParams != null
            && vodPlayerParams.getCurrentEpisode() != null
            && vodPlayerParams.getEpisodeCount() > 0) {
            EpisodeInfo ep = vodPlayerParams.getCurrentEpisode();
            if (!TextUtils.isEmpty(ep.mUrl)) {
                vodPlayerParams.mCurEP = 0;
                isVideoValid = true;
            } else {
                XLLogVod.d(TAG, "ep.mUrl : " + ep.mUrl);
            }
        }
        if (vodPlayerParams == null) {
            XLLogVod.d(TAG, "params null");
        } else if (vodPlayerParams.getCurrentEpisode() == null) {
            XLLogVod.d(TAG, "getCurrentEpisode null");
        } else if (vodPlayerParams.getEpisodeCount() <= 0) {
            XLLogVod.d(TAG, "getEpisodeCount <= 0");
        }
        XLLogVod.d(TAG, "func checkVideoInfo : result = " + isVideoValid);
        return isVideoValid;
    }


    // activity 的创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLLogVod.d(TAG, "func onCreate !");
        setContentView(R.layout.vod_player_activity2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The mode decides where params come from: a web param set built from an empty URL,
		// replaced later by playVideoNow, or the launching intent.
		hasNewBehavior = getIntent().getBooleanExtra(HAS_NEW_BEHAVIOR,true);
		if(hasNewBehavior){
			mVodPlayerParams = parseIntentData(initWebPlayerParams(""));
		}else{
			mVodPlayerParams = parseIntentData(getIntent());
		}
        boolean isVideoValid = checkVideoInfo(mVodPlayerParams);
		// New-behavior mode accepts params even when checkVideoInfo fails, as it does for the
		// empty URL built above.
		if (hasNewBehavior||isVideoValid) {

            mPlayParamsValid = true;
            mVodInfoLayout = (FrameLayout) findViewById(R.id.vod_video_info_layout);
            showVodInfoLayout(hasNewBehavior);

            if (hasNewBehavior) {
                vod_player_btn_forward = (ImageButton) findViewById(R.id.vod_player_btn_forward);
                vod_player_btn_rewind = (ImageButton) findViewById(R.id.vod_player_btn_rewind);
                vod_player_btn_lock = (ImageButton) findViewById(R.id.vod_player_btn_lock);

                vod_player_btn_forward.setVisibility(View.INVISIBLE);
                vod_player_btn_rewind.setVisibility(View.INVISIBLE);
                vod_player_btn_lock.setVisibility(View.INVISIBLE);
                // The fragment is added before initViews, and the handler comes last. No URL is
                // prepared here: onResume creates the player, but checkReadyToPlay finds the ready
                // bit unset until playVideoNow runs the startup path.
                addVideoListFragment();
                initViews();
                initHandlerAndBroadcast();
            } else {
                // The intent-driven mode starts the startup path immediately, with the Wi-Fi
                // check.
                initSetting();
            }
        } else {
            XLLogVod.d(TAG, "onCreate isVideoValid==false error, playError");
            // At this point neither mVodPlayerView nor mUIHandler exists, so handlePlayError
            // toasts and finishes.
            handlePlayError(R.string.vod_toast_url_error);
            mPlayParamsValid = false;
        }
    }


    private void initHandlerAndBroadcast() {
        // Must run before any startup path, because startMediaPlayer and the listeners post to
        // mUIHandler.
        mUIHandler = new Handler(mTaskOperateMessageListener);
        GlobalBroadcast.registerBroadcastListener(mXLBroadcastListener);
        // 注册电池的相关的广播
        GlobalBroadcast.registerBroadcastListener(mBatterListener);
    }

    private void initSetting() {
        initViews();
        initHandlerAndBroadcast();
        loadLibAndStartPlayVideo();
    }

    // 加载动态库启动播放视频
    private void loadLibAndStartPlayVideo() {
        // isFirst true sends network sources through the Wi-Fi check dialog.
        startupThroughSourceType(true);
    }


    private void logDensityInfo() {
        float density = VodUtil.getScreedensity(this);
        XLLogVod.d(TAG, "Screen Density :　" + density + " Screen Width : " + VodUtil.getScreenWidth(this)
                + " Screen Height : " + VodUtil.getScreenHeight(this));
    }

    /**
     * 网页播放参数
     * @param playUrl
     * @return
     */
    private Intent initWebPlayerParams(String playUrl){
        // Wraps the factory params in an Intent so that parseIntentData can read them the same way
        // as launch extras.
        VodPlayerParams vodParams = VodPlayerParamFactory.getParamMultiPlayFromNetwork(playUrl);
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_VOD_PLAYER_PARAMS, vodParams);
        if (!(this instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * 解析 Intent 中的播放参数
     * @param intent
     * @return
     */
    private VodPlayerParams parseIntentData(Intent intent) {
        VodPlayerParams ret = null;
        if (intent != null) {
            // A serializable extra wins. Otherwise an ACTION_VIEW intent with data becomes
            // local-path params built from the URI path. A malformed URI, or neither source,
            // returns null, and checkVideoInfo rejects null.
            Serializable serialObj = intent.getSerializableExtra(INTENT_KEY_VOD_PLAYER_PARAMS);
            if (serialObj != null) {
                ret = (VodPlayerParams) serialObj;
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
                URI uri;
                try {
                    uri = new URI(intent.getDataString());
                    ret = VodPlayerParamFactory.getParamFromLocalPath(uri.getPath(), true);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    private void initViews(){
        // Runs from onCreate and again from playVideoNow for every new URL, rebinding listeners,
        // title, episode list and definition list each time. It reads getCurrentEpisode() without
        // a null check, so params must be set before it runs.
        mVodPlayerView = (VodPlayerView) findViewById(R.id.vod_player_layout);

        if (mVodPlayerParams != null && mVodPlayerParams.mVodSourceType != null
                && (VodUtil.isLocalSourceType(mVodPlayerParams.mVodSourceType))) {
            // 隐藏
            mVodPlayerView.hideFirstLoading();
        } else {
            // 更新提示信息为当前播放影片名字
            String movieName = "";
            if (mVodPlayerParams != null
                    && mVodPlayerParams.getCurrentEpisode() != null) {
                movieName = mVodPlayerParams.getCurrentEpisode().mTitle;
                // A leading dot is dropped from the title, so ".movie" shows as "movie".
                if (movieName != null && movieName.startsWith(".")) {
                    movieName = movieName.substring(1, movieName.length());
                }
            }
            // 显示居中loading
            mVodPlayerView.showFirstLoading(movieName, mOnFirstLoadingInfoListener);
        }
        // 获取当前音量、最大音量
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null) {
            int curAudio = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolumn = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: volume 7 of 15 gives (7 / 15) × 100 = 46 after truncation.
            mCurAudioProgress = (int) (((float) curAudio / maxVolumn) * AUDIO_PROGRESS_BAR_MAX);
            XLLogVod.d(TAG, "curAudio : " + curAudio + " mCurAudioProgress : " + mCurAudioProgress);
        }
        // 初始化listener
        mVodPlayerView.initListener(mCurAudioProgress, VodUtil.getTimeString(), mVodPlayerParams,
                mOnBtnClickListener, mOnSurfaceViewTouchListener, mOnSeekBarVideoChangeListener,
                mOnSeekBarAudioChangeListener);

        // 初始化title
        mVodPlayerView.initTitle(mVodPlayerParams);

        // 初始化选集列表
        mSelectedEpisodeUrl = mVodPlayerParams.getCurrentEpisode().mUrl;
        mEpisodeListAdapter = new EpisodeListAdapter();
        mVodPlayerView.initEpisodeList(mEpisodeListAdapter, mSelectedEpisodeUrl, mOnEpisodeItemListener);
        // 初始化清晰度列表
        mVodPlayerView.initDefinitionList(mVodPlayerParams.getSizeTypes(), mVodPlayerParams.getCurrentEpisode().mSizeType, mOnDefinitionChoiceListener);
        // 初始化并隐藏控制栏
        mVodPlayerView.hideControlBar(false);

    }
    
    /**
     * Returns null for a missing list or an index outside 0..size−1. The adapter and the item
     * click both go through here.
     */
    private EpisodeInfo.SingleResourceData getEpisodeResource(int idx) {
        if (mVodPlayerParams != null && mVodPlayerParams.getCurrentEpisode() != null) {
            EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
            List<EpisodeInfo.SingleResourceData> resList = ep.getResourceDataList();
            if (resList != null && idx >= 0 && idx < resList.size()) {
                return resList.get(idx);
            }
        }
        return null;
    }

    /**
     * 更改屏幕大小
     */
    private void changeVideoScreenSize() {
        // Toggles between full and suite; auto-hide is paused around the resize.
        mVodPlayerView.autoHideControlBar(false);
        if (mCurSurfaceSizeType == SURFACE_SIZE_TYPE_FULL) {
            setSurfaceViewScale(SURFACE_SIZE_TYPE_SUITE);
        } else if (mCurSurfaceSizeType == SURFACE_SIZE_TYPE_SUITE) {
            setSurfaceViewScale(SURFACE_SIZE_TYPE_FULL);
        }
        mVodPlayerView.autoHideControlBar(true);
    }

    /**
     * 设置播放url地址
     * @param url
     */
    private void setPlayUrl(String url) {
        // A null URL clears the ready bit and reports a URL error, which may finish the activity.
        XLLogVod.d(TAG, "func setPlayUrl : " + url);
        mCurPlayingUrl = url;
        if (url != null) {
            mVodPlayerView.setFirstLoadingProgress(80);
            mCurPrepareState |= PREPARE_STATE_URL_READY;
        } else {
            mCurPrepareState &= ~PREPARE_STATE_URL_READY;
            handlePlayError(R.string.vod_toast_url_error);
        }
    }


    // 广播处理
    private NetworkStateListener mXLBroadcastListener = new NetworkStateListener() {
        @Override
        public void onNetworkStateChange(Intent intent) {
            XLLogVod.d(TAG, "onNetworkStateChange : ");
            // Only network source types react, and broadcasts whose reason is "dataEnabled" are
            // ignored. The check is posted to mUIHandler.
            if (mVodPlayerParams != null) {
                switch (mVodPlayerParams.mVodSourceType) {
                    case cloudlist:
                    case lixian:
                    case normal:
                    case webpage:
                    case vod_history:
                        if (!"dataEnabled".equals(intent.getStringExtra("reason"))) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkEnvironmentPlaying();
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private BatteryListener mBatterListener = new BatteryListener() {
        @Override
        public void onBatteryChange(Intent intent) {
            // Maps the battery level to a few display values: 1 to 19 shows 20, 71 to 89 shows 70,
            // and everything else is unchanged. Examples: 15 gives 20, 50 gives 50, 80 gives 70,
            // 95 gives 95, and 0 stays 0.
            if (intent != null && intent.getExtras() != null) {
                // 取当前电池电量
                int current = intent.getExtras().getInt("level");
                // 取总共电量
                int total = intent.getExtras().getInt("scale");
                if (mVodPlayerView != null && total > 0) {
                    //算出百分率
                    int percent = current * 100 / total;
                    if (percent > 0 && percent < 20) {
                        percent = 20;
                    }
                    if (percent >= 90 || percent <= 70) {
                        // 大于等于 90 或小于等于 70 保持
                    } else {
                        percent = 70;
                    }
                    mVodPlayerView.setPower(percent);
                }
            }
        }
    };

    private void checkNetworkEnvironmentStart() {
        // On Wi-Fi playback proceeds straight away. Otherwise a dialog opens: with mobile data the
        // left button continues, and with no network it exits after the delay. The right button
        // opens Wi-Fi settings, and onActivityResult runs this check again. Cancelling exits after
        // the delay.
        if (!NetHelper.isWifi(getApplicationContext())) {
            XLLogVod.d(TAG, "func checkNetworkEnvironmentStart start");
            String notifykTag;
            String leftButtonString;
            DialogInterface.OnClickListener leftListner;
            // 看是否存在移动网：
            if (NetHelper.isMobileNet(getApplicationContext())) {
                notifykTag = getString(R.string.vod_wifi_notify_tag_has_mobile);
                leftButtonString = getString(R.string.vod_wifi_notify_btn_continue);
                leftListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getOnlineVideoUrl();
                        dialog.dismiss();
                    }
                };
            } else {
                notifykTag = getString(R.string.vod_wifi_notify_tag_no_mobile);
                leftButtonString = getString(R.string.vod_wifi_notify_btn_exit);
                leftListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        showToast(R.string.vod_toast_finishing, Toast.LENGTH_LONG);
                        finishDelay(FINISH_DELAY);
                    }
                };
            }

            String rightButtonString = getString(R.string.vod_wifi_notify_btn_setting);
            DialogInterface.OnClickListener rightListner = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 打开WIFI设置页面
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTING);
                }
            };
            DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    XLLogVod.d(TAG, "checkNetworkEnvironmentStart, finishDelay");
                    showToast(R.string.vod_toast_finishing, Toast.LENGTH_LONG);
                    // 等待
                    finishDelay(FINISH_DELAY);
                }
            };
            mVodPlayerView.showWifiNotifyDialog(notifykTag, leftButtonString, rightButtonString, leftListner, rightListner,
                    cancelListner);
        } else {
            getOnlineVideoUrl();
        }
    }

    private void checkNetworkEnvironmentDownloadLib() {
        // The message depends on the connection: Wi-Fi gets the plain download tip, and the other
        // two get the same mobile or no-network tags as the start check.
        String notifyTag;
        if (!NetHelper.isWifi(getApplicationContext())) {
            XLLogVod.d(TAG, "func checkNetworkEnvironmentDownloadLib start");
            // 看是否存在移动网：
            if (NetHelper.isMobileNet(getApplicationContext())) {
                notifyTag = getString(R.string.vod_wifi_notify_tag_has_mobile);
            } else {
                notifyTag = getString(R.string.vod_wifi_notify_tag_no_mobile);
            }
        } else {
            notifyTag = getString(R.string.vod_lib_download_alert_tips);
        }

        String rightButtonString = getString(R.string.vod_lib_download_btn_continue);
        DialogInterface.OnClickListener rightListner = mDownloadLibClickListener;

        String leftButtonString = getString(R.string.vod_wifi_notify_btn_exit);
        DialogInterface.OnClickListener leftListner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showToast(R.string.vod_toast_finishing, Toast.LENGTH_LONG);
                finishDelay(FINISH_DELAY);
            }
        };
        DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                XLLogVod.d(TAG, "checkNetworkEnvironmentStart, finishDelay");
                showToast(R.string.vod_toast_finishing, Toast.LENGTH_LONG);
                // 等待
                finishDelay(FINISH_DELAY);
            }
        };
        mVodPlayerView.showWifiNotifyDialog(notifyTag, rightButtonString, leftButtonString, rightListner, leftListner,
                cancelListner);
    }

    private void checkNetworkEnvironmentPlaying() {
        // 看是否存在移动网：
        if (NetHelper.isWifi(getApplicationContext())) {
            // 如果是wifi，直接走原逻辑
        } else {
            if (mVodPlayerView.isNetworkDialogShowing()) {// 无论切换到移动或无网络都不需要再次提示
                // 只显示1个dialog
            } else {
                XLLogVod.d(TAG, "func checkNetworkEnvironmentPlaying start");
                pausePlayer();
                if(mIsOnPausing){
                    mPlayCMD = MediaPlayerPlayCMD.Play_None;
                }
                String notifyTag;
                String leftButtonString;
                String rightButtonString;
                boolean isMobileNetwork = NetHelper.isMobileNet(getApplicationContext());
                if (isMobileNetwork) {
                    XLLogVod.d(TAG, "func checkNetworkEnvironmentPlaying isMobileNetwork true");
                    notifyTag = getString(R.string.vod_wifi_notify_changed_tag);
                    leftButtonString = getString(R.string.vod_wifi_notify_changed_left);
                    rightButtonString = getString(R.string.vod_wifi_notify_changed_right);
                } else {// 变成无网
                    XLLogVod.d(TAG, "func checkNetworkEnvironmentPlaying isMobileNetwork false");
                    notifyTag = getString(R.string.vod_wifi_notify_tag_no_mobile);
                    leftButtonString = getString(R.string.vod_wifi_notify_btn_i_know);
                    rightButtonString = getString(R.string.vod_wifi_notify_btn_exit);
                }

                DialogInterface.OnClickListener rightListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!mVodPlayerView.isFirstLoadingShown()) {
                            startPlayer("DialogInterface.OnClickListener");
                        }
                    }
                };

                DialogInterface.OnClickListener leftListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XLLogVod.d(TAG, "checkNetworkEnvironmentPlaying, finishDelay");
                        // 如果选取退出，进入回退时间
                        dialog.dismiss();
                        showToast(R.string.vod_toast_finishing, Toast.LENGTH_LONG);
                        finishDelay(FINISH_DELAY);
                    }
                };

                mVodPlayerView.showWifiNotifyDialog(notifyTag, leftButtonString, rightButtonString, rightListner, leftListner,
                        null);
            }
        }
    }

    // 下载播放库组件
    private void downloadLibComponent() {
        int downloadStatus = VodPlayerDownloadManager.queryDownloadStatus(this);
        int errorResId;
        // The library URL is chosen by CPU ABI: x86 gets its own build, and any other ABI gets the
        // armv6vfp one. In both branches handlePlayError runs afterwards with the chosen message.
        if (downloadStatus != 4 && downloadStatus != 1 && downloadStatus != 2) {
            errorResId = R.string.vod_toast_unsupport_format;
            String cpuABI = MediaPlayerProxy.getCpuABI();
            XLLogVod.d(TAG, "downloadLibComponent cpuABI ： " + cpuABI);
            mLibDownloadUrl = null;
            // 按CPU架构选择播放库地址
            if (cpuABI.equals(MediaPlayerProxy.CPU_ABI_X86)) {
                mLibDownloadUrl = UrlConfig.getVodPlayerLibUrlX86();
            } else {
                mLibDownloadUrl = UrlConfig.getVodPlayerLibUrlArmv6vfp();
            }
            checkNetworkEnvironmentDownloadLib();
        } else {
            errorResId = R.string.vod_lib_download_downloading;
            showToast(errorResId, Toast.LENGTH_SHORT);
        }
        handlePlayError(errorResId);
    }

    // 播放结果处理
    private void handlePlayError(int strResId) {
        // Resource-id overload that resolves the text and delegates to the string version.
        String errString = getResources().getString(strResId);
        handlePlayError(errString);
    }

    private void handlePlayError(String errString) {
        // Shared failure path. It clears the switch flag, shows the error on the first-loading
        // view, detaches listeners and drops every pending handler message and runnable, including
        // the prepare timeout and any delayed finish. If the view shows the error inline the
        // activity stays open; otherwise it toasts and finishes.
        XLLogVod.d(TAG, "func handlePlayError " + errString);
        mIsChangingEpisode = false;
        if (mVodPlayerView != null) {
            mVodPlayerView.setFirstLoadingProgress(0);
            // 显示loading页面错误提示
            mVodPlayerView.showFirstLoadingError(errString);
        }
        clearMediaPlayerListeners();
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }
        // 页面未显示加载失败界面时提示并退出
        if (mVodPlayerView == null || !mVodPlayerView.isFirstLoadingErrorShown()) {
            showToast(errString, Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * 开始播放视频
     * @param caller 调试用
     * @return 是否开始
     */
    private boolean startPlayer(String caller) {
        // An exception from start, such as IllegalStateException in the wrong state, is logged and
        // reported as false, and the play button is left unchanged.
        boolean ret = false;
        XLLogVod.d(TAG, "func startPlayer entere fref="+caller);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
                isBuffering = false;
                mVodPlayerView.setMainButtonPlay(false);
                ret = true;
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 暂停视频
     * @return 是否成功
     */
    private boolean pausePlayer() {
        // Pauses only while actually playing, so on a stopped or preparing player it returns false
        // and changes nothing.
        boolean ret = false;
        try {
            if (mMediaPlayer != null && isPlaying()) {
                mMediaPlayer.pause();
                mVodPlayerView.setMainButtonPlay(true);
                ret = true;
            }
        } catch (Exception e) {
            XLLogVod.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    private void releaseSurfaceView(){
        XLLogVod.d("aaaaaa", "func releaseSurfaceView enter");
        mVodPlayerView.removeSurfaceView();
    }

    private SurfaceView createSurfaceView(){
        XLLogVod.d("aaaaaa", "func createSurfaceView enter");
        mVodPlayerView.createSurfaceView();
        SurfaceView curSurfaceView = mVodPlayerView.getSurfaceView();
        return curSurfaceView;
    }

    /**
     * 创建初始化 MediaPlayer
     */
    private boolean createMediaPlayer() {
        // Returns true only when it built a new proxy; initAfterActivityResume uses that to decide
        // whether to check the URL again.
        XLLogVod.d(TAG, "func createMediaPlayer enter");
        boolean ret = false;
        if (mMediaPlayer != null) {
            XLLogVod.d(TAG, "func createMediaPlayer mMediaPlayer != null");
            ret = false;
        } else {
            XLLogVod.d(TAG, "func createMediaPlayer mMediaPlayer == null");
            // 创建MediaPlayer
            mMediaPlayer = new MediaPlayerProxy();
            // 设置监听
            setMediaPlayerListeners();
            ret = true;
        }
        return ret;
    }


    private void releaseMediaPlayer() {
        // 释放player
        if (mMediaPlayer != null) {
            clearMediaPlayerListeners();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setMediaPlayerListeners() {
        if (mMediaPlayer != null) {
            // 设置部分回调、监听
            mMediaPlayer.setCallback(mMediaPlayerCallback);

            // 设置缓冲事件监听
            mMediaPlayer.setOnInfoListener(mOnInfoListener);

            // 设置缓冲进度监听
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

            // 设置错误监听
            mMediaPlayer.setOnErrorListener(mOnErrorListener);

            // 设置 prepare 监听
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);

            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);

            mMediaPlayer.setOnSeekCompleteListener(mOnMediaplayerSeekCompleteListener);

            mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        }
    }

    /**
     * Mirrors setMediaPlayerListeners, including the surface callback.
     */
    private void clearMediaPlayerListeners() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnInfoListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnBufferingUpdateListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnVideoSizeChangedListener(null);
            mMediaPlayer.setCallback(null);
        }
    }

    /**
     * 重设 MediaPlayer ,播放结束，切换节目时调用
     */
    private void resetPlayer() {
        // Clearing isSeeking together with the reset means no drag state carries over into the
        // next source.
        if (mMediaPlayer != null) {
            XLLogVod.d(TAG, "func resetPlayer");
            try {
                isSeeking = false;
                mMediaPlayer.reset();
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // 停止播放
    private void stopPlayer() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            XLLogVod.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    // film seek ,跳转到某个位置 ,拖动进度
    private boolean seekToPlayer(int position) {
        // The target is clamped to 0..duration−2000. Example: with a 60000 ms duration, 59500
        // becomes 58000 and −300 becomes 0; for a 1500 ms video every target becomes 0. History is
        // saved right after the seek is issued.
        boolean ret = false;
        if (mMediaPlayer != null) {
            try {
                // 是否超播放长度
                int endDuration = mMediaPlayer.getDuration();
                if (position > endDuration - 2000) {
                    position = endDuration - 2000;
                }
                if (position < 0) {
                    position = 0;
                }
                mMediaPlayer.seekTo(position);

                XLLogVod.d(TAG, "func seekToPlayer, showCircleLoading");
                // 保存历史记录
                mVodPlayerParams.getCurrentEpisode().mCurPlayPos = mMediaPlayer.getCurrentPosition();
                VodUtil.getInstance().savePlayHistory(this, mVodPlayerParams.getCurrentEpisode(), mVodPlayerParams.mVodSourceType);
                ret = true;
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int getAudioProgress() {
        return mCurAudioProgress;
    }

    /**
     * 播放下一个视频
     */
    private void playNext() {
		 // New-behavior mode asks the fragment for the following video and plays its URL through
		 // playVideoNow. When there is none it toasts and resets the player. The other mode locks
		 // the bar, sets the switch flag and shows the next-episode loader.
		 if(hasNewBehavior){
			 VideoGroup.Video nextVideo = mVodContentFragment.getNextVideo();
			 if(nextVideo != null){
			 	XLLogVod.d(TAG, "播放下一个视频 videoUrl = " + nextVideo.videoUrl);
				 mVodPlayerView.setFirstLoadingProgress(50);
				 mVodPlayerView.showDefinitionChoice(false, false);
				 if (!TextUtils.isEmpty(nextVideo.videoUrl)) {
					 playVideoNow(nextVideo.videoUrl);
				 }
			 }else{
			 	ToastUtil.getIntance().toast("播放下一个视频 不存在!!!!");
			 	resetPlayer();
			 }
		 }else{
			 XLLogVod.d(TAG, "func playNext");
			 EpisodeInfo curEpisodeInfo = mVodPlayerParams.getCurrentEpisode();
			 XLLogVod.d(TAG, "haveNext " + curEpisodeInfo.mHaveNext);
			 if (curEpisodeInfo.mHaveNext) {

			 	mIsChangingEpisode = true;

			 	mVodPlayerView.setBottomBarLock(true, mVodPlayerParams);
			 	mVodPlayerView.hideCenterProgressView();
			 	mVodPlayerView.dimissVideoSeekBarThumb();
			 	mVodPlayerView.showCircleLoading(R.string.vod_toast_play_loading_next_tips);
			 }
		 }
       
    }


    /**
     * 播放前一个视频
     */
    private void playPre() {
        XLLogVod.d(TAG, "func playPre");
        // Acts only when the current episode reports mHavePrev: it pauses, locks the bar, sets the
        // switch flag and shows the previous-episode loader.
        EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
        XLLogVod.d(TAG, "havePre " + ep.mHavePrev);
        if (ep.mHavePrev) {
        	 mIsChangingEpisode = true;
             pausePlayer();
            mVodPlayerView.setBottomBarLock(true, mVodPlayerParams);
            mVodPlayerView.hideCenterProgressView();
            mVodPlayerView.showCircleLoading(R.string.vod_toast_play_loading_previous_tips);
        }
    }

    /**
     * 开始或重试播放视频
     */
    private void playRetry() {
        // Resets and re-runs the startup path with isFirst false, so a retry shows no Wi-Fi
        // dialog.
        XLLogVod.d(TAG, "func playRetry");
        resetPlayer();
        showToast(R.string.vod_player_notify_loading_text, Toast.LENGTH_LONG);
        startupThroughSourceType(false);
    }

    /**
     * 检测是否为【首次缓冲】状态（状态 4 为已准备）
     * @return
     */
    private boolean isFirstBuffering() {
        // True without a player or when the proxy's numeric state is below 4. It keeps volume keys
        // and the audio seek bar from showing or auto-hiding controls too early.
        return mMediaPlayer == null || mMediaPlayer.getState() < 4;
    }

    /**
     * 媒体库是否准备好（状态 4）
     * @return
     */
    private boolean isPrepared() {
        return mMediaPlayer != null && mMediaPlayer.getState() == 4;
    }

    /**
     * 检测播放是否暂停（状态 6）
     * @return
     */
    private boolean isPaused() {
        return mMediaPlayer != null && mMediaPlayer.getState() == 6;
    }

    /**
     * An IllegalStateException from a player in the wrong state counts as not playing.
     */
    private boolean isPlaying() {
        boolean ret = false;
        if (mMediaPlayer != null) {
            try {
                ret = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // 设置屏幕亮度
    public static void setScreenBrightness(int metaData, Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        if (metaData == -1) {
            wl.screenBrightness = -1f;
        } else {
            int brightness = metaData;
            if (brightness <= 0) {
                brightness = 1;
            }
            wl.screenBrightness = brightness / 255f;
        }
        window.setAttributes(wl);
        XLLogVod.d(TAG, "Brightness : " + metaData);
    }

    /**
     * 获取当前亮度
     * @param activity context
     * @return screen brightness
     */
    public static int getScreenBrightness(Context activity) {
        // Falls back to 130 when the system setting cannot be read.
        ContentResolver resolver = activity.getContentResolver();
        int defaultBrightness = 130;
        try {
            return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            XLLogVod.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        return defaultBrightness;
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    @Override
    public boolean dispatchKeyEventCustom(KeyEvent event) {
        // Volume keys move STREAM_MUSIC by max/12 with integer division. With a maximum of 15 the
        // step is 1; with a maximum below 12 the step is 0. The result is clamped to 0..max and
        // mirrored to the volume bar, and the key is consumed whenever AudioManager is available.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audio != null) {
                    int curVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolumn = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    XLLogVod.d(TAG, "dispatchKeyEvent curVol : " + curVol);
                    // 此处把音量的高低设置成为 12个
                    int newVolume;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        newVolume = curVol - maxVolumn / 12;
                        XLLogVod.d(TAG, "dispatchKeyEvent KEYCODE_VOLUME_DOWN");
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                        newVolume = curVol + maxVolumn / 12;
                        XLLogVod.d(TAG, "dispatchKeyEvent KEYCODE_VOLUME_UP");
                    } else {
                        newVolume = curVol;
                    }

                    if (newVolume > maxVolumn) {
                        newVolume = maxVolumn;
                    }
                    if (newVolume < 0) {
                        newVolume = 0;
                    }

                    if (newVolume >= 0 && maxVolumn > 0) {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

                        mCurAudioProgress = (int) ((float) newVolume / maxVolumn * AUDIO_PROGRESS_BAR_MAX);
                        mVodPlayerView.setVolProgress(mCurAudioProgress);

                        if (!isFirstBuffering()) {
                            // 设置显示line
                            mVodPlayerView.showControlBar();
                            mVodPlayerView.autoHideControlBar(true);
                        }
                    }
                    return true;
                }

            default:
                break;
        }

        boolean ret = super.dispatchKeyEventCustom(event);
        XLLogVod.d(TAG, "dispatchKeyEvent default");
        return ret;
    }

    private long mLastKeyTime = 0;
    private Toast mToast = null;
    /**
     * Back has to be pressed twice within 3000 ms to quit: the first press toasts and records the
     * time, and a second press inside that window finishes.
     */
    private void showQuiteToast(){
        long curTime = System.currentTimeMillis();
        XLLogVod.d(TAG, "dispatchKeyEvent inteval : " + ((curTime - mLastKeyTime)));
        if ((curTime - mLastKeyTime) > QuiteInteval) {
            showToast(R.string.vod_toast_key_back_quit, Toast.LENGTH_LONG);
            mLastKeyTime = curTime;
            XLLogVod.d(TAG, "dispatchKeyEvent mQuiteToast.show");
        } else {
            XLLogVod.d(TAG, "dispatchKeyEvent finish");
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the lock button engaged, back only toggles the control bar. During first loading it
        // exits at once; otherwise the double-press rule applies.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                XLLogVod.d(TAG, "KeyEvent.KEYCODE_BACK");
                if (mVodPlayerView.getLockState() == VodPlayerView.ViewLockState.Locking_LockButton) {
                    if (mVodPlayerView.isControlBarVisible()) {
                        mVodPlayerView.hideControlBar(false);
                    } else {
                        mVodPlayerView.showControlBar();
                        mVodPlayerView.autoHideControlBar(true);
                    }
                } else {
                    if(mVodPlayerView.isFirstLoadingShown()) {
                        finish();
                    } else {

                        showQuiteToast();
                    }
                }
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    public void showToast(int strId, int len){
        showToast(getText(strId), len);
    }

    /**
     * One Toast is reused so that quick messages replace each other. Its first creation uses
     * LENGTH_LONG, and later calls apply len.
     */
    public void showToast(CharSequence text, int len){
        if(mToast == null){
            mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        }else{
            mToast.setDuration(len);
            mToast.setText(text);
        }
        mToast.show();
    }

    private void cancelToast(){
        if(mToast != null){
            mToast.cancel();
        }
    }

    // 启动计时器
    private void startUpdateTimerTask() {
        // Does nothing while a timer exists. The first tick comes after 500 ms, then one every
        // 1000 ms at a fixed rate, and the counter is seeded from the current second.
        XLLogVod.d(TAG, "func startUpdateTimerTask");
        if (mTimer == null) {
            XLLogVod.d(TAG, "UpdateTimerTask created");
            // 创建计时器
            mTimer = new Timer();
            mUpdateTimerTask = new UpdateTimerTask();
            mMinuUpdate = (int) (System.currentTimeMillis() / 1000 % 60);
            if (mMinuUpdate < 0) {
                mMinuUpdate = 0;
            }
            mTimer.scheduleAtFixedRate(mUpdateTimerTask, 500, UPDATE_INTERVAL);
        }
    }

    /**
     * 通过视频源类型启动，主要播放画面的启动分类
     * @param isFirst
     */
    private void startupThroughSourceType(boolean isFirst) {
        // Resets mPlayCMD so that the prepare ends in playback. Network sources lock the
        // first-loading view, and isFirst chooses between the Wi-Fi prompt and a direct URL step.
        // Local sources take the URL straight from the episode. Unknown types only log.
        XLLogVod.d(TAG, "func startupThroughSourceType");
        mPlayCMD = MediaPlayerPlayCMD.Play_Prepare_Start;
        mVodPlayerView.setPrevNextBtnEnable(mVodPlayerParams);
        switch (mVodPlayerParams.mVodSourceType) {
            case cloudlist:
            case lixian:
            case normal:
            case webpage:
            case vod_history:
            	mVodPlayerView.setFirstLoadingLock(true, mVodPlayerParams);
            	mVodPlayerView.showDefinitionChoice(false, false);
            	if (isFirst) {
                    checkNetworkEnvironmentStart();//获取URL
                } else {
                    getOnlineVideoUrl();
                }
                break;

            case local_system:
            case local_appinner:
                mVodPlayerView.setFirstLoadingProgress(50);
	            mVodPlayerView.showDefinitionChoice(false, false);
                setPlayUrl(mVodPlayerParams.getCurrentEpisode().mUrl);
                checkReadyToPlay();
                break;

            default:
                XLLogVod.d(TAG, "error, startupThroughSourceType mVodSourceType, default ");
                break;
        }
    }

    // 设置播放源和画面并异步准备播放
    private void startMediaPlayer() {
        // Order: stream type, data source, fresh surface, timer, prepareAsync, then the 20000 ms
        // timeout. Any exception becomes a HANDLE_MSG_ON_ERROR message, so mUIHandler must exist.
        XLLogVod.d(TAG, "func startMediaPlayer");
        if (mMediaPlayer == null) {
            XLLogVod.d(TAG, "func startMediaPlayer mMediaPlayer == null exit");
        } else {
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(mCurPlayingUrl);
                releaseSurfaceView();
                SurfaceView surfaceView = createSurfaceView();
                if (surfaceView != null) {
                    mMediaPlayer.setDisplay(surfaceView, "createMediaPlayer");
                }
                startUpdateTimerTask();
                mMediaPlayer.prepareAsync();
                // 准备超时处理
                mUIHandler.removeCallbacks(mPrepareTimeoutRunnable);
                mUIHandler.postDelayed(mPrepareTimeoutRunnable, VOD_PREPARE_TIME_OUT_DELAY);
            } catch (Exception e) {
                XLLogVod.d(TAG, "func startMediaPlayer setDataSource exception : " + e.getMessage());
                e.printStackTrace();
                mUIHandler.sendEmptyMessage(HANDLE_MSG_ON_ERROR);
            }
            XLLogVod.d(TAG, "func startMediaPlayer exit");
        }
    }

    /**
     * 停止计时器
     */
    private void stopUpdateTimerTask() {
        // Both the task and the Timer are discarded, because a cancelled Timer cannot schedule
        // again; startUpdateTimerTask then builds a new pair.
        XLLogVod.d(TAG, "func stopUpdateTimerTask");
        if (mUpdateTimerTask != null) {
            XLLogVod.d(TAG, "UpdateTimerTask stopped");
            mUpdateTimerTask.cancel();
            mUpdateTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.purge();// 从计时器任务队列中拿掉被取消的任务

            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    // 从WIFI设置页面返回后重新检测网络
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With invalid params the result is ignored entirely, without calling super.
        XLLogVod.d(TAG, "func onActivityResult : requestCode = " + requestCode);
        if (mPlayParamsValid) {
            switch (requestCode) {
                case REQUEST_CODE_WIFI_SETTING:
                    checkNetworkEnvironmentStart();
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        XLLogVod.d(TAG, "onPause!");
        mIsOnPausing = true;
        stopUpdateTimerTask();// 停止计时
        cancelToast();
        if (mPlayParamsValid) {
            if (isPlaying()) {
                // 暂停，onResume 时恢复播放
                pausePlayer();
                mPlayCMD = MediaPlayerPlayCMD.Play_OnResume_Start;
            } else {
                // 如果在loading阶段onPause
                if (mVodPlayerView != null && mVodPlayerView.isFirstLoadingShown()) {
                    mPlayCMD = MediaPlayerPlayCMD.Play_Prepare;
                    mFirstLoadingOnPause = true;
                    XLLogVod.d(TAG, "set mFirstLoadingOnPause = true on pause");
                } else {
                    // 防止onresume开启播放
                    mPlayCMD = MediaPlayerPlayCMD.Play_None;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        XLLogVod.d(TAG, "onResume!");
        mIsOnPausing = false;
        if (mPlayParamsValid) {
            initAfterActivityResume();
        }
    }

    /**
     * 恢复播放
     */
    private void initAfterActivityResume() {

        XLLogVod.d(TAG, "func initAfterActivityResume enter");
        // 创建 MediaPlayer
        if (createMediaPlayer()) {
            checkReadyToPlay();
        }
        if (mPlayCMD == MediaPlayerPlayCMD.Play_OnResume_Start) {
            startPlayer("initAfterActivityResume 1");
        }

        if (mFirstLoadingOnPause) {
            mFirstLoadingOnPause = false;


            if (!isPrepared() && !isPaused()) {
                mPlayCMD = MediaPlayerPlayCMD.Play_Prepare_Start;
                XLLogVod.d(TAG, "onResume , mFirstLoadingOnPause == true, Play_Prepare_Start");
            } else {
               startPlayer("initAfterActivityResume 2");
               mPlayCMD = MediaPlayerPlayCMD.Play_None;
               XLLogVod.d(TAG, "onResume , mFirstLoadingOnPause == true, startPlayer");
            }
        }
        //开始计时
        startUpdateTimerTask();
        XLLogVod.d(TAG, "func initAfterActivityResume exit");
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        XLLogVod.d(TAG, "onRestart!");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        XLLogVod.d(TAG, "onStop!");
        super.onStop();
    }


    /**
     * Entry point for URLs from the content fragment and from playNext. It stops running playback,
     * resets the player, rebuilds params from the URL, rebinds the views and starts without the
     * Wi-Fi prompt; the switch flag is set only when something was playing.
     */
    public void playVideoNow(String url){
        if(isPlaying()){
            ToastUtil.getIntance().toast("isPlaying.....");
            mIsChangingEpisode = true;
            mCurPlayPos = 0;
            stopPlayer();
        }
        resetPlayer();
        ToastUtil.getIntance().toast(url);
        mVodPlayerParams = parseIntentData(initWebPlayerParams(url));
        initViews();
        startupThroughSourceType(false);
    }



    @Override
    protected void onDestroy() {

        XLLogVod.d(TAG, "onDestroy! mCurPlayPos=" + mCurPlayPos);
        super.onDestroy();
        if (mPlayParamsValid) {
            // 解除handler触发
            if (mUIHandler != null) {
                mUIHandler.removeCallbacksAndMessages(null);
                mUIHandler.removeCallbacks(mPrepareTimeoutRunnable);
                mUIHandler = null;
            }
            // 解除广播
            GlobalBroadcast.unregisterBroadcastListener(mXLBroadcastListener);
            GlobalBroadcast.unregisterBroadcastListener(mBatterListener);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLibDownloadReceiver);
            //退出时保存最后播放历史
            if (mVodPlayerParams != null && mVodPlayerParams.getCurrentEpisode() != null) {
                mVodPlayerParams.getCurrentEpisode().mCurPlayPos = mCurPlayPos;
                VodUtil.getInstance().savePlayHistory(this, mVodPlayerParams.getCurrentEpisode(), mVodPlayerParams.mVodSourceType);
            }
            // 各多集进度信息
            mVideoDuration = 0;
            mCurPlayPos = 0;
            mMinuUpdate = 0;
            mVideoWidth = 0;
            mVideoHeight = 0;
            mCurAudioProgress = 0;
            // 灭对象定义
            mVodPlayerParams = null;
            mVodPlayerView = null;
            mEpisodeListAdapter = null;
            // 释放播放核心
            releaseMediaPlayer();
        }
    }

    /**
     * The only prepare-state bit in use; setPlayUrl sets or clears it, and checkReadyToPlay tests
     * it.
     */
    private static int PREPARE_STATE_URL_READY = 0x2;

    // 播放器播放操作指令
    private enum MediaPlayerPlayCMD {
        /**
         * Play_Prepare_Start starts when prepared, Play_OnResume_Start resumes in
         * initAfterActivityResume, Play_Prepare marks a pause during first loading, and Play_None
         * blocks automatic starts.
         */
        Play_None, Play_Prepare, Play_Prepare_Start, Play_OnResume_Start
    }

    /**
     * Removes any pending finish before posting, so repeated calls leave a single delayed finish
     * of FINISH_DELAY; without a handler it finishes at once.
     */
    private void finishDelay(int delay){
        XLLogVod.d(TAG, "func finishDelay");
        if(mUIHandler != null){
            mUIHandler.removeCallbacks(mFinishRunnable);
            mUIHandler.postDelayed(mFinishRunnable, FINISH_DELAY);
        }else{
            finish();
        }
    }

    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            XLLogVod.d(TAG, "mFinishRunnable, finish()");
            finish();
        }
    };

    /**
     * 获取音频轨道
     * @param mp
     */
    private void getAudioTrackInfo(MediaPlayer mp) {
        // MediaPlayer.getTrackInfo exists from API 16, so older systems skip the logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            if (trackInfo != null) {
                XLLogVod.i(TAG, "Track Num:" + trackInfo.length);
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        XLLogVod.i(TAG, "视频轨道  language：" + trackInfo[i].getLanguage());
                    } else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        XLLogVod.i(TAG, "音频轨道  language：" + trackInfo[i].getLanguage());
                    } else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        XLLogVod.i(TAG, "文本轨道  language：" + trackInfo[i].getLanguage());
                    } else {
                        XLLogVod.i(TAG, "位置轨道");
                    }
                }
            }
        }
    }

    /**
     * 获取视频时长
     * @return
     */
    private int getMediaPlayerDuration() {
        // Returns 0 without a player or when the duration query throws.
        int ret = 0;
        if (mMediaPlayer != null) {
            XLLogVod.d(TAG, "func getMediaPlayerDuration");
            try {
                ret = mMediaPlayer.getDuration();
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Lists the resources of the current episode. The highlight follows mSelectedEpisodeUrl, which
     * the sliced-success case updates before calling notifyDataSetChanged, and every item id is 0.
     */
    private class EpisodeListAdapter extends BaseAdapter {

        private LayoutInflater mInfalter;

        public EpisodeListAdapter() {
            this.mInfalter = LayoutInflater.from(VodPlayerActivity.this);
        }

        @Override
        public int getCount() {
            if (mVodPlayerParams != null) {
                EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
                if (ep != null) {
                    List<EpisodeInfo.SingleResourceData> resList = ep.getResourceDataList();
                    if (resList != null) {
                        return resList.size();
                    }
                }
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getEpisodeResource(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpisodeInfo.SingleResourceData resData = (EpisodeInfo.SingleResourceData) getItem(position);
            TextView tv;
            if (convertView == null) {
                // A recycled row is reused as a TextView, so the item layout must have a TextView
                // as its root.
                tv = (TextView) mInfalter.inflate(R.layout.vod_player_episode_list_item, null);
                convertView = tv;
            } else {
                tv = (TextView) convertView;
            }
            tv.setText(resData.mName);
            if (mSelectedEpisodeUrl != null && resData.mUrl.equals(mSelectedEpisodeUrl)) {
                tv.setTextColor(getResources().getColor(R.color.vod_player_text_slected));
            } else {
                tv.setTextColor(getResources().getColor(R.color.vod_player_text_normal));
            }
            return convertView;
        }

    }

}
