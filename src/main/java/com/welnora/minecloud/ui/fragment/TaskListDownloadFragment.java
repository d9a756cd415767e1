/*
 * Shows the current user's download tasks for the current device as a two-section list, with
 * unfinished tasks above finished ones, and lets the user pause, resume, open, select and delete
 * them. refreshTaskList rebuilds downloadingTasks, finishedTasks and displayedTasks from
 * DownloadFileManager, and it runs again on every download, login, logout and user-info event that
 * EventBus delivers. The adapter reads those lists directly, so they must be rebuilt before
 * notifyDataSetChanged. Selection is held as indices into displayedTasks. updateSelection turns
 * those indices into selectedTasks and reports them to transmitListener, whose bottom-bar actions
 * come back through the override callbacks.
 */
package com.welnora.minecloud.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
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

import com.lzy.okserver.download.DownloadInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadData;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStateEvent;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.activity.LocalImageViewerActivity;
import com.welnora.minecloud.ui.activity.QRCodeScannerActivity;
import com.welnora.minecloud.ui.activity.TaskListActivity;
import com.welnora.minecloud.ui.dialog.ConfirmDialog3;
import com.welnora.minecloud.ui.dialog.FileOpenHelper;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.ui.view.RoundProgressBar;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.TimeFormatUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.selectFile.ApkIconLoader;
import com.welnora.minecloud.util.transmitList.TransitOnScrollListener;
import com.welnora.minecloud.util.FileSizeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * selectedPositions and selectedTasks are created only in onCreate, so the selection and dialog
 * methods assume onCreate has already run.
 */
public class TaskListDownloadFragment extends TransmitBaseFragment {
	private static final String TAG = TaskListDownloadFragment.class.getSimpleName();
	private static final int SORT_BY_CREATE = 0;
	private static final int SORT_BY_COMPLETE = 1;
	TransitOnScrollListener scrollListener = new TransitOnScrollListener(ImageLoader.getInstance(), true, true);
	private TaskListActivity activity;
	private ListView listView;
	private BaseAdapter adapter;
	private boolean selectMode;
	/**
	 * Holds row indices into displayedTasks, not task keys, so each index means a row of the list
	 * as refreshTaskList last built it.
	 */
	private Set<Integer> selectedPositions;
	/**
	 * Rebuilt from selectedPositions in updateSelection. The delete and clear dialogs and the bulk
	 * pause and resume callbacks all act on this list.
	 */
	private List<DownloadInfo> selectedTasks;
	/**
	 * Only refreshTaskList fills this list and finishedTasks. Matching tasks in state 4 go to
	 * finishedTasks and every other matching task goes here.
	 */
	private List<DownloadInfo> downloadingTasks = new ArrayList<DownloadInfo>();
	private List<DownloadInfo> finishedTasks = new ArrayList<DownloadInfo>();
	/**
	 * Unfinished tasks are sorted oldest-created first and finished tasks most recently completed
	 * first, as worked through in SortComparator.compareTasks.
	 */
	private Comparator<? super DownloadInfo> downloadingComparator = new SortComparator(SORT_BY_CREATE);
	private Comparator<? super DownloadInfo> finishedComparator = new SortComparator(SORT_BY_COMPLETE);
	/**
	 * Backing list of the adapter: downloadingTasks followed by finishedTasks. Finished rows
	 * therefore start at index downloadingTasks.size(), which the section headers depend on.
	 */
	private List<DownloadInfo> displayedTasks = new ArrayList<DownloadInfo>();
	private ConfirmDialog3 deleteDialog;
	private LinearLayout errorInfoLayout;
	private TextView errorTipView;
	private TextView errorActionView;
	private TextView secondErrorActionView;
	private ConfirmDialog3 clearDialog;
	/**
	 * Set by onSelectionModeChanged. While it is false, updateBottomBar sends nothing to
	 * transmitListener.
	 */
	private boolean userVisible;
	/**
	 * Set when a row's single-select area starts a one-item selection outside select mode. It is
	 * passed on to transmitListener and reset by onEditModeExit.
	 */
	private boolean manualSelect;


	/**
	 * 弹出，删除任务弹出
	 *
	 */
	private void showDeleteDialog(final int type, final List<DownloadInfo> tasks) {
		// The dialog is built once and reused. Each call installs a new confirm listener so the
		// listener captures this call's type and tasks.
		if (deleteDialog == null)
			deleteDialog = new ConfirmDialog3(activity, 0);
		// The count in the message comes from selectedTasks, not from the tasks argument.
		deleteDialog.setMessage(String.format(getString(R.string.task_list_del_dialog_confirm_tips), selectedTasks.size()));
		// The box is reset to unchecked on every show and read only when the user confirms, and
		// its state becomes the delete-file flag of each deleteTask call.
		deleteDialog.checkBox.setChecked(false);
		deleteDialog.confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ifDeleteFile = deleteDialog.checkBox.isChecked();
				// Type 0 deletes every task in finishedTasks whatever the argument. Type 1 deletes
				// the given tasks and then leaves select mode. Type 2 only deletes the given
				// tasks. Any other value deletes nothing but still dismisses the dialog.
				switch (type) {
					case 0:
						for (DownloadInfo downloadInfo : finishedTasks) {
							DownloadFileManager.getInstance().deleteTask(downloadInfo.getTaskKey(), ifDeleteFile);
						}
						break;
					case 1:
						for (DownloadInfo downloadInfo : tasks) {
							DownloadFileManager.getInstance().deleteTask(downloadInfo.getTaskKey(), ifDeleteFile);
						}
						exitEditMode();
						break;
					case 2:
						for (DownloadInfo downloadInfo : tasks) {
							DownloadFileManager.getInstance().deleteTask(downloadInfo.getTaskKey(), ifDeleteFile);
						}
						break;
				}

				deleteDialog.dismiss();
				activity.setBottomTipVisible(false);
			}
		});
		deleteDialog.show();
	}

	/**
	 * Dispatches on the type that FileTypeUtil2 reports for the local file name. If the file is
	 * gone from the device, only a toast is shown.
	 */
	private void openDownloadedFile(DownloadInfo task) {
		File file = new File(task.getTargetPath());
		if (file.exists()) {
			int fileType = FileTypeUtil2.getFileType(file.getName());
			// video
			if (fileType == 2) {
				// If the cast throws, the error is printed and the player gets a null DiskFile. If
				// the data is null, it gets a DiskFile that was created but not filled. In both
				// cases the local file is still passed.
				DiskFile diskFile = null;
				try {
					DownloadData downloadData = (DownloadData) task.getData();
					diskFile = new DiskFile();
					diskFile.setPath(downloadData.getPath());
					diskFile.setSize(downloadData.getSize());
					diskFile.setDeviceId(downloadData.getDeviceId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				VideoHistoryManager.play(activity, diskFile, file);


			} else if (fileType == 5) {
				// image
				LocalImageViewerActivity.start(activity, file.getAbsolutePath());
			} else {
				// Any other type opens through OpenFileActivity with the device path, completion
				// time and size. If reading the task data throws, the local file goes to
				// FileOpenHelper instead.
				try {
					DownloadData downloadData = (DownloadData) task.getData();
					OpenFileActivity.startFromPath(activity, downloadData.getPath(),
							downloadData.getCompleteTime(), downloadData.getSize());
				} catch (Exception e) {
					e.printStackTrace();
					FileOpenHelper.openFile(activity, file);
				}
			}
		} else {
			ToastUtil2.showToast(R.string.open_phone_file_fail_no_exist);
		}
	}

	/**
	 * 清空已下载任务弹出
	 *
	 */
	private void showClearDialog(final List<DownloadInfo> tasks) {
		// Like showDeleteDialog, the dialog is reused and its listener is replaced on each call.
		// Confirming always passes true, so the downloaded files are deleted along with the tasks.
		if (clearDialog == null)
			clearDialog = new ConfirmDialog3(activity, 7);
		clearDialog.setMessage(String.format(getString(R.string.task_list_clear_dialog_confirm_tips), selectedTasks.size()));
		clearDialog.confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (DownloadInfo downloadInfo : tasks) {
					DownloadFileManager.getInstance().deleteTask(downloadInfo.getTaskKey(), true);
				}
				clearDialog.dismiss();
				activity.setBottomTipVisible(false);
			}
		});
		clearDialog.show();
	}

	/**
	 * Maps a task state to a sort rank: state 2 first at 10, then 1, 3, 5 and 4 at 11 to 14, and
	 * any other state last at 99. Only SortComparator's mode 2 reads it.
	 */
	private int getStateOrder(DownloadInfo taskInfo) {
		int state = taskInfo.getState();
		int order;
		switch (state) {
			case 4:
				order = 14;
				break;
			case 2:
				order = 10;
				break;
			case 1:
				order = 11;
				break;
			case 3:
				order = 12;
				break;
			case 5:
				order = 13;
				break;
			default:
				order = 99;
				break;
		}
		return order;
	}

	/**
	 * The arguments bundle is empty because the fragment takes no parameters.
	 */
	public static TaskListDownloadFragment newInstance() {
		Bundle bundle = new Bundle();
		TaskListDownloadFragment fragment = new TaskListDownloadFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Forwards only while this page is the visible one, so a hidden page does not change the
	 * bottom bar.
	 */
	private void updateBottomBar(boolean showEdit) {
		if (userVisible)
			transmitListener.onSelectModeChanged(showEdit, selectMode);
	}

	/**
	 * Returns early until onCreateView has bound listView. This matters because EventBus
	 * registration in onCreate lets events arrive before the view exists.
	 */
	private void refreshTaskList() {
		if (listView == null)
			return;

		final UserInfo user = UserManager.getInstance().getUserInfo();
		final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

		// Checks three cases in order: no login, no current device, then the task list. Each error
		// case hides the list and reuses the same error text and action views with different
		// content.
		if (user == null || !UserManager.getInstance().isLoggedIn()) {
			listView.setVisibility(View.GONE);
			errorInfoLayout.setVisibility(View.VISIBLE);
			errorActionView.setVisibility(View.VISIBLE);
			secondErrorActionView.setVisibility(View.GONE);
			errorTipView.setText(R.string.more_feature_transit_no_login);
			errorActionView.setText(R.string.more_feature_action_goto_login);
			errorActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginAuthCodeActivity.start(activity);
				}
			});
			updateBottomBar(false);
		} else if (device == null) {
			listView.setVisibility(View.GONE);
			errorInfoLayout.setVisibility(View.VISIBLE);
			errorActionView.setVisibility(View.VISIBLE);
			secondErrorActionView.setVisibility(View.GONE);
			errorTipView.setText(R.string.more_feature_transit_no_device);
			secondErrorActionView.setText(R.string.more_feature_transit_error_tip_scancode);
			errorActionView.setText(R.string.more_feature_action_goto_get_device);
			errorActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QRCodeScannerActivity.launch(getActivity(), 1);
				}
			});

			secondErrorActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QRCodeScannerActivity.launch(getActivity(), 1);
				}
			});
			updateBottomBar(false);
		} else {
			listView.setVisibility(View.VISIBLE);
			errorInfoLayout.setVisibility(View.GONE);
			// The bottom bar is enabled here and turned off again below if no task matches.
			updateBottomBar(true);
			List<DownloadInfo> tasks = DownloadFileManager.getInstance().getAllTasks();
			// All three lists are cleared even when getAllTasks returns null, so the list empties
			// rather than keeping stale rows.
			downloadingTasks.clear();
			finishedTasks.clear();
			displayedTasks.clear();
			if (tasks != null) {
				for (DownloadInfo d : tasks) {
					if (d == null)
						continue;

					// Skipping tasks whose data is not a DownloadData is also what lets
					// SortComparator cast the data without checking it.
					if (!(d.getData() instanceof DownloadData)) {
						continue;
					}
					DownloadData downloadData = (DownloadData) d.getData();
					// A task is kept only if both its device id and its user id match the current
					// device and user. Tasks recorded for another account or another device stay
					// hidden.
					if (downloadData != null && TextUtils.equals(device.getDeviceId(), downloadData.getDeviceId())
							&& TextUtils.equals(user.userId, downloadData.getUserId())) {
						// state 4: finished
						if (d.getState() == 4) {
							finishedTasks.add(d);
						} else {
							downloadingTasks.add(d);
						}
					}
				}

				// Each section is sorted on its own and then concatenated, so no finished task can
				// sort in among the unfinished ones.
				Collections.sort(downloadingTasks, downloadingComparator);
				Collections.sort(finishedTasks, finishedComparator);

				displayedTasks.addAll(downloadingTasks);
				displayedTasks.addAll(finishedTasks);

			}
			adapter.notifyDataSetChanged();
			// An empty result shows the no-task message with both action views hidden, and it
			// disables the bottom bar that was enabled above.
			if (displayedTasks.isEmpty()) {
				listView.setVisibility(View.GONE);
				errorInfoLayout.setVisibility(View.VISIBLE);
				errorActionView.setVisibility(View.GONE);
				secondErrorActionView.setVisibility(View.GONE);
				errorTipView.setText(getActivity().getResources().getText(R.string.more_feature_transit_no_task_download));
				updateBottomBar(false);
			}
		}
	}

	/**
	 * Calls setAdapter on listView, so it must run after onCreateView. onActivityCreated calls it
	 * before the first refreshTaskList.
	 */
	private void initAdapter() {
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return displayedTasks.size();
			}

			@Override
			public Object getItem(int position) {
				return displayedTasks.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Row ids are just positions, so they change whenever the list is rebuilt.
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// Finished and unfinished rows inflate different layouts, so the list keeps a
				// separate recycling pool for each.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// The type follows the task's current state. This matches the split
				// refreshTaskList makes on the same state 4 test.
				DownloadInfo item = displayedTasks.get(position);
				// finished tasks use the second view type
				return item.getState() == 4 ? 1 : 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				int type = getItemViewType(position);
				switch (type) {
					case 0: {
						View unfinishedTaskItemView = null;
						UnfinishedHolder holder = null;
						// A recycled view is reused only when its tag holds the matching holder
						// type. Otherwise a fresh row is inflated and tagged.
						if (convertView != null) {
							Object tag = convertView.getTag();
							if (tag instanceof UnfinishedHolder) {
								unfinishedTaskItemView = convertView;
								holder = (UnfinishedHolder) tag;
							}
						}
						if (holder == null) {
							unfinishedTaskItemView = LayoutInflater.from(activity).inflate(R.layout.item_transit_unfinished, parent, false);
							holder = new UnfinishedHolder();
							holder.nameView = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_name);
							holder.sizeView = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_size);
							holder.operateImage = (ImageView) unfinishedTaskItemView.findViewById(R.id.iv_operate);
							holder.operateProgress = (RoundProgressBar) unfinishedTaskItemView.findViewById(R.id.iv_operate_progress);
							holder.checkboxLayout = (LinearLayout) unfinishedTaskItemView.findViewById(R.id.ll_checkbox);
							holder.selectCheckBox = (CheckBox) unfinishedTaskItemView.findViewById(R.id.select_checkbox);
							holder.statusView = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_status);
							holder.speedView = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_speed);
							holder.groupLayout = (RelativeLayout) unfinishedTaskItemView.findViewById(R.id.rl_transit_task_group);
							holder.groupTitleView = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_group_title);
							holder.groupButton = (TextView) unfinishedTaskItemView.findViewById(R.id.tv_task_group_btn);
							holder.singleSelectLayout = (RelativeLayout) unfinishedTaskItemView.findViewById(R.id.rl_task_item_single_select);
							unfinishedTaskItemView.setTag(holder);
						}

						// Clears any listener left from an earlier bind so the header area of a
						// recycled row does nothing when tapped.
						holder.groupLayout.setOnClickListener(null);
						// Only the first row carries the unfinished header, titled with the
						// unfinished count. For example, with 3 unfinished tasks it reads as a
						// group of 3 on row 0.
						if (position == 0 && downloadingTasks.size() > 0) {
							holder.groupLayout.setVisibility(View.VISIBLE);
							holder.groupTitleView.setText(String.format(getString(R.string.tv_task_group_title_downloading), downloadingTasks.size()));
							holder.groupButton.setVisibility(View.VISIBLE);
							final TextView groupButtonText = holder.groupButton;
							groupButtonText.setText(activity.getResources().getString(R.string.tv_task_group_title_start_all_btn));
							// The label starts as start-all and switches to pause-all as soon as
							// any unfinished task is in state 2.
							for (DownloadInfo downloadInfo : downloadingTasks) {
								if (downloadInfo.getState() == 2) {
									groupButtonText.setText(activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
									break;
								}
							}
							holder.groupButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The button's current label decides the action. Pause-all
									// pauses at once. Start-all waits for NetChangeReceiver's
									// network check to accept before starting everything and
									// changing the label.
									if (activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn).equals(groupButtonText.getText().toString())) {
										DownloadFileManager.getInstance().pauseAll();
										groupButtonText.setText(activity.getResources().getString(R.string.tv_task_group_title_start_all_btn));
									} else {
										NetChangeReceiver.runWithNetworkCheck(new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												DownloadFileManager.getInstance().startAll();
												groupButtonText.setText(activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
											}
										});
									}
								}
							});
						} else {
							holder.groupLayout.setVisibility(View.GONE);
						}

						// getItem returns the same displayedTasks element that getItemViewType
						// checked, so the cast always holds.
						final DownloadInfo task = (DownloadInfo) getItem(position);

						if (!TextUtils.isEmpty(task.getFileName())) {
							holder.nameView.setText(task.getFileName());
						}
						long totalLength = task.getTotalLength();
						// A negative total is clamped to zero for the size text and for the
						// progress math below.
						if (totalLength < 0) {
							totalLength = 0;
						}
						String cur = FileSizeUtil.format(task.getDownloadLength());
						String total = FileSizeUtil.format(totalLength);
						holder.sizeView.setText(String.format(getString(R.string.tv_task_progress_cur_and_total), cur, total));
						String statusText = "";
						holder.speedView.setVisibility(View.GONE);
						// State 1 shows waiting, state 2 shows downloading plus a per-second
						// speed, state 3 shows paused, and state 5 shows the DownloadStatusHelper
						// message for the task's error code. Any other state leaves the status
						// blank.
						switch (task.getState()) {
							case 1:
								statusText = activity.getResources().getString(R.string.task_list_item_status_waiting);
								break;
							case 2:
								String speed = FileSizeUtil.format(task.getNetworkSpeed());
								speed += "/s";
								holder.speedView.setVisibility(View.VISIBLE);
								holder.speedView.setText(speed);
								statusText = activity.getResources().getString(R.string.task_list_item_status_downloading);

								break;
							case 3:
								statusText = activity.getResources().getString(R.string.task_list_item_status_pause);
								break;
							case 5:
								int errorCode = DownloadStatusHelper.getErrorCode(task);
								String errorMessage = DownloadStatusHelper.getErrorMessage(errorCode);
								statusText = errorMessage;
								break;
							default:

								break;
						}

						holder.statusView.setText(statusText);
						// Percentage worked in float, so downloaded times 100 cannot overflow. For
						// example, 50 of 200 bytes gives 50 * 100 / 200 = 25. It is 0 when the
						// total is 0.
						int progress = totalLength > 0 ? (int) (Float.valueOf(task.getDownloadLength()) * 100 / totalLength) : 0;
						// In select mode the row shows only a checkbox that mirrors
						// selectedPositions, and the operate controls are disabled and hidden.
						if (selectMode) {
							holder.groupButton.setVisibility(View.GONE);
							holder.operateImage.setEnabled(false);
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
							holder.operateImage.setEnabled(true);
							holder.operateProgress.setEnabled(true);
							holder.singleSelectLayout.setVisibility(View.VISIBLE);
							holder.checkboxLayout.setVisibility(View.GONE);
							// Tapping this area starts a one-item selection with manualSelect set,
							// but it does not turn on selectMode, so the rows keep their normal
							// controls.
							holder.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (!selectMode) {
										manualSelect = true;
										selectedPositions.clear();
										selectedPositions.add(position);
										updateSelection();
									}
								}
							});
							// States 1 and 2 show a pause icon with the progress ring, and both
							// controls pause the task. State 5 shows a fail icon and any other
							// state a resume icon; both resume only after the network check.
							switch (task.getState()) {
								case 1:
								case 2:
									holder.operateImage.setImageResource(R.drawable.transit_task_pause);
									holder.operateImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											DownloadFileManager.getInstance().pauseTask(task.getTaskKey());
										}
									});
									holder.operateProgress.setVisibility(View.VISIBLE);
									holder.operateProgress.setProgress(progress);
									holder.operateProgress.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											DownloadFileManager.getInstance().pauseTask(task.getTaskKey());
										}
									});

									break;
								case 5:
									holder.operateProgress.setVisibility(View.GONE);
									holder.operateImage.setImageResource(R.drawable.transit_task_fail);
									holder.operateImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											NetChangeReceiver.runWithNetworkCheck(new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DownloadFileManager.getInstance().resumeTask(task.getTaskKey());
												}
											});
										}
									});
									break;
								default:

									holder.operateProgress.setVisibility(View.GONE);
									holder.operateImage.setImageResource(R.drawable.transit_task_resume_download);
									holder.operateImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											NetChangeReceiver.runWithNetworkCheck(new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DownloadFileManager.getInstance().resumeTask(task.getTaskKey());
												}
											});
										}
									});

									break;
							}
						}
						return unfinishedTaskItemView;
					}
					case 1: {
						View finishedTaskItemView = null;
						FinishedHolder holder = null;
						if (convertView != null) {
							Object tag = convertView.getTag();
							if (tag instanceof FinishedHolder) {
								holder = (FinishedHolder) tag;
								finishedTaskItemView = convertView;
							}
						}
						if (holder == null) {
							holder = new FinishedHolder();

							finishedTaskItemView = LayoutInflater.from(activity).inflate(R.layout.item_transit_finished, parent, false);
							holder.nameView = (TextView) finishedTaskItemView.findViewById(R.id.tv_task_name);
							holder.sizeView = (TextView) finishedTaskItemView.findViewById(R.id.tv_task_size);
							holder.fileIcon = (ImageView) finishedTaskItemView.findViewById(R.id.iv_task_type);
							holder.checkboxLayout = (LinearLayout) finishedTaskItemView.findViewById(R.id.ll_checkbox);
							holder.selectCheckBox = (CheckBox) finishedTaskItemView.findViewById(R.id.select_checkbox);
							holder.timeView = (TextView) finishedTaskItemView.findViewById(R.id.tv_task_time);
							holder.groupLayout = (RelativeLayout) finishedTaskItemView.findViewById(R.id.rl_transit_task_group);
							holder.groupTitleView = (TextView) finishedTaskItemView.findViewById(R.id.tv_task_group_title);
							holder.groupButton = (TextView) finishedTaskItemView.findViewById(R.id.tv_task_group_btn);
							holder.singleSelectLayout = (RelativeLayout) finishedTaskItemView.findViewById(R.id.rl_task_item_single_select);
							finishedTaskItemView.setTag(holder);
						}
						holder.groupLayout.setOnClickListener(null);
						// The finished header sits on the first finished row, at index
						// downloadingTasks.size(). For example, with 3 unfinished and 2 finished
						// tasks it is drawn on row 3 with a count of 2.
						if (position == downloadingTasks.size() && finishedTasks.size() > 0) {
							holder.groupLayout.setVisibility(View.VISIBLE);
							holder.groupTitleView.setText(String.format(getString(R.string.tv_task_group_title_done), finishedTasks.size()));
							holder.groupButton.setVisibility(View.GONE);
						} else {
							holder.groupLayout.setVisibility(View.GONE);
						}
						DownloadInfo task = (DownloadInfo) getItem(position);
						// The type is read from the local target path. Type 5 shows the file
						// itself as the thumbnail, and type 2 uses ApkIconLoader with a default
						// picture.
						final int type1 = FileTypeUtil2.getFileType(task.getTargetPath());
						if (type1 == 5) {
							// image
							holder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							ImageLoader2.display("file://" + task.getTargetPath(), holder.fileIcon);
						} else if (type1 == 2) {
							// video
							holder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// Any pending ImageLoader request on this recycled icon is cancelled
							// before another source sets it, so a late image load cannot replace
							// the new icon.
							ImageLoader.getInstance().cancelDisplayTask(holder.fileIcon);
							ApkIconLoader.getInstance().load(task.getTargetPath(), holder.fileIcon, R.drawable.pic_default);
						} else {
							holder.fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							ImageLoader.getInstance().cancelDisplayTask(holder.fileIcon);
							holder.fileIcon.setImageResource(FileTypeUtil2.getIconRes(task.getFileName(), false));
						}

						if (!TextUtils.isEmpty(task.getFileName())) {
							holder.nameView.setText(task.getFileName());
						}
						// The completion time is set only when the task has data.
						DownloadData downloadData = (DownloadData) task.getData();
						if (downloadData != null) {
							holder.timeView.setText(TimeFormatUtil.formatTime(downloadData.getCompleteTime()));
						}
						long totalLength = task.getTotalLength();
						if (totalLength < 0) {
							totalLength = 0;
						}
						String total = FileSizeUtil.format(totalLength);
						holder.sizeView.setText(total);
						// Select-mode handling matches the unfinished rows, except that this
						// layout has no operate controls to disable.
						if (selectMode) {
							holder.singleSelectLayout.setVisibility(View.GONE);
							holder.checkboxLayout.setVisibility(View.VISIBLE);
							if (selectedPositions.contains(position)) {
								holder.selectCheckBox.setChecked(true);
							} else {
								holder.selectCheckBox.setChecked(false);
							}
						} else {
							holder.singleSelectLayout.setVisibility(View.VISIBLE);
							holder.checkboxLayout.setVisibility(View.GONE);
							holder.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (!selectMode) {
										manualSelect = true;
										selectedPositions.clear();
										selectedPositions.add(position);
										updateSelection();
									}
								}
							});
						}
						return finishedTaskItemView;
					}
				}
				// getItemViewType returns only 0 or 1, and both cases return a view.
				return null;
			}

			// Caches the child views of an unfinished row so rebinding skips findViewById. It is
			// stored as the row's tag.
			class UnfinishedHolder {
				TextView nameView;
				TextView sizeView;
				TextView statusView;
				TextView speedView;
				ImageView operateImage;
				RoundProgressBar operateProgress;
				CheckBox selectCheckBox;
				LinearLayout checkboxLayout;
				RelativeLayout groupLayout;
				TextView groupTitleView;
				TextView groupButton;
				RelativeLayout singleSelectLayout;

			}

			// The finished-row counterpart: it has a time and an icon view instead of the status,
			// speed and operate controls.
			class FinishedHolder {
				TextView nameView;
				TextView sizeView;
				TextView timeView;
				ImageView fileIcon;
				CheckBox selectCheckBox;
				LinearLayout checkboxLayout;
				RelativeLayout groupLayout;
				TextView groupTitleView;
				TextView groupButton;
				RelativeLayout singleSelectLayout;
			}

		};

		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		// In select mode a tap toggles the row's index. Otherwise only finished rows react, by
		// opening the downloaded file, and any exception there is only printed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View clickView, int position, long arg3) {
				if (selectMode) {
					if (selectedPositions.contains(position)) {
						selectedPositions.remove(position);
					} else {
						selectedPositions.add(position);
					}
					updateSelection();
				} else {
					XLLog.d(TAG, adapter.getItem(position).toString());
					if (adapter.getItemViewType(position) == 1) {
						try {
							DownloadInfo task = (DownloadInfo) adapter.getItem(position);
							openDownloadedFile(task);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// A long press enters select mode with that row preselected. Returning true consumes the
		// event, so no item click follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				if (!selectMode) {
					enterEditMode(position);
				}
				return true;
			}
		});
	}

	/**
	 * Passing -1 enters select mode with nothing selected, because enterEditMode ignores positions
	 * outside the list.
	 */
	private void startEditMode() {
		enterEditMode(-1);
	}

	/**
	 * Rebuilds selectedTasks from the indices in the set's iteration order, skipping any index
	 * past the end of displayedTasks. It then reports the counts and state flags. It does nothing
	 * before onCreate has created both collections.
	 */
	private void updateSelection() {
		if (selectedPositions == null || selectedTasks == null) {
			return;
		}
		// The adapter is notified first so the checkboxes redraw from selectedPositions, which has
		// already changed.
		adapter.notifyDataSetChanged();
		selectedTasks.clear();
		for (int selPos : selectedPositions) {
			if (selPos < displayedTasks.size()) {
				selectedTasks.add(displayedTasks.get(selPos));
			}
		}
		if (transmitListener != null) {
			transmitListener.onSelectNumChanged(selectMode, manualSelect, selectedTasks.size(), displayedTasks.size(),
					hasPausedSelected(), hasDownloadingSelected(), hasSelectedItems());
		}
	}

	private boolean hasSelection() {
		return selectedTasks != null && selectedTasks.size() != 0;
	}

	/**
	 * True if any selected task is in state 3 or 5, the paused and error states.
	 */
	private boolean hasPausedSelected() {
		if (selectedTasks == null || selectedTasks.isEmpty()) {
			return false;
		}
		for (DownloadInfo downloadInfo : selectedTasks) {
			int state = downloadInfo.getState();
			if (state == 3 || state == 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any selected task is in state 1 or 2, the states the unfinished row shows with a
	 * pause control.
	 */
	private boolean hasDownloadingSelected() {
		if (selectedTasks == null || selectedTasks.isEmpty()) {
			return false;
		}
		for (DownloadInfo downloadInfo : selectedTasks) {
			int state = downloadInfo.getState();
			if (state == 2 || state == 1) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSelectedItems() {
		return selectedTasks != null && !selectedTasks.isEmpty();
	}

	/**
	 * Public entry used by a long press and by the right button. Any earlier selection is
	 * discarded, and a position outside displayedTasks leaves the selection empty.
	 */
	public void enterEditMode(int position) {
		selectMode = true;
		selectedPositions.clear();
		if (position >= 0 && position < displayedTasks.size()) {
			selectedPositions.add(position);
		}
		updateSelection();
	}

	@Override
	public void onSelectionModeChanged(boolean isVisible) {
		userVisible = isVisible;
		refreshTaskList();
	}

	public void setManualSelect(boolean manualSelect) {
		this.manualSelect = manualSelect;
	}

	public boolean isAllSelected() {
		// Compares counts only, so with no tasks and no selection it returns true (0 == 0).
		return selectedTasks.size() == displayedTasks.size();
	}

	public int getSelectedCount() {
		return selectedTasks != null ? selectedTasks.size() : 0;
	}

	/**
	 * Clears the indices and calls updateSelection, which empties selectedTasks and reports zero
	 * to transmitListener.
	 */
	public void exitEditMode() {
		selectMode = false;
		if (selectedPositions != null) {
			selectedPositions.clear();
		}
		updateSelection();
	}

	// true when there is a selection and every selected task is finished
	public boolean isAllSelectedUnfinished() {
		// An empty selection returns false, so onSelectAll then shows nothing.
		if (hasSelection()) {
			for (DownloadInfo task : selectedTasks) {
				if (task.getState() != 4) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onDataRefresh() {
		if (hasSelection()) {
			for (DownloadInfo downloadInfo : selectedTasks) {
				if (downloadInfo.getState() != 1 && downloadInfo.getState() != 2) {
					DownloadFileManager.getInstance().resumeTask(downloadInfo.getTaskKey());
				}
			}
			exitEditMode();
		}
	}

	@Override
	public void onEditModeEnter() {
		if (hasSelection()) {
			for (DownloadInfo downloadInfo : selectedTasks) {
				if (downloadInfo.getState() == 2 || downloadInfo.getState() == 1) {
					DownloadFileManager.getInstance().pauseTask(downloadInfo.getTaskKey());
				}
			}
			exitEditMode();
		}
	}

	@Override
	public void onEditModeExit() {
		manualSelect = false;
		if (hasSelection()) {
			// Copies the selection so that changes to selectedTasks before the user confirms do
			// not change which tasks are deleted.
			List<DownloadInfo> tasks = new LinkedList<DownloadInfo>();
			tasks.addAll(selectedTasks);
			showDeleteDialog(1, tasks);
		}
	}

	@Override
	public void onSelectAll() {
		if (isAllSelectedUnfinished()) {
			List<DownloadInfo> tasks = new LinkedList<DownloadInfo>();
			tasks.addAll(selectedTasks);
			showClearDialog(tasks);
		}

	}

	public List<DownloadInfo> getSelectedTasks() {
		return selectedTasks;
	}

	@Override
	public boolean handleBackPress() {
		boolean handled = false;
		if (selectMode) {
			exitEditMode();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
		refreshTaskList();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.common_bottom_bar_clear_text_view:
				onSelectAll();
				break;
			case R.id.common_bottom_bar_delete_text_view:
				onEditModeExit();
				break;
			case R.id.left_btn:
				if (selectMode) {
					if (isAllSelected()) {
						selectedPositions.clear();
						updateSelection();
					} else {
						// Adds every index. Indices already selected are ignored by the set, so no
						// row ends up selected twice.
						for (int i = 0; i < displayedTasks.size(); i++) {
							selectedPositions.add(i);
						}
						updateSelection();
					}
				} else {
					if (activity == null) {
						XLLog.f(TAG, "mActivity == null");
						break;
					}
					activity.finish();
				}
				break;
			case R.id.right_btn:
				if (selectMode) {
					exitEditMode();
				} else {
					if (displayedTasks.size() > 0) {
						startEditMode();
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means the host must be a TaskListActivity. The activity is kept for dialogs,
		// inflating rows and bottom-tip calls.
		activity = (TaskListActivity) getActivity();

		selectedPositions = new HashSet<Integer>();
		selectedTasks = new LinkedList<DownloadInfo>();

		// The isRegistered guard keeps a repeated onCreate from registering twice. onDestroy
		// undoes the registration.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// Inflated without a parent. The list and error views are kept for refreshTaskList, and
		// refreshTaskList does nothing while listView is null.
		View view = inflater.inflate(R.layout.fragment_cloud_transmit_list, null);
		listView = ButterKnife.findById(view, R.id.lv_download_list);
		errorInfoLayout = ButterKnife.findById(view, R.id.ll_error_info);
		errorTipView = ButterKnife.findById(view, R.id.tv_error_tip);
		errorActionView = ButterKnife.findById(view, R.id.tv_error_action);
		secondErrorActionView = ButterKnife.findById(view, R.id.tv_error_action2);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	/**
	 * greenrobot EventBus chooses these handlers by the onEventMainThread name and parameter type
	 * and runs them on the main thread, so each can touch the views when it rebuilds the list.
	 */
	public void onEventMainThread(DownloadStateEvent event) {
		refreshTaskList();
	}

	public void onEventMainThread(UserManager.UserLoginEvent event) {
		refreshTaskList();
	}

	public void onEventMainThread(UserManager.UserLogoutEvent event) {
		refreshTaskList();
	}


	public void onEventMainThread(UserManager.UserInfoEvent event) {
		refreshTaskList();
	}

	/**
	 * A raw Comparator that casts both arguments to DownloadInfo. Its mode is fixed when it is
	 * constructed.
	 */
	class SortComparator implements Comparator {
		private int sortMode;

		public SortComparator(int sortMode) {
			this.sortMode = sortMode;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareTasks((DownloadInfo) lhs, (DownloadInfo) rhs);
		}

		/**
		 * Returns 0 when either task has no data. SORT_BY_CREATE sorts by create time ascending.
		 * SORT_BY_COMPLETE swaps the operands so the newest completion comes first: times 100 and
		 * 200 give 200 - 100 > 0, so the task at 100 sorts after. Mode 2 ranks by getStateOrder
		 * and breaks ties on create time. Any other mode treats all tasks as equal.
		 */
		public int compareTasks(DownloadInfo task1, DownloadInfo task2) {
			int result = 1;
			DownloadData downloadData1 = ((DownloadData) task1.getData());
			DownloadData downloadData2 = ((DownloadData) task2.getData());
			if (downloadData1 != null && downloadData2 != null) {
				switch (sortMode) {
					case SORT_BY_CREATE:
						// Gives -1, 0 or 1 from the sign of the difference instead of returning
						// the raw difference.
						result = downloadData1.getCreateTime() == downloadData2.getCreateTime() ? 0 :
								(downloadData1.getCreateTime() - downloadData2.getCreateTime() > 0 ? 1 : -1);
						break;
					case SORT_BY_COMPLETE:
						result = downloadData1.getCompleteTime() == downloadData2.getCompleteTime() ? 0 :
								(downloadData2.getCompleteTime() - downloadData1.getCompleteTime() > 0 ? 1 : -1);
						break;
					case 2:
						int state1 = getStateOrder(task1);
						int state2 = getStateOrder(task2);
						if (state1 == state2) {
							result = downloadData1.getCreateTime() == downloadData2.getCreateTime() ? 0 :
									(downloadData1.getCreateTime() - downloadData2.getCreateTime() > 0 ? 1 : -1);
						} else {
							// A difference of ranks between 10 and 99 always fits an int, so here
							// it is returned directly.
							result = state1 - state2;
						}
						break;
					default:
						result = 0;
						break;
				}
			} else {
				result = 0;
			}
			return result;
		}
	}
}
