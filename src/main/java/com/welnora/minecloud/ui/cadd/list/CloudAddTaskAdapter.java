/*
 * Feeds an Android list of cloud tasks split into two sections, each led by a header row: tasks
 * from downloadingList, then tasks from finishedList, flattened into displayList by
 * rebuildDisplayList and drawn row by row in setItemData through getView. A repeating timer calls
 * refreshTasks, whose callbacks replace the downloading section and merge newly completed tasks,
 * while load-more rows page in further tasks up to ten at a time. Start and pause taps change a
 * task's state locally at once and park the task in pendingList until the request answers, so a
 * refresh arriving in between keeps the local state. The refresh and load-more callbacks post
 * their list updates to the UI thread by casting the context to Activity, so the context passed in
 * must be an Activity.
 */
package com.welnora.minecloud.ui.cadd.list;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.manager.ErrorDocManager;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CloudTaskPauseRequest;
import com.welnora.minecloud.net.cloudadd.CloudTaskStartRequest;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;
import com.welnora.minecloud.net.model.ErrorTaskListInfo;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.net.model.TaskListInfo;
import com.welnora.minecloud.ui2.customview.FlikerProgressBar;
import com.welnora.minecloud.ui2.customview.RoundProgressBar;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.timer.AbstractTimer;
import com.welnora.minecloud.util.timer.HandlerTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CloudAddTaskAdapter extends BaseAdapter {

    private final String TAG = CloudAddTaskAdapter.class.getSimpleName();

    private Context context;
    /**
     * Flattened rows the list shows: an optional header with titleType 1, downloadingList, an
     * optional header with titleType 2, then finishedList. Positions used by getView, getTask and
     * the selection all index into this list, header rows included.
     */
    private List<TaskInfo> displayList = Collections.synchronizedList(new ArrayList<TaskInfo>());
    private List<TaskInfo> downloadingList = Collections.synchronizedList(new ArrayList<TaskInfo>());
    private List<TaskInfo> finishedList = Collections.synchronizedList(new ArrayList<TaskInfo>());
    /**
     * Local copies of tasks whose start or pause request has not answered yet. startTasks and
     * pauseTasks fill it, their callbacks remove entries by id, and applyTaskListInfo reads it.
     */
    private List<TaskInfo> pendingList = Collections.synchronizedList(new ArrayList<TaskInfo>());
    /**
     * Holds indexes into displayList, not task ids, so each entry refers to whatever row sits at
     * that index.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    private boolean editMode = false;
    /**
     * True while a load-more request for that section is in flight. It drives the spinner on the
     * load-more row and makes refreshTasks skip its tick.
     */
    private boolean loadingFinished = false;
    private boolean loadingDownloading = false;

    /**
     * completeCount and downloadCount are server totals (completeNum, dlNum) and can exceed the
     * sizes of the loaded lists; the load-more rows compare against them. waitingCount decides
     * whether the downloading header offers pause-all or start-all.
     */
    private int completeCount;
    private int downloadCount;
    private int waitingCount;

    private GetTaskListRequest loadFinishedRequest;
    private GetTaskListRequest loadDownloadingRequest;

    private GetTaskListRequest refreshRequest;
    private GetTaskListRequest refreshFinishedRequest;
    private HandlerTimer refreshTimer;

    /**
     * Optional; every call to it is guarded by a null check.
     */
    TaskAdapterListener listener;

    public CloudAddTaskAdapter(Context context) {
        this.context = context;
    }

    public TaskInfo getTask(int position) {
        return displayList.get(position);
    }

    public void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    public void setListener(TaskAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the content but keeps the same list object, so a reference returned by
     * getDownloadingTasks stays live. displayList is not touched until rebuildDisplayList runs.
     */
    public void setDownloadingTasks(List<TaskInfo> files) {
        downloadingList.clear();
        downloadingList.addAll(files);
    }

    /**
     * Rebuilds displayList from scratch and notifies. Sorting reorders only downloadingList, by
     * ascending state through StateComparator: states 112, 0, 9 become 0, 9, 112. Callers that
     * have just changed a task's state locally pass false, so the rows keep their order.
     */
    public void rebuildDisplayList(boolean isSort) {
        displayList.clear();
        if (isSort) {
            Collections.sort(downloadingList, new StateComparator());
        }
        if (!StringUtil2.isEmpty(downloadingList)) {
            TaskInfo downloadingFile = new TaskInfo();
            // Header rows are fresh TaskInfo objects told apart only by titleType; 1 marks the
            // downloading header and 2 the finished one.
            downloadingFile.titleType = 1;
            displayList.add(downloadingFile);
        }
        displayList.addAll(downloadingList);
        if (!StringUtil2.isEmpty(finishedList)) {
            TaskInfo finishedFile = new TaskInfo();
            finishedFile.titleType = 2;
            displayList.add(finishedFile);
        }
        displayList.addAll(finishedList);
        notifyDataSetChanged();
    }

    public Boolean isEditMode() {
        return editMode;
    }

    /**
     * The position must be a displayList index. Nothing here redraws the checkbox, so the caller
     * has to notify for the change to show.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
    }

    public void setFinishedTasks(List<TaskInfo> files) {
        finishedList.clear();
        finishedList.addAll(files);
    }

    /**
     * Selects only task rows (titleType -1) and skips the header positions.
     */
    public void selectAll() {
        selectedPositions.clear();
        for (int i = 0; i < displayList.size(); i++) {
            if (displayList.get(i).titleType == -1) {
                selectedPositions.add(i);
            }
        }
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void setWaitingCount(int waitingCount) {
        this.waitingCount = waitingCount;
    }

    /**
     * Positions past the end are skipped, which matters when displayList has shrunk since the
     * selection was made. The result follows HashSet iteration order, not display order.
     */
    public List<TaskInfo> getSelectedTasks() {
        List<TaskInfo> tasks = new ArrayList<>();
        for (int position : selectedPositions) {
            if (position < 0 || position >= displayList.size()) {
                continue;
            }
            tasks.add(displayList.get(position));
        }
        return tasks;
    }

    /**
     * Counts real task rows by subtracting one header for each non-empty section, matching what
     * rebuildDisplayList adds. For example, 3 downloading and 2 finished give 7 rows, minus 2, so
     * 5.
     */
    public int getTaskCount() {
        return displayList.size()
                - (StringUtil2.isEmpty(finishedList) ? 0 : 1)
                - (StringUtil2.isEmpty(downloadingList) ? 0 : 1);
    }

    /**
     * View holder kept in each recycled row's tag. One layout holds the header, content and
     * load-more parts, and setItemData shows whichever part the row needs.
     */
    class HolderContent {
        @BindView(R.id.layout_title)
        View layoutTitle;
        @BindView(R.id.layout_content)
        View layoutContent;
        @BindView(R.id.layout_status)
        View layoutDownloadStatus;
        @BindView(R.id.text_title)
        TextView textLeft;
        @BindView(R.id.text_status)
        TextView textRight;
        @BindView(R.id.circle_progress)
        RoundProgressBar roundProgressBar;
        @BindView(R.id.cb_select_file)
        CheckBox checkBox;
        @BindView(R.id.iv_status)
        ImageView imageStatus;
        @BindView(R.id.ibtn_more)
        ImageView imageMore;
        @BindView(R.id.view_divide_line)
        ImageView imageDivideLine;
        @BindView(R.id.tv_file_name)
        TextView textFileName;
        @BindView(R.id.tv_status)
        TextView textStatus;
        @BindView(R.id.tv_speed)
        TextView textSpeed;
        @BindView(R.id.tv_downloaded)
        TextView textDownloaded;
        @BindView(R.id.tv_thunder)
        TextView textThunder;
        @BindView(R.id.layout_cloud_add_click_load_more)
        RelativeLayout layoutClickLoadMore;
        @BindView(R.id.cloud_add_loading_more)
        ProgressBar progressBar;
        @BindView(R.id.cloud_add_load_more_iv)
        ImageView loadMoreIv;
        @BindView(R.id.cloud_add_load_more_tv)
        TextView loadMoreTv;
        @BindView(R.id.progress_horizontal)
        FlikerProgressBar progressBarHorizon;

        /**
         * Fills the annotated fields from the inflated row; a missing or mistyped id makes this
         * call fail.
         */
        HolderContent(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * 根据任务状态设置一行的显示和点击事件
     */
    private void setItemData(final int position, HolderContent content) {
        // Rows are recycled, so every branch below resets each view it uses. The speed text and
        // horizontal bar are reset first because only some states change them.
        final TaskInfo task = displayList.get(position);

        content.textSpeed.setVisibility(View.VISIBLE);

        content.textFileName.setText(task.name);

        String size = StorageInfo.formatSizeWithPrecision(task.size, 2);
        // The progress value is divided by 10000 to get a fraction. For example, 2500 gives 0.25,
        // and a task of 1,000,000 bytes then shows 250,000 bytes downloaded.
        double percent = 1.0 * task.progress / 10000;
        content.progressBarHorizon.setVisibility(View.GONE);

        // 根据状态
        if (task.state == 0
                || task.state == 9
                || task.state == 10
                || task.state == 111
                || task.state == 112) {
            // States 0, 9, 10, 111 and 112 share the in-progress look: downloaded/total text, a
            // speed and a bar scaled to roundProgressBar's maximum. The inner branch then picks
            // the paused or active variant.
            content.textStatus.setTextColor(context.getResources().getColor(R.color.color_gray_text));
            String speed = StorageInfo.formatSizeWithPrecision(task.speed, 2);
            content.textDownloaded.setText(StorageInfo.formatSizeWithPrecision((long) (task.size * percent), 2) + "/" + size);
            content.textSpeed.setText(speed + "/s");
            content.roundProgressBar.setCricleColor(context.getResources().getColor(R.color.task_circle));
            // With percent 0.25 and a maximum of 100, this gives 25. A negative result is clamped
            // to 0 when it is handed to the bar.
            int newProgress = (int) (percent * content.roundProgressBar.getMax());
            content.progressBarHorizon.setVisibility(View.VISIBLE);
            content.progressBarHorizon.setProgress(newProgress < 0 ? 0 : newProgress);

            XLLog.debug("fliker", "newProgress" + newProgress);

            // States 9 and 10 show the pause icon and text and stop the bar's animation. 111 and
            // 112 keep the downloading icon with the pausing or starting text; the tap handlers
            // set those states locally.
            if (task.state == 9
                    || task.state == 10) {
                content.imageStatus.setImageResource(R.drawable.task_pause);
                content.textStatus.setText(R.string.task_list_item_status_pause);
                content.textSpeed.setText("");
                content.progressBarHorizon.setStop(true);
            } else {
                content.imageStatus.setImageResource(R.drawable.task_downloading);
                if (task.state == 111) {
                    content.textStatus.setText(R.string.cadd_pausing);
                    content.textSpeed.setText("");
                } else if (task.state == 112) {
                    content.textStatus.setText(R.string.cadd_starting);
                } else {
                    content.textStatus.setText("");
                }
                content.progressBarHorizon.setStop(false);
            }
        } else if (task.state == 8) {
            // State 8 gets the waiting look with no speed and an empty bar, though the
            // downloaded/total text still reflects progress.
            content.imageStatus.setImageResource(R.drawable.task_waiting);
            content.textStatus.setText(R.string.task_list_item_status_waiting);
            content.textStatus.setTextColor(context.getResources().getColor(R.color.color_gray_text));
            content.textDownloaded.setText(StorageInfo.formatSizeWithPrecision((long) (task.size * percent), 2) + "/" + size);
            content.textSpeed.setText("");
            content.roundProgressBar.setCricleColor(context.getResources().getColor(R.color.task_circle));

            content.progressBarHorizon.setVisibility(View.VISIBLE);
            content.progressBarHorizon.setProgress(0);
        } else if (task.state == 11) {
            // Completed rows (state 11) use the torrent icon when the type is 2 or the name is a
            // torrent file, otherwise an icon chosen from the file type.
            if (task.type == 2
                    || FileTypeUtil.TYPE_TORRENT == FileTypeUtil.getFileType(task.name)) {
                content.imageStatus.setImageResource(R.drawable.remote_download_ca_bt_ic);
            } else {
                int fileTypeIcon = FileTypeUtil.getFileIcon(task.name, false);
                content.imageStatus.setImageResource(fileTypeIcon);
            }
            // completeTime is multiplied by 1000 because Date takes milliseconds, so the field
            // holds seconds; for example, 60 becomes 60000 ms.
            content.textStatus.setText(TimeUtil.formatDateTimeWithFlags(context, new Date(task.completeTime * 1000L), false, true));
            content.textStatus.setTextColor(context.getResources().getColor(R.color.color_gray_text));
            content.textDownloaded.setText(size);
            content.textSpeed.setText("");
        } else {
            // Any other state is treated as a failure. The text comes from ErrorDocManager for the
            // failCode and is drawn in the deepcolor resource.
            content.imageStatus.setImageResource(R.drawable.task_fail);
            content.textStatus.setText(ErrorDocManager.getInstance().getErrorMessage(task.failCode));
            content.textStatus.setTextColor(context.getResources().getColor(R.color.deepcolor));
            content.textDownloaded.setText(StorageInfo.formatSizeWithPrecision((long) (task.size * percent), 2) + "/" + size);
            content.textSpeed.setText("");
            content.roundProgressBar.setCricleColor(context.getResources().getColor(R.color.transit_progress_bar_default));
            content.progressBarHorizon.setVisibility(View.VISIBLE);
        }

        XLLog.debug(TAG, "setItemData position : " + position + " , taskFile.name : " + task.name + " , taskFile.exist : " + task.exist);

        // 已完成被删除
        content.imageStatus.setAlpha(task.state == 11 && task.exist == 0 ? 0.4f : 1f);
        // A completed task with exist 0 is dimmed and relabelled, which overrides the completion
        // time set above. Every other row resets the file name to black because a recycled view
        // may still carry the grey.
        if (task.state == 11
                && task.exist == 0) {
            content.textStatus.setText(R.string.task_list_item_status_invalid);
            content.textStatus.setTextColor(context.getResources().getColor(R.color.color_gray_text));
            content.textFileName.setTextColor(context.getResources().getColor(R.color.color_gray_text));
        } else {
            content.textFileName.setTextColor(context.getResources().getColor(R.color.color_black));
        }

        // The status image is resized on each row and kept square: task_download_progress for
        // completed rows, task_download_image otherwise. This block also sets the final visibility
        // of both progress bars and overrides what the state branches set.
        ViewGroup.LayoutParams layoutParams = content.imageStatus.getLayoutParams();
        if (task.state == 11) {
            content.roundProgressBar.setVisibility(View.GONE);
            content.progressBarHorizon.setVisibility(View.GONE);
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.task_download_progress);
        } else {
            layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.task_download_image);
            content.roundProgressBar.setVisibility(View.VISIBLE);
            content.progressBarHorizon.setVisibility(View.VISIBLE);
        }
        layoutParams.height = layoutParams.width;
        content.imageStatus.setLayoutParams(layoutParams);

        //设置分割线显示
        updateDivider(downloadingList, task, content);
        // Only the list that holds the task changes the divider, so at most one of the two calls
        // acts. The last row of each section hides its divider.
        updateDivider(finishedList, task, content);

        //设置分组，标题显示
        if (task != null) {
            // Header rows hide the content and load-more parts. The downloading header also shows
            // a button whose label follows waitingCount: with 2 waiting it reads pause-all, with 0
            // it reads start-all.
            if (task.titleType != -1) {
                content.layoutClickLoadMore.setVisibility(View.GONE);
                content.layoutTitle.setVisibility(View.VISIBLE);
                content.layoutContent.setVisibility(View.GONE);
                // If the section's list has emptied while an old header row is still displayed,
                // the title is hidden instead of showing a zero-count group.
                if (task.titleType == 1) {
                    if (downloadingList.size() <= 0) {
                        content.layoutTitle.setVisibility(View.GONE);
                    } else {
                        content.layoutTitle.setVisibility(View.VISIBLE);
                    }
                    content.layoutContent.setVisibility(View.GONE);
                    content.textRight.setVisibility(View.VISIBLE);
                    content.textRight.setOnClickListener(new GroupTitleClickListener());
                    content.textLeft.setText(context.getString(R.string.cadd_task_count, downloadCount));
                    if (waitingCount > 0) {
                        content.textRight.setText(context.getString(R.string.tv_task_group_title_pause_all_btn));
                    } else {
                        content.textRight.setText(context.getString(R.string.tv_task_group_title_start_all_btn));
                    }
                } else {
                    if (finishedList.size() <= 0) {
                        content.layoutTitle.setVisibility(View.GONE);
                    } else {
                        content.layoutTitle.setVisibility(View.VISIBLE);
                    }
                    content.layoutContent.setVisibility(View.GONE);
                    content.textRight.setVisibility(View.GONE);
                    content.textLeft.setText(context.getString(R.string.tv_task_group_title_done, getCompleteCount()));
                }
            } else {
                // Task rows disable the title, hide the load-more row unless the conditions below
                // hold, and show the content part.
                content.layoutTitle.setVisibility(View.GONE);
                content.layoutContent.setVisibility(View.VISIBLE);
                content.layoutTitle.setEnabled(false);
                content.layoutClickLoadMore.setVisibility(View.GONE);
                // 已经完成的的分组加载更多
                if (task.state == 11) {
                    // The load-more row shows when the server total exceeds the loaded count
                    // rounded up to a multiple of 10. For example, 10 loaded of 25 gives 25 > 10,
                    // so it shows; 13 loaded of 15 gives 15 > 20, which is false, so it hides. The
                    // last finished row is matched by reference.
                    if (finishedList.size() > 0
                            && task == finishedList.get(finishedList.size() - 1)
                            && finishedList.size() < getCompleteCount()
                            && getCompleteCount() > Math.ceil(finishedList.size() * 1.0f / 10) * 10) {
                        content.layoutClickLoadMore.setVisibility(View.VISIBLE);
                        content.layoutClickLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMoreFinished();
                            }
                        });
                        // While a finished-page request runs, the row shows the spinner instead of
                        // the icon and text.
                        if (loadingFinished) {
                            content.progressBar.setVisibility(View.VISIBLE);
                            content.loadMoreIv.setVisibility(View.GONE);
                            content.loadMoreTv.setVisibility(View.GONE);
                        } else {
                            content.progressBar.setVisibility(View.GONE);
                            content.loadMoreIv.setVisibility(View.VISIBLE);
                            content.loadMoreTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        content.layoutClickLoadMore.setVisibility(View.GONE);
                    }
                } else {
                    // The same rule applies to the downloading section against downloadCount, but
                    // the last row is matched by id. A row with an empty id never shows the
                    // load-more row.
                    if (downloadingList.size() > 0
                            && !TextUtils.isEmpty(task.id) && task.id.equals(downloadingList.get(downloadingList.size() - 1).id)
                            && downloadingList.size() < downloadCount
                            && downloadCount > Math.ceil(downloadingList.size() * 1.0f / 10) * 10) {
                        content.layoutClickLoadMore.setVisibility(View.VISIBLE);
                        content.layoutClickLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMoreDownloading();
                            }
                        });
                        if (loadingDownloading) {
                            content.progressBar.setVisibility(View.VISIBLE);
                            content.loadMoreIv.setVisibility(View.GONE);
                            content.loadMoreTv.setVisibility(View.GONE);
                        } else {
                            content.progressBar.setVisibility(View.GONE);
                            content.loadMoreIv.setVisibility(View.VISIBLE);
                            content.loadMoreTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        content.layoutClickLoadMore.setVisibility(View.GONE);
                    }
                }
                // Edit mode swaps the more button for a checkbox that mirrors selectedPositions,
                // and leaves the status area disabled and the body unclickable.
                if (isEditMode()) {
                    content.layoutDownloadStatus.setEnabled(false);
                    content.imageMore.setVisibility(View.GONE);
                    content.checkBox.setVisibility(View.VISIBLE);
                    content.checkBox.setChecked(selectedPositions.contains(position));

                    content.textRight.setVisibility(View.GONE);
                    content.layoutContent.setClickable(false);
                } else {
                    content.layoutDownloadStatus.setEnabled(true);
                    // Tapping the status area sends the request first and then flips the task
                    // locally. States 0 or 8 pause it and become 111, lowering waitingCount;
                    // states 9, 10 or 12 start it and become 112, raising waitingCount. Other
                    // states send nothing. pendingList holds this same task object until the
                    // request answers.
                    content.layoutDownloadStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (task.state == 0 || task.state == 8) {
                                //点击从等待中的暂停，那么等待中的总数减1
                                pauseTask(task);
                                task.state = 111;
                                setWaitingCount(waitingCount - 1);
                            } else if (task.state == 9 || task.state == 10 || task.state == 12) {
                                startTask(task);
                                task.state = 112;
                                setWaitingCount(waitingCount + 1);
                            }
                            // dcdnChannel is cleared on every tap, including taps that send no
                            // request. Rebuilding without a sort keeps the tapped row where it is.
                            task.dcdnChannel = null;
                            rebuildDisplayList(false);
                            notifyDataSetChanged();
                        }
                    });
                    // Completed rows give the body no tap action. Other rows forward a body tap to
                    // the status area, so both areas act the same.
                    if (task.state == 11) {
                        content.layoutContent.setClickable(false);
                    } else {
                        content.layoutContent.setClickable(true);
                        content.layoutContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                content.layoutDownloadStatus.performClick();
                            }
                        });
                    }
                    content.checkBox.setVisibility(View.GONE);
                    content.imageMore.setVisibility(View.VISIBLE);
                    // The more button hands the task to the listener; with no listener set, the
                    // tap does nothing.
                    content.imageMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onTaskAction(task);
                            }
                        }
                    });
                }
            }
        } else {
            content.layoutClickLoadMore.setVisibility(View.GONE);
            content.layoutTitle.setVisibility(View.GONE);
            content.layoutContent.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps one task for startTasks; null is ignored.
     */
    private void startTask(final TaskInfo task) {
        if (task != null) {
            List<TaskInfo> taskList = new ArrayList<>();
            taskList.add(task);
            startTasks(taskList);
        }
    }

    /**
     * 更新下载列表(更新成功后刷新界面)
     */
    private void applyTaskListInfo(final TaskListInfo taskListInfo) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. It takes the totals from the response and replaces
                // downloadingList with its tasks, or empties the list when none come back. It then
                // swaps in pendingList copies by id, so a task tapped moments ago keeps its local
                // 111 or 112 state instead of the server's. A null response changes nothing.
                if (taskListInfo != null) {
                    downloadCount = taskListInfo.dlNum;
                    completeCount = taskListInfo.completeNum;
                    if (!StringUtil2.isEmpty(taskListInfo.tasks)) {
                        setDownloadingTasks(taskListInfo.tasks);
                        //pendingList中是请求尚未返回的任务
                        synchronized (pendingList) {
                            for (TaskInfo pendingTask : pendingList) {
                                for (int j = 0; j < downloadingList.size(); j++) {
                                    if (downloadingList.get(j).id.equals(pendingTask.id)) {
                                        downloadingList.set(j, pendingTask);
                                    }
                                }
                            }
                        }
                    } else {
                        downloadingList.clear();
                    }
                    // After a sorted rebuild and a fresh waiting count, an empty displayList also
                    // reports onListEmpty. The list is empty only when both sections are empty,
                    // because each non-empty section adds a header.
                    rebuildDisplayList(true);
                    updateWaitingCount();
                    if (displayList.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onListEmpty();
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only when the task is in the given list: the last element hides the divider and any
     * other element shows it.
     */
    private void updateDivider(List<TaskInfo> list, TaskInfo task, HolderContent content){
        if (list.contains(task)) {
            if (list.indexOf(task) == list.size() - 1) {
                content.imageDivideLine.setVisibility(View.GONE);
            } else {
                content.imageDivideLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * func: 暂停任务
     */
    private void pauseTask(TaskInfo task) {
        // Single-task wrapper for pauseTasks, as startTask is for startTasks.
        if (task != null) {
            List<TaskInfo> taskList = new ArrayList<>();
            taskList.add(task);
            pauseTasks(taskList);
        }
    }

    /**
     * Registers the tasks in pendingList, then sends the start request. When it answers, either
     * way, every pendingList entry whose id matches one of the tasks is removed. A null or empty
     * list sends nothing.
     */
    private void startTasks(final List<TaskInfo> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        // For each task whose id is not yet pending, the loop appends the whole tasks list. A
        // one-task call therefore adds that task once or not at all.
        for (int i = 0; i < tasks.size(); i++) {
            boolean isExist = false;
            synchronized (pendingList) {
                for (TaskInfo pendingTask : pendingList) {
                    if (tasks.get(i).id.equals(pendingTask.id)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                pendingList.addAll(tasks);
            }
        }

        CloudTaskStartRequest startReq = new CloudTaskStartRequest(tasks);
        startReq.addSuccessListener(new RequestCallbacks.SuccessCallback<ErrorTaskListInfo>() {

            @Override
            public void onSuccess(ErrorTaskListInfo result) {
                // A first result with id "0" and result 102434 sends a new start for a copy of the
                // current downloadingList and leaves this call's pending entries in place. Any
                // other answer clears them.
                if (result != null && !StringUtil2.isEmpty(result.tasks) && result.tasks.get(0).id != null && result.tasks.get(0).id.equals("0")
                        && result.tasks.get(0).result == 102434) {     // 增加重试
                    startTasks(new ArrayList<>(downloadingList));
                } else {
                    synchronized (pendingList) {
                        Iterator<TaskInfo> it = pendingList.iterator();
                        while (it.hasNext()) {
                            TaskInfo innerTask = it.next();
                            for (int j = 0; j < tasks.size(); j++) {
                                if (tasks.get(j).id.equals(innerTask.id)) {
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            // A failure also clears this batch from pendingList, so the next refresh shows the
            // server's state again.
            @Override
            public void onFailure(Object obj, RequestException error) {
                synchronized (pendingList) {
                    Iterator<TaskInfo> it = pendingList.iterator();
                    while (it.hasNext()) {
                        TaskInfo innerTask = it.next();
                        for (int j = 0; j < tasks.size(); j++) {
                            if (tasks.get(j).id.equals(innerTask.id)) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
            }
        });
        startReq.executeGet(CloudTaskStartRequest.TAG);
    }

    /**
     * Pausing counterpart of startTasks. It keeps the same pendingList bookkeeping, retries the
     * same way on id "0" with result 102434 by pausing a copy of downloadingList, and clears the
     * batch on any other answer or on failure.
     */
    private void pauseTasks(final List<TaskInfo> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        for (int i = 0; i < tasks.size(); i++) {
            boolean isExist = false;
            synchronized (pendingList) {
                for (TaskInfo pendingTask : pendingList) {
                    if (tasks.get(i).id.equals(pendingTask.id)) {
                        isExist = true;
                        break;
                    }

                }
            }
            if (!isExist) {
                pendingList.addAll(tasks);
            }
        }
        CloudTaskPauseRequest pauseReq = new CloudTaskPauseRequest(tasks);
        pauseReq.addSuccessListener(new RequestCallbacks.SuccessCallback<ErrorTaskListInfo>() {

            @Override
            public void onSuccess(ErrorTaskListInfo result) {
                if (result != null && !StringUtil2.isEmpty(result.tasks) && result.tasks.get(0).id != null && result.tasks.get(0).id.equals("0")
                        && result.tasks.get(0).result == 102434) {     // 增加重试
                    pauseTasks(new ArrayList<>(downloadingList));
                } else {
                    synchronized (pendingList) {
                        Iterator<TaskInfo> it = pendingList.iterator();
                        while (it.hasNext()) {
                            TaskInfo innerTask = it.next();
                            for (int j = 0; j < tasks.size(); j++) {
                                if (tasks.get(j).id.equals(innerTask.id)) {
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object obj, RequestException error) {
                synchronized (pendingList) {
                    Iterator<TaskInfo> it = pendingList.iterator();
                    while (it.hasNext()) {
                        TaskInfo innerTask = it.next();
                        for (int j = 0; j < tasks.size(); j++) {
                            if (tasks.get(j).id.equals(innerTask.id)) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
            }
        });
        pauseReq.executeGet(CloudTaskPauseRequest.TAG);
    }

    /**
     * The request carries one task whose only field set here is id "0"; startTasks' success check
     * looks for that same id in the response.
     */
    private void startAllTasks() {
        TaskInfo task = new TaskInfo();
        task.id = "0";
        List<TaskInfo> taskList = new ArrayList<>();
        taskList.add(task);
        startTasks(taskList);
    }

    /**
     * Same single task with id "0", sent through pauseTasks.
     */
    private void pauseAllTasks() {
        TaskInfo task = new TaskInfo();
        task.id = "0";
        List<TaskInfo> taskList = new ArrayList<>();
        taskList.add(task);
        pauseTasks(taskList);
    }

    /**
     * Orders tasks by ascending numeric state, and equal states compare as 0. Collections.sort is
     * stable, so tied tasks keep their current order. The raw Comparator casts both sides, so it
     * must only see TaskInfo elements.
     */
    private class StateComparator implements Comparator {

        public int compareState(TaskInfo t1, TaskInfo t2) {
            int state1 = t1.state;
            int state2 = t2.state;
            return state1 > state2 ? 1 : (state1 < state2 ? -1 : 0);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            TaskInfo leftTask = (TaskInfo)lhs;
            TaskInfo rightTask = (TaskInfo)rhs;
            return compareState(leftTask, rightTask);
        }
    }

    /**
     * description: 加载更多正在下载的任务
     */
    private void loadMoreDownloading() {
        //若网络连接失败，则直接返回
        if (!WirelessUtils.isActiveNetworkConnected(context)) {
            ToastUtil2.show(context.getString(R.string.tips_no_net));
            return;
        }
        //load more
        loadingDownloading = true;
        // The flag and the notify make the load-more row show its spinner at once. The flag also
        // makes timer refreshes skip until this request ends.
        notifyDataSetChanged();
        int load_num;
        // Asks for 10 more unless fewer remain: with downloadCount 25 and 20 loaded, 20 + 10 > 25,
        // so it asks for 5. A total of 0 falls back to 10.
        if (getDownloadCount() != 0
                && downloadingList.size() + 10 > getDownloadCount()) {
            load_num = getDownloadCount() - downloadingList.size();
        } else {
            load_num = 10;
        }
        // The loaded size is passed as the second argument, so the page continues after the rows
        // already held. First argument 0 is used in every request whose results feed
        // downloadingList.
        loadDownloadingRequest = new GetTaskListRequest(0, downloadingList.size(), load_num, 0);
        loadDownloadingRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {

            @Override
            public void onSuccess(final TaskListInfo result) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the flag on the UI thread, updates both totals and appends the
                        // page. An empty page skips the rebuild.
                        loadingDownloading = false;
                        if (result != null) {
                            completeCount = result.completeNum;
                            downloadCount = result.dlNum;
                            if (!StringUtil2.isEmpty(result.tasks)) {
                                downloadingList.addAll(result.tasks);
                                rebuildDisplayList(true);
                            }
                        }
                    }
                });
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object obj, RequestException error) {
                // The flag is cleared on the callback's own thread and only the notify is posted,
                // which brings back the load-more icon.
                loadingDownloading = false;
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
        loadDownloadingRequest.executeGet(GetTaskListRequest.TAG);
    }

    /**
     * description: 加载更多已经完成的任务
     */
    private void loadMoreFinished() {
        //若网络连接失败，则直接返回
        if (!WirelessUtils.isActiveNetworkConnected(context)) {
            ToastUtil2.show(context.getString(R.string.tips_no_net));
            return;
        }
        //load more
        loadingFinished = true;
        notifyDataSetChanged();
        int load_num;
        // Same paging rule against completeCount: with 18 of 25 loaded, 18 + 10 > 25, so it asks
        // for 7.
        if (completeCount != 0 && finishedList.size() + 10 > completeCount) {
            load_num = completeCount - finishedList.size();
        } else {
            load_num = 10;
        }
        // First argument 1 is used in every request whose results feed finishedList, with the
        // loaded size as the offset.
        loadFinishedRequest = new GetTaskListRequest(1, finishedList.size(), load_num, 0);
        loadFinishedRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {

            @Override
            public void onSuccess(final TaskListInfo result) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is appended after the current finished rows. The sorted rebuild
                        // reorders only the downloading section.
                        loadingFinished = false;
                        if (result != null) {
                            completeCount = result.completeNum;
                            downloadCount = result.dlNum;
                            if (!StringUtil2.isEmpty(result.tasks)) {
                                finishedList.addAll(result.tasks);
                                rebuildDisplayList(true);
                            }
                        }
                    }
                });
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object obj, RequestException error) {
                // As for the downloading page, the flag is cleared here and the redraw is posted.
                loadingFinished = false;
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
        loadFinishedRequest.executeGet(GetTaskListRequest.TAG);
    }

    /**
     * description: 刷新下载列表
     */
    private void refreshTasks() {
        //正在加载更多时不刷新
        if (loadingFinished || loadingDownloading) {
            return;
        }
        // size is captured when the tick starts and decides below whether the refresh makes one
        // request or two.
        final int size = downloadingList.size();
        int count = size;
        // The first request asks for 10 to 100 tasks from offset 0: 5 loaded asks for 10, 40 asks
        // for 40, and 150 asks for 100.
        if (count < 10) {
            count = 10;
        } else if (count > 100) {
            count = 100;
        }
        refreshRequest = new GetTaskListRequest(0, 0, count, 0);
        refreshRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {

            @Override
            public void onSuccess(TaskListInfo result) {
                // 超过100条时分两次请求
                if (size > 100) {
                    // With more than 100 loaded, a second request fetches the rest from offset 100
                    // (150 loaded gives 50 more). It appends that to the first page and only then
                    // applies the combined list. A null first page, or a failed second request,
                    // leaves the lists as they were.
                    if (result != null && result.tasks != null) {
                        final TaskListInfo result1 = result;
                        GetTaskListRequest refreshRequest1 = new GetTaskListRequest(0, 100, size - 100, 0);
                        refreshRequest1.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {
                            @Override
                            public void onSuccess(TaskListInfo result) {
                                if (result != null && result.tasks != null) {
                                    result1.tasks.addAll(result.tasks);
                                    applyTaskListInfo(result1);
                                }
                            }
                        })
                                .addErrorListener(new RequestCallbacks.FailureCallback() {
                                    @Override
                                    public void onFailure(Object obj, RequestException error) {
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                clearSpeeds();
                                            }
                                        });
                                    }
                                }).executeGet(GetTaskListRequest.TAG);
                    }
                } else {
                    // Up to 100 loaded, the single page is applied directly; a null result is
                    // ignored inside applyTaskListInfo.
                    applyTaskListInfo(result);
                }
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {

            @Override
            public void onFailure(Object obj, RequestException error) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed refresh zeroes the shown speeds, so the last known rates are
                        // not left on screen.
                        clearSpeeds();
                    }
                });
            }
        });
        refreshRequest.executeGet(GetTaskListRequest.TAG);
        // On every tick this separately fetches the first 10 finished tasks to pick up newly
        // completed ones; it registers no failure handler.
        refreshFinishedRequest = new GetTaskListRequest(1, 0, 10, 0);
        refreshFinishedRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {

            @Override
            public void onSuccess(final TaskListInfo result) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            downloadCount = result.dlNum;
                            completeCount = result.completeNum;
                            if (result.tasks != null && result.tasks.size() > 0) {
                                // Only state-11 tasks whose id is not yet in finishedList are
                                // added, each at index 0. New tasks A then B in the response end
                                // up as B, A at the top. Finished rows already held are not
                                // updated.
                                for (TaskInfo file : result.tasks) {
                                    if (file.state == 11) {
                                        boolean isExist = false;
                                        for (int i = 0; i < finishedList.size(); i++) {
                                            if (finishedList.get(i).id.equals(file.id)) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            finishedList.add(0, file);
                                        }
                                    }
                                }
                            }
                            // Both refresh responses write the two totals, so whichever is applied
                            // last decides them.
                            rebuildDisplayList(true);
                            if (displayList.size() > 0) {
                                notifyDataSetChanged();
                            } else {
                                notifyDataSetChanged();
                                if (listener != null) {
                                    listener.onListEmpty();
                                }
                            }
                        }

                    }
                });
            }
        });
        refreshFinishedRequest.executeGet(GetTaskListRequest.TAG);
    }

    /**
     * Sets speed to 0 on every downloading task and redraws; the lists keep their tasks.
     */
    private void clearSpeeds() {
        Iterator<TaskInfo> it = downloadingList.iterator();
        while (it.hasNext()) {
            TaskInfo task = it.next();
            task.speed = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Picks the action by comparing the button's current text with the two label strings, so the
     * label must equal one of those resources. A label matching neither leads only to the rebuild.
     */
    private class GroupTitleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                // Start all: the label flips at once, each downloading task is marked 112 locally,
                // and the recount then counts every one of them as waiting.
                if (textView.getText().toString().equals(context.getString(R.string.tv_task_group_title_start_all_btn))) {
                    textView.setText(R.string.tv_task_group_title_pause_all_btn);
                    startAllTasks();
                    Iterator<TaskInfo> it = downloadingList.iterator();
                    while (it.hasNext()) {
                        TaskInfo task = it.next();
                        task.state = 112;
                        task.dcdnChannel = null;
                    }
                    updateWaitingCount();
                } else if (textView.getText().toString().equals(context.getString(R.string.tv_task_group_title_pause_all_btn))) {
                    // Pause all: the label flips and each downloading task is marked 111 locally.
                    textView.setText(R.string.tv_task_group_title_start_all_btn);
                    pauseAllTasks();
                    Iterator<TaskInfo> it = downloadingList.iterator();
                    while (it.hasNext()) {
                        TaskInfo task = it.next();
                        task.state = 111;
                        task.dcdnChannel = null;
                    }
                }
                rebuildDisplayList(false);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id, so ids shift whenever displayList is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        HolderContent content;
        // Recycled rows already carry their holder in the tag. New rows are inflated without a
        // parent and bound once.
        if (convertView != null) {
            content = (HolderContent)convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.activity_cloud_add_list_adt_content, null);
            content = new HolderContent(convertView);
            convertView.setTag(content);
        }
        setItemData(position, content);
        return convertView;
    }
    /**
     * func: 更新等待的个数
     */
    public void updateWaitingCount() {
        // States 0 and 112 count as waiting; state 8 rows are not included.
        int waitingNum = 0;
        // The count is recomputed from downloadingList and assigned outright, replacing the
        // plus-one and minus-one adjustments made by status-area taps.
        Iterator<TaskInfo> it = downloadingList.iterator();
        while (it.hasNext()) {
            TaskInfo tempTask = it.next();
            if (tempTask.state == 0 || tempTask.state == 112) {
                waitingNum++;
            }
        }
        waitingCount = waitingNum;
    }

    /**
     * These getters return the internal lists themselves, not copies, so changes made through them
     * alter what the adapter shows after the next rebuild.
     */
    public List<TaskInfo> getAllTasks() {
        return displayList;
    }

    public List<TaskInfo> getDownloadingTasks() {
        return downloadingList;
    }

    public List<TaskInfo> getFinishedTasks() {
        return finishedList;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    /**
     * Stops any running timer first, so only the new one is held. The callback runs refreshTasks
     * on each tick and returns true to keep repeating; both schedule arguments are 2000.
     */
    public void startRefreshTimer() {
        stopRefreshTimer();
        refreshTimer = HandlerTimer.schedule(2000L, 2000L, new AbstractTimer.TimerCallback() {

            @Override
            public boolean shouldRepeat(AbstractTimer callee) {
                refreshTasks();
                return true;
            }
        });
    }

    /**
     * Calls fire() on the held timer, if there is one, then clears the field; with no timer it
     * only clears the field.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.fire();
        }
        refreshTimer = null;
    }

    /**
     * onListEmpty fires when applying a refresh leaves displayList empty. onTaskAction fires when
     * a row's more button is tapped outside edit mode.
     */
    public interface TaskAdapterListener {
        void onListEmpty();
        void onTaskAction(TaskInfo task);
    }
}
