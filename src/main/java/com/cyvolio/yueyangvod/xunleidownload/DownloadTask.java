/*
 * Wraps one download-engine task for a single URL saved as mFileName under mSavePath, and records
 * playback timing statistics for it. The static initXLEngine sets up the shared engine instance
 * that constructors fetch, and uninitXLEngine shuts it down. For each task, start creates a P2SP
 * task, starts it and starts DCDN; stop stops and releases it; delete stops any live task and
 * clears its file. notifyPlayerEvent stores each event's offset from creation, plus device and
 * task details, in mContentValue, which is handed to a DownloadTaskStat shared by all instances
 * when the task stops.
 */
package com.cyvolio.yueyangvod.xunleidownload;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.cyvolio.downloadlib.XLDownloadManager;
import com.cyvolio.downloadlib.android.XLUtil;
import com.cyvolio.downloadlib.parameter.GetTaskId;
import com.cyvolio.downloadlib.parameter.InitParam;
import com.cyvolio.downloadlib.parameter.P2spTaskParam;
import com.cyvolio.downloadlib.parameter.XLConstant;
import com.cyvolio.downloadlib.parameter.XLSessionInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.downloadlib.parameter.XLTaskLocalUrl;
import com.cyvolio.yueyangvod.utils.MemoryUtils;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadTask {
	static final String TAG = DownloadTask.class.getSimpleName();

	static final long INVALID_TASK_ID = -1;
	protected final String mSavePath;
	protected final String mFileName;
	protected final String mUrl;
	/**
	 * Set only after a successful createP2spTask in start, and reset to INVALID_TASK_ID by stop on
	 * both outcomes; getTaskInfo, stop and delete check it before using the engine.
	 */
	protected long mXLTaskId = INVALID_TASK_ID;
	protected XLDownloadManager mDownloadManager;
	private Context mContext;
	/**
	 * Counts distinct session start times seen by getSessionInfo; mSessionStart holds the last
	 * start time seen.
	 */
	private int mSessionCount = 0;

	private long mSessionStart = 0;

	/**
	 * Statistics keyed by event name or by field label; an event key present here blocks later
	 * recording of that event.
	 */
	private ContentValues mContentValue = new ContentValues();

	/**
	 * Base for every recorded offset; CREATE_START resets it, so offsets are relative to task
	 * creation.
	 */
	private long mPlayVideoCreateTimeMs = System.currentTimeMillis();

	private long mLastEventTimeMs = System.currentTimeMillis();

	/**
	 * Static, so only the first constructed task creates it, with its own context, and all later
	 * tasks share it.
	 */
	private static DownloadTaskStat mDownloadTaskStat = null;

	public DownloadTask(Context context, String savePath, String url,
			String fileName) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
			XLLogVod.d(TAG, "DownloadTask empty param url：" + url
					+ " fileName：" + fileName);
		}
		this.mSavePath = savePath;
		this.mUrl = url;
		this.mFileName = fileName;
		this.mContext = context;
		mDownloadManager = XLDownloadManager.getInstance(context);

		if (null == mDownloadTaskStat)
			mDownloadTaskStat = new DownloadTaskStat("one_cloud", context, null);
	}

	/**
	 * Maps the engine's network type code to a label and leaves unlisted codes as "UnKown"; for
	 * example, code 9 gives "WIFI".
	 */
	private static String getNetWorkString(Context c) {
		String netWorkString = "UnKown";
		int nNetWorkType = XLUtil.getNetworkTypeComplete(c);

		switch (nNetWorkType) {
		case 0:
			netWorkString = "NO-CONNECTION";
			break;
		case 2:
			netWorkString = "2G";
			break;
		case 3:
			netWorkString = "3G";
			break;
		case 4:
			netWorkString = "4G";
			break;
		case 9:
			netWorkString = "WIFI";
			break;
		}
		return netWorkString;
	}

	private Object getStat(String key) {
		return mContentValue.get(key);
	}

	public static void initXLEngine(Context context) {
		XLLogVod.d(TAG, "initXLEngine() ");
		XLDownloadManager dm = XLDownloadManager.getInstance(context);
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		InitParam xlInitParam = new InitParam();
		// Falls back to "1.0" when the package lookup failed or the package has no version name.
		xlInitParam.mAppVersion = packInfo != null && packInfo.versionName != null ? packInfo.versionName : "1.0";
		xlInitParam.mStatSavePath = context.getFilesDir().getPath();
		xlInitParam.mStatCfgSavePath = context.getFilesDir().getPath();

		xlInitParam.mPermissionLevel = 2;

		int ret = dm.init(context, xlInitParam);

		XLLogVod.d(TAG, "initXLEngine() ret = " + ret);

		dm.setOSVersion(Build.VERSION.INCREMENTAL);

	}

	private void putStat(String key, Long value) {
		mContentValue.put(key, value);
	}

	private void putStat(String key, String value) {
		mContentValue.put(key, value);
	}

	private void putStatTimeFormat(String key, long timeMs) {
		putStatTimeFormat(key, timeMs, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Stores an absolute date string, so CreateTime is text while the event keys hold millisecond
	 * offsets.
	 */
	private void putStatTimeFormat(String key, long timeMs, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format,
				Locale.ENGLISH);
		putStat(key, simpleDateFormat.format(new Date(timeMs)));
	}

	/**
	 * Null values are skipped, and an encoding failure only prints the trace, so in both cases the
	 * key is left unset.
	 */
	private void putStatUrlEncode(String key, String value) {
		if (null != value) {
			try {
				value = URLEncoder.encode(value, "utf-8");
				mContentValue.put(key, value);
			} catch (UnsupportedEncodingException eue) {
				eue.printStackTrace();
			}
		}
	}

	public static void uninitXLEngine(Context context) {
		XLLogVod.d(TAG, "uninitXLEngine()");
		XLDownloadManager dm = XLDownloadManager.getInstance(context);
		if (dm != null) {
			try {
				// Exceptions from uninit are logged and swallowed, so callers never see them.
				dm.uninit();
			} catch (Exception e) {
				XLLogVod.d(TAG, "uninitXLEngine(), e=" + e.toString());
			}
		}
	}

	public void delete() {
		// Stopping first also commits the statistics through the TASK_STOP event.
		if(mXLTaskId != INVALID_TASK_ID) {
			stop();
		}

		String path = new File(mSavePath, mFileName).getPath();

		// Uses the same path that getPlayUrl builds, whether or not a task was held.
		mDownloadManager.clearTaskFile(path);
	}

	public String getPlayUrl() {
		XLTaskLocalUrl localUrl = new XLTaskLocalUrl();
		String path = new File(mSavePath, mFileName).getPath();
		// The engine fills localUrl, and the method returns whatever mStrUrl holds afterwards.
		mDownloadManager.getLocalUrl(path, localUrl);

		return localUrl.mStrUrl;
	}

	public boolean getSessionInfo(XLSessionInfo xlSessionInfo){
		boolean ret = false;
		try {
			String strUrl = getPlayUrl();
			int result = mDownloadManager.getSessionInfoByUrl(strUrl, xlSessionInfo);

			// A start time that differs from the last one counts as a new session; the first call
			// counts too unless its start time is 0, since mSessionStart starts at 0.
			if (xlSessionInfo.mStartTime != mSessionStart) {
				mSessionCount++;
				mSessionStart = xlSessionInfo.mStartTime;
			}

			// Only 9000 counts as success, as in start and stop; the session fields are still read
			// and tracked above whatever the result.
			if (9000 == result) {
				ret = true;
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return ret;
	}

	public XLTaskInfo getTaskInfo() {
		if (mXLTaskId == INVALID_TASK_ID) {
			XLLogVod.e(TAG, "getTaskInfo task not exist");
			return null;
		}

		XLTaskInfo taskInfo = new XLTaskInfo();
		mDownloadManager.getTaskInfo(mXLTaskId, 1, taskInfo);
		return taskInfo;
	}
	public int getmSessionCount() {
		return mSessionCount;
	}

	public void notifyPlayerEvent(PlayerEvent event, long timeMs) {

		// CREATE_START always records and restarts both clocks; any other event already stored is
		// logged and ignored, so the first time wins. For example, PLAYER_READY at 1200 ms and
		// again at 3000 ms keeps 1200.
		if (PlayerEvent.CREATE_START == event) {
			mLastEventTimeMs = timeMs;
			mPlayVideoCreateTimeMs = timeMs;
		} else if (null != getStat(event.toString())) // 不覆盖同一事件的时间戳
		{

			XLLogVod.d(
					TAG,
					String.format(
							Locale.ENGLISH,
							"notifyPlayerEvent has record TaskId=[%d] event=[%16s] curTimeMs=[%d] old=[%d]",
							mXLTaskId, event,
							(timeMs - mPlayVideoCreateTimeMs),
							(Long) getStat(event.toString())));
			return;
		}

		XLLogVod.d(
				TAG,
				String.format(Locale.ENGLISH,
						"notifyPlayerEvent TaskId=[%d] event=[%16s] PastMs=[%5d] UsedMs=[%5d]",
						mXLTaskId, event, (timeMs - mPlayVideoCreateTimeMs),
						(timeMs - mLastEventTimeMs)));

		// Stores the offset from creation; a task created at 10000 with the event at 10350 stores
		// 350 under the event's name.
		putStat(event.toString(), timeMs - mPlayVideoCreateTimeMs);

		switch (event) {
		case CREATE_START: {
			putStatUrlEncode("OSVersion", XLUtil.getOSVersion(mContext));
			putStatUrlEncode("Url", mUrl);
			putStatTimeFormat("CreateTime", mPlayVideoCreateTimeMs);
			putStat("NetWorkCarrier", XLUtil.getNetWorkCarrier(mContext)
					.toString());
			putStat("NetWorkType", getNetWorkString(mContext));
			putStat("MAC", XLUtil.getMAC(mContext));
			putStat("BSSID", XLUtil.getBSSID(mContext));
		}
			break;
		case CREATE_FINISH: {
			// getTaskInfo returns null when no task is held, and CREATE_FINISH then records no
			// task fields.
			XLTaskInfo taskInfo = getTaskInfo();
			if (null != taskInfo) {
				putStat("TaskId", mXLTaskId);
				putStat("STATUS", (long) taskInfo.mTaskStatus);
				putStat("ERROR_CODE", (long) taskInfo.mErrorCode);
				XLLogVod.d(TAG, "ERROR_CODE=" + taskInfo.mErrorCode);
			}
		}
			break;

		case PLAYER_READY: {
			XLSessionInfo sessionInfo = new XLSessionInfo();
			if (getSessionInfo(sessionInfo)) {
				putStat("SessionByte", sessionInfo.mSendByte);
				putStat("SessionStart",
						sessionInfo.mStartTime - mPlayVideoCreateTimeMs);
				XLLogVod.d(TAG, "notifyPlayerEvent SessionByte:["
						+ sessionInfo.mSendByte + "] SessionStart:["
						+ (sessionInfo.mStartTime - mPlayVideoCreateTimeMs)
						+ "]");
			}
			// Called whether or not session info was available.
			mDownloadManager.playShortVideoBegin(mXLTaskId);
		}
			break;

		case TASK_STOP: {
			// Hands the whole accumulated map to the shared stat object.
			mDownloadTaskStat.commit(mContentValue);
		}
		default:
			break;

		}
		// Every recorded event moves the last-event time, which the next log line uses for UsedMs.
		mLastEventTimeMs = timeMs;
	}

	/**
	 * 视频文件预创建
	 *
	 * @param dirPath  文件创建目录
	 * @param fileName 文件名
	 * @param fileSize 文件大小
	 * @return true success, false fail
	 */
	public boolean preCreateVideoFile(String dirPath, String fileName, long fileSize) {
		// Rejects empty names and nonpositive sizes before touching storage.
		if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName) || fileSize <= 0) {
			return false;
		}

		// 判断空间是否足够
		long freeSpace = MemoryUtils.getSDFreeSize();

		XLLogVod.i(TAG, "preCreateVideoFile() fileSize : " + fileSize + " , freeSpace : " + freeSpace);

		// Requires strictly more free space than fileSize, as MemoryUtils reports it for SD
		// storage; equal space is refused.
		if (freeSpace <= fileSize) {
			// 空间不足
			return false;
		}

		boolean result = true;
		try {
			File file = new File(dirPath, fileName);

			if (!file.exists()) {
				// getParentFile is non-null here because dirPath was checked as non-empty.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}


			RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "rw");
			try {
				// Sets the length, then writes one byte at the last offset; for example, fileSize
				// 100 writes at offset 99, so the file reaches full length at once.
				raf.setLength(fileSize);
				byte[] buf = new byte[]{1};
				raf.seek(fileSize - 1);
				raf.write(buf);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			XLLogVod.e(TAG, "preCreateVideoFile() e : " + e.getLocalizedMessage());
			result = false;
		}

		return result;
	}

	public boolean start() {
		// Recorded before any engine call, so all later offsets count from here.
		notifyPlayerEvent(PlayerEvent.CREATE_START, System.currentTimeMillis());

		String fileRefUrl = "";
		int createMode = XLConstant.XLCreateTaskMode.NEW_TASK.ordinal();
		P2spTaskParam p2spTaskParam = new P2spTaskParam(mFileName, mSavePath,
				mUrl, fileRefUrl, "", "", "", createMode, mUrl.hashCode());

		GetTaskId taskid = new GetTaskId();

		int nRet = mDownloadManager.createP2spTask(p2spTaskParam,

		taskid);
		// Any result other than 9000 aborts; on create failure mXLTaskId stays invalid, but after
		// a startTask or startDcdn failure the id is kept, so stop can still release it.
		if (nRet != 9000) {
			XLLogVod.e(TAG, "create taskError:" + nRet);
			return false;
		}
		mXLTaskId = taskid.getTaskId();

		XLLogVod.d(TAG, "create taskId:" + mXLTaskId);
		nRet = mDownloadManager.startTask(mXLTaskId);
		if (nRet != 9000) {
			XLLogVod.e(TAG, "startTask taskError:" + nRet);
			return false;
		}

		String cid = "";
		int cidSize = 0;
		nRet = mDownloadManager.startDcdn(mXLTaskId, cidSize, cid, "613", "");

		if (nRet != 9000) {
			XLLogVod.e(TAG, "startTask taskError:" + nRet + " taskId:"
					+ mXLTaskId);
			return false;
		}

		// Reached only when all three engine calls succeeded, so CREATE_FINISH is never recorded
		// for a failed start.
		notifyPlayerEvent(PlayerEvent.CREATE_FINISH, System.currentTimeMillis());

		return true;
	}

	public int stop() {
		if (mXLTaskId == INVALID_TASK_ID) {
			XLLogVod.e(TAG, "getTaskInfo task not exist");
			// Returns 9104 without touching the engine or recording TASK_STOP when no task is
			// held.
			return 9104;
		}

		notifyPlayerEvent(PlayerEvent.TASK_STOP, System.currentTimeMillis());

		XLLogVod.d(TAG, "stop taskId:" + mXLTaskId);
		int nRet = mDownloadManager.stopTask(mXLTaskId);
		// The id is cleared on both paths; releaseTask runs only after a successful stop, and the
		// returned code comes from the last engine call made.
		if (nRet != 9000) {
			XLLogVod.e(TAG, "stopTask taskError:" + nRet);
			mXLTaskId = INVALID_TASK_ID;
		} else {
			nRet = mDownloadManager.releaseTask(mXLTaskId);
			if (nRet != 9000) {
				XLLogVod.e(TAG, "stopTask taskError:" + nRet);
			}
			mXLTaskId = INVALID_TASK_ID;
		}

		return nRet;
	}

	/**
	 * Each constant's toString doubles as its statistics key in notifyPlayerEvent.
	 */
	public enum PlayerEvent {
		PLAYER_UNKNOWN,
		CREATE_START,
		CREATE_FINISH,
		TASK_STOP,
		PLAYER_CALL_START,
		PLAYER_BUFFER_START,
		PLAYER_READY,
		PLAYER_ENDED,
	}
}
