package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.IController;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.utils.ConvertUtil;
import com.cyvolio.yueyangvod.utils.FileUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.cybergarage.upnp.Device;

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {
    public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();
    private APlayerAndroid mAPlayer;
    private CustomVideoPlayerView mVodPlayerView;
    private Activity mActivity;
    private Serializable mToken;
    public static SeriesVideoDataListener mSeriesVideoDataListener;
    private Handler mVideoPositionHandler;
    private int mVideoDuration;
    private int mCurDlnaAudioVoice;
    private int mDeviceNum;
    private boolean mIsDone;
    private boolean isPaused;
    private Handler mUIHandler;
    private boolean isSeeking;
    private boolean mHasHDMIConnected;
    private int mCurHDMIAudioVoice;
    private VideoPlayerInfoAdapter mSubTitleAdapter;
    private ExecutorService mCachedThreadPool;
    private int seek_count;
    private int mCurPlayerSeekPosition;
    private boolean mSeekBufferRecordDone;
    private long mSeekBufferTime;
    private int mCurPosition;
    private int mNewPosition;
    private int mDuration;
    private boolean isBuffering;
    private RelativeLayout mVideoSettingLayout;
    private boolean isHDMICasting;
    private boolean isDownloadTaskSwitchOn;
    //是否在播放本地视频的标追
    private boolean download;
    private String mVideoPositionAction;
    private String mTitle;
    private String mVideo;
    private int mCurVideoIndex;

    /*判断DLNA是否正在投送或者HDMI是否正在推流*/
    /*1为播放状态，3为停止状态*/
    public static int isDlnaOrHDMIPlayingState = 3;

    private void updateCastingList() {
        // With no data listener a null application is passed, and the HDMI status is whatever
        // VodUtil returns for null.
        mHasHDMIConnected = VodUtil.getInstance().isHDMIStatusConnected(mAppDataListener != null ? mAppDataListener.getApplication() : null);
        boolean isLan = mAppDataListener != null && mAppDataListener.isLan();
        XLLogVod.v(TAG, "updateCastingList.....mHasHDMIConnected : " + mHasHDMIConnected + " , isLan : " + isLan);
        dlnaDeviceFilter();
        // DLNA devices are kept only on LAN. Otherwise only the HDMI entry below can remain.
        if (!isLan) {
            XLLogVod.d(TAG, "updateCastingList.....devices.clear()");
            mDevices.clear();
        }
        if (mHasHDMIConnected) {
            // One placeholder Device instance is created and reused, so that contains and remove
            // match the same object. It goes at index 0 so HDMI is listed first.
            if (mFakeHDMIDevice == null) {
                mFakeHDMIDevice = new Device();
            }
            if (mFakeHDMIDevice != null && !mDevices.contains(mFakeHDMIDevice)) {
                mDevices.add(0, mFakeHDMIDevice);
            }
        } else if (mFakeHDMIDevice != null && mDevices.contains(mFakeHDMIDevice)) {
            mDevices.remove(mFakeHDMIDevice);
        }
        // The count includes the HDMI placeholder when it is present.
        mDeviceNum = mDevices != null ? mDevices.size() : 0;
        XLLogVod.v(TAG, "updateCastingList() mDevices size : " + mDeviceNum);
        refresh();
    }

    private void setController(IController controller) {
        mDlnaController = controller;
    }

    /**
     * Does nothing while isPaused. After playback has finished, and with no casting view shown,
     * the video restarts from 0 and the result stays false. The result is true only when play()
     * returns without throwing.
     */
    private boolean startPlayer(String fref) {
        boolean result = false;
        XLLogVod.d(TAG, "func startPlayer.....fref : " + fref + " , isPaused : " + isPaused);
        if (!isPaused) {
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
     * Clamps the target into [0, duration - 2000] ms. For example, with a 60000 ms video a request
     * for 59500 becomes 58000. The lower bound is checked second, so any video shorter than 2000
     * ms always seeks to 0.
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
                // Stores the seek start time and clears the record flag so that buffering after
                // this seek can be timed on its own.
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
                // A seek while paused resumes playback. isSeeking is cleared first because
                // clickPlayBtn runs on this same call.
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
     * Stops first so only one chain exists. Each run sends one broadcast, then re-enters this
     * method 5000 ms later. Re-entry removes every pending callback and message on
     * mVideoPositionHandler, not only this chain.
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
                    }, 5000);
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
     * Sends nothing until an action is set and a player exists. The duration extra is left out
     * while the player reports -1, and the token is added only when present. LocalBroadcastManager
     * delivers only inside this process.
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

    /**
     * Taps are ignored while the user guide shows. Otherwise the DLNA layout closes first, then
     * the settings panel, and only then does the control bar toggle.
     */
    private void singleTap() {
        XLLogVod.i(TAG, "singleTap....");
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
     * The play button is switched to its play image before the player is released. close is called
     * before destroy, and the reference is dropped so later calls see no player.
     */
    private void stopPlayer() {
        XLLogVod.i(TAG, "func stopPlayer");
        try {
            mVodPlayerView.updatePlayBtnImg(true);
            if (mAPlayer != null) {
                mAPlayer.close();
                mAPlayer.destroy();
                mAPlayer = null;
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
     * These argument keys must match the ones read back when the fragment is created.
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
     * Opening the settings panel is refused while the DLNA layout is visible, but closing it is
     * always allowed.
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

    private void updateSubtitleOnline(int position, String localPath) {
        // Negative positions are ignored. The checked row moves only when setConfig returns 0, and
        // any other result shows a failure tip.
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

    private void updateSubtitleLayout() {
        // The error view shows only when neither embedded nor online subtitles are available.
        if (mEmbeddedSubtitleSize <= 0 && mOnlineSubtitleSize <= 0) {
            mSubTitleListView.setVisibility(View.GONE);
            mSubTitleErrorView.setVisibility(View.VISIBLE);
        } else {
            mSubTitleListView.setVisibility(View.VISIBLE);
            mSubTitleErrorView.setVisibility(View.GONE);
        }
    }

    private ListView mSubTitleListView;
    private TextView mSubTitleErrorView;
    private IController mDlnaController;
    private VodDLNACastingView mDlnaCastingLayout;
    private Device mFakeHDMIDevice;
    private int mEmbeddedSubtitleSize;
    private int mOnlineSubtitleSize;
    private List<Device> mDevices;
    private VodManager.AppDataListener mAppDataListener;
    /**
     * These are static and shared by every fragment instance.
     */
    private static DownloadTask mDownloadTask = null;
    private static String mDownloadSaveFolder;

    /**
     * Local "file:" URLs only set the download flag. A download task starts only when the switch
     * is on, the URL is not local and the session is not LAN.
     */
    private void transRealVideoUrl() {
        download = mVideo != null && mVideo.startsWith("file:");
        if (isDownloadTaskSwitchOn &&
                !TextUtils.isEmpty(mVideo) &&
                !mVideo.startsWith("file:") &&
                mAppDataListener != null && !mAppDataListener.isLan()) {
            // mDownloadTask is static and shared by every instance, so the previous task is
            // cleared before a new one replaces it.
            clearDownloadTask();
            XLLogVod.v(TAG, "DownloadTask start...mVideo : " + mVideo +" , mDownloadSaveFolder : " + mDownloadSaveFolder + " , mCurVideoIndex : " + mCurVideoIndex + " , isDownloadTaskSwitchOn : " + isDownloadTaskSwitchOn);
            String md5 = FileUtil.getMD5(mVideo);
            mDownloadTask = new DownloadTask(mActivity.getApplicationContext(), mDownloadSaveFolder, ConvertUtil.toDlnaURLEncoded(mVideo), md5);
            if (mSeriesVideoDataListener != null && !TextUtils.isEmpty(mSeriesVideoDataListener.getFileSize(mCurVideoIndex))) {
                try {
                    // The listener's size string is multiplied by 1024 before pre-creating the
                    // file. For example, "2048" becomes 2097152.
                    long fileSize = Long.parseLong(mSeriesVideoDataListener.getFileSize(mCurVideoIndex)) * 1024;
                    boolean createSuccess = mDownloadTask.preCreateVideoFile(mDownloadSaveFolder, md5, fileSize);
                    boolean startSuccess = false;
                    // A missing size, an unparsable size or a failed pre-create turns the switch
                    // off for this fragment. A failed start leaves the switch on and keeps the
                    // original mVideo.
                    if (createSuccess) {
                        startSuccess = mDownloadTask.start();
                        if (startSuccess) {
                            // From here on the player is given the task's play URL instead of the
                            // remote one.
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
     * synchronized covers only dispatching the request. The HDMI result arrives in a callback and
     * the DLNA stop runs on the pool, so the state becomes 3 (stopped) later, and only on success.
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
     * HDMI seeks only within [0, mVideoDuration] ms. A paused cast is resumed first. The position
     * is sent in whole seconds, so 95500 ms becomes 95. The DLNA path has no range check and sends
     * a formatted time string.
     */
    private synchronized void seekDLNA(final int targetPosition, boolean isPlaying) {
        XLLogVod.d(TAG, "seekDLNA....targetPosition : " + targetPosition + " , mVideoDuration : " + mVideoDuration + " , isPlaying : " + isPlaying);
        if (isHDMICasting) {
            if (targetPosition >= 0 && targetPosition <= mVideoDuration) {
                if (!isPlaying) {
                    goonDLNA();
                }
                HDMICastingUtil.getInstance(mActivity).setBaseURL(mAppDataListener != null ? mAppDataListener.getHost() : "");
                HDMICastingUtil.getInstance(mActivity).seek((int) (targetPosition / 1000), new HDMICastingUtil.HDMICallBack() {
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
     * targetVoice is a delta, not a level. The sum is clamped to [0, 100], so a level of 95 with
     * +10 becomes 100. The stored level changes only when the device reports success.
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
                    // In the DLNA path the level is read and written on the pool thread, unlike
                    // the HDMI path.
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
        XLLogVod.i(TAG, "seekVideoByTV isForward : " + forward);
        mCurPosition = -1;
        mDuration = -1;
        // This is cleared in seekToPlayer only when the player is not playing.
        isSeeking = true;
        if (mAPlayer != null) {
            try {
                mCurPosition = mAPlayer.getPosition();
                mDuration = mAPlayer.getDuration();
                if (forward) {
                    mNewPosition = mCurPosition + 10 * 1000;
                    // mNewPosition keeps the unclamped target, while mCurPosition holds the
                    // clamped one that is actually used.
                    mCurPosition = Math.min(mNewPosition, mDuration);
                } else {
                    mNewPosition = mCurPosition - 10 * 1000;
                    mCurPosition = Math.max(mNewPosition, 0);
                }
                XLLogVod.i(TAG, "seekVideoByTV mNewPosition : " + mNewPosition + " , mCurPosition : " + mCurPosition);
                formatSeekTimeToShow(mCurPosition, mDuration);
            } catch (Exception e) {
                XLLogVod.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        if (mCurPosition != -1 && mDuration != -1) {
            seekToPlayer(mCurPosition);
            mUIHandler.sendEmptyMessage(77899);
        }
    }

}
