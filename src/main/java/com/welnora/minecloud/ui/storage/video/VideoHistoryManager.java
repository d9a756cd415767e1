/*
 * Records a playback position for each file in the VideoHistory table and starts playback that
 * resumes from a saved position. A singleton built by getInstance registers a local receiver for
 * ACTION_VIDEO_POSITION. Each report is turned back into a VideoHistory, merged into the row that
 * matches user, device and file path (or inserted as a new row) on DatabaseHelper's worker, and
 * then announced again as ACTION_VIDEO_POSITION_CHANGED. The static helpers build VideoHistory
 * values from a DiskFile, a path or device video info, and convert them back. Reports are stored
 * only after getInstance has run, because the receiver is registered in the constructor.
 */
package com.welnora.minecloud.ui.storage.video;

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
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class VideoHistoryManager {

    /**
     * The action the player is given for reporting positions. The receiver below listens for it.
     */
    public static final String ACTION_VIDEO_POSITION = "com.welnora.minecloud.action.VIDEO_POSITION";
    /**
     * Sent after a reported position has been written to the table.
     */
    public static final String ACTION_VIDEO_POSITION_CHANGED = "com.welnora.minecloud.action.VIDEO_POSITION_CHANGED";

    private static final String TAG = VideoHistoryManager.class.getSimpleName();

    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_VIDEO_POSITION)) {
                // A value of -1 marks a missing extra.
                final long videoDuration = intent.getLongExtra("videoDuration", -1);
                final long videoPosition = intent.getLongExtra("videoPosition", -1);
                try {
                    Gson gson = new Gson();
                    // Round-tripping through Gson JSON copies the token's matching fields into a
                    // new VideoHistory, whatever class the extra has at runtime. Any failure lands
                    // in the catch below.
                    final VideoHistory videoHistory = gson.fromJson(gson.toJson(intent.getSerializableExtra("token")), VideoHistory.class);
                    XLLog.e(TAG, "VideoHistory BroadcastReceiver" +
                            " videoPosition = " + videoPosition + " / " + videoDuration +
                            " ~ video:" + (videoHistory == null ? "null" : videoHistory.getFilepath()));
                    // Nothing is saved when the position is missing or no entry could be rebuilt.
                    // A missing duration keeps the token's own value.
                    if (videoPosition >= 0 && videoHistory != null) {
						videoHistory.setDuration(videoDuration >= 0 ? videoDuration : videoHistory.getDuration());
						videoHistory.setCurrentPosition(videoPosition);
						videoHistory.setUpdateTime(System.currentTimeMillis());
						// The row is stamped with the user current when the report arrives; the
						// device id carried by the token is kept so it matches the resume lookup.
						videoHistory.setUserId(UserCenter.getInstance().getUserId());
                        DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker() {

                            @Override
                            public Object call(Object o) {
                                return saveHistory((VideoHistoryDao) o);
                            }

                            private VideoHistory saveHistory(VideoHistoryDao videoHistoryDao) {
                                // Finds the row for this user, device and path. An empty id
                                // matches NULL, in the same way as the activity's list query.
                                VideoHistory videoHistoryItem = videoHistoryDao.queryBuilder()
                                        .where(TextUtils.isEmpty(videoHistory.getUserId())
                                                        ? VideoHistoryDao.Properties.UserId.isNull()
                                                        : VideoHistoryDao.Properties.UserId.eq((Object) videoHistory.getUserId()),
                                                TextUtils.isEmpty(videoHistory.getDeviceId())
                                                        ? VideoHistoryDao.Properties.DeviceId.isNull()
                                                        : VideoHistoryDao.Properties.DeviceId.eq((Object) videoHistory.getDeviceId()),
                                                VideoHistoryDao.Properties.Filepath.eq((Object) videoHistory.getFilepath())
                                        )
                                        .limit(1).unique();
                                // With no matching row, the report is inserted as it stands,
                                // including a position of 0.
                                if (videoHistoryItem == null) {
                                    videoHistoryItem = videoHistory;
                                    videoHistoryItem.setSkip(false);
                                    videoHistoryDao.insert(videoHistoryItem);
                                } else {
                                    // When merging, a known duration always overwrites the stored
                                    // one. The position changes only when it is above 0, so a
                                    // report of 0 keeps a saved 42,000, while a report of 45,000
                                    // replaces it.
                                    if (videoDuration >= 0) {
                                        videoHistoryItem.setDuration(videoDuration);
                                    }
                                    if (videoPosition > 0) {
                                        videoHistoryItem.setCurrentPosition(videoPosition);
                                    }
                                    // Descriptive fields are filled only where the stored row has
                                    // none, so values already in the row take priority over the
                                    // report.
                                    if (videoHistoryItem.getCid() == null) {
                                        videoHistoryItem.setCid(videoHistory.getCid());
                                    }
                                    if (videoHistoryItem.getFileid() == null) {
                                        videoHistoryItem.setFileid(videoHistory.getFileid());
                                    }
                                    if (videoHistoryItem.getFilesize() == null) {
                                        videoHistoryItem.setFilesize(videoHistory.getFilesize());
                                    }
                                    if (videoHistoryItem.getFilepath() == null) {
                                        videoHistoryItem.setFilepath(videoHistory.getFilepath());
                                    }
                                    if (videoHistoryItem.getVideoname() == null) {
                                        videoHistoryItem.setVideoname(videoHistory.getVideoname());
                                    }
                                    if (videoHistoryItem.getSeriesid() == null) {
                                        videoHistoryItem.setSeriesid(videoHistory.getSeriesid());
                                    }
                                    if (videoHistoryItem.getSeriesname() == null) {
                                        videoHistoryItem.setSeriesname(videoHistory.getSeriesname());
                                    }
                                    // The update time is always refreshed, which moves the entry
                                    // to the top of the history list.
                                    videoHistoryItem.setUpdateTime(videoHistory.getUpdateTime());
                                    videoHistoryItem.setSkip(false);
                                    videoHistoryDao.update(videoHistoryItem);
                                }
                                return videoHistoryItem;
                            }
                        }, new DatabaseHelper.Callback() {

                            @Override
                            public void call(@Nullable Object o) {
                                broadcastUpdate((VideoHistory) o);
                            }

                            // The broadcast goes out only when a row was saved, and it carries the
                            // stored instance rather than the token.
                            private void broadcastUpdate(@Nullable VideoHistory videoHistoryItem) {
                                if (videoHistoryItem != null) {
                                    Intent intent = new Intent(ACTION_VIDEO_POSITION_CHANGED);
                                    intent.putExtra("videoHistory", videoHistoryItem);
                                    LocalBroadcastManager.getInstance(VideoHistoryManager.this.context).sendBroadcast(intent);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VideoHistoryManager instance;

    private Context context;

    /**
     * Uses the application context. No code here unregisters the receiver, so it stays registered
     * for as long as the singleton exists.
     */
    private VideoHistoryManager() {
        context = AppApplication.getInstance();
        LocalBroadcastManager.getInstance(context).registerReceiver(
                positionReceiver, new IntentFilter(ACTION_VIDEO_POSITION));
    }

    /**
     * The user id comes from UserCenter, but the device id comes from the file itself. A null file
     * yields null.
     */
    public static VideoHistory fromDiskFile(DiskFile file) {
        if (file == null) {
            return null;
        }
        return createHistory(file.getId(), file.getPath(), file.getSize(), UserCenter.getInstance().getUserId(), file.getDeviceId());
    }

    /**
     * Gson copies the matching fields, and the rest are set explicitly. The duration is scaled by
     * 1000, so 90 becomes 90,000, and a value of 0 or below becomes 0. toVideoInfo reverses the
     * scaling. Any exception yields null.
     */
    public static VideoHistory fromVideoInfo(DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo) {
        try {
            Gson gson = new Gson();
            VideoHistory videoHistory = gson.fromJson(gson.toJson(videoInfo), VideoHistory.class);
            videoHistory.setUserId(UserCenter.getInstance().getUserId());
            videoHistory.setDeviceId(DeviceManager.getInstance().getDeviceId());
            videoHistory.setCurrentPosition(0L);
            videoHistory.setDuration(videoInfo.duration > 0 ? videoInfo.duration * 1000L : 0L);
            videoHistory.setUpdateTime(System.currentTimeMillis());
            videoHistory.setSkip(false);
			return videoHistory;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null or empty path yields null. The file id stays null because no id is passed in.
     */
    public static VideoHistory fromPath(String filePath, long fileSize) {
        if (!TextUtils.isEmpty(filePath)) {
            return createHistory(null, filePath, fileSize, UserCenter.getInstance().getUserId(), DeviceManager.getInstance().getDeviceId());
        }
        return null;
    }

    /**
     * A numeric id such as "123" becomes the file id 123. A null or non-numeric id leaves it null.
     * Position and duration start at 0.
     */
    public static VideoHistory createHistory(String id, String path, long size, String userId, String deviceId) {
        VideoHistory videoHistory = new VideoHistory();
        Integer fid = null;
        try {
            fid = Integer.valueOf(id);
        } catch (Exception e) {
            /* do nothing */
        }
        videoHistory.setFileid(fid);
        videoHistory.setFilepath(path);
        videoHistory.setFilesize(size);
        videoHistory.setUserId(userId);
        videoHistory.setDeviceId(deviceId);
        videoHistory.setCurrentPosition(0L);
        videoHistory.setDuration(0L);
        videoHistory.setUpdateTime(System.currentTimeMillis());
        videoHistory.setSkip(false);
        return videoHistory;
    }

    /**
     * The stored duration is divided by 1000 with integer division, so 90,500 becomes 90, and a
     * null duration becomes 0. Any exception yields null.
     */
    public static DevGetRealVideoRequest.MyResponse.MyVideoInfo toVideoInfo(VideoHistory videoHistory) {
        try {
            Gson gson = new Gson();
            DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo =
                    gson.fromJson(gson.toJson(videoHistory), DevGetRealVideoRequest.MyResponse.MyVideoInfo.class);
            videoInfo.duration = videoHistory.getDuration() == null ? 0 : videoHistory.getDuration() / 1000;
            return videoInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Created lazily on the first call, and the same instance is returned afterwards.
     */
    public static VideoHistoryManager getInstance() {
        if (instance == null) {
            instance = new VideoHistoryManager();
        }
        return instance;
    }

    /**
     * If both arguments are null, nothing happens. Without a usable DiskFile path, only the local
     * file is played, with no resume position and no token, so that playback is not recorded.
     */
    public static void playVideo(Context context, DiskFile file, File localCacheFile) {
        if (file == null && localCacheFile == null) {
            return;
        }
        if (file == null || TextUtils.isEmpty(file.getPath())) {
            if (localCacheFile == null) {
                return;
            }
            CustomVideoPlayerActivity.startVideoPlayer(context, localCacheFile.getName(), "file://" + localCacheFile.getAbsolutePath());
            return;
        }
        String title = FileUtils.getFileName(file.getPath());
        long currentPosition = 0;
        try {
            // Resume matches user, device and path. A missing row throws inside the try, which
            // leaves the position at 0.
            String userId = UserCenter.getInstance().getUserId();
            // Runs synchronously on the caller's thread through the main DAO session.
            VideoHistory videoHistory = DatabaseHelper.getInstance().getMainDaoSession().getVideoHistoryDao().queryBuilder()
                    .where(TextUtils.isEmpty(userId)
                            ? VideoHistoryDao.Properties.UserId.isNull()
                            : VideoHistoryDao.Properties.UserId.eq((Object) userId),
                            TextUtils.isEmpty(file.getDeviceId())
                            ? VideoHistoryDao.Properties.DeviceId.isNull()
                            : VideoHistoryDao.Properties.DeviceId.eq((Object) file.getDeviceId()),
                            VideoHistoryDao.Properties.Filepath.eq((Object) file.getPath())
                    )
                    .limit(1).unique();
            // Example: a saved position of 10,000 with a duration of 120,000 resumes at 10,000.
            long position = videoHistory.getCurrentPosition();
            long videoDuration = videoHistory.getDuration();
            // restart from the beginning when within 3 seconds of the end
            currentPosition = position + 3000L >= videoDuration ? 0 : position;
        } catch (Exception e) {
        }
        // The local copy is played when it exists, while the download URL always points to the
        // remote file.
        String playUrl = (localCacheFile != null && localCacheFile.exists())
                ? "file://" + localCacheFile.getAbsolutePath() : file.getDownloadUrl(0);
        String downloadUrl = file.getDownloadUrl(0);

        ArrayList<String> names = new ArrayList<>();
        names.add(title);
        ArrayList<String> playUrls = new ArrayList<>();
        playUrls.add(playUrl);
        ArrayList<String> downloadUrls = new ArrayList<>();
        downloadUrls.add(downloadUrl);

        ArrayList tokens = new ArrayList<>();
        // The token is built fresh from the file with a position of 0. When reports arrive, the
        // receiver finds the stored row by user, device and path. No duration list is passed here.
        tokens.add(VideoHistoryManager.fromDiskFile(file));
        CustomVideoPlayerActivity.startVideoPlayer(context,
                false, names, playUrls, currentPosition, null, VideoHistoryManager.ACTION_VIDEO_POSITION,
                tokens, downloadUrls);
    }

    /**
     * Only changes the context used for the changed broadcast. The receiver stays registered where
     * the constructor put it.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
