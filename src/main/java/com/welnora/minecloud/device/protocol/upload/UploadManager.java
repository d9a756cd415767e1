/*
 * Runs a queue of file uploads to a device with at most two uploads at a time, retries on failure,
 * keeps tasks in a store and reports statistics. The public methods only post messages to one work
 * thread. The handlers and a two-second periodic callback change the task list, waiting queue and
 * running list on that thread, one message at a time. Store writes are sent to a second thread, in
 * the order they were posted. init must run before any task exists, because it creates the three
 * collections and loads saved tasks. Until then the handlers and the callback return early or do
 * nothing.
 */
package com.welnora.minecloud.device.protocol.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.upload.taskstore.UploadTaskDao;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.event.StatusCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.upload.UploadHistoryManager;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class UploadManager {
	// 同时运行的最大任务数
	public static final int MAX_RUNNING_COUNT = 2;
	// 失败任务的最大重试次数
	public static final int MAX_RETRY_TIMES = 5;
	private static final String TAG = UploadManager.class.getSimpleName();
	/**
	 * Created when the class loads, so the constructor starts both threads and the periodic
	 * callback before init has built any collection.
	 */
	private static UploadManager INSTANCE = new UploadManager();
	private static final int MSG_DB_CREATE = 4097; // 数据库新建任务
	private static final int MSG_DB_DELETE = 4098; // 数据库删除任务
	private static final int MSG_DB_UPDATE = 4099; // 数据库更新任务
	private static final int MSG_RESERVED_4609 = 4609;
	private static final int MSG_RESERVED_4610 = 4610;
	private static final int MSG_RESERVED_4625 = 4625;
	private static final int MSG_RESERVED_4626 = 4626;
	private static final int MSG_ADD_TASKS = 4865; // 新建任务
	private static final int MSG_RESUME_TASKS = 4866; // 开始任务
	private static final int MSG_PAUSE_TASKS = 4867; // 暂停任务
	private static final int MSG_CANCEL_TASKS = 4868; // 取消任务
	private static final int MSG_CALLBACK_TASKS = 4869; // 回调任务
	private static final int MSG_NETWORK_CHANGED = 4870; // 网络状态切换
	/**
	 * Its looper runs the store create, update and delete calls, in the order the work thread
	 * sends them.
	 */
	public DbHandlerThread dbThread = new DbHandlerThread("DbThread");
	/**
	 * Built in the constructor with no looper argument, so it runs on the thread that first loaded
	 * the class.
	 */
	private Handler reloadHandler;// 重载handler
	private Handler workHandler;// 工作handler
	private Handler dbHandler;// 数据库handler
	private Context context;
	private BroadcastReceiver networkReceiver;
	/**
	 * Set by init; the database handler uses it, so no store message should be sent before init.
	 */
	private UploadTaskDao taskStore;// 数据库sqllite接口
	private List<UploadTaskInfo> taskList;// 所有任务列表
	/**
	 * A plain LinkedList, unlike the other two lists; it is changed on the work thread, and also
	 * in init.
	 */
	private Queue<UploadTaskInfo> waitingQueue;// 等待任务列表(任务总表的子集,PENDING)
	private List<UploadTaskInfo> runningList;// 运行任务列表(任务总表的子集,RUNNING)
	/**
	 * Counted by onTaskStatusChanged and reset to 0 when no task is left at status 65 or 66.
	 */
	private int completeCount;
	private int errorCount;
	// 已上报失败的任务id，避免重复上报
	private static Set<String> failedTaskIds = new HashSet<>();
	/**
	 * The order matters: the db thread must be started before createDbHandler asks for its looper,
	 * and workHandler must exist before startPeriodicCallback posts to it. Registering with
	 * EventBus enables the onEventMainThread methods below.
	 */
	private UploadManager() {
		dbThread.start();
		initReloadHandler();
		createDbHandler(dbThread);
		initWorkHandler();
		EventBus.getDefault().register(this);
		
		startPeriodicCallback();
	}

	public static UploadManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Status 70 counts as complete and 68 as an error. The counters reset only when a scan finds
	 * no task at 65 or 66. Example: three done and the last upload finishing gives completeCount
	 * 3, then both counters drop to 0.
	 */
	private void onTaskStatusChanged(int status) {
		if (status == 70) {
			completeCount++;
		} else if (status == 68) {
			errorCount++;
		}
		boolean allFinished = true;
		if (taskList != null) {
			for (UploadTaskInfo task : taskList) {
				// 65: 运行中, 66: 等待中
				if (task.getTaskStatus() == 65
						|| task.getTaskStatus() == 66) {
					allFinished = false;
					break;
				}
			}
		}
		if (allFinished) {
			// 所有任务完成
			completeCount = 0;
			errorCount = 0;
		}
	}

	/**
	 * The handler runs on dbThread's looper, so store calls leave the work thread. A create
	 * message also posts a "new upload" stat, chosen by file type: 2 gives the video event, 5 the
	 * photo event, and any other type the general event.
	 */
	private void createDbHandler(DbHandlerThread dbThread) {
		dbHandler = new Handler(dbThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DB_CREATE: {// 新建任务
					UploadTaskInfo task = (UploadTaskInfo) msg.obj;
					taskStore.create(task);

					Map<String, String> map = new HashMap<String, String>();
					map.put("task_id", task.getTaskId());
					switch (FileTypeUtil.getFileType(task.getTaskName())) {
					case 2:
						StatManager.postAsync(ReportEvent.UPLOAD_VIDEO_NEW.path,map,null,null);
						break;
					case 5:
						StatManager.postAsync(ReportEvent.UPLOAD_PHOTO_NEW.path,map,null,null);
						break;
					default:
						StatManager.postAsync(ReportEvent.UPLOAD_OTHER_NEW.path,map,null,null);
						break;
					}
					break;
				}
				case MSG_DB_DELETE: {// 删除任务,使用taskid参数删除
					String taskId = (String) msg.obj;
					taskStore.deleteByTaskId(taskId);
					break;
				}
				case MSG_DB_UPDATE: {// 更新任务
					UploadTaskInfo task = (UploadTaskInfo) msg.obj;
					taskStore.updateTask(task);
					break;
				}
				}
			}

		};
	}
	
	/**
	 * Drops the task list and the waiting queue, but keeps runningList. So with needPause, its
	 * tasks at 65 or 66 become 67 before the refresh event is posted. init then rebuilds all three
	 * collections 200 ms later on the reload handler's thread.
	 */
	private void resetTaskList(boolean needPause) {
		// 切换了用户,需要重置任务列表
		XLLog.i(TAG, "taskList changed because user change");
		// 清空
		taskList = null;
		waitingQueue = null;
		if (needPause) {
			if (runningList != null) {
				for (UploadTaskInfo task : runningList) {
					if (task.getTaskStatus() == 65
						|| task.getTaskStatus() == 66) {
						task.setTaskStatus(67);
					}
				}
			}
		} 
			
		UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
		EventBus.getDefault().post(uploadTaskResult);
		reloadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init(AppApplication.getInstance());
			}
		}, 200);
	}

	@SuppressWarnings("unchecked")
	private boolean handleAddTasks(Message msg) {
		List<UploadTaskInfo> taskInfos;
		boolean quiet;
		try {
			taskInfos = (List<UploadTaskInfo>) msg.obj;
			// arg1 carries the quiet flag set by addTasksWithFlag: 1 means quiet.
			quiet = msg.arg1 != 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (taskInfos == null || taskInfos.isEmpty()) {
			return false;
		}
		XLLog.d(TAG, "createTask start , count=" + taskInfos.size());
		int nAddCount = 0;
		for (UploadTaskInfo newTaskInfo : taskInfos) {
			if (newTaskInfo == null) {
				continue;
			}
			boolean isNeedSendMessage = true;
			for (UploadTaskInfo taskInfo : taskList) {
				if(taskInfo == null) {
					continue;
				}
				boolean isSameDeviceId = TextUtils.equals(
						taskInfo.getDeviceId(),
						newTaskInfo.getDeviceId());
				boolean isSameLocalFilePath = TextUtils.equals(
						taskInfo.getLocalFilePath(),
						newTaskInfo.getLocalFilePath());
				boolean isSameRemoteDir = TextUtils.equals(
						taskInfo.getRemoteDir(),
						newTaskInfo.getRemoteDir());
				if (isSameDeviceId && isSameLocalFilePath && isSameRemoteDir && taskInfo.getTaskStatus() != 70) {
					taskInfo.setCreateTime(System.currentTimeMillis());
					// resumeTask only posts a resume message, so the status change happens after
					// this add message finishes.
					resumeTask(taskInfo);
					isNeedSendMessage = false;
					break;
				}
			}
			if (isNeedSendMessage) {
				nAddCount++;
				// The task goes into memory first. The store insert is queued on the db thread
				// afterwards, with the same object.
				taskList.add(newTaskInfo);
				waitingQueue.add(newTaskInfo);

				Message createMsg = dbHandler.obtainMessage();
				createMsg.what = MSG_DB_CREATE;
				createMsg.obj = newTaskInfo;
				dbHandler.sendMessage(createMsg);
			}
		}
		// Quiet adds skip both the immediate callback and the UI event. The periodic callback
		// still starts the new tasks within two seconds.
		if(!quiet) {
			postCallback();
			UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
			EventBus.getDefault().post(uploadTaskResult);
		}
		XLLog.d(TAG, "createTask done , count=" + nAddCount);
		return true;
	}

	/**
	 * Collects tasks at 67 or 68 that were not paused by hand and resumes them through a new
	 * resume message. Tasks the user paused stay paused across a network change.
	 */
	private void handleNetworkChanged(Message msg) {
		XLLog.i(TAG, "WiFi网络下，近远场切换了，自动重试非手动暂停的任务");
		List<UploadTaskInfo> tasks = Collections.synchronizedList(new LinkedList<UploadTaskInfo>());
		
		if(taskList != null) {
			for (UploadTaskInfo info : taskList) {
				switch (info.getTaskStatus()) {
				case 67:
				case 68:
					boolean isPause = info.isManuallyPause();
					if(!isPause) {
							tasks.add(info);
					}
					break;
				default:
					break;
				}
			}
		}
		if(tasks.size() > 0) {
			this.resumeTasks(tasks);
		}
		
	}

	private boolean handleResumeTasks(Message msg) {
		List<UploadTaskInfo> list = null;
		try {
			if (msg.obj != null && msg.obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<UploadTaskInfo> obj = (List<UploadTaskInfo>) msg.obj;
				// The caller's list is copied, so changes the caller makes after posting do not
				// affect this loop.
				list = Collections.synchronizedList(new ArrayList<UploadTaskInfo>(obj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (list == null) {
			return false;
		}
		for (UploadTaskInfo taskInfo : list) {
			// Only tasks still in taskList and at 67, 68 or 66 are reset. A running (65) or
			// finished task passed here is left unchanged.
			if (taskList != null 
					&& taskList.contains(taskInfo) 
					&& (taskInfo.getTaskStatus() == 67 
					|| taskInfo.getTaskStatus() == 68
					|| taskInfo.getTaskStatus() == 66)) {
				taskInfo.setTaskStatus(66);
				taskInfo.setRetryTimes(0);
				taskInfo.setIsManuallyPause(false);
				// A 66 task may already be queued; the check keeps it from being queued twice.
				if (!waitingQueue.contains(taskInfo)) {
					waitingQueue.add(taskInfo);
				}
				
				Message dbUpdate = dbHandler.obtainMessage();
				dbUpdate.what = MSG_DB_UPDATE;
				dbUpdate.obj = taskInfo;
				dbHandler.sendMessage(dbUpdate);
			}
		}
		postCallback();
		UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
		EventBus.getDefault().post(uploadTaskResult);
		XLLog.d(TAG, "resumeTask done");
		return true;
	}

	/**
	 * A task at 65 or 66 becomes 67, is marked as paused by hand, leaves both the queue and
	 * runningList, and is saved. A task already at 67 or 68 is only marked as paused by hand,
	 * which stops a network change from resuming it, and no store write is sent.
	 */
	private boolean handlePauseTasks(Message msg) {
		List<UploadTaskInfo> list = null;
		try {
			@SuppressWarnings("unchecked")
			List<UploadTaskInfo> obj = (List<UploadTaskInfo>) msg.obj;
			list = obj;
			if (list == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		for (UploadTaskInfo taskInfo : list) {
			if (taskList != null && taskList.contains(taskInfo)) {
				if (taskInfo.getTaskStatus() == 65 
						|| taskInfo.getTaskStatus() == 66) {
					taskInfo.setTaskStatus(67);
					taskInfo.setIsManuallyPause(true);
					waitingQueue.remove(taskInfo);// 从等待列表中删除
					runningList.remove(taskInfo);// 从运行列表中删除

					
					Message dbUpdate = dbHandler.obtainMessage();
					dbUpdate.what = MSG_DB_UPDATE;
					dbUpdate.obj = taskInfo;
					dbHandler.sendMessage(dbUpdate);
				} else if (taskInfo.getTaskStatus() == 67 
						|| taskInfo.getTaskStatus() == 68) {
					taskInfo.setIsManuallyPause(true);
				}
			}
		}
		postCallback();
		UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
		EventBus.getDefault().post(uploadTaskResult);
		XLLog.d(TAG, "pauseTask done");
		return true;
	}

	private void initReloadHandler() {
		// Its message switch has no cases; resetTaskList uses it only to post a delayed Runnable.
		reloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
			}
		};
	}
	/**
	 * Asks the device to delete the partial upload named remoteDir/taskName.tmp. Example: dir "/a"
	 * and name "b.mp4" give "/a/b.mp4.tmp". The result is only logged, so a failed delete does not
	 * change the task.
	 */
	private void deleteTempFile(UploadTaskInfo task) {
		if(task != null) {
			List<String> filelist = new LinkedList<>();
			String tmpUploadingFile = task.getRemoteDir() + "/" + task.getTaskName() + ".tmp";
			filelist.add(tmpUploadingFile);
			XLLog.e(TAG,"deleteTempFile....tmpFile : "+tmpUploadingFile);
			DevDeleteFileExRequest.deleteFiles(filelist, new DevDeleteFileExRequest.DeleteCallback() {
				
				@Override
				public void onResult(int code, String msg, DevDeleteFileExRequest.MyResponse response) {
					XLLog.e(TAG,"deleteTempFile code : "+code+" ~ msg : "+msg+" ~ Response : "+response);
				}
			});
		}
	}
	/**
	 * arg1 set to 1 also deletes the uploaded file itself. Tasks not in taskList are skipped. Each
	 * cancelled task leaves all three collections, and its store row is deleted by task id.
	 */
	private boolean handleCancelTasks(Message msg) {
		List<UploadTaskInfo> list = null;
		boolean deleteRemoteFile = false;
		try {
			@SuppressWarnings("unchecked")
			List<UploadTaskInfo> obj = (List<UploadTaskInfo>) msg.obj;
			list = obj;
			deleteRemoteFile = msg.arg1 != 0;
			if (list == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		XLLog.d(TAG, "cancelTask start , count=" + list.size() + " , isDeleteFile=" + deleteRemoteFile);
		int nCancelCount = 0;
		for (UploadTaskInfo taskInfo : list) {
			if (taskList.contains(taskInfo)) {
				// The status is set before the task is removed, so the object still carries 69
				// after it leaves the collections.
				taskInfo.setTaskStatus(69);// 先置为取消状态
				deleteTempFile(taskInfo);
				if(deleteRemoteFile) {
					deleteRemoteFile(taskInfo); 
				}
				taskList.remove(taskInfo);
				waitingQueue.remove(taskInfo);
				runningList.remove(taskInfo);

				Message dbDelete = dbHandler.obtainMessage();
				dbDelete.what = MSG_DB_DELETE;
				dbDelete.obj = taskInfo.getTaskId();
				dbHandler.sendMessage(dbDelete);
				nCancelCount++;
			}
		}
		postCallback();
		UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
		EventBus.getDefault().post(uploadTaskResult);
		XLLog.d(TAG, "cancelTask done , count=" + nCancelCount);
		return true;
	}

	private void initWorkHandler() {
		// A dedicated thread; every message handler and the periodic callback run on its looper
		// one at a time. Because of that, the collections are not changed by two handlers at once.
		HandlerThread handlerThread = new HandlerThread("UploadHandler");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ADD_TASKS:// 添加结束,开始任务
					handleAddTasks(msg);
					break;
				case MSG_RESUME_TASKS:// 开始任务
					handleResumeTasks(msg);
					break;
				case MSG_PAUSE_TASKS:// 暂停任务
					handlePauseTasks(msg);
					break;
				case MSG_CANCEL_TASKS:// 取消删除任务
					handleCancelTasks(msg);
					break;
				case MSG_CALLBACK_TASKS:// 回调刷新UI
					callBackTasks(msg);
					break;
				case MSG_NETWORK_CHANGED:// 网络状态切换
					handleNetworkChanged(msg);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	/**
	 * Runs every two seconds and after each action. It checks each running task. A task that left
	 * 65 is removed and handled by its status: at 69 it is cleaned up, at 67 it leaves the queue,
	 * at 70 it is recorded and reported, and at 68 it is retried or reported failed. A task still
	 * at 65 gets a speed update. Each task visited gets a store update. Then free slots are filled
	 * from the queue.
	 */
	private void callBackTasks(Message msg) {
		if (taskList == null ||
				waitingQueue == null ||
				runningList == null)
		{
			return;
		}

		// 更新正在运行的任务
		if (runningList.size() > 0) {
			Iterator<UploadTaskInfo> iterator = runningList.iterator();
			while (iterator.hasNext()) {
				UploadTaskInfo taskInfo = iterator.next();

				int status = taskInfo.getTaskStatus();
				if (status != 65) {
					iterator.remove();
					if (status == 69) {
						deleteTempFile(taskInfo);
						waitingQueue.remove(taskInfo);
						taskList.remove(taskInfo);
						// The break ends this pass: later running entries, and this task's store
						// update, are not handled in this pass.
						break;
					} else if (status == 67) {
						waitingQueue.remove(taskInfo);
					} else if (status == 70) {
						XLLog.d(TAG, "upload complete:" + taskInfo.getTaskName());
						// Result type 1 carries the finished task; type 0 with null, used
						// elsewhere, only asks listeners to refresh.
						UploadTaskResult uploadTaskResult = new UploadTaskResult(1, taskInfo);
						EventBus.getDefault().post(uploadTaskResult);
						
						UploadHistoryManager.getInstance().saveOne(taskInfo);
						UploadTagManager.getInstance().tagUploadTask(taskInfo);
						reportTaskComplete(taskInfo);
					} else if (status == 68) {
						if (!retryTask(taskInfo)) {
							XLLog.d(TAG, "upload error:" + taskInfo.getTaskName() + "---" + taskInfo.getErrorMsg());
							// A task that has used up its retries is reported only while a device
							// connection exists. Otherwise, since it has left runningList, it is
							// not reported here.
							if(UrlConstantsDevice.isAnyConnected()) {
								reportTaskFailed(taskInfo);	
							}
						}
					}
				} else {
					long now = System.currentTimeMillis();
					long then = taskInfo.getLastTimeStamp();
					long nowSize = taskInfo.getUploadSize();
					long lastSize = taskInfo.getLastUploadSize();
					// if time span greater than 1 minute, persume speed is 0
					float speed = 0;
					// Speed stays 0 until a tick has recorded a nonzero baseline size. Example: a
					// baseline of 1,000,000 and 3,000,000 read 2,000 ms later give 2,000,000 ×
					// 1000 / 2000 = 1,000,000 units per second.
					if (then == 0 || lastSize == 0) {
						speed = 0;
					} else if (now - then > 60 * 1000 || now - then < 10) {
						speed = 0;
					} else {
						speed = (nowSize - lastSize) * 1000f / (now - then);
					}
					taskInfo.setLastTimeStamp(now);
					taskInfo.setLastUploadSize(nowSize);
					// A shrinking size, for example after a retry restarts the upload, would give
					// a negative speed, so it is clamped to 0.
					taskInfo.setNowSpeed(speed > 0 ? speed : 0);
					XLLog.e(TAG,"uploading:" + taskInfo.getUploadSize() + "/" + taskInfo.getFileSize() + ";speed:" + speed);
				}

				Message dbUpdate = dbHandler.obtainMessage();
				dbUpdate.what = MSG_DB_UPDATE;
				dbUpdate.obj = taskInfo;
				dbHandler.sendMessage(dbUpdate);
			}
			
			UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
			EventBus.getDefault().post(uploadTaskResult);
			XLLog.d(TAG, "callBackTasks done");	
		}

		// 开始下一个任务
		if (waitingQueue.size() > 0 && runningList.size() < MAX_RUNNING_COUNT) {
			startNextTasks();
		}
	}
	
	/**
	 * Deletes remoteDir/taskName on the device, the final name without ".tmp". The result is only
	 * logged.
	 */
	private void deleteRemoteFile(UploadTaskInfo task) {
		if(task != null) {
			List<String> filelist = new LinkedList<>();
			String uploadedFile = task.getRemoteDir() + "/" + task.getTaskName();
			filelist.add(uploadedFile);
			XLLog.e(TAG,"deleteRemoteFile....tmpFile : "+uploadedFile);
			DevDeleteFileExRequest.deleteFiles(filelist, new DevDeleteFileExRequest.DeleteCallback() {
				
				@Override
				public void onResult(int code, String msg, DevDeleteFileExRequest.MyResponse response) {
					XLLog.e(TAG,"deleteRemoteFile code : "+code+" ~ msg : "+msg+" ~ Response : "+response);
				}
			});
		}
	}

	/**
	 * The receivers and EventBus call this on the main thread; the message moves the work onto the
	 * work thread.
	 */
	private void onNetworkChanged() {
			final Message msg = workHandler.obtainMessage(MSG_NETWORK_CHANGED);
			workHandler.sendMessage(msg);
	}

	/**
	 * Acts only on a task at 68. Example: a retry count of 4 becomes 5 and the task is requeued at
	 * 66. The next failure finds 5, which is not below the limit, so false is returned and the
	 * caller reports the failure.
	 */
	private boolean retryTask(UploadTaskInfo taskInfo) {
		if (taskInfo == null || taskInfo.getTaskStatus() != 68) {
			return false;
		}
		// 重试不超过5次
		if (taskInfo.getRetryTimes() < MAX_RETRY_TIMES) {
			XLLog.d(TAG, "任务:" + taskInfo.getTaskName() + "，上传出错[" + taskInfo.getErrorCode() + "]，即将进行第"
					+ (taskInfo.getRetryTimes() + 1) + "次重试");
			taskInfo.setRetryTimes(taskInfo.getRetryTimes() + 1);// 重试次数自增
			taskInfo.setTaskStatus(66);
			if (!waitingQueue.contains(taskInfo)) {
				waitingQueue.add(taskInfo);
			}
			Message dbUpdate = dbHandler.obtainMessage();
			dbUpdate.what = MSG_DB_UPDATE;
			dbUpdate.obj = taskInfo;
			dbHandler.sendMessage(dbUpdate);
			return true;
		}
		return false;
	}

	private void startPeriodicCallback() {
		final long interval = 2000L;
		// Runs on the work thread, between messages, so it never overlaps a handler.
		workHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 循环调用
				workHandler.postDelayed(this, interval);
				callBackTasks(null);
			}
		}, interval);
	}
	
	/**
	 * Uses the same file-type mapping as the new-task stat: 2 is video, 5 is photo, any other type
	 * is general.
	 */
	private void reportTaskComplete(UploadTaskInfo taskInfo) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("task_id", taskInfo.getTaskId());
        switch (FileTypeUtil.getFileType(taskInfo.getTaskName())) {
        case 2:
        	StatManager.postAsync(ReportEvent.UPLOAD_VIDEO_COMPLETE.path,map,null,null);
			break;
        case 5:
        	StatManager.postAsync(ReportEvent.UPLOAD_PHOTO_COMPLETE.path,map,null,null);
			break;
        default:
        	StatManager.postAsync(ReportEvent.UPLOAD_OTHER_COMPLETE.path,map,null,null);
			break;
        }
	}
	/**
	 * Queued behind the current message, so callBackTasks sees the changes that the calling
	 * handler made.
	 */
	private void postCallback() {
		final Message msg = workHandler.obtainMessage(MSG_CALLBACK_TASKS);
		workHandler.sendMessage(msg);
	}

	/**
	 * Skips a null task, an empty id, or an id already reported. The reason is "code-message".
	 * Example: code 500 and message "timeout" give "500-timeout".
	 */
	private void reportTaskFailed(UploadTaskInfo taskInfo) {
		if(taskInfo == null
			|| TextUtils.isEmpty(taskInfo.getTaskId())
			|| failedTaskIds.contains(taskInfo.getTaskId()))
		{
			//不需要重复上报
			return;
		}else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("task_id", taskInfo.getTaskId());
			map.put("failreason", taskInfo.getErrorCode() + "-" +taskInfo.getErrorMsg());
			StatManager.postAsync(ReportEvent.UPLOAD_TASK_FAILED.path,map,null,null);
			failedTaskIds.add(taskInfo.getTaskId());
		}
	}

	/**
	 * Takes tasks from the head of the queue while fewer than MAX_RUNNING_COUNT run. A taken task
	 * that is not at 66, or is already running, is dropped from the queue and not started. A
	 * started task is set to 65 before it is handed to the thread pool and added to runningList.
	 */
	private void startNextTasks() {
		if (taskList == null ||
				waitingQueue == null ||
				runningList == null)
		{
			return;
		}

		while (MAX_RUNNING_COUNT - runningList.size() > 0) {// 从头开始取任务
			UploadTaskInfo task = waitingQueue.poll();
			if (task == null) {
				return;
			}
			if (task.getTaskStatus() == 66 && !runningList.contains(task)) {
				task.setTaskStatus(65);
				ThreadPoolManager.getInstance().execute(new UploadFileThread(task));
				runningList.add(task);
			}
		}
	}

	/**
	 * Matches the device id against from and extra field 2 against deviceName. An empty from, or
	 * no tasks, gives an empty list. The returned list is new, but it holds the same task objects,
	 * and it holds those found so far if an exception occurs.
	 */
	public List<UploadTaskInfo> getTasksByDevice(String from,String deviceName) {
		List<UploadTaskInfo>  deviceTasks = new LinkedList<UploadTaskInfo>();
		try {
			if(TextUtils.isEmpty(from) || taskList ==null || taskList.isEmpty()) {
				return deviceTasks;
			}
			for(UploadTaskInfo task : taskList) {
				if(TextUtils.equals(from, task.getDeviceId()) 
						&&TextUtils.equals(deviceName, task.getExtraField2())) {
					deviceTasks.add(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceTasks;
	}
	/**
	 * 初始化新的数据库,网络
	 */
	public void init(Context content) {
		// Runs on the caller's thread. A null argument keeps the context stored earlier.
		XLLog.i(TAG,"UploadManager init ...");
		if(content != null) {
			context = content;	
		}
		
        // The receiver is registered only once, both for system connectivity broadcasts and for
        // the local port-change broadcast. Either one triggers a retry pass only when Wi-Fi is
        // active and a device is connected.
        if(networkReceiver == null && context != null) {
            networkReceiver = new BroadcastReceiver() {
            	 @Override
            	 public void onReceive(Context context, Intent intent) {
            		 if(WirelessUtils.isWifiActive(UploadManager.this.context) && UrlConstantsDevice.isAnyConnected()){            			 
            			 onNetworkChanged();
            		 }
            	}
            };
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, new IntentFilter("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED"));            
        }
				
		taskStore = new UploadTaskDao();
		// New collections replace any from an earlier init, so references handed out earlier by
		// getTaskList no longer follow the manager.
		taskList = Collections.synchronizedList(new ArrayList<UploadTaskInfo>());
		waitingQueue = new LinkedList<>();
		runningList = Collections.synchronizedList(new ArrayList<UploadTaskInfo>());

		
		// 加载任务列表
		taskList.addAll(taskStore.migrateLegacyDatabase());
		// Every loaded task is queued, whatever its status. startNextTasks later starts only those
		// at 66 and drops the rest from the queue.
		waitingQueue.addAll(taskList);
		
		UploadTaskResult uploadTaskResult = new UploadTaskResult(0, null);
		EventBus.getDefault().post(uploadTaskResult);
		
		// The first start is delayed 3 seconds and runs on the work thread.
		workHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startNextTasks();
			}
		}, 3000);
	}

	public boolean addTask(UploadTaskInfo taskInfo) {
		if (taskInfo == null) {
			return false;
		}
		// Single tasks are wrapped so they go through the same add message as batches.
		List<UploadTaskInfo> list = new ArrayList<>();
		list.add(taskInfo);

		return addTasks(list);
	}
	
	public boolean addTaskByPaths(String localPath, String remoteDir, String deviceId,String deviceName,String fileName) {
		UploadTaskInfo task = UploadTaskInfo.createUploadTask(localPath, remoteDir, deviceId,deviceName,fileName);
		return addTask(task);
	}

	public boolean addTasks(List<UploadTaskInfo> infos) {
		return addTasksWithFlag(infos, false);
	}

	/**
	 * The list is handed over, not copied, and is read only when the work thread handles the
	 * message. Returns true once the message is posted, not once tasks are added.
	 */
	public boolean addTasksWithFlag(List<UploadTaskInfo> infos, boolean quiet) {
		if (infos == null || infos.isEmpty()) {
			return false;
		}
		Message add = workHandler.obtainMessage(MSG_ADD_TASKS);
		add.obj = infos;
//		使用arg1与msg中的obj作为入参
		add.arg1 = quiet ? 1 : 0;
		workHandler.sendMessage(add);
		return true;
	}

	/**
	 * Returns the live list that the work thread changes, or null before init.
	 */
	public List<UploadTaskInfo> getTaskList() {
		return taskList;
	}

	public boolean resumeTask(UploadTaskInfo taskInfo) {
		if (taskInfo == null) {
			return false;
		}
		List<UploadTaskInfo> list = Collections.synchronizedList(new ArrayList<UploadTaskInfo>());
		list.add(taskInfo);
		return resumeTasks(list);
	}

	/**
	 * The list is handed over, not copied. handleResumeTasks copies it on the work thread.
	 */
	public boolean resumeTasks(List<UploadTaskInfo> list) {
		if (list == null) {
			return false;
		}
		final Message msg = workHandler.obtainMessage(MSG_RESUME_TASKS);
		msg.obj = list;
		workHandler.sendMessage(msg);
		return true;
	}

	public boolean cancelTasks(List<UploadTaskInfo> list, boolean isDeleteFile) {
		boolean ret = false;
		if (list != null) {
			Message msg = workHandler.obtainMessage(MSG_CANCEL_TASKS);
			msg.obj = list;
			msg.arg1 = isDeleteFile ? 1 : 0;
			workHandler.sendMessage(msg);
			ret = true;
		}
		return ret;
	}

	/**
	 * Passes taskList itself, which handlePauseTasks then loops over on the work thread. Before
	 * init it is null and false is returned.
	 */
	public boolean pauseAllTasks() {
		return pauseTasks(taskList);
	}

	public boolean pauseTask(UploadTaskInfo task) {
		if (task == null) {
			return false;
		}
		List<UploadTaskInfo> list = new ArrayList<>();
		list.add(task);
		return pauseTasks(list);
	}

	public boolean pauseTasks(List<UploadTaskInfo> list) {
		if (list == null) {
			return false;
		}
		final Message msg = workHandler.obtainMessage(MSG_PAUSE_TASKS);
		msg.obj = list;
		workHandler.sendMessage(msg);
		return true;
	}

	/**
	 * The delete-file flag is false, so only the ".tmp" file is deleted, not the uploaded file.
	 */
	public boolean cancelTask(UploadTaskInfo taskInfo) {
		boolean ret = false;
		if (taskInfo != null) {
			List<UploadTaskInfo> list = new ArrayList<>();
			list.add(taskInfo);
			ret = cancelTasks(list, false);
		}
		return ret;
	}

  	/**
  	 * A status event with code 0 triggers the same retry pass as a network broadcast, under the
  	 * same Wi-Fi and connection check.
  	 */
  	public void onEventMainThread(StatusCode event) {
		if (event.getCode() == 0
				&& WirelessUtils.isWifiActive(context) && UrlConstantsDevice.isAnyConnected()) {
			onNetworkChanged();
		}
	}
	public void onEventMainThread(UserCenter.MessageEvent event) {
	}
	public void onEventMainThread(UserCenter.LoginEvent event) {
	}
	public void onEventMainThread(UserCenter.AccountEvent event) {
	}

	/**
	 * run only calls HandlerThread.run, so this thread behaves like a plain HandlerThread.
	 */
	public class DbHandlerThread extends HandlerThread {
		public DbHandlerThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			super.run();
		}
	}

}
