/*
 * Shows the connected device's download tasks in two groups, unfinished and completed, and lets
 * the user open, pause, resume and delete them. onCreate checks the device connection and calls
 * fetchTaskList, which logs in and then calls loadTaskLists to ask for the first page of each
 * group. Each reply sets a loaded flag and posts msgCheckReady. Once both flags are set,
 * ActivityHandler rebuilds allTasks and starts polling: loadDownloadingPage and loadDonePage
 * re-request the rows already shown and post themselves again every two seconds. allTasks is the
 * flat list the adapter shows, and selectedPositions holds indexes into it, so entering edit mode
 * stops polling and leaving it restarts polling.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fmgr.DeleteErrorMessages;
import com.welnora.minecloud.device.protocol.fmgr.DevFileDetailRequest;
import com.welnora.minecloud.manager.ErrorMessageManager;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.account.AccelerateReportRequest;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.cloud.disk.DiskManagerActivity;
import com.welnora.minecloud.ui.dialog.BaseDialog;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.FileHandleDialog;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.view.RoundProgressBar;
import com.welnora.minecloud.ui.view.TipPopupWindow;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitListManager;
import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Lives from onCreate to onDestroy. During that time ActivityHandler keeps re-posting poll
 * messages, and onDestroy cancels them.
 */
public class CloudAddListActivity extends BaseActivity {
	public static final String TAG = CloudAddListActivity.class.getSimpleName();

	/**
	 * Handler message codes. msgRefreshAll reloads both groups, msgRefreshDownloading and
	 * msgRefreshDone drive per-group polling, msgShowTip shows the accelerate tip, and
	 * msgCheckReady waits for both first loads.
	 */
	private static final int msgRefreshAll = 1;
	private static final int msgShowTip = 2;
	private static final int msgRefreshDownloading = 3;
	private static final int msgRefreshDone = 4;
	private static final int msgCheckReady = 5;
	/**
	 * Two seconds, used between polls, as the retry delay after a failed poll, and by
	 * scheduleRefresh(true).
	 */
	private static final int refreshDelayMs = 2 * 1000;

	private ImageView backView, settingView, searchView;
	private View rightLayout;
	private TextView cancelView, titleView, smallTitleView, subTitleView;
	private TextView selectAllView, unselectAllView;
	private ListView listView;
	private View emptyView;

	private boolean editMode; // 是否处于编辑模式
	private TaskListAdapter adapter;
	private TipPopupWindow tipPopup;
	private ActivityHandler handler;

	private String defaultTitle;

	/**
	 * Number of group title rows now in allTasks. It is subtracted from allTasks.size() to get the
	 * count of selectable tasks: for example, 2 titles and 5 tasks give a size of 7 and 5
	 * selectable.
	 */
	private int titleCount;		// 组的个数

	private BottomSelectDialog bottomDialog;
	private FileHandleDialog fileHandleDialog;

	/**
	 * Set by the first-load callbacks, even when they fail. msgCheckReady does nothing until both
	 * are true, so the list first appears only after both requests have ended.
	 */
	private volatile boolean downloadingLoaded;	// 首次加载正在下载列表中
	private volatile boolean doneLoaded;	// 首次加载已完成列表中
	/**
	 * Server-side totals (dlNum and completeNum). They cap the size of load-more requests and
	 * decide whether the load-more row shows. A value of 0 is treated as "no cap".
	 */
	private int downloadingTotal = 0, doneTotal = 0;	// 当前下载和已完成任务数量

	/**
	 * Synthetic rows with isTitle set. Each is created only when its group gets at least one task,
	 * so a null title means the group was empty in the last reply. The adapter tells the two apart
	 * by identity.
	 */
	private GetLinkContentRequest.TaskInfo downloadingTitle, doneTitle;
	/**
	 * The flat row list the adapter reads: the optional downloading title, the downloading tasks,
	 * the optional done title, then the done tasks. rebuildTaskList rebuilds it from the two group
	 * lists.
	 */
	private List<GetLinkContentRequest.TaskInfo> allTasks = Collections.synchronizedList(new ArrayList<GetLinkContentRequest.TaskInfo>());
	private Map<Long, GetLinkContentRequest.TaskInfo> taskMap = Collections.synchronizedMap(new HashMap<Long, GetLinkContentRequest.TaskInfo>());
	private List<GetLinkContentRequest.TaskInfo> downloadingTasks = Collections.synchronizedList(new ArrayList<GetLinkContentRequest.TaskInfo>());
	private List<GetLinkContentRequest.TaskInfo> doneTasks = Collections.synchronizedList(new ArrayList<GetLinkContentRequest.TaskInfo>());

	/**
	 * True while a load-more request for that group is pending; the last row then shows a spinner
	 * instead of the load-more icon and text.
	 */
	private boolean loadingDownloading, loadingDone;	// 是否正在加载更多数据
	private static final int pageSize = 10;	// 每次加载更多增加10条
	/**
	 * Count of tasks in state 0 from the last downloading reply, also adjusted locally on taps. A
	 * positive value makes the group title button read "pause all"; zero makes it read "start
	 * all".
	 */
	private int downloadingCount;

	/**
	 * Sorts by state in ascending order, so downloading tasks (state 0) come before waiting (8)
	 * and paused (9, 10). For example, states [9, 0, 8] become [0, 8, 9]. Collections.sort is
	 * stable, so tasks with equal states keep the server's order.
	 */
	private StateComparator stateComparator = new StateComparator();

	/**
	 * 页面的选中项
	 */
	private Set<Integer> selectedPositions = new HashSet<>();
	/**
	 * Ids of tasks seen in the downloading group; each is reported once when it shows up as completed.
	 */
	private Set<String> downloadingIds = new HashSet<>();
	private AnimationDrawable speedAnimation;	// 加速的动画

	/**
	 * Raw Comparator that casts both arguments to TaskInfo, so it must only be used on lists of
	 * TaskInfo.
	 */
	private class StateComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByState((GetLinkContentRequest.TaskInfo) lhs, (GetLinkContentRequest.TaskInfo) rhs);
		}

		/**
		 * Returns -1, 0 or 1 by comparing the two states directly, without subtracting them.
		 */
		public int compareByState(GetLinkContentRequest.TaskInfo lhs, GetLinkContentRequest.TaskInfo rhs) {
			if (lhs.state > rhs.state) {
				return 1;
			} else if (lhs.state < rhs.state) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Opens the screen with no extras; all data is fetched from the device after creation.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, CloudAddListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_add_list);

		// The edit icon routes through onClick to enterEditMode.
		ImageView editView = ButterKnife.findById(this, R.id.edit_image_view);
		editView.setImageResource(R.drawable.icon_title_bar_edit_white);
		editView.setOnClickListener(this);

		settingView = ButterKnife.findById(this, R.id.setting_image_view);
		settingView.setOnClickListener(this);
		settingView.setVisibility(View.VISIBLE);

		// The search slot in the title bar is reused as the accelerate button. Its image is
		// cleared and its background set to an animation drawable, which updateAccelerateIcon
		// later casts to AnimationDrawable and starts.
		searchView = ButterKnife.findById(this, R.id.search_image_view);
		searchView.setOnClickListener(this);
		searchView.setImageDrawable(null);
		searchView.setBackgroundResource(R.drawable.task_speed_anim);
		// Stays hidden until onResume calls updateAccelerateIcon, which shows it only when the
		// report status is NO_GET.
		searchView.setVisibility(View.GONE);
		// The cast assumes the button's parent is a LinearLayout. The button is resized to a 23 dp
		// square with a 10 dp right margin.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
		params.width = DensityUtil.dp2px(23);
		params.height = params.width;
		params.rightMargin = DensityUtil.dp2px(10);
		searchView.setLayoutParams(params);

		rightLayout = ButterKnife.findById(this, R.id.layout_right);

		backView = ButterKnife.findById(this, R.id.back_image_view);
		backView.setOnClickListener(this);

		titleView = ButterKnife.findById(this, R.id.title_text_view);
		defaultTitle = getString(R.string.cadd_list);

		titleView.setText(defaultTitle);

		smallTitleView = ButterKnife.findById(this, R.id.small_title_text_view);
		subTitleView = ButterKnife.findById(this, R.id.sub_title_text_view);

		selectAllView = ButterKnife.findById(this, R.id.select_all_text_view);
		selectAllView.setOnClickListener(this);

		unselectAllView = ButterKnife.findById(this, R.id.unselect_all_text_view);
		unselectAllView.setOnClickListener(this);

		cancelView = ButterKnife.findById(this, R.id.cancel_text_view);
		cancelView.setOnClickListener(this);

		// Created once and reused for every edit session; updateCount keeps its label in sync with
		// the selection.
		bottomDialog = new BottomSelectDialog(this);

		// The handler keeps only a weak reference to the activity, so queued poll messages do not
		// hold the activity alive.
		handler = new ActivityHandler(this);

		listView = ButterKnife.findById(this, R.id.list_view);
		emptyView = ButterKnife.findById(this, R.id.list_empty_view);

		adapter = new TaskListAdapter();
		listView.setAdapter(adapter);
		// In edit mode a tap toggles selection, except on title rows. Otherwise the action depends
		// on the task state: a completed task whose file is missing gets a toast, a completed task
		// is opened, and a task in state 12 is resumed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editMode) {
					if (!allTasks.get(position).isTitle)
						toggleSelection(position);
				} else {
					final GetLinkContentRequest.TaskInfo taskInfo = allTasks.get(position);
					if (taskInfo.state == 11 && taskInfo.exist == 0) {
						ToastUtil2.showToast(R.string.task_list_item_status_invalid_toast);
					} else if (taskInfo.state == 11) {
						// A loading indicator is shown while the device is asked for the file's
						// details; the callback hides it on every result.
						activity.showLoading("", true);
						XLLog.d(TAG, "taskInfo.path = " + taskInfo.path);

						// Prepends the fixed tmp directory unless the path already starts with it:
						// "a/b/" becomes "/app/system/miner.plugin-etm.ipk/tmp/a/b/". The name is
						// then appended with no separator, so the lookup path depends on
						// taskInfo.path ending in a slash.
						String path = taskInfo.path.startsWith("/app/system/miner.plugin-etm.ipk/tmp/") ? taskInfo.path : ("/app/system/miner.plugin-etm.ipk/tmp/" + taskInfo.path);

						DevFileDetailRequest.getFileDetail(path + taskInfo.name, new DevFileDetailRequest.DetailCallback() {
							@Override
							public void onResult(int code, String msg, DevFileDetailRequest.MyResponse data) {
								XLLog.d(TAG, "code = " + code + "， msg = " + msg);

								activity.hideLoading();
								// Only ECODE_OK counts as the file existing. Any other code shows
								// the "file does not exist" error toast.
								if (code == DeleteErrorMessages.ECODE_OK.getCode()) {
									// For BT tasks the device's reply decides what opens: type 1
									// opens the directory in DiskManagerActivity, and type 2 opens
									// the file from the parent of the returned path. Other types
									// open from taskInfo.path, not from the prefixed path.
									if (taskInfo.type == 2) {	// 是bt种子文件
										if (data.type == 1) {	// 是目录

											DiskManagerActivity.start(activity, data.path, null);
										} else if (data.type == 2) {	// 是文件

											String parentPath = new File(data.path).getParent();
											openCompletedFile(parentPath, taskInfo.name, taskInfo.completeTime, taskInfo.size);
										}

									} else {	// 非bt种子文件

										openCompletedFile(taskInfo.path, taskInfo.name, taskInfo.completeTime, taskInfo.size);
									}
								} else {
									ToastUtil2.showErrorToast(getString(R.string.open_phone_file_fail_no_exist));
								}

							}
						});
					} else if (taskInfo.state == 12) {
						resumeTask(taskInfo);
					}
				}
			}
		});

		// With no device connection nothing is fetched and polling never starts. The error view
		// becomes the list's empty view with its refresh hint hidden.
		if (UrlConstantsDevice.isDeviceConnected()) {
			fetchTaskList();
		} else {
			View errorView = ButterKnife.findById(this, R.id.list_error_view);
			errorView.setBackgroundResource(R.color.list_bg);
			ButterKnife.findById(errorView, R.id.tv_no_net_click_to_refresh).setVisibility(View.GONE);
			listView.setEmptyView(errorView);
		}
	}

	/**
	 * 获取正在下载和已完成FileList
	 */
	private void loadTaskLists() {

		// First page of unfinished tasks (list type 0, pageSize rows). The tag lets cancelRequests
		// and load-more abort this request.
		GetLinkContentRequest.getTaskList(0, pageSize, "TAG_GET_LIST_DOWNLOADING", new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				// A failure still counts as loaded, with an empty group, so msgCheckReady is not
				// left waiting for a reply that will never succeed.
				downloadingLoaded = true;
				downloadingTasks.clear();
				downloadingTitle = null;
				downloadingCount = 0;
				handler.sendEmptyMessage(msgCheckReady);
			}

			@Override
			public void doSuccess(String response) {
				XLLog.d(TAG, "doSuccess, getTaskListFirstTime DownLoading = " + response);

				try {

					GetLinkContentRequest.TaskListInfo newData = new Gson().fromJson(response,
							GetLinkContentRequest.TaskListInfo.class);

					// A non-zero rtn is treated like a network failure: the group stays empty and
					// the loaded flag is still set.
					if (newData.rtn != 0) {
						doException(new Exception("rtn response error"), "rtn is not 0");
					} else {

						// The server total is kept even though the page may hold fewer rows. The
						// adapter compares the two to decide whether to show load-more.
						downloadingTotal = newData.dlNum;

						downloadingTasks.clear();
						downloadingTitle = null;
						//每次获取数据, 先置成0
						downloadingCount = 0;
						if (newData.tasks != null && newData.tasks.size() > 0) {
							for (GetLinkContentRequest.TaskInfo task : newData.tasks) {

								// Only tasks that are not completed (state other than 11) are kept
								// in this group; completed tasks in this reply are dropped, since
								// the done request covers them.
								if (task.state != 11) {	// 正在下载及其他
									// The title row is created lazily on the first kept task, so
									// an empty group adds no title and no titleCount.
									if (downloadingTitle == null) {
										downloadingTitle = new GetLinkContentRequest.TaskInfo();
										downloadingTitle.isTitle = true;
										titleCount++;
									}
									downloadingTasks.add(task);

									// 当前正在下载的任务数量
									if (task.state == 0) {
										++downloadingCount;

										// 第一个下载的任务，和当前有下载时，进行加速提示
										if (AppConfig.getBoolean("prefs_first_show_cadd_task_downloading", true))
										{
											AppConfig.putBoolean("prefs_first_show_cadd_task_downloading", false);
											handler.sendEmptyMessageDelayed(msgShowTip, 1400);
										}
									}
								}
							}
						}
						downloadingLoaded = true;
						handler.sendEmptyMessage(msgCheckReady);
					}

				} catch (Exception e) {
					// A JSON parse error takes the same path as a failed request, so the
					// first-load gate still opens.
					doException(new Exception("do http error"), "parse json data error");
				}
			}
		});


		// First page of completed tasks (list type 1). This uses its own tag so it can be
		// cancelled separately from the downloading list.
		GetLinkContentRequest.getTaskList(1, pageSize, "TAG_GET_LIST_DONE", new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				doneLoaded = true;
				doneTasks.clear();
				doneTitle = null;
				handler.sendEmptyMessage(msgCheckReady);
			}

			@Override
			public void doSuccess(final String response) {
				// Parsing and list updates are posted to the list view's queue, so they run in
				// order with other work posted to the view.
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.d(TAG, "doSuccess, getTaskListFirstTime DownLoaded = " + response);

						try {
							GetLinkContentRequest.TaskListInfo newData = new Gson().fromJson(response,
									GetLinkContentRequest.TaskListInfo.class);

							if (newData.rtn != 0) {
								doException(new Exception("rtn response error"), "rtn is not 0");
							} else {
								doneTotal = newData.completeNum;

								doneTasks.clear();
								doneTitle = null;
								if (newData.tasks != null && newData.tasks.size() > 0) {
									for (GetLinkContentRequest.TaskInfo task : newData.tasks) {

										// Only state-11 tasks are kept here, mirroring the filter
										// in the downloading callback.
										if (task.state == 11) {
											if (doneTitle == null) {
												doneTitle = new GetLinkContentRequest.TaskInfo();
												doneTitle.isTitle = true;
												titleCount++;
											}
											doneTasks.add(task);
										}
									}
								}
								doneLoaded = true;
								handler.sendEmptyMessage(msgCheckReady);
							}

						} catch (Exception e) {
							doException(e, "parse json error");
						}
					}
				});
			}
		});

	}

	/**
	 * 重新恢复任务
	 */
	private void resumeTask(GetLinkContentRequest.TaskInfo taskInfo) {
		// Wraps one task in a list so single and bulk resume share the same request path.
		if (taskInfo != null) {
			List<GetLinkContentRequest.TaskInfo> taskInfos = new ArrayList<>();
			taskInfos.add(taskInfo);
			resumeTasks(taskInfos);
		}
	}

	/**
	 * 打开已完成的文件
	 */
	private void openCompletedFile(String path, String name, long finishTimeInSec, long size) {
		// File type 2 (video) plays from a download URL built by DiskFile, type 5 (photo) opens
		// the gallery with a single image, and any other type goes to OpenFileActivity.
		int type = FileTypeUtil2.getFileType(name);
		if (type == 2) {  // 视频文件
			DiskFile file = new DiskFile();
			// Adds a trailing separator only when it is missing, so "/a" and "/a/" both produce
			// "/a/name".
			path = path.endsWith(File.separator) ? path : (path + File.separator);
			file.setPath(path + name);
			CustomVideoPlayerActivity.startVideoPlayer(activity, name, file.getDownloadUrl());
		} else if (type == 5) { // 照片

			List<DiskImageFile> datas = new ArrayList<>();
			// The completion time is given in seconds; StringUtil.toDate converts it to a date
			// whose milliseconds the gallery entry stores. The path and name are always joined
			// with a separator here.
			DiskImageFile file = new DiskImageFile(path + File.separator + name, 2, StringUtil.toDate(finishTimeInSec).getTime(), size, 0);
			datas.add(file);
			GalleryActivity.startGallery(activity, datas, 0);

		} else {
			OpenFileActivity.startFromDirectory(activity, path, name, finishTimeInSec, size);
		}

	}

	/**
	 * 开始任务列表
	 */
	private void resumeTasks(List<GetLinkContentRequest.TaskInfo> taskInfos) {
		// An empty or null list sends no request.
		if (taskInfos == null || taskInfos.size() == 0) {
			return;
		}
		// Results are only logged. The screen picks up new states from the scheduleRefresh that
		// each caller runs after this call.
		GetLinkContentRequest.startTasks(taskInfos, new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				XLLog.d(TAG, "doHttpError, start = " + msg + ", errorCode = " + errorCode);
			}

			@Override
			public void doException(Exception e, String msg) {
				XLLog.d(TAG, "doException, start = " + msg);
			}

			@Override
			public void doSuccess(String response) {
				XLLog.d(TAG, "doSuccess, start = " + response);
			}
		});
	}

	/**
	 * 删除任务
	 */
	private void deleteTasks(final List<GetLinkContentRequest.TaskInfo> taskInfos, boolean deleteFiles) {
		// The request and the removal loop both work on a private copy, so later changes to the
		// caller's list (such as the bottom dialog's selection) do not change which rows are
		// removed.
		final List<GetLinkContentRequest.TaskInfo> copy = new ArrayList<>();
		copy.addAll(taskInfos);
		GetLinkContentRequest.deleteTasks(copy, deleteFiles, new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.d(TAG, "doException, delete = " + msg);
						ToastUtil2.showToast(R.string.cadd_delete_fail);
					}
				});
			}

			@Override
			public void doSuccess(String response) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.d(TAG, "doSuccess, delete = " + response);
						// Starts at -1, so a reply with no readable "rtn" counts as a failed
						// delete.
						int rtnValue = -1;
						try {
							JSONObject object = new JSONObject(response);
							rtnValue = object.getInt("rtn");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (rtnValue != 0) {
							ToastUtil2.showToast(R.string.cadd_delete_fail);
						} else {
							// 删除成功之后, 同步更新数据
							for (GetLinkContentRequest.TaskInfo taskInfo : copy) {
								XLLog.d(TAG, "mAllFileList.contains(taskInfo) = " + allTasks.contains(taskInfo));
								if (allTasks.contains(taskInfo)) {
									allTasks.remove(taskInfo);
								}
								if (downloadingTasks.contains(taskInfo)) {
									downloadingTasks.remove(taskInfo);
								}
								if (doneTasks.contains(taskInfo)) {
									doneTasks.remove(taskInfo);
								}
							}
							copy.clear();
						// Drops a group's title row once its group is empty, so an empty header is
						// never left on screen.
						if (downloadingTasks.size() <= 0 && allTasks.contains(downloadingTitle)) {
							allTasks.remove(downloadingTitle);
						}
						if (doneTasks.size() <= 0 && allTasks.contains(doneTitle))
						{
							allTasks.remove(doneTitle);
						}
						// When every row is gone, the empty view is attached so the list shows the
						// empty state.
						if (allTasks.size() <= 0) {
							adapter.notifyDataSetChanged();
							listView.setEmptyView(emptyView);
						}
                            adapter.notifyDataSetChanged();
                            // Also tells the shared transmit list to refresh, so it reflects the
                            // deletion.
                            TransmitListManager.getInstance().refresh();
						}
					}
				});
			}
		});
	}

	/**
	 * 重建下载和已下载组件的任务列表
	 */
	private void rebuildTaskList(boolean reSort_) {
		// Always starts from an empty list, so the order is fixed: for example, both titles with 3
		// downloading and 2 done tasks give 7 rows in title, 3, title, 2 order.
		allTasks.clear();
		if (downloadingTitle != null)
			allTasks.add(downloadingTitle);

		// Callers pass false after local pause or resume taps so rows do not jump under the user's
		// finger; server replies pass true.
		if (reSort_)
		{
			Collections.sort(downloadingTasks, stateComparator);
		}
		allTasks.addAll(downloadingTasks);

		if (doneTitle != null) {
			allTasks.add(doneTitle);
		}
		allTasks.addAll(doneTasks);
	}

	/**
	 * 分页加载正在下载的数据
	 */
	private void loadDownloadingPage(final boolean isRefresh, final boolean isAppend) {
		// Only load-more checks the network; polls go ahead and fall into the error path instead.
		if (isAppend && !NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil2.showTextToast(getString(R.string.tips_no_net));
			return;
		}

		int count = 0;

		if (isRefresh) {
			count = downloadingTasks.size();
		}

		if (isAppend) {
			loadingDownloading = true;
			refreshAdapter();
			count = downloadingTasks.size() + pageSize;

			if (downloadingTotal != 0) {
				if (count > downloadingTotal)
					count = downloadingTotal;
			}
		}

		// Load-more cancels the pending poll request and queued poll message so an older, smaller
		// reply cannot replace the larger page. The reply reschedules polling.
		if (isAppend) {
			OkGo.getInstance().cancelTag("TAG_GET_LIST_DOWNLOADING");
			if (handler.hasMessages(msgRefreshDownloading)) {
				handler.removeMessages(msgRefreshDownloading);
			}
		}

		GetLinkContentRequest.getTaskList(0, count, "TAG_GET_LIST_DOWNLOADING", new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				// On failure the poll retries after two seconds. Speeds are zeroed so stale rates
				// are not shown, and the load-more spinner is cleared.
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.d(TAG, "doException, getTaskList = " + msg);
						handler.sendEmptyMessageDelayed(msgRefreshDownloading, refreshDelayMs);
						clearSpeeds();
						loadingDownloading = false;
					}
				});
			}

			@Override
			public void doSuccess(final String response) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.d(TAG, "doSuccess, getTaskListDownLoading = " + response);
						try {
							loadingDownloading = false;
							GetLinkContentRequest.TaskListInfo newData = new Gson().fromJson(response,
									GetLinkContentRequest.TaskListInfo.class);
							// A non-zero rtn zeroes speeds and returns before rescheduling, so
							// polling of this group stops until something else restarts it.
							if (newData.rtn != 0) {
								clearSpeeds();
								return;
							} else {
								downloadingTotal = newData.dlNum;
								downloadingTasks.clear();
								downloadingTitle = null;
								downloadingCount = 0;
								// titleCount is recomputed from the other group's title before
								// this group's title is counted again, so repeated polls do not
								// keep adding to it.
								titleCount = doneTitle != null ? 1 : 0;
								if (newData.tasks != null && newData.tasks.size() > 0) {
									for (GetLinkContentRequest.TaskInfo task : newData.tasks) {
										if (task.state != 11) {	// 正在下载及其他
											if (downloadingTitle == null) {
												downloadingTitle = new GetLinkContentRequest.TaskInfo();
												downloadingTitle.isTitle = true;
												titleCount++;
											}
											downloadingTasks.add(task);
											// Each id seen here is remembered so loadDonePage can
											// send one accelerate report when the task later
											// arrives as completed.
											downloadingIds.add(task.id);

											// 当前正在下载的任务数量
											if (task.state == 0) {
												++downloadingCount;

												// 第一个下载的任务，和当前有下载时，进行加速提示
												if (AppConfig.getBoolean("prefs_first_show_cadd_task_downloading", true)) {
													AppConfig.putBoolean("prefs_first_show_cadd_task_downloading", false);
													handler.sendEmptyMessageDelayed(msgShowTip, 1400);
												}
											}
										}
									}
								}
								rebuildTaskList(true);
							}
						} catch (Exception e) {
							allTasks.clear();
						}

						// Polling continues only while there are rows to show.
						if (allTasks.size() > 0) {
							handler.sendEmptyMessageDelayed(msgRefreshDownloading, refreshDelayMs);
							adapter.notifyDataSetChanged();
						} else {
							adapter.notifyDataSetChanged();
							listView.setEmptyView(emptyView);
						}
					}
				});
			}
		});
	}

	/**
	 * 清空当前下载列表项中的速度
     */
	private void clearSpeeds() {
		// Zeroes the cached speeds of unfinished tasks so the rows show 0/s after a failed poll.
		for (GetLinkContentRequest.TaskInfo taskInfo : downloadingTasks) {
			taskInfo.speed = 0;
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 切换选中项
	 */
	private void toggleSelection(int position) {
		// Positions are boxed to Integer, so this adds or removes the position value itself.
		if (selectedPositions.contains(position)) {
			selectedPositions.remove(position);
		} else {
			selectedPositions.add(position);
		}
		int count = selectedPositions.size();
		if (count > 0) {
			titleView.setVisibility(View.GONE);
			if (smallTitleView.getVisibility() != View.VISIBLE) {
				smallTitleView.setVisibility(View.VISIBLE);
				smallTitleView.setText(R.string.cloud_select_file);
			}
			if (subTitleView.getVisibility() != View.VISIBLE)
				subTitleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			smallTitleView.setVisibility(View.GONE);
			subTitleView.setVisibility(View.GONE);
		}
		// Shows selected count over selectable count, where selectable means every row except
		// titles.
		subTitleView.setText(getString(R.string.cloud_upload_with_count, count, (allTasks.size() - titleCount)));

		refreshAdapter();

		// When every task row is selected, "select all" is swapped for "unselect all".
		if (count == (allTasks.size() - titleCount)) {
			selectAllView.setVisibility(View.GONE);
			unselectAllView.setVisibility(View.VISIBLE);
		} else {
			selectAllView.setVisibility(View.VISIBLE);
			unselectAllView.setVisibility(View.GONE);
		}

		bottomDialog.updateCount(count);
	}

	/**
	 * 暂停任务
     */
	private void pauseTask(GetLinkContentRequest.TaskInfo taskInfo) {
		// Wraps one task in a list so single and bulk pause share the same request path.
		if (taskInfo != null) {
			List<GetLinkContentRequest.TaskInfo> taskInfos = new ArrayList<>();
			taskInfos.add(taskInfo);
			pauseTasks(taskInfos);
		}
	}

	/**
	 * 暂停任务列表
     */
	private void pauseTasks(List<GetLinkContentRequest.TaskInfo> taskInfos) {
		if (taskInfos == null || taskInfos.size() == 0) {
			return;
		}
		// Results are only logged; the caller's scheduleRefresh brings in the device's real state.
		GetLinkContentRequest.pauseTasks(taskInfos, new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				XLLog.d(TAG, "doHttpError, pause = " + msg + ", errorCode = " + errorCode);
			}

			@Override
			public void doException(Exception e, String msg) {
				XLLog.d(TAG, "doException, pause = " + msg);
			}

			@Override
			public void doSuccess(String response) {
				XLLog.d(TAG, "doSuccess, pause = " + response);
			}
		});
	}

	/**
	 * 分页加载已完成下载的数据
     */
	private void loadDonePage(final boolean isRefresh, final boolean isAppend) {
		if (isAppend && !NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil2.showTextToast(getString(R.string.tips_no_net));
			return;
		}

		int count = 0;

		if (isRefresh) {
			count = doneTasks.size();
		}

		if (isAppend) {
			loadingDone = true;
			refreshAdapter();
			count = doneTasks.size() + pageSize;

			if (doneTotal != 0) {
				if (count > doneTotal)
					count = doneTotal;
			}
		}

		if (isAppend) {
			OkGo.getInstance().cancelTag("TAG_GET_LIST_DONE");
			if (handler.hasMessages(msgRefreshDone)) {
				handler.removeMessages(msgRefreshDone);
			}
		}

		GetLinkContentRequest.getTaskList(1, count, "TAG_GET_LIST_DONE", new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessageDelayed(msgRefreshDone, refreshDelayMs);
						// The done-list error path also zeroes downloading speeds before retrying
						// in two seconds.
						clearSpeeds();
						loadingDone = false;
					}
				});
			}

			@Override
			public void doSuccess(final String response) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						XLLog.record(TAG, "doSuccess, getTaskListDownLoaded = " + response);
						try {
							loadingDone = false;
							GetLinkContentRequest.TaskListInfo newData = new Gson().fromJson(response,
									GetLinkContentRequest.TaskListInfo.class);
							if (newData.rtn != 0) {
								// A non-zero rtn returns without rescheduling, so polling of the
								// completed list stops.
								return;
							} else {
								doneTotal = newData.completeNum;
								doneTasks.clear();
								doneTitle = null;
								// Starts from the downloading title only, so this reply's title is
								// counted exactly once.
								titleCount = downloadingTitle != null ? 1 : 0;
								if (newData.tasks != null && newData.tasks.size() > 0) {
									for (GetLinkContentRequest.TaskInfo task : newData.tasks) {
										if (task.state == 11) {
											if (doneTitle == null) {
												doneTitle = new GetLinkContentRequest.TaskInfo();
												doneTitle.isTitle = true;
												titleCount++;
											}
											doneTasks.add(task);
											// The id is removed when it is seen here, so each task
											// that moved from downloading to completed triggers at
											// most one report.
											if (downloadingIds.remove(task.id)) {
												reportAccelerate();
											}
										}
									}
								}

								rebuildTaskList(true);
							}
						} catch (Exception e) {
							allTasks.clear();
						}

						if (allTasks.size() > 0) {
							handler.sendEmptyMessageDelayed(msgRefreshDone, refreshDelayMs);
							adapter.notifyDataSetChanged();
						} else {
							adapter.notifyDataSetChanged();
							listView.setEmptyView(emptyView);
						}
					}
				});
			}
		});
	}

	/**
	 * 显示单个任务的操作菜单
     */
	private void deleteTask(GetLinkContentRequest.TaskInfo taskInfo){
		// Does not delete by itself; it opens the file menu for the one task, and the delete
		// happens only after the menu and confirmation.
		List<GetLinkContentRequest.TaskInfo> taskInfos = new ArrayList<>();
		taskInfos.add(taskInfo);
		showFileMenu(taskInfos);
	}

	/**
	 * 确认删除任务列表
     */
	private void confirmDelete(final List<GetLinkContentRequest.TaskInfo> taskInfos){
		if (taskInfos == null || taskInfos.size() <= 0) {
			return;
		}

		// If any task in the list is completed, a confirmation dialog asks whether to delete the
		// files as well. A list with only unfinished tasks is deleted at once with deleteFiles set
		// to true.
		boolean isDownLoaded = false;
		for (GetLinkContentRequest.TaskInfo taskInfo : taskInfos) {
			if (taskInfo.state == 11) {
				isDownLoaded = true;
				break;
			}
		}

		if (isDownLoaded) {

			final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
			dialog.setMessage(getString(R.string.cadd_delete_note_content, taskInfos.size()));
			dialog.getCheckView().setText(R.string.cadd_delete_note_check);
			dialog.getCheckView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			dialog.getCheckView().setVisibility(View.VISIBLE);
			dialog.setNegativeText(R.string.sdcard_backup_dialog_no);
			dialog.showNegativeButton(true);
			dialog.setNegativeListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog1, int which) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					dialog.dismiss();
					// The checkbox state decides whether files are deleted along with the tasks.
					deleteTasks(taskInfos, dialog.isChecked());
				}
			});
			dialog.show();
		} else {
			deleteTasks(taskInfos, true);
		}
	}

	/**
	 * 全选或全部取消选择
     */
	private void selectAll(boolean select) {
		// Selection always starts empty. Selecting all adds every position whose row is not one of
		// the two title objects, comparing by identity.
		selectedPositions.clear();
		if (select) {
			titleView.setVisibility(View.GONE);
			smallTitleView.setVisibility(View.VISIBLE);
			smallTitleView.setText(R.string.cloud_select_file);
			subTitleView.setVisibility(View.VISIBLE);
			selectAllView.setVisibility(View.GONE);
			unselectAllView.setVisibility(View.VISIBLE);
			for (int i = 0 ; i < allTasks.size(); i++ ) {
				GetLinkContentRequest.TaskInfo taskInfo = allTasks.get(i);
				if (taskInfo != downloadingTitle && taskInfo != doneTitle) {
					selectedPositions.add(i);
				}
			}
		} else {
			titleView.setVisibility(View.VISIBLE);
			smallTitleView.setVisibility(View.GONE);
			subTitleView.setVisibility(View.GONE);
			selectAllView.setVisibility(View.VISIBLE);
			unselectAllView.setVisibility(View.GONE);
		}
		// The label and the bottom dialog count are updated in both branches, so unselecting all
		// shows 0.
		subTitleView.setText(getString(R.string.cloud_upload_with_count, selectedPositions.size(), (allTasks.size() - titleCount)));
		bottomDialog.updateCount(selectedPositions.size());
		refreshAdapter();
	}

	/**
	 * 显示文件操作列表
     */
	private void showFileMenu(final List<GetLinkContentRequest.TaskInfo> taskInfos)
	{
		// Any earlier menu is dismissed and dropped, so only one file menu exists at a time.
		if (fileHandleDialog != null)
		{
			if (fileHandleDialog.isShowing())
			{
				fileHandleDialog.dismiss();
			}
			fileHandleDialog = null;
		}
		fileHandleDialog = new FileHandleDialog(this);
		fileHandleDialog.setTaskInfos(taskInfos);

		// Passes a list with only the delete button id; the listener below handles only that
		// button.
		ArrayList<Integer> btnHideList = new ArrayList<>();
		btnHideList.add(R.id.btn_delete_task);
		fileHandleDialog.setButtonIds(btnHideList);

		fileHandleDialog.show();

		// The listener is attached after show, and every other action id is ignored.
		fileHandleDialog.setActionListener(new FileHandleDialog.ActionListener()
		{
			@Override public void onAction(int id)
			{
				switch (id)
				{
					case R.id.btn_delete_task:
						confirmDelete(taskInfos);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 请求服务器获取任务列表
     */
	private void fetchTaskList() {
		// Login must succeed before the lists are requested. The loading indicator is hidden here
		// on login failure, or by msgCheckReady after both lists arrive.
		activity.showLoading(getString(R.string.cadd_getting_list), true);

		GetLinkContentRequest.login(new BaseCallBack() {
			@Override
			public void doHttpError(int errorCode, String msg, Response response) {
				doException(new Exception("do http error"), msg);
			}

			@Override
			public void doException(Exception e, String msg) {
				XLLog.d(TAG, "doException, login = " + msg);
				activity.hideLoading();
				ToastUtil2.showToast(R.string.cadd_getting_list_fail);
			}

			@Override
			public void doSuccess(String response) {
				XLLog.d(TAG, "doSuccess, login = " + response);

				loadTaskLists();
			}
		});
	}

	/**
	 * 取消请求
     */
	private void cancelRequests() {
		// Removes queued poll messages and cancels tagged list requests. msgShowTip and
		// msgCheckReady stay queued.
		if (handler.hasMessages(msgRefreshAll)) {
			handler.removeMessages(msgRefreshAll);
		}

		if (handler.hasMessages(msgRefreshDone)) {
			handler.removeMessages(msgRefreshDone);
		}

		if (handler.hasMessages(msgRefreshDownloading)) {
			handler.removeMessages(msgRefreshDownloading);
		}

		OkGo.getInstance().cancelTag("tag_get_list");
		OkGo.getInstance().cancelTag("TAG_GET_LIST_DONE");
		OkGo.getInstance().cancelTag("TAG_GET_LIST_DOWNLOADING");
	}

	/**
	 * 进入编辑模式
     */
	private void enterEditMode() {
		// Edit mode starts only when there are rows. Polling is cancelled first so allTasks, and
		// the positions that index it, stay fixed while the user selects.
		if (allTasks.size() > 0) {
			cancelRequests();

			editMode = true;
			selectedPositions.clear();
			rightLayout.setVisibility(View.GONE);
			backView.setVisibility(View.GONE);
			cancelView.setVisibility(View.VISIBLE);
			selectAllView.setVisibility(View.VISIBLE);
			unselectAllView.setVisibility(View.GONE);

			titleView.setText(R.string.cloud_select_file);
			settingView.setVisibility(View.GONE);

			refreshAdapter();
			bottomDialog.updateCount(selectedPositions.size());
			bottomDialog.show();

			// Dismissing the bottom dialog (for example after the file menu closes) ends edit
			// mode. The editMode check stops a second pass, because exitEditMode clears the flag
			// before it dismisses the dialog.
			bottomDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override public void onDismiss(DialogInterface dialog)
				{
					if (editMode)
					{
						exitEditMode();
					}
				}
			});
		}
	}

	/**
	 * 离开编辑模式
     */
	private void exitEditMode() {
		// Reloads both groups at once, which restarts polling after edit mode stopped it.
		scheduleRefresh(false);

		editMode = false;
		rightLayout.setVisibility(View.VISIBLE);
		backView.setVisibility(View.VISIBLE);
		cancelView.setVisibility(View.GONE);
		selectAllView.setVisibility(View.GONE);
		unselectAllView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(defaultTitle);
		smallTitleView.setVisibility(View.GONE);
		subTitleView.setVisibility(View.GONE);
		settingView.setVisibility(View.VISIBLE);
		refreshAdapter();
		bottomDialog.dismiss();
	}

	/**
	 * 通知刷新列表
     */
	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示加速提示
     */
	private void showAccelerateTip() {
		// The tip appears only when the accelerate icon is visible. It is posted to the icon so it
		// runs after pending layout, giving the popup a positioned anchor.
		if (searchView.getVisibility() == View.VISIBLE) {
			if (tipPopup == null) {
				tipPopup = new TipPopupWindow(this);
			}
			searchView.post(new Runnable() {
				@Override
				public void run() {
					tipPopup.showTip(searchView);
				}
			});
		}
	}

	/**
	 * 上报下载统计
     */
	private void reportAccelerate(){
        // A report is sent only while reporting is enabled and the status has not reached Get.
        if (!AccelerateReportRequest.reportEnabled && AccelerateReportRequest.status != AccelerateReportRequest.ReportStatus.Get) {
            AccelerateReportRequest.reportDownload(1, new AccelerateReportRequest.ReportCallback() {

                @Override
                public void onResult(int code, String msg, AccelerateReportRequest.MyResponse response) {
   					// Counts arrive as strings and are parsed; a parse error is logged and changes
   					// nothing. Reaching either the download or upload threshold sets status to
   					// Get, which stops further reports and hides the icon on the next onResume.
   					if (code == 0) {
    					try{
					    	int dl_cur = Integer.valueOf(response.dl_cur_num);
							int dl_Threshold = Integer.valueOf(response.dl_threshold_num);
							if (dl_cur >= dl_Threshold
									|| Integer.valueOf(response.ul_cur_num).intValue() >= Integer.valueOf(response.ul_threshold_num).intValue()) {
								AccelerateReportRequest.status = AccelerateReportRequest.ReportStatus.Get;
							}
							// Only an exact match with the download threshold marks the report as
							// done in AppConfig and sends the stat event, so counts already past
							// the threshold do not send it again.
							if (dl_cur == dl_Threshold) {
                                AppConfig.getInstance().setAccelerateReported(true);
								StatManager.reportEvent("report/accelerate/download");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code == 606) { //次数超过限制
						AccelerateReportRequest.status = AccelerateReportRequest.ReportStatus.Get;

					} else if (code == 605) {
						AccelerateReportRequest.reportEnabled = true;
					}
                }
            });
        }
		
	}

	/**
	 * 更新加速icon
     */
	private void updateAccelerateIcon()
	{
		// Only the NO_GET status shows the icon. Any running animation is stopped before the
		// background's animation is fetched and started again.
		if (AccelerateReportRequest.status == AccelerateReportRequest.ReportStatus.NO_GET)
		{
			searchView.setVisibility(View.VISIBLE);
			if (speedAnimation != null && speedAnimation.isRunning())
			{
				speedAnimation.stop();
			}
			speedAnimation = (AnimationDrawable) searchView.getBackground();
			speedAnimation.start();
		} else
		{
			searchView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode, Back leaves edit mode instead of closing the screen.
		if (editMode) {
			exitEditMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back_image_view:	// 返回
				finish();
				break;
			// Opens the download privilege page, passing the title string as a query parameter.
			case R.id.search_image_view:	// 加速
				WebViewActivity.start(this, ApiUrls.DOWNLOAD_PRIVILEGE_URL + "?title=" + getString(R.string.main_frag_setting_my_download_privilege),
						"");
				break;
			case R.id.edit_image_view:
				enterEditMode();
				break;
			case R.id.setting_image_view:
				CloudAddSettingActivity.start(this);
				break;
			case R.id.select_all_text_view:
				selectAll(true);
				break;
			case R.id.unselect_all_text_view:
				selectAll(false);
				break;
			case R.id.cancel_text_view:
				exitEditMode();
				break;
		}
	}

	/**
	 * Rows map directly to allTasks positions, and getItemId returns the position, so ids change
	 * whenever the list is rebuilt.
	 */
	public class TaskListAdapter extends BaseAdapter {

		public GetLinkContentRequest.TaskInfo getTask(int position) {
			return allTasks.get(position);
		}

		@Override
		public int getCount() {
			return allTasks.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Row views are inflated once and reused; the ViewHolder kept in the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = View.inflate(CloudAddListActivity.this, R.layout.activity_cloud_add_list_adt_content, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			bindView(position, holder);
			return convertView;
		}

		/**
		 * Hides the divider under the last row of a group. bindView calls this for both groups,
		 * and only the group that contains the item changes the divider.
		 */
		private void updateDivider(List<GetLinkContentRequest.TaskInfo> taskList, GetLinkContentRequest.TaskInfo item, ViewHolder holder)
		{
			if (taskList.contains(item))
			{
				int index = taskList.indexOf(item);
				if (index == taskList.size() - 1)
				{
					holder.divideLine.setVisibility(View.GONE);
				} else
				{
					holder.divideLine.setVisibility(View.VISIBLE);
				}}}

		private void bindView(final int position, ViewHolder holder) {
			final GetLinkContentRequest.TaskInfo taskInfo = allTasks.get(position);
			GetLinkContentRequest.DCDNChannel channel = taskInfo.dcdnChannel;
			// The accelerated speed is shown only for a downloading task whose channel is
			// available with fail code 0; otherwise the normal speed text is shown.
			if (taskInfo.state == 0 && channel != null && channel.available == 1 && channel.failCode == 0) {
				holder.thunderText.setText(FileSizeUtil.formatSize(taskInfo.speed, 2) + "/s");
				holder.thunderText.setVisibility(View.VISIBLE);
				holder.speedText.setVisibility(View.GONE);
			} else {
				holder.thunderText.setVisibility(View.GONE);
				holder.speedText.setVisibility(View.VISIBLE);
			}
			holder.fileNameText.setText(taskInfo.name);

			String size = FileSizeUtil.formatSize(taskInfo.size, 2);
			// Progress is in ten-thousandths: a progress of 2500 gives 0.25, so a 400 MB task
			// shows 100 MB downloaded.
			double percent = 1.0 * taskInfo.progress / 10000;

			// Covers downloading, paused, pausing and starting. Paused rows show the downloading
			// icon and a paused label; the rest show the pause icon with their own label.
			if (taskInfo.state == 0 || taskInfo.state == 9 ||
					taskInfo.state == 10 || taskInfo.state == 111 || taskInfo.state == 112) {	// 下载中、已暂停、暂停中或启动中
				if (taskInfo.state == 9 || taskInfo.state == 10) {
					holder.statusIcon.setImageResource(R.drawable.task_downloading);
					holder.statusLabel.setText(R.string.task_list_item_status_pause);
				} else {
					holder.statusIcon.setImageResource(R.drawable.task_pause);
					if (taskInfo.state == 111) {
						holder.statusLabel.setText(R.string.cadd_pausing);
					} else if (taskInfo.state == 112) {
						holder.statusLabel.setText(R.string.cadd_starting);
					} else {
						holder.statusLabel.setText(R.string.cadd_list_item_downloading);
					}
				}
				holder.statusLabel.setTextColor(getResources().getColor(R.color.color_gray_text));
				String speed = FileSizeUtil.formatSize(taskInfo.speed, 2);
				double downSize = percent * taskInfo.size;
				holder.downloadedText.setText(FileSizeUtil.formatSize((long) downSize, 2) + "/" + size);
				holder.speedText.setText(speed + "/s");
				holder.progressCircle.setCricleColor(getResources().getColor(R.color.task_circle));
				// The fraction is scaled to the circle's maximum, and a negative result is clamped
				// to 0.
				int progress = (int) (percent * holder.progressCircle.getMax());
				holder.progressCircle.setProgress(progress < 0 ? 0 : progress);
			} else if (taskInfo.state == 8) {	// 等待中
				holder.statusIcon.setImageResource(R.drawable.task_waiting);
				holder.statusLabel.setText(R.string.task_list_item_status_waiting);
				holder.statusLabel.setTextColor(getResources().getColor(R.color.color_gray_text));
				holder.downloadedText.setText(size);
				holder.speedText.setText("");
				holder.progressCircle.setCricleColor(getResources().getColor(R.color.task_circle));
				holder.progressCircle.setProgress(0);
			} else if (taskInfo.state == 11) {	// 下载完成
				if (taskInfo.type == 2) {
					holder.statusIcon.setImageResource(R.drawable.remote_download_bt_ic);
				} else {
					int imageId = FileTypeUtil2.getFileIcon(taskInfo.name, false);
					holder.statusIcon.setImageResource(imageId);
				}

				// completeTime is in seconds and is multiplied by 1000L to get milliseconds before
				// being formatted as month/day hour:minute in the device's time zone.
				String completedTime = new SimpleDateFormat("MM/dd HH:mm").format(new Date(taskInfo.completeTime * 1000L));
				holder.statusLabel.setText(completedTime);
				holder.statusLabel.setTextColor(getResources().getColor(R.color.color_gray_text));
				holder.downloadedText.setText(size);
				holder.speedText.setText("");
			} else { // 失败
				holder.statusIcon.setImageResource(R.drawable.task_fail);
				holder.statusLabel.setText(ErrorMessageManager.getInstance().getMessage(taskInfo.failCode));
				holder.statusLabel.setTextColor(getResources().getColor(R.color.deepcolor));

				double downSize = percent * taskInfo.size;
				holder.downloadedText.setText(FileSizeUtil.formatSize((long) downSize, 2) + "/" + size);
				holder.speedText.setText("");
				holder.progressCircle.setCricleColor(getResources().getColor(R.color.transit_progress_bar_default));
				holder.progressCircle.setProgress(0);
			}

			XLLog.trace(TAG, "setItemData position : " + position + " , taskFile.name : " + taskInfo.name + " , taskFile.exist : " + taskInfo.exist);
			// A completed task whose file no longer exists is dimmed to 40% opacity and labelled
			// invalid; its click handler shows a toast instead of opening it.
			holder.statusIcon.setAlpha(taskInfo.state == 11 && taskInfo.exist == 0 ? 0.4f : 1f);
			if (taskInfo.state == 11 && taskInfo.exist == 0) {
				holder.statusLabel.setText(R.string.task_list_item_status_invalid);
				holder.statusLabel.setTextColor(getResources().getColor(R.color.color_gray_text));
				holder.fileNameText.setTextColor(getResources().getColor(R.color.color_gray_text));
			} else {
				holder.fileNameText.setTextColor(getResources().getColor(R.color.color_black));
			}

			ViewGroup.LayoutParams imageParams = holder.statusIcon.getLayoutParams();
			// Completed rows hide the progress circle and give the icon a different square size
			// from unfinished rows.
			if (taskInfo.state == 11) {
				holder.progressCircle.setVisibility(View.GONE);
				imageParams.width = getResources().getDimensionPixelSize(R.dimen.task_download_progress);
			} else {
				imageParams.width = getResources().getDimensionPixelSize(R.dimen.task_download_image);
				holder.progressCircle.setVisibility(View.VISIBLE);
			}
			imageParams.height = imageParams.width;
			holder.statusIcon.setLayoutParams(imageParams);

			updateDivider(downloadingTasks, taskInfo, holder);
			updateDivider(doneTasks, taskInfo, holder);

			if (taskInfo != null) {
				if (taskInfo.isTitle) {
					holder.loadMoreLayout.setVisibility(View.GONE);
					holder.titleLayout.setVisibility(View.VISIBLE);	// 组标题
					holder.contentLayout.setVisibility(View.GONE); //组内容

					// The downloading title carries the start-all or pause-all toggle, labelled
					// from downloadingCount. The done title hides that button. Each title shows
					// the server's total, not the number of rows loaded.
					if (taskInfo == downloadingTitle || taskInfo == doneTitle) {
						if (taskInfo == downloadingTitle) {
							if (downloadingTasks.size() <= 0) {
								holder.titleLayout.setVisibility(View.GONE);
							} else {
								holder.titleLayout.setVisibility(View.VISIBLE);
							}

							holder.contentLayout.setVisibility(View.GONE);
							holder.statusText.setVisibility(View.VISIBLE);
							holder.statusText.setOnClickListener(new GroupToggleClickListener());

							holder.titleText.setText(getString(R.string.cadd_task_count, downloadingTotal));

							if (downloadingCount > 0) {
								holder.statusText.setText(getString(R.string.tv_task_group_title_pause_all_btn));
							} else {
								holder.statusText.setText(getString(R.string.tv_task_group_title_start_all_btn));
							}
						} else {
							if (doneTasks.size() <= 0) {
								holder.titleLayout.setVisibility(View.GONE);
							} else {
								holder.titleLayout.setVisibility(View.VISIBLE);
							}
							holder.contentLayout.setVisibility(View.GONE);
							holder.statusText.setVisibility(View.GONE);
							holder.titleText.setText(getString(R.string.tv_task_group_title_done, doneTotal));
						}
					}
				} else {
					holder.titleLayout.setVisibility(View.GONE);
					holder.contentLayout.setVisibility(View.VISIBLE);

					holder.titleLayout.setEnabled(false);

					// 下载中的加载更多
					if ((downloadingTasks.size() > 0) && (taskInfo == downloadingTasks.get(downloadingTasks.size() - 1))) {
						holder.loadMoreLayout.setVisibility(View.VISIBLE);
					} else {
						holder.loadMoreLayout.setVisibility(View.GONE);
					}

					if (taskInfo.state == 11) {

						// 已下载的加载更多
						if (doneTasks.size() > 0 &&
								(taskInfo == doneTasks.get(doneTasks.size() - 1))
								&& doneTasks.size() < doneTotal
								&& (doneTotal > (Math.ceil(doneTasks.size() * 1.0f / pageSize) * pageSize))) {
							holder.loadMoreLayout.setVisibility(View.VISIBLE);
							holder.loadMoreLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadDonePage(false, true);
								}
							});
							if (loadingDone) {
								holder.loadMoreProgress.setVisibility(View.VISIBLE);
								holder.loadMoreIcon.setVisibility(View.GONE);
								holder.loadMoreText.setVisibility(View.GONE);
							} else {
								holder.loadMoreProgress.setVisibility(View.GONE);
								holder.loadMoreIcon.setVisibility(View.VISIBLE);
								holder.loadMoreText.setVisibility(View.VISIBLE);
							}
							if (editMode) {
								holder.loadMoreLayout.setVisibility(View.GONE);
							}
						} else {
							holder.loadMoreLayout.setVisibility(View.GONE);
						}
					} else {


						// Same rule for the unfinished group, except that the last row is matched
						// by id rather than by identity.
						if ((downloadingTasks.size() > 0)
								&& !TextUtils.isEmpty(taskInfo.id)
								&& ((taskInfo.id).equals(downloadingTasks.get(downloadingTasks.size() - 1).id))
								&& downloadingTasks.size() < downloadingTotal
								&& (downloadingTotal > (Math.ceil(downloadingTasks.size() * 1.0f / pageSize) * pageSize))) {
							holder.loadMoreLayout.setVisibility(View.VISIBLE);
							holder.loadMoreLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadDownloadingPage(false, true);
								}
							});
							if (loadingDownloading) {
								holder.loadMoreProgress.setVisibility(View.VISIBLE);
								holder.loadMoreIcon.setVisibility(View.GONE);
								holder.loadMoreText.setVisibility(View.GONE);
							} else {
								holder.loadMoreProgress.setVisibility(View.GONE);
								holder.loadMoreIcon.setVisibility(View.VISIBLE);
								holder.loadMoreText.setVisibility(View.VISIBLE);
							}
							if (editMode) {
								holder.loadMoreLayout.setVisibility(View.GONE);
							}
						} else {
							holder.loadMoreLayout.setVisibility(View.GONE);
						}
					}

					// In edit mode the checkbox mirrors selectedPositions for this position, and
					// the status button and more button are turned off.
					if (editMode) {	// 编辑模式下
						holder.statusLayout.setEnabled(false);
						holder.moreButton.setVisibility(View.GONE);			// 更多按钮
						holder.selectCheckBox.setVisibility(View.VISIBLE);	// 选中框框
						holder.selectCheckBox.setChecked(selectedPositions.contains(position));
						holder.statusText.setVisibility(View.GONE);
					} else {	// 非编辑模式
						holder.statusLayout.setEnabled(true);
						// Downloading or waiting tasks are paused, and paused or state-12 tasks
						// are resumed. The row is updated at once to pausing (111) or starting
						// (112), and downloadingCount is adjusted. The accelerated speed is
						// cleared, and a refresh two seconds later brings in the device's actual
						// state.
						holder.statusLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (taskInfo.state == 0 || taskInfo.state == 8) {
									pauseTask(taskInfo);					// 暂停
									taskInfo.state = 111;

									--downloadingCount;
								} else if (taskInfo.state == 9 || taskInfo.state == 10 || taskInfo.state == 12) {
									resumeTask(taskInfo);					// 开始
									taskInfo.state = 112;

									++downloadingCount;
								}
								taskInfo.dcdnChannel = null;
								// No re-sort, so the tapped row stays where it is until the next
								// poll.
								rebuildTaskList(false);
								notifyDataSetChanged();

								scheduleRefresh(true);
							}
						});
						holder.selectCheckBox.setVisibility(View.GONE);
						holder.moreButton.setVisibility(View.VISIBLE);		// 更多按钮
						holder.moreButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteTask(taskInfo);
							}
						});
					}
				}
			} else {
				holder.loadMoreLayout.setVisibility(View.GONE);
				holder.titleLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);
			}

		}

		/**
		 * Caches the row's child views. One layout holds the title, content and load-more
		 * sections, and bindView switches their visibility.
		 */
		class ViewHolder {
			View titleLayout;	// 标题组
			View contentLayout;	// 内容组
			View statusLayout;
			TextView titleText;
			TextView statusText;	// 开始所有任务(全部开始/全部暂停)
			RoundProgressBar progressCircle;
			CheckBox selectCheckBox;	// 任务选项
			ImageView statusIcon;	// 任务状态图标

			TextView fileNameText;	// 文件名
			TextView statusLabel;	// 状态标签（成功才显示时间）

			TextView speedText;	// 下载速度
			TextView downloadedText;// 已下载大小和文件大小
			TextView thunderText;	// 加速速度

			ImageView moreButton;
			ImageView divideLine;	// 分割线

			// 加载更多
			RelativeLayout loadMoreLayout;
			ProgressBar loadMoreProgress;
			ImageView loadMoreIcon;
			TextView loadMoreText;

			ViewHolder(View view) {
				titleLayout = view.findViewById(R.id.layout_title);
				contentLayout = view.findViewById(R.id.layout_content);
				statusLayout = view.findViewById(R.id.layout_status);

				titleText = (TextView) view.findViewById(R.id.text_title);
				statusText = (TextView) view.findViewById(R.id.text_status);

				progressCircle = (RoundProgressBar) view.findViewById(R.id.circle_progress);
				selectCheckBox = (CheckBox) view.findViewById(R.id.cb_select_file);

				statusIcon = (ImageView) view.findViewById(R.id.iv_status);

				fileNameText = (TextView) view.findViewById(R.id.tv_file_name);
				statusLabel = (TextView) view.findViewById(R.id.tv_status);

				speedText = (TextView) view.findViewById(R.id.tv_speed);
				downloadedText = (TextView) view.findViewById(R.id.tv_downloaded);
				thunderText = (TextView) view.findViewById(R.id.tv_thunder);

				moreButton = (ImageView) view.findViewById(R.id.ibtn_more);
				divideLine = (ImageView) view.findViewById(R.id.view_divide_line);

				loadMoreLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_add_click_load_more);
				loadMoreProgress = (ProgressBar) view.findViewById(R.id.cloud_add_loading_more);
				loadMoreIcon = (ImageView) view.findViewById(R.id.cloud_add_load_more_iv);
				loadMoreText = (TextView) view.findViewById(R.id.cloud_add_load_more_tv);
			}
		}

		/**
		 * Decides the action by comparing the button's current text with the two string resources.
		 * Start-all resumes every unfinished task and sets the count to the group size; pause-all
		 * does the reverse and sets the count to 0.
		 */
		private class GroupToggleClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (v instanceof TextView) {
					TextView textView = (TextView) v;
					if (textView.getText().toString().equals(getString(R.string.tv_task_group_title_start_all_btn))) {
						textView.setText(R.string.tv_task_group_title_pause_all_btn);
						resumeTasks(downloadingTasks);
						for (GetLinkContentRequest.TaskInfo taskInfo : downloadingTasks) {
							taskInfo.state = 112;
							taskInfo.dcdnChannel = null;
						}
						downloadingCount = downloadingTasks.size();
					} else if (textView.getText().toString().equals(getString(R.string.tv_task_group_title_pause_all_btn))) {
						textView.setText(R.string.tv_task_group_title_start_all_btn);
						pauseTasks(downloadingTasks);
						for (GetLinkContentRequest.TaskInfo taskInfo : downloadingTasks) {
							taskInfo.state = 111; // 暂停中
							taskInfo.dcdnChannel = null;
						}
						downloadingCount = 0;
					}
					rebuildTaskList(false);
					notifyDataSetChanged();

					scheduleRefresh(true);
				}
			}
		}
	}

	/**
	 * 取消请求，并刷新视图, 延迟时为2s以后刷新
     */
	private void scheduleRefresh(boolean delay)
	{
		// Always cancels pending polls and requests first, so only the scheduled reload runs. With
		// delay it reloads after two seconds; otherwise it reloads at once.
		cancelRequests();

		if (delay)
		{
			handler.sendEmptyMessageDelayed(msgRefreshAll, refreshDelayMs);
		} else
		{
			handler.sendEmptyMessage(msgRefreshAll);
		}
	}
	/**
	 * A floating count bar shown during edit mode. Tapping it opens the file menu for the selected
	 * tasks.
	 */
	private class BottomSelectDialog extends BaseDialog implements View.OnClickListener {

		private TextView countView;

		public BottomSelectDialog(BaseActivity context) {
			super(context, R.style.BottomShowDialog);
			initView();
		}

		private void initView() {
			setContentView(R.layout.dialog_bottom_float);
			// It cannot be cancelled by the user; only code dismisses it, which then ends edit
			// mode through the listener set in enterEditMode.
			setCancelable(false);
			setCanceledOnTouchOutside(false);

			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// FLAG_NOT_FOCUSABLE also lets touches outside the bar reach the activity, so the list
			// stays selectable while the bar is shown.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			window.setAttributes(params);

			findViewById(R.id.root_layout).setOnClickListener(this);
			countView = (TextView) findViewById(R.id.text_num);
		}

		public void updateCount(int count) {
			// The count view is disabled while nothing is selected.
			countView.setEnabled(count > 0);
			countView.setText(getContext().getString(R.string.bottom_text_num, count));
		}

		@Override
		public void onClick(View v) {
			List<GetLinkContentRequest.TaskInfo> selectedList = new ArrayList<>();

			// Positions outside the current allTasks range are skipped, in case the list shrank
			// after they were selected.
			for (Integer position : selectedPositions) {
				if (position >= 0 && position < allTasks.size()) {
					GetLinkContentRequest.TaskInfo mTaskFile = allTasks.get(position);
					selectedList.add(mTaskFile);
				}
			}

			if (selectedList != null && selectedList.size() > 0) {

				// 显示文件菜单
				showFileMenu(selectedList);

				// When the file menu closes for any reason, this bar is dismissed too, and its
				// dismiss listener then leaves edit mode.
				fileHandleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (BottomSelectDialog.this.isShowing())
						{
							BottomSelectDialog.this.dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * Static, and holds only a weak reference, so a message arriving after the activity is gone is
	 * dropped.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<CloudAddListActivity> activityRef;

		private ActivityHandler(CloudAddListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			CloudAddListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
				case msgRefreshDownloading:	// 获取下载列表
					activity.loadDownloadingPage(true, false);
					break;

				case msgRefreshDone:			// 获取已下载列表
					activity.loadDonePage(true, false);
					break;

				// Reloads both groups. Each load then reschedules its own group's poll.
				case msgRefreshAll:									// 获取所有列表
					activity.loadDownloadingPage(true, false);
					activity.loadDonePage(true, false);
					break;

				case msgShowTip:							// 显示小Tips
					activity.showAccelerateTip();
					break;

				case msgCheckReady:		// 检查数据获取情况
					// Returns until both first loads have reported. The first time both have, it
					// builds the list, hides the loading indicator and starts per-group polling at
					// once.
					synchronized (this) {
						if (!activity.downloadingLoaded || !activity.doneLoaded) {
							return;
						}

						activity.rebuildTaskList(true);
						activity.refreshAdapter();
						activity.hideLoading();
						sendEmptyMessage(msgRefreshDownloading);
                        sendEmptyMessage(msgRefreshDone);
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops polling and list requests, clears the cached lists, drops a pending tip and stops
		// the accelerate animation.
		cancelRequests();

		OkGo.getInstance().cancelTag(GetLinkContentRequest.TAG);
		OkGo.getInstance().cancelTag("tag_get_list");
		taskMap.clear();

		downloadingTasks.clear();
		doneTasks.clear();
		allTasks.clear();

		if (handler.hasMessages(msgShowTip)) {
			handler.removeMessages(msgShowTip);
		}

		if (speedAnimation != null && speedAnimation.isRunning())
		{
			speedAnimation.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The report status can change in reportAccelerate, so the icon's visibility is re-checked
		// each time the screen returns.
		updateAccelerateIcon();
	}
}
