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

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    /**
     * Every query takes the video's index and returns its value as a String, even for sizes and
     * durations.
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

    private static final String BUNDLE_KEY_PROGRESS = "bundle_key_progress";
    /**
     * Static and mutable, so every instance of this fragment shares one value. It starts false
     * until some code sets it.
     */
    public static boolean isMobileNetwork = false;

    /**
     * 255 is the top of Android's system screen brightness range, which runs from 0 to 255.
     */
    public static final int SYSTEM_BRIGHTNESS_MAX = 255;

    /**
     * 1000 ms, so one update per second.
     */
    private static final int UPDATE_INTERVAL = 1000; // 1S

    private static final long FIRST_LOADING_SHOW_MINIMUM_TIME = 1 * 1000; // 1S

    /**
     * Final without an initializer, so Java requires every constructor to assign it exactly once
     * before it returns. The same holds for the other final fields declared here without a value.
     */
    private final ScheduledExecutorService mUpdateScheduler;

    /**
     * These what codes run 77892 to 77899 in a row. Each must stay distinct from the others, and
     * from any other code sent to the same Handler, or one message would be read as another.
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
     * 5 * 1000 = 5000 ms, declared long.
     */
    private static final long VIDEO_POSITION_TASK_DURATION = 5 * 1000;
    /**
     * These keys have different string values from the VIDEO_CASTING_* keys above. A value stored
     * under one set cannot be read back under the other.
     */
    public static final String CASTING_TITLE = "casting_title";
    public static final String CASTING_URL = "casting_url";
    public static final String CASTING_STATE = "casting_state";
    public static final String CASTING_DLNA = "casting_dlna";
    public static final String CASTING_DURATION = "casting_duration";


    /**
     * Static, so the task and its folder outlive any single fragment instance. They stay set until
     * some code overwrites them.
     */
    private static DownloadTask mDownloadTask = null;
    private static String mDownloadSaveFolder;

    /**
     * 20 * 1000 = 20000 ms.
     */
    private static final int VOD_PREPARE_TIME_OUT_DELAY = 20 * 1000; // 20S

    private static final int FINISH_DELAY = 2000; // 2S

    private static final int CASTING_JUST_START_POSITION_SEC = 5 * 1000;

    /**
     * 5 * 1000 = 5000, in the same units as the other delays.
     */
    private static final int AUTIO_PLAY_NEXT_TOAST_INTEVAL = 5 * 1000;

    private static final int REQUEST_SPEED_INTERVAL = 10;

    /**
     * The two surface size types. mCurSurfaceSizeType holds one of these values.
     */
    public static final int SURFACE_SIZE_TYPE_FULL = 1;
    public static final int SURFACE_SIZE_TYPE_SUITE = 2;

    /**
     * 2 * 1000 = 2000, declared long like the two back-key timestamps below.
     */
    private static final long mIntervalBetweenBackKey = 2 *1000;

    /**
     * These static lists are shared by all instances and are null until assigned. Check for null
     * before reading them.
     */
    public static ArrayList<String> mTitleList; // 视频标题
    public static ArrayList<String> mVideoUrlList; // 需要更新的所有视频url
    public static ArrayList<Serializable> mTokenList;
    public static ArrayList<Long> mVideoDurationList; // 视频时常
    public static ArrayList<String> mDlnaUrlList; // dlna url

    /**
     * Static, so this listener is held apart from any single fragment until it is reassigned.
     */
    public static SeriesVideoDataListener mSeriesVideoDataListener;


    public static final int CASTING_PLAYING_STATE_PLAY = 1; // playing
    public static final int CASTING_PLAYING_STATE_PAUSE = 2; // pause
    public static final int CASTING_PLAYING_STATE_STOP = 3; // stopped
    public static int AUDIO_PROGRESS_BAR_MAX = 100;

    /**
     * Static and shared by all instances. It starts in the stopped state and holds one of the
     * CASTING_PLAYING_STATE_* values 1 to 3.
     */
    public static int isDlnaOrHDMIPlayingState = CASTING_PLAYING_STATE_STOP;

    /**
     * Static, so the selected device is shared across instances rather than kept per fragment.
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
    private long video_head_pull_time;
    private long this_buffer_time;
    private long total_buffer_time;
    private long average_buffer_time;
    private long first_screen_buffer_time;

    private long video_head_pull_time_start;

    private int mEmbeddedSubtitleSize = 0;
    private int mOnlineSubtitleSize = 0;

    private CustomVideoPlayerView mVodPlayerView;

    private long mFirstBufferTime = 0;
    private long mFirstBufferTime_Start = 0;
    private long mSeekBufferTime = 0; //搜索的等待时间
    private boolean mSeekBufferRecordDone = false; //搜索的等待时间是否计算完成
    private boolean mFirstBufferRecordDone = false;

    private boolean isLan = false;
    private boolean isLanPre = false;

    private boolean hasRecordBufferCount = false;
    private boolean hasRecordDownloadState = false;

    private Handler mUIHandler;

    private int mVideoDuration;

    private ExecutorService mCachedThreadPool;

    private boolean mIsMainBtnPlay; // click the button to Play video

    private boolean hasShownNextVideoTip; //是否显示过"X秒后继续下一集"

    private boolean mIsInited; // has inited for playing video

    private float mScreenWidth;

    private long mFirstBackKeyDownTime;
    private long secondBackKeyDownTime;

    private boolean isSeeking; // video is seeking, in this scene, need handle progress bar

    private boolean isBuffering;

    private boolean isPaused;

    private boolean isCheckNet;

    private boolean isCastingOnly;

    private int mCurBuffer;
    private Runnable mNetworkCheckRunnable;

    private boolean mIsOnPausing; // has pause the video, in this case, need not update progress view

    private boolean mIsDone; // 是否播放结束,包括播放出错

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
    private int mCurAudioProgress;
    private int mPreAudioProgress;
    private int mCurVideoIndex; // 当前视频索引
    private int mCurSubtitleIndex; // 当前字幕索引
    private int mCurAudioTrackIndex; // 当前音轨

    private int mCurVideoDlnaIndex; //当前DLNA的视频索引
    private String mDlnaUrl; //当前DLNA播放的url

    /**
     * Blank final, so it is fixed once a constructor has run and can never be reassigned.
     */
    private final String LOCAL_FILE_PREFIX;



    private int mCurSurfaceSizeType; // Current Surface Size Type: Full/Suit
    /**
     * Blank final, like SEEKBAR_SPEED below. Each constructor must assign both.
     */
    private final int BUFFER_LOADING_VIEW_MAX_PROGRESS;

    private final int SEEKBAR_SPEED;


    /**
     * Unlike the upper-case fields around it, this one is not final, so its value can change after
     * construction.
     */
    private int NETWORK_CHECK_INTERVAL;

    private RelativeLayout mVideoSettingLayout;
    private TabLayout mVideoSettingTabLayout;
    private NoScrollViewPager mVideoSettingViewPager;
    private List<String> mVideoTabTitleList;
    private List<ListView> mVideoPagerViewList;

    private ListView mDlnaDeviceListView;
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

    private int mCurDlnaAudioVoice;
    /**
     * Starts at 0, so there is no offset until one is set.
     */
    private int mCurDlnaVolumeDelta = 0; //DLNA传输的时候跟随手指的秒数偏移量

    private boolean isDlnaJustStart; //DLNA推送播放时刚启动0-5秒时间段

    private String mCurTimeElap; //是否点击DLNA播放后播发的进度,由DLNA回调返回的播放时间

    private VodContentFragment mVideoListFragment;

    private int mCurHDMIAudioVoice;

    private String mVideoPositionAction;

    private int mCurDlnaPlayPos; // dlna进度

    private int mCurDlnaMovePos; // 拖动DLNA条时的位置

    private String mCurDlnaTransportState; // DLNA playing state

    private VodDLNACastingView mDlnaCastingLayout;

    private boolean hasRecordDlnaAction = false;
    private boolean hasRecordHDMIAction;

    private boolean mVideoShowNext;

    private Handler mVideoPositionHandler;

    private boolean download;
    private boolean isPlayingPause;
    private VodPlayerFirstLoadingView.FirstLoadingInfoListener mOnFirstLoadingInfoListener;

    private VodManager.AppDataListener mAppDataListener;

    private ImageView mDlnaTipBtn;

    private boolean mHasHDMIConnected;
    private boolean isHDMICasting;
    private String sn;
    private Device mFakeHDMIDevice;
    private String mOutSubtitleName;


    private FrameLayout mVodInfoLayout;


    private boolean hasGotDlnaOrHDMIPosition;

    private int mCurPlayerSeekPosition;


    private boolean isPlayingVideo = false; //是处于正在播放当中,但播放器的播放状态此时为暂停

    private String mSubtitleOnlinePath;


    private VodPresenter mVodPresenter;


    private EventListener mTransportEventListener;

    private NetWorkStateReceiver netWorkStateReceiver;

    private BroadcastReceiver mSubtitleBroadcastReceiver;
    private long mSubtitleOnlineTaskID; // 下载字幕的task id

    private boolean isDownloadTaskSwitchOn;

    private UpdateUserVideoPlayedCallback mUpdateVideoPlayedListener;
    private Handler.Callback mTaskOperateMessageListener;


    private float mSeekMsPerPix;
    private int mDuration;
    private int mNewPosition;
    private int mCurPosition;

    /**
     * Blank final, so a constructor must give it a value.
     */
    private final int SEEK_DEFAULT_SECONDS;

    private Runnable mUpdateRunnable;
    private int mDeviceNum;

    private List<Device> mDevicesReal;

    private float mDlnaVolumeLastY;
    private float mDlnaVolumeCurY;

    /** dlna播放完成后切换下一期延时 */
    private final int DLNA_NEXT_VIDEO_DELAY;

    /** hide seek time int */
    private final int HIDE_SEEK_INFO_DELAY;

    /**  dlna searching device delay */
    private final int DLNA_SEARCHING_DEVICE_DELAY;

    /**  dlna refreshing searching device delay */
    private final int DLNA_REFRESH_SEARCHING_DEVICE_DELAY;

    /**
     *  dlna cast loading delay
     */
    private final int DLNA_CAST_LOADING_DELAY;

    /** 下载字幕刷新延时 */
    private final int ONLINE_SUBTITLE_LOADING_DELAY;

    /**
     * The four play actions are blank finals set at construction. CUR_PLAY_ACTION below is not
     * final and can change.
     */
    private final int PLAY_ACTION_PRE;
    private final int PLAY_ACTION_DEFAULT;
    private final int PLAY_ACTION_NEXT;
    private final int PLAY_ACTION_CLICK;

    private int CUR_PLAY_ACTION; // 播放状态码
    private String mTempSeekTimeToShow;

    private Runnable mHideSeekInfoRunnable;

    private Runnable mDlnaNoDeviceRunnable;

    private Runnable mDlnaRefreshingDeviceRunnable;

    private Runnable mDlnaCastLoadingRunnable;

    private Runnable mOnlineSubtitleLoadingRunnable;

    private Runnable mPlayerSeekRunnable;

    private Runnable mDlnaNextVideoRunnable;

    private View.OnClickListener mOnBtnClickListener;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarVideoChangeListener;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarAudioChangeListener;

    TouchListenerProxy.ProxyTouchListener mOnSurfaceViewTouchListener;
}
