package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.aplayer.aplayerandroid.APlayerAndroid;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.utils.NetHelper;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.ICustomVideoView;
import com.cyvolio.yueyangvod.xunleidownload.DownloadTask;

//将所有播放器控制操作集中到Fragment中
@SuppressWarnings("unused")
public class CustomVideoPlayerFragment extends Fragment implements ICustomVideoView {
	public static final String TAG = CustomVideoPlayerFragment.class.getSimpleName();
	
	// 初始化参数, 不随状态量变化
	private Activity mActivity = null;
	private CustomVideoPlayerView mVodPlayerView;
	private VodManager.AppDataListener mAppDataListener;

	private Handler mVideoPositionHandler;
	private APlayerAndroid mAPlayer;
	private String mVideo;
	private int mVideoDuration = 0, mCurPlayPos;
	private String mTitle;
	private boolean isPlayingVideo, isSeeking;
	private int mCurBuffer;
	private int mCurPosition, mCurPlayerSeekPosition = 0;

	private long video_head_pull_time_start = 0;
	private long total_buffer_time = 0;
	private long this_buffer_time = 0;
	private int buffer_count = 0;
	private long average_buffer_time = 0;
	private boolean hasRecordBufferCount = false;
	private long video_head_pull_time = 0;
	private boolean mSeekBufferRecordDone = false, mFirstBufferRecordDone = false;
	private long mFirstBufferTime = 0, mFirstBufferTime_Start = 0, mSeekBufferTime = 0;
	private long first_screen_buffer_time = 0;
	private boolean mIsDone, hasRecordDownloadState, download, isLanPre, isLan;
	private int CUR_PLAY_ACTION = 0;


	
	// ---------------------------------------------------------------------
	private void initPlayerListener() {
		if (mAPlayer != null) {
			mAPlayer.setOnOpenSuccessListener(new APlayerAndroid.OnOpenSuccessListener() {// set the on open listener
				@Override
				public void onOpenSuccess() {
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
					// Stamps the 0 to 1 state transition; onOpenComplete subtracts this stamp to
					// get video_head_pull_time.
					if (nCurrentState == 1 && nPreState == 0) {
						video_head_pull_time_start = System.currentTimeMillis();
					}
					
					// Only state 4 counts as playing; every other state stops the position
					// broadcast task.
					isPlayingVideo = (nCurrentState == 4);
					if (isPlayingVideo) {
						// With a resume position pending, broadcasting waits 5000 ms so the seek
						// issued in onOpenComplete can run before positions are reported.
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

					// On open failure, both the button and cancelling the dialog finish the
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
						video_head_pull_time = System.currentTimeMillis() - video_head_pull_time_start;

						mVideoDuration = mAPlayer.getDuration();
						mVodPlayerView.mediaPlayerPrepared(mCurPlayPos, mVideoDuration);						
						// The resume seek waits until the duration is known, because the seek info
						// display needs it.
						if (mCurPlayerSeekPosition > 0) {
							seekToPlayer(mCurPlayerSeekPosition);
							formatSeekTimeToShow(mCurPlayerSeekPosition, mVideoDuration);
							autoHideSeekInfo(true, 1000);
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
					
					// The last position is sent before the task stops, so the final position still
					// goes out.
					sendVideoPositionBroadcast();
					stopVideoPositionBroadcastTask();
					
					//播放错误
					if (TextUtils.equals(playRet, "0x80000003")) {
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
						recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_ENDED);
						// An end more than 3000 ms short of the duration is treated as an
						// interruption, not a natural end. With duration 600000 and position
						// 590000, 593000 < 600000 shows the error dialog. With position 598000,
						// 601000 is not below 600000, so it counts as finished.
						if ((mAPlayer.getPosition() + 3000) < mVideoDuration) {
							String tipContent;
							if (NetHelper.isNetworkAvailable(getActivity().getApplicationContext())) {//网络可用
								XLLogVod.d(TAG,"isDeviceOnline : "
											+ ((mAppDataListener != null) ?  mAppDataListener.isDeviceOnline() : null)
												+ " , Coturn : "
													+ ((mAppDataListener != null) ? mAppDataListener.isCoturn() : null));
								// Tip priority: device offline first, then a switch away from the
								// LAN, then a generic network error. No network at all overrides
								// all three.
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
							// When nextBtnOperation returns false, the view is put into the
							// completed state with progress at full duration.
							if (!nextBtnOperation()) {
								mVodPlayerView.showCenterTipsWithNoAnimation(mActivity.getResources().getString(R.string.vod_center_tips_play_complete));
								mCurPosition = mVideoDuration;
								mVodPlayerView.updateProgress(mCurPosition, "", 100);
								mVodPlayerView.updatePlayBtnImg(true);
								// When casting is visible, casting is quit instead of marking the
								// video done.
								if (isDlnaCastingVisible()) {
									quitDlnaCasting(true);
								} else {
									mIsDone = true;
								}
								mVodPlayerView.showControlBar();
							}
						}
						
						// playNext runs after both the interrupted and the natural-end branches.
						playNext();
						
					} else if (TextUtils.equals(playRet, "0x1")) {//播放动作
						CUR_PLAY_ACTION = 0;
					}
				}
			});
			
			//播放器缓冲进度监听
			mAPlayer.setOnBufferListener(new APlayerAndroid.OnBufferListener() {
				
				@Override
				public void onBuffer(int progress) {
					mCurBuffer = progress;
					// Buffer progress 0 on a non-downloaded, non-cast video that started on LAN
					// but is no longer on LAN shows the LAN-change dialog, which finishes the
					// activity.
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

					if (progress >= 0 && progress < 100) {
						// Only the first progress below 100 stamps the start, so repeated partial
						// updates do not reset it.
						if (!hasRecordBufferCount) {
							hasRecordBufferCount = true;
							this_buffer_time = System.currentTimeMillis();
						}
					} else if (progress == 100) {
						hasRecordBufferCount = false;
						XLLogVod.i(TAG, "onBuffer progress == 100 , start this_buffer_time : " + this_buffer_time);
						// A 100 with no earlier partial update adds nothing to the totals.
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
							// Integer average: a total of 7000 ms over 3 buffers gives 2333.
							average_buffer_time = total_buffer_time / buffer_count;
						}						
					}
					
					// The seek buffering record is written once until mSeekBufferRecordDone is
					// cleared. mSeekBufferTime must hold the start stamp before this point.
					if (progress == 100 && !mSeekBufferRecordDone) {
						mSeekBufferTime = System.currentTimeMillis() - mSeekBufferTime;
						XLLogVod.d(TAG,"DownloadInfo mCurPlayerSeekPosition : " + mCurPlayerSeekPosition + " , mSeekBufferTime : " + mSeekBufferTime);
						// The record goes under the app path plus "/cache", or to an empty path
						// when no listener is set.
						VodUtil.getInstance().saveDownloadLibRecord(
								mAppDataListener != null ? mAppDataListener.getAppPath() + "/cache" : "",
										"DownloadInfo mCurPlayerSeekPosition : " + mCurPlayerSeekPosition + " , mSeekBufferTime : " + mSeekBufferTime + "\n");
						mSeekBufferRecordDone = true;
					}
					//更新缓冲进度
					if (mVodPlayerView != null) {
						// Progress of 98 or more counts as buffered and hides the loading circle.
						if (mCurBuffer < 98) {
							// PLAYER_BUFFER_START is recorded once, and only for progress above
							// zero.
							if (!hasRecordDownloadState && progress > 0) {
								recordDownloadTaskEvent(DownloadTask.PlayerEvent.PLAYER_BUFFER_START);
								hasRecordDownloadState = true;
							}
							// The loading circle is not shown over a visible center text tip.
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
					// First-frame timing is recorded once. first_screen_buffer_time excludes the
					// head pull time: 2400 ms to first frame minus 900 ms head pull gives 1500.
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

					// The control bar is not auto-hidden while the network dialog is up.
					if (!mVodPlayerView.isNetworkDialogShowing()){
						mVodPlayerView.autoHideControlBar(true);
					}

					XLLogVod.d(TAG, "onSeekComplete, hideLoading");
					mVodPlayerView.hideCircleLoading();
					autoHideSeekInfo(true, 1000);
					isSeeking = false;

					// The position is broadcast 1500 ms after the seek completes, not right away.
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
}
