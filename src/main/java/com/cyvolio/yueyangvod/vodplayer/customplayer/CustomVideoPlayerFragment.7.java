package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.DLNAContainer;
import com.cyvolio.yueyangvod.dlna.DLNAUtil;
import com.cyvolio.yueyangvod.dlna.IController;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.NoScrollViewPager;
import com.cyvolio.yueyangvod.view.SlideSwitch;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy;
import com.cyvolio.yueyangvod.vodplayer.VodPlayerFirstLoadingView;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {
    /** 该Fragment的TAG */
    public final static String TAG = CustomVideoPlayerFragment.class.getSimpleName();
    private Serializable mToken;
    /** 标题 */
    private String mTitle;
    /** 播放地址 */
    private String mVideo;

    /** APlayer播放器 */
    private APlayerAndroid mAPlayer;
    /** UI线程的Handler */
    private Handler mUIHandler;

    /** 线程池 */
    private ExecutorService mCachedThreadPool;

    /** 视频播放控制界面 */
    private CustomVideoPlayerView mVodPlayerView;
    /** 视频信息界面 */
    private FrameLayout mVodInfoLayout;

    private boolean mIsDone;
    /** 是否是播放 */
    private boolean isPlayingVideo;

    /** 当前播放状态：仅dlna,仅hdmi播放 */
    public static int isDlnaOrHDMIPlayingState = 3;
    /** 视频总时长 */
    private int mVideoDuration;

    /** 调整video进度的seekBar */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarVideoChangeListener;
    /** 调整音量的seekBar */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarAudioChangeListener;

    /** 当前音量控制值 */
    private int mCurAudioProgress;
    /** 当前视频播放进度值 */
    private int mCurPlayerSeekPosition;

    /** 播放器点击事件的监听器 */
    private View.OnClickListener mOnBtnClickListener;
    /** 准备播放时监听 */
    private VodPlayerFirstLoadingView.FirstLoadingInfoListener mOnFirstLoadingInfoListener;

    /** 记录当前是否是在下载播放的 */
    private boolean download;

    /** 上报相关信息 */
    private String sn;
    private boolean isLan;
    private String file_type;
    private String file_size;
    private String file_duration;
    private long video_head_pull_time;
    private long first_screen_buffer_time;
    private long average_buffer_time;
    private int buffer_count;
    private StringBuilder download_speed;
    private String video_bitrate;
    private int seek_count;
    private String video_ratio;

    /** 播放画面的touch事件监听 */
    TouchListenerProxy.ProxyTouchListener mOnSurfaceViewTouchListener;

    /** 宿主Activity */
    private Activity mActivity;
    private VodManager.AppDataListener mAppDataListener;

    /**
     * No arguments bundle is set here, so getArguments returns null for this instance.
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
        CustomVideoPlayerFragment fragment = new CustomVideoPlayerFragment();

        Bundle args = new Bundle();
        args.putBoolean("video_show_next_key", showNext);
        args.putString("target_category_id", targetCategoryId);
        args.putString("target_category_name", targetCategoryName);
        fragment.setArguments(args);
        return fragment;
    }

    /** dlna 当前播放url集合 */
    public static ArrayList<String> mTitleList;
    /**
     * These static lists are shared across instances and indexed in step, so entry i of each one
     * describes the same video.
     */
    public static ArrayList<String> mDlnaUrlList;
    public static ArrayList<Serializable> mTokenList;

    public static ArrayList<String> mVideoUrlList;
    public static ArrayList<Long> mVideoDurationList;

    private boolean mVideoShowNext;
    private int mCurVideoIndex;
    private int mCurVideoDlnaIndex;

    /** dlna */
    private VodDLNACastingView mDlnaCastingLayout;
    private RelativeLayout mDlnaDeviceLayout;
    private ImageView mDlnaTipBtn;
    private TextView mDlnaRefreshBtn;
    private LinearLayout mDlnaSearchingLayout;
    private LinearLayout mDlnaSearchingNoDeviceLayout;
    private TextView mDlnaSearchingTextView;
    private ListView mDlnaDeviceListView;
    private IController mDlnaController;
    private String mDlnaUrl;
    private Runnable mDlnaRefreshingDeviceRunnable;
    private Runnable mDlnaNextVideoRunnable;

    /** 字幕视频设置view */
    private RelativeLayout mVideoSettingLayout;
    private TabLayout mVideoSettingTabLayout;
    private NoScrollViewPager mVideoSettingViewPager;

    /** 字幕相关 */
    private RelativeLayout mSubTitleLayout;
    private RelativeLayout mAudioTrackLayout;
    private ListView mSubTitleListView;
    private ListView mAudioTrackListView;
    private LinearLayout mSubTitleLoadingView;
    private TextView mSubTitleErrorView;
    private TextView mAudioTrackErrorView;
    private SlideSwitch mSubtitleSwitch;
    private VideoPlayerInfoAdapter mSubTitleAdapter;
    private String mSubtitleOnlinePath;
    private long mSubtitleOnlineTaskID;
    private BroadcastReceiver mSubtitleBroadcastReceiver;

    private long mFirstBufferTime;
    private boolean hasShownNextVideoTip;

    private int mCurPosition;

    /** dlna */
    private boolean isCastingOnly;
    /** HDMI->投屏 */
    private boolean isHDMICasting;

    private void initView(View view) {
        mVodPlayerView = (CustomVideoPlayerView) view.findViewById(R.id.vod_player_layout);
        mVodInfoLayout = (FrameLayout) view.findViewById(R.id.vod_video_info_layout);

        mVodPlayerView.showFirstLoading("", mOnFirstLoadingInfoListener);
        mVodPlayerView.setLoadingBackBtnVisible(true);
        // The listener fields are passed in here, so they must be created before initView runs.
        mVodPlayerView.initListener(mCurAudioProgress,VodUtil.getTimeString(), null, mOnBtnClickListener, mOnSurfaceViewTouchListener, mOnSeekBarVideoChangeListener, mOnSeekBarAudioChangeListener);
        mVodPlayerView.showControlBar();

        mDlnaDeviceLayout = (RelativeLayout) view.findViewById(R.id.vod_dlna_list_layout);
        mDlnaTipBtn = (ImageView) view.findViewById(R.id.iv_vod_dlna_title_tip);
        mDlnaTipBtn.setOnClickListener(new View.OnClickListener() {
            String url;

            @Override
            public void onClick(View v) {
                if (mAppDataListener != null) {
                    // The Chinese guide page is chosen only when the default locale's language
                    // matches simplified Chinese.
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
                restartDLNAService();
                mDlnaSearchingLayout.setVisibility(View.VISIBLE);
                mDlnaSearchingNoDeviceLayout.setVisibility(View.GONE);
                mDlnaDeviceListView.setVisibility(View.GONE);
                // Earlier pending refreshes are removed first, so repeated taps leave only one
                // refresh queued, 300 ms after the last tap.
                mUIHandler.removeCallbacks(mDlnaRefreshingDeviceRunnable);
                mUIHandler.postDelayed(mDlnaRefreshingDeviceRunnable, 300);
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
                // When only casting, stopping the cast ends the screen and resets the shared state
                // to 3; otherwise casting is left and local playback stays.
                if (isCastingOnly) {
                    stopDLNA();
                    isDlnaOrHDMIPlayingState = 3;
                    mActivity.finish();
                } else {
                    quitDlnaCasting(true);
                }
            }
        });

        // The next button is shown as usable only when more than one URL is held; a null list
        // counts as one.
        mVodPlayerView.updateNextBtnImg(mVideoUrlList == null ? false : mVideoUrlList.size() > 1);

        /** 视频播放附属设置等 */
        mVideoSettingLayout = (RelativeLayout) view.findViewById(R.id.rl_vod_video_player_setting);
        // This listener consumes clicks so they do not pass to the views underneath the settings
        // panel.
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
                // Toggles before the subtitle list or adapter exists are ignored.
                if (mSubTitleListView == null || mSubTitleAdapter == null) {
                    return;
                }

                mSubTitleListView.setClickable(isChecked);
                mSubTitleAdapter.setShowSelection(isChecked);
                if (isChecked) {
                    // 选中了显示字幕
                    mAPlayer.setConfig(504, "1");
                    // An embedded subtitle is selected by its checked position; an external one is
                    // loaded only when a downloaded path exists, otherwise only the on flag is
                    // sent.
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
        // This always reports true whatever the buffering state.
        return true;
    }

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
        // Moving on needs the title, URL and token lists all to hold an entry past mCurVideoIndex;
        // with 3 entries and index 1, sizes of 3 > 2 allow the move to index 2, and at index 2 the
        // call returns false and does nothing.
        boolean result = mVideoShowNext && mTitleList != null && mTitleList.size() > mCurVideoIndex + 1 && mVideoUrlList != null && mVideoUrlList.size() > mCurVideoIndex + 1
                && mTokenList != null && mTokenList.size() > mCurVideoIndex + 1;
        if (result) {
            mVodPlayerView.hideCenterProgressView(false);

            if (isDlnaCastingVisible()) {
                stopDLNA();
                mDlnaCastingLayout.showLoadingBar(true);

                // While casting, the cast position advances on mCurVideoDlnaIndex alone, so
                // mCurVideoIndex keeps pointing at the video last played locally.
                mCurVideoDlnaIndex++;
                XLLogVod.i(TAG, "nextBtnOperation...mCurVideoIndex : " + mCurVideoIndex + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex
                        + " , total size : " + (mVideoUrlList == null ? -1 : mVideoUrlList.size()));
                mVodPlayerView.updateNextBtnImg(mDlnaUrlList.size() > mCurVideoDlnaIndex + 1);
                if (mTitleList.size() > mCurVideoDlnaIndex && mDlnaUrlList.size() > mCurVideoDlnaIndex) {
                    if (mVodPlayerView != null) {
                        mVodPlayerView.initTitle(mTitleList.get(mCurVideoDlnaIndex));
                        if (mVideoDurationList != null && mVideoDurationList.size() > mCurVideoDlnaIndex) {
                            // intValue keeps only the low 32 bits, so the duration must fit in an
                            // int.
                            mVideoDuration = new Long(mVideoDurationList.get(mCurVideoDlnaIndex)).intValue();
                        }
                    }
                    if (!isHDMICasting) {
                        mDlnaCastingLayout.updateCastingTips(false, DLNAUtil.formatDeviceName(getContext(), DLNAContainer.getInstance().getSelectedDevice()));
                        // A DLNA device gets the next video after a 5 second delay, while HDMI
                        // casting posts it at once; the tip text is updated first so the loading
                        // bar shows what is being cast to.
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, 5 * 1000);
                    } else {
                        mDlnaCastingLayout.updateCastingTips(false, mActivity.getResources().getString(R.string.vod_hdmi_casting_text));
                        mUIHandler.postDelayed(mDlnaNextVideoRunnable, 0);
                    }
                }
            } else {

                // The report is sent before mCurVideoIndex moves, so it carries the statistics of
                // the video that just ended.
                VodUtil.getInstance().reportVideoDetailInfo(sn, isLan, file_type, download, file_size, file_duration, video_bitrate,
                        video_head_pull_time, first_screen_buffer_time, mFirstBufferTime, average_buffer_time, seek_count, buffer_count,
                        download_speed != null ? download_speed.toString() : "", NetHelper.isWifi(mActivity.getApplicationContext()),
                        video_ratio);

                mCurVideoIndex++;
                XLLogVod.i(TAG, "nextBtnOperation...mCurVideoIndex : " + mCurVideoIndex + " , mCurVideoDlnaIndex : " + mCurVideoDlnaIndex
                        + " , total size : " + (mVideoUrlList == null ? -1 : mVideoUrlList.size()));

                mTitle = mTitleList.get(mCurVideoIndex);
                mVideo = mVideoUrlList.get(mCurVideoIndex);

                transRealVideoUrl();

                /** dlna */
                mDlnaUrl = mDlnaUrlList.get(mCurVideoIndex);
                mToken = mTokenList.get(mCurVideoIndex);

                // 恢复实例数据
                mCurPosition = 0;
                mCurPlayerSeekPosition = 0;
                hasShownNextVideoTip = false;
                mIsDone = true;

                // With 3 URLs and the new index at 2, 3 > 3 is false, so the button shows that no
                // further video exists.
                mVodPlayerView.updateNextBtnImg(mVideoUrlList.size() > mCurVideoIndex + 1);

                startPlayVideo(mTitle, mVideo, 0);

                mVodPlayerView.showControlBar();
            }
        }
        return result;
    }

    private void onlineSubtitleDownloadComplete(final int position) {
        // A negative position registers nothing; otherwise any earlier receiver is unregistered
        // first so only one download listener is ever held.
        if (position >= 0) {
            if (mActivity != null && mSubtitleBroadcastReceiver != null) {
                mActivity.unregisterReceiver(mSubtitleBroadcastReceiver);
            }

            mSubtitleBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields -1, and a task ID of 0 means no subtitle download is
                    // pending, so neither case triggers an update.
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
     * The HDMI path reports through a result code where 0 is success, and the DLNA path reports
     * through a boolean; in both, state 2 and the play image are set only after the device
     * confirms the pause.
     */
    private synchronized void pauseDLNA() {
        if (isHDMICasting) {
            // Without a listener the base URL falls back to an empty string.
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
                // The DLNA pause call runs on the pool, off the UI thread, and is skipped once the
                // pool is shut down; the result is handed back to the UI thread before touching
                // views.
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
        XLLogVod.i(TAG, "func pausePlayer");
        boolean result = false;
        try {
            // The play image is switched before the checks, so it changes even when no pause is
            // issued.
            mVodPlayerView.updatePlayBtnImg(true);

            // Returns false when there is no player or nothing is playing; an exception is logged
            // and also yields false.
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
}
