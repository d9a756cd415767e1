package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.dlna.VodDLNACastingView;
import com.cyvolio.yueyangvod.net.response.VideoPlayedData;
import com.cyvolio.yueyangvod.utils.ScreenUtils;
import com.cyvolio.yueyangvod.utils.ToastUtil;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy;
import com.cyvolio.yueyangvod.vodplayer.TouchListenerProxy.TouchOperateType;
import com.cyvolio.yueyangvod.vodplayer.VodCenterProgressView.CenterProgressType;
import com.cyvolio.yueyangvod.vodplayer.VodPlayerFirstLoadingView;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.UpdateUserVideoPlayedCallback;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView.ViewLockState;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Plays a video locally or casts it over DLNA/HDMI, and turns touch and seek bar input into seek,
 * brightness and volume changes.
 */
public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView{

	public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();

	private final String LOCAL_FILE_PREFIX = "file:";
	/**
	 * Highest progress shown by the buffer loading view.
	 */
	private final int BUFFER_LOADING_VIEW_MAX_PROGRESS = 98;

	//计时器调度器，负责更新主界面播放状态
	private final ScheduledExecutorService mUpdateScheduler = Executors.newScheduledThreadPool(5);

	private boolean mIsDone = false;
	private int mVideoDuration, mCurPlayPos, mCurBufferPos, mMinuUpdate;
	public static int  AUDIO_PROGRESS_BAR_MAX = 100;
	private int mCurAudioProgress = 0;
	private int mPreAudioProgress;
	private APlayerAndroid mAPlayer;

	public static  ArrayList<String> mDlnaUrlList;
	private int mCurVideoDlnaIndex;

	//视频播放大小调整状态
	private int mCurSurfaceSizeType = 2;
	private float mScreenWidth;
	public static int isDlnaOrHDMIPlayingState = 3;
	private Activity mActivity;
	private final int SEEKBAR_SPEED = 100;

	private VodDLNACastingView mDlnaCastingLayout;
	private LinearLayout mDlnaSearchingLayout;
	private LinearLayout mDlnaSearchingNoDeviceLayout;
	
	private int NETWORK_CHECK_INTERVAL = 1000;
	
	//渲染状态
	private int mCurPrepareState;

	private static DownloadTask mDownloadTask = null;   //获取下载速度
	private StringBuilder download_speed;
	private boolean has_count_download_speed_every_two_seconds;
	private int download_speed_count;

	private String mTitle;
	private String mVideo;
	private boolean isHDMICasting;
	private boolean hasGotDlnaOrHDMIPosition;
	private int mCurDlnaAudioVoice = 0, mCurHDMIAudioVoice = 0, mCurDlnaPlayPos = 0, mCurDlnaMovePos = 0;
	private int mCurDlnaVolumeDelta;
	private CustomVideoPlayerView mVodPlayerView = null;
	private Handler mUIHandler = null;
	private int mCurPlayerSeekPosition = 0;
	private boolean mHasHDMIConnected, mVideoShowNext, hasShownNextVideoTip;
	private VodManager.AppDataListener mAppDataListener;
	private int mEmbeddedSubtitleSize, mOnlineSubtitleSize;
	//主按钮是否为播放按钮
	private boolean mIsMainBtnPlay = false;
	//用户是否已经定位
	private boolean isSeeking = false;
	//是否处于自动缓冲中
	private boolean isBuffering = true;

	//是否处于主动暂停中
	private boolean mIsOnPausing = false;

	private String mCurTimeElap;
	//上/下切换按钮操作
	private final int PLAY_ACTION_PRE = -1;
	private final int PLAY_ACTION_DEFAULT = 0;
	private final int PLAY_ACTION_NEXT = 1;
	private final int PLAY_ACTION_CLICK = 2;
	private int CUR_PLAY_ACTION = PLAY_ACTION_DEFAULT;
	private boolean mIsInited = false;

	private final int HIDE_SEEK_INFO_DELAY = 1000;
	//隐藏时间
	private Runnable mHideSeekInfoRunnable = new Runnable() {

		@Override
		public void run() {
			if(mVodPlayerView != null) {
				mVodPlayerView.hideCenterProgressView(false);
			}
		}
	};

	private final int DLNA_SEARCHING_DEVICE_DELAY = 5000;
	//dlna搜索超时
	private Runnable mDlnaNoDeviceRunnable = new Runnable() {

		@Override
		public void run() {
			if(mDlnaSearchingLayout != null) {
				mDlnaSearchingLayout.setVisibility(View.GONE);
				mDlnaSearchingNoDeviceLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	private final int DLNA_REFRESH_SEARCHING_DEVICE_DELAY = 300;
	private Runnable mDlnaRefreshingDeviceRunnable = new Runnable() {

		@Override
		public void run() {
			showCastingDevice(mActivity.getApplicationContext(), false);
		}
	};


	private final int DLNA_CAST_LOADING_DELAY = 5000;

	//超时时间
	private Runnable mDlnaCastLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			if(mDlnaCastingLayout != null) {
				mDlnaCastingLayout.showFailorErrorIcon(false);
				mDlnaCastingLayout.showCastingError(mActivity.getResources().getString(R.string.vod_dlna_casting_overtime));
			}
		}
	};


	//字幕加载超时
	private final int ONLINE_SUBTITLE_LOADING_DELAY = 5000;
	private Runnable mOnlineSubtitleLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			if(mSubTitleLoadingView != null) {
				mSubTitleLoadingView.setVisibility(View.GONE);
			}
			// The error view replaces the list only when neither embedded nor online subtitles
			// were found before the timeout.
			if(mEmbeddedSubtitleSize <= 0 && mOnlineSubtitleSize <= 0 && mSubTitleListView != null && mSubTitleErrorView != null) {
				mSubTitleListView.setVisibility(View.GONE);
				mSubTitleErrorView.setVisibility(View.VISIBLE);
			}
		}
	};

	private Runnable mPlayerSeekRunnable = new Runnable() {

		@Override
		public void run() {

			XLLogVod.d(TAG, "mPlayerSeekRunnable run......mCurPlayerSeekPosition : " + mCurPlayerSeekPosition);

			if(mVodPlayerView != null) {
				// The guard checks the view, but the seek is applied to mAPlayer.
				mAPlayer.setPosition(mCurPlayerSeekPosition);
			}
		}
	};

	private final int DLNA_NEXT_VIDEO_DELAY = 5000;
	private Runnable mDlnaNextVideoRunnable = new Runnable() {

		@Override
		public void run() {
			if(isDlnaCastingVisible()) {
				// The index is bounds-checked before replaying on the cast device, so an
				// out-of-range index skips the replay.
				if(mCurVideoDlnaIndex >= 0 && mDlnaUrlList.size() > mCurVideoDlnaIndex) {
					playDLNA(isHDMICasting, mDlnaUrlList.get(mCurVideoDlnaIndex));
				}
			} else {
				// Without casting, the current video restarts from position 0.
				startPlayVideo(mTitle, mVideo, 0);
			}
			mVodPlayerView.showControlBar();
		}
	};

	private float mDlnaVolumeLastY = -1, mDlnaVolumeCurY = -1;

	private VodPlayerFirstLoadingView.FirstLoadingInfoListener mOnFirstLoadingInfoListener = new VodPlayerFirstLoadingView.FirstLoadingInfoListener() {

		@Override
		public void onFirstLoadingBackClicked() {
			finishOperation();
		}
	};

	private boolean isDownloadTaskSwitchOn = false;

	// 字幕相关
	private ListView mSubTitleListView;//主页面字幕列表
	private LinearLayout mSubTitleLoadingView;//字幕加载view
	private TextView mSubTitleErrorView;//字幕错误view
	private long mSubtitleOnlineTaskID = 0;

	private UpdateUserVideoPlayedCallback mUpdateVideoPlayedListener = new UpdateUserVideoPlayedCallback() {

		@Override
		public void onUpdateFinish(int result, VideoPlayedData videoPlayed, int position) {
			XLLogVod.w(TAG, "onUpdateFinish result : " + result + " , videoPlayed id : " + (videoPlayed == null ? "null" : videoPlayed.getId()));
		}
	};

	private Handler.Callback mTaskOperateMessageListener = new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 77892: // 定时更新播放进度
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
					if(!hasGotDlnaOrHDMIPosition && isDlnaOrHDMIPlayingState == 1 && mCurDlnaPlayPos <= mVideoDuration) {
						getDLNAPosition();
					}
					// Flips on every tick, so while casting the remote position is queried at most
					// every other update, and only while the state is 1 and the last known
					// position is within the duration.
					hasGotDlnaOrHDMIPosition = !hasGotDlnaOrHDMIPosition;
				} else {
					// 下载速度计算
					Bundle data = msg.getData();
					if(data != null) {
						int pos = data.getInt("bundle_key_progress");
						// Flips on every tick, so the download speed is sampled on every second
						// update only, and at most 30 samples are kept.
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


						// The runnable sends -1 when there is no player, so non-positive values
						// keep the previous position.
						if(pos > 0) {
							mCurPlayPos = pos;
						}
						// While the user drags, -1 is passed instead of the playback position, so
						// the bar is not pulled back to the playing point.
						if(isSeeking) {
							mVodPlayerView.updateProgress(-1, "", SEEKBAR_SPEED);
						} else {
							mVodPlayerView.updateProgress(mCurPlayPos, "", SEEKBAR_SPEED);

							if(mAPlayer != null) {

								// The tip shows once per video, only when the duration is known
								// (>0) and at most 5000 ms remain.
								if(mVideoShowNext && !hasShownNextVideoTip && hasNextVideo() && mAPlayer.getDuration() > 0 && mAPlayer.getPosition() + 5000 >= mAPlayer.getDuration()) {
									mVodPlayerView.showCenterTipsWithNoAnimation(mActivity.getResources().getString(R.string.vod_center_tips_play_next_video));
									hasShownNextVideoTip = true;
								}
							}
						}
						// An empty or non-numeric config value, or no player, counts as a buffer
						// position of 0.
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
							// Once playback is within 2000 ms of the end, the stored position goes
							// back to 0. For example, with a duration of 120000, a position of
							// 118000 becomes 0.
							if(mCurPlayPos >= mAPlayer.getDuration() - 2000) {//重置播放进度
								mCurPlayPos = 0;
							}
						}
					}
				}
				break;

			case 77894: // 播放出错
				// Listeners are cleared before the error is handled, so no more player callbacks
				// reach this fragment.
				clearPlayerListeners();
				handlePlayError(R.string.vod_toast_play_error);
				break;

			case 77896: // 分片失败
				XLLogVod.d(TAG, "onSlicedFailed runOnUiThread");
				mVodPlayerView.setBottomBarLock(false,null);
				mVodPlayerView.hideCircleLoading();
				ToastUtil.getIntance().toast(mActivity.getString(R.string.vod_toast_url_error));
				break;

			// msg.arg1 carries the error code that is passed on to handlePlayError.
			case 77898: { // 带错误码的播放出错
				int errorCode = msg.arg1;
				handlePlayError(errorCode);
			}
			break;

			case 77899: // 定位结束
				isSeeking = false;
				break;
			default:
				break;
			}
			// Every message is reported as handled, including unknown codes.
			return true;
		}
	};

	private Runnable mUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			// Ticks keep being posted after playback is done as long as the casting view is shown,
			// so remote progress still updates.
			if(!mIsDone || isDlnaCastingVisible()) {
				int pos = -1;
				if(mAPlayer != null) {
					pos = (int) mAPlayer.getPosition();
				}

				Bundle bundle = new Bundle();
				// The message goes to the UI handler, so the view updates in handleMessage run on
				// its thread and not on the scheduler thread.
				Message msg = mUIHandler.obtainMessage();
				msg.what = 77892;
				bundle.putInt("bundle_key_progress", pos);

				// Cycles through 0..10 and wraps to 0 on the tick after 10.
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

	private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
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
				// Auto-hide is paused while the lock toggles, so the bar is not hidden mid-switch,
				// and then re-armed.
				mVodPlayerView.autoHideControlBar(false);
				mVodPlayerView.switchScreenLock();
				mVodPlayerView.autoHideControlBar(true);
			}
		}
	};

	private int mCurPosition = -1;
	private int mNewPosition = -1;
	private int mDuration = -1;
	private float mSeekMsPerPix = 0;

	/**
	 * Step size in milliseconds for a single fast-forward or rewind.
	 */
	private final int SEEK_DEFAULT_SECONDS = 10*1000;//单次按键快进快退10秒钟
	public CustomVideoPlayerFragment() {
	}

	private SeekBar.OnSeekBarChangeListener mOnSeekBarVideoChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				mCurTimeElap = VodUtil.formatTime(getContext(), progress);
				formatSeekTimeToShow(progress, mVideoDuration);

				mVodPlayerView.updateTimeElap( mCurTimeElap);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			isSeeking = true;
			// During casting, auto-hide is left as it is.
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
				// When playback has finished, a seek restarts the video at the chosen position,
				// since the player can no longer just seek.
				if(mIsDone) {
					mCurPlayerSeekPosition = progress;
					startPlayVideo(mTitle, mVideo, mCurPlayerSeekPosition);
					return;
				}

				mVodPlayerView.autoHideControlBar(true);
				if(mAPlayer != null) {
					// mCurPlayPos changes only when the player accepted the seek.
					if(seekToPlayer(progress)) {
						mCurPlayPos = progress;
					}
				}
			} else {
				// The casting seek uses the bar's progress and keeps the current play or pause
				// state.
				seekDLNA(seekBar.getProgress(), isPlaying());
				mCurDlnaPlayPos = progress;
			}
			mVodPlayerView.hideCenterProgressView(false);
			// isSeeking is cleared through the handler, so it changes on the handler thread in
			// order with the progress ticks.
			mUIHandler.sendEmptyMessage(77899);
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnSeekBarAudioChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			XLLogVod.d(TAG, "VerticalSeekBar onProgressChanged fromUser " + fromUser);

			if(!fromUser) {
				AudioManager am = (AudioManager) mActivity.getApplication().getSystemService(Context.AUDIO_SERVICE);
				if(am != null) {

					// Only programmatic changes set the system volume. The bar is scaled to the
					// stream's range, e.g. a progress of 40 with a max of 15 gives 6.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ((float) progress / CustomVideoPlayerFragment.AUDIO_PROGRESS_BAR_MAX)), 0);
					mCurAudioProgress = progress;
					// A progress of 0 or less shows the silent icon.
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
			// Auto-hide resumes only after the first buffering, so the bar stays visible while the
			// video first loads.
			if(mVodPlayerView != null && !isFirstBuffering()) {
				mVodPlayerView.autoHideControlBar(true);
			}
		}
	};


	TouchListenerProxy.ProxyTouchListener mOnSurfaceViewTouchListener = new TouchListenerProxy.ProxyTouchListener() {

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
			// No seeking while either lock state is active.
			if(mVodPlayerView != null && (mVodPlayerView.getLockState() == ViewLockState.Locking_LockButton || mVodPlayerView.getLockState() == ViewLockState.Locking_LockBottomBar)) {
				return;
			}
			float pos = (curX - lastX) * mSeekMsPerPix;
			// onTouchMoveStart sets this to -1 for a casting drag, so the first move starts from
			// the last known remote position instead of a stale one.
			if ( mCurDlnaMovePos < 0) {
				mCurDlnaMovePos = mCurDlnaPlayPos;
			}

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

			// With the lock button engaged, a drag only toggles the control bar. With the bottom
			// bar locked, it is ignored.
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
					// The player duration is used when a player exists, otherwise mVideoDuration.
					mDuration = mAPlayer != null ? (int)mAPlayer.getDuration() : mVideoDuration;
					// A swipe across the full screen width moves 20% of the duration. For example,
					// 600000 ms over 1920 px gives 62.5 ms per pixel, so a full swipe moves 120000
					// ms.
					mSeekMsPerPix = mDuration * 0.2f / mScreenWidth;
					XLLogVod.i(TAG, "onTouchMoveStart() mCurDlnaPlayPos : " + mCurDlnaPlayPos + " , mDuration : " + mDuration + " , mSeekMsPerPix : " + mSeekMsPerPix);
				} else {
					mCurPosition = -1;
					mDuration = -1;
					// If the player throws, mCurPosition and mDuration stay -1, so the drag and
					// release skip local seeking.
					if(mAPlayer != null) {
						try {
							mCurPosition = (int) mAPlayer.getPosition();
							mDuration = (int) mAPlayer.getDuration();
							mSeekMsPerPix = mDuration * 0.2f / mScreenWidth;

							mVodPlayerView.showCenterProgressWithTextView(mCurPosition, mDuration);
						} catch(Exception e) {
							XLLogVod.d(TAG, e.getMessage());
							e.printStackTrace();
						}
					}
					// Sent right after isSeeking is set, so for local playback the flag is cleared
					// as soon as the handler runs.
					mUIHandler.sendEmptyMessage(77899);
				}
			} else if(touchType == TouchOperateType.touch_moveVerticalLeft) {
				if(isDlnaCastingVisible()) {
					return;
				}
				// A value of 0 means the brightness has not been read yet. After the first read,
				// later drags continue from the value they left behind. The full screen height
				// covers the 0..255 range.
				if(mCurBrightness == 0) {
					mCurBrightness = ScreenUtils.getScreenBrightness(mActivity);
					mBrightnessStepPerPix = 255.0f / mScreenHeight;
					XLLogVod.d(TAG, "SurfaceViewTouchListener mBrightnessStepPerPix:" + mBrightnessStepPerPix);
				}

				mVodPlayerView.showCenterProgressView(CenterProgressType.CenterProgress_Brightness, (int) mCurBrightness, 255);
				XLLogVod.d(TAG, "Brightness init: " + mCurBrightness);

			} else if(touchType == TouchOperateType.touch_moveVerticalRight) {
				// The audio manager and max volume are read once per listener. If there is no
				// service, volume gestures do nothing.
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

				if(!isDlnaCastingVisible()) {
					mCurAudio = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// The volume is shown on a 0..100 scale, e.g. 7 of 15 gives 46.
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

			if(touchType == TouchOperateType.touch_moveHorizontal) {
				XLLogVod.v(TAG, "onTouchMoveUp() mVodPlayerView.getSeekBarProgress() : " + mVodPlayerView.getSeekBarProgress() + " , mIsDone : " + mIsDone + " , mCurPosition : " + mCurPosition + " , mDuration : " + mDuration + " , mCurDlnaMovePos : " + mCurDlnaMovePos);

				if(isDlnaCastingVisible()) {
					seekDLNA(mCurDlnaMovePos, isPlaying());
				} else if(mCurPosition != -1 && mDuration != -1) {
					seekToPlayer( mCurPosition);
				}
				mUIHandler.sendEmptyMessage(77899);

			} else if(touchType == TouchOperateType.touch_moveVerticalRight) {
				// Screen Y grows downward, so an upward swipe (last Y above current Y) gives a
				// positive delta. It is then scaled to the 0..100 bar. For example, with a height
				// of 1080 px and a max volume of 15, a 540 px swipe up gives 7.5 units, which is a
				// change of 50.
				float delta = (mDlnaVolumeLastY - mDlnaVolumeCurY) * mVolumeStepPerPix;
				mCurDlnaVolumeDelta = (int) (delta / mMaxAudio*AUDIO_PROGRESS_BAR_MAX);
				XLLogVod.v(TAG, "mDlnaController.setDLNAVoice....mDlnaVolumeLastY : " + mDlnaVolumeLastY + " , mDlnaVolumeCurY : " + mDlnaVolumeCurY + " , delta : " + delta);
				setDLNAVoice(mCurDlnaVolumeDelta);
				// Resetting to -1 lets the next casting volume gesture record a fresh start Y.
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

			mCurBrightness += (lastY - curY) * mBrightnessStepPerPix;

			// Clamped to 1..255 so a drag never sets the brightness to zero.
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

			if(isDlnaCastingVisible()) {
				// Only the first Y of the gesture is kept, so the final delta spans the whole
				// swipe rather than the last step.
				if(mDlnaVolumeLastY < 0) {
					mDlnaVolumeLastY = lastY;
				}
				mDlnaVolumeCurY = curY;
				return;
			}

			// An upward drag (smaller Y) raises the volume. The result is clamped to 0..max before
			// it is shown.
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
			singleTap();
		}
	};

}
