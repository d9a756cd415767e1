/*
 * Records and restores video playback progress keyed by user, device and file path. play looks up
 * a saved position for a device file and starts the player with it, passing ACTION_VIDEO_POSITION
 * and a fresh VideoHistory as the player's id entry. The singleton's constructor registers a local
 * receiver on that action that turns each report into an insert or update of the matching row,
 * then rebroadcasts the stored row as ACTION_VIDEO_POSITION_CHANGED for VideoHistoryActivity. The
 * static helpers build VideoHistory entities from files, paths or MyVideoInfo and convert back,
 * with durations kept in milliseconds here and in seconds in MyVideoInfo.
 */
package com.welnora.minecloud.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class VideoHistoryManager {
	private static final String TAG = VideoHistoryManager.class.getSimpleName();
	/**
	 * Handed to the player on each play call; it is also the only action the receiver handles.
	 */
	public static final String ACTION_VIDEO_POSITION = "com.welnora.minecloud.action.VIDEO_POSITION";
	/**
	 * Sent after a row is written, carrying the stored row in the "videoHistory" extra.
	 */
	public static final String ACTION_VIDEO_POSITION_CHANGED = "com.welnora.minecloud.action.VIDEO_POSITION_CHANGED";

	/**
	 * Created by getInstance; until then no receiver is registered and reported positions are not
	 * saved.
	 */
	private static VideoHistoryManager instance;
	
	/**
	 * The receiver is registered with this value in the constructor; init later replaces it, and
	 * the update callback's broadcast uses whichever value is current.
	 */
	private Context context = AppApplication.getAppContext();
	
	public static void play(Context context, DiskFile file, File localVideoFile) {
		if (file != null || localVideoFile != null) {
			if(file == null || TextUtils.isEmpty(file.getPath())){
				if (localVideoFile == null) {
					return;
				}
				CustomVideoPlayerActivity.startVideoPlayer(context, localVideoFile.getName(), "file://" + localVideoFile.getAbsolutePath());
				return;
			}
			
			String videoName = FileUtil.getFileName(file.getPath());
			// 获取视频播放记录
			long currentpos = 0;
			try{
			// The lookup is by user, device and path. Any exception, including no
			// matching row, leaves currentpos at 0.
			String userId = UserManager.getInstance().getUserId();
			VideoHistory history = DatabaseHelper.getInstance().getMainDaoSession().getVideoHistoryDao().queryBuilder()
					.a(TextUtils.isEmpty(userId) ? VideoHistoryDao.Properties.UserId.a() : VideoHistoryDao.Properties.UserId.a((Object) userId),
						TextUtils.isEmpty(file.getDeviceId()) ? VideoHistoryDao.Properties.DeviceId.a() :
						VideoHistoryDao.Properties.DeviceId.a((Object) file.getDeviceId()), VideoHistoryDao.Properties.Filepath.a((Object) file.getPath()))
					.a(1).m();
			// For example, position 50000 with duration 120000 gives 53000 < 120000, so playback
			// resumes at 50000; a duration of 0 yields 0.
			long position = history.getCurrentPosition();
			// 如果快到结尾, 播放的时候把它归零
			currentpos = position + 3000 < history.getDuration() ? position : 0;
			}catch(Exception e){
				
			}
			// 播放
			String videoUrl = localVideoFile != null && localVideoFile.exists() ? "file://" + localVideoFile.getAbsolutePath() : file.getDownloadUrl();

			ArrayList<String> videoNames = new ArrayList<String>();
			videoNames.add(videoName);
			ArrayList<String> videoUrls = new ArrayList<String>();
			videoUrls.add(videoUrl);
			ArrayList<String> downloadUrls = new ArrayList<String>();
			downloadUrls.add(file.getDownloadUrl());
			ArrayList videoIdList = new ArrayList();
			// The id entry is a new history with position and duration 0, not the stored row; the
			// receiver later finds the stored row by user, device and path.
			videoIdList.add(VideoHistoryManager.createFromFile(file));
			
			CustomVideoPlayerActivity.startVideoPlayer(context, false, videoNames, videoUrls, 
					currentpos, ACTION_VIDEO_POSITION, videoIdList, downloadUrls);
		}
	}
	
	public static VideoHistory createFromFile(DiskFile file) {
		VideoHistory history = null;
		if (file != null) {
			// Uses the file's own device id, whereas createFromPath takes the current device id.
			history = create(file.getId(), file.getPath(), file.getSize(), UserManager.getInstance().getUserId(), file.getDeviceId());
		}
		return history;
	}
	
	public static VideoHistory createFromPath(String filePath, long fileSize) {
		VideoHistory history = null;
		if (!TextUtils.isEmpty(filePath)) {
			history = create(null, filePath, fileSize, UserManager.getInstance().getUserId(), DeviceManager.getInstance().getCurrentDeviceId());
		}
		return history;
	}
	
	public static VideoHistory create(String fileId, String filePath, long fileSize, String userUrn, String fileDeviceId) {
		VideoHistory history = new VideoHistory();
		Integer id = null;
		try {
			// Integer.valueOf throws on a null, non-numeric or out-of-int-range id such as "12a"
			// or "3000000000"; fileid then stays null.
			id = Integer.valueOf(fileId);
		} catch (Exception e) {
		}
		history.setFileid(id);
		history.setFilepath(filePath);
		history.setFilesize(fileSize);
		history.setUserId(userUrn);
		history.setDeviceId(fileDeviceId);
		// A new entry has position 0, duration 0 and an update time of now.
		history.setCurrentPosition(0L);
		history.setDuration((long) 0);
		history.setUpdateTime(System.currentTimeMillis());
		history.setSkip(false);
		return history;
	}
	
	public static VideoHistory fromVideoInfo(DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo) {
		VideoHistory history = null;
		try {
			Gson gson = new Gson();
			// The Gson round trip copies only fields whose JSON names match in both classes; the
			// rest keep their defaults.
			String json = gson.toJson(videoInfo);
			history = gson.fromJson(json, VideoHistory.class);
			history.setUserId(UserManager.getInstance().getUserId());
			history.setDeviceId(DeviceManager.getInstance().getCurrentDeviceId());
			history.setCurrentPosition((long) 0);
			// Seconds become milliseconds: 90 gives 90000; 0 or a negative value gives 0.
			history.setDuration(videoInfo.duration > 0 ? videoInfo.duration * 1000 : (long) 0);
			history.setUpdateTime(System.currentTimeMillis());
			history.setSkip(false);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the copy or the setters returns null.
			history = null;
		}
		return history;
	}

	public static DevGetRealVideoRequest.MyResponse.MyVideoInfo toVideoInfo(VideoHistory history) {
		DevGetRealVideoRequest.MyResponse.MyVideoInfo info = null;
		try {
			Gson gson = new Gson();
			String json = gson.toJson(history);
			info = gson.fromJson(json, DevGetRealVideoRequest.MyResponse.MyVideoInfo.class);
			// Milliseconds become whole seconds by integer division: 90500 gives 90; a null
			// duration gives 0.
			info.duration =  history.getDuration() == null ? 0 : history.getDuration() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}
	
	public static VideoHistoryManager getInstance() {
		if (instance == null) {
			instance = new VideoHistoryManager();
		}
		return instance;
	}
	
	private VideoHistoryManager() {
		LocalBroadcastManager.getInstance(context).registerReceiver(
				positionReceiver, new IntentFilter(ACTION_VIDEO_POSITION));
	}
	
	public void init(Context context) {
		// Only the stored context changes; the receiver stays registered as it was.
		this.context = context.getApplicationContext();
	}
	
	private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.equals(action, ACTION_VIDEO_POSITION)) {
				final long videoDuration = intent.getLongExtra("videoDuration", -1);
				// Both extras default to -1, which marks them as missing in the checks below.
				final long videoPosition = intent.getLongExtra("videoPosition", -1);
				try {
					Object token = intent.getSerializableExtra("token");
					Gson gson = new Gson();
					// Any serialized token with matching field names converts; a null token
					// becomes JSON null, so videoHistory is null.
					final VideoHistory videoHistory = gson.fromJson(gson.toJson(token), VideoHistory.class);
					XLLog.e(TAG, "VideoHistory BroadcastReceiver videoPosition = " + videoPosition + " / " + videoDuration
							+ " ~ video:" + (videoHistory == null ? "null" : videoHistory.getFilepath()));
					// Reports without a position or without a usable token are dropped.
					if (videoPosition >= 0 && videoHistory != null) {
						// A missing duration keeps the value the token already carries.
						videoHistory.setDuration((videoDuration >= 0) ? videoDuration : videoHistory.getDuration());
						videoHistory.setCurrentPosition(videoPosition);
						videoHistory.setUpdateTime(System.currentTimeMillis());
						// The user comes from the current session; the token's device id is kept
						// so the row matches the resume lookup in play.
						videoHistory.setUserId(UserManager.getInstance().getUserId());
						DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {
							public VideoHistory update(VideoHistoryDao dao) {
								// 先同步查找数据库是否有存储(update), 没有则添加(create)
								VideoHistory history = dao.queryBuilder()
										.a(TextUtils.isEmpty(videoHistory.getUserId()) ? VideoHistoryDao.Properties.UserId.a() : VideoHistoryDao.Properties.UserId.a((Object) videoHistory.getUserId()),
												TextUtils.isEmpty(videoHistory.getDeviceId()) ? VideoHistoryDao.Properties.DeviceId.a() : VideoHistoryDao.Properties.DeviceId.a((Object) videoHistory.getDeviceId()),
												VideoHistoryDao.Properties.Filepath.a((Object) videoHistory.getFilepath()))
										.a(1).m();
								// With no stored row, the token is inserted as is, including a
								// position of 0.
								if (history == null) {
									videoHistory.setSkip(false);
									dao.insert(videoHistory);
									return videoHistory;
								} else {
									if (videoDuration >= 0) {
										history.setDuration(videoDuration);
									}
									// On an existing row, a position of 0 does not overwrite the
									// saved one, while any duration of 0 or more does.
									if (videoPosition > 0) {
										history.setCurrentPosition(videoPosition);
									}
									// These fields are filled only where the stored row has null;
									// stored values win over the token's.
									if (history.getCid() == null) {
										history.setCid(videoHistory.getCid());										
									}
									if (history.getFileid() == null) {
										history.setFileid(videoHistory.getFileid());										
									}
									if (history.getFilesize() == null) {
										history.setFilesize(videoHistory.getFilesize());										
									}
									if (history.getFilepath() == null) {
										history.setFilepath(videoHistory.getFilepath());										
									}
									if (history.getVideoname() == null) {
										history.setVideoname(videoHistory.getVideoname());										
									}
									if (history.getSeriesid() == null) {
										history.setSeriesid(videoHistory.getSeriesid());										
									}
									if (history.getSeriesname() == null) {
										history.setSeriesname(videoHistory.getSeriesname());										
									}
									// The update time is the one set on the token when the report
									// arrived.
									history.setUpdateTime(videoHistory.getUpdateTime());
									history.setSkip(false);
									dao.update(history);
									return history;
								}
							}

							@Override
							public Object call(Object o) {
								return update((VideoHistoryDao) o);
							}
						}, new DatabaseHelper.Callback() {
							public void onUpdated(@Nullable VideoHistory history) {
								// A null result sends no broadcast, so listeners do not reload.
								if (history != null) {
									Intent intent = new Intent(ACTION_VIDEO_POSITION_CHANGED);
									intent.putExtra("videoHistory", history);
									// Uses the manager's field; inside onReceive, context names
									// the receiver's parameter.
									LocalBroadcastManager.getInstance(VideoHistoryManager.this.context).sendBroadcast(intent);
								}
							}

							@Override
							public void call(@Nullable Object o) {
								onUpdated((VideoHistory) o);
							}
						});
					}
				} catch (Exception e) {
					// A failed report is printed and dropped, and nothing is saved for it.
					e.printStackTrace();
				}
				
			}
		}
	};

}
