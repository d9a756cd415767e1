/*
 * Backs a list of cloud storage tasks. Callers fill taskList through replaceTasks or appendTasks
 * and then notify the list. getView inflates or recycles a row, keeping its HolderContent in the
 * view tag, and bindItemView paints that row from the task at the same position. Row looks depend
 * on the task's status code and on mode: 0 picks the backuping strings and the clockwise spinner,
 * and any other value picks the regaining ones. Selection is kept as list indices, shown as
 * checkboxes while selectionMode is on, and a row's more button reports its task to the
 * TaskActionListener.
 */
package com.welnora.minecloud.ui.cstorage.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.manager.CloudBackupErrorCache;
import com.welnora.minecloud.net.cloudadd.CloudTaskPauseRequest;
import com.welnora.minecloud.net.cloudadd.CloudTaskStartRequest;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskListResponse.CloudStorageTaskInfo;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.timer.AbstractTimer;
import com.welnora.minecloud.util.timer.HandlerTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CloudStorageBackupTaskAdapter extends BaseAdapter {

	private final String TAG = CloudStorageBackupTaskAdapter.class.getSimpleName();

	/**
	 * A synchronized wrapper, so single add, clear and get calls are atomic. replaceTasks still
	 * runs clear and addAll as two separate steps.
	 */
	private List<CloudStorageTaskInfo> taskList = Collections.synchronizedList(new ArrayList<CloudStorageTaskInfo>());
	private Context context;
	/**
	 * Holds row indices, not tasks, so a selection means whatever task sits at that index when it
	 * is read.
	 */
	private Set<Integer> selectedPositions = new HashSet<>();
	private boolean selectionMode = false;
	private HandlerTimer refreshTimer;
	private boolean hasMore = false;
	private boolean loading = false;
	
	private int total;
	private int succCount;
	private int failCount;
	private int pendingCount;
	/**
	 * 0 selects the backup wording and clockwise spin; any other value selects the regain wording
	 * and anticlockwise spin.
	 */
	private int mode;
	/**
	 * Loaded once in the constructor and shared by every spinning row that turns in the same
	 * direction.
	 */
	private Animation clockwiseAnim;
	private Animation anticlockwiseAnim;

	public CloudStorageBackupTaskAdapter(Context context, int mode){
		this.context = context;
		this.mode = mode;
		clockwiseAnim = AnimationUtils.loadAnimation(context,
				R.anim.rotate_anim_clockwise);
		anticlockwiseAnim=AnimationUtils.loadAnimation(context,
				R.anim.rotate_anim_anticlockwise);
	}


	/**
	 * Caches a row's child views so a recycled row skips repeated lookups; ButterKnife.bind fills
	 * these fields from the layout ids.
	 */
	class HolderContent {
		@BindView(R.id.layout_content) View layoutContent;
		@BindView(R.id.layout_status) View layoutDownloadStatus;
		@BindView(R.id.cb_select_file) CheckBox checkBox;
		@BindView(R.id.iv_status) ImageView imageStatus;
		@BindView(R.id.ibtn_more) ImageView imageMore;
		@BindView(R.id.view_divide_line) ImageView imageDivideLine;
		@BindView(R.id.tv_file_name) TextView textFileName;
		@BindView(R.id.tv_status) TextView textStatus;
		@BindView(R.id.tv_thunder) TextView textThunder;

		HolderContent(View convertView){
			ButterKnife.bind(this, convertView);
		}
	}

	/**
	 * Neither redraws the list nor clears selectedPositions; the rows only change after the caller
	 * notifies.
	 */
	public void replaceTasks(List<CloudStorageTaskInfo> tasks) {
		taskList.clear();
		taskList.addAll(tasks);
	}
	
	/*
	 * 更新该task的显示
	 */
	private void bindItemView(final int position, HolderContent content) {
		// Reads taskList directly, so a position past the current size throws
		// IndexOutOfBoundsException.
		final CloudStorageTaskInfo taskInfo = taskList.get(position);
		content.textFileName.setText(taskInfo.getFileName());
		if (selectionMode) {
			content.checkBox.setVisibility(View.VISIBLE);
			content.checkBox.setChecked(selectedPositions.contains(position));
			content.imageMore.setVisibility(View.GONE);
		} else {
			content.checkBox.setVisibility(View.GONE);
			content.imageMore.setVisibility(View.VISIBLE);
		}
		// Rows are recycled, so the status color and the hidden textThunder are reset here before
		// any status can change them.
		content.textStatus.setTextColor(context.getResources().getColor(R.color.color_gray_text));
		content.textThunder.setVisibility(View.GONE);
		switch (taskInfo.status) {
		case 1:
			int error_id = taskInfo.getErrorCode();
			String descr = CloudBackupErrorCache.getInstance().getErrorMessage(error_id);

			// Progress is appended only when files_succ is at least 0 and files_total is above 0.
			// For example, 3 of 10 gives the error text followed by " (3 / ",
			// getFiles_total_string() and ")".
			if (taskInfo.isDirectory() && taskInfo.files_succ >= 0 && taskInfo.files_total > 0) {
				content.textStatus.setText(descr + " (" + taskInfo.files_succ + " / " + taskInfo.getFiles_total_string() + ")");
			} else {
				content.textStatus.setText(descr);
			}
			content.textStatus.setTextColor(context.getResources().getColor(R.color.deepcolor));
			break;
		case 2:
			// Uses the same directory test as status 1, passing the counts as format arguments to
			// the string chosen by mode.
			if (mode == 0) {
				if (taskInfo.isDirectory() && taskInfo.files_succ >= 0 && taskInfo.files_total > 0) {
					content.textStatus.setText(context.getString(R.string.cloud_storage_backuping_number,
							taskInfo.files_succ,
							taskInfo.getFiles_total_string()));
				} else {
					content.textStatus.setText(R.string.cloud_storage_backuping);
				}
			} else {
				if (taskInfo.isDirectory() && taskInfo.files_succ >= 0 && taskInfo.files_total > 0) {
					content.textStatus.setText(context.getString(R.string.cloud_storage_regaining_num,
							taskInfo.files_succ,
							taskInfo.getFiles_total_string()));
				} else {
					content.textStatus.setText(R.string.cloud_storage_regaining);
				}
			}
			// A preparing task shows its speed text with no icon; otherwise a non-empty speed
			// shows with the thunder drawable on the right. With neither, textThunder stays hidden
			// from the reset above.
			if (taskInfo.isPreparing()) {
				content.textThunder.setVisibility(View.VISIBLE);
				content.textThunder.setText(taskInfo.getSpeedStr());
				content.textThunder.setCompoundDrawables(null, null, null, null);
			} else if (!TextUtils.isEmpty(taskInfo.getSpeedStr())) {
				content.textThunder.setVisibility(View.VISIBLE);
				content.textThunder.setText(taskInfo.getSpeedStr());
				content.textThunder.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						context.getResources().getDrawable(R.drawable.cadd_thunder_thunder),
						null);
			}

			break;
		case 4:
			content.textStatus.setText(R.string.cloud_storage_waiting);
			break;
		case 8:
			String date = "";
			if (!TextUtils.isEmpty(taskInfo.start_time)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
				// start_time is multiplied by 1000 to give milliseconds for Date, so "60" becomes
				// 60000 ms. A non-numeric value throws NumberFormatException.
				date = format.format(new Date(Long.valueOf(taskInfo.start_time) * 1000));
			}
			// The size uses two decimals and is shown only when isSizeValid(); otherwise the line
			// holds just the date and the spacing.
			String size = taskInfo.isSizeValid() ? StorageInfo.formatSizeWithPrecision(Long.valueOf(taskInfo.filesize),
					2) : "";
			content.textStatus.setText((date + "   " + size));
			break;
		default:
			break;
		}

		// Cleared first so that a recycled row that was spinning stops, unless this task is status
		// 2 again.
		content.imageStatus.clearAnimation();
		// Status 2, 4 and 1 set the icon before file type is checked; only other statuses fall
		// through to the folder, torrent or file-type icon.
		if (taskInfo.status == 2) {
			if (mode == 0) {
				content.imageStatus.setImageResource(R.drawable.task_procing);
				content.imageStatus.setAnimation(clockwiseAnim);
				content.imageStatus.startAnimation(clockwiseAnim);
			} else {
				content.imageStatus.setImageResource(R.drawable.task_procing_regain);
				content.imageStatus.setAnimation(anticlockwiseAnim);
				content.imageStatus.startAnimation(anticlockwiseAnim);
			}

		} else if (taskInfo.status == 4) {
			content.imageStatus.setImageResource(R.drawable.task_cloudstorage_waiting);
		} else if (taskInfo.status == 1) {
			content.imageStatus.setImageResource(R.drawable.task_error);
		} else if (taskInfo.isDirectory()) {
			content.imageStatus.setImageResource(R.drawable.query_dir_folder);
		} else if (FileTypeUtil.TYPE_TORRENT == FileTypeUtil.getFileType(taskInfo.getFileName())) {
			content.imageStatus.setImageResource(R.drawable.remote_download_ca_bt_ic);
		} else {
			content.imageStatus.setImageResource(FileTypeUtil.getFileIconResId(taskInfo.getFileName(), false));
		}

		// 点击
		content.imageMore.setOnClickListener(new View.OnClickListener() {

			// Set again on every bind, so the captured taskInfo matches the row's current
			// position; with no listener the click does nothing.
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemMoreClicked(taskInfo);
				}
			}
		});
	}

	/**
	 * A null task sends nothing; otherwise the task is sent as a one-element list in a start
	 * request tagged CloudTaskStartRequest.TAG.
	 */
	private void startTask(final TaskInfo task) {
		if (task != null) {
			List<TaskInfo> tasks = new ArrayList<>();
			tasks.add(task);
			new CloudTaskStartRequest(tasks).executeGet(CloudTaskStartRequest.TAG);
		}
	}

	/**
	 * Hides the divider for the last task in tasks and shows it for the others; with 3 tasks,
	 * index 2 hides it. A task not found in tasks leaves the divider as it was.
	 */
	private void updateDivider(final List<TaskInfo> tasks, final TaskInfo task, final HolderContent content) {
		if (tasks.contains(task)) {
			if (tasks.indexOf(task) == tasks.size() - 1) {
				content.imageDivideLine.setVisibility(View.GONE);
			} else {
				content.imageDivideLine.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Wraps the task in a one-element list and delegates to pauseTasks; null is ignored.
	 */
	private void pauseTask(final TaskInfo task) {
		if (task != null) {
			List<TaskInfo> tasks = new ArrayList<>();
			tasks.add(task);
			pauseTasks(tasks);
		}
	}

	private void startTasks(final List<TaskInfo> tasks) {
		// A null or empty list sends no request.
		if (tasks != null && tasks.size() != 0) new CloudTaskStartRequest(tasks).executeGet(CloudTaskStartRequest.TAG);
	}

	private void pauseTasks(final List<TaskInfo> tasks) {
		if (tasks != null && tasks.size() != 0) {
			new CloudTaskPauseRequest(tasks).executeGet(CloudTaskPauseRequest.TAG);
		}
	}

	private class TextViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!(v instanceof TextView)) {
				return;
			}
		}
	}

	/**
	 * Orders TaskInfo by ascending state. The raw Comparator casts its arguments, so items that
	 * are not TaskInfo throw ClassCastException.
	 */
	private class TaskStateComparator implements Comparator {
		public int compareState(TaskInfo task, TaskInfo target) {
			if (task.state > target.state) {
				return 1;
			} else if (task.state < target.state) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareState((TaskInfo) lhs, (TaskInfo) rhs);
		}
	}
  
	
	@Override
	public int getCount() {
		return taskList.size();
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
		HolderContent holderContent;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.activity_cloud_storage_list_item, null);
			holderContent = new HolderContent(convertView);
			convertView.setTag(holderContent);
		}else{
			holderContent = (HolderContent)convertView.getTag();
		}

		bindItemView(position, holderContent);

		return convertView;
	}
	
	
	public void release() {
	}


	
	public List<CloudStorageTaskInfo> getTaskList() {
		return taskList;
	}

	public int getTotal() {
		return total;
	}


	public int getSuccCount() {
		return succCount;
	}

	public void startRefreshTimer() {
		// Stopping first means only one timer is held at a time.
		stopRefreshTimer();
		// The first tick comes after 2000 ms and then every 2000 ms; returning true from
		// shouldRepeat keeps it running.
		refreshTimer = HandlerTimer.schedule(2000L, 2000L, new AbstractTimer.TimerCallback() {

			@Override
			public boolean shouldRepeat(AbstractTimer timer) {
				onTick();
				return true;
			}
		});
	}

	public void stopRefreshTimer() {
		// Hands the current timer to fire() and drops the reference, so the next startRefreshTimer
		// builds a new one; with no timer it only clears the field.
		if (refreshTimer != null)refreshTimer.fire();
		refreshTimer = null;
	}


	public void setAutoRefresh(boolean autoRefresh) {
	}
   
	private void onTick() {
	}


	private void refresh() {
		notifyDataSetChanged();
	}

	private GetTaskListRequest firstPageRequest;
	private GetTaskListRequest nextPageRequest;
	private GetTaskListRequest retryRequest;
	private GetTaskListRequest refreshRequest;

	TaskActionListener listener;

	public CloudStorageTaskInfo getTask(int position) {
		return  taskList.get(position);
	}
	
	public void toggleSelectionMode() {
		// Leaving selection mode clears the selected indices; either way the list is redrawn to
		// show or hide the checkboxes.
		selectionMode = !selectionMode;
		if (!selectionMode) clearSelection();
		notifyDataSetChanged();
	}
	
	public Boolean isAllSelected(){
		// Compares counts only. With 4 tasks and 4 selected indices the result is true, and an
		// empty list with no selection is also true.
		return  taskList==null ? false:  (taskList.size() == getSelectedCount());
	}


	public void toggleSelected(int position) {
		// Flips one index; its checkbox only changes after the list is redrawn.
		if (selectedPositions.contains(position)) {
			selectedPositions.remove(position);
		} else {
			selectedPositions.add(position);
		}
	}

	public void selectUnfinished() {
		// Replaces the selection with each index whose status is 1, 8 or 2; status 4 and other
		// codes stay unselected.
		selectedPositions.clear();
		for (int i = 0; i < taskList.size(); i++) {
			CloudStorageTaskInfo task = taskList.get(i);
			if (task.status == 1||task.status == 8||task.status == 2) {
				selectedPositions.add(i);
			}
		}
	}

	public void clearSelection() {
		selectedPositions.clear();
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	public List<CloudStorageTaskInfo> getSelectedTasks() {
		List<CloudStorageTaskInfo> selectedTaskList = new ArrayList<>();
		// The indices come from a HashSet, so the result order need not follow list order.
		for (int pos : selectedPositions) {
			// An index at or beyond the current size is skipped instead of throwing.
			if (pos >= 0 && pos < taskList.size()) {
				selectedTaskList.add(taskList.get(pos));
			}
		}
		return selectedTaskList;
	}

	public Boolean isSelectionMode() {
		return selectionMode;
	}
	
	public void appendTasks(List<CloudStorageTaskInfo> tasks) {
		// Adds after the existing tasks without redrawing the list.
		taskList.addAll(tasks);
	}
	
	public void setTaskActionListener(TaskActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * onItemMoreClicked receives the task whose more button was tapped in bindItemView.
	 */
	public static interface TaskActionListener {
		public void onItemMoreClicked(CloudStorageTaskInfo task);
		public void onSelectionModeChanged();
	}


	public void setTotal(int total) {
		this.total = total;
	}

	public void setSuccCount(int succCount) {
		this.succCount = succCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

}
