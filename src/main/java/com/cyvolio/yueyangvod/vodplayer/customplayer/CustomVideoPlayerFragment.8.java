package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.DLNAUtil;
import com.cyvolio.yueyangvod.dlna.DeviceAdapter;
import com.cyvolio.yueyangvod.dlna.IController;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.utils.ConvertUtil;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.NetWorkStateReceiver;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import org.cybergarage.upnp.UPnPStatus;

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {

    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();
    private Activity mActivity;
    private CustomVideoPlayerView mVodPlayerView;
    private APlayerAndroid mAPlayer;
    private Handler mUIHandler;
    private VodManager.AppDataListener mAppDataListener;
    private ListView mDlnaDeviceListView;
    private LinearLayout mDlnaSearchingLayout;
    private LinearLayout mDlnaSearchingNoDeviceLayout;
    private DeviceAdapter mDeviceAdapter;
    private IController mDlnaController;
    private boolean isSeeking;
    private int mVideoDuration;
    private VodDLNACastingView mDlnaCastingLayout;
    private int mCurDlnaPlayPos;
    private int mCurBufferPos;
    private NetWorkStateReceiver netWorkStateReceiver;
    private ExecutorService mCachedThreadPool;
    private boolean isLanPre;
    private boolean isLan;
    private boolean isDlnaJustStart;
    private long mFirstBufferTime;
    private long video_head_pull_time;
    private int seek_count;
    private int buffer_count;
    private long average_buffer_time;
    private long first_screen_buffer_time;
    private String mTitle;
    private String mVideo;
    private StringBuilder download_speed;
    private String file_size;
    private String file_duration;
    private String file_type;
    private String video_bitrate;
    private boolean download =false;
    private String sn;
    private String video_ratio;

    public static int isDlnaOrHDMIPlayingState = 3;
    private String mDlnaUrl;
    private boolean hasRecordDlnaAction;
    private boolean hasRecordHDMIAction;
    private boolean isHDMICasting;
    private boolean isCastingOnly;
    public static ArrayList<String> mVideoUrlList;
    public static SeriesVideoDataListener mSeriesVideoDataListener;
    private int mCurVideoIndex;
    private int mCurVideoDlnaIndex;
    private static DownloadTask mDownloadTask = null;
    private boolean isDownloadTaskSwitchOn;
    private int mCurPosition;
    private Runnable mDlnaNoDeviceRunnable;
    private Runnable mDlnaCastLoadingRunnable;



    /**
     * Casts either over HDMI or over DLNA. It is synchronized so only one call at a time updates
     * the casting flags and the UI state. In the DLNA branch the result only comes back later,
     * from the pool thread.
     */
    private synchronized void playDLNA(boolean isHDMI, String dlnaUrl) {
        // "&casttype=0" is added only to a non-empty URL that contains "?sign=". For example
        // "...mp4?sign=ab" becomes "...mp4?sign=ab&casttype=0", while "...mp4" is sent unchanged.
        // Only the DLNA branch uses this URL; the HDMI branch encodes the plain dlnaUrl.
        String realDlnaUrl = dlnaUrl + (TextUtils.isEmpty(dlnaUrl) || !dlnaUrl.contains("?sign=")
                ? "" : "&casttype=0");
        XLLogVod.d(TAG, "playDLNA()....isHDMI : " + isHDMI + " , realDlnaUrl : " + realDlnaUrl);
        isHDMICasting = isHDMI;

        // 隐藏中间的状态提示view
        mVodPlayerView.hideCenterProgressView(true);

        getDLNAVoice();
        if(isHDMI) {
            // The base URL must be set before start(). Without a data listener it falls back to an
            // empty host.
            HDMICastingUtil.getInstance(mActivity)
                    .setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
            HDMICastingUtil.getInstance(mActivity).start(ConvertUtil.toDlnaURLEncoded(dlnaUrl), new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int result, String detail) {
                    XLLogVod.d(TAG,
                            "mDlnaController.play....code : " + result + " , msg : " + detail +
                                    " , toDlnaURLEncoded dlnaUrl : " + ConvertUtil.toDlnaURLEncoded(dlnaUrl));
                    // In the HDMI callback, a result of 0 means success; any other code shows the
                    // HDMI failure tips.
                    if(result == 0) {
                        isDlnaJustStart = true;
                        // This is a static field, so every instance of this fragment sees the
                        // change. It starts at 3.
                        isDlnaOrHDMIPlayingState = 1;
                        mCurDlnaPlayPos = 0;
                        mVodPlayerView.updateSecondProgress(mCurDlnaPlayPos); // 刷新缓冲时间
                        // The HDMI cast is reported at most once, because nothing shown here
                        // clears this flag again.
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
            // DLNA is refused only when the listener says we are off the LAN. With no listener,
            // the code goes on as if on the LAN.
            if (mAppDataListener != null && !mAppDataListener.isLan()) {
                mVodPlayerView.showCenterTipsWithText(mActivity.getResources().getString(R.string.vod_dlna_not_support));
                return;

            } else if (mDlnaController != null
                    && DLNAContainer.getInstance().getSelectedDevice() != null
                    && !mCachedThreadPool.isShutdown()) {
                // This is reached only with a controller, a selected device and a pool that is not
                // shut down. If any of these is missing, the call does nothing and shows no tip.
                // Removing the callback before posting keeps only one loading timeout pending at a
                // time. It fires after 5 s unless the result arrives first.
                mUIHandler.removeCallbacks(mDlnaCastLoadingRunnable);
                mUIHandler.postDelayed(mDlnaCastLoadingRunnable, 5 * 1000L);
                mCachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The selected device is read again here, so it may not be the one checked
                        // before the task was queued.
                        final boolean isSuccess = mDlnaController.play(
                                DLNAContainer.getInstance().getSelectedDevice(), realDlnaUrl);
                        if (isSuccess) {
                            // These fields are set on the pool thread, before the UI callback
                            // runs.
                            isDlnaJustStart = true;
                            isDlnaOrHDMIPlayingState = 1;
                            mVodPlayerView.updateSecondProgress(0); // 刷新缓冲时间
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XLLogVod.d(TAG, "mDlnaController.play....isSuccess : " + isSuccess
                                        + " , realDlnaUrl : " + realDlnaUrl);
                                // The loading timeout is cancelled as soon as any result arrives,
                                // whether success or failure.
                                mUIHandler.removeCallbacks(mDlnaCastLoadingRunnable);
                                UPnPStatus initStatus = mDlnaController != null ? mDlnaController.getDlnaInitStatus() : null;
                                UPnPStatus playStatus = mDlnaController != null ? mDlnaController.getDlnaPlayStatus() : null;
                                // -1 and -2 stand for a missing init status and a missing play
                                // status. They differ, so the error lookup can tell the two cases
                                // apart.
                                int initCode = initStatus != null ? initStatus.getCode() : -1;
                                int playCode = playStatus != null ? playStatus.getCode() : -2;
                                String initDes = initStatus != null ? initStatus.getDescription() : "null";
                                String playDes = playStatus != null ? playStatus.getDescription() : "null";
                                XLLogVod.v(TAG, "mDlnaController.initStatus....code : " + initCode + " , description : " + initDes);
                                XLLogVod.v(TAG, "mDlnaController.playStatus....code : " + playCode + " , description : " + playDes);
                                if (isSuccess) {
                                    // A successful DLNA cast is reported once while this flag
                                    // stays set.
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
                                        // Progress is reset to 0 only when the duration is known.
                                        // Otherwise the progress bar is left as it was.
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
                                        // The reported code is the init code unless it is 200;
                                        // then it is the play code. For example, init 200 and play
                                        // 701 reports 701, while init -1 reports -1.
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
        // Restores the local player UI first, and stops the remote device last, only when asked.
        setDlnaCastingVisibility(false);
        mVodPlayerView.updatePlayBtnImg(true);
        mVodPlayerView.showDlnaBtn(true); // 展示投屏按钮
        mVodPlayerView.hideControlBar(false);

        if (mAPlayer != null) {
            // Reads the duration back from the local player, because casting may have left a
            // different value in mVideoDuration.
            mVideoDuration = mAPlayer.getDuration();
        }
        if (mVideoDuration > 0) {
            mVodPlayerView.mediaPlayerPrepared(mCurPosition, mVideoDuration);
        }
        mVodPlayerView.updateSecondProgress(mCurBufferPos);
        // Enables "next" only if another URL follows the current one. With a list of 3, index 1
        // gives true and index 2 gives false.
        mVodPlayerView.updateNextBtnImg(mVideoUrlList != null && mVideoUrlList.size() > mCurVideoIndex + 1);
        if (mVodPlayerView != null) {
            mVodPlayerView.initTitle(mTitle);
        }

        if (isNeedStop) {
            stopDLNA();
        }
    }

    private void recordDownloadTaskEvent(DownloadTask.PlayerEvent playerEvent) {
        // Does nothing when no download task is set. mDownloadTask is static, so all instances
        // share it.
        if (mDownloadTask != null) {
            XLLogVod.d(TAG, "recordDownloadTaskEvent : " + playerEvent.name());
            mDownloadTask.notifyPlayerEvent(playerEvent, System.currentTimeMillis());
        }
    }

    // 使用给定的SurfaceView重新创建播放器
    private void recreatePlayer(SurfaceView surfaceView) {
        XLLogVod.d(TAG, "recreatePlayer...surfaceView != null : " + (surfaceView != null));
        // With a null view nothing happens, and mAPlayer keeps its previous value.
        if (surfaceView != null) {
            mAPlayer = new APlayerAndroid();
            mAPlayer.openLog(mAppDataListener != null && mAppDataListener.isDeveloperVersion() ? true : false);
            mAPlayer.setConfig(8, "1");
            mAPlayer.setConfig(209, "1");
            // The HTTP settings apply only to URLs that start with "http", compared without regard
            // to case. The log lines name each config key.
            if (mVideo != null && mVideo.toLowerCase().startsWith("http")) {
                // 开发版显示设置信息
                if (mVodPlayerView != null && mAppDataListener != null && mAppDataListener.isDeveloperVersion()) {
                    mVodPlayerView.setPlayerStateText(isDownloadTaskSwitchOn ?
                            mActivity.getResources().getString(R.string.vod_develop_tips_multi_source) :
                            mActivity.getResources().getString(R.string.vod_develop_tips_single_source));
                }
                // 判断是多源还是单源
                if (isDownloadTaskSwitchOn) {
                    // Multi-source mode uses a buffer level of 100; single-source mode uses 250.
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
            // All setConfig calls come before setView, and listeners are attached only after the
            // view is set.
            mAPlayer.setView(surfaceView);
            initPlayerListener();
        }
    }

    // 刷新DLNA设备
    private void refresh() {
        // -1 means there is no adapter. In that case, and with zero devices, the layout is left
        // untouched.
        int deviceCount = mDeviceAdapter != null ? mDeviceAdapter.getCount() : -1;
        XLLogVod.i(TAG, "refresh() deviceCount : " + deviceCount);
        if (deviceCount > 0) {
            if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyDataSetChanged();
            }
            if (isDlnaLayoutVisible()) {
                // Cancels the pending "no device" runnable so it cannot hide the list that was
                // just shown.
                mUIHandler.removeCallbacks(mDlnaNoDeviceRunnable);
                mDlnaSearchingLayout.setVisibility(View.GONE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void registerNetChange() {
        // The receiver is created only once. Later calls register that same instance again.
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            netWorkStateReceiver.setListener(new NetWorkStateReceiver.NetChangeListener() {
                @Override
                public void updateIsLan() {
                    if (mAppDataListener != null) {
                        // The previous state is saved on every event, but a report is sent only
                        // when the LAN state really changes.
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
        // Clears the seeking flag only while a player exists.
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

    private void restartDLNAService() {
        XLLogVod.i(TAG, "restartDLNAService......");
        // The device list is cleared before the service restarts, so devices found before the
        // restart do not stay listed.
        DLNAContainer.getInstance().clear();
        DLNAUtil.stopDLNAService(mActivity.getApplicationContext());
        DLNAUtil.startDLNAService(mActivity.getApplicationContext());
    }

    private void retryPlayVideo() {
        XLLogVod.i(TAG, "retryPlayVideo mCurPosition : " + mCurPosition + " , mTitle : " + mTitle + " , mVideo : " + mVideo);
        // The retry starts again from position 0, not from mCurPosition. It needs both a title and
        // a video URL.
        if (NetHelper.isNetworkAvailable(getActivity().getApplicationContext())) {
            if (!TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mVideo)) {
                startPlayVideo(mTitle, mVideo, 0);
            }
        } else {
            ToastUtil.getIntance().toast(getString(R.string.vod_bt_task_toast_no_network));
        }
    }

    private void saveVideoCastingState() {
        if (mAppDataListener != null) {
            String castingTitle = mVodPlayerView != null ? mVodPlayerView.getTitleText() : "";
            XLLogVod.i(TAG, "saveVideoCastingState isCastingDlna : " + !isHDMICasting
                    + " , castingTitle : " + castingTitle
                    + " , castingUrl : " + mDlnaUrl
                    + " , castingDuration : " + mVideoDuration
                    + " , isCastingOnly : " + isCastingOnly);
            // The first argument is true for DLNA and false for HDMI. The title is empty when
            // there is no player view.
            mAppDataListener.saveDlnaOrHdmiState(!isHDMICasting
                    , castingTitle, mDlnaUrl, mVideoDuration);
        }
    }
}
