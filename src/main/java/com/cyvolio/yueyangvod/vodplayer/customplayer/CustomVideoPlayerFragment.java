/*
 * Runs full-screen video playback for an episode list and can hand the current episode to a DLNA
 * renderer or an HDMI casting endpoint. Static lists filled before creation supply titles, URLs,
 * tokens, durations and casting URLs by shared index. onCreate reads the first entry and the
 * launch arguments, onViewCreated builds the surface and player, and startPlayVideo rebuilds and
 * reopens the player for each episode. A one-second scheduler posts progress ticks to mUIHandler,
 * whose callback drives the seek bar, the buffer bar and download-speed sampling, and, while the
 * casting panel is visible, remote position polling. Player, seek-bar, touch and button callbacks
 * coordinate through shared flags such as isSeeking, mIsDone and isPlayingVideo, while DLNA
 * commands run on a cached thread pool and post their results back to the UI thread.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DeviceAdapter;
import com.cyvolio.yueyangvod.dlna.IController;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.net.request.OnlineSubtitleRequest;
import com.cyvolio.yueyangvod.utils.NetWorkStateReceiver;
import com.cyvolio.yueyangvod.view.NoScrollViewPager;
import com.cyvolio.yueyangvod.view.SlideSwitch;
import com.cyvolio.yueyangvod.vod.ui.VodContentFragment;
import com.cyvolio.yueyangvod.vod.ui.commonlogic.VodPresenter;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy;
import com.cyvolio.yueyangvod.vodplayer.VodPlayerFirstLoadingView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.event.EventListener;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.response.VideoPlayedData;
import com.cyvolio.yueyangvod.utils.ScreenUtils;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy.TouchOperateType;
import com.cyvolio.yueyangvod.vodplayer.VodCenterProgressView.CenterProgressType;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView.ViewLockState;
import java.util.concurrent.Executors;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.MultiPointController;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.cybergarage.util.Debug;
import android.content.DialogInterface;
import com.cyvolio.yueyangvod.dlna.DLNAUtil;
import java.io.File;
import com.cyvolio.yueyangvod.utils.NetHelper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import java.util.Map;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import com.cyvolio.yueyangvod.utils.ConvertUtil;
import org.cybergarage.upnp.UPnPStatus;
import android.support.v4.content.LocalBroadcastManager;
import com.cyvolio.yueyangvod.utils.FileUtil;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that owns the player instance, the control view and the casting and settings panels;
 * its ICustomVideoView override is addExtraVideoInfo. Most state lives in instance fields touched
 * from the UI thread, while a few statics carry the episode lists and the casting state across
 * fragment instances.
 */
public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    /**
     * Supplies per-episode metadata strings by list index. startPlayVideo pulls all six values for
     * mCurVideoIndex into the statistics fields, transRealVideoUrl parses getFileSize as a number
     * and multiplies it by 1024, and playDLNA reports getFileType for mCurVideoDlnaIndex. Any
     * index that the static URL list can reach may be passed in.
     */
    public interface SeriesVideoDataListener {
        String getFileType(int videoIndex);
        String getFileDuration(int videoIndex);
        String getFileSize(int videoIndex);
        String getVideoRatio(int videoIndex);
        String getVideoBitrate(int videoIndex);
        String getVideoCid(int videoIndex);
    }

    /**
     * static variables
     */
    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();

    /**
     * Argument keys. The factory methods and onCreate use string literals with the same text
     * rather than these constants, so a change to a constant's text must be mirrored in those
     * literals for callers and this class to keep agreeing.
     */
    public static final String VIDEO_CASTING_URL_KEY = "video_casting_url_key";
    public static final String VIDEO_CASTING_TITLE_KEY = "video_casting_title_key";
    public static final String VIDEO_CASTING_DEVICE_KEY = "video_casting_device_key";
    public static final String VIDEO_CASTING_DLNA_KEY = "video_casting_dlna_key";
    public static final String VIDEO_CHECK_NET_KEY = "video_check_net_key";
    public static final String VIDEO_CASTING_ONLY_KEY = "video_casting_only_key";
    public static final String VIDEO_SHOW_NEXT_KEY = "video_show_next_key";
    public static final String VIDEO_POSITION_KEY = "video_position_key";
    public static final String VIDEO_POSITION_ACTION_KEY = "video_position_action";
    public static final String VIDEO_CASTING_DURATION_KEY = "video_casting_duration_key";
    public static final String VIDEO_TARGET_CATEGORY_ID_KEY = "target_category_id";
    public static final String VIDEO_TARGET_CATEGORY_NAME_KEY = "target_category_name";

    /**
     * Same text as the literal key that mUpdateRunnable uses to store the polled position and that
     * the UPDATE handler uses to read it back.
     */
    private static final String BUNDLE_KEY_PROGRESS = "bundle_key_progress";
    /**
     * Sampled from NetHelper in onCreate; the network-check runnable reads it on every run to
     * decide whether to pause and ask before playing over a mobile connection.
     */
    public static boolean isMobileNetwork = false;

    public static final int SYSTEM_BRIGHTNESS_MAX = 255;

    private static final int UPDATE_INTERVAL = 1000; // 1S

    private static final long FIRST_LOADING_SHOW_MINIMUM_TIME = 1 * 1000; // 1S

    //计时器调度器，负责更新主界面播放状态
    private final ScheduledExecutorService mUpdateScheduler = Executors.newScheduledThreadPool(5);

    /**
     * What-codes for mUIHandler. The callback acts on UPDATE, ON_ERROR, ON_SLICED_FAILED,
     * PLAY_ERROR (with a string resource id in arg1) and SEEK_COMPLETE, and treats any other code
     * as handled without doing anything.
     */
    private static final int HANDLE_MSG_UPDATE = 77892;
    private static final int HANDLE_MSG_MEDIAPLAYER_PREPARED = 77893;
    private static final int HANDLE_MSG_ON_ERROR = 77894;
    private static final int HANDLE_MSG_ON_SLICED_SUCCESS = 77895;
    private static final int HANDLE_MSG_ON_SLICED_FAILED = 77896;
    private static final int HANDLE_MSG_PLAY_NEXT = 77897;
    private static final int HANDLE_MSG_PLAY_ERROR = 77898;
    private static final int HANDLE_MSG_SEEK_COMPLETE = 77899;
    /**
     * Period of the self-rescheduling position broadcast chain started by
     * startVideoPositionBroadcastTask: while playing, one broadcast goes out every 5000 ms.
     */
    private static final long VIDEO_POSITION_TASK_DURATION = 5 * 1000;
    public static final String CASTING_TITLE = "casting_title";
    public static final String CASTING_URL = "casting_url";
    public static final String CASTING_STATE = "casting_state";
    public static final String CASTING_DLNA = "casting_dlna";
    public static final String CASTING_DURATION = "casting_duration";


    /**
     * Static, so the multi-source download task outlives a single fragment instance.
     * transRealVideoUrl deletes the previous task before creating a new one, and onDestroyView
     * records PLAYER_ENDED on it and deletes it.
     */
    private static DownloadTask mDownloadTask = null;
    private static String mDownloadSaveFolder;

    private static final int VOD_PREPARE_TIME_OUT_DELAY = 20 * 1000; // 20S

    private static final int FINISH_DELAY = 2000; // 2S

    /**
     * Value in milliseconds (5000). After a cast starts, end-of-video detection stays suppressed
     * until the device reports a position at or below this value, which clears isDlnaJustStart.
     */
    private static final int CASTING_JUST_START_POSITION_SEC = 5 * 1000;

    private static final int AUTIO_PLAY_NEXT_TOAST_INTEVAL = 5 * 1000;

    private static final int REQUEST_SPEED_INTERVAL = 10;

    public static final int SURFACE_SIZE_TYPE_FULL = 1;
    public static final int SURFACE_SIZE_TYPE_SUITE = 2;

    private static final long mIntervalBetweenBackKey = 2 *1000;

    /**
     * Parallel lists indexed by episode: index i in each of mTitleList, mVideoUrlList, mTokenList,
     * mVideoDurationList and mDlnaUrlList must describe the same episode. They are static and are
     * filled before the fragment is created; onCreate takes entry 0, and nextBtnOperation checks
     * the sizes of the title, URL and token lists before advancing.
     */
    public static ArrayList<String> mTitleList; // 视频标题
    public static ArrayList<String> mVideoUrlList; // 需要更新的所有视频url
    public static ArrayList<Serializable> mTokenList;
    public static ArrayList<Long> mVideoDurationList; // 视频时常
    public static ArrayList<String> mDlnaUrlList; // dlna url

    /**
     * Static hook for episode metadata and may be null. When it is null, the statistics fields
     * keep their previous values, multi-source download is switched off at the point it would
     * start, and DLNA result reports are skipped.
     */
    public static SeriesVideoDataListener mSeriesVideoDataListener;


    public static final int CASTING_PLAYING_STATE_PLAY = 1; // playing
    public static final int CASTING_PLAYING_STATE_PAUSE = 2; // pause
    public static final int CASTING_PLAYING_STATE_STOP = 3; // stopped
    public static int AUDIO_PROGRESS_BAR_MAX = 100;

    /**
     * Static remote playback state that later fragment instances also see: 1 playing, 2 paused, 3
     * stopped. The code writes these as literals that match the CASTING_PLAYING_STATE_* constants.
     * Casting commands change it only after the device reports success, and a casting-only
     * fragment reads it to choose the play button image.
     */
    public static int isDlnaOrHDMIPlayingState = CASTING_PLAYING_STATE_STOP;

    /**
     * Static so that a casting-only fragment created later can restore the device the user picked.
     * The device list click sets it for non-HDMI entries only.
     */
    public static Device mCurSelectedDevice; // 当前选中的设备
    /**
     * member variables
     */
    private FragmentManager mFragmentManager;

    private Activity mActivity;

    private APlayerAndroid mAPlayer;

    private IVideoPlay mVideoPlay;

    private int buffer_count = 0;

    /**
     * Comma-separated download speed samples. One sample is taken on every second UPDATE tick, up
     * to 30 samples, and the string is sent with the other statistics; startPlayVideo starts a
     * fresh builder for each video.
     */
    private StringBuilder download_speed;
    private boolean has_count_download_speed_every_two_seconds = false;
    private int download_speed_count = 0;
    private int seek_count = 0;
    private String video_ratio;
    private String file_size;
    private String file_duration;
    private String file_type;
    private String video_bitrate;
    private String video_cid;
    /**
     * Time from the player's state change 0 to 1 until onOpenComplete succeeds. onFirstFrameRender
     * subtracts it from mFirstBufferTime to derive first_screen_buffer_time.
     */
    private long video_head_pull_time;
    /**
     * Buffer stall timing. While a stall is open, this_buffer_time holds its start timestamp; when
     * onBuffer reaches 100 it is replaced by the stall length, which is added to
     * total_buffer_time. average_buffer_time is the total divided by buffer_count, so stalls of
     * 1200 ms and 800 ms average 2000 / 2 = 1000 ms.
     */
    private long this_buffer_time;
    private long total_buffer_time;
    private long average_buffer_time;
    private long first_screen_buffer_time;

    private long video_head_pull_time_start;

    /**
     * Subtitle counts, where -1 or 0 mean none. When both are at or below zero, the subtitle page
     * shows its error text instead of the list.
     */
    private int mEmbeddedSubtitleSize = 0;
    private int mOnlineSubtitleSize = 0;

    private CustomVideoPlayerView mVodPlayerView = null;

    /**
     * startPlayVideo stamps mFirstBufferTime_Start. When the first frame renders, mFirstBufferTime
     * becomes the elapsed time, and mFirstBufferRecordDone limits that measurement to once per
     * opened video.
     */
    private long mFirstBufferTime = 0;
    private long mFirstBufferTime_Start = 0;
    private long mSeekBufferTime = 0; //搜索的等待时间
    private boolean mSeekBufferRecordDone = false; //搜索的等待时间是否计算完成
    private boolean mFirstBufferRecordDone = false;

    /**
     * isLan is the last known LAN state. isLanPre holds the value from before the latest
     * connectivity change, so onBuffer and onPlayComplete can detect a switch from LAN to non-LAN.
     */
    private boolean isLan = false;
    private boolean isLanPre = false;

    /**
     * One-shot guards. hasRecordBufferCount marks an open buffer stall, and hasRecordDownloadState
     * limits PLAYER_BUFFER_START to once per startPlayVideo.
     */
    private boolean hasRecordBufferCount = false;
    private boolean hasRecordDownloadState = false;

    private Handler mUIHandler = null;

    /**
     * Duration in milliseconds of whatever is on screen. It may hold the local player's duration,
     * a value from mVideoDurationList, the launch argument in casting-only mode, or the
     * HDMI-reported duration times 1000.
     */
    private int mVideoDuration;

    private ExecutorService mCachedThreadPool;

    //主按钮是否为播放按钮
    private boolean mIsMainBtnPlay = false; // click the button to Play video

    private boolean hasShownNextVideoTip; //是否显示过"X秒后继续下一集"

    private boolean mIsInited = false; // has inited for playing video

    private float mScreenWidth;

    private long mFirstBackKeyDownTime;
    private long secondBackKeyDownTime;

    //用户是否已经定位
    private boolean isSeeking = false; // video is seeking, in this scene, need handle progress bar

    //是否处于自动缓冲中
    private boolean isBuffering = true;

    private boolean isPaused;

    private boolean isCheckNet;

    private boolean isCastingOnly;

    private int mCurBuffer;
    private Runnable mNetworkCheckRunnable;

    //是否处于主动暂停中
    private boolean mIsOnPausing = false; // has pause the video, in this case, need not update progress view

    private boolean mIsDone = false; // 是否播放结束,包括播放出错

    private String mTitle;

    private String mVideo;

    private boolean isCastingDlna;

    private Serializable mToken;
    private String[] mSubtitleList;
    private String[] mAudioTrackList;
    private List<OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean> mSubtitleOnlineList;

    private int mCurPlayPos; // 当前播放进度
    private int mCurBufferPos; // 当前网络Buff位置

    private int mMinuUpdate;
    private int mCurPrepareState; // 当前视频资源的播放状态
    private int mCurAudioProgress = 0;
    private int mPreAudioProgress;
    private int mCurVideoIndex; // 当前视频索引
    private int mCurSubtitleIndex; // 当前字幕索引
    private int mCurAudioTrackIndex; // 当前音轨

    private int mCurVideoDlnaIndex; //当前DLNA的视频索引
    private String mDlnaUrl; //当前DLNA播放的url

    private final String LOCAL_FILE_PREFIX = "file:";



    //视频播放大小调整状态
    private int mCurSurfaceSizeType = 2; // Current Surface Size Type: Full/Suit
    /**
     * Buffer progress below 98 shows the circular loader; 98 or more hides it.
     */
    private final int BUFFER_LOADING_VIEW_MAX_PROGRESS = 98;

    /**
     * Passed as the third argument of every updateProgress call in this class.
     */
    private final int SEEKBAR_SPEED = 100;


    /**
     * Delay in milliseconds between runs of the network-type check loop in initNetWorkCheckTimer.
     */
    private int NETWORK_CHECK_INTERVAL = 1000;

    private RelativeLayout mVideoSettingLayout;
    private TabLayout mVideoSettingTabLayout;
    private NoScrollViewPager mVideoSettingViewPager;
    private List<String> mVideoTabTitleList;
    private List<ListView> mVideoPagerViewList;

    private ListView mDlnaDeviceListView;
    /**
     * The list shown by the device adapter. dlnaDeviceFilter and updateCastingList clear and
     * refill it in place rather than replacing it, so it stays the same object that initDlnaView
     * handed to the adapter. It may hold the placeholder HDMI device at index 0.
     */
    private List<Device> mDevices;
    private DeviceAdapter mDeviceAdapter;
    private IController mDlnaController;
    private RelativeLayout mDlnaDeviceLayout;
    private LinearLayout mDlnaSearchingLayout;
    private LinearLayout mDlnaSearchingNoDeviceLayout;
    private TextView mDlnaSearchingTextView;
    private TextView mDlnaRefreshBtn;
    private boolean isShowingMobileDialog;



    private RelativeLayout mSubTitleLayout;
    private LinearLayout mSubTitleLoadingView;
    private TextView mSubTitleErrorView;
    private ListView mSubTitleListView;
    private SlideSwitch mSubtitleSwitch;
    private VideoPlayerInfoAdapter mSubTitleAdapter;
    private boolean isSubtitleUsable;

    private RelativeLayout mAudioTrackLayout;
    private TextView mAudioTrackErrorView;
    private ListView mAudioTrackListView;
    private VideoPlayerInfoAdapter mAudioTrackAdapter;

    private int mCurDlnaAudioVoice = 0;
    private int mCurDlnaVolumeDelta = 0; //DLNA传输的时候跟随手指的秒数偏移量

    private boolean isDlnaJustStart; //DLNA推送播放时刚启动0-5秒时间段

    private String mCurTimeElap; //是否点击DLNA播放后播发的进度,由DLNA回调返回的播放时间

    private VodContentFragment mVideoListFragment;

    private int mCurHDMIAudioVoice = 0;

    private String mVideoPositionAction;

    private int mCurDlnaPlayPos = 0; // dlna进度

    /**
     * A value of -1 marks it as unseeded; the first horizontal move of a casting drag copies
     * mCurDlnaPlayPos into it.
     */
    private int mCurDlnaMovePos = 0; // 拖动DLNA条时的位置

    private String mCurDlnaTransportState; // DLNA playing state

    private VodDLNACastingView mDlnaCastingLayout;

    private boolean hasRecordDlnaAction = false;
    private boolean hasRecordHDMIAction;

    private boolean mVideoShowNext;

    private Handler mVideoPositionHandler;

    private boolean download;
    private boolean isPlayingPause;
    /**
     * The back button on the first-loading screen takes the same path as the player's own back
     * button.
     */
    private VodPlayerFirstLoadingView.FirstLoadingInfoListener mOnFirstLoadingInfoListener = new VodPlayerFirstLoadingView.FirstLoadingInfoListener() {

		@Override
		public void onFirstLoadingBackClicked() {
			finishOperation();
		}
	};

    private VodManager.AppDataListener mAppDataListener;

    private ImageView mDlnaTipBtn;

    private boolean mHasHDMIConnected;
    private boolean isHDMICasting;
    private String sn;
    private Device mFakeHDMIDevice;
    private String mOutSubtitleName;


    private FrameLayout mVodInfoLayout;


    /**
     * Toggled on every UPDATE tick while casting, so the remote position is requested at most on
     * every second tick, about every 2 s.
     */
    private boolean hasGotDlnaOrHDMIPosition;

    /**
     * Resume or seek target in milliseconds. onOpenComplete seeks to it when it is positive, and
     * seekToPlayer stores its clamped target here. A zero value lets the position broadcasts start
     * immediately when playback begins.
     */
    private int mCurPlayerSeekPosition = 0;


    private boolean isPlayingVideo = false; //是处于正在播放当中,但播放器的播放状态此时为暂停

    private String mSubtitleOnlinePath;


    private VodPresenter mVodPresenter;


    private EventListener mTransportEventListener;

    private NetWorkStateReceiver netWorkStateReceiver;

    private BroadcastReceiver mSubtitleBroadcastReceiver;
    private long mSubtitleOnlineTaskID = 0; // 下载字幕的task id

    /**
     * Gates the multi-source download path in onCreate, transRealVideoUrl, recreatePlayer and
     * onDestroyView. transRealVideoUrl clears it when a task cannot be prepared, which also moves
     * recreatePlayer to the single-source settings.
     */
    private boolean isDownloadTaskSwitchOn = false;

    /**
     * Only logs the result and the returned record id.
     */
    private UpdateUserVideoPlayedCallback mUpdateVideoPlayedListener = new UpdateUserVideoPlayedCallback() {

		@Override
		public void onUpdateFinish(int result, VideoPlayedData videoPlayed, int position) {
			XLLogVod.w(TAG, "onUpdateFinish result : " + result + " , videoPlayed id : " + (videoPlayed == null ? "null" : videoPlayed.getId()));
		}
	};
    /**
     * Runs on the main thread, because onCreate builds mUIHandler there with this callback.
     * mUpdateRunnable feeds it UPDATE messages from a scheduler thread, and other code posts
     * timers and what-codes to it.
     */
    private Handler.Callback mTaskOperateMessageListener = new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case HANDLE_MSG_UPDATE: // 定时更新播放进度
				// While casting, the tick refreshes the HDMI connection status and polls the
				// remote position instead of reading the local player.
				if(isDlnaCastingVisible()) {
					if(isHDMICasting) {
						mHasHDMIConnected = VodUtil.getInstance().isHDMIStatusConnected(mAppDataListener!=null?mAppDataListener.getApplication():null);
						XLLogVod.i(TAG, "HANDLE_MSG_UPDATE mHasHDMIConnected : " + mHasHDMIConnected);
						if(mHasHDMIConnected) {
							mDlnaCastingLayout.showLoadingBar(false);
							mDlnaCastingLayout.updateCastingTips(true, mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
						} else {
							mDlnaCastingLayout.showFailorErrorIcon(false);
							mDlnaCastingLayout.showCastingError(mActivity.getResources().getString(R.string.vod_hdmi_casting_error_disconnect));
						}
					}
					// Polls only on alternate ticks, only while the remote is playing (state 1),
					// and only while the last known remote position has not passed the duration.
					if(!hasGotDlnaOrHDMIPosition && isDlnaOrHDMIPlayingState == 1 && mCurDlnaPlayPos <= mVideoDuration) {
						getDLNAPosition();
					}
					hasGotDlnaOrHDMIPosition = !hasGotDlnaOrHDMIPosition;
				} else {
					// 下载速度计算
					Bundle data = msg.getData();
					// Local playback branch. The bundle carries the position read on the scheduler
					// thread, or -1 when no player existed.
					if(data != null) {
						int pos = data.getInt("bundle_key_progress");
						// The toggle makes only every second tick take a speed sample, and the
						// count cap stops sampling after 30 samples. With one-second ticks, the
						// string covers roughly the first minute of ticks for a video.
						has_count_download_speed_every_two_seconds = !has_count_download_speed_every_two_seconds;
						if (download_speed_count < 30 && has_count_download_speed_every_two_seconds){
							download_speed_count++;
							if (null != mDownloadTask ){
								XLTaskInfo dlTaskInfo = mDownloadTask.getTaskInfo();
								if (null != dlTaskInfo){
									//计算下载速度
									if (download_speed_count > 1){
										download_speed.append(",");
									}
									download_speed.append(mVodPlayerView.formatSpeedKB(dlTaskInfo.mDownloadSpeed));
								}
							}
						}


						// Non-positive readings are ignored, so a -1 from a tick with no player
						// does not reset the bar.
						if(pos > 0) {
							mCurPlayPos = pos;
						}
						// During a drag, -1 is passed so the bar keeps the position the user is
						// dragging to.
						if(isSeeking) {
							mVodPlayerView.updateProgress(-1, "", SEEKBAR_SPEED);
						} else {
							mVodPlayerView.updateProgress(mCurPlayPos, "", SEEKBAR_SPEED);

							if(mAPlayer != null) {

								// Shows the next-episode tip once per video when playback is
								// within 5 s of the end. For example, with a duration of 1,200,000
								// ms the tip appears once the position reaches 1,195,000 ms;
								// nextBtnOperation clears hasShownNextVideoTip again.
								if(mVideoShowNext && !hasShownNextVideoTip && hasNextVideo() && mAPlayer.getDuration() > 0 && mAPlayer.getPosition() + 5000 >= mAPlayer.getDuration()) {
									mVodPlayerView.showCenterTipsWithNoAnimation(mActivity.getResources().getString(R.string.vod_center_tips_play_next_video));
									hasShownNextVideoTip = true;
								}
							}
						}
						// The buffered position comes from player config 31 as a decimal string.
						// Empty or unparseable text, and having no player, all fall back to 0.
						try {
							if(mAPlayer != null) {
								if(TextUtils.isEmpty(mAPlayer.getConfig(31))) {
									mCurBufferPos = 0;
								} else {
									mCurBufferPos = Integer.parseInt(mAPlayer.getConfig(31));
								}
							} else {
								mCurBufferPos = 0;
							}
						} catch(NumberFormatException e) {
							mCurBufferPos = 0;
						}
						mVodPlayerView.updateSecondProgress(mCurBufferPos);
						if(mAPlayer != null) {
							// Within 2 s of the end the cached position is reset to 0; with a
							// duration of 600,000 ms, the reset happens once mCurPlayPos reaches
							// 598,000.
							if(mCurPlayPos >= mAPlayer.getDuration() - 2000) {//重置播放进度
								mCurPlayPos = 0;
							}
						}
					}
				}
				break;

			// Listeners are cleared first, so the failing player cannot drive the UI further while
			// the error view is shown.
			case HANDLE_MSG_ON_ERROR: // 播放出错
				clearPlayerListeners();
				handlePlayError(R.string.vod_toast_play_error);
				break;

			// Unlocks the bottom bar and drops the loader before showing the URL error toast.
			case HANDLE_MSG_ON_SLICED_FAILED: // 分片失败
				XLLogVod.d(TAG, "onSlicedFailed runOnUiThread");
				mVodPlayerView.setBottomBarLock(false,null);
				mVodPlayerView.hideCircleLoading();
				ToastUtil.getIntance().toast(mActivity.getString(R.string.vod_toast_url_error));
				break;

			// arg1 must be a string resource id; handlePlayError(int) resolves it to text.
			case HANDLE_MSG_PLAY_ERROR: { // 带错误码的播放出错
				int errorCode = msg.arg1;
				handlePlayError(errorCode);
			}
			break;

			// Posted after drags, remote-key seeks and gesture seeks. Clearing isSeeking here lets
			// UPDATE ticks write the player position to the bar again.
			case HANDLE_MSG_SEEK_COMPLETE: // 定位结束
				isSeeking = false;
				break;
			default:
				break;
			}
			// Every message counts as handled.
			return true;
		}
	};


    /**
     * Fragment-level seek state used by seekVideoByTV. The touch listener declares its own fields
     * with the same names, so gestures and key seeks do not share these values.
     */
    private float mSeekMsPerPix = 0;
    private int mDuration = -1;
    private int mNewPosition = -1;
    private int mCurPosition = -1;

    /**
     * Step in milliseconds for one remote-key seek in seekVideoByTV.
     */
    private final int SEEK_DEFAULT_SECONDS = 10*1000;//单次按键快进快退10秒钟

    /**
     * Runs on a mUpdateScheduler thread once per second after onViewCreated schedules it. It only
     * reads the position and hands it to the main thread as an UPDATE message.
     */
    private Runnable mUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			// Stops producing ticks once playback is done, except while casting, where the ticks
			// drive remote polling.
			if(!mIsDone || isDlnaCastingVisible()) {
				int pos = -1;
				// Uses the same lock as the close-and-destroy block in stopPlayer, so the position
				// is never read from a player that is being destroyed.
				synchronized (CustomVideoPlayerFragment.this) {
					if(mAPlayer != null) {
						pos = mAPlayer.getPosition();
					}
				}

				Bundle bundle = new Bundle();
				Message msg = mUIHandler.obtainMessage();
				msg.what = HANDLE_MSG_UPDATE;
				bundle.putInt("bundle_key_progress", pos);

				if(mMinuUpdate<10){
					mMinuUpdate++;
				}else{
					mMinuUpdate = 0;
				}

				msg.setData(bundle);
				msg.sendToTarget();
			}

		}
	};
    /**
     * Device count shown in the list, including the placeholder HDMI entry. showCastingDevice uses
     * it to choose between the list and the searching view.
     */
    private int mDeviceNum;

    private List<Device> mDevicesReal;

    /**
     * First and latest finger Y of a vertical drag on the right side while casting; -1 means the
     * drag has not started. onTouchMoveUp turns their difference into a volume delta and resets
     * both.
     */
    private float mDlnaVolumeLastY = -1;
    private float mDlnaVolumeCurY = -1;

    /** dlna播放完成后切换下一期延时 */
    private final int DLNA_NEXT_VIDEO_DELAY = 5000;

    /** hide seek time int */
    private final int HIDE_SEEK_INFO_DELAY = 1000;

    /**  dlna searching device delay */
    private final int DLNA_SEARCHING_DEVICE_DELAY = 5000;

    /**  dlna refreshing searching device delay */
    private final int DLNA_REFRESH_SEARCHING_DEVICE_DELAY = 300;

    /**
     *  dlna cast loading delay
     */
    private final int DLNA_CAST_LOADING_DELAY = 5000;

    /** 下载字幕刷新延时 */
    //字幕加载超时
    private final int ONLINE_SUBTITLE_LOADING_DELAY = 5000;

    /**
     * The four play actions are final. CUR_PLAY_ACTION below is not final and can change.
     */
    //上/下切换按钮操作
    private final int PLAY_ACTION_PRE = -1;
    private final int PLAY_ACTION_DEFAULT = 0;
    private final int PLAY_ACTION_NEXT = 1;
    private final int PLAY_ACTION_CLICK = 2;

    /**
     * The player's play result 0x1 resets this to PLAY_ACTION_DEFAULT.
     */
    private int CUR_PLAY_ACTION = PLAY_ACTION_DEFAULT; // 播放状态码
    /**
     * Last seek time text shown in the center tip, filled by formatSeekTimeToShow.
     */
    private String mTempSeekTimeToShow;

    //隐藏时间
    private Runnable mHideSeekInfoRunnable = new Runnable() {

		@Override
		public void run() {
			// Hides the seek time tip; autoHideSeekInfo schedules it.
			if(mVodPlayerView != null) {
				mVodPlayerView.hideCenterProgressView(false);
			}
		}
	};

    //dlna搜索超时
    private Runnable mDlnaNoDeviceRunnable = new Runnable() {

		@Override
		public void run() {
			// Fires 5000 ms after a device search starts with an empty list. refresh cancels it
			// once devices appear.
			if(mDlnaSearchingLayout != null) {
				mDlnaSearchingLayout.setVisibility(View.GONE);
				mDlnaSearchingNoDeviceLayout.setVisibility(View.VISIBLE);
			}
		}
	};

    private Runnable mDlnaRefreshingDeviceRunnable = new Runnable() {

		@Override
		public void run() {
			// Re-shows the device panel without animation after the refresh button has restarted
			// the DLNA service.
			showCastingDevice(mActivity.getApplicationContext(), false);
		}
	};

    //超时时间
    private Runnable mDlnaCastLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			// Fires 5000 ms after a DLNA play command starts, unless the UI callback of that
			// command removes it first.
			if(mDlnaCastingLayout != null) {
				mDlnaCastingLayout.showFailorErrorIcon(false);
				mDlnaCastingLayout.showCastingError(mActivity.getResources().getString(R.string.vod_dlna_casting_overtime));
			}
		}
	};

    private Runnable mOnlineSubtitleLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			// Timeout for the online subtitle request. It hides the spinner and, when there are
			// neither embedded nor online subtitles, replaces the list with the error text. The
			// request callback removes this runnable when it answers.
			if(mSubTitleLoadingView != null) {
				mSubTitleLoadingView.setVisibility(View.GONE);
			}
			if(mEmbeddedSubtitleSize <= 0 && mOnlineSubtitleSize <= 0 && mSubTitleListView != null && mSubTitleErrorView != null) {
				mSubTitleListView.setVisibility(View.GONE);
				mSubTitleErrorView.setVisibility(View.VISIBLE);
			}
		}
	};

    private Runnable mPlayerSeekRunnable = new Runnable() {

		@Override
		public void run() {

			// Applies the delayed seek queued by delaySeekPlayer, using the value of
			// mCurPlayerSeekPosition at the time it runs.
			XLLogVod.d(TAG, "mPlayerSeekRunnable run......mCurPlayerSeekPosition : " + mCurPlayerSeekPosition);

			if(mVodPlayerView != null) {
				mAPlayer.setPosition(mCurPlayerSeekPosition);
			}
		}
	};

    private Runnable mDlnaNextVideoRunnable = new Runnable() {

		@Override
		public void run() {
			// Plays the next cast episode at mCurVideoDlnaIndex after the delay set by
			// nextBtnOperation or by the device list. If casting was closed in the meantime, it
			// restarts local playback of the current video from 0.
			if(isDlnaCastingVisible()) {
				if(mCurVideoDlnaIndex >= 0 && mDlnaUrlList.size() > mCurVideoDlnaIndex) {
					playDLNA(isHDMICasting, mDlnaUrlList.get(mCurVideoDlnaIndex));
				}
			} else {
				startPlayVideo(mTitle, mVideo, 0);
			}
			mVodPlayerView.showControlBar();
		}
	};

    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches each click by view id.
			int id = v.getId();
			if(id == R.id.vod_player_btn_main) {
				XLLogVod.i(TAG, "clickPlayBtn mOnBtnClickListener");
				clickPlayBtn();
			} else if(id == R.id.vod_player_btn_definition_choice) {
				//清晰度按钮不做处理
			} else if(id == R.id.vod_player_btn_back) {
				finishOperation();
			} else if(id == R.id.vod_player_play_btn) {
				playBtnOperation();
			} else if(id == R.id.vod_player_next_btn) {
				nextBtnOperation();
			} else if(id == R.id.vod_player_dlna_btn) {
				// The device panel opens only after first loading has finished and when neither
				// the device panel nor the settings panel is already open; the control bar is
				// hidden first.
				if(mVodPlayerView != null && !mVodPlayerView.isFirstLoadingShowing() && !isDlnaLayoutVisible() && !isVideoSettingVisible()) {
					if(mVodPlayerView != null && mVodPlayerView.isControlBarVisible()) {
						mVodPlayerView.hideControlBar(false);
					}
					showCastingDevice(mActivity.getApplicationContext(), true);
				}
			} else if(id == R.id.vod_player_setting_btn) {
				if(!isDlnaLayoutVisible() && !isVideoSettingVisible()) {
					if(mVodPlayerView != null && mVodPlayerView.isControlBarVisible()) {
						mVodPlayerView.hideControlBar(false);
					}
					switchVideoSettingOperation();
				}
			} else if(id == R.id.vod_player_btn_forward) {
				XLLogVod.w(TAG, "next btn clicked");
				playNextByUser();
			} else if(id == R.id.vod_player_btn_rewind) {
				XLLogVod.d(TAG, "prev btn clicked");
				playPreByUser();
			} else if(id == R.id.vod_player_btn_lock) {
				// Toggles the screen lock with auto-hide switched off around the toggle and
				// switched back on afterwards.
				mVodPlayerView.autoHideControlBar(false);
				mVodPlayerView.switchScreenLock();
				mVodPlayerView.autoHideControlBar(true);
			}
		}
	};
    private SeekBar.OnSeekBarChangeListener mOnSeekBarVideoChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags update the time text and the center tip.
			if(fromUser) {
				mCurTimeElap = VodUtil.formatTime(getContext(), progress);
				formatSeekTimeToShow(progress, mVideoDuration);

				mVodPlayerView.updateTimeElap( mCurTimeElap);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			// Setting isSeeking makes UPDATE ticks pass -1 instead of the player position, so the
			// bar follows the finger. Auto-hide is suspended only for local playback.
			isSeeking = true;
			if(!isDlnaCastingVisible()) {
				mVodPlayerView.autoHideControlBar(false);
			}

			mCurTimeElap = VodUtil.formatTime(getContext(), seekBar.getProgress());

			formatSeekTimeToShow(seekBar.getProgress(), mVideoDuration);
			mVodPlayerView.updateTimeElap(mCurTimeElap);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			int progress = seekBar.getProgress();
			if(!isDlnaCastingVisible()) {
				// When playback has finished, the video is reopened instead of seeking;
				// onOpenComplete seeks to mCurPlayerSeekPosition once it opens.
				if(mIsDone) {
					mCurPlayerSeekPosition = progress;
					startPlayVideo(mTitle, mVideo, mCurPlayerSeekPosition);
					isSeeking = false;
					return;
				}

				mVodPlayerView.autoHideControlBar(true);
				if(mAPlayer != null) {
					// mCurPlayPos follows only when seekToPlayer accepted the seek.
					if(seekToPlayer(progress)) {
						mCurPlayPos = progress;
					}
				}
			} else {
				// Casting: the seek goes to the device, and mCurDlnaPlayPos takes the target
				// immediately rather than waiting for the next poll.
				seekDLNA(seekBar.getProgress(), isPlaying());
				mCurDlnaPlayPos = progress;
			}
			mVodPlayerView.hideCenterProgressView(false);
			mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
		}
	};
    private SeekBar.OnSeekBarChangeListener mOnSeekBarAudioChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			XLLogVod.d(TAG, "VerticalSeekBar onProgressChanged fromUser " + fromUser);

			// Only programmatic progress changes reach the system volume here; user drags on this
			// bar do not set the stream volume in this listener.
			if(!fromUser) {
				AudioManager am = (AudioManager) mActivity.getApplication().getSystemService(Context.AUDIO_SERVICE);
				if(am != null) {

					// Maps bar progress 0..AUDIO_PROGRESS_BAR_MAX onto the music stream range,
					// truncating the result. With a stream maximum of 15 and progress 40, the
					// volume becomes (int)(15 * 0.4) = 6.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ((float) progress / CustomVideoPlayerFragment.AUDIO_PROGRESS_BAR_MAX)), 0);
					mCurAudioProgress = progress;
					if(mCurAudioProgress <= 0) {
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
			if(mVodPlayerView != null && !isFirstBuffering()) {
				mVodPlayerView.autoHideControlBar(true);
			}
		}
	};

    TouchListenerProxy.ProxyTouchListener mOnSurfaceViewTouchListener = new TouchListenerProxy.ProxyTouchListener() {

		// Gesture state private to this listener. These fields shadow the fragment's mScreenWidth,
		// mCurPosition, mDuration and mSeekMsPerPix, so seekVideoByTV and gestures keep separate
		// copies.
		private float mScreenHeight;
		private float mScreenWidth;
		private int mCurPosition = -1, mDuration = -1;
		private float mCurBrightness = 0, mMaxAudio = 0, mCurAudio = 0;
		private float mSeekMsPerPix = 0, mVolumeStepPerPix = 0, mBrightnessStepPerPix = 0;
		private AudioManager mAudioManager = null;

		@Override
		public void onTouchDoubleTap() {
			XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchDoubleTap");
			if(mVodPlayerView == null) {
				return;
			}
			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
		}



		@Override
		public void onTouchMoveHorizontal(float curX, float curY, float lastX, float lastY) {
			if(mVodPlayerView == null) {
				return;
			}

			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
			if(mVodPlayerView != null && (mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton || mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar)) {
				return;
			}
			// Horizontal displacement in pixels times milliseconds per pixel. With mSeekMsPerPix
			// at 375, a 40-pixel move shifts the target by 15,000 ms. The compound assignment into
			// the int targets drops the fraction.
			float pos = (curX - lastX) * mSeekMsPerPix;
			// onTouchMoveStart sets this to -1, so the first move seeds the cast target from the
			// last known remote position.
			if ( mCurDlnaMovePos < 0) {
				mCurDlnaMovePos = mCurDlnaPlayPos;
			}

			// The cast target is clamped to 0..mVideoDuration; the device is told only when the
			// finger lifts.
			if(isDlnaCastingVisible()) {
				isSeeking = true;
				mCurDlnaMovePos += pos;
				if(mCurDlnaMovePos < 0) {
					mCurDlnaMovePos = 0;
				} else if(mCurDlnaMovePos > mVideoDuration) {
					mCurDlnaMovePos = mVideoDuration;
				}
				mVodPlayerView.updateProgress(mCurDlnaMovePos, "", SEEKBAR_SPEED);
				mVodPlayerView.updateCenterProgressWithText(mCurDlnaMovePos);
				formatSeekTimeToShow(mCurDlnaMovePos, mVideoDuration);
			} else if(mCurPosition != -1 && mDuration != -1) {
				isSeeking = true;
				mCurPosition += pos;
				if(mCurPosition < 0) {
					mCurPosition = 0;
				} else if(mCurPosition > mDuration) {
					mCurPosition = mDuration;
				}

				mVodPlayerView.updateProgress(mCurPosition, "", SEEKBAR_SPEED);
				mVodPlayerView.updateCenterProgressWithText(mCurPosition);

				formatSeekTimeToShow(mCurPosition, mVideoDuration);

			}
		}

		@Override
		public void onTouchMoveStart(TouchOperateType touchType) {
			XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchMoveStart");

			if(mVodPlayerView == null) {
				return;
			}

			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}

			// Button lock swallows the gesture but still toggles the control bar; bottom-bar lock
			// swallows it silently.
			if(mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton) {
				mVodPlayerView.switchControlBarVisibleAutoHide();
				return;
			}
			if(mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar) {
				return;
			}

			mScreenHeight = VodUtil.getScreenHeight(mActivity);
			mScreenWidth = VodUtil.getScreenWidth(mActivity);

			if(touchType == TouchOperateType.touch_moveHorizontal) {
				isSeeking = true;
				mVodPlayerView.showControlBar();
				if(isDlnaCastingVisible()) {
					mCurDlnaMovePos = -1;
					mCurDlnaPlayPos = mVodPlayerView.getSeekBarProgress();
					// While casting, the player's duration is preferred when a player exists,
					// otherwise the casting duration is used.
					mDuration = mAPlayer != null ? mAPlayer.getDuration() : mVideoDuration;
					// A swipe across the full screen width spans 20% of the duration. For
					// 3,600,000 ms on a 1920 px width, mSeekMsPerPix = 3,600,000 * 0.2 / 1920 =
					// 375 ms per pixel.
					mSeekMsPerPix = mDuration * 0.2f / mScreenWidth;
					XLLogVod.i(TAG, "onTouchMoveStart() mCurDlnaPlayPos : " + mCurDlnaPlayPos + " , mDuration : " + mDuration + " , mSeekMsPerPix : " + mSeekMsPerPix);
				} else {
					mCurPosition = -1;
					mDuration = -1;
					if(mAPlayer != null) {
						try {
							mCurPosition = mAPlayer.getPosition();
							mDuration = mAPlayer.getDuration();
							mSeekMsPerPix = mDuration * 0.2f / mScreenWidth;

							mVodPlayerView.showCenterProgressWithTextView(mCurPosition, mDuration);
						} catch(Exception e) {
							XLLogVod.d(TAG, e.getMessage());
							e.printStackTrace();
						}
					}
					mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
				}
			} else if(touchType == TouchOperateType.touch_moveVerticalLeft) {
				if(isDlnaCastingVisible()) {
					return;
				}
				// Brightness is read only once per listener: 0 marks it unread, and later gestures
				// continue from the value the last drag left. The step maps the screen height to
				// 0..255, so a 1080 px height gives 255 / 1080 ≈ 0.236 per pixel.
				if(mCurBrightness == 0) {
					mCurBrightness = ScreenUtils.getScreenBrightness(mActivity);
					mBrightnessStepPerPix = 255.0f / mScreenHeight;
					XLLogVod.d(TAG, "SurfaceViewTouchListener mBrightnessStepPerPix:" + mBrightnessStepPerPix);
				}

				mVodPlayerView.showCenterProgressView(CenterProgressType.CenterProgress_Brightness, (int) mCurBrightness, SYSTEM_BRIGHTNESS_MAX);
				XLLogVod.d(TAG, "Brightness init: " + mCurBrightness);

			} else if(touchType == TouchOperateType.touch_moveVerticalRight) {
				// The audio manager, its maximum and the per-pixel step are set up on the first
				// right-side drag only. A 15-step maximum on a 1080 px height gives about 0.0139
				// steps per pixel.
				if(mAudioManager == null) {
					mAudioManager = (AudioManager) mActivity.getApplication().getSystemService(Context.AUDIO_SERVICE);
					if(mAudioManager == null) {
						XLLogVod.d(TAG, "mAudioManager == null");
						return;
					}
					mMaxAudio = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					mVolumeStepPerPix =  mMaxAudio / mScreenHeight;
					XLLogVod.d(TAG, "SurfaceViewTouchListener mVolumeStepPerPix:" + mVolumeStepPerPix);
				}

				// While casting, the local volume is not read, because the drag becomes a remote
				// volume delta when the finger lifts.
				if(!isDlnaCastingVisible()) {
					mCurAudio = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mCurAudioProgress = (int)(mCurAudio/mMaxAudio*AUDIO_PROGRESS_BAR_MAX);
					mVodPlayerView.showCenterProgressView(CenterProgressType.CenterProgress_Volume, mCurAudioProgress, AUDIO_PROGRESS_BAR_MAX);
					XLLogVod.d(TAG, "Audio init: cur " + mCurAudio + " max " + mMaxAudio);
				}
			}
		}

		@Override
		public void onTouchMoveUp(TouchOperateType touchType) {
			XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchMoveUp");
			if(mVodPlayerView == null) {
				return;
			}

			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
			if(mVodPlayerView != null && (mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton || mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar)) {
				return;
			}

			// When the finger lifts, the chosen target is committed: to the device while casting,
			// otherwise to the local player when the start values were valid.
			if(touchType == TouchOperateType.touch_moveHorizontal) {
				XLLogVod.v(TAG, "onTouchMoveUp() mVodPlayerView.getSeekBarProgress() : " + mVodPlayerView.getSeekBarProgress() + " , mIsDone : " + mIsDone + " , mCurPosition : " + mCurPosition + " , mDuration : " + mDuration + " , mCurDlnaMovePos : " + mCurDlnaMovePos);

				if(isDlnaCastingVisible()) {
					seekDLNA(mCurDlnaMovePos, isPlaying());
				} else if(mCurPosition != -1 && mDuration != -1) {
					seekToPlayer( mCurPosition);
				}
				mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);

			} else if(touchType == TouchOperateType.touch_moveVerticalRight) {
				// An upward drag gives a positive delta in stream steps, which is rescaled to the
				// 0..100 remote scale. With LastY 800, CurY 500 and 0.0139 steps per pixel, the
				// delta is about 4.17, and 4.17 / 15 * 100 truncates to 27. If no casting drag was
				// recorded, both Y values are -1 and the delta is 0.
				float delta = (mDlnaVolumeLastY - mDlnaVolumeCurY) * mVolumeStepPerPix;
				mCurDlnaVolumeDelta = (int) (delta / mMaxAudio*AUDIO_PROGRESS_BAR_MAX);
				XLLogVod.v(TAG, "mDlnaController.setDLNAVoice....mDlnaVolumeLastY : " + mDlnaVolumeLastY + " , mDlnaVolumeCurY : " + mDlnaVolumeCurY + " , delta : " + delta);
				setDLNAVoice(mCurDlnaVolumeDelta);
				// Reset so the next casting drag records a fresh starting Y.
				mDlnaVolumeLastY = -1;
				mDlnaVolumeCurY = -1;
			}

			mVodPlayerView.hideCenterProgressView(true);
		}

		@Override
		public void onTouchMoveVerticalLeft(float curX, float curY, float lastX,
				float lastY) {
			if(mVodPlayerView == null) {
				return;
			}
			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
			if(isDlnaCastingVisible()) {
				return;
			}

			if(mVodPlayerView != null && (mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton || mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar)) {
				return;
			}

			// Upward movement brightens. The accumulated value is clamped to 1..255 before it is
			// applied to the window.
			mCurBrightness += (lastY - curY) * mBrightnessStepPerPix;

			if(mCurBrightness < 1.0f) {
				mCurBrightness = 1.0f;
			}
			if(mCurBrightness > 255.0f) {
				mCurBrightness = 255.0f;
			}

			ScreenUtils.setScreenBrightness((int) mCurBrightness, mActivity);
			mVodPlayerView.updateCenterProgressView((int) mCurBrightness);
		}

		@Override
		public void onTouchMoveVerticalRight(float curX, float curY,
				float lastX, float lastY) {
			if(mVodPlayerView == null) {
				return;
			}
			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
			if(mVodPlayerView != null && (mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton || mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar)) {
				return;
			}

			// While casting, only the Y values are recorded; the local stream volume is left
			// untouched.
			if(isDlnaCastingVisible()) {
				if(mDlnaVolumeLastY < 0) {
					mDlnaVolumeLastY = lastY;
				}
				mDlnaVolumeCurY = curY;
				return;
			}

			// Accumulates fractional steps, clamps them to 0..max and converts them to bar
			// percent; 6.5 of 15 steps becomes (int)(43.33) = 43.
			mCurAudio += (lastY - curY) * mVolumeStepPerPix;

			if(mCurAudio < 0) {
				mCurAudio = 0;
			}
			if(mCurAudio > mMaxAudio) {
				mCurAudio = mMaxAudio;
			}

			mCurAudioProgress = (int)(mCurAudio/mMaxAudio*AUDIO_PROGRESS_BAR_MAX);
			mVodPlayerView.setVolProgress(mCurAudioProgress);
			mVodPlayerView.updateCenterProgressView(mCurAudioProgress);
		}

		@Override
		public void onTouchSingleTap() {
			XLLogVod.d(TAG, "SurfaceViewTouchListener onTouchSingleTap....");
			if(mVodPlayerView == null) {
				return;
			}
			if(mVodPlayerView != null && mVodPlayerView.isFirstLoadingShowing()) {
				return;
			}
			// singleTap closes an open panel first and toggles the control bar only when no panel
			// is open.
			singleTap();
		}
	};


    private static final int LOADING_CANCEL_SUBTITLE_TEXT_TIME = 5000;//请求在线字幕超时时间（字幕文字）

	public CustomVideoPlayerFragment() {
	}




    /**
     * Deletes the static download task if one exists; the reference itself stays until
     * transRealVideoUrl replaces it.
     */
    private void clearDownloadTask() {
        if (mDownloadTask != null) {
            XLLogVod.d(TAG, "DownloadTask clear....");
            mDownloadTask.delete();
        }
    }


    /**
     * Unhooks these player callbacks so that a failing or closing player no longer drives the UI.
     * Error handling and onDestroyView call it before the player is closed.
     */
    private void clearPlayerListeners() {
        if (mAPlayer != null) {
            mAPlayer.setOnOpenSuccessListener(null);
            mAPlayer.setOnPlayStateChangeListener(null);
            mAPlayer.setOnOpenCompleteListener(null);
            mAPlayer.setOnPlayCompleteListener(null);
            mAPlayer.setOnBufferListener(null);
            mAPlayer.setOnSeekCompleteListener(null);
            mAPlayer.setOnSurfaceDestroyListener(null);
            mAPlayer.setOnShowSubtitleListener(null);
        }
    }


    /**
     * Central play/pause toggle, used by the buttons, the network check, seekToPlayer and the
     * lifecycle methods. It does nothing while a seek is in progress. While casting, it sends
     * pause or resume to the device according to isDlnaOrHDMIPlayingState; otherwise it toggles
     * the local player based on isPlayingVideo.
     */
    private void clickPlayBtn() {
        XLLogVod.i(TAG, "clickPlayBtn() isSeeking : " + isSeeking + " , isPlayingPause : " + isPlayingPause
                + " , isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState);
        if (isSeeking) {
            XLLogVod.d(TAG, "onClick isSeeking true");
        } else if (isDlnaCastingVisible()) {// 投屏中
            // Remote commands are skipped while isPlayingPause is set, which is between onPause
            // pausing a playing video and onResume resuming it.
            if (!isPlayingPause) {// 保证dlna操作的原子性
                if (isDlnaOrHDMIPlayingState == 1) {
                    pauseDLNA();
                } else {
                    goonDLNA();
                }
            }
        } else {
            if (isPlaying()) {
                pausePlayer();
            } else {
                startPlayer("mOnBtnClickListener");
            }
        }
    }


    /**
     * Asks the player view to build a fresh surface and returns it for recreatePlayer.
     */
    private SurfaceView createSurfaceView() {
        XLLogVod.d(TAG, "func createSurfaceView enter");
        mVodPlayerView.createSurfaceView();
        return mVodPlayerView.getSurfaceView();
    }


    /**
     * 获取到的dlna设备进行过滤
     *
     */
    private void dlnaDeviceFilter() {
        // Takes a synchronized snapshot of the container's devices and copies it into mDevices. A
        // null container list leaves mDevices unchanged.
        if (DLNAContainer.getInstance().getDevices() == null) {
            mDevicesReal = null;
        } else {
            mDevicesReal = Collections.synchronizedList(new ArrayList<>(DLNAContainer.getInstance().getDevices()));
        }
        if (mDevices != null && mDevicesReal != null) {
            mDevices.clear();
            for (Device mDevice : mDevicesReal) {
                mDevices.add(mDevice);
            }
        }
        XLLogVod.d(TAG, "dlnaDeviceFilter mDevicesReal size : " + (mDevicesReal != null ? mDevicesReal.size() : -1)
                + " , mDevices size : " + (mDevices != null ? mDevices.size() : -1) + " , isLan : "
                + mAppDataListener.isLan());
    }


    /**
     * Back navigation closes one layer at a time: the device panel first, then the settings panel,
     * and only then does it finish the activity.
     */
    private void finishOperation() {
        XLLogVod.i(TAG, "finishOperation....");
        if (isDlnaLayoutVisible()) {
            hideDlnaLayout();
        } else if (isVideoSettingVisible()) {
            switchVideoSettingOperation();
        } else {
            autoHideSeekInfo(false, 0);
            XLLogVod.d(TAG, "finishOperation....finish()");
            mActivity.finish();
        }
    }


    private void formatSeekTimeToShow(int msec, int duration) {
        mTempSeekTimeToShow = VodUtil.formatTime(getContext(), msec);
        XLLogVod.v(TAG, "formatSeekTimeToShow msec : " + msec + " , duration : " + duration
                + " , mTempSeekTimeToShow : " + mTempSeekTimeToShow);
        // For videos shorter than an hour, the first three characters are dropped, so a formatted
        // 00:12:34 shows as 12:34; longer videos keep the hour field.
        if (duration < 3600 * 1000 && mTempSeekTimeToShow.length() > 3) {// 播放时间小于1h，则去掉00:的显示
            mTempSeekTimeToShow = mTempSeekTimeToShow.substring(3);
        }
        mVodPlayerView.showCenterTipsWithText(mTempSeekTimeToShow);
    }


    /**
     * 获取投屏播放位置并更新进度
     *
     */
    private synchronized void getDLNAPosition() {
        // Polls the remote position. HDMI reports seconds, which are scaled to milliseconds. DLNA
        // returns a time string that is parsed on a pool thread, and the UI work is then posted to
        // the main thread.
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity).getPlayerState(new HDMICastingUtil.HDMIPlayerResultCallBack() {
                @Override
                public void onGetResult(int i, int playerState, String errDesc, String currentfile, int position, int duration) {

                    XLLogVod.v(TAG, "mDlnaController.getDLNAPosition....rtn " + i + " , state : " + playerState + " , desc : " + errDesc + " , file : " + currentfile);

                    // Player state 3 from the HDMI endpoint counts as failure. Any other state
                    // with result code 0 counts as a valid reading.
                    if(playerState == 3){
                        hdmiFailTips();
                    }else if( i == 0 ){
                        // HDMI position and duration arrive in seconds, so 125 becomes 125,000 ms.
                        // A positive duration also resets the seek bar range through
                        // mediaPlayerPrepared.
                        mCurDlnaPlayPos = position*1000;
                        if (duration > 0 ) {
                            mVideoDuration = duration*1000;
                            mVodPlayerView.mediaPlayerPrepared(mCurDlnaPlayPos, mVideoDuration);
                        }

                        // Once the device reports 5000 ms or less, isDlnaJustStart is cleared and
                        // completion can be detected.
                        if (mCurDlnaPlayPos <= CASTING_JUST_START_POSITION_SEC) {// 进度条复位且重新开始播放完成
                            isDlnaJustStart = false;
                        }
                        XLLogVod.i(TAG, "mCurDlnaPlayPos : " + mCurDlnaPlayPos + " , mVideoDuration : " + mVideoDuration
                                + " , isCastingOnly : " + isCastingOnly + " , isDlnaJustStart : " + isDlnaJustStart
                                + " , isSeeking : " + isSeeking);
                        // Completion is assumed within 3 s of the end, so a duration of 1,800,000
                        // ms counts as finished at 1,797,000. The next episode is tried first;
                        // only when there is none does casting stop and the complete tip appear.
                        if (!isDlnaJustStart && mVideoDuration > 0 && mCurDlnaPlayPos + 3000 >= mVideoDuration) {
                            // 播放完成
                            XLLogVod.d(TAG, "mDlnaController.getDLNAPosition....quitDlnaCasting");
                            if (!nextBtnOperation()) {
                                // 退出投屏
                                quitDlnaCasting(true);
                                if (mVodPlayerView != null) {
                                    mVodPlayerView
                                            .showCenterTipsWithNoAnimation(mActivity.getResources().getString(R.string.vod_center_tips_play_complete));
                                }
                                mVodPlayerView.showControlBar();
                            }

                        } else if(!isSeeking){
                            mVodPlayerView.updateProgress(mCurDlnaPlayPos, "", SEEKBAR_SPEED);
                        }
                    }

                }
            });
        }else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null && !mCachedThreadPool.isShutdown()) {
            // The blocking controller call runs on the cached pool; the else-if condition skips it
            // once onDestroyView has shut the pool down.
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String positionInfo = mDlnaController.getPositionInfo(DLNAContainer.getInstance().getSelectedDevice());
                    // The position string is converted to milliseconds and narrowed to int.
                    long formatTimeToMillis = VodUtil.formatTimeToMillis(getContext(), positionInfo);
                    mCurDlnaPlayPos = new Long(formatTimeToMillis).intValue();

                    if (mCurDlnaPlayPos <= CASTING_JUST_START_POSITION_SEC) {// 进度条复位且重新开始播放完成
                        isDlnaJustStart = false;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDlnaJustStart && mVideoDuration > 0 && mCurDlnaPlayPos + 3000 >= mVideoDuration) {
                                // 播放完成
                                XLLogVod.d(TAG, "mDlnaController.getDLNAPosition....quitDlnaCasting");
                                if (!nextBtnOperation()) {
                                    // 退出投屏
                                    quitDlnaCasting(true);
                                    if (mVodPlayerView != null) {
                                        mVodPlayerView.showCenterTipsWithNoAnimation(mActivity.getResources()
                                                .getString(R.string.vod_center_tips_play_complete));
                                        mVodPlayerView.showControlBar();
                                    }
                                }
                            } else if (!isSeeking) {
                                mVodPlayerView.updateProgress(mCurDlnaPlayPos, "", SEEKBAR_SPEED);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * 获取DLNA状态，内部开启新线程更新mCurDlnaTransportState
     *
     * @see CustomVideoPlayerFragment#mCurDlnaTransportState
     */
    private synchronized void getDLNAState() {
        // Reads the transport state on a pool thread into mCurDlnaTransportState, so the new value
        // is only available after the background call completes.
        if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    mCurDlnaTransportState = mDlnaController.getTransportState(DLNAContainer.getInstance()
                            .getSelectedDevice());
                    XLLogVod.v(TAG,
                            "mDlnaController.getDLNAState....mCurDlnaTransportState : " + mCurDlnaTransportState);
                }
            });
        }
    }


    /**
     * 获取DLNA音量，内部开启新线程更新mCurDlnaAudioVoice
     *
     * @see CustomVideoPlayerFragment#mCurDlnaAudioVoice
     */
    private synchronized void getDLNAVoice() {
        // Fetches the remote volume as the baseline for setDLNAVoice, storing it in
        // mCurHDMIAudioVoice or mCurDlnaAudioVoice. A failed HDMI read keeps the previous value.
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity);
            HDMICastingUtil.getVolume(new HDMICastingUtil.HDMIResultCallBack() {
                @Override
                public void onGetResult(int i, int volume) {
                    XLLogVod.i(TAG, "mDlnaController.getDLNAVoice... getVolume code : " + i + " , mCurHDMIAudioVoice : " + volume);
                    if( i == 0 ){
                        mCurHDMIAudioVoice = volume;
                    }
                }
            });
        }else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null
                && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    mCurDlnaAudioVoice = mDlnaController.getVoice(DLNAContainer.getInstance().getSelectedDevice());
                    XLLogVod.i(TAG, "mDlnaController.getDLNAVoice... mCurDlnaAudioVoice : " + mCurDlnaAudioVoice);
                }
            });
        }
    }


    /**
     * 投屏继续播放操作
     *
     */
    private synchronized void goonDLNA() {
        // Resumes remote playback. On success the state becomes 1 (playing) and the button shows
        // pause. HDMI failures show the failure tip, while DLNA failures leave the state and the
        // button unchanged.
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity).resume(new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLogVod.d(TAG, "mDlnaController.goonDLNA....code : " + code + " , msg : " + msg);
                    if( code != 0 ){
                        hdmiFailTips();
                    } else{
                        isDlnaOrHDMIPlayingState = 1;
                        mVodPlayerView.updatePlayBtnImg(false);
                    }

                }
            });
        }else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null
                && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The DLNA resume passes the last known remote position formatted as a time
                    // string.
                    String time = VodUtil.formatTime(getContext(), mCurDlnaPlayPos);
                    boolean isSuccess = mDlnaController.goon(DLNAContainer.getInstance().getSelectedDevice(), time);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XLLogVod.d(TAG, "mDlnaController.goonDLNA....isSuccess : " + isSuccess);
                            if (isSuccess) {
                                isDlnaOrHDMIPlayingState = 1;
                                mVodPlayerView.updatePlayBtnImg(false);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Resolves a string resource id and delegates to the text variant.
     */
    private void handlePlayError(int stringResId) {
        handlePlayError(mActivity.getResources().getString(stringResId));
    }


    /**
     * Puts the first-loading view into its error state, detaches the player callbacks, and clears
     * every pending mUIHandler message and runnable, which also cancels the network check and the
     * subtitle and DLNA timers. The toast appears only when the error view is not shown.
     */
    private void handlePlayError(String errMsg) {
        XLLogVod.d(TAG, "func handlePlayError " + errMsg);
        if (mVodPlayerView != null) {
            mVodPlayerView.setFirstLoadingProgress(0);
            mVodPlayerView.showFirstLoadingError(errMsg);
        }
        clearPlayerListeners();
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }

        if (mVodPlayerView != null && mVodPlayerView.isFirstLoadingErrorShown()) {
            return;
        }
        ToastUtil.getIntance().toast(errMsg);
    }


    private boolean hasNextVideo() {
        // A next video exists only when the list holds a URL after the current index.
        if (mVideoUrlList != null && mVideoUrlList.size() > mCurVideoIndex + 1) {
            return true;
        }
        return false;
    }


    /**
     * Shows the generic casting failure text with the error icon; each HDMI command that reports a
     * non-zero code ends here.
     */
    private void hdmiFailTips(){
        if (mDlnaCastingLayout != null) {
            mDlnaCastingLayout.showFailorErrorIcon(true);
            mDlnaCastingLayout.showCastingError(String.format(Locale.getDefault(),
                    mActivity.getResources().getString(R.string.vod_dlna_casting_fail_tips_result),
                    mActivity.getResources().getString(R.string.vod_dlna_casting_fail_tips_description)));
        }
    }


    /**
     * 隐藏Dlna布局
     */
    private void hideDlnaLayout() {
        if (mDlnaDeviceLayout != null) {
            mDlnaDeviceLayout.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                    R.anim.vod_control_bar_right_out));
            mDlnaDeviceLayout.setVisibility(View.GONE);
        }
    }


    /**
     * After a video opens, reads the audio track names (config 402, separated by semicolons) and
     * the current track (config 403, where empty means 0). Names "a;b" list two rows; with no
     * names, the error text replaces the list. Clicking a row writes its position back to config
     * 403 and moves the checkmark.
     */
    private void initAudioTrackSetting() {
        if (mAPlayer != null) {
            String audioTrackNamesStr = mAPlayer.getConfig(402);
            if (TextUtils.isEmpty(mAPlayer.getConfig(403))) {
                mCurAudioTrackIndex = 0;
            } else {
                mCurAudioTrackIndex = Integer.parseInt(mAPlayer.getConfig(403));
            }

            if (!TextUtils.isEmpty(audioTrackNamesStr)) {
                mAudioTrackList = audioTrackNamesStr.split(";");
            }

            if (mAudioTrackList != null && mAudioTrackList.length > 0) {
                if (mAudioTrackAdapter == null) {
                    mAudioTrackAdapter = new VideoPlayerInfoAdapter(mActivity, false);
                }
                mAudioTrackAdapter.setNames(Arrays.asList(mAudioTrackList), null);
                mAudioTrackListView.setAdapter(mAudioTrackAdapter);
                mAudioTrackListView.setVisibility(View.VISIBLE);
                mAudioTrackErrorView.setVisibility(View.GONE);

            } else {
                mAudioTrackListView.setVisibility(View.GONE);
                mAudioTrackErrorView.setVisibility(View.VISIBLE);
            }

            mAudioTrackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mAPlayer != null) {
                        mAPlayer.setConfig(403, "" + position);
                        mAudioTrackAdapter.setCheckedPosition(position);
                        mAudioTrackAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }


    /**
     * 初始数据
     */
    private void initData(SurfaceView surfaceView) {
        // Builds the player on the new surface, then opens mVideo when onCreate set one, resuming
        // from mCurPlayerSeekPosition.
        XLLogVod.i(TAG, "initData...surfaceView != null : " + (surfaceView != null));
        // 初始化播放器
        recreatePlayer(surfaceView);

        if (!TextUtils.isEmpty(mVideo)) {// 接口传值开始播放
            startPlayVideo(mTitle, mVideo, mCurPlayerSeekPosition);
        }

    }


    /**
     * dlna初始化
     *
     */
    private void initDlna() {
        // Turns on UPnP debug output in developer builds, restarts the DLNA service, installs the
        // default controller once, seeds mDevices from the container and subscribes to device
        // changes.
        XLLogVod.i(TAG, "initDlna()......");
        if (mAppDataListener != null && mAppDataListener.isDeveloperVersion()) {
            Debug.on();
        }

        // 重启DLNA服务
        restartDLNAService();

        if (mDlnaController == null) {
            setController(new MultiPointController());
        }

        if (mDevices == null) {
            mDevices = new ArrayList<>();
        } else {
            mDevices.clear();
        }

        dlnaDeviceFilter();

        mDeviceNum = mDevices != null ? mDevices.size() : 0;
        // The list rebuild is posted to the UI thread, because it touches the adapter and the
        // panel views.
        DLNAContainer.getInstance().setDeviceChangeListener(new DLNAContainer.DeviceChangeListener() {

            @Override
            public void onDeviceChange(Device device) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XLLogVod.i(TAG, "DLNAContainer onDeviceChange.....");
                            updateCastingList();

                        }
                    });
                }
            }
        });
    }


    /**
     * Binds mDevices to a new adapter and handles the device pick, which starts casting of the
     * current episode.
     */
    private void initDlnaView() {
        if (mDlnaDeviceListView != null){
            mDeviceAdapter = new DeviceAdapter(mActivity);
            mDeviceAdapter.setDevices(mDevices);
            mDlnaDeviceListView.setAdapter(mDeviceAdapter);
            mDlnaDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // 使用适配器判断是否为HDMI
                    boolean isHDMI = mDeviceAdapter.isHDMIDevice(position);
                    // The HDMI placeholder is not a UPnP device, so only real devices become the
                    // selected device.
                    if (!isHDMI){
                        // 设置选中的设备
                        mCurSelectedDevice = mDevices.get(position);
                        DLNAContainer.getInstance().setSelectedDevice(mCurSelectedDevice);
                    }
                    // 切换Layout
                    mDlnaDeviceLayout.setVisibility(View.GONE);
                    // 暂停播放
                    pausePlayer();
                    // 设置投屏Layout可见
                    setDlnaCastingVisibility(true);
                    // 设置Loading
                    mDlnaCastingLayout.showLoadingBar(true);
                    if (!isHDMI){
                        mDlnaCastingLayout.updateCastingTips(false, DLNAUtil.formatDeviceName(getContext(), DLNAContainer.getInstance().getSelectedDevice()));
                    }else{
                        mDlnaCastingLayout.updateCastingTips(false, mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
                    }
                    // 隐藏投屏按钮
                    mVodPlayerView.showDlnaBtn(false);
                    // Casting starts from the episode that is currently playing locally.
                    mCurVideoDlnaIndex = mCurVideoIndex;
                    XLLogVod.v(TAG, "initDlnaView() isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState + " , isHDMI : " + isHDMI + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex);
                    // When the remote is stopped, or the pick is HDMI, play starts immediately.
                    // Otherwise the current remote session is stopped first, and
                    // mDlnaNextVideoRunnable plays mCurVideoDlnaIndex after 5000 ms.
                    if (isDlnaOrHDMIPlayingState == 3 || isHDMI){
                        // 直接使用播放
                        playDLNA(isHDMI, mDlnaUrl);
                    }else {
                        // 先把DLNA停止
                        stopDLNA();
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, 5000);
                    }
                    // Remote volume caches are zeroed; playDLNA refreshes them through
                    // getDLNAVoice.
                    mCurDlnaAudioVoice = 0;
                    mCurHDMIAudioVoice = 0;
                }
            });
        }
    }


    /**
     * Starts the download engine and prepares cache/DownloadPlay under the app path as the task
     * folder, creating it when absent, then clears earlier cached downloads.
     */
    private void initDownloadLib() {
        // 初始化下载库
        DownloadTask.initXLEngine(mActivity.getApplicationContext());
        // 获取目录
        if (mAppDataListener != null){
            File downloadDirPath = new File(mAppDataListener.getAppPath(), "cache/DownloadPlay");
            if (!downloadDirPath.exists()){
                downloadDirPath.mkdirs();
            }
            mDownloadSaveFolder = downloadDirPath.getAbsolutePath();
            XLLogVod.i(TAG, "initDownloadLib mDownloadSaveFolder : " + mDownloadSaveFolder);
            // 再把以前已经下载过的清除掉
            XLLogVod.i(TAG, "clearDownloadLibCache....");
            mAppDataListener.clearDownloadLibCache();
        }
    }


    /**
     * Starts or restarts a 1000 ms polling loop on mUIHandler. Each run reposts itself unless a
     * mobile-network tip is showing or has just been raised; onPause removes it.
     */
    private void initNetWorkCheckTimer() {
        if (mUIHandler != null){
            if (mNetworkCheckRunnable == null) {
                mNetworkCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowingMobileDialog){
                            // On a mobile network without the stored permission, a playing video
                            // is paused and the tip is shown. With the permission, the loop keeps
                            // polling.
                            if (isMobileNetwork) {
                                // 移动网络下，暂停播放
                                if (isPlaying() && !VodManager.getInstance().getAppDataListener().getVideoMobileNetworkPlay()) {
                                    XLLogVod.i(TAG, "clickPlayBtn initNetWorkCheckTimer 1");
                                    clickPlayBtn();
                                }
                                if (!VodManager.getInstance().getAppDataListener().getVideoMobileNetworkPlay()) {
                                    VodUtil.showMobileNetworkTip(mActivity,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    // Exit choice: stops polling and finishes the
                                                    // activity.
                                                    mUIHandler.removeCallbacks(mNetworkCheckRunnable);
                                                    dialog.dismiss();
                                                    isShowingMobileDialog = false;
                                                    mActivity.finish();
                                                }
                                            },new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    // Continue choice: the checkbox stores the
                                                    // permission for later sessions, polling stops for
                                                    // this fragment, and a paused video is resumed.
                                                    if (VodUtil.isConfirmCheckBoxChecked()) {
                                                        VodManager.getInstance().getAppDataListener().setVideoMobileNetworkPlay(true);
                                                    }
                                                    mUIHandler.removeCallbacks(mNetworkCheckRunnable);
                                                    dialog.dismiss();
                                                    isShowingMobileDialog = false;
                                                    if (!isPlaying()) {
                                                        XLLogVod.i(TAG,"clickPlayBtn initNetWorkCheckTimer 2");
                                                        clickPlayBtn();
                                                    }
                                                }
                                            });
                                    // While the tip shows, the check returns early and does not
                                    // repost.
                                    isShowingMobileDialog = true;
                                } else {
                                    mUIHandler.postDelayed(mNetworkCheckRunnable,NETWORK_CHECK_INTERVAL);
                                }
                            } else {
                                // 非移动网络下，继续定时检查
                                mUIHandler.postDelayed(mNetworkCheckRunnable,NETWORK_CHECK_INTERVAL);
                            }
                        }
                    }
                };
            }
            // Removing the runnable first keeps a single instance of the loop even when onResume
            // runs repeatedly.
            mUIHandler.removeCallbacks(mNetworkCheckRunnable);
            mUIHandler.postDelayed(mNetworkCheckRunnable,NETWORK_CHECK_INTERVAL);
        }
    }



	
	// ---------------------------------------------------------------------
	private void initPlayerListener() {
		// Wires the player callbacks. recreatePlayer calls this right after setView, before
		// startPlayVideo opens a URL.
		if (mAPlayer != null) {
			mAPlayer.setOnOpenSuccessListener(new APlayerAndroid.OnOpenSuccessListener() {// set the on open listener
				@Override
				public void onOpenSuccess() {
					// Once the video opens, the loading views go away, playback starts, and the
					// subtitle, audio track and settings pages are built from the player's config.
					XLLogVod.d(TAG,"onOpenSuccess.....");

					mVodPlayerView.hideFirstLoading();
					mVodPlayerView.hideCircleLoading();
					startPlayer("OpenSuccessListener onOpenSuccess()....");
					initSubTitleSetting();//show/hide the subtitle of video
					initAudioTrackSetting();//for audio track select
					initVideoSetting();//for video setting
				}
			});
			
			mAPlayer.setOnPlayStateChangeListener(new APlayerAndroid.OnPlayStateChangeListener() {// set the on play state change listener
				@Override
				public void onPlayStateChange(int nCurrentState, int nPreState) {
					// The state transition from 0 to 1 starts the head-pull timer that
					// onOpenComplete reads.
					if (nCurrentState == 1 && nPreState == 0) {
						video_head_pull_time_start = System.currentTimeMillis();
					}
					
					// State 4 is treated as playing. Play/pause decisions in this class go through
					// isPlaying, so they follow the state the player reports.
					isPlayingVideo = (nCurrentState == 4);
					if (isPlayingVideo) {
						// Position broadcasts start immediately when there is no resume seek,
						// otherwise after 5000 ms; any other state stops them.
						if (mCurPlayerSeekPosition == 0) {
							startVideoPositionBroadcastTask();
						}else {
							mVideoPositionHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startVideoPositionBroadcastTask();
								}
							}, 5000);
						}
					} else {
						stopVideoPositionBroadcastTask();
					}
					
					XLLogVod.d(TAG,"onPlayStateChange....."
								+ "nPreState : "+nPreState+" , nCurrentState : " + nCurrentState + " , isPlayingVideo : " + isPlayingVideo);
				}
			});
			
			//播放器打开视频结果监听
			mAPlayer.setOnOpenCompleteListener(new APlayerAndroid.OnOpenCompleteListener() {
				@Override
				public void onOpenComplete(boolean isOpenSuccess) {
					XLLogVod.d(TAG,"onOpenComplete....." + "isOpenSuccess : " + isOpenSuccess);

					// A failed open shows a dialog whose confirm and cancel both finish the
					// activity.
					if (!isOpenSuccess) {
						mVodPlayerView.hideFirstLoading();
						mVodPlayerView.hideCircleLoading();
						mVodPlayerView.showOneButtonDialog(
								mActivity.getResources().getString(R.string.vod_player_common_error), 
									mActivity.getResources().getString(R.string.vod_player_network_error_dialog_btn),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												mActivity.finish();
											}
								}, new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										mActivity.finish();								
									}
								});
						
					} else {
						// Head-pull time is the open-complete time minus the 0-to-1 timestamp. The
						// duration is taken from the player and the bar is reset to it.
						video_head_pull_time = System.currentTimeMillis() - video_head_pull_time_start;

						mVideoDuration = mAPlayer.getDuration();
						mVodPlayerView.mediaPlayerPrepared(mCurPlayPos, mVideoDuration);						
						// A positive resume point is applied now; its target time is shown briefly
						// and hidden after 1000 ms.
						if (mCurPlayerSeekPosition > 0) {
							seekToPlayer(mCurPlayerSeekPosition);
							formatSeekTimeToShow(mCurPlayerSeekPosition, mVideoDuration);
							autoHideSeekInfo(true, HIDE_SEEK_INFO_DELAY);
						}
					}					
				}
			});
			
			//播放器播放结束监听
			mAPlayer.setOnPlayCompleteListener(new APlayerAndroid.OnPlayCompleteListener() {
				
				@Override
				public void onPlayComplete(String playRet) {
					XLLogVod.d(TAG,"onPlayComplete....." + "playRet : " + playRet);

					if (mVodPlayerView != null){
						mVodPlayerView.autoHideControlBar(true);
					}
					
					// The final position is broadcast before the periodic broadcasts stop.
					sendVideoPositionBroadcast();
					stopVideoPositionBroadcastTask();
					
					//播放错误
					if (TextUtils.equals(playRet, "0x80000003")) {
						// Result 0x80000003 is handled as a playback error, with a dialog that
						// finishes the activity.
						XLLogVod.d(TAG,"onPlayComplete mPlayerErrorView...."
									+ "mCurPosition : " + mCurPosition + " , mTitle : " + mTitle + " , mVideo : " + mVideo);
						mVodPlayerView.showOneButtonDialog(
							mActivity.getResources().getString(R.string.vod_player_common_error),
								mActivity.getResources().getString(R.string.vod_player_network_error_dialog_btn), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											mActivity.finish();
									}
								}, new DialogInterface.OnCancelListener() {						
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										mActivity.finish();								
									}
								});
						
					} else if (TextUtils.equals(playRet, "0x0")) {//正常播放完
						// Result 0x0 ends playback normally and is recorded as PLAYER_ENDED for
						// the download task.
						recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_ENDED);
						// An end more than 3 s before the duration is treated as a broken stream,
						// for example stopping at 500,000 of 600,000 ms. The message names the
						// cause: no network, device offline, a change from LAN to non-LAN
						// (isLanPre set but LAN now false), or a generic network error.
						if ((mAPlayer.getPosition() + 3000) < mVideoDuration) {
							String tipContent;
							if (NetHelper.isNetworkAvailable(getActivity().getApplicationContext())) {//网络可用
								XLLogVod.d(TAG,"isDeviceOnline : "
											+ ((mAppDataListener != null) ?  mAppDataListener.isDeviceOnline() : null)
												+ " , Coturn : "
													+ ((mAppDataListener != null) ? mAppDataListener.isCoturn() : null));
								if ((mAppDataListener != null) && (!mAppDataListener.isDeviceOnline())) {//判断设备是否可用
									tipContent = mActivity.getResources().getString(R.string.vod_player_device_error);
								} else if (isLanPre && (mAppDataListener != null) && (!mAppDataListener.isLan())) {//判断是否切换局域网
									tipContent = mActivity.getResources().getString(R.string.vod_player_network_error_lan_change);
								} else {
									tipContent = mActivity.getResources().getString(R.string.vod_player_network_error);
								}
							} else {
								tipContent = mActivity.getResources().getString(R.string.vod_player_network_error_no_net);
							}
							mVodPlayerView.showOneButtonDialog(
									tipContent,
										mActivity.getResources().getString(R.string.vod_player_network_error_dialog_btn), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													mActivity.finish();
												}
									}, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
											mActivity.finish();								
										}
									});
						}
						else {
							// A real end tries the next episode. Without one, the bar is pinned to
							// the end, the play button is shown, and mIsDone makes the next play
							// press reopen the video from 0.
							if (!nextBtnOperation()) {
								mVodPlayerView.showCenterTipsWithNoAnimation(mActivity.getResources().getString(R.string.vod_center_tips_play_complete));
								mCurPosition = mVideoDuration;
								mVodPlayerView.updateProgress(mCurPosition, "", SEEKBAR_SPEED);
								mVodPlayerView.updatePlayBtnImg(true);
								if (isDlnaCastingVisible()) {
									quitDlnaCasting(true);
								} else {
									mIsDone = true;
								}
								mVodPlayerView.showControlBar();
							}
						}
						
						playNext();
						
					} else if (TextUtils.equals(playRet, "0x1")) {//播放动作
						// Result 0x1 resets CUR_PLAY_ACTION to the default.
						CUR_PLAY_ACTION = PLAY_ACTION_DEFAULT;
					}
				}
			});
			
			//播放器缓冲进度监听
			mAPlayer.setOnBufferListener(new APlayerAndroid.OnBufferListener() {
				
				@Override
				public void onBuffer(int progress) {
					mCurBuffer = progress;
					// An empty buffer while streaming (not a local file and not casting) after the
					// network moved from LAN to non-LAN ends the session with a dialog.
					if (mCurBuffer == 0 && !download && !isDlnaCastingVisible() && isLanPre
							&& (mAppDataListener != null) && ((!mAppDataListener.isLan()))) {
						mVodPlayerView.showOneButtonDialog(
								mActivity.getResources().getString(R.string.vod_player_network_error_lan_change),
									mActivity.getResources().getString(R.string.vod_player_network_error_dialog_btn), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												mActivity.finish();
										}
									}, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
											mActivity.finish();						
										}
									});
					}

					// Stall timing: the first report below 100 stamps the start and a report of
					// 100 closes the stall. Zero or negative lengths are dropped, and the average
					// is recomputed.
					if (progress >= 0 && progress < 100) {
						if (!hasRecordBufferCount) {
							hasRecordBufferCount = true;
							this_buffer_time = System.currentTimeMillis();
						}
					} else if (progress == 100) {
						hasRecordBufferCount = false;
						XLLogVod.i(TAG, "onBuffer progress == 100 , start this_buffer_time : " + this_buffer_time);
						if (this_buffer_time > 0) {
							this_buffer_time = System.currentTimeMillis() - this_buffer_time;
							if (this_buffer_time > 0) {
								total_buffer_time += this_buffer_time;
								buffer_count++;
								this_buffer_time = 0;
							}
						}
						
						XLLogVod.i(TAG, "onBuffer progress == 100 , end this_buffer_time : " + this_buffer_time);		
						if (buffer_count > 0) {
							average_buffer_time = total_buffer_time / buffer_count;
						}						
					}
					
					// seekToPlayer stamps mSeekBufferTime and clears mSeekBufferRecordDone. The
					// first full buffer after a seek turns the stamp into the wait length, which
					// is written to the cache record.
					if (progress == 100 && !mSeekBufferRecordDone) {
						mSeekBufferTime = System.currentTimeMillis() - mSeekBufferTime;
						XLLogVod.d(TAG,"DownloadInfo mCurPlayerSeekPosition : " + mCurPlayerSeekPosition + " , mSeekBufferTime : " + mSeekBufferTime);
						VodUtil.getInstance().saveDownloadLibRecord(
								mAppDataListener != null ? mAppDataListener.getAppPath() + "/cache" : "",
										"DownloadInfo mCurPlayerSeekPosition : " + mCurPlayerSeekPosition + " , mSeekBufferTime : " + mSeekBufferTime + "\n");
						mSeekBufferRecordDone = true;
					}
					//更新缓冲进度
					if (mVodPlayerView != null) {
						// Below 98, the circular loader shows the percentage unless the center
						// text tip is up. The first positive stall report is sent to the download
						// task once per video.
						if (mCurBuffer < BUFFER_LOADING_VIEW_MAX_PROGRESS) {
							if (!hasRecordDownloadState && progress > 0) {
								recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_BUFFER_START);
								hasRecordDownloadState = true;
							}
							if (mVodPlayerView.isCenterTipsWithTextVisible()) {
								mVodPlayerView.hideCircleLoading();
							} else {
								mVodPlayerView.showCircleLoading(mCurBuffer);
							}
						} else {
							mVodPlayerView.hideCircleLoading();
						}
					}
				}
			});		
			
			mAPlayer.setOnFirstFrameRenderListener(new APlayerAndroid.OnFirstFrameRenderListener() {
				
				@Override
				public void onFirstFrameRender() {
					XLLogVod.d(TAG,"onFirstFrameRender.......");
					recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_READY);
					// First frame after open: the total wait since startPlayVideo, minus the
					// head-pull time, gives the first-screen buffer time; it is recorded once per
					// open.
					if (!mFirstBufferRecordDone) {
						mFirstBufferTime = System.currentTimeMillis() - mFirstBufferTime_Start;
						first_screen_buffer_time = mFirstBufferTime - video_head_pull_time;
						XLLogVod.d(TAG,"DownloadInfo mFirstBufferTime : " + mFirstBufferTime);
						VodUtil.getInstance().saveDownloadLibRecord(
								mAppDataListener != null ? mAppDataListener.getAppPath() + "/cache" : "",
										"DownloadInfo mFirstBufferTime : " + mFirstBufferTime + "\n");

						mFirstBufferRecordDone = true;
					}	
				}
			});
			
			//video seek、rollback、fast forward listener
			mAPlayer.setOnSeekCompleteListener(new APlayerAndroid.OnSeekCompleteListener() {

				@Override
				public void onSeekComplete() {
					XLLogVod.i(TAG, "onSeekComplete......");

					// Auto-hide resumes only when no network dialog is showing. The seek tip hides
					// after 1000 ms, and a position broadcast follows 1500 ms later.
					if (!mVodPlayerView.isNetworkDialogShowing()){
						mVodPlayerView.autoHideControlBar(true);
					}

					XLLogVod.d(TAG, "onSeekComplete, hideLoading");
					mVodPlayerView.hideCircleLoading();
					autoHideSeekInfo(true, HIDE_SEEK_INFO_DELAY);
					isSeeking = false;

					mVideoPositionHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendVideoPositionBroadcast();							
						}
					}, 1500);					
				}
			});
			
			mAPlayer.setOnSurfaceDestroyListener(new APlayerAndroid.OnSurfaceDestroyListener() {
				
				@Override
				public void onSurfaceDestroy() {
					XLLogVod.i(TAG,"OnSurfaceDestroy.......");				
				}
			});
			
			mAPlayer.setOnShowSubtitleListener(new APlayerAndroid.OnShowSubtitleListener() {
				@Override
				public void onShowSubtitle(String s) {

				}
			});
		}
	}


    /**
     * Inflates a tab header with a label and an icon for the settings TabLayout.
     */
    private View initSettingTabView(String content, int iconResId) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.vod_setting_tab_item_view, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_vod_setting_tab_item_view);
        textView.setText(content);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_vod_setting_tab_item_view);
        imageView.setImageResource(iconResId);
        return view;
    }


    /**
     * 字幕设置初始化（内挂字幕及在线字幕）
     */
    private void initSubTitleSetting() {
        // Builds the subtitle page after open. A positive config 501 marks subtitles usable, 505
        // holds the embedded names separated by ';', 506 holds the current index (empty means 0),
        // and 503 holds the external subtitle path.
        if (null != mAPlayer) {
            if (TextUtils.isEmpty(mAPlayer.getConfig(501)))
                isSubtitleUsable = false;
            else
                isSubtitleUsable = Integer.parseInt(mAPlayer.getConfig(501)) > 0 ? true : false;
            mOutSubtitleName = mAPlayer.getConfig(503);//外挂字幕路径

            String subtitle = mAPlayer.getConfig(505);
            if (TextUtils.isEmpty(mAPlayer.getConfig(506)))
                mCurSubtitleIndex = 0;
            else
                mCurSubtitleIndex = Integer.parseInt(mAPlayer.getConfig(506));
            if (!TextUtils.isEmpty(subtitle)) {
                mSubtitleList = subtitle.split(";");
            } else {
                mSubtitleList = null;
            }
            // -1 means there is no embedded list; the online count is reset to 0 until the request
            // answers.
            mEmbeddedSubtitleSize = (null != mSubtitleList) ? mSubtitleList.length : -1;
            mOnlineSubtitleSize = 0;
            if (null == mSubTitleAdapter) {
                mSubTitleAdapter = new VideoPlayerInfoAdapter(mActivity, true);
            }
            mSubTitleAdapter.setNames((null != mSubtitleList) ? Arrays.asList(mSubtitleList) : null, mSubtitleOnlineList);//设置字幕列表
            mSubTitleListView.setAdapter(mSubTitleAdapter);
            if (mEmbeddedSubtitleSize > 0) {
                //字幕加载出来了先显示列表
                mSubTitleListView.setVisibility(View.VISIBLE);
                mSubTitleErrorView.setVisibility(View.GONE);
            }
            // With a network, the spinner shows only when there are no embedded subtitles, a 5000
            // ms timeout is armed, and the online lookup is sent with the video cid, the title and
            // the file duration (0 when empty).
            if (NetHelper.isNetworkAvailable(mActivity.getApplicationContext())) {
                //网络OK
                XLLogVod.i(TAG, "initSubTitleSetting getOnlineSubTitle() start.....mOutSubtitleName : " + mOutSubtitleName + " , mEmbeddedSubtitleSize : " + mEmbeddedSubtitleSize);
                mSubTitleLoadingView.setVisibility(mEmbeddedSubtitleSize <= 0 ? View.VISIBLE : View.GONE);
                mUIHandler.removeCallbacks(mOnlineSubtitleLoadingRunnable);
                mUIHandler.postDelayed(mOnlineSubtitleLoadingRunnable, LOADING_CANCEL_SUBTITLE_TEXT_TIME);
                OnlineSubtitleRequest.getOnlineSubTitle(mActivity, video_cid, mTitle, TextUtils.isEmpty(file_duration) ? 0 : Long.parseLong(file_duration), new OnlineSubtitleRequest.OnlineSubTitleCallback() {
                    @Override
                    public void onQuery(int rtn, String msg, OnlineSubtitleRequest.OnlineSubTitleResponse response) {
                        XLLogVod.v(TAG, "getOnlineSubTitle onQuery rtn : " + rtn + " , msg : " + msg + " , response : " + response);
                        mUIHandler.removeCallbacks(mOnlineSubtitleLoadingRunnable);//消除请求后的超时runnable
                        // Only response code 0 replaces the online list. Both outcomes hide the
                        // spinner and recompute whether the list or the error text is visible.
                        if (response != null && response.getCode() == 0) {
                            //请求在线字幕正确
                            mSubtitleOnlineList = response.getData();
                            mOnlineSubtitleSize = (null != mSubtitleOnlineList) ? mSubtitleOnlineList.size() : -1;
                            mSubTitleAdapter.setNames((null != mSubtitleList) ? Arrays.asList(mSubtitleList) : null, mSubtitleOnlineList);
                            mSubTitleAdapter.notifyDataSetChanged();
                            XLLogVod.d(TAG, "getOnlineSubTitle" + " mSubtitleList size : " + mEmbeddedSubtitleSize + " , mSubtitleOnlineList size : " + mOnlineSubtitleSize);
                        }
                        //请求结束后关闭loading进度框
                        mSubTitleLoadingView.setVisibility(View.GONE);
                        //无论是加载成功或失败都走此逻辑，控制其他默认视图
                        updateSubtitleLayout();
                    }
                });
            } else {
                mSubTitleLoadingView.setVisibility(View.GONE);
                updateSubtitleLayout();
            }
            // The switch starts on only when embedded subtitles exist.
            if (null != mSubtitleSwitch) {
                mSubtitleSwitch.setChecked((mEmbeddedSubtitleSize <= 0) ? false : true);
            }
            mSubTitleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks are ignored while the adapter is not showing selection, which the
                    // subtitle switch controls.
                    if (null != mSubTitleAdapter && !mSubTitleAdapter.getShowSelection())
                        return;//如果加载字幕时点击不处理
                    if (null == mAPlayer)
                        return;
                    XLLogVod.i(TAG, "mSubTitleListView.onItemClick position : " + position + " , isEmbeddedSubtitle : " + mSubTitleAdapter.isEmbeddedSubtitle(position));
                    // Embedded choice: config 506 takes the position, and result 1 counts as
                    // success.
                    if (mSubTitleAdapter.isEmbeddedSubtitle(position)) {
                        //内挂字幕
                        int result = mAPlayer.setConfig(506, "" + position);//内挂字幕切换
                        XLLogVod.d(TAG, "EmbeddedSubtitle setResult : " + result);
                        if (1 == result) {
                            //显示正在切换
                            if (null != mSubTitleAdapter.getItem(position))
                                mVodPlayerView.showLeftCornerTips(true, String.format(Locale.getDefault(), getString(R.string.vod_setting_switching_subtitle), (String) mSubTitleAdapter.getItem(position)));
                            mSubTitleAdapter.setCheckedPosition(position);
                            mSubTitleAdapter.notifyDataSetChanged();
                        } else {
                            mVodPlayerView.showLeftCornerTips(true, getString(R.string.vod_setting_subtitle_fail));
                        }
                    } else {
                        //在线字幕点击处理
                        OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean subTitleBean = mSubTitleAdapter.getOnlineSubTitleBean(position);
                        // Online choice: a receiver is registered first, then the file download
                        // starts, and the returned map pairs a download id with the local path. A
                        // non-zero id waits for the download-complete broadcast, while an id of 0
                        // applies the path at once.
                        if (null != subTitleBean) {
                            //网络在线字幕
                            mSubtitleOnlineTaskID = 0;
                            mSubtitleOnlinePath = "";
                            onlineSubtitleDownloadComplete(position);
                            Map<Long, String> onlineSubtitleFileInfo = VodUtil.getInstance().downloadFileToCacheDir(mActivity.getApplicationContext(), subTitleBean.getUrl(), (null != mAppDataListener) ? mAppDataListener.getAppPath() : "", subTitleBean.getName());
                            if (null != onlineSubtitleFileInfo) {
                                for (Map.Entry<Long, String> downloadInfo : onlineSubtitleFileInfo.entrySet()) {
                                    mSubtitleOnlineTaskID = downloadInfo.getKey();
                                    mSubtitleOnlinePath = downloadInfo.getValue();
                                    if (mVodPlayerView != null && mSubTitleAdapter != null) {
                                        mVodPlayerView.showLeftCornerTips(true, String.format(Locale.getDefault(), getString(R.string.vod_setting_switching_subtitle), mSubTitleAdapter.formatBeanName(subTitleBean.getName())));
                                        XLLogVod.v(TAG, "updateSubtitleOnline is switching : " + mSubTitleAdapter.formatBeanName(subTitleBean.getName()));
                                    }
                                    if (0 == mSubtitleOnlineTaskID) {
                                        updateSubtitleOnline(position, mSubtitleOnlinePath);
                                    }
                                }
                            }
                        } else {
                            // A row without an online bean applies an empty subtitle path.
                            updateSubtitleOnline(position, "");
                        }
                    }
                }
            });
        }
    }


    /**
     * TabLayout+ViewPager初始化
     */
    private void initVideoSetting() {
        // Builds the two-page settings pager, with page 0 as the subtitle layout and page 1 as the
        // audio track layout, plus custom tab headers.
        if (null == mVideoSettingViewPager || null == mSubTitleListView || null == mAudioTrackListView)
            return;
        mVideoTabTitleList = new ArrayList<>();
        mVideoPagerViewList = new ArrayList<>();
        mVideoTabTitleList.add(mActivity.getResources().getString(R.string.vod_setting_subtitle_tab_name));//字幕
        mVideoTabTitleList.add(mActivity.getResources().getString(R.string.vod_setting_audio_tab_name));//音轨
        mVideoPagerViewList.add(mSubTitleListView);
        mVideoPagerViewList.add(mAudioTrackListView);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mVideoPagerViewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public View instantiateItem(ViewGroup container, int position) {
                RelativeLayout view = null;
                switch (position) {
                    case 0:
                        view = mSubTitleLayout;
                        break;
                    case 1:
                        view = mAudioTrackLayout;
                        break;
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mVideoTabTitleList.get(position);
            }
        };

        mVideoSettingViewPager.setAdapter(pagerAdapter);
        mVideoSettingTabLayout.setupWithViewPager(mVideoSettingViewPager);
        /**添加TabLayout相应的tab**/
        if (null != mVideoTabTitleList && mVideoTabTitleList.size() == 2) {//存在字幕和音轨两项功能
            mVideoSettingTabLayout.getTabAt(0).setCustomView(initSettingTabView(mVideoTabTitleList.get(0), R.drawable.ic_vod_player_setting_tabs_subtitle));
            mVideoSettingTabLayout.getTabAt(1).setCustomView(initSettingTabView(mVideoTabTitleList.get(1), R.drawable.ic_vod_player_setting_tabs_audio));
        }
        /**添加TabLayout的监听器**/
        mVideoSettingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mVideoSettingViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        /**添加ViewPager监听器**/
        mVideoSettingViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mVideoSettingViewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Creates a fragment without arguments; onCreate then skips argument parsing and no video is
     * opened.
     */
    public static CustomVideoPlayerFragment newInstanceVideoList() {
        CustomVideoPlayerFragment fragment = new CustomVideoPlayerFragment();
        return fragment;
    }


    /**
     * 传入初始化视频的参数
     */
    public static CustomVideoPlayerFragment newInstanceVideoList(
            boolean showNext, int position ,String action, boolean checkNet) {
        // List mode: the show-next flag, the resume position in milliseconds, the broadcast action
        // for position updates, and whether to watch for mobile networks.
        CustomVideoPlayerFragment fragment = new CustomVideoPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("video_show_next_key", showNext);
        args.putInt("video_position_key", position);
        args.putString("video_position_action", action);
        args.putBoolean("video_check_net_key", checkNet);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * 传入初始化视频的参数，可以针对分类进行判断
     */
    public static CustomVideoPlayerFragment newInstanceVideoList(boolean showNext, String targetCategoryId, String targetCategoryName) {
        // List mode with a target category; onCreate reads only the show-next flag from these
        // arguments.
        CustomVideoPlayerFragment fragment = new CustomVideoPlayerFragment();

        Bundle args = new Bundle();
        args.putBoolean("video_show_next_key", showNext);
        args.putString("target_category_id", targetCategoryId);
        args.putString("target_category_name", targetCategoryName);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Finds the views, shows the first-loading screen and hands all listeners to the player view,
     * then wires the casting and settings panels.
     */
    private void initView(View view) {
        mVodPlayerView = (CustomVideoPlayerView) view.findViewById(R.id.vod_player_layout);
        mVodInfoLayout = (FrameLayout) view.findViewById(R.id.vod_video_info_layout);

        mVodPlayerView.showFirstLoading("", mOnFirstLoadingInfoListener);
        mVodPlayerView.setLoadingBackBtnVisible(true);
        mVodPlayerView.initListener(mCurAudioProgress,VodUtil.getTimeString(), null, mOnBtnClickListener, mOnSurfaceViewTouchListener, mOnSeekBarVideoChangeListener, mOnSeekBarAudioChangeListener);
        mVodPlayerView.showControlBar();

        mDlnaDeviceLayout = (RelativeLayout) view.findViewById(R.id.vod_dlna_list_layout);
        mDlnaTipBtn = (ImageView) view.findViewById(R.id.iv_vod_dlna_title_tip);
        mDlnaTipBtn.setOnClickListener(new View.OnClickListener() {
            String url;

            @Override
            public void onClick(View v) {
                if (mAppDataListener != null) {
                    // Opens a bundled guide page, choosing the Chinese file when the device
                    // language is Chinese.
                    url = Locale.SIMPLIFIED_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? "file:///android_asset/web/zh_guide_media_settings.html" :
                            "file:///android_asset/web/guide_media_settings.html";
                    mAppDataListener.jumpToWebPage(mActivity, url, getString(R.string.multi_media_activity_item_guide_title));
                }
            }
        });

        mDlnaRefreshBtn = (TextView) view.findViewById(R.id.vod_dlna_refresh_btn);
        mDlnaRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh restarts the DLNA service and shows the searching state;
                // mDlnaRefreshingDeviceRunnable rebuilds the list 300 ms later.
                restartDLNAService();
                mDlnaSearchingLayout.setVisibility(View.VISIBLE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.GONE);
                mUIHandler.removeCallbacks(mDlnaRefreshingDeviceRunnable);
                mUIHandler.postDelayed(mDlnaRefreshingDeviceRunnable, DLNA_REFRESH_SEARCHING_DEVICE_DELAY);
            }
        });

        mDlnaSearchingLayout = (LinearLayout) view.findViewById(R.id.ll_vod_dlna_device_searching);
        mDlnaSearchingNoDeviceLayout = (LinearLayout) view.findViewById(R.id.ll_vod_dlna_device_searching_no_device);
        mDlnaSearchingTextView = (TextView) view.findViewById(R.id.tv_vod_dlna_device_searching);
        mDlnaDeviceListView = (ListView) view.findViewById(R.id.lv_vod_dlna_device);

        mDlnaCastingLayout = (VodDLNACastingView) view.findViewById(R.id.vod_dlna_control_layout);
        mDlnaCastingLayout.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XLLogVod.v(TAG, "mDlnaCastingLayout onClick()....");
                // In casting-only mode, closing the panel stops the remote, marks it stopped and
                // finishes the activity. Otherwise casting is quit and the local playback UI
                // returns.
                if (isCastingOnly) {
                    stopDLNA();
                    isDlnaOrHDMIPlayingState = 3;
                    mActivity.finish();
                } else {
                    quitDlnaCasting(true);
                }
            }
        });

        // The next button is enabled when the list holds more than one URL.
        mVodPlayerView.updateNextBtnImg(mVideoUrlList == null ? false : mVideoUrlList.size() > 1);

        /** 视频播放附属设置等 */
        mVideoSettingLayout = (RelativeLayout) view.findViewById(R.id.rl_vod_video_player_setting);
        mVideoSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 消费点击事件，不做处理
            }
        });
        mVideoSettingTabLayout = (TabLayout) view.findViewById(R.id.vod_video_player_setting_tabs);
        mVideoSettingViewPager = (NoScrollViewPager) view.findViewById(R.id.vod_video_player_setting_view_pager);

        mSubTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_vod_video_subtitle);
        mAudioTrackLayout = (RelativeLayout) view.findViewById(R.id.rl_vod_video_audio_track);

        mSubTitleListView = (ListView) view.findViewById(R.id.lv_vod_video_subtitle);
        mAudioTrackListView = (ListView) view.findViewById(R.id.lv_vod_video_audio_track);

        mSubTitleLoadingView = (LinearLayout) view.findViewById(R.id.ll_vod_video_subtitle_loading);
        mSubTitleErrorView = (TextView) view.findViewById(R.id.tv_vod_video_subtitle_error);
        mAudioTrackErrorView = (TextView) view.findViewById(R.id.tv_vod_video_audio_track_error);

        mSubtitleSwitch = (SlideSwitch) view.findViewById(R.id.video_player_setting_subtitle_switch);
        mSubtitleSwitch.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SlideSwitch ss, boolean isChecked) {
                if (mSubTitleListView == null || mSubTitleAdapter == null) {
                    return;
                }

                mSubTitleListView.setClickable(isChecked);
                mSubTitleAdapter.setShowSelection(isChecked);
                // Config 504 switches subtitle display on or off. Switching it on reapplies either
                // the checked embedded index or the last downloaded online path.
                if (isChecked) {
                    // 选中了显示字幕
                    mAPlayer.setConfig(504, "1");
                    if (mSubTitleAdapter.isEmbeddedSubtitle(mSubTitleAdapter.getCheckedPosition())) {
                        mAPlayer.setConfig(506, "" + mSubTitleAdapter.getCheckedPosition());
                    } else {
                        // 选中了外挂字幕
                        if (!TextUtils.isEmpty(mSubtitleOnlinePath)) {
                            mAPlayer.setConfig(503, mSubtitleOnlinePath);
                        }
                    }
                } else {
                    // 未选中字幕  关闭字幕
                    mAPlayer.setConfig(504, "0");
                }
                mSubTitleAdapter.notifyDataSetChanged();
            }
        });
    }


    private boolean isDlnaCastingVisible() {
        return mDlnaCastingLayout != null && mDlnaCastingLayout.getVisibility() == View.VISIBLE;
    }


    private boolean isDlnaLayoutVisible() {
        return mDlnaDeviceLayout != null && mDlnaDeviceLayout.getVisibility() == View.VISIBLE;
    }


    private boolean isFirstBuffering() {
        return true;
    }


    /**
     * Mirrors the last state the player reported, set in onPlayStateChange.
     */
    private boolean isPlaying() {
        return isPlayingVideo;
    }


    private boolean isVideoInfoLayoutVisible() {
        return mVodInfoLayout != null && mVodInfoLayout.getVisibility() == View.VISIBLE;
    }


    private boolean isVideoSettingVisible() {
        return mVideoSettingLayout != null && mVideoSettingLayout.getVisibility() == View.VISIBLE;
    }


    /** 播放下一个视频，从0进度开始 */
    private boolean nextBtnOperation() {
        XLLogVod.i(TAG, "nextBtnOperation...mVideoShowNext : " + mVideoShowNext);
        // Advancing needs show-next enabled and the title, URL and token lists all longer than
        // mCurVideoIndex + 1; index 2 with lists of size 4 advances, while size 3 does not.
        // Returns whether an advance was started.
        boolean result = mVideoShowNext && mTitleList != null && mTitleList.size() > mCurVideoIndex + 1 && mVideoUrlList != null && mVideoUrlList.size() > mCurVideoIndex + 1
                && mTokenList != null && mTokenList.size() > mCurVideoIndex + 1;
        if (result) {
            mVodPlayerView.hideCenterProgressView(false);

            // While casting, only mCurVideoDlnaIndex moves; the local index stays, so
            // quitDlnaCasting shows the locally loaded episode's title.
            if (isDlnaCastingVisible()) {
                stopDLNA();
                mDlnaCastingLayout.showLoadingBar(true);

                mCurVideoDlnaIndex++;
                XLLogVod.i(TAG, "nextBtnOperation...mCurVideoIndex : " + mCurVideoIndex + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex
                        + " , total size : " + (mVideoUrlList == null ? -1 : mVideoUrlList.size()));
                // The next button stays enabled while the casting list has an entry after the new
                // index.
                mVodPlayerView.updateNextBtnImg(mDlnaUrlList.size() > mCurVideoDlnaIndex + 1);
                if (mTitleList.size() > mCurVideoDlnaIndex && mDlnaUrlList.size() > mCurVideoDlnaIndex) {
                    if (mVodPlayerView != null) {
                        mVodPlayerView.initTitle(mTitleList.get(mCurVideoDlnaIndex));
                        if (mVideoDurationList != null && mVideoDurationList.size() > mCurVideoDlnaIndex) {
                            mVideoDuration = new Long(mVideoDurationList.get(mCurVideoDlnaIndex)).intValue();
                        }
                    }
                    if (!isHDMICasting) {
                        mDlnaCastingLayout.updateCastingTips(false, DLNAUtil.formatDeviceName(getContext(), DLNAContainer.getInstance().getSelectedDevice()));
                        // DLNA waits 5000 ms after the stop command before playing the next URL;
                        // HDMI posts it immediately.
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, DLNA_NEXT_VIDEO_DELAY);
                    } else {
                        mDlnaCastingLayout.updateCastingTips(false, mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, 0);
                    }
                }
            } else {

                // Statistics for the finished episode are reported before the index moves on.
                VodUtil.getInstance().reportVideoDetailInfo(sn, isLan, file_type, download, file_size, file_duration, video_bitrate,
                        video_head_pull_time, first_screen_buffer_time, mFirstBufferTime, average_buffer_time, seek_count, buffer_count,
                        download_speed != null ? download_speed.toString() : "", NetHelper.isWifi(mActivity.getApplicationContext()),
                        video_ratio);

                mCurVideoIndex++;
                XLLogVod.i(TAG, "nextBtnOperation...mCurVideoIndex : " + mCurVideoIndex + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex
                        + " , total size : " + (mVideoUrlList == null ? -1 : mVideoUrlList.size()));

                mTitle = mTitleList.get(mCurVideoIndex);
                mVideo = mVideoUrlList.get(mCurVideoIndex);

                // May replace mVideo with a download task's play URL.
                transRealVideoUrl();

                /** dlna */
                mDlnaUrl = mDlnaUrlList.get(mCurVideoIndex);
                mToken = mTokenList.get(mCurVideoIndex);

                // 恢复实例数据
                mCurPosition = 0;
                mCurPlayerSeekPosition = 0;
                hasShownNextVideoTip = false;
                mIsDone = true;

                mVodPlayerView.updateNextBtnImg(mVideoUrlList.size() > mCurVideoIndex + 1);

                startPlayVideo(mTitle, mVideo, 0);

                mVodPlayerView.showControlBar();
            }
        }
        return result;
    }


    /**
     * Replaces any earlier subtitle receiver with one that applies mSubtitleOnlinePath when the
     * platform download manager reports the matching id. A stored id of 0 never matches.
     */
    private void onlineSubtitleDownloadComplete(final int position) {
        if (position >= 0) {
            if (mActivity != null && mSubtitleBroadcastReceiver != null) {
                mActivity.unregisterReceiver(mSubtitleBroadcastReceiver);
            }

            mSubtitleBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    XLLogVod.v(TAG, "onlineSubtitleDownloadComplete() onReceive id : " + id + " , mSubtitleOnlineTaskID : " + mSubtitleOnlineTaskID);
                    if (mSubtitleOnlineTaskID != 0 && id == mSubtitleOnlineTaskID) {
                        updateSubtitleOnline(position, mSubtitleOnlinePath);
                    }
                }
            };

            if (mActivity != null) {
                mActivity.registerReceiver(mSubtitleBroadcastReceiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }


    /**
     * Pauses remote playback; state 2 and the play image follow only on success.
     */
    private synchronized void pauseDLNA() {
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
            HDMICastingUtil.getInstance(mActivity).pause(new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLogVod.d(TAG, "mDlnaController.pauseDLNA....code : " + code + " , msg : " + msg);
                    if (code != 0) {
                        hdmiFailTips();
                    } else {
                        isDlnaOrHDMIPlayingState = 2;
                        mVodPlayerView.updatePlayBtnImg(true);
                    }
                }
            });
        } else {
            if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null) {
                if (!mCachedThreadPool.isShutdown()) {
                    mCachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            final boolean isSuccess = mDlnaController.pause(DLNAContainer.getInstance().getSelectedDevice());
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XLLogVod.d(TAG, "mDlnaController.pauseDLNA....isSuccess : " + isSuccess);
                                    if (isSuccess) {
                                        isDlnaOrHDMIPlayingState = 2;
                                        mVodPlayerView.updatePlayBtnImg(true);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }


    /** pausePlayer是仅仅发起命令 */
    private boolean pausePlayer() {
        // Updates the button image first, then pauses only if a player exists and is playing.
        // Returns whether the pause was issued.
        XLLogVod.i(TAG, "func pausePlayer");
        boolean result = false;
        try {
            mVodPlayerView.updatePlayBtnImg(true);

            if (mAPlayer == null || !isPlaying()) {
                return false;
            }
            mAPlayer.pause();
            result = true;
        } catch (Exception e) {
            XLLogVod.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }


    private void playBtnOperation() {
        XLLogVod.i(TAG, "mPlayerPlayBtn onClick....");
        clickPlayBtn();
    }




    private synchronized void playDLNA(boolean isHDMI, String dlnaUrl) {
        // Signed URLs get &casttype=0 appended for the DLNA path; empty URLs and URLs without
        // ?sign= pass through unchanged. The HDMI path instead sends the original URL encoded by
        // ConvertUtil.
        String realDlnaUrl = dlnaUrl + (TextUtils.isEmpty(dlnaUrl) || !dlnaUrl.contains("?sign=")
                ? "" : "&casttype=0");
        XLLogVod.d(TAG, "playDLNA()....isHDMI : " + isHDMI + " , realDlnaUrl : " + realDlnaUrl);
        // Records the mode, so later polling, seek, volume and stop calls take the HDMI or the
        // DLNA route.
        isHDMICasting = isHDMI;

        // 隐藏中间的状态提示view
        mVodPlayerView.hideCenterProgressView(true);

        // Refreshes the remote volume baseline before playing.
        getDLNAVoice();
        if(isHDMI) {
            HDMICastingUtil.getInstance(mActivity)
                    .setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
            HDMICastingUtil.getInstance(mActivity).start(ConvertUtil.toDlnaURLEncoded(dlnaUrl), new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int result, String detail) {
                    XLLogVod.d(TAG,
                            "mDlnaController.play....code : " + result + " , msg : " + detail +
                                    " , toDlnaURLEncoded dlnaUrl : " + ConvertUtil.toDlnaURLEncoded(dlnaUrl));
                    if(result == 0) {
                        isDlnaJustStart = true;
                        isDlnaOrHDMIPlayingState = 1;
                        mCurDlnaPlayPos = 0;
                        mVodPlayerView.updateSecondProgress(mCurDlnaPlayPos); // 刷新缓冲时间
                        if (!hasRecordHDMIAction) {
                            VodUtil.getInstance().reportVideoCasting(false);
                            hasRecordHDMIAction = true;
                        }
                        // 隐藏加载动画
                        mDlnaCastingLayout.showLoadingBar(false);
                        // 展示HDMI投屏界面
                        mDlnaCastingLayout.updateCastingTips(true, mActivity
                                .getResources().getString(R.string.vod_hdmi_casting_text));
                        // 更新控制栏播放按钮图标
                        mVodPlayerView.updatePlayBtnImg(false);
                    } else {
                        hdmiFailTips();
                    }
                }
            });
        } else {
            XLLogVod.d(TAG, "playDLNA isLan : " + (mAppDataListener != null ? mAppDataListener.isLan() : null));
            // Outside the LAN, DLNA casting is refused with a center tip.
            if (mAppDataListener != null && !mAppDataListener.isLan()) {
                mVodPlayerView.showCenterTipsWithText(mActivity.getResources().getString(R.string.vod_dlna_not_support));
                return;

            } else if (mDlnaController != null
                    && DLNAContainer.getInstance().getSelectedDevice() != null
                    && !mCachedThreadPool.isShutdown()) {
                // Arms the 5000 ms overtime message; the UI callback cancels it once the play call
                // returns.
                mUIHandler.removeCallbacks(mDlnaCastLoadingRunnable);
                mUIHandler.postDelayed(mDlnaCastLoadingRunnable, DLNA_CAST_LOADING_DELAY);
                mCachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isSuccess = mDlnaController.play(
                                DLNAContainer.getInstance().getSelectedDevice(), realDlnaUrl);
                        // On success, the state flags are set on the pool thread before the UI
                        // update runs.
                        if (isSuccess) {
                            isDlnaJustStart = true;
                            isDlnaOrHDMIPlayingState = 1;
                            mVodPlayerView.updateSecondProgress(0); // 刷新缓冲时间
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XLLogVod.d(TAG, "mDlnaController.play....isSuccess : " + isSuccess
                                        + " , realDlnaUrl : " + realDlnaUrl);
                                mUIHandler.removeCallbacks(mDlnaCastLoadingRunnable);
                                UPnPStatus initStatus = mDlnaController != null ? mDlnaController.getDlnaInitStatus() : null;
                                UPnPStatus playStatus = mDlnaController != null ? mDlnaController.getDlnaPlayStatus() : null;
                                // Absent statuses default to codes -1 and -2. A failure report
                                // sends the init code unless it is 200, and the play code
                                // otherwise.
                                int initCode = initStatus != null ? initStatus.getCode() : -1;
                                int playCode = playStatus != null ? playStatus.getCode() : -2;
                                String initDes = initStatus != null ? initStatus.getDescription() : "null";
                                String playDes = playStatus != null ? playStatus.getDescription() : "null";
                                XLLogVod.v(TAG, "mDlnaController.initStatus....code : " + initCode + " , description : " + initDes);
                                XLLogVod.v(TAG, "mDlnaController.playStatus....code : " + playCode + " , description : " + playDes);
                                if (isSuccess) {
                                    if (!hasRecordDlnaAction) {
                                        VodUtil.getInstance().reportVideoCasting(true);
                                        hasRecordDlnaAction = true;
                                    }
                                    // 隐藏加载动画
                                    mDlnaCastingLayout.showLoadingBar(false);
                                    // 展示DLNA投屏界面
                                    if (DLNAContainer.getInstance().getSelectedDevice() != null) {
                                        mDlnaCastingLayout.updateCastingTips(true, DLNAUtil.formatDeviceName(
                                                getContext(), DLNAContainer.getInstance().getSelectedDevice()));
                                    }
                                    // 处理进度时间
                                    if (mVideoDuration > 0) {
                                        mCurDlnaPlayPos = 0;
                                        mVodPlayerView.mediaPlayerPrepared(mCurDlnaPlayPos, mVideoDuration);
                                    }
                                    // 更新控制栏播放按钮图标
                                    mVodPlayerView.updatePlayBtnImg(false);

                                    // 上报投屏成功日志
                                    if (mSeriesVideoDataListener != null && DLNAContainer.getInstance().getSelectedDevice() != null) {
                                        VodUtil.getInstance().reportDlnaResult(DLNAContainer.getInstance().getSelectedDevice().getManufacture(),
                                                mSeriesVideoDataListener.getFileType(mCurVideoDlnaIndex), 200);
                                    }
                                } else {
                                    String errorMsg = DLNAUtil.getDlnaPlayErrorMsgByCode(getContext(), initCode, playCode);
                                    mDlnaCastingLayout.showFailorErrorIcon(true);
                                    mDlnaCastingLayout.showCastingError(
                                            String.format(Locale.getDefault(), mActivity.getResources().getString(R.string.vod_dlna_casting_fail_tips_result), errorMsg));
                                    // 上报投屏失败日志
                                    if (mSeriesVideoDataListener != null && DLNAContainer.getInstance().getSelectedDevice() != null) {
                                        VodUtil.getInstance().reportDlnaResult(DLNAContainer.getInstance().getSelectedDevice().getManufacture(),
                                                mSeriesVideoDataListener.getFileType(mCurVideoDlnaIndex), initCode != 200 ? initCode : playCode);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }


    private void playNext() {
        XLLogVod.i(TAG, "func playNext");
    }


    private void playNextByUser() {

    }


    private void playPre() {

    }


    private void playPreByUser() {

    }


    private void playRetry() {
        XLLogVod.d(TAG, "func playRetry");
    }



    // 停止投屏并展示视频
    private void quitDlnaCasting(boolean isNeedStop) {
        // Switches back to the local view: hides the casting panel, restores the player's
        // duration, buffer bar, next button and title, and optionally stops the remote.
        setDlnaCastingVisibility(false);
        mVodPlayerView.updatePlayBtnImg(true);
        mVodPlayerView.showDlnaBtn(true); // 展示投屏按钮
        mVodPlayerView.hideControlBar(false);

        if (mAPlayer != null) {
            mVideoDuration = mAPlayer.getDuration();
        }
        if (mVideoDuration > 0) {
            mVodPlayerView.mediaPlayerPrepared(mCurPosition, mVideoDuration);
        }
        mVodPlayerView.updateSecondProgress(mCurBufferPos);
        mVodPlayerView.updateNextBtnImg(mVideoUrlList != null && mVideoUrlList.size() > mCurVideoIndex + 1);
        if (mVodPlayerView != null) {
            mVodPlayerView.initTitle(mTitle);
        }

        if (isNeedStop) {
            stopDLNA();
        }
    }


    /**
     * Forwards a player milestone with the current timestamp to the download task when one exists.
     */
    private void recordDownloadTaskEvent(DownloadTask.PlayerEvent playerEvent) {
        if (mDownloadTask != null) {
            XLLogVod.d(TAG, "recordDownloadTaskEvent : " + playerEvent.name());
            mDownloadTask.notifyPlayerEvent(playerEvent, System.currentTimeMillis());
        }
    }


    // 使用给定的SurfaceView重新创建播放器
    private void recreatePlayer(SurfaceView surfaceView) {
        // Creates a player on the given surface; a null surface leaves mAPlayer as it is.
        XLLogVod.d(TAG, "recreatePlayer...surfaceView != null : " + (surfaceView != null));
        if (surfaceView != null) {
            mAPlayer = new APlayerAndroid();
            mAPlayer.openLog(mAppDataListener != null && mAppDataListener.isDeveloperVersion() ? true : false);
            // Config 8 and 209 are set to "1" for every player.
            mAPlayer.setConfig(8, "1");
            mAPlayer.setConfig(209, "1");
            // URLs starting with http get network settings. Multi-source mode uses config 1111 and
            // a buffer level of 100 in config 1002, while single-source uses 1109 and 250; config
            // 1005 is set to 60 in both cases. Developer builds show which mode is active.
            if (mVideo != null && mVideo.toLowerCase().startsWith("http")) {
                // 开发版显示设置信息
                if (mVodPlayerView != null && mAppDataListener != null && mAppDataListener.isDeveloperVersion()) {
                    mVodPlayerView.setPlayerStateText(isDownloadTaskSwitchOn ?
                            mActivity.getResources().getString(R.string.vod_develop_tips_multi_source) :
                            mActivity.getResources().getString(R.string.vod_develop_tips_single_source));
                }
                // 判断是多源还是单源
                if (isDownloadTaskSwitchOn) {
                    mAPlayer.setConfig(1111, "1");
                    XLLogVod.i(TAG, "HTTP_USER_MULSAHTTP : 1");
                } else {
                    mAPlayer.setConfig(1109, "1");
                    XLLogVod.i(TAG, "HTTP_USER_AHTTP : 1");
                }

                if(isDownloadTaskSwitchOn) {
                    XLLogVod.i(TAG, "NET_BUFFER_LEAVE : 100");
                    mAPlayer.setConfig(1002, "100");
                } else {
                    XLLogVod.i(TAG, "NET_BUFFER_LEAVE : 250");
                    mAPlayer.setConfig(1002, "250");
                }

                XLLogVod.i(TAG, "NET_BUFFER_READ_TIME : 60");
                mAPlayer.setConfig(1005, "60");
            }
            // The surface and the listeners are attached before any open call.
            mAPlayer.setView(surfaceView);
            initPlayerListener();
        }
    }


    // 刷新DLNA设备
    private void refresh() {
        // Notifies the adapter and, when the panel is visible, replaces the searching views with
        // the list. With no devices nothing changes, and a pending no-device timer is left to
        // fire.
        int deviceCount = mDeviceAdapter != null ? mDeviceAdapter.getCount() : -1;
        XLLogVod.i(TAG, "refresh() deviceCount : " + deviceCount);
        if (deviceCount > 0) {
            if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyDataSetChanged();
            }
            if (isDlnaLayoutVisible()) {
                mUIHandler.removeCallbacks(mDlnaNoDeviceRunnable);
                mDlnaSearchingLayout.setVisibility(View.GONE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Registers a connectivity receiver. On each change, isLanPre keeps the previous LAN state,
     * and a change in LAN status triggers a statistics report. onPause unregisters it.
     */
    private void registerNetChange() {
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            netWorkStateReceiver.setListener(new NetWorkStateReceiver.NetChangeListener() {
                @Override
                public void updateIsLan() {
                    if (mAppDataListener != null) {
                        isLanPre = isLan;
                        if (isLan != mAppDataListener.isLan()) {
                            isLan = mAppDataListener.isLan();
                            VodUtil.getInstance().reportVideoDetailInfo(sn, isLan, file_type, download,
                                    file_size, file_duration, video_bitrate,
                                    video_head_pull_time, first_screen_buffer_time,
                                    mFirstBufferTime, average_buffer_time, seek_count,
                                    buffer_count,
                                    download_speed != null ? download_speed.toString() : "",
                                    NetHelper.isWifi(mActivity.getApplicationContext()), video_ratio);
                        }
                    }
                }
            });
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (mActivity != null) {
            mActivity.registerReceiver(netWorkStateReceiver, intentFilter);
        }
    }


    private void releaseSurfaceView() {
        XLLogVod.d(TAG, "func releaseSurfaceView enter");
        mVodPlayerView.removeSurfaceView();
    }


    // 重置播放器的seek状态
    private void resetPlayer() {
        if (mAPlayer != null) {
            XLLogVod.d(TAG, "func resetPlayer");
            try {
                isSeeking = false;
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Clears the known devices and restarts the DLNA service, so discovery begins from scratch.
     */
    private void restartDLNAService() {
        XLLogVod.i(TAG, "restartDLNAService......");
        DLNAContainer.getInstance().clear();
        DLNAUtil.stopDLNAService(mActivity.getApplicationContext());
        DLNAUtil.startDLNAService(mActivity.getApplicationContext());
    }


    /**
     * Restarts the current video from 0 when a network is available, otherwise shows the
     * no-network toast.
     */
    private void retryPlayVideo() {
        XLLogVod.i(TAG, "retryPlayVideo mCurPosition : " + mCurPosition + " , mTitle : " + mTitle + " , mVideo : " + mVideo);
        if (NetHelper.isNetworkAvailable(getActivity().getApplicationContext())) {
            if (!TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mVideo)) {
                startPlayVideo(mTitle, mVideo, 0);
            }
        } else {
            ToastUtil.getIntance().toast(getString(R.string.vod_bt_task_toast_no_network));
        }
    }


    /**
     * Stores the DLNA-or-HDMI flag, the shown title, the casting URL and the duration through the
     * app listener.
     */
    private void saveVideoCastingState() {
        if (mAppDataListener != null) {
            String castingTitle = mVodPlayerView != null ? mVodPlayerView.getTitleText() : "";
            XLLogVod.i(TAG, "saveVideoCastingState isCastingDlna : " + !isHDMICasting
                    + " , castingTitle : " + castingTitle
                    + " , castingUrl : " + mDlnaUrl
                    + " , castingDuration : " + mVideoDuration
                    + " , isCastingOnly : " + isCastingOnly);
            mAppDataListener.saveDlnaOrHdmiState(!isHDMICasting
                    , castingTitle, mDlnaUrl, mVideoDuration);
        }
    }


    /**
     * Rebuilds the device list: copies the discovered devices, drops them all outside the LAN, and
     * adds or removes the placeholder HDMI device at the top according to the current HDMI
     * connection.
     */
    private void updateCastingList() {
        mHasHDMIConnected = VodUtil.getInstance().isHDMIStatusConnected(mAppDataListener != null ? mAppDataListener.getApplication() : null);
        boolean isLan = mAppDataListener != null && mAppDataListener.isLan();
        XLLogVod.v(TAG, "updateCastingList.....mHasHDMIConnected : " + mHasHDMIConnected + " , isLan : " + isLan);
        dlnaDeviceFilter();
        if (!isLan) {
            XLLogVod.d(TAG, "updateCastingList.....devices.clear()");
            mDevices.clear();
        }
        if (mHasHDMIConnected) {
            if (mFakeHDMIDevice == null) {
                mFakeHDMIDevice = new Device();
            }
            // The same placeholder instance is reused, so contains and remove find it on later
            // refreshes.
            if (mFakeHDMIDevice != null && !mDevices.contains(mFakeHDMIDevice)) {
                mDevices.add(0, mFakeHDMIDevice);
            }
        } else if (mFakeHDMIDevice != null && mDevices.contains(mFakeHDMIDevice)) {
            mDevices.remove(mFakeHDMIDevice);
        }
        mDeviceNum = mDevices != null ? mDevices.size() : 0;
        XLLogVod.v(TAG, "updateCastingList() mDevices size : " + mDeviceNum);
        refresh();
    }


    private void setController(IController controller) {
        mDlnaController = controller;
    }


    /**
     * Returns true only when play was issued on an existing player.
     */
    private boolean startPlayer(String fref) {
        boolean result = false;
        XLLogVod.d(TAG, "func startPlayer.....fref : " + fref + " , isPaused : " + isPaused);
        // Does nothing while the fragment is paused; onResume clears the flag before resuming.
        if (!isPaused) {
            // After completion, play means reopening the current video from 0.
            if (mIsDone && !isDlnaCastingVisible()) {
                mCurPlayerSeekPosition = 0;
                startPlayVideo(mTitle, mVideo, 0);
            } else if (mAPlayer != null) {
                try {
                    mVodPlayerView.hideCenterProgressView(true);
                    mVodPlayerView.updatePlayBtnImg(false);
                    mAPlayer.play();
                    isBuffering = false;
                    result = true;
                } catch (Exception e) {
                    XLLogVod.d(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Local seek. Clamps the target to 0..duration-2000, so a duration of 600,000 with a target of
     * 599,500 gives 598,000, and a negative target gives 0. It stamps the seek buffer timer,
     * counts the seek and shows the loader.
     */
    private boolean seekToPlayer(int msec) {
        boolean result = false;
        if (!isDlnaCastingVisible() && mAPlayer != null) {
            try {
                int videoDuration = mAPlayer.getDuration();
                if (msec > (videoDuration - 2000)) {
                    msec = videoDuration - 2000;
                }
                if (msec < 0) {
                    msec = 0;
                }
                mSeekBufferTime = System.currentTimeMillis();
                mSeekBufferRecordDone = false;
                mCurPlayerSeekPosition = msec;
                mAPlayer.setPosition(msec);
                seek_count++;
                XLLogVod.i(TAG, "seekToPlayer msec : " + msec);
                XLLogVod.d(TAG, "func seekToPlayer updateVideoSeekBarThumb msec : " + msec);
                formatSeekTimeToShow(msec, videoDuration);
                mVodPlayerView.showCircleLoading(0);
                result = true;
                // A seek while paused also resumes playback. isSeeking must be false first,
                // because clickPlayBtn ignores presses during a seek.
                if (!isPlaying()) {
                    isSeeking = false;
                    XLLogVod.i(TAG, "clickPlayBtn seekToPlayer");
                    clickPlayBtn();
                }
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Restarts the broadcast chain: it clears pending posts, sends one broadcast now, then runs
     * again every 5000 ms. stopVideoPositionBroadcastTask clears every callback on
     * mVideoPositionHandler, including delayed starts and the post-seek broadcast.
     */
    private void startVideoPositionBroadcastTask() {
        stopVideoPositionBroadcastTask();
        if (mVideoPositionHandler != null) {
            mVideoPositionHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendVideoPositionBroadcast();
                    mVideoPositionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startVideoPositionBroadcastTask();
                        }
                    }, VIDEO_POSITION_TASK_DURATION);
                }
            });
        }
    }


    private void stopVideoPositionBroadcastTask() {
        if (mVideoPositionHandler != null) {
            mVideoPositionHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Sends a local broadcast with the configured action, carrying the token when present, the
     * duration unless it is -1, and the position. Nothing is sent without an action or a player.
     */
    private void sendVideoPositionBroadcast() {
        if (!TextUtils.isEmpty(mVideoPositionAction) && mAPlayer != null) {
            long duration = mAPlayer.getDuration();
            long position = mAPlayer.getPosition();
            Intent intent = new Intent(mVideoPositionAction);
            Bundle bundle = new Bundle();
            if (mToken != null) {
                bundle.putSerializable("token", mToken);
            }
            if (duration != -1) {
                bundle.putLong("videoDuration", duration);
            }
            bundle.putLong("videoPosition", position);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mActivity.getApplication()).sendBroadcast(intent);
        }
    }


    private void singleTap() {
        XLLogVod.i(TAG, "singleTap....");
        // Taps are ignored while the user guide is showing.
        if (!VodUtil.getInstance().isUserGuideShowing()) {
            if (isDlnaLayoutVisible()) {
                hideDlnaLayout();
            } else if (isVideoSettingVisible()) {
                switchVideoSettingOperation();
            } else if (mVodPlayerView != null) {
                mVodPlayerView.switchControlBarVisibleAutoHide();
            }
        }
    }


    /**
     * Closes and destroys the player under the fragment lock and nulls it, so the next open must
     * build a new player.
     */
    private void stopPlayer() {
        XLLogVod.i(TAG, "func stopPlayer");
        try {
            mVodPlayerView.updatePlayBtnImg(true);
            synchronized (this) {
                if (mAPlayer != null) {
                    mAPlayer.close();
                    mAPlayer.destroy();
                    mAPlayer = null;
                }
            }
        } catch (Exception e) {
            XLLogVod.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }


    private void setDlnaCastingVisibility(boolean visible) {
        if (mDlnaCastingLayout != null) {
            mDlnaCastingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Casting-only mode: the fragment shows the casting panel for an existing remote session
     * instead of playing locally.
     */
    public static CustomVideoPlayerFragment showCastingOnly(boolean castingOnly, boolean isDlna, String title, String url, int duration) {
        CustomVideoPlayerFragment customVideoPlayerFragment = new CustomVideoPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("video_casting_only_key", castingOnly);
        bundle.putBoolean("video_casting_dlna_key", isDlna);
        bundle.putString("video_casting_title_key", title);
        bundle.putString("video_casting_url_key", url);
        bundle.putInt("video_casting_duration_key", duration);
        customVideoPlayerFragment.setArguments(bundle);
        return customVideoPlayerFragment;
    }


    /**
     * Toggles the settings panel with slide animations; it does not open while the device panel is
     * visible.
     */
    private void switchVideoSettingOperation() {
        if (isVideoSettingVisible()) {
            mVideoSettingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_out));
            mVideoSettingLayout.setVisibility(View.GONE);
        } else if (!isDlnaLayoutVisible()) {
            mVideoSettingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_in));
            mVideoSettingLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Points config 503 at the subtitle file. Here 0 means success, unlike the embedded switch,
     * which treats 1 as success; on success the checkmark moves to the chosen position.
     */
    private void updateSubtitleOnline(int position, String localPath) {
        if (position >= 0 && mAPlayer != null && mSubTitleAdapter != null) {
            // 503: SUBTITLE_FILE_NAME
            int setResult = mAPlayer.setConfig(503, localPath);
            XLLogVod.d(TAG, "updateSubtitleOnline() SUBTITLE_FILE_NAME setResult : " + setResult + " , localPath : " + localPath);
            if (setResult != 0) {
                mVodPlayerView.showLeftCornerTips(true, getString(R.string.vod_setting_subtitle_fail));
                XLLogVod.v(TAG, "updateSubtitleOnline fail!");
            } else {
                mSubTitleAdapter.setCheckedPosition(position);
                mSubTitleAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(localPath)) {
                    XLLogVod.v(TAG, "updateSubtitleOnline success!");
                }
            }
        }
    }


    /**
     * Shows the error text when neither subtitle source has entries, and the list otherwise.
     */
    private void updateSubtitleLayout() {
        if (mEmbeddedSubtitleSize <= 0 && mOnlineSubtitleSize <= 0) {
            mSubTitleListView.setVisibility(View.GONE);
            mSubTitleErrorView.setVisibility(View.VISIBLE);
        } else {
            mSubTitleListView.setVisibility(View.VISIBLE);
            mSubTitleErrorView.setVisibility(View.GONE);
        }
    }


    /**
     * Flags local file: URLs. For remote URLs outside the LAN with multi-source on, it replaces
     * mVideo with a download task's play URL.
     */
    private void transRealVideoUrl() {
        download = mVideo != null && mVideo.startsWith("file:");
        if (isDownloadTaskSwitchOn &&
                !TextUtils.isEmpty(mVideo) &&
                !mVideo.startsWith("file:") &&
                mAppDataListener != null && !mAppDataListener.isLan()) {
            clearDownloadTask();
            XLLogVod.v(TAG, "DownloadTask start...mVideo : " + mVideo +" , mDownloadSaveFolder : " + mDownloadSaveFolder + " , mCurVideoIndex : " + mCurVideoIndex + " , isDownloadTaskSwitchOn : " + isDownloadTaskSwitchOn);
            String md5 = FileUtil.getMD5(mVideo);
            mDownloadTask = new DownloadTask(mActivity.getApplicationContext(), mDownloadSaveFolder, ConvertUtil.toDlnaURLEncoded(mVideo), md5);
            if (mSeriesVideoDataListener != null && !TextUtils.isEmpty(mSeriesVideoDataListener.getFileSize(mCurVideoIndex))) {
                try {
                    // The listener's size is multiplied by 1024 before the file is pre-created, so
                    // "2048" becomes 2,097,152. An unparseable number, a failed pre-creation or an
                    // absent size turns multi-source off; a failed start keeps the original URL.
                    long fileSize = Long.parseLong(mSeriesVideoDataListener.getFileSize(mCurVideoIndex)) * 1024;
                    boolean createSuccess = mDownloadTask.preCreateVideoFile(mDownloadSaveFolder, md5, fileSize);
                    boolean startSuccess = false;
                    if (createSuccess) {
                        startSuccess = mDownloadTask.start();
                        if (startSuccess) {
                            mVideo = mDownloadTask.getPlayUrl();
                        }
                    } else {
                        isDownloadTaskSwitchOn = false;
                    }
                    XLLogVod.d(TAG, "DownloadTask transRealVideoUrl...createSuccess : " + createSuccess + " , startSuccess : " + startSuccess + " , mVideo : " + mVideo + " , fileSize : " + fileSize + " , isDownloadTaskSwitchOn : " + isDownloadTaskSwitchOn);
                } catch (NumberFormatException e) {
                    isDownloadTaskSwitchOn = false;
                }
            } else {
                isDownloadTaskSwitchOn = false;
            }
        }
    }


    /**
     * Stops remote playback; state 3 follows only on success.
     */
    private synchronized void stopDLNA() {
        XLLogVod.v(TAG, "stopDLNA()....mHasHDMIConnected : " + mHasHDMIConnected + " , isHDMICasting : " + isHDMICasting);
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
            HDMICastingUtil.getInstance(mActivity).stop(new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLogVod.d(TAG, "mDlnaController.stopDLNA....code : " + code + " , msg : " + msg);
                    if (code == 0) {
                        isDlnaOrHDMIPlayingState = 3;
                    } else {
                        hdmiFailTips();
                    }
                }
            });
        } else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean isSuccess = mDlnaController.stop(DLNAContainer.getInstance().getSelectedDevice());
                    if (isSuccess) {
                        isDlnaOrHDMIPlayingState = 3;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XLLogVod.d(TAG, "mDlnaController.stopDLNA....isSuccess : " + isSuccess);
                        }
                    });
                }
            });
        }
    }



    /**
     * HDMI seeks take whole seconds (target / 1000, so 90,500 ms becomes 90) and are skipped
     * outside 0..mVideoDuration; when isPlaying is false, goonDLNA is called first. DLNA seeks
     * send the target formatted as a time string.
     */
    private synchronized void seekDLNA(final int targetPosition, boolean isPlaying) {
        XLLogVod.d(TAG, "seekDLNA....targetPosition : " + targetPosition + " , mVideoDuration : " + mVideoDuration + " , isPlaying : " + isPlaying);
        if (isHDMICasting) {
            if (targetPosition >= 0 && targetPosition <= mVideoDuration) {
                if (!isPlaying) {
                    goonDLNA();
                }
                HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
                HDMICastingUtil.getInstance(mActivity).seek(targetPosition / 1000, new HDMICastingUtil.HDMICallBack() {
                    @Override
                    public void onGetOperation(int code, String msg) {
                        XLLogVod.d(TAG, "mDlnaController.seekDLNA....code : " + code + " , msg : " + msg);
                        if (code == 0) {
                            mVodPlayerView.updatePlayBtnImg(false);
                            isDlnaOrHDMIPlayingState = 1;
                        } else {
                            hdmiFailTips();
                        }
                    }
                });
            }
        } else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean isSuccess = mDlnaController.seek(DLNAContainer.getInstance().getSelectedDevice(), VodUtil.formatTime(getContext(), targetPosition));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XLLogVod.d(TAG, "mDlnaController.seekDLNA....isSuccess : " + isSuccess + " , targetPosition : " + targetPosition);
                            if (isSuccess) {
                                mVodPlayerView.updatePlayBtnImg(false);
                                isDlnaOrHDMIPlayingState = 1;
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Applies a signed delta to the cached remote volume and clamps the result to 0..100, so 70 +
     * 40 becomes 100. The cache updates only when the device accepts the new volume.
     */
    private synchronized void setDLNAVoice(final int targetVoice) {
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
            int currentVoice = mCurHDMIAudioVoice + targetVoice;
            if (currentVoice < 0) {
                currentVoice = 0;
            } else if (currentVoice > 100) {
                currentVoice = 100;
            }
            final int finalTargetVoice = currentVoice;
            XLLogVod.i(TAG, "mDlnaController.setDLNAVoice... mCurHDMIAudioVoice : " + mCurHDMIAudioVoice + " , deltaVoice : " + targetVoice +
                    " , targetVoice : " + finalTargetVoice);
            HDMICastingUtil.getInstance(mActivity).setVolume(finalTargetVoice, new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLogVod.d(TAG, "mDlnaController.setDLNAVoice...setVolume code : " + code + " , msg : " + msg);
                    if (code == 0) {
                        mCurHDMIAudioVoice = finalTargetVoice;
                    }
                }
            });
        } else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null && !mCachedThreadPool.isShutdown()) {
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int currentVoice = mCurDlnaAudioVoice + targetVoice;
                    if (currentVoice < 0) {
                        currentVoice = 0;
                    } else if (currentVoice > 100) {
                        currentVoice = 100;
                    }
                    final boolean isSuccess = mDlnaController.setVoice(DLNAContainer.getInstance().getSelectedDevice(), currentVoice);
                    XLLogVod.d(TAG, "mDlnaController.setDLNAVoice....mCurDlnaAudioVoice : " + mCurDlnaAudioVoice + " , deltaVoice : " + targetVoice +
                            " , targetVoice : " + currentVoice + " , setVoice isSuccess : " + isSuccess);
                    if (isSuccess) {
                        mCurDlnaAudioVoice = currentVoice;
                    }
                }
            });
        }
    }


    /**
     * 快进或快退10秒（电视）
     */
    private void seekVideoByTV(boolean forward) {
        // Remote-key seek of 10,000 ms. Forward is capped at the duration and backward at 0, so
        // seeking back from 5,000 gives 0 while mNewPosition keeps -5,000.
        XLLogVod.i(TAG, "seekVideoByTV isForward : " + forward);
        mCurPosition = -1;
        mDuration = -1;
        isSeeking = true;
        if (mAPlayer != null) {
            try {
                mCurPosition = mAPlayer.getPosition();
                mDuration = mAPlayer.getDuration();
                if (forward) {
                    mNewPosition = mCurPosition + SEEK_DEFAULT_SECONDS;
                    mCurPosition = Math.min(mNewPosition, mDuration);
                } else {
                    mNewPosition = mCurPosition - SEEK_DEFAULT_SECONDS;
                    mCurPosition = Math.max(mNewPosition, 0);
                }
                XLLogVod.i(TAG, "seekVideoByTV mNewPosition : " + mNewPosition + " , mCurPosition : " + mCurPosition);
                formatSeekTimeToShow(mCurPosition, mDuration);
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Commits only when both values were read from the player.
        if (mCurPosition != -1 && mDuration != -1) {
            seekToPlayer(mCurPosition);
            mUIHandler.sendEmptyMessage(HANDLE_MSG_SEEK_COMPLETE);
        }
    }


    public void setVideoPlay(IVideoPlay videoPlay) {
        this.mVideoPlay = videoPlay;
    }


    /**
     * Pause flag that startPlayer reads; the lifecycle methods set it.
     */
    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
        XLLogVod.w(TAG, "setIsPaused isPaused : " + isPaused);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for resources, threads and finishing; most methods here assume it is set.
        mActivity = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLLogVod.i(TAG, "EnterPlayer onCreate");

        // The network type and the app listener are read before DLNA setup, because initDlna logs
        // through the listener.
        isMobileNetwork = NetHelper.isMobileNet(mActivity);

        mAppDataListener = VodManager.getInstance().getAppDataListener();

        // Pool for blocking DLNA calls. onDestroyView shuts it down, after which the DLNA methods
        // that check isShutdown skip their work.
        mCachedThreadPool = Executors.newCachedThreadPool();

        if (isDownloadTaskSwitchOn) {
            initDownloadLib();
        }

        initDlna();

        if (mActivity != null) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Casting-only arguments restore a remote session. Otherwise the static lists
                // supply the first episode, and the arguments supply show-next, the resume
                // position, the broadcast action and the network check.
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
                        mVideoDuration = new Long(mVideoDurationList.get(0)).intValue();
                    }
                    if (mVideoUrlList != null && mVideoUrlList.size() > 0) {
                        mVideo = mVideoUrlList.get(0);
                        transRealVideoUrl();
                    }

                    // Resume position in milliseconds, used by initData and onOpenComplete.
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

        // Both handlers are created here on the main thread. mUIHandler routes messages to
        // mTaskOperateMessageListener, and mVideoPositionHandler runs the broadcast posts.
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

        // Progress ticks start once the views exist: the first runs at once, and each later one
        // runs 1 s after the previous run finishes.
        if (mUpdateScheduler != null && !mUpdateScheduler.isShutdown()) {
            mUpdateScheduler.scheduleWithFixedDelay(mUpdateRunnable, 0, 1, TimeUnit.SECONDS);
        }

        initDlnaView();

        XLLogVod.d(TAG, "onViewCreated isCastingOnly : " + isCastingOnly
                + " , isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState
                + " , isCastingDlna : " + isCastingDlna + " , castingTitle : " + mTitle
                + " , castingUrl : " + mDlnaUrl + " , castingDuration : " + mVideoDuration
                + " , mCurSelectedDevice : " + mCurSelectedDevice);
        // Casting-only: local playback is skipped, the panel shows the saved device or the HDMI
        // text, and one position poll seeds the bar.
        if (isCastingOnly) {
            if (mVodPlayerView != null) {
                mVodPlayerView.hideFirstLoading();
                mVodPlayerView.initTitle(mTitle);
                mVodPlayerView.mediaPlayerPrepared(0, mVideoDuration);
                mVodPlayerView.updatePlayBtnImg(isDlnaOrHDMIPlayingState != 1);
            }
            mDlnaCastingLayout.setVisibility(View.VISIBLE);
            isHDMICasting = !isCastingDlna;
            mDlnaCastingLayout.showLoadingBar(false);
            if (isCastingDlna) {
                if (mCurSelectedDevice != null) {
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
                // Otherwise, a fresh surface is built and initData opens the video.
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
        // The pause flag is cleared before the resume below, so startPlayer is not blocked.
        setIsPaused(false);
        registerNetChange();

        // The mobile-network watch runs only when requested and when the source is not a local
        // file.
        if (isCheckNet && mVideo != null && !mVideo.startsWith("file:")) {
            initNetWorkCheckTimer();
        }

        // Resumes only a video that onPause paused.
        if (isPlayingPause && !isPlaying()) {
            playBtnOperation();
        }
        if (isPlayingPause) {
            isPlayingPause = false;
        }
    }


    @Override
    public void onPause() {
        // Marks the fragment paused, stops the network loop and the receiver, and pauses a playing
        // video, remembering that for onResume.
        setIsPaused(true);
        XLLogVod.i(TAG, "onPause.....");

        mUIHandler.removeCallbacks(mNetworkCheckRunnable);
        if (mActivity != null) {
            mActivity.unregisterReceiver(netWorkStateReceiver);
        }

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
        // Statistics are reported unless the average stall exceeds 10,000,000 ms.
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
        // Pools are shut down first, so no new DLNA work or progress ticks start while teardown
        // continues.
        if (mCachedThreadPool != null) {
            mCachedThreadPool.shutdown();
        }
        if (mUpdateScheduler != null) {
            mUpdateScheduler.shutdown();
        }

        // The state of an active cast is saved through the app listener.
        if (isDlnaCastingVisible()) {
            saveVideoCastingState();
        }
        DLNAUtil.stopDLNAService(mActivity.getApplicationContext());

        if (mActivity != null && mSubtitleBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mSubtitleBroadcastReceiver);
        }

        // Player callbacks are detached before close and destroy.
        if (mAPlayer != null) {
            clearPlayerListeners();
            mAPlayer.close();
            mAPlayer.destroy();
        }

        recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_ENDED);
        clearDownloadTask();
        // The engine is shut down only when multi-source download is still switched on.
        if (isDownloadTaskSwitchOn) {
             DownloadTask.uninitXLEngine(mActivity.getApplicationContext());
        }

        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        // Detaches the device change listener that initDlna installed.
        DLNAContainer.getInstance().setDeviceChangeListener(null);
        super.onDestroy();
    }


    public void init() {
        if (mVideoListFragment != null) {
            mVideoListFragment.init();
        }
    }


    /**
     * Opens the device panel: refreshes the list, then shows either the list or the searching view
     * together with a 5000 ms no-device timer.
     */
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
                mUIHandler.postDelayed(mDlnaNoDeviceRunnable, DLNA_SEARCHING_DEVICE_DELAY);
            }
        }
    }


    /**
     * Opens a video. Empty URLs are ignored; otherwise the statistics reset, metadata is pulled
     * for mCurVideoIndex, the old player is destroyed, and a new one is built on a fresh surface
     * before opening.
     */
    public void startPlayVideo(String title, String videoUrl, int curPosition) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }

        mTitle = title;
        mVideo = videoUrl;

        // curPosition is only logged; the resume point comes from mCurPlayerSeekPosition, which
        // onOpenComplete applies.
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

        if (mSeriesVideoDataListener != null) {
            video_cid = mSeriesVideoDataListener.getVideoCid(mCurVideoIndex);
            file_type = mSeriesVideoDataListener.getFileType(mCurVideoIndex);
            file_size = mSeriesVideoDataListener.getFileSize(mCurVideoIndex);
            file_duration = mSeriesVideoDataListener.getFileDuration(mCurVideoIndex);
            video_ratio = mSeriesVideoDataListener.getVideoRatio(mCurVideoIndex);
            video_bitrate = mSeriesVideoDataListener.getVideoBitrate(mCurVideoIndex);
        }

        mFirstBufferTime_Start = System.currentTimeMillis();
        mFirstBufferRecordDone = false;

        // stopPlayer leaves mAPlayer null, so the block below rebuilds the surface and the player.
        stopPlayer();

        if (mVodPlayerView != null) {
            mVodPlayerView.initTitle(mTitle);
        }

        if (mAPlayer == null) {
            releaseSurfaceView();

            SurfaceView mSurfaceView = createSurfaceView();
            recreatePlayer(mSurfaceView);
        }

        if (mAPlayer != null) {
            // Remote URLs are encoded through ConvertUtil; file: URLs are opened as given.
            if (!mVideo.startsWith("file:")) {
                mVideo = ConvertUtil.toDlnaURLEncoded(mVideo);
            }
            mAPlayer.open(mVideo);
            // Play is requested right after open.
            startPlayer("startPlayVideo");

            XLLogVod.i(TAG, "startPlayVideo title : " + mTitle + " , curPosition : " + curPosition
                    + " , videoUrl : " + mVideo);


            VodUtil.getInstance().reportVideoState(
                    mAppDataListener != null && mAppDataListener.isLan(), mVideo.startsWith("file:"));

            hasRecordDownloadState = false;
            recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_CALL_START);
            XLLogVod.d(TAG, "DownloadInfo name : " + mTitle + " , fileSize : "
                    + CustomVideoPlayerActivity.mCurVideoFileSize);
            VodUtil.getInstance().saveDownloadLibRecord(
                    ((mAppDataListener != null ? (mAppDataListener.getAppPath() + "/cache") : "")),
                    "\n\nDownloadInfo name : " + mTitle + " , fileSize : "
                            + CustomVideoPlayerActivity.mCurVideoFileSize + "\n");
        }
    }


    /**
     * Schedules or cancels hiding of the seek tip; scheduling replaces any pending hide.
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
     * Debounces player seeks: each call restarts a 1000 ms timer that applies
     * mCurPlayerSeekPosition.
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
     * A back-key press goes through finishOperation and is consumed; other keys and the back-key
     * release return false.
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
        // Adds the video list fragment into the info layout when one is set.
        if (mVideoListFragment != null) {
            mFragmentManager = getFragmentManager();
            FragmentTransaction addTransaction = mFragmentManager.beginTransaction();
            addTransaction.add(R.id.vod_video_info_layout, mVideoListFragment);
            addTransaction.commit();
        }
    }


    /**
     * Builds a multi-line debug string of the buffer level and the per-source speeds; it is empty
     * when there is no task or no task info.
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
