/*
 * Follows asynchronous file operations on the device by polling their progress by query ID until
 * each ends. `addOptTask` records an `OptInfo` stamped with the current user and device serial,
 * notifies listeners, and schedules the first query on one shared `Timer`. Each query callback
 * updates the task's result and then either reschedules the task or marks it over and notifies
 * listeners. Polling also stops once the stored user or serial no longer matches the current one.
 * Nothing here removes finished tasks, and `getRunningTask` returns the newest unfinished one for
 * the current device.
 */
package com.welnora.minecloud.device.manager;

import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryFilesOptRequest;
import com.welnora.minecloud.device.protocol.fmgr.FmgrErrorCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DiskFileAsynOptChecker {

	private static final String TAG = DiskFileAsynOptChecker.class.getSimpleName();
	private static final long DEFAULT_DELAY_MS = 5000;
	private static final int MAX_TIMES = 100;
	private List<OptInfo> optTasks ;
	private List<TaskListener> listeners;
	private Timer timer;
	
	private DiskFileAsynOptChecker() {
		
		
	}

	/**
	 * Delay grows with responses already received: 0 gives 500 ms, 1 gives 1000, 2–4 give 2000,
	 * 5–9 give 5000, 10–19 give 10000, and 20 or more give 20000; a negative count throws.
	 */
	private long getRetryDelay(int currentTimes) {
		if (currentTimes < 0) {
			throw new RuntimeException("currentTimes must >=0");
		}
		if (currentTimes < 1) {
			return 500;
		}
		if (currentTimes < 2) {
			return 1500 - 500;
		}
		if (currentTimes < 5) {
			return 2000;
		}
		if (currentTimes < 10) {
			return 5000;
		}
		if (currentTimes < 20) {
			return 10000;
		}
		return 20000;
	}

	public static DiskFileAsynOptChecker getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Mutable state of one polled operation, held in the task list and updated in place by the
	 * timer callbacks.
	 */
	public static class OptInfo extends BaseJavaBean {
		public static final int RESULT_DOING = 0;
		public static final int RESULT_DONE = 1;
		public static final int RESULT_ERROR = 2;
		public static final int RESULT_EXCEPTION = 3;
		public String userId;
		public String deviceSn;
		public int queryId;
		public boolean isTaskOver;
		public int currentTimes;
		/**
		 * `RESULT_EXCEPTION` also marks that the previous response had an unexpected code,
		 * enabling the two-in-a-row stop rule.
		 */
		public int result = RESULT_DOING;
		public long startTime;
		public long endTime;
		public int type;
		public String dirPath;
		public String targetPath;
		public int totalSize;
		public int successSize;


		/**
		 * 判断是否是当前用户的设备
		 */
		public boolean isSameDevice() {
			// False if the stored or current user ID or serial is empty or differs, e.g. after
			// logging out or switching device.
			return !TextUtils.isEmpty(userId) && userId.equals(UserCenter.getInstance().getUserId()) && !TextUtils.isEmpty(deviceSn) && deviceSn.equals(DeviceManager.getInstance().getDeviceSn());

		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	public void addOptTask(int queryId, int type, String dirPath, String targetPath, int totalSize) {
		OptInfo optInfo = new OptInfo();
		optInfo.queryId = queryId;
		optInfo.type = type;
		optInfo.startTime = System.currentTimeMillis();
		optInfo.userId = UserCenter.getInstance().getUserId();
		optInfo.deviceSn = DeviceManager.getInstance().getDeviceSn();
		optInfo.dirPath = dirPath;
		optInfo.targetPath = targetPath;
		optInfo.totalSize = totalSize;

		// The task is added before listeners run and before scheduling, so `onTaskAdded` already
		// finds it in `getOptTasks`.
		getOptTasks().add(optInfo);
		XLLog.c(TAG, "addOptTask queryId=" + queryId + ";tasklist=" + getOptTasks().size());
		if (listeners != null) {
			for (TaskListener listener : listeners) {
				listener.onTaskAdded(optInfo);
			}
		}
		// The first query waits `getRetryDelay(0)`, i.e. 500 ms.
		scheduleQuery(optInfo, true);
	}

	private void scheduleQuery(final OptInfo info, boolean delay) {
		// A task whose owner no longer matches is marked over here without `onTaskOver` being
		// called.
		if (info.isTaskOver || !info.isSameDevice()) {
			info.isTaskOver = true;
			return;
		}
		// delay为true时按查询次数递增间隔，否则固定间隔
		long delayTime = delay ? getRetryDelay(info.currentTimes) : DEFAULT_DELAY_MS;
		getTimer().schedule(new TimerTask() {

			@Override
			public void run() {
				DevQueryFilesOptRequest.queryFilesOpt(info.queryId, new DevQueryFilesOptRequest.QueryFilesOptCallback() {
					@Override
					public void onResult(int rtn, int queryId, List<DevQueryFilesOptRequest.DevQueryFilesOptResponse.ResultlistBean> bean) {
						// Counts every response, errors included, and this count drives both the
						// delay and the `MAX_TIMES` limit.
						info.currentTimes++;
						XLLog.d(TAG, "onQueryFielsOpt result : rtn=" + rtn + ",queryId=" + queryId + ",Times=" + info.currentTimes);
						if (rtn == FmgrErrorCode.ECODE_OK.getCode()) {
							info.result = OptInfo.RESULT_DONE;
							if (bean != null) {
								int successCount = 0;
								for (DevQueryFilesOptRequest.DevQueryFilesOptResponse.ResultlistBean bb : bean) {
									// `successSize` counts result items whose own code is OK; with
									// a null list it stays at its previous value.
									if (bb.result == FmgrErrorCode.ECODE_OK.getCode()) {
										successCount++;
									}
								}
								info.successSize = successCount;
							}
							info.isTaskOver = true;
						} else if (rtn == FmgrErrorCode.ECODE_FAIL.getCode()) {// 失败
							info.result = OptInfo.RESULT_ERROR;
							info.isTaskOver = true;
						} else if (rtn == FmgrErrorCode.ECODE_PROCESSING.getCode()) {
							info.result = OptInfo.RESULT_DOING;
							// After 100 processing responses the task ends with result still
							// `RESULT_DOING`.
							if (info.currentTimes >= MAX_TIMES) {
								info.isTaskOver = true;
							}
						} else {
							// 连续两次异常则直接结束任务
							if (info.result == OptInfo.RESULT_EXCEPTION) {
								info.isTaskOver = true;
							} else {
								info.result = OptInfo.RESULT_EXCEPTION;
							}
						}
						if (info.isTaskOver) {
							XLLog.c(TAG, "TaskOver queryId=" + info.queryId + ";tasklist=" + getOptTasks().size());
							info.endTime = System.currentTimeMillis();
							if (listeners != null) {
								for (TaskListener listener : listeners) {
									listener.onTaskOver(info);
								}
							}
						} else {
							scheduleQuery(info,info.result != OptInfo.RESULT_EXCEPTION ? true: false);
						}
					}
				});
			}
		}, delayTime);
	}

	/**
	 * One lazily created `Timer` runs all scheduled queries one after another on its single
	 * thread.
	 */
	private Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	public interface TaskListener {
		void onTaskAdded(OptInfo info);

		void onTaskOver(OptInfo info);
	}

	public void addListener(TaskListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ArrayList<TaskListener>();
			}
			// 避免重复添加
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Created on first use; returns the live list, not a copy.
	 */
	public List<OptInfo> getOptTasks() {
		if (optTasks == null) {
			optTasks = new ArrayList<OptInfo>();
		}
		return optTasks;
	}

	public void removeListener(TaskListener listener) {
		if (listener != null && listeners != null) {
			listeners.remove(listener);
		}
	}

	public OptInfo getRunningTask() {
		try {
			List<OptInfo> cmds = getOptTasks();
			// Scans from the end so the most recently added unfinished task for the current user
			// and device wins; returns null if there is none.
			for (int i = cmds.size() - 1; i >= 0; i--) {
				if (!cmds.get(i).isTaskOver && cmds.get(i).isSameDevice()) {
					return cmds.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class InstanceHolder {
		private static final DiskFileAsynOptChecker INSTANCE = new DiskFileAsynOptChecker();
	}
}
