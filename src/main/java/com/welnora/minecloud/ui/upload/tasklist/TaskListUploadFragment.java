/*
 * Shows the upload side of a transfer list for the signed-in user and the current device. Each
 * refresh takes the tasks from UploadManager and splits them into unfinished tasks, sorted by
 * creation time, and finished ones (status 70), newest completion first, and lists them under
 * pinned backup status rows. EventBus events on the main thread call refreshTaskList2, which
 * rebuilds displayedTasks; groupOffset counts the pinned rows so section headers and select-all
 * counts skip them. In edit mode, selected positions are turned into tasks by refreshSelection and
 * reported to transmitListener. On start, a device query with a 3-second timeout decides whether
 * the SD-card row appears, and a handler then polls backup progress every 2 seconds.
 */
package com.welnora.minecloud.ui.upload.tasklist;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lzy.okgo.OkGo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.app_endpoint.AutoBackupClient;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.tfmgr.DevProgressRequest;
import com.welnora.minecloud.device.protocol.tfmgr.DevQueryRequest;
import com.welnora.minecloud.device.protocol.upload.UploadErrorCodes;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui.upload.imgviewer.LocalImageViewerActivity;
import com.welnora.minecloud.ui2.customview.RoundProgressBar;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;
import com.welnora.minecloud.util.transmitList.TransitOnScrollListener;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TaskListUploadFragment extends TransmitBaseFragment {

	/**
	 * Host activity, taken in onCreate; used for the loading dialog, the activity edit-mode flag,
	 * and as the context for inflating rows and starting screens.
	 */
	private TaskListActivity activity;
	private ListView listView;
	private LinearLayout errorLayout;
	private TextView errorTip;
	private TextView errorAction;
	private TextView errorAction2;

	private static final String TAG = TaskListUploadFragment.class
			.getSimpleName();

	/**
	 * Unfinished tasks from the last refresh. They are kept apart from displayedTasks so the next
	 * refresh can remove exactly these rows, and so getView can count them for the header and
	 * pause or resume them all.
	 */
	private List<UploadTaskInfo> uploadingTasks = Collections
			.synchronizedList(new ArrayList<UploadTaskInfo>());
	/**
	 * Finished tasks (status 70) from the last refresh, sorted newest completion first.
	 */
	private List<UploadTaskInfo> finishedTasks = Collections
			.synchronizedList(new ArrayList<UploadTaskInfo>());
	/**
	 * Mode 0 sorts by ascending creation time; mode 1 below sorts by descending completion time.
	 */
	private Comparator<? super UploadTaskInfo> createTimeComparator = new TaskOrderComparator(
			0);
	private Comparator<? super UploadTaskInfo> completeTimeComparator = new TaskOrderComparator(
			1);
	/**
	 * Action codes understood by runAction.
	 */
	private static final int ACTION_CLEAR_DONE = 0;
	private static final int ACTION_DELETE_SELECTED = 1;
	private static final int ACTION_PAUSE_SELECTED = 2;
	/** 如果增加了分组，则增加此参数 */
	private int groupOffset = 0;
	/**
	 * Adapter positions, so they index displayedTasks including pinned rows; created in onCreate
	 * and rebuilt into selectedTasks by refreshSelection.
	 */
	private Set<Integer> selectedPositions;
	/** 用于实际展示的任务队列 */
	private List<UploadTaskInfo> displayedTasks = new ArrayList<UploadTaskInfo>();
	/**
	 * Built in setupAdapter, which onActivityCreated runs before any code here that calls
	 * notifyDataSetChanged.
	 */
	private BaseAdapter adapter;
	/**
	 * When true, rows show checkboxes and item clicks toggle selection instead of opening the
	 * file.
	 */
	private boolean editMode;
	/**
	 * Set by tapping a row's single-select area outside edit mode and passed to transmitListener;
	 * deleteSelected and setSingleSelectMode reset it.
	 */
	private boolean singleSelectMode;
	/**
	 * Rebuilt from selectedPositions on every refreshSelection; a synchronized LinkedList created
	 * in onCreate.
	 */
	private List<UploadTaskInfo> selectedTasks;
	/**
	 * Gates updateBottomBar so a hidden page does not change the bottom bar; set through
	 * setVisible.
	 */
	private boolean visible;

	/**
	 * Attached to the list in setupAdapter.
	 */
	TransitOnScrollListener scrollListener = new TransitOnScrollListener(
			ImageLoader.getInstance(), true, true);

	/**
	 * Created with an empty arguments bundle; the fragment reads no arguments.
	 */
	public static TaskListUploadFragment newInstance() {
		Bundle bundle = new Bundle();
		TaskListUploadFragment fragment = new TaskListUploadFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Taken from the device query's cnt; pollBackupProgress treats the SD-card backup as done when
	 * the progress cnt equals this value.
	 */
	private int backupFileCount;  // 需要备份的文件数量
	/**
	 * Created lazily by updateBackupItem and set back to null when no backup time exists; getView
	 * compares by identity to pick its icon and highlight.
	 */
	private UploadTaskInfo backupTask;  // 执行自动备份情况
	/**
	 * Exists only when a done time was stored; pollBackupProgress does nothing while it is null.
	 */
	private UploadTaskInfo sdcardBackupTask;  // sd 卡备份情况
	/**
	 * Set only after a successful device query; polling waits for it so backupFileCount is valid.
	 */
	private boolean queryDone;
	/**
	 * Once true, polling stops for the life of this fragment.
	 */
	private boolean progressDone;
	/** 进度查询中发现备份仍在进行 */
	private boolean backupStarted;

	private static final int MSG_PROGRESS_POLL = 11;
	private static final int MSG_QUERY_TIMEOUT = 12;
	/**
	 * Runs the progress poll and the query timeout on the main thread.
	 */
	private UploadHandler handler = new UploadHandler(this);

	/**
	 * All actions cancel through UploadManager.cancelTasks with false. Only delete also leaves
	 * edit mode here, and every path, unknown IDs included, turns the activity's edit mode off.
	 */
	private void runAction(int actionID, List<UploadTaskInfo> actionTasks) {
		switch (actionID) {
		case ACTION_CLEAR_DONE:
			// Clear-done ignores actionTasks and cancels every finished task from the last
			// refresh.
			UploadManager.getInstance().cancelTasks(finishedTasks, false);

			break;
		case ACTION_PAUSE_SELECTED:
			UploadManager.getInstance().cancelTasks(actionTasks, false);

			break;
		case ACTION_DELETE_SELECTED:
			UploadManager.getInstance().cancelTasks(actionTasks, false);
			exitEditMode();
			break;
		default:
			break;
		}
		this.activity.setEditMode(false);
	}

	/**
	 * Any upload result rebuilds the whole list rather than patching one row.
	 */
	public void onEventMainThread(UploadTaskResult event) {
		XLLog.e(TAG, "onEvent FileUploadEvent....refreshTaskList();");
		refreshTaskList2();
	}

	/**
	 * Login, account and message events rebuild the list so the not-logged-in panel appears or
	 * goes away.
	 */
	public void onEventMainThread(UserCenter.LoginEvent event) {
		refreshTaskList2();
	}

	public void onEventMainThread(UserCenter.AccountEvent event) {
		refreshTaskList2();
	}

	public void onEventMainThread(UserCenter.MessageEvent event) {
		refreshTaskList2();
	}

	/**
	 * Backup events only touch the pinned auto-backup row, not the task rows.
	 */
	public void onEventMainThread(BackupStatusEvent event) {
		handleBackupStatus(event);
	}

	/**
	 * The row is updated only while image or video auto-backup is on for the current device
	 * serial; otherwise an existing row keeps its last text.
	 */
	private void handleBackupStatus(BackupStatusEvent event) {
		boolean backupPhoto = AppConfig.getInstance().isAutoBackupImage(
				DeviceManager.getInstance().getDeviceSn());
		boolean backupVideo = AppConfig.getInstance().isAutoBackupVideo(
				DeviceManager.getInstance().getDeviceSn());
		if (backupPhoto || backupVideo) {
			updateBackupItem(event);
		}

	}

	/**
	 * Opens the phone copy of a task by file category. A missing local file shows a not-found
	 * toast, and any exception while launching shows a generic failure toast.
	 */
	private void openTask(UploadTaskInfo taskInfo) {
		try {
			File phoneFile = new File(taskInfo.getLocalFilePath());
			if (phoneFile.exists()) {
				switch (FileTypeUtil.getFileCategory(phoneFile.getName())) {
				case FileTypeUtil.TYPE_VIDEO:
					// A finished video also passes its device copy: the path comes from extra
					// field 1, or else remote dir + "/" + task name, so "/disk/a" and "b.mp4" give
					// "/disk/a/b.mp4".
					if (taskInfo.getTaskStatus() == 70) {
						String videoPath = taskInfo.getExtraField1();
						if (TextUtils.isEmpty(videoPath)) {
							videoPath = taskInfo.getRemoteDir() + "/"
									+ taskInfo.getTaskName();
						}
						DiskFile file = new DiskFile();
						file.setDeviceId(taskInfo.getDeviceId());
						file.setPath(videoPath);
						file.setSize(taskInfo.getFileSize());
						VideoHistoryManager.playVideo(activity, file,
								phoneFile);
					} else { // 播放本地文件
						VideoHistoryManager.playVideo(activity, null, phoneFile);
					}
					break;
				case FileTypeUtil.TYPE_PICTURE:
					ArrayList<String> list = new ArrayList<>();
					list.add(phoneFile.getAbsolutePath());
					LocalImageViewerActivity.startWithList(activity, list, 0);
					break;
				// Documents open by remote path. The separator is skipped when the dir already
				// ends in "/", so "/docs/" with "a.pdf" gives "/docs/a.pdf" rather than
				// "/docs//a.pdf".
				case FileTypeUtil.TYPE_DOC:
					String pathTag = taskInfo.getRemoteDir() + File.separator
							+ taskInfo.getTaskName();
					XLLog.d("OpenFileActivity", "taskInfo.getRemoteDir() = " + taskInfo.getRemoteDir() + ", getTaskName = " + taskInfo.getTaskName());
					if (taskInfo.getRemoteDir().endsWith("/")) {
						pathTag = taskInfo.getRemoteDir() + taskInfo.getTaskName();
					}
					OpenFileActivity.startFromPath(activity, pathTag,
							taskInfo.getCompleteTime(), taskInfo.getFileSize());
					break;
				// Other categories let the user pick an app through the open-as dialog.
				default:
					OpenAsDialog.showOpenAs(activity, phoneFile);
					break;
				}
			} else {
				ToastUtil2.show(R.string.open_phone_file_fail_no_exist);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil2.show(R.string.open_phone_file_fail);
		}
	}

	/**
	 * Raw Comparator whose compare casts both sides to UploadTaskInfo. Mode 0 sorts by ascending
	 * creation time, mode 1 by descending completion time, and mode 2 by statusOrder rank and then
	 * creation time; any other mode treats all tasks as equal.
	 */
	class TaskOrderComparator implements Comparator {
		private int sortMode;

		public TaskOrderComparator(int sortMode) {
			super();
			this.sortMode = sortMode;
		}

		/**
		 * Each mode returns 0 on equal keys and -1 when the left sorts first; otherwise it breaks
		 * out of the switch to the final return 1. In mode 1, left completed at 500 and right at
		 * 300 give 300 - 500 = -200 <= 0, so the left comes first.
		 */
		public int compareTasks(UploadTaskInfo lv, UploadTaskInfo rv) {

			switch (this.sortMode) {
			case 0:
				if (lv.getCreateTime() == rv.getCreateTime()) {
					return 0;
				}

				if (lv.getCreateTime() - rv.getCreateTime() <= 0) {
					return -1;
				}
				break;
			case 1:
				if (lv.getCompleteTime() == rv.getCompleteTime()) {
					return 0;
				}

				if (rv.getCompleteTime() - lv.getCompleteTime() <= 0) {
					return -1;
				}
				break;
			case 2:
				int leftOrder = statusOrder(lv);
				int rightOrder = statusOrder(rv);
				if (leftOrder == rightOrder) {
					if (lv.getCreateTime() == rv.getCreateTime()) {
						return 0;
					}

					if (lv.getCreateTime() - rv.getCreateTime() <= 0) {
						return -1;
					}
					break;
				} else {
					// Different ranks are ordered by rank difference, so a lower statusOrder value
					// sorts first.
					return leftOrder - rightOrder;
				}
			default:
				return 0;
			}
			return 1;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return this.compareTasks((UploadTaskInfo) lhs,
					(UploadTaskInfo) rhs);
		}
	}

	/**
	 * Maps statuses 65, 66, 67, 68 and 70 to ranks 10 to 14 and any other status to 99, so
	 * unlisted statuses sort last in mode 2.
	 */
	private int statusOrder(UploadTaskInfo task) {
		switch (task.getTaskStatus()) {
		case 65:
			return 10;
		case 66:
			return 11;
		case 67:
			return 12;
		case 68:
			return 13;
		case 70:
			return 14;
		default:
			return 99;
		}
	}

	/**
	 * Refreshes the pinned auto-backup row from a status event. With a null event it uses the
	 * device's disk state and the stored last backup time instead. The row has status 71, which
	 * the adapter draws with the backup layout, and its status line is kept in the error message
	 * field.
	 */
	private void updateBackupItem(BackupStatusEvent backupEvent) {
		XLLog.d(TAG, "backupEvent.toString()-->" + backupEvent);
		if (backupTask == null) {
			backupTask = new UploadTaskInfo();
			// The ID joins the label and the current milliseconds, so each new row object gets its
			// own ID.
			backupTask
					.setTaskId(getString(R.string.setting_sd_photo_backup) + "_"
							+ System.currentTimeMillis());
			backupTask.setTaskName(getString(R.string.setting_sd_photo_backup));
			backupTask.setTaskStatus(71);
		}
		if (backupEvent != null) {
			// The code is reset on each event, so getView highlights only a stop cause (status -2)
			// from the latest event.
			backupTask.setErrorCode(0);
			if (backupEvent.getCurStatus() == -1) {
				backupTask.setErrorMsg(getString(R.string.backup_error));
			} else if (backupEvent.getCurStatus() == -2) {
				backupTask.setErrorMsg(UploadErrorCodes.getErrorMessage(backupEvent.getStopCause()));
				backupTask.setErrorCode(backupEvent.getStopCause());
			}
			else if (backupEvent.getCurStatus() == 0) {
				backupTask.setErrorMsg(getString(R.string.backup_scanning));
			}
			else if (backupEvent.getCurStatus() == 1) {
				if (backupEvent.isComplete()) {
					long lastBackupTime = AppConfig.getInstance()
							.getLastBackupTime(UserCenter.getInstance().getUserId(), DeviceManager.getInstance().getDeviceSn());
					XLLog.d(TAG, "lastBackupTime = " + lastBackupTime);
					// Without a recorded backup time the earlier message stays as it was.
					if (lastBackupTime > 0) {
						backupTask.setErrorMsg(getString(R.string.backup_done,
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
										.format(new Date(lastBackupTime))));
					}
				} else {
					backupTask.setErrorMsg(getString(R.string.backup_stop));
				}
			} else if (backupEvent.getCurStatus() == 2) {
				// Shows remaining and total files; total 120 with curIndex 20 gives 100 remaining
				// of 120.
				backupTask.setErrorMsg(getString(R.string.backuping,
						backupEvent.getTotal() - backupEvent.getCurIndex(),
						backupEvent.getTotal()));
			} else {
				// Other statuses change the text only when complete; otherwise the previous
				// message stays.
				if (backupEvent.isComplete()) {
					long lastBackupTime = AppConfig.getInstance()
							.getLastBackupTime(UserCenter.getInstance().getUserId(), DeviceManager.getInstance().getDeviceSn());
					XLLog.d(TAG, "lastBackupTime = " + lastBackupTime);
					if (lastBackupTime > 0) {
						backupTask.setErrorMsg(getString(R.string.backup_done,
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
										.format(new Date(lastBackupTime))));
					}
				}
			}
		} else {
			// With no event (the startup status), a device with no disk gets error text and code
			// 5204. Otherwise the row shows the last backup time, or is dropped when there is
			// none.
			ZQBDevice zqbDevice = DeviceManager.getInstance().getCurrentDevice();
			if (zqbDevice != null && zqbDevice.isNoDisk()) {
				backupTask.setErrorMsg(getString(R.string.disk_connect_error));
				backupTask.setErrorCode(5204);
			} else {
				long lastBackupTime = AppConfig.getInstance()
						.getLastBackupTime(UserCenter.getInstance().getUserId(), DeviceManager.getInstance().getDeviceSn());
				if (lastBackupTime > 0) {
					backupTask.setErrorMsg(getString(R.string.backup_done,
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
									.format(new Date(lastBackupTime))));
				} else {
					// A null row skips the insertion below; the next event builds a new row
					// object.
					backupTask = null;
				}
			}
		}
		// The row goes to index 0 only once; groupOffset grows with it so section headers and
		// select-all counts skip it.
		if (backupTask != null) {
			if (!displayedTasks.contains(backupTask)) {
				displayedTasks.add(0, backupTask);
				groupOffset += 1;
			}
			adapter.notifyDataSetChanged();
		}

	}

	private void updateBottomBar(boolean enable) {
		if (visible) {
			// transmitListener comes from the base class; the flag says whether bottom-bar actions
			// apply.
			transmitListener.onStateChanged(enable, editMode);
		}
	}

	/**
	 * 初始化时，轮询上传当次进度
	 */
	private void pollBackupProgress() {
		// Runs only after a successful device query, before progress has finished, and while the
		// SD-card row exists.
		if (progressDone || !queryDone) {
			return;
		}
		if (this.sdcardBackupTask == null) {
			return;
		}
		DevProgressRequest.queryProgress(new DevProgressRequest.ProgressCallback() {
			@Override
			public void onResult(int code, String msg, DevProgressRequest.ProgressResponse response) {
				XLLog.d(TAG, code + ",===== " + msg + ", =====" + response);
				// The request may answer after the fragment has been detached, when getString and
				// the adapter may no longer be usable.
				if (!isAdded()) {
					return;
				}
				if (code == 0) {
					// Equal counts mean done. If this fragment saw the backup running, the current
					// time is stored as the done time and a stat event with the file count is
					// posted; otherwise the stored time is shown, falling back to now.
					if (response.cnt == backupFileCount) {
						progressDone = true;
						String backupFileDoneTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
								.format(new Date());
						if (backupStarted) {
							// 保存备份完成时间
							AppConfig.getInstance().putString2("prefs_backup_sdcard_done", backupFileDoneTime);
							HashMap<String, String> params = new HashMap<>();
							params.put("file_count", "" + backupFileCount);
							StatManager.postAsync(ReportEvent.BACKUP_SDCARD_FILE.path, params, null, null);
						} else {
							backupFileDoneTime = AppConfig.getInstance().getString2("prefs_backup_sdcard_done", backupFileDoneTime);
						}
						sdcardBackupTask.setErrorMsg(getString(R.string.backup_done, backupFileDoneTime));
						handler.removeMessages(MSG_PROGRESS_POLL);
					} else {
						// Still running: a query count of 50 with cnt 30 shows 20 remaining of 50,
						// and another poll is queued after 2 seconds through the handler.
						backupStarted = true;
						sdcardBackupTask.setErrorMsg(getString(R.string.backuping, backupFileCount - response.cnt, backupFileCount));
						handler.sendEmptyMessageDelayed(MSG_PROGRESS_POLL, 2000l);
					}
				} else {
					// Any nonzero code stops polling for good.
					progressDone = true;
					handler.removeMessages(MSG_PROGRESS_POLL);
				}
				// Every result redraws the list so the SD-card row text updates.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 在顶部添加 sd卡备份任务状态
	 */
	private void addSdcardBackupItem() {
		// The row appears only once a done time has been stored. It goes just below the
		// auto-backup row when that row is shown, else at the top, and groupOffset counts it.
		String backupDoneTime = AppConfig.getInstance().getString2("prefs_backup_sdcard_done", "");
		if (!StringUtils.isEmpty(backupDoneTime)) {
			sdcardBackupTask = new UploadTaskInfo();
			sdcardBackupTask.setTaskId(getString(R.string.sdcard_backup_activity_title) + "_"
					+ System.currentTimeMillis());
			sdcardBackupTask.setTaskName(getString(R.string.sdcard_backup_activity_title));
			sdcardBackupTask.setTaskStatus(71);
			sdcardBackupTask.setErrorMsg(getString(R.string.backup_done, backupDoneTime));
			if (displayedTasks.contains(backupTask)) {
				displayedTasks.add(1, sdcardBackupTask);
			} else {
				displayedTasks.add(0, sdcardBackupTask);
			}
			groupOffset += 1;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the page. It returns early until the view exists and the fragment is attached, and
	 * shows a login or bind-device panel when those are missing. Otherwise it swaps in a fresh
	 * snapshot of tasks while pinned backup rows stay at the front.
	 */
	private void refreshTaskList2() {
		if (listView == null) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		if (!isAdded()) {
			return;
		}

		UserInfo userInfo = UserCenter.getInstance().getUserInfo();
		ZQBDevice zqbDevice = DeviceManager.getInstance().getCurrentDevice();
		// No user info or not logged in: hide the list and offer login; bottom-bar actions are
		// disabled.
		if (userInfo == null || !UserCenter.getInstance().isLogin()) {
			listView.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorAction.setVisibility(View.VISIBLE);
			errorAction2.setVisibility(View.GONE);
			errorTip.setText(R.string.more_feature_transit_no_login);
			errorAction.setText(R.string.more_feature_action_goto_login);
			errorAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginAuthCodeActivity.start(activity);
				}
			});
			updateBottomBar(false);
		} else {
			// No bound device: offer scanning a QR code in bind mode. The second action gets text
			// and a click listener but stays hidden.
			if (zqbDevice == null) {
				listView.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				errorAction.setVisibility(View.VISIBLE);
				errorAction2.setVisibility(View.GONE);
				errorTip.setText(R.string.more_feature_transit_no_device);
				errorAction2
						.setText(R.string.more_feature_transit_error_tip_scancode);
				errorAction.setText(R.string.more_feature_action_goto_get_device);
				errorAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QRCodeScannerActivity.startScanner(getActivity(), QRCodeScannerActivity.MODE_BIND);
					}
				});
				errorAction2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QRCodeScannerActivity.startScanner(getActivity(), QRCodeScannerActivity.MODE_BIND);
					}
				});
				updateBottomBar(false);
			} else {
				listView.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);

				updateBottomBar(true);

				// Old task rows are removed by membership. Pinned rows are in neither list, so
				// they stay at the front and the new tasks are appended after them.
				if (displayedTasks.containsAll(uploadingTasks)) {
					displayedTasks.removeAll(uploadingTasks);
				}
				uploadingTasks.clear();
				if (displayedTasks.containsAll(finishedTasks)) {
					displayedTasks.removeAll(finishedTasks);
				}
				finishedTasks.clear();
				// Only tasks for this device ID and user ID are listed.
				List<UploadTaskInfo> upLoadTasks = UploadManager.getInstance()
						.getTasksByDevice(zqbDevice.getDeviceId(),
								userInfo.userId);
				if (upLoadTasks != null) {
					for (UploadTaskInfo taskInfo : upLoadTasks) {
						// Status 70 is filed as finished; every other status counts as unfinished.
						if (taskInfo.getTaskStatus() == 70)
							finishedTasks.add(taskInfo);
						else
							uploadingTasks.add(taskInfo);
					}
				}
				Collections.sort(uploadingTasks, this.createTimeComparator);
				Collections.sort(finishedTasks, this.completeTimeComparator);
				// Unfinished rows come first, then finished, so the unfinished section starts at
				// groupOffset and the finished section at groupOffset + uploadingTasks.size();
				// getView places its headers by this layout.
				displayedTasks.addAll(uploadingTasks);
				displayedTasks.addAll(finishedTasks);


				adapter.notifyDataSetChanged();

				// The empty panel shows only when nothing is displayed, so a pinned backup row
				// alone keeps the list visible.
				if (displayedTasks.size() == 0) {
					try {
						listView.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);
						errorAction.setVisibility(View.GONE);
						errorAction2.setVisibility(View.GONE);
						errorTip.setText(getActivity()
								.getResources()
								.getText(R.string.more_feature_transit_no_task_upload));
						updateBottomBar(false);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 用于延迟绑定数据
	 */
	private void setupAdapter() {
		// Adapter over displayedTasks, with a view type per row kind and a holder cached in each
		// view's tag.
		adapter = new BaseAdapter() {

			public UploadTaskInfo getTask(int position) {
				return displayedTasks.get(position);
			}

			@Override
			public int getCount() {
				return displayedTasks.size();
			}

			@Override
			public Object getItem(int position) {
				return getTask(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// Three types let ListView recycle views per kind; getItemViewType gives 1 for
				// status 70, 2 for status 71 and 0 for the rest.
				return 3;
			}

			// 0:未完成任务；1：已完成任务；2：备份item情况
			@Override
			public int getItemViewType(int position) {
				if (displayedTasks.get(position).getTaskStatus() == 70)
					return 1;
				else if (displayedTasks.get(position).getTaskStatus() == 71)
					return 2;
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int viewType = getItemViewType(position);

				View view;
				switch (viewType) {
				case 0:
					view = convertView;

					// A recycled view is reused only if its tag holds this holder type; otherwise
					// a new row is inflated.
					UnfinishedHolder holder = null;
					if (view != null) {
						Object object = view.getTag();
						if (object instanceof UnfinishedHolder) {
							holder = (UnfinishedHolder) object;
						}
					}

					if (holder == null) {
						view = LayoutInflater
								.from(activity)
								.inflate(R.layout.item_transit_unfinished, parent, false);
						holder = new UnfinishedHolder();
						holder.taskName = (TextView) view
								.findViewById(R.id.tv_task_name);
						holder.taskSize = (TextView) view
								.findViewById(R.id.tv_task_size);
						holder.operateButton = (ImageView) view
								.findViewById(R.id.iv_operate);
						holder.operateProgress = (RoundProgressBar) view
								.findViewById(R.id.iv_operate_progress);
						holder.checkboxLayout = (LinearLayout) view
								.findViewById(R.id.ll_checkbox);
						holder.selectCheckBox = (CheckBox) view
								.findViewById(R.id.select_checkbox);
						holder.statusText = (TextView) view
								.findViewById(R.id.tv_task_status);
						holder.speedText = (TextView) view
								.findViewById(R.id.tv_task_speed);
						holder.groupLayout = (RelativeLayout) view
								.findViewById(R.id.rl_transit_task_group);
						holder.groupTitle = (TextView) view
								.findViewById(R.id.tv_task_group_title);
						holder.groupButton = (TextView) view
								.findViewById(R.id.tv_task_group_btn);
						holder.singleSelectLayout = (RelativeLayout) view
								.findViewById(R.id.rl_task_item_single_select);
						view.setTag(holder);
					}

					holder.groupLayout.setOnClickListener(null);
					// The uploading header shows only on the first unfinished row, which sits
					// right after the pinned rows.
					if (position == groupOffset && uploadingTasks.size() > 0) {
						holder.groupLayout.setVisibility(View.VISIBLE);
						holder.groupTitle.setText(String.format(
								getString(R.string.tv_task_group_title_uploading),
								uploadingTasks.size()));
						holder.groupButton.setVisibility(View.VISIBLE);
						final TextView groupButton = holder.groupButton;
						groupButton
								.setText(activity
										.getResources()
										.getString(
												R.string.tv_task_group_title_start_all_btn));
						// The button says pause-all if any task has status 65, else start-all. Its
						// click checks the label text to choose between pausing all and, after the
						// start-task dialog, resuming all.
						for (UploadTaskInfo uploadingTask : uploadingTasks) {
							if (uploadingTask.getTaskStatus() == 65) {
								groupButton
										.setText(activity
												.getResources()
												.getString(
														R.string.tv_task_group_title_pause_all_btn));
								break;
							}
						}
						holder.groupButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (activity
												.getResources()
												.getString(
														R.string.tv_task_group_title_pause_all_btn)
												.equals(groupButton.getText()
														.toString())) {
											UploadManager.getInstance()
													.pauseTasks(uploadingTasks);
											groupButton
													.setText(activity
															.getResources()
															.getString(
																	R.string.tv_task_group_title_start_all_btn));
										} else {
											NetChangeReceiver
													.showStartTaskDialog(new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															UploadManager
																	.getInstance()
																	.resumeTasks(uploadingTasks);
															groupButton
																	.setText(activity
																			.getResources()
																			.getString(
																					R.string.tv_task_group_title_pause_all_btn));
														}
													});
										}
									}
								});
					} else {
						holder.groupLayout.setVisibility(View.GONE);
					}

					final UploadTaskInfo taskInfo = getTask(position);

					if (!TextUtils.isEmpty(taskInfo.getTaskName())) {
						holder.taskName.setText(taskInfo.getTaskName());
					}
					long taskFileSize = taskInfo.getFileSize();
					// A negative size is shown as 0.
					if (taskFileSize < 0) taskFileSize = 0;
					String uploadSize = StorageInfo.formatSize(taskInfo.getUploadSize());
					String fileSize = StorageInfo.formatSize(taskFileSize);
					holder.taskSize.setText(String.format(
							getString(R.string.tv_task_progress_cur_and_total),
							uploadSize, fileSize));

					// 上传速度
					String speed = "";
					// 任务状态
					String statusDesc = "";
					holder.speedText.setVisibility(View.GONE);
					// Statuses not listed here leave the status text empty and the speed hidden.
					switch (taskInfo.getTaskStatus()) {

					case 65:
						// 上传中，显示上传速度
						speed = StorageInfo.formatSize((long) taskInfo.getNowSpeed()) + "/s";
						holder.speedText.setVisibility(View.VISIBLE);
						holder.speedText.setText(speed);
						statusDesc = activity.getResources().getString(
								R.string.task_list_item_status_uploading);
						break;
					case 66:
						statusDesc = activity.getResources().getString(
								R.string.task_list_item_status_waiting);
						break;
					case 68:
						statusDesc = UploadErrorCodes.getErrorMessage(taskInfo.getErrorCode());
						break;
					case 67:
						statusDesc = activity.getResources().getString(
								R.string.task_list_item_status_pause);
						break;
					case 69:
						statusDesc = activity.getResources().getString(
								R.string.task_list_item_status_cancel);
						break;
					}

					holder.statusText.setText(statusDesc);
					// Percent done, truncated: 512 of 2048 bytes gives 25.
					int fProgress = (int) (Float.valueOf(taskInfo
							.getUploadSize())
							* 100.0f / taskInfo.getFileSize());
					// 是否处理编辑模式
					if (editMode) {
						// Edit mode hides the per-row controls and ticks the checkbox from
						// selectedPositions.
						holder.groupButton.setVisibility(View.GONE);
						holder.operateButton.setEnabled(false);
						holder.operateProgress.setEnabled(false);
						holder.operateProgress.setVisibility(View.GONE);
						holder.singleSelectLayout.setVisibility(View.GONE);
						holder.checkboxLayout.setVisibility(View.VISIBLE);

						if (selectedPositions.contains(position)) {
							holder.selectCheckBox.setChecked(true);
						} else {
							holder.selectCheckBox.setChecked(false);
						}

					} else {
						holder.groupButton.setVisibility(View.VISIBLE);
						holder.operateButton.setEnabled(true);
						holder.operateProgress.setEnabled(true);
						holder.singleSelectLayout.setVisibility(View.VISIBLE);
						holder.checkboxLayout.setVisibility(View.GONE);
						// Tapping this area outside edit mode selects only this row and sets
						// singleSelectMode, so the bottom bar acts on one task.
						holder.singleSelectLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!editMode) {
											singleSelectMode = true;
											selectedPositions.clear();
											selectedPositions.add(position);
											refreshSelection();
										}
									}
								});

						// Statuses 65 and 66 show pause with the progress ring; any other status
						// shows resume, which first asks through the start-task dialog.
						switch (taskInfo.getTaskStatus()) {
						case 65:
						case 66:
							holder.operateButton
									.setImageResource(R.drawable.transit_task_pause);
							holder.operateButton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											UploadManager.getInstance()
													.pauseTask(taskInfo);
										}
									});

							holder.operateProgress.setVisibility(View.VISIBLE);
							holder.operateProgress.setProgress(fProgress);
							holder.operateProgress
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											UploadManager.getInstance()
													.pauseTask(taskInfo);
										}
									});
							break;
						default:
							holder.operateProgress.setVisibility(View.GONE);
							holder.operateButton
									.setImageResource(R.drawable.transit_task_resume_upload);
							holder.operateButton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											NetChangeReceiver
													.showStartTaskDialog(new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															UploadManager
																	.getInstance()
																	.resumeTask(taskInfo);
														}
													});
										}
									});
							break;
						}
					}
					break;
				case 1:
					view = convertView;

					FinishedHolder holderFinished = null;
					if (view != null) {
						Object object = view.getTag();
						if (object instanceof FinishedHolder) {
							holderFinished = (FinishedHolder) object;
						}
					}

					if (holderFinished == null) {
						holderFinished = new FinishedHolder();
						view = LayoutInflater.from(activity).inflate(
								R.layout.item_transit_finished, parent, false);
						holderFinished.taskName = (TextView) view
								.findViewById(R.id.tv_task_name);
						holderFinished.taskSize = (TextView) view
								.findViewById(R.id.tv_task_size);
						holderFinished.typeIcon = (ImageView) view.findViewById(R.id.iv_task_type);
						holderFinished.checkboxLayout = (LinearLayout) view
								.findViewById(R.id.ll_checkbox);
						holderFinished.selectCheckBox = (CheckBox) view
								.findViewById(R.id.select_checkbox);
						holderFinished.timeText = (TextView) view
								.findViewById(R.id.tv_task_time);
						holderFinished.groupLayout = (RelativeLayout) view
								.findViewById(R.id.rl_transit_task_group);
						holderFinished.groupTitle = (TextView) view
								.findViewById(R.id.tv_task_group_title);
						holderFinished.groupButton = (TextView) view
								.findViewById(R.id.tv_task_group_btn);
						holderFinished.singleSelectLayout = (RelativeLayout) view
								.findViewById(R.id.rl_task_item_single_select);
						view.setTag(holderFinished);
					}

					holderFinished.groupLayout.setOnClickListener(null);
					// The finished header goes on the first finished row: with 1 pinned row and 3
					// unfinished tasks, that is position 4, since 4 - 1 == 3.
					if (position - groupOffset == uploadingTasks.size()
							&& finishedTasks.size() > 0) {
						holderFinished.groupLayout
								.setVisibility(View.VISIBLE);
						holderFinished.groupTitle.setText(String.format(
								getString(R.string.tv_task_group_title_done),
								finishedTasks.size()));
						holderFinished.groupButton.setVisibility(View.GONE);
					} else {
						holderFinished.groupLayout.setVisibility(View.GONE);
					}

					final UploadTaskInfo finishedTask = getTask(position);
					int typeFile = FileTypeUtil.getFileCategory(finishedTask.getLocalFilePath());
					if (typeFile == FileTypeUtil.TYPE_PICTURE) {
						holderFinished.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
						ImageLoader2.displayImage("file://" + finishedTask.getLocalFilePath(), holderFinished.typeIcon);
					} else if(typeFile == FileTypeUtil.TYPE_VIDEO) {
						holderFinished.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
						ImageLoader.getInstance().cancelDisplayTask(holderFinished.typeIcon);
						ThumbnailCache.getInstance().loadImage(finishedTask.getLocalFilePath(),
								holderFinished.typeIcon, R.drawable.pic_default);
					} else {
						holderFinished.typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ImageLoader.getInstance().cancelDisplayTask(holderFinished.typeIcon);
						holderFinished.typeIcon.setImageResource(FileTypeUtil.getFileIconRes(finishedTask.getTaskName(), false));
					}
					if (!TextUtils.isEmpty(finishedTask.getTaskName())) {
						holderFinished.taskName.setText(finishedTask
								.getTaskName());
					}

					// Finished rows show the completion time, not the creation time.
					String showTime = TimeUtil.formatDateTimeWithFlags(
							activity, new Date(finishedTask.getCompleteTime()),
							true, true);
					holderFinished.timeText.setText(showTime);
					long finishedFileSize = finishedTask.getFileSize();
					if (finishedFileSize < 0) finishedFileSize = 0;
					String finishedFileSizeStr = StorageInfo.formatSize(finishedFileSize);
					holderFinished.taskSize.setText(finishedFileSizeStr);

					if (editMode) {
						holderFinished.singleSelectLayout
								.setVisibility(View.GONE);
						holderFinished.checkboxLayout
								.setVisibility(View.VISIBLE);
						if (selectedPositions.contains(position)) {
							holderFinished.selectCheckBox.setChecked(true);
						} else {
							holderFinished.selectCheckBox.setChecked(false);
						}
					} else {
						holderFinished.singleSelectLayout
								.setVisibility(View.VISIBLE);
						holderFinished.checkboxLayout
								.setVisibility(View.GONE);
						holderFinished.singleSelectLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!editMode) {
											singleSelectMode = true;
											selectedPositions.clear();
											selectedPositions.add(position);
											refreshSelection();
										}
									}
								});
					}
					break;
				case 2:
					view = convertView;
					BackupHolder backupHolder = null;
					if (view != null) {
						Object object = view.getTag();
						if (object instanceof BackupHolder) {
							backupHolder = (BackupHolder) object;
						}
					}
					if (backupHolder == null) {
						backupHolder = new BackupHolder();
						view = LayoutInflater
								.from(activity)
								.inflate(R.layout.item_backup, parent, false);
						backupHolder.typeIcon = ButterKnife.findById(view, R.id.image_backup_type);
						backupHolder.taskName = ButterKnife.findById(view, R.id.tv_task_name);
						backupHolder.statusText = ButterKnife.findById(view, R.id.tv_task_status);
						view.setTag(backupHolder);
					}

					final UploadTaskInfo item = getTask(position);
					// Pinned rows are told apart by identity, which picks their icon.
					if (item == sdcardBackupTask) {
						backupHolder.typeIcon.setBackgroundResource(R.drawable.icon_sd_backup);
					} else if (item == backupTask) {
						backupHolder.typeIcon.setBackgroundResource(R.drawable.query_dir_pic_default);
					}

					backupHolder.taskName.setText(item.getTaskName());

					backupHolder.statusText.setText(item.getErrorMsg());
					// Error codes 4902 and 5303 on the auto-backup row use the card_doc_color; all
					// other cases are gray.
					if ((backupTask == item) &&
							(backupTask.getErrorCode() == 4902
									|| backupTask.getErrorCode() == 5303)) {
						backupHolder.statusText.setTextColor(activity.getResources().getColor(R.color.card_doc_color));
					} else {
						backupHolder.statusText.setTextColor(activity.getResources().getColor(R.color.transit_common_gray));
					}
					break;
				default:
					// getItemViewType only returns 0, 1 or 2, so this branch is not reached.
					view = null;
					break;
				}

				return view;
			}

			class FinishedHolder {
				ImageView typeIcon;
				TextView taskName;
				TextView taskSize;
				TextView timeText;
				CheckBox selectCheckBox;
				LinearLayout checkboxLayout;
				RelativeLayout groupLayout;
				TextView groupTitle;
				TextView groupButton;
				RelativeLayout singleSelectLayout;
			}

			class UnfinishedHolder {
				TextView taskName;
				TextView taskSize;
				TextView statusText;
				TextView speedText;
				ImageView operateButton;
				RoundProgressBar operateProgress;
				CheckBox selectCheckBox;
				LinearLayout checkboxLayout;
				RelativeLayout groupLayout;
				TextView groupTitle;
				TextView groupButton;
				RelativeLayout singleSelectLayout;
			}

			class BackupHolder {
				ImageView typeIcon;
				TextView taskName;
				TextView statusText;
			}

		};

		listView.setAdapter(adapter);
		listView.setOnScrollListener(this.scrollListener);
		// In edit mode a tap toggles selection on task rows and backup rows ignore it. Outside
		// edit mode only task rows open their file.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (TaskListUploadFragment.this.editMode) {
					if (adapter.getItemViewType(position) != 2) {
						if (selectedPositions.contains(position)) {
							selectedPositions.remove(position);
						} else {
							selectedPositions.add(position);
						}
						refreshSelection();
					}
				} else {
					UploadTaskInfo task = (UploadTaskInfo) adapter
							.getItem(position);
					XLLog.d(TAG, task.toString());
					if (adapter.getItemViewType(position) == 0 || adapter.getItemViewType(position) == 1) {
						openTask(task);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press starts edit mode with that row selected, unless it is a backup row.
				// It always consumes the event so no click follows.
				if (!TaskListUploadFragment.this.editMode) {
					enterEditMode(adapter.getItemViewType(position) != 2 ? position : -1);
				}
				return true;
			}
		});
	}

	/**
	 * Edit mode with nothing preselected.
	 */
	private void startEditMode() {
		enterEditMode(-1);
	}

	/**
	 * 根据选中位置刷新选中任务及底部栏状态
	 */
	private void refreshSelection() {
		// Both are null until onCreate has run.
		if (selectedPositions == null || selectedTasks == null) {
			return;
		}
		adapter.notifyDataSetChanged();
		selectedTasks.clear();
		for (int selectedPosition : selectedPositions) {
			// Positions past the end are skipped, which happens if the list shrank after
			// selection.
			if (selectedPosition < displayedTasks.size()) {
				selectedTasks.add(displayedTasks.get(selectedPosition));
			}
		}
		if (transmitListener != null) {
			// The total passed leaves out pinned rows, matching the rows that can be selected.
			transmitListener.onProgressChanged(editMode, singleSelectMode,
					selectedTasks.size(), displayedTasks.size() - groupOffset,
					hasFailedSelected(), hasRunningSelected(),
					hasAnySelected());
		}
	}

	/**
	 * True if any selected task has status 67 or 68.
	 */
	private boolean hasFailedSelected() {
		if (selectedTasks == null || selectedTasks.isEmpty())
			return false;
		for (UploadTaskInfo task : selectedTasks) {
			if (task.getTaskStatus() == 67
					|| task.getTaskStatus() == 68) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any selected task has status 65 or 66.
	 */
	private boolean hasRunningSelected() {
		if (selectedTasks == null || selectedTasks.isEmpty())
			return false;
		for (UploadTaskInfo task : selectedTasks) {
			if (task.getTaskStatus() == 66
					|| task.getTaskStatus() == 65) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAnySelected() {
		return selectedTasks != null && !selectedTasks.isEmpty();
	}

	/**
	 * Same test as hasAnySelected; guards the bulk actions.
	 */
	private boolean hasSelectedTasks() {
		return selectedTasks != null && selectedTasks.size() != 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the list and error panel views are kept for refreshTaskList2.
		View view = inflater.inflate(R.layout.fragment_cloud_transmit_list, null);
		listView = (ListView) ButterKnife.findById(view, R.id.lv_download_list);
		errorLayout = (LinearLayout) ButterKnife.findById(view, R.id.ll_error_info);
		errorTip = (TextView) ButterKnife.findById(view, R.id.tv_error_tip);
		errorAction = (TextView) ButterKnife.findById(view, R.id.tv_error_action);
		errorAction2 = (TextView) ButterKnife.findById(view, R.id.tv_error_action2);
		return view;
	}

	/**
	 * A negative or out-of-range position starts edit mode with nothing selected.
	 */
	public void enterEditMode(int startingPosition) {
		this.editMode = true;
		this.selectedPositions.clear();
		if (startingPosition >= 0 && startingPosition < displayedTasks.size()) {
			this.selectedPositions.add(startingPosition);
		}
		refreshSelection();
	}

	/**
	 * Null-checked because it can run from runAction before onCreate has made the set.
	 */
	public void exitEditMode() {
		this.editMode = false;
		if (selectedPositions != null) {
			selectedPositions.clear();
		}
		refreshSelection();
	}

	@Override
	public void setVisible(boolean visible) {
		// The flag is stored before the refresh so updateBottomBar sees the new visibility.
		this.visible = visible;
		refreshTaskList2();

	}

	public void setSingleSelectMode(boolean singleSelectMode) {
		this.singleSelectMode = singleSelectMode;
	}

	/**
	 * Selection count against rows minus pinned rows: with 1 pinned row and 5 tasks, all are
	 * selected when 5 are.
	 */
	public boolean allSelected() {
		return selectedTasks != null
				&& displayedTasks != null
				&& selectedTasks.size() == displayedTasks.size()
						- groupOffset;
	}

	public int getSelectedCount() {
		return selectedTasks != null ? selectedTasks.size() : 0;
	}

	public List<UploadTaskInfo> getSelectedTasks() {
		return selectedTasks;
	}

	@Override
	public void resumeSelected() {
		// Acts on the current selection and then leaves edit mode.
		if (hasSelectedTasks()) {
			UploadManager.getInstance().resumeTasks(selectedTasks);
			exitEditMode();
		}
	}

	@Override
	public void pauseSelected() {
		if (hasSelectedTasks()) {
			UploadManager.getInstance().pauseTasks(selectedTasks);
			exitEditMode();
		}
	}

	@Override
	public void deleteSelected() {
		singleSelectMode = false;
		if (hasSelectedTasks()) {
			// The copy means the list handed to UploadManager is not the one refreshSelection
			// clears and refills.
			List<UploadTaskInfo> tasks = new LinkedList<>();
			tasks.addAll(selectedTasks);
			runAction(ACTION_DELETE_SELECTED, tasks);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is built first because handleBackupStatus may call notifyDataSetChanged. The
		// timeout message ends the loading state if the device query does not answer within 3
		// seconds.
		super.onActivityCreated(savedInstanceState);

		setupAdapter();
		this.activity.showLoading(getString(R.string.cadd_getting_list), true);
		handleBackupStatus(AutoBackupClient.getInstance().getStatusEvent());
		handler.sendEmptyMessageDelayed(MSG_QUERY_TIMEOUT, 3000l);
		DevQueryRequest.query(new DevQueryRequest.QueryCallback() {
			@Override
			public void onResult(int code, String msg, DevQueryRequest.QueryResponse response) {
				XLLog.d(TAG, code + ", -----" + msg + ", -----" + response);
				// On success, record the file count, add the SD-card row and start polling.
				// Whatever the result, refresh, hide loading and drop the timeout.
				if (code == 0) {
					queryDone = true;
					backupFileCount = response.cnt;
					addSdcardBackupItem();
					pollBackupProgress();
				}
				refreshTaskList2();
				TaskListUploadFragment.this.activity.dismissLoading();
				handler.removeMessages(MSG_QUERY_TIMEOUT);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.right_btn:
			// Edit mode starts only when there is at least one task row beyond the pinned rows.
			if (editMode) {
				exitEditMode();
			} else {
				if (displayedTasks.size() - groupOffset > 0) {
					startEditMode();
				}
			}
			break;
		case R.id.left_btn:
			if (editMode) {
				// Toggles select-all, and outside edit mode closes the screen.
				if (allSelected()) {
					selectedPositions.clear();
				} else {
					// Select-all skips backup rows (view type 2).
					for (int i = 0; i < displayedTasks.size(); i++) {
						if (adapter.getItemViewType(i) != 2) {
							selectedPositions.add(i);
						}
					}
				}
				refreshSelection();
			} else {
				if(activity != null) {
					activity.finish();
				}
			}
			break;

		case R.id.common_bottom_bar_delete_text_view:
			deleteSelected();
			break;
		case R.id.common_bottom_bar_clear_text_view:
			clearSelected();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (TaskListActivity) getActivity();
		// Selection containers are made here, before the view exists, so later callbacks find them
		// non-null.
		selectedPositions = new HashSet<Integer>();
		selectedTasks = Collections.synchronizedList(new LinkedList<UploadTaskInfo>());
		// The check prevents a second registration for the same fragment.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// Pending requests are cancelled and the queued poll removed, so no callbacks run on a
		// destroyed fragment.
		OkGo.getInstance().cancelTag(DevProgressRequest.TAG);
		OkGo.getInstance().cancelTag(DevQueryRequest.TAG);
		handler.removeMessages(MSG_PROGRESS_POLL);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only to leave edit mode; otherwise it goes to the activity.
		boolean backPressed = false;
		if (this.editMode) {
			exitEditMode();
			backPressed = true;
		}
		return backPressed;
	}

	/**
	 * Holds the fragment weakly so delayed messages do not keep it alive, and handles a message
	 * only while the fragment is attached with its activity set.
	 */
	private static class UploadHandler extends Handler {
		private WeakReference<TaskListUploadFragment> fragmentRef;

		private UploadHandler(TaskListUploadFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TaskListUploadFragment fragment = this.fragmentRef.get();
			if (fragment != null && fragment.isAdded() && fragment.activity != null) {
				switch (msg.what) {
				case MSG_PROGRESS_POLL:
					fragment.pollBackupProgress();
					break;
				case MSG_QUERY_TIMEOUT:
					// Timeout: cancel the outstanding query by tag, then show the current task
					// list and hide the loading dialog.
					OkGo.getInstance().cancelTag(DevQueryRequest.TAG);
					fragment.refreshTaskList2();
					fragment.activity.dismissLoading();
					break;
				}
			}
		}
	}
}
