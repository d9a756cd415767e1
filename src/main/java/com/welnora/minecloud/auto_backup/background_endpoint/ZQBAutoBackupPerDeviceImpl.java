/*
 * Runs automatic backup for one device. Each start path checks battery, Wi-Fi and disk space, then
 * asks a BackupTaskPool to scan and uploads the pool's files through UploadRequestQueue, with each
 * finished upload pulling the next file. All methods share the publishStatus state. Every status
 * change goes through postEvent, which keeps the last event and sends it through a debounced Rx
 * pipeline to EventBus. stopSession bumps mRoundIndex so callbacks from uploads of an ended round
 * are ignored.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import com.welnora.minecloud.auto_backup.UploadRequestQueue;
import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBDiskPartitionAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.db.entity.AutoBackupFile;
import com.welnora.minecloud.device.protocol.upload.UploadFileThread;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.util.NetworkUtils;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单个设备的自动备份：扫描需要备份的文件并逐个上传，通过 EventBus 发布备份状态。
 */
class ZQBAutoBackupPerDeviceImpl implements BackupSessionEndpoint {

	private static final String TAG = "AUTO_BACKUP_DeviceImpl";
	/**
	 * Number of files startUploading takes from the pool to seed a round; later files are pulled
	 * one per finished file, so with 1 the round runs as a single chain.
	 */
	private static final int BATCH_SIZE = 1;

	/**
	 * Most recent event given to postEvent; read by getSessionStatus, isWifiOnly and
	 * refreshSession.
	 */
	private BackupStatusEvent mLastEvent;
	private ZQBDevAIDL mDev;
	private ZQBUserAIDL mUser;
	private boolean mAutoBackupImage;
	private boolean mAutoBackupVideo;
	private Context mContext;
	private BackupTaskPool mTaskPool;
	/**
	 * Set by clearTasks while uploading, so that onAllTasksDone runs refresh once the current
	 * round drains.
	 */
	private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
	/**
	 * Incremented by stopSession; each uploader is built with the current value, and the listener
	 * ignores callbacks whose checkNetworkState() no longer matches it.
	 */
	private AtomicInteger mRoundIndex = new AtomicInteger(0);
	/**
	 * State code shared by all methods: 0 scanning, 2 uploading, 1 idle or complete, -2 error;
	 * starting at 1 lets the first pauseSession begin a round.
	 */
	private AtomicInteger publishStatus = new AtomicInteger(1);
	// 所有运行中的任务队列
	private ArrayList<AutoBackupFileUploader> mRunningTasks = new ArrayList<AutoBackupFileUploader>(
			5);
	private EventRelay eventRelay;
	private Subscription subscription;
	private List<String> mBackupPaths;

	public ZQBAutoBackupPerDeviceImpl(final Context context, final ZQBUserAIDL user,
			final ZQBDevAIDL dev, final boolean isAutoBackupImage,
			final boolean isAutoBackupVideo, final List<String> mBackupPaths) {
		mContext = context;
		mUser = user;
		mDev = dev;

		mAutoBackupImage = isAutoBackupImage;
		mAutoBackupVideo = isAutoBackupVideo;
		this.mBackupPaths = mBackupPaths;

		// The pool is built only when both device and user exist; otherwise pauseSession or
		// refresh builds it later or publishes 5208.
		if (null != mDev && null != mUser) {
			mTaskPool = new BackupTaskPool(context, mDev.getDeviceSn(),
					mUser.getUserId(), mDev.getDiskSn(), mAutoBackupImage,
					mAutoBackupVideo, mBackupPaths);
		} else {
			XLLog.g(TAG, "onDevListChanged null == mDev || null == user");
		}

		// Events flow postEvent → EventRelay → BackupEventSubscriber → debounce → main thread →
		// EventBus; debounce forwards an event only after one second with no newer one, so a burst
		// of progress updates collapses into its last event.
		eventRelay = new EventRelay();
		subscription = Observable
				.create(new BackupEventSubscriber(eventRelay))
				.debounce(1L, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread()).doOnError(new Action1() {
					@Override
					public void call(Object throwable) {
						if (throwable != null) {
							((Throwable) throwable).printStackTrace();
						}
					}
				}).onErrorResumeNext(new Func1() {
					@Override
					public Observable call(Object throwable) {
						if (throwable != null) {
							((Throwable) throwable).printStackTrace();
						}
						return Observable.empty();
					}
				}).subscribe(new Action1() {
					@Override
					public void call(Object event) {
						BackupStatusEvent backupEvent = (BackupStatusEvent) event;
						EventBus.getDefault().post(backupEvent);

						XLLog.d(TAG, "postNewBackupStatusEvent. event ->"
								+ event);
					}
				}, new Action1() {
					@Override
					public void call(Object throwable) {
						if (throwable != null) {
							((Throwable) throwable).printStackTrace();
						}
					}
				});
	}

	/**
	 * Publishes status 1 with the pool's counts and a true flag; publishIdle also sets status 1,
	 * so idle and finished share one state.
	 */
	private void publishAllTasksComplete(final int completeCount,
			final int totalCount) {
		XLLog.d(TAG, "publishAllTasksComplete");

		publishStatus.set(1);
		postEvent(new BackupStatusEvent(mDev.getDeviceSn(),
				1, completeCount,
				totalCount, true));

	}

	/**
	 * Status 2 is what isSessionRunning treats as uploading; the names describe the file just
	 * handled, or are empty when a round starts.
	 */
	private void publishBackupProgress(final int completeCount,
			final int totalCount, final String displayName, final String parentName) {
		XLLog.d(TAG, "publishBackupProgress");

		publishStatus.set(2);
		postEvent(new BackupStatusEvent(mDev.getDeviceSn(),
				2, completeCount,
				totalCount, displayName, parentName));

	}

	/**
	 * Single exit for every status change; the event is stored before relaying, so
	 * getSessionStatus stays current even when the relay has no listener.
	 */
	private void postEvent(BackupStatusEvent ev) {
		mLastEvent = ev;
		eventRelay.dispatch(ev);
	}

	private void onUploadFinished(AutoBackupFileUploader task) {
		onTaskDone(task, false);
	}

	/**
	 * Books the uploader in the pool (as an error when isCancelled is true, which the listener
	 * passes for every non-retried upload error), publishes progress, saves the last backup time,
	 * then chains to the next file.
	 */
	private void onTaskDone(AutoBackupFileUploader task, boolean isCancelled) {
		if (isCancelled) {
			mTaskPool.setError(task.doUpload());
		} else {
			mTaskPool.setComplete(task.doUpload());
		}
		XLLog.d(TAG,
				(isCancelled ? "任务出错，" : "任务完成，") + mTaskPool.getCompleteCount()
						+ "/" + mTaskPool.getTotalCount() + ",fileId："
						+ task.doUpload() + ", path:" + task.checkDeviceReady());
		// The uploader's isWifiOnly() and checkLocalFile() values are passed as the display name
		// and parent name of the progress event.
		publishBackupProgress(mTaskPool.getCompleteCount(), mTaskPool.getTotalCount(), task.isWifiOnly(), task.checkLocalFile());

		AppConfig.getInstance().putLastBackupTime(mUser.getUserId(), mDev.getDeviceSn(), System.currentTimeMillis());

		// Removed before the lookup below, so the empty-list check can tell when this was the last
		// running upload.
		mRunningTasks.remove(task);

		// The next upload starts from the callback of the previous one; when the pool is empty and
		// nothing else runs, the round is finished.
		AutoBackupFile nextFile = mTaskPool.acquireNextFile();
		if (nextFile != null) {
			XLLog.g(TAG, "下一个任务, fileId:" + nextFile.getFileId());
			uploadFile(nextFile);
		} else if (mRunningTasks.size() == 0) {
			XLLog.g(TAG, "mRunningTasks 无运行中任务了，全部完成:");
			onAllTasksDone();
		}
	}


	/**
	 * Used when no upload task could be built for a path that no longer exists: the file counts as
	 * complete and progress shows its name and parent folder, then the chain continues as in
	 * onTaskDone, except that no running task is removed.
	 */
	private void onFileError(AutoBackupFile task) {

		mTaskPool.setComplete(task.getFileId());
		File file = new File(task.getPath());
		XLLog.d(TAG,
				"文件错误，任务完成，"
						+ mTaskPool.getCompleteCount() + "/"
						+ mTaskPool.getTotalCount() + ",fileId："
						+ task.getFileId() + ", path:"
						+ file.getPath());
		publishBackupProgress(mTaskPool.getCompleteCount(), mTaskPool.getTotalCount(), file.getName(), file.getParentFile().getName());

		AppConfig.getInstance().putLastBackupTime(mUser.getUserId(), mDev.getDeviceSn(), System.currentTimeMillis());

		AutoBackupFile nextFile = mTaskPool.acquireNextFile();
		if (nextFile != null) {
			XLLog.g(TAG, "下一个任务, fileId:" + nextFile.getFileId());
			uploadFile(nextFile);
		} else if (mRunningTasks.size() == 0) {
			XLLog.g(TAG, "mRunningTasks 无运行中任务了，全部完成:");
			onAllTasksDone();
		}
	}

	/**
	 * Needs mPathHelper, which pauseSession or refresh sets; until then nothing is submitted. The target
	 * partition is the first one on the file's disk whose path prefixes the device backup dir, and
	 * it may stay null.
	 */
	private void uploadFile(final AutoBackupFile autoBackFile) {
		if (mPathHelper != null) {
			String desPartitionSn = null;
			for (ZQBDiskPartitionAIDL dai : mDev.getPartitions()) {
				if (TextUtils.equals(dai.getDiskSn(), autoBackFile.getDiskSn()) && mDev.getMobileBackupDir().startsWith(dai.getPath())) {
					desPartitionSn = dai.getPartitionSn();
					break;
				}
			}
			// A null result is treated as an unusable file; the save path is mPathHelper's mapping
			// of the local path.
			UploadTaskInfo uploadTaskInfo = UploadTaskInfo.createUploadTask(
					mDev.getDeviceId(), autoBackFile.getPath(),
					mPathHelper.getSaveFilePath(autoBackFile.getPath()),
					autoBackFile.getDiskSn(), desPartitionSn);
			if (uploadTaskInfo == null) {
				XLLog.g(TAG, "uploadTaskInfo == null");
				// A missing file is counted as complete and an existing one as an error; both are
				// skipped.
				if (!TextUtils.isEmpty(autoBackFile.getPath())) {
					File file = new File(autoBackFile.getPath());
					if (!file.exists()) {
						onFileError(autoBackFile);
					} else {
						skipFailedFile(autoBackFile);
					}
				}
				return;
			}
			// The uploader captures the current round index, so a later stopSession makes its
			// callbacks stale.
			AutoBackupFileUploader task = new AutoBackupFileUploader(
					mDev, uploadTaskInfo, mRoundIndex.get());
			XLLog.d(TAG,
					"提交任务：" + autoBackFile.getFileId() + ", filepath:"
							+ autoBackFile.getPath());
			task.checkStorageSpace(autoBackFile.getFileId());
			task.setAlternativeFileSize(autoBackFile
					.getContentProviderFileSize());
			// The listener is set and the task is added to mRunningTasks before queuing, so a
			// callback that fires at once finds the task to remove.
			task.setStatusListener(mUploadListener);
			mRunningTasks.add(task);
			UploadRequestQueue.addTask(task);

		} else {
			XLLog.g(TAG, "mPathHelper == null");
		}

	}

	/**
	 * Books an existing file whose task could not be built as an error and moves on, without
	 * publishing progress or saving the backup time.
	 */
	private void skipFailedFile(AutoBackupFile task) {
		mTaskPool.setError(task.getFileId());
		AutoBackupFile nextFile = mTaskPool.acquireNextFile();
		if (nextFile != null) {
			uploadFile(nextFile);
		} else if (mRunningTasks.size() == 0) {
			onAllTasksDone();
		}
	}

	/**
	 * Receives every status change of each submitted uploader; it takes the same class lock as
	 * stopSession, so a stop cannot interleave with handling a callback.
	 */
	private UploadFileThread.UploadStatusListener mUploadListener = new UploadFileThread.UploadStatusListener() {
		@Override
		public void onStatusChanged(UploadFileThread task) {
			synchronized (ZQBAutoBackupPerDeviceImpl.class) {
				AutoBackupFileUploader autoBackupAlbumTask = (AutoBackupFileUploader) task;
				// Callbacks from a round that stopSession ended are only logged.
				if (autoBackupAlbumTask.checkNetworkState() != mRoundIndex
						.get()) {
					XLLog.g(
							TAG,
							String.format(
									Locale.getDefault(),
									"本任务的roundIndex是 ：%d, 而最新的roundIndex是: %d",
									autoBackupAlbumTask.checkNetworkState(),
									mRoundIndex.get())
									+ "已经是被抛弃的任务！");

				} else {
					// 完成
					if (autoBackupAlbumTask.getTaskStatus() == 70) {
						onUploadFinished(autoBackupAlbumTask);
					} else if (autoBackupAlbumTask.getTaskStatus() == 65) {
						XLLog.d(TAG, "  status: UploadStatus.State.Uploading");
					} else if (autoBackupAlbumTask.getTaskStatus() == 68) {
						XLLog.d(TAG,
								"  status: UploadStatus.State.Error, msg:"
										+ autoBackupAlbumTask.getTaskInfo()
												.getErrorCode());

						// Codes 4903, 4904, 5101 and 5102 give up on this file at once and keep
						// the round going; any other code tries a retry first.
						switch (autoBackupAlbumTask.getTaskInfo()
								.getErrorCode()) {
						case 4903:
						case 4904:
							onTaskDone(autoBackupAlbumTask, true);
							break;

						case 5101:
						case 5102:
							onTaskDone(autoBackupAlbumTask, true);
							break;
						default:
							boolean shouldRetry = autoBackupAlbumTask
									.shouldRetry();
							XLLog.g(TAG,
									"出错了，错误码是： "
											+ autoBackupAlbumTask.getTaskInfo()
													.getErrorCode()
											+ ", 检查是否要重试:" + shouldRetry);
							if (shouldRetry) {
								// A retried task stays in mRunningTasks, so the round cannot
								// finish while it is pending.
								autoBackupAlbumTask.scheduleRetry();
							} else {
								switch (autoBackupAlbumTask.getTaskInfo()
										.getErrorCode()) {
								// When no retry is left, 5206 skips only this file; any other code
								// stops the session and publishes that code, and since stopSession
								// publishes idle first, setBackupMode leaves the final status at
								// -2.
								case 5206:
									onTaskDone(autoBackupAlbumTask, true);
									break;
								default:
									stopSession();
									setBackupMode(autoBackupAlbumTask
											.getTaskInfo().getErrorCode());
									break;
								}
							}

							break;
						}
					}
				}
			}
		}
	};

	/**
	 * Low only when the device has a disk serial and no partition on that disk has more than 200
	 * MiB (209,715,200 bytes) free; one partition with 150 MiB free counts as low, while a serial
	 * of "0" or empty never does.
	 */
	private boolean isDiskSpaceLow(ZQBDevAIDL dev) {
		if ("0".equals(dev.getDiskSn()) || TextUtils.isEmpty(dev.getDiskSn())) {
			return false;
		}

		for (ZQBDiskPartitionAIDL dai : dev.getPartitions()) {
			if (TextUtils.equals(dai.getDiskSn(), dev.getDiskSn())
					&& dai.getFreeSpace() - 200 * 1024 * 1024 > 0) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Same checks as pauseSession, but it neither updates the pool config nor rebuilds an existing
	 * path helper. Refused while uploading. Each failed check publishes its own code and stops.
	 */
	private void refresh() {

		if (isSessionRunning()) {
			XLLog.g(TAG, "当前status = BACKUP_STATUS_UPLOADING，不能retry");
			return;
		}

		if (null == mTaskPool) {
			if (null == mDev || null == mUser) {
				XLLog.g(TAG, "refresh mDev：" + mDev + ", mUser:" + mUser);
				XLLog.g(TAG, "当前mTaskPool == null");
				setBackupMode(5208);
				return;
			}
			mTaskPool = new BackupTaskPool(mContext, mDev.getDeviceSn(),
					mUser.getUserId(), mDev.getDiskSn(), mAutoBackupImage,
					mAutoBackupVideo, mBackupPaths);
		}

		if (mPathHelper == null) {
			mPathHelper = new AutoBackupPathHelper(mUser, mDev);
		}

		// 检查电量
		float level = getBatteryLevel();
		// A level of exactly 15.0 passes; getBatteryLevel returns 14 when it cannot read the
		// level, which always fails here.
		if (level < 15) {
			XLLog.g(TAG, "电量低于15%，停止备份");
			setBackupMode(5303);
			return;
		}

		if (!NetworkUtils.isWifiConnected(mContext)) {
			XLLog.g(TAG, "非wifi环境，不备份");
			setBackupMode(4902);
			return;
		}

		if (isDiskSpaceLow(mDev)) {
			XLLog.g(TAG, "硬盘空间不足");
			setBackupMode(5205);
			return;
		}

		// With neither media type enabled there is nothing to scan, so the session is stopped
		// rather than an error published.
		if (!mAutoBackupImage && !mAutoBackupVideo) {
			XLLog.d(TAG,
					"refresh -> getAutoBackupImage and getAutoBackupVideo = false, to stop");
			stopSession();
			return;
		}

		// Scanning is published before startBackup; uploads only begin in the pool's completion
		// callback, and an exception thrown by startBackup itself publishes 5302.
		publishScanning();
		try {
			mTaskPool.startBackup(new BackupTaskPool.CompleteCallback() {
				@Override
				public void onComplete() {
					XLLog.d(TAG,
							"refresh -> getAutoBackupImage or getAutoBackupVideo = true, 开始 startUploading");
					startUploading();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();

			setBackupMode(5302);
			return;
		}
	}

	/**
	 * Reads the sticky battery broadcast by registering a null receiver; the percentage is level /
	 * scale * 100, so level 45 with scale 50 gives 90.0.
	 */
	private float getBatteryLevel() {
		Intent batteryIntent = null;
		try {
			batteryIntent = mContext.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception e) {
			e.printStackTrace();
			XLLog.g(TAG, e.getMessage());
		}
		if (batteryIntent != null) {
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// 读不到电量时按低电量处理
			if (level == -1 || scale == -1) {
				return 14f;
			}

			return ((float) level / (float) scale) * 100.0f;
		}
		// A failed registration also yields 14, below the 15 threshold, so an unreadable battery
		// blocks backup.
		return 14f;
	}

	/**
	 * Takes up to BATCH_SIZE files; an empty pool right after scanning publishes completion with
	 * the pool's counts, otherwise progress with empty names is published before the first upload.
	 */
	private void startUploading() {
		ArrayList<AutoBackupFile> tasks = new ArrayList<AutoBackupFile>(
				BATCH_SIZE);

		for (int i = 0; i < BATCH_SIZE; i++) {
			AutoBackupFile task = mTaskPool.acquireNextFile();
			if (task == null) {
				break;
			}

			tasks.add(task);
		}
		if (tasks.size() == 0) {
			XLLog.g(TAG, "没有找到需要备份的文件，备份完成");
			publishAllTasksComplete(mTaskPool.getCompleteCount(),
					mTaskPool.getTotalCount());
		} else {
			publishBackupProgress(mTaskPool.getCompleteCount(),
					mTaskPool.getTotalCount(), "", "");

			for (AutoBackupFile task : tasks) {
				uploadFile(task);
			}
		}

	}

	private void onAllTasksDone() {
		// Completion is published first, setting status 1, so the deferred refresh below passes
		// its isSessionRunning check.
		publishAllTasksComplete(mTaskPool.getCompleteCount(),
				mTaskPool.getTotalCount());

		synchronized (ZQBAutoBackupPerDeviceImpl.class) {
			// 任务完成，如果期间有提交refresh，则刷新。
			if (mIsRefreshing.get()) {
				refresh();

				mIsRefreshing.set(false);
			}
		}
	}

	private void publishScanning() {
		XLLog.d(TAG, "publishScanning");

		// Status 0 is neither idle nor error, so pauseSession will not start another round while a
		// scan runs.
		publishStatus.set(0);
		postEvent(new BackupStatusEvent(mDev.getDeviceSn(),
				0));
	}
	
	private void publishIdle() {
		XLLog.d(TAG, "publishIdle");

		publishStatus.set(1);
		postEvent(new BackupStatusEvent(mDev.getDeviceSn(),
				1));
	}

	/**
	 * Built per round from user and device; uploadFile uses it to map local paths to save paths.
	 */
	private AutoBackupPathHelper mPathHelper;

	@Override
	public void pauseSession() {
		// Starts a backup round: it builds or reconfigures the pool, runs the battery, Wi-Fi and
		// disk checks (each publishing its own code), and only from the error or idle state scans
		// and uploads.
		XLLog.d(TAG, "start enter");

		if (null == mTaskPool) {
			if (null == mDev || null == mUser) {
				XLLog.g(TAG, "start mDev：" + mDev + ", mUser:" + mUser);
				XLLog.g(TAG, "当前mTaskPool == null");
				setBackupMode(5208);
				return;
			}
			mTaskPool = new BackupTaskPool(mContext, mDev.getDeviceSn(),
					mUser.getUserId(), mDev.getDiskSn(), mAutoBackupImage,
					mAutoBackupVideo, mBackupPaths);
		} else {
			// An existing pool always gets the current disk, media flags and paths before the
			// checks run.
			mTaskPool.updateConfig(mDev.getDiskSn(), mAutoBackupImage, mAutoBackupVideo, mBackupPaths);
		}

		// 检查电量
		float level = getBatteryLevel();
		if (level < 15) {
			XLLog.g(TAG, "电量低于15%，停止备份");
			setBackupMode(5303);
			return;
		}

		if (!NetworkUtils.isWifiConnected(mContext)) {
			XLLog.g(TAG, "非wifi环境，不备份");
			setBackupMode(4902);
			return;

		}

		if (isDiskSpaceLow(mDev)) {
			XLLog.g(TAG, "硬盘空间不足");
			setBackupMode(5205);
			return;
		}

		// 仅在出错或空闲状态下开始备份
		if (-2 == publishStatus.get()
				|| 1 == publishStatus
						.get()) {
			XLLog.d(TAG, "publish Preparing in start");

			XLLog.d(TAG, "start. user ->" + mUser + ", device->" + mDev);

			if (null == mUser || null == mDev) {
				setBackupMode(5208);
				return;
			}

			// 如果正在运行，先停止
			if (isSessionRunning()) {
				stopSession();
			}

			if (!mAutoBackupImage && !mAutoBackupVideo) {
				XLLog.d(TAG,
						"start -> getAutoBackupImage and getAutoBackupVideo = false, to stop");

				stopSession();
				return;
			}

			publishScanning();

			// A fresh path helper each round picks up the current user and device.
			mPathHelper = new AutoBackupPathHelper(mUser, mDev);

			try {
				mTaskPool.startBackup(new BackupTaskPool.CompleteCallback() {
					@Override
					public void onComplete() {
						XLLog.d(TAG,
								"start -> getAutoBackupImage or getAutoBackupVideo = true, 开始 startUploading");
						startUploading();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				setBackupMode(5302);
				return;
			}
		}
	}

	@Override
	public void setBackupMode(int error) {
		// Publishes status -2 with the given code; unlike the other publish methods it accepts a
		// null mDev, since it is also the error path for a missing device.
		XLLog.d(TAG, "publishError");

		publishStatus.set(-2);
		postEvent(new BackupStatusEvent(mDev != null ? mDev.getDeviceSn() : null,
				-2, error));
	}

	@Override
	public void bindDevice(ZQBDevAIDL dev) {
		// An offline device stops the session and publishes 5203 while the old mDev is kept; an
		// online one replaces mDev and restarts, or publishes 4902 without Wi-Fi. Any exception,
		// such as from a null dev, is logged and dropped.
		XLLog.g(TAG, "changeDevStatus");
		try {
			if (dev.isOffline()) {
				stopSession();
				setBackupMode(5203);
			} else {
				mDev = dev;
				stopSession();
				if (!NetworkUtils.isWifiConnected(mContext)) {
					XLLog.g(TAG, "非wifi环境，不备份");
					setBackupMode(4902);
				} else {
					pauseSession();
				}
			}
		} catch (Exception e) {
			XLLog.g(TAG, "changeDevStatus, ERROR， Exception:" + e);

		}
	}

	@Override
	public void startSessionBackup(final boolean backupImage,
			final boolean backupVideo, final List<String> doBackupPaths) {
		XLLog.d(TAG, "onConfigChange");

		// Stores the new flags and paths and pushes them to the pool, then stops before starting:
		// stopSession leaves status 1, which lets pauseSession's idle-or-error check start a new
		// round. Without device or user it returns before restarting.
		mAutoBackupImage = backupImage;
		mAutoBackupVideo = backupVideo;
			
			this.mBackupPaths = doBackupPaths;

			if (null == mTaskPool) {
				if (null == mDev || null == mUser) {
					XLLog.g(TAG, "onConfigChanged mDev：" + mDev + ", mUser:"
							+ mUser);
					XLLog.g(TAG, "当前mTaskPool == null");
					return;
				}
				mTaskPool = new BackupTaskPool(mContext, mDev.getDeviceSn(),
						mUser.getUserId(), mDev.getDiskSn(), mAutoBackupImage,
						mAutoBackupVideo, doBackupPaths);
			} else {
				mTaskPool.updateConfig(mDev.getDiskSn(), mAutoBackupImage,
						mAutoBackupVideo, doBackupPaths);
			}

			stopSession();
			pauseSession();
	}

	@Override
	public void stopSession() {
		XLLog.d(TAG, "into stop()");

		// Does nothing when already idle; otherwise, under the class lock, bumping mRoundIndex
		// makes pending callbacks stale, every running uploader gets status 69, the list is
		// cleared and idle is published.
		if (publishStatus.get() != 1) {
			synchronized (ZQBAutoBackupPerDeviceImpl.class) {
				mRoundIndex.addAndGet(1);

				for (UploadFileThread task : mRunningTasks) {
					task.getTaskInfo().setTaskStatus(69);
				}
				mRunningTasks.clear();
				
				publishIdle();
			}
		}
	}

	@Override
	public boolean isSessionRunning() {
		// Uploading only; scanning (0) does not count, so clearTasks during a scan refreshes at
		// once.
		return publishStatus.get() == 2;
	}

	@Override
	public boolean isWifiOnly() {
		// True only when idle with a last event whose isComplete() holds; with no event yet it is
		// false.
		return publishStatus.get() == 1 && mLastEvent != null && mLastEvent.isComplete();
	}

	@Override
	public BackupStatusEvent getSessionStatus() {
		return mLastEvent;
	}

	@Override
	public void clearTasks() {
		// While uploading, the refresh is deferred to onAllTasksDone through mIsRefreshing;
		// otherwise it runs now.
		if (isSessionRunning()) {
			mIsRefreshing.set(true);
		} else {
			refresh();
		}
	}

	@Override
	public void refreshSession() {
		// Ends the Rx pipeline at most once, then reposts the last event directly to EventBus.
		if (null != subscription && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
			subscription = null;
			if (mLastEvent != null) {
				EventBus.getDefault().post(mLastEvent);
			}
		}
	}

	/**
	 * Holds at most one listener and drops events while none is set.
	 */
	private static final class EventRelay {
		private EventListener2 listener;

		private interface EventListener2 {
			void onEvent(BackupStatusEvent dialogRes);
		}

		private void dispatch(BackupStatusEvent dialogRes) {
			if (null != listener) {
				listener.onEvent(dialogRes);
			}
		}

		private void setListener(final EventListener2 listener) {
			this.listener = listener;
		}
	}

	/**
	 * Installs a relay listener that forwards each event unless the subscriber is unsubscribed,
	 * printing rather than rethrowing delivery exceptions. The Subscription handed to the subscriber
	 * clears the relay listener in unsubscribe().
	 */
	private static final class BackupEventSubscriber implements Observable.OnSubscribe {
		final EventRelay relay;

		BackupEventSubscriber(EventRelay eventRelay) {
			relay = eventRelay;
		}

		@Override
		public void call(Object subscriber) {
			subscribe((Subscriber<? super BackupStatusEvent>) subscriber);
		}

		public void subscribe(final Subscriber<? super BackupStatusEvent> subscriber) {
			final EventRelay.EventListener2 listener = new EventRelay.EventListener2() {
				@Override
				public void onEvent(BackupStatusEvent dialogRes) {
					if (!subscriber.isUnsubscribed()) {
						try {
							subscriber.onNext(dialogRes);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			relay.setListener(listener);
			subscriber.add(new Subscription() {

				@Override
				public boolean isUnsubscribed() {
					return false;
				}

				@Override
				public void unsubscribe() {
					relay.setListener(null);
				}
			});
		}
	}
}
