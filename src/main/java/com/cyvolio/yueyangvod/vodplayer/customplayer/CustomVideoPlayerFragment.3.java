package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.IController;
import com.cyvolio.yueyangvod.dlna.MultiPointController;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.Debug;

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();


    private String mTitle;
    private String mVideo;

    /** 在播投屏在播状态,成员变量，后面UI逻辑会更新，兼做投屏在播全局状态标记 */
    public static int isDlnaOrHDMIPlayingState = 1 + 2;

    /** 播放地址列表 */
    public static ArrayList<String> mVideoUrlList;

    private Activity mActivity;

    private APlayerAndroid mAPlayer;
    private int mCurPlayerSeekPosition;
    private boolean isSeeking = false;
    private boolean isPlayingPause = false;



    /** 异步线程池 */
    private ExecutorService mCachedThreadPool;

    /** view对象 */
    private CustomVideoPlayerView mVodPlayerView;


    private List<Device> mDevices;// dlna实际投屏设备列表
    private List<Device> mDevicesReal;
    private int mDeviceNum = 0;
    private IController mDlnaController;// 投屏支持IController接口
    private VodDLNACastingView mDlnaCastingLayout;


    /** 拖动进度时显示的时间 */
    private String mTempSeekTimeToShow;

    private static DownloadTask mDownloadTask = null;

    private int mVideoDuration = 0;// 视频时间


    private boolean isDlnaJustStart = false;
    private boolean isCastingOnly = false;


    private TextView mAudioTrackErrorView;

    private ListView mAudioTrackListView;
    private VideoPlayerInfoAdapter mAudioTrackAdapter;
    private String[] mAudioTrackList;

    private int mCurAudioTrackIndex;
    /** dlna新增布局 */
    private RelativeLayout mDlnaDeviceLayout;

    private VodManager.AppDataListener mAppDataListener;

    private Handler mUIHandler;



    /** 当前dlna音量 */
    private int mCurDlnaAudioVoice;
    private int mCurHDMIAudioVoice;
    private int mCurDlnaPlayPos;
    private String mCurDlnaTransportState;
    private boolean isHDMICasting;



    private void clearDownloadTask() {
        // mDownloadTask is static, so this deletes the task shared across instances.
        if (mDownloadTask != null) {
            XLLogVod.d(TAG, "DownloadTask clear....");
            mDownloadTask.delete();
        }
    }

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

    private void clickPlayBtn() {
        XLLogVod.i(TAG, "clickPlayBtn() isSeeking : " + isSeeking + " , isPlayingPause : " + isPlayingPause
                + " , isDlnaOrHDMIPlayingState : " + isDlnaOrHDMIPlayingState);
        // Presses are ignored while a seek is in progress.
        if (isSeeking) {
            XLLogVod.d(TAG, "onClick isSeeking true");
        } else if (isDlnaCastingVisible()) {// 投屏中
            // While isPlayingPause is set, presses made during casting are ignored, so one cast
            // command finishes before another starts.
            if (!isPlayingPause) {// 保证dlna操作的原子性
                // Only the value 1 is treated as playing, so any other value resumes. The static
                // field starts at 3, which means the first press resumes. It is shared by every
                // instance of this fragment.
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
        if (DLNAContainer.getInstance().getDevices() == null) {
            mDevicesReal = null;
        } else {
            // The container's list is copied, so the loop below works on a snapshot rather than
            // the container's own list.
            mDevicesReal = Collections.synchronizedList(new ArrayList<>(DLNAContainer.getInstance().getDevices()));
        }
        // When the container returns null, mDevices is left as it was. initDlna clears it
        // beforehand, so there it ends up empty.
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

    private void finishOperation() {
        XLLogVod.i(TAG, "finishOperation....");
        // The back action closes the innermost layer first: the device list, then the settings
        // panel, and only then the activity.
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
        // When the video is under one hour, the first three characters are dropped, so 00:05:30
        // becomes 05:30. The length check keeps substring from failing on short text.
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
        // Runs the position poll either over HDMI or over DLNA, never both. HDMI casting takes
        // precedence, and the DLNA path also needs a controller, a selected device and a live
        // pool. The synchronized modifier only covers scheduling the request; the results arrive
        // later on a callback or pool thread.
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity).getPlayerState(new HDMICastingUtil.HDMIPlayerResultCallBack() {
                @Override
                public void onGetResult(int i, int playerState, String errDesc, String currentfile, int position, int duration) {

                    XLLogVod.v(TAG, "mDlnaController.getDLNAPosition....rtn " + i + " , state : " + playerState + " , desc : " + errDesc + " , file : " + currentfile);

                    // A playerState of 3 shows the failure tips and is checked before the result
                    // code. In that case nothing else is updated.
                    if(playerState == 3){
                        hdmiFailTips();
                    }else if( i == 0 ){
                        // The HDMI callback reports seconds, and the view works in milliseconds. A
                        // reported 90 becomes 90000.
                        mCurDlnaPlayPos = position*1000;
                        // The duration and prepared state are refreshed only when the receiver
                        // reports a positive duration. Otherwise the last known mVideoDuration is
                        // kept.
                        if (duration > 0 ) {
                            mVideoDuration = duration*1000;
                            mVodPlayerView.mediaPlayerPrepared(mCurDlnaPlayPos, mVideoDuration);
                        }

                        // isDlnaJustStart holds back the completion check until the receiver
                        // reports a position of 5000 ms or less. Without it, a position left near
                        // the end of the previous video could end casting right after it starts.
                        if (mCurDlnaPlayPos <= 5000) {// 进度条复位且重新开始播放完成
                            isDlnaJustStart = false;
                        }
                        XLLogVod.i(TAG, "mCurDlnaPlayPos : " + mCurDlnaPlayPos + " , mVideoDuration : " + mVideoDuration
                                + " , isCastingOnly : " + isCastingOnly + " , isDlnaJustStart : " + isDlnaJustStart
                                + " , isSeeking : " + isSeeking);
                        // Playback counts as finished once the position is within 3000 ms of the
                        // duration. For example, with a duration of 120000 and a position of
                        // 117000, 117000 + 3000 >= 120000, so this branch runs. It needs a known
                        // duration above zero and isDlnaJustStart already cleared.
                        if (!isDlnaJustStart && mVideoDuration > 0 && mCurDlnaPlayPos + 3000 >= mVideoDuration) {
                            // 播放完成
                            XLLogVod.d(TAG, "mDlnaController.getDLNAPosition....quitDlnaCasting");
                            // If there is a next video, nextBtnOperation handles it; casting ends
                            // only when it returns false.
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
                            mVodPlayerView.updateProgress(mCurDlnaPlayPos, "", 100);
                        }
                    }

                }
            });
        }else if (mDlnaController != null && DLNAContainer.getInstance().getSelectedDevice() != null && !mCachedThreadPool.isShutdown()) {
            // Checking isShutdown first keeps execute from throwing RejectedExecutionException
            // after the pool has been shut down.
            mCachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String positionInfo = mDlnaController.getPositionInfo(DLNAContainer.getInstance().getSelectedDevice());
                    long formatTimeToMillis = VodUtil.formatTimeToMillis(getContext(), positionInfo);
                    // The millisecond value is narrowed from long to int, so the position must
                    // stay below Integer.MAX_VALUE ms.
                    mCurDlnaPlayPos = new Long(formatTimeToMillis).intValue();

                    // This runs on a pool thread, so both fields are written off the UI thread and
                    // read again inside the posted Runnable.
                    if (mCurDlnaPlayPos <= 5000) {// 进度条复位且重新开始播放完成
                        isDlnaJustStart = false;
                    }

                    // The network query runs on the pool, and every view change is posted back to
                    // the UI thread.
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
                                mVodPlayerView.updateProgress(mCurDlnaPlayPos, "", 100);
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
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity);
            HDMICastingUtil.getVolume(new HDMICastingUtil.HDMIResultCallBack() {
                @Override
                public void onGetResult(int i, int volume) {
                    XLLogVod.i(TAG, "mDlnaController.getDLNAVoice... getVolume code : " + i + " , mCurHDMIAudioVoice : " + volume);
                    // The volume is stored only when the code is 0; otherwise the previous value
                    // stays.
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
        if (isHDMICasting) {
            HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null?mAppDataListener.getHost():"");
            HDMICastingUtil.getInstance(mActivity).resume(new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLogVod.d(TAG, "mDlnaController.goonDLNA....code : " + code + " , msg : " + msg);
                    // Any non-zero HDMI code shows the failure tips and leaves the play state
                    // unchanged.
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
                    // DLNA resumes from the last polled position, sent in the same time text
                    // format that getDLNAPosition parses.
                    String time = VodUtil.formatTime(getContext(), mCurDlnaPlayPos);
                    boolean isSuccess = mDlnaController.goon(DLNAContainer.getInstance().getSelectedDevice(), time);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XLLogVod.d(TAG, "mDlnaController.goonDLNA....isSuccess : " + isSuccess);
                            // The play state and button change only on success. A failed DLNA
                            // resume leaves them as they were and shows no message.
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

    private void handlePlayError(int stringResId) {
        handlePlayError(mActivity.getResources().getString(stringResId));
    }

    private void handlePlayError(String errMsg) {
        XLLogVod.d(TAG, "func handlePlayError " + errMsg);
        if (mVodPlayerView != null) {
            mVodPlayerView.setFirstLoadingProgress(0);
            mVodPlayerView.showFirstLoadingError(errMsg);
        }
        // Player listeners and pending UI messages are removed first, so no later callback
        // overwrites the error state.
        clearPlayerListeners();
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }

        // The toast is shown only when the error view in the player is not displayed, so the same
        // message does not appear twice.
        if (mVodPlayerView != null && mVodPlayerView.isFirstLoadingErrorShown()) {
            return;
        }
        ToastUtil.getIntance().toast(errMsg);
    }

    private boolean hasNextVideo() {
        // A next video exists only when the list has at least two URLs. A single URL is the
        // current one.
        if (mVideoUrlList != null && mVideoUrlList.size() > 1) {
            return true;
        }
        return false;
    }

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
            // The view is set to GONE right after the slide-out animation starts.
            mDlnaDeviceLayout.setVisibility(View.GONE);
        }
    }

    private void initAudioTrackSetting() {
        if (mAPlayer != null) {
            String audioTrackNamesStr = mAPlayer.getConfig(402);
            // An empty value for config 403 falls back to index 0.
            if (TextUtils.isEmpty(mAPlayer.getConfig(403))) {
                mCurAudioTrackIndex = 0;
            } else {
                mCurAudioTrackIndex = Integer.parseInt(mAPlayer.getConfig(403));
            }

            if (!TextUtils.isEmpty(audioTrackNamesStr)) {
                // Track names are separated by semicolons; each piece becomes one list row.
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
                        // The chosen row index is written back to config 403, which is where this
                        // method reads the current track.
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
        XLLogVod.i(TAG, "initData...surfaceView != null : " + (surfaceView != null));
        // 初始化播放器
        recreatePlayer(surfaceView);

        // The player is always recreated, but playback starts only when a video address has been
        // passed in.
        if (!TextUtils.isEmpty(mVideo)) {// 接口传值开始播放
            startPlayVideo(mTitle, mVideo, mCurPlayerSeekPosition);
        }

    }

    /**
     * dlna初始化
     *
     */
    private void initDlna() {
        XLLogVod.i(TAG, "initDlna()......");
        // DLNA library debug output is turned on only in the developer version.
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

        // The device count is taken after filtering, from the freshly cleared and refilled list.
        mDeviceNum = mDevices != null ? mDevices.size() : 0;
        DLNAContainer.getInstance().setDeviceChangeListener(new DLNAContainer.DeviceChangeListener() {

            @Override
            public void onDeviceChange(Device device) {
                // Device changes refresh the list on the UI thread and are dropped once mActivity
                // is null.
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

}
