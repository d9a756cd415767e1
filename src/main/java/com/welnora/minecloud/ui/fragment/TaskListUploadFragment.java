/*
 * Shows the upload half of a transfer list: a ListView of backup status rows, then unfinished
 * uploads, then finished uploads, with pause, resume, open, multi-select and delete actions.
 * displayTasks is the only adapter source. refreshTaskList2 rebuilds its task part from
 * UploadManager, while updatePhotoBackupItem and addSdcardBackupItem insert rows at its front and
 * headerCount tracks how many there are. Refreshes come from EventBus events, from the device
 * count query started in onActivityCreated, and from UiHandler messages for the sdcard progress
 * poll and the 3-second query timeout. Selection is stored as positions into displayTasks;
 * notifySelectionChanged turns them into tasks and reports counts and states to the host's
 * transmitListener.
 */
package com.welnora.minecloud.ui.fragment;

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
import com.welnora.minecloud.device.protocol.upload.FileUploadEvent;
import com.welnora.minecloud.device.protocol.upload.UploadErrorMessage;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.ui.account.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.activity.LocalImageViewerActivity;
import com.welnora.minecloud.ui.activity.QRCodeScannerActivity;
import com.welnora.minecloud.ui.activity.TaskListActivity;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.video.VideoHistoryManager;
import com.welnora.minecloud.ui.view.RoundProgressBar;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.TimeFormatUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.selectFile.ApkIconLoader;
import com.welnora.minecloud.util.transmitList.TransitOnScrollListener;
import com.welnora.minecloud.util.FileSizeUtil;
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
import java.util.Set;

/**
 * Registers on the default EventBus in onCreate and unregisters in onDestroy, so the
 * onEventMainThread methods only receive events between those two calls.
 */
public class TaskListUploadFragment extends TransmitBaseFragment {
    private static final String TAG = TaskListUploadFragment.class.getSimpleName();

    /**
     * Preference key for the "yyyy-MM-dd HH:mm:ss" time at which photo backup was last seen
     * complete; it is read back when no live backup event is available.
     */
    private static final String PHOTO_BACKUP_DONE_KEY = "prefs_backup_photo_done";
    /**
     * Action codes for applyBatchAction; that method also handles a third code, 0, that has no
     * constant.
     */
    private static final int ACTION_DELETE_SELECTED = 1;
    private static final int ACTION_PAUSE_SELECTED = 2;
    /**
     * What UiHandler messages carry: MSG_SDCARD_PROGRESS re-runs the sdcard progress poll 2
     * seconds after an unfinished result, and MSG_QUERY_TIMEOUT ends the loading state if the
     * sdcard count query has not answered within 3 seconds.
     */
    private static final int MSG_SDCARD_PROGRESS = 11;
    private static final int MSG_QUERY_TIMEOUT = 12;

    /**
     * Tasks from UploadManager split by status: every task with status 70 goes into finishedTasks
     * and every other one into uploadingTasks. Both lists are cleared and refilled on each
     * refreshTaskList2.
     */
    private List<UploadTaskInfo> uploadingTasks = Collections.synchronizedList(new ArrayList<UploadTaskInfo>());
    private List<UploadTaskInfo> finishedTasks = Collections.synchronizedList(new ArrayList<UploadTaskInfo>());
    /**
     * Adapter list in row order: headerCount backup rows with status 71, then uploadingTasks by
     * creation time, then finishedTasks by completion time. The positions kept for selection index
     * into this list.
     */
    private List<UploadTaskInfo> displayTasks = new ArrayList<>();

    /**
     * Holds the fragment only weakly, so delayed messages do not keep it alive.
     */
    private UiHandler uiHandler = new UiHandler(this);

    /**
     * Cast from getActivity() in onCreate, so the fragment assumes a TaskListActivity host. It is
     * also the Context used for inflating rows and reading strings.
     */
    private TaskListActivity taskActivity;

    /**
     * 上传任务列表
     */
    private ListView listView;
    /**
     * Prompt area shown instead of the list when no user is logged in, when there is no current
     * device, or when there are no rows at all; errorActionView2 is hidden in each of these cases.
     */
    private LinearLayout errorInfoLayout;
    private TextView errorTipView;
    private TextView errorActionView;
    private TextView errorActionView2;
    private BaseAdapter adapter;

    /**
     * Attached to the list in initAdapter and built around the shared ImageLoader instance that
     * the finished-row thumbnails also use.
     */
    TransitOnScrollListener scrollListener = new TransitOnScrollListener(
            ImageLoader.getInstance(), true, true);

    /**
     * Number of backup rows at the front of displayTasks. It goes up when one is inserted and down
     * when the photo row is removed. It is used to find where the uploading group header goes and
     * to keep these rows out of task counts.
     */
    private int headerCount = 0;


    /**
     * Raw Comparator over UploadTaskInfo whose order depends on mode: 0 puts the oldest creation
     * time first, 1 puts the newest completion time first, and 2 groups by statusOrder and breaks
     * ties by creation time. Any other mode treats all tasks as equal.
     */
    class SortComparator implements Comparator {
        private int mode;

        public SortComparator(int mode) {
            this.mode = mode;
        }

        /**
         * Times are compared through the sign of their difference, so the time modes return only
         * -1, 0 or 1. Mode 0 example: create times 100 and 250 give 100-250 < 0, so the result is
         * -1 and the older task sorts first. Mode 1 swaps the operands, so completion times 100
         * and 250 give 1 and the later completion sorts first.
         */
        public int compareTasks(UploadTaskInfo taskInfo1, UploadTaskInfo taskInfo2) {
            int ret = 0;
            switch (mode) {
                case 0: {
                    if (taskInfo1.getCreateTime() == taskInfo2.getCreateTime()) {
                        ret = 0;
                    } else {
                        ret = (taskInfo1.getCreateTime() - taskInfo2.getCreateTime()) > 0 ? 1 : -1;
                    }
                }
                break;
                case 1: {
                    if (taskInfo1.getCompleteTime() == taskInfo2.getCompleteTime()) {
                        ret = 0;
                    } else {
                        ret = (taskInfo2.getCompleteTime() - taskInfo1.getCompleteTime()) > 0 ? 1 : -1;
                    }
                }
                break;
                case 2: {
                    int order1 = statusOrder(taskInfo1);
                    int order2 = statusOrder(taskInfo2);

                    if (order1 == order2) {
                        if (taskInfo1.getCreateTime() == taskInfo2.getCreateTime()) {
                            ret = 0;
                        } else {
                            ret = (taskInfo1.getCreateTime() - taskInfo2.getCreateTime()) > 0 ? 1 : -1;
                        }
                    } else {
                        // Example: statuses 65 and 68 map to 10 and 13, giving -3, so the status
                        // 65 task sorts first. Equal ranks fall back to creation time.
                        ret = order1 - order2;
                    }
                }
                break;
                default: {
                    ret = 0;
                }
                break;
            }

            return ret;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Collections.sort passes list elements in unchecked, so an element that is not an
            // UploadTaskInfo fails here with ClassCastException.
            return compareTasks((UploadTaskInfo) o1, (UploadTaskInfo) o2);
        }
    }

    /**
     * refreshTaskList2 uses these for uploadingTasks (mode 0) and finishedTasks (mode 1).
     */
    private Comparator<? super UploadTaskInfo> createTimeComparator = new SortComparator(0);
    private Comparator<? super UploadTaskInfo> completeTimeComparator = new SortComparator(1);

    /**
     * Maps a status to a sort rank for SortComparator mode 2. Statuses 65 through 68 become 10
     * through 13 and 70 becomes 14. Any other status, including 69 and 71, becomes 99 and sorts
     * last.
     */
    private int statusOrder(UploadTaskInfo taskInfo1) {
        int ret = 0;
        switch (taskInfo1.getTaskStatus()) {
            case 65:
                ret = 10;
                break;
            case 66:
                ret = 11;
                break;
            case 67:
                ret = 12;
                break;
            case 68:
                ret = 13;
                break;
            case 70:
                ret = 14;
                break;
            default:
                ret = 99;
                break;
        }
        return ret;
    }

    /**
     * 编辑模式
     */
    private boolean editMode;
    /**
     * 选中的
     */
    private Set<Integer> selectedPositions;
    /**
     * 选中的去重合并的
     */
    private List<UploadTaskInfo> selectedTasks;

    /**
     * 当前是否处于显示状态
     */
    private boolean visibleToUser;

    /**
     * Set only when the sdcard count query returns code 0; refreshSdcardProgress does nothing
     * until then.
     */
    private boolean queryDone;
    /**
     * Set when a row's single-select area is tapped outside edit mode and passed on to
     * transmitListener. It is cleared by onEditModeExit, or by the host through setSingleSelect.
     */
    private boolean singleSelectPending;
    /**
     * File count from the query response. The progress poll treats a response count equal to this
     * value as finished.
     */
    private int sdcardFileCount;
    /**
     * Once true, updatePhotoBackupItem ignores every later backup event.
     */
    private boolean photoBackupDone;
    private UploadTaskInfo photoBackupItem;
    /**
     * Becomes true once any poll sees the counts differ. It decides whether completion stores a
     * fresh date and posts a statistic, or reuses the stored date.
     */
    private boolean sdcardBackupDone;
    private boolean sdcardBackupStarted;
    private UploadTaskInfo sdcardBackupItem;

    /**
     * Attaches an empty arguments Bundle, so getArguments() on this fragment returns a Bundle
     * rather than null.
     */
    public static TaskListUploadFragment newInstance() {
        Bundle args = new Bundle();
        TaskListUploadFragment fragment = new TaskListUploadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskActivity = (TaskListActivity) getActivity();
        // The selection containers are created here, before any view exists, because the adapter
        // and notifySelectionChanged read them. selectedPositions holds displayTasks indices;
        // selectedTasks holds the tasks at those indices, rebuilt on each selection change.
        selectedPositions = new HashSet<>();
        selectedTasks = Collections.synchronizedList(new LinkedList<UploadTaskInfo>());

        // The registration is guarded so a second onCreate on the same instance does not register
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout parameters are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_cloud_transmit_list, null);
        listView = ButterKnife.findById(view, R.id.lv_download_list);
        errorInfoLayout = ButterKnife.findById(view, R.id.ll_error_info);
        errorTipView = ButterKnife.findById(view, R.id.tv_error_tip);
        errorActionView = ButterKnife.findById(view, R.id.tv_error_action);
        errorActionView2 = ButterKnife.findById(view, R.id.tv_error_action2);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before the backup rows are added, because updatePhotoBackupItem
        // calls adapter.notifyDataSetChanged.
        initAdapter();

        // Loading stays visible until the count query answers or the timeout fires. Before that,
        // the current AutoBackupClient status is handled like an incoming BackupStatusEvent to
        // place the photo row.
        taskActivity.showLoading(getString(R.string.cadd_getting_list), true);

        //添加照片备份选项
        handleBackupStatus(AutoBackupClient.getInstance().getBackupStatus());

        // Whichever runs first, the query callback or MSG_QUERY_TIMEOUT, refreshes the list and
        // hides loading. The callback removes the timeout message, and the timeout cancels the
        // request by its OkGo tag.
        uiHandler.sendEmptyMessageDelayed(MSG_QUERY_TIMEOUT, 3000);
        //查询sdcard文件数量
        DevQueryRequest.request(new DevQueryRequest.QueryCallback() {
            @Override
            public void onResult(int code, String message, DevQueryRequest.QueryResponse queryResponse) {
                XLLog.d(TAG, code + ", " + "-----" + message + ", " + "-----" + queryResponse);
                // A nonzero code skips the sdcard row and polling, but the task list is still
                // refreshed and loading hidden.
                if (code == 0) {
                    queryDone = true;
                    // sdcardFileCount must be set before the poll compares against it.
                    // addSdcardBackupItem must also run first, because refreshSdcardProgress only
                    // starts when sdcardBackupItem is non-null.
                    sdcardFileCount = queryResponse.cnt;
                    //添加sd卡备份选项
                    addSdcardBackupItem();
                    //查询sdcard文件备份进度
                    refreshSdcardProgress();
                }
                // Runs after the backup rows are inserted, so they stay ahead of the task groups
                // in displayTasks.
                refreshTaskList2();
                taskActivity.hideLoading();
                uiHandler.removeMessages(MSG_QUERY_TIMEOUT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Title bar and bottom bar clicks are handled after the base class has seen them.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.left_btn:
                //选择按钮
                if (editMode) {
                    // In edit mode the left button selects every row index except backup rows
                    // (view type 2). When everything is already selected, the same button clears
                    // the selection.
                    if (isAllSelected()) {
                        selectedPositions.clear();
                    } else {
                        for (int i = 0; i < displayTasks.size(); i++) {
                            if (adapter.getItemViewType(i) != 2) {
                                selectedPositions.add(i);
                            }
                        }
                    }
                    notifySelectionChanged();
                } else {
                    // Outside edit mode the left button closes the host activity.
                    if (taskActivity != null) {
                        taskActivity.finish();
                    }
                }
                break;
            case R.id.right_btn:
                //右上角多选按钮
                if (editMode) {
                    exitEditMode();
                } else {
                    // Edit mode is only entered when at least one task row exists beyond the
                    // backup headers.
                    if (displayTasks.size() - headerCount > 0) {
                        startBatchEdit();
                    }
                }
                break;
            case R.id.common_bottom_bar_clear_text_view:
                // 全选
                onSelectAll();
                break;
            // The bottom bar delete button goes through onEditModeExit, which deletes the selected
            // tasks.
            case R.id.common_bottom_bar_delete_text_view:
                onEditModeExit();
                break;
        }
    }

    /**
     * Builds the anonymous adapter over displayTasks and wires row taps and long presses. It is
     * called once, from onActivityCreated, after the views have been bound.
     */
    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return displayTasks.size();
            }

            public UploadTaskInfo getTask(int position) {
                return displayTasks.get(position);
            }

            @Override
            public Object getItem(int position) {
                return getTask(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids are positions, so they shift whenever displayTasks changes.
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 3;
            }

            // Status 70 uses the finished row layout (1), status 71 the backup row (2), and every
            // other status the unfinished row (0).
            @Override
            public int getItemViewType(int position) {
                return displayTasks.get(position).getTaskStatus() == 70 ?
                        1 : (displayTasks.get(position).getTaskStatus() == 71 ? 2 : 0);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when its tag holds the holder class for this
                // type. Otherwise a new row is inflated and its holder is stored as the tag.
                int type = getItemViewType(position);
                UnfinishedViewHolder unfinishedHolder = null;
                FinishedViewHolder finishedHolder = null;
                BackupViewHolder backupHolder = null;

                switch (type) {
                    case 0:
                        if (convertView != null) {
                            Object tag = convertView.getTag();
                            if (tag instanceof UnfinishedViewHolder) {
                                unfinishedHolder = (UnfinishedViewHolder) tag;
                            }
                        }

                        if (unfinishedHolder == null) {
                            convertView = LayoutInflater.from(taskActivity).inflate(R.layout.item_transit_unfinished, parent, false);

                            unfinishedHolder = new UnfinishedViewHolder();
                            unfinishedHolder.nameView = (TextView) convertView.findViewById(R.id.tv_task_name);
                            unfinishedHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_task_size);
                            unfinishedHolder.operateIcon = (ImageView) convertView.findViewById(R.id.iv_operate);
                            unfinishedHolder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.iv_operate_progress);
                            unfinishedHolder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.ll_checkbox);
                            unfinishedHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
                            unfinishedHolder.statusView = (TextView) convertView.findViewById(R.id.tv_task_status);
                            unfinishedHolder.speedView = (TextView) convertView.findViewById(R.id.tv_task_speed);
                            unfinishedHolder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_transit_task_group);
                            unfinishedHolder.groupTitleView = (TextView) convertView.findViewById(R.id.tv_task_group_title);
                            unfinishedHolder.groupButton = (TextView) convertView.findViewById(R.id.tv_task_group_btn);
                            unfinishedHolder.singleSelectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_task_item_single_select);

                            convertView.setTag(unfinishedHolder);
                        }

                        // The group header lives inside the first unfinished row. Its click
                        // listener is cleared first because a recycled view may still carry an old
                        // one.
                        unfinishedHolder.groupLayout.setOnClickListener(null);
                        // The first unfinished row sits right after the backup headers, so the
                        // uploading group header appears only at position headerCount. Example:
                        // with both photo and sdcard rows present, headerCount is 2 and the header
                        // is drawn on row 2.
                        if (position == headerCount && uploadingTasks.size() > 0) {
                            unfinishedHolder.groupLayout.setVisibility(View.VISIBLE);
                            unfinishedHolder.groupTitleView.setText(String.format(getString(R.string.tv_task_group_title_uploading), uploadingTasks.size()));
                            unfinishedHolder.groupButton.setVisibility(View.VISIBLE);
                            final TextView groupButtonText = unfinishedHolder.groupButton;
                            // The button label defaults to the start-all text and switches to
                            // pause-all when any uploading task has status 65. The click handler
                            // chooses its action by comparing the current label with the pause-all
                            // string.
                            groupButtonText.setText(taskActivity.getResources().getString(R.string.tv_task_group_title_start_all_btn));
                            for (UploadTaskInfo info : uploadingTasks) {
                                if (info.getTaskStatus() == 65) {
                                    groupButtonText.setText(taskActivity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
                                    break;
                                }
                            }
                            unfinishedHolder.groupButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Pausing runs at once and flips the label. Starting goes
                                    // through NetChangeReceiver.runWithNetworkCheck and only
                                    // starts the tasks and flips the label inside its callback.
                                    if (taskActivity.getResources().getString(R.string.tv_task_group_title_pause_all_btn)
                                            .equals(groupButtonText.getText().toString())) {
                                        //全部暂停
                                        UploadManager.getInstance().pauseTasks(uploadingTasks);
                                        groupButtonText.setText(taskActivity.getResources().getString(R.string.tv_task_group_title_start_all_btn));
                                    } else {
                                        //全部开始
                                        NetChangeReceiver.runWithNetworkCheck(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                UploadManager.getInstance().startTasks(uploadingTasks);
                                                groupButtonText.setText(taskActivity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            unfinishedHolder.groupLayout.setVisibility(View.GONE);
                        }

                        final UploadTaskInfo task = getTask(position);
                        if (!TextUtils.isEmpty(task.getTaskName())) {
                            unfinishedHolder.nameView.setText(task.getTaskName());
                        }

                        // Negative file sizes are shown as zero. The uploaded size is formatted as
                        // it is.
                        long size = task.getFileSize();
                        if (size < 0) size = 0;
                        String uploadedText = FileSizeUtil.formatSize(task.getUploadSize());
                        String totalText = FileSizeUtil.formatSize(size);
                        unfinishedHolder.sizeView.setText(String.format(getString(R.string.tv_task_progress_cur_and_total), uploadedText, totalText));

                        // Status 65 also shows the current speed as a formatted size per second.
                        // Status 68 shows the message UploadErrorMessage returns for the task's
                        // error code. Statuses not listed leave the text empty.
                        String statusText = "";
                        unfinishedHolder.speedView.setVisibility(View.GONE);
                        switch (task.getTaskStatus()) {
                            case 65:
                                String speed = FileSizeUtil.formatSize((long) task.getNowSpeed()) + "/s";
                                unfinishedHolder.speedView.setVisibility(View.VISIBLE);
                                unfinishedHolder.speedView.setText(speed);
                                statusText = taskActivity.getResources().getString(R.string.task_list_item_status_uploading);
                                break;
                            case 66:
                                statusText = taskActivity.getResources().getString(R.string.task_list_item_status_waiting);
                                break;
                            case 67:
                                statusText = taskActivity.getResources().getString(R.string.task_list_item_status_pause);
                                break;
                            case 68:
                                statusText = UploadErrorMessage.getMessage(task.getErrorCode());
                                break;
                            case 69:
                                statusText = taskActivity.getResources().getString(R.string.task_list_item_status_cancel);
                                break;
                        }
                        unfinishedHolder.statusView.setText(statusText);

                        // The percentage comes from uploaded and total bytes in float arithmetic,
                        // truncated to an int. Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
                        int progress = (int) (Float.valueOf(task.getUploadSize()) * 100 / (task.getFileSize()));

                        // In edit mode the per-row controls are hidden or disabled, and the
                        // checkbox mirrors whether this position is in selectedPositions.
                        if (editMode) {
                            unfinishedHolder.groupButton.setVisibility(View.GONE);
                            unfinishedHolder.operateIcon.setEnabled(false);
                            unfinishedHolder.progressBar.setEnabled(false);
                            unfinishedHolder.progressBar.setVisibility(View.GONE);
                            unfinishedHolder.singleSelectLayout.setVisibility(View.GONE);
                            unfinishedHolder.checkBoxLayout.setVisibility(View.VISIBLE);
                            if (selectedPositions.contains(position)) {
                                unfinishedHolder.checkBox.setChecked(true);
                            } else {
                                unfinishedHolder.checkBox.setChecked(false);
                            }
                        } else {
                            unfinishedHolder.groupButton.setVisibility(View.VISIBLE);
                            unfinishedHolder.operateIcon.setEnabled(true);
                            unfinishedHolder.progressBar.setEnabled(true);

                            unfinishedHolder.singleSelectLayout.setVisibility(View.VISIBLE);
                            unfinishedHolder.checkBoxLayout.setVisibility(View.GONE);
                            // Outside edit mode, tapping the single-select area makes this row the
                            // only selection and reports it with singleSelectPending true, while
                            // editMode stays false.
                            unfinishedHolder.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!editMode) {
                                        singleSelectPending = true;
                                        selectedPositions.clear();
                                        selectedPositions.add(position);
                                        notifySelectionChanged();
                                    }
                                }
                            });
                            // Statuses 65 and 66 show the pause icon and the progress ring, and
                            // both pause this task. Every other status hides the ring and shows a
                            // resume icon that starts the task through the network check.
                            switch (task.getTaskStatus()) {
                                case 65:
                                case 66:
                                    unfinishedHolder.operateIcon.setImageResource(R.drawable.transit_task_pause);
                                    unfinishedHolder.operateIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            UploadManager.getInstance().pauseTask(task);
                                        }
                                    });

                                    unfinishedHolder.progressBar.setVisibility(View.VISIBLE);
                                    unfinishedHolder.progressBar.setProgress(progress);
                                    unfinishedHolder.progressBar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            UploadManager.getInstance().pauseTask(task);
                                        }
                                    });
                                    break;
                                case 67:
                                case 68:
                                case 69:
                                default:
                                    unfinishedHolder.progressBar.setVisibility(View.GONE);
                                    unfinishedHolder.operateIcon.setImageResource(R.drawable.transit_task_resume_upload);
                                    unfinishedHolder.operateIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            NetChangeReceiver.runWithNetworkCheck(
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            UploadManager.getInstance().startTask(task);
                                                        }
                                                    });

                                        }
                                    });
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (convertView != null) {
                            Object tag = convertView.getTag();
                            if (tag instanceof FinishedViewHolder) {
                                finishedHolder = (FinishedViewHolder) tag;
                            }
                        }

                        if (finishedHolder == null) {
                            finishedHolder = new FinishedViewHolder();
                            convertView = LayoutInflater.from(taskActivity).inflate(R.layout.item_transit_finished, parent, false);

                            finishedHolder.nameView = (TextView) convertView.findViewById(R.id.tv_task_name);
                            finishedHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_task_size);
                            finishedHolder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_task_type);
                            finishedHolder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.ll_checkbox);
                            finishedHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
                            finishedHolder.timeView = (TextView) convertView.findViewById(R.id.tv_task_time);
                            finishedHolder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_transit_task_group);
                            finishedHolder.groupTitleView = (TextView) convertView.findViewById(R.id.tv_task_group_title);
                            finishedHolder.groupButton = (TextView) convertView.findViewById(R.id.tv_task_group_btn);
                            finishedHolder.singleSelectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_task_item_single_select);
                            convertView.setTag(finishedHolder);
                        }

                        finishedHolder.groupLayout.setOnClickListener(null);
                        // The finished group header appears on the first finished row, whose
                        // offset past the headers equals the number of uploading tasks. Example:
                        // headerCount 1 and 3 uploading tasks put it on position 4.
                        if (position - headerCount == uploadingTasks.size() && finishedTasks.size() > 0) {
                            finishedHolder.groupLayout.setVisibility(View.VISIBLE);
                            finishedHolder.groupTitleView.setText(String.format(getString(R.string.tv_task_group_title_done), finishedTasks.size()));
                            finishedHolder.groupButton.setVisibility(View.GONE);
                        } else {
                            finishedHolder.groupLayout.setVisibility(View.GONE);
                        }

                        UploadTaskInfo taskInfo = getTask(position);
                        // The file type is judged from the local path. Type 2 gets its icon from
                        // ApkIconLoader, type 5 is loaded from the local file through
                        // ImageLoader2, and other types show a static icon chosen by task name.
                        int fileType = FileTypeUtil2.getFileType(taskInfo.getLocalFilePath());

                        if (fileType == 2) {
                            finishedHolder.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Pending ImageLoader loads for this recycled ImageView are cancelled,
                            // so a late result cannot replace the icon set here.
                            ImageLoader.getInstance().cancelDisplayTask(finishedHolder.typeIcon);
                            ApkIconLoader.getInstance().display(taskInfo.getLocalFilePath(), finishedHolder.typeIcon, R.drawable.pic_default);
                        } else if (fileType == 5) {
                            finishedHolder.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageLoader2.displayImage("file://" + taskInfo.getLocalFilePath(), finishedHolder.typeIcon);
                        } else {
                            finishedHolder.typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            ImageLoader.getInstance().cancelDisplayTask(finishedHolder.typeIcon);
                            finishedHolder.typeIcon.setImageResource(FileTypeUtil2.getFileIconRes(taskInfo.getTaskName(), false));
                        }

                        if (!TextUtils.isEmpty(taskInfo.getTaskName())) {
                            finishedHolder.nameView.setText(taskInfo.getTaskName());
                        }

                        // Finished rows show completion time and total size instead of progress
                        // and speed.
                        finishedHolder.timeView.setText(TimeFormatUtil.formatDateTime(taskInfo.getCompleteTime()));

                        long bytes = taskInfo.getFileSize();
                        if (bytes < 0) bytes = 0;
                        String sizeStr = FileSizeUtil.formatSize(bytes);
                        finishedHolder.sizeView.setText(sizeStr);

                        if (editMode) {
                            finishedHolder.singleSelectLayout.setVisibility(View.GONE);
                            finishedHolder.checkBoxLayout.setVisibility(View.VISIBLE);
                            if (selectedPositions.contains(position)) {
                                finishedHolder.checkBox.setChecked(true);
                            } else {
                                finishedHolder.checkBox.setChecked(false);
                            }
                        } else {
                            finishedHolder.singleSelectLayout.setVisibility(View.VISIBLE);
                            finishedHolder.checkBoxLayout.setVisibility(View.GONE);
                            // Same single-select behaviour as unfinished rows: this position
                            // becomes the only selection with singleSelectPending set.
                            finishedHolder.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!editMode) {
                                        singleSelectPending = true;
                                        selectedPositions.clear();
                                        selectedPositions.add(position);
                                        notifySelectionChanged();
                                    }
                                }
                            });
                        }
                        break;
                    case 2:
                        if (convertView != null) {
                            Object tag = convertView.getTag();
                            if (tag instanceof BackupViewHolder) {
                                backupHolder = (BackupViewHolder) tag;
                            }
                        }

                        if (backupHolder == null) {
                            backupHolder = new BackupViewHolder();
                            convertView = LayoutInflater.from(taskActivity).inflate(R.layout.item_backup, parent, false);
                            backupHolder.typeIcon = ButterKnife.findById(convertView, R.id.image_backup_type);
                            backupHolder.nameView = ButterKnife.findById(convertView, R.id.tv_task_name);
                            backupHolder.statusView = ButterKnife.findById(convertView, R.id.tv_task_status);
                            convertView.setTag(backupHolder);
                        }

                        taskInfo = getTask(position);
                        // Backup rows are told apart by identity against the two stored items.
                        // Their status line is the errorMsg field, which the backup update methods
                        // fill.
                        if (taskInfo == sdcardBackupItem) {
                            backupHolder.typeIcon.setBackgroundResource(R.drawable.icon_sd_backup);
                        } else if (taskInfo == photoBackupItem) {
                            backupHolder.typeIcon.setBackgroundResource(R.drawable.query_dir_pic_default);
                        }
                        backupHolder.nameView.setText(taskInfo.getTaskName());
                        backupHolder.statusView.setText(taskInfo.getErrorMsg());
                        break;
                    default:
                        convertView = null;
                        break;
                }

                return convertView;
            }

            class UnfinishedViewHolder {
                TextView nameView;
                TextView sizeView;
                TextView statusView;
                TextView speedView;

                ImageView operateIcon;
                RoundProgressBar progressBar;
                CheckBox checkBox;
                LinearLayout checkBoxLayout;

                RelativeLayout groupLayout;
                TextView groupTitleView;
                TextView groupButton;

                RelativeLayout singleSelectLayout;
            }

            class FinishedViewHolder {
                ImageView typeIcon;
                TextView nameView;
                TextView sizeView;
                TextView timeView;
                CheckBox checkBox;
                LinearLayout checkBoxLayout;

                RelativeLayout groupLayout;
                TextView groupTitleView;
                TextView groupButton;

                RelativeLayout singleSelectLayout;
            }

            class BackupViewHolder {
                ImageView typeIcon;
                TextView nameView;
                TextView statusView;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);

        // In edit mode a tap toggles the row's position in the selection, ignoring backup rows.
        // Otherwise unfinished and finished rows open their local file, and backup rows do
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    if (adapter.getItemViewType(position) != 2) {
                        if (selectedPositions.contains(position)) {
                            // selectedPositions is a Set of Integer, so remove(position) autoboxes
                            // and removes the value rather than an index.
                            selectedPositions.remove(position);
                        } else {
                            selectedPositions.add(position);
                        }
                        notifySelectionChanged();
                    }
                } else {
                    UploadTaskInfo task = (UploadTaskInfo) adapter.getItem(position);
                    XLLog.d(TAG, task.toString());
                    int viewType = adapter.getItemViewType(position);
                    if (viewType == 0 || viewType == 1) {
                        openTaskFile(task);
                    }

                }

            }
        });

        // A long press enters edit mode with the pressed row preselected, or with nothing selected
        // if it is a backup row. The event is always consumed, even when edit mode is already on.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!editMode) {
                    enterEditMode(adapter.getItemViewType(position) != 2 ? position : -1);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * The photo row is only created or updated when photo or sdcard auto backup is enabled for the
     * current device. Otherwise the event is ignored and any existing row is left unchanged.
     */
    private void handleBackupStatus(BackupStatusEvent backupEvent) {
        boolean photoAutoBackup = AppConfig.getInstance().isPhotoAutoBackupEnabled(DeviceManager.getInstance().getCurrentDeviceId());
        boolean sdcardAutoBackup = AppConfig.getInstance().isSdcardAutoBackupEnabled(DeviceManager.getInstance().getCurrentDeviceId());

        if (photoAutoBackup || sdcardAutoBackup) updatePhotoBackupItem(backupEvent);
    }

    private void updatePhotoBackupItem(BackupStatusEvent backupEvent) {
        if (!photoBackupDone) {
            XLLog.d(TAG, "backupEvent.toString()-->" + backupEvent);
            // Created lazily with status 71 so the adapter draws it as a backup row. The current
            // time is appended to its task id.
            if (photoBackupItem == null) {
                photoBackupItem = new UploadTaskInfo();
                photoBackupItem.setTaskId(getString(R.string.setting_sd_photo_backup) + "_" + System.currentTimeMillis());
                photoBackupItem.setTaskName(getString(R.string.setting_sd_photo_backup));
                photoBackupItem.setTaskStatus(71);
            }

            if (backupEvent != null && backupEvent.getState() != -1) {
                // Equal counts mean the backup is finished: the current time is stored under
                // PHOTO_BACKUP_DONE_KEY and shown. Otherwise the text gets the remaining and total
                // counts; for example, total 50 and done 20 show 30 and 50.
                if (backupEvent.getDoneCount() == backupEvent.getTotalCount()) {
                    photoBackupDone = true;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String doneDate = format.format(new Date());
                    AppConfig.getInstance().putString(PHOTO_BACKUP_DONE_KEY, doneDate);
                    photoBackupItem.setErrorMsg(getString(R.string.backup_done, doneDate));
                } else {
                    photoBackupItem.setErrorMsg(getString(R.string.backuping, (backupEvent.getTotalCount() - backupEvent.getDoneCount()), backupEvent.getTotalCount()));
                }

            } else {
                // A null event or state -1 also freezes the row. It shows the last stored finish
                // time, or it is removed and headerCount decremented when no time was ever stored.
                photoBackupDone = true;
                String doneDate = AppConfig.getInstance().getString(PHOTO_BACKUP_DONE_KEY, "");
                if (StringUtil.isEmpty(doneDate)) {
                    if (displayTasks.remove(photoBackupItem)) {
                        headerCount--;
                        adapter.notifyDataSetChanged();
                    }
                    photoBackupItem = null;
                } else {
                    photoBackupItem.setErrorMsg(getString(R.string.backup_done, doneDate));
                }
            }

            // The row is inserted at index 0 only the first time; later calls only redraw the
            // adapter.
            if (photoBackupItem != null) {
                if (!displayTasks.contains(photoBackupItem)) {
                    displayTasks.add(0, photoBackupItem);
                    headerCount++;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the device for sdcard backup progress. It starts only after a successful count query
     * has created the sdcard row, and it stops once the counts match or a request fails.
     */
    private void refreshSdcardProgress() {
        if ((!sdcardBackupDone) && queryDone && (sdcardBackupItem != null)) {
            DevProgressRequest.request(new DevProgressRequest.ProgressCallback() {

                @Override
                public void onResult(int code, String message, DevProgressRequest.ProgressResponse progressResponse) {
                    XLLog.d(TAG, code + ",===== " + message + ", =====" + progressResponse);
                    if (code == 0) {
                        // Matching counts end the poll. Example: with 120 files and a response cnt
                        // of 120, the backup is marked done. If an earlier poll saw a difference,
                        // the current time is stored and a BACKUP_SDCARD_FILE statistic with the
                        // file count is posted. Otherwise the stored date is shown, with the
                        // current time only as its default.
                        if (progressResponse.cnt == sdcardFileCount) {
                            sdcardBackupDone = true;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String doneDate = format.format(new Date());
                            if (sdcardBackupStarted) {
                                AppConfig.getInstance().putString("prefs_backup_sdcard_done", doneDate);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("file_count", "" + sdcardFileCount);
                                StatManager.postAsync(ReportEvent.BACKUP_SDCARD_FILE.path, map, null, null);
                            } else {
                                doneDate = AppConfig.getInstance().getString("prefs_backup_sdcard_done", doneDate);
                            }
                            sdcardBackupItem.setErrorMsg(getString(R.string.backup_done, doneDate));
                            uiHandler.removeMessages(MSG_SDCARD_PROGRESS);
                        } else {
                            sdcardBackupStarted = true;
                            // Shows the difference between the counts out of sdcardFileCount. For
                            // example, 120 files and cnt 45 show 75 of 120. The next poll is
                            // queued for 2 seconds later through MSG_SDCARD_PROGRESS.
                            int backupProgress = sdcardFileCount - progressResponse.cnt;
                            sdcardBackupItem.setErrorMsg(getString(R.string.backuping, backupProgress, sdcardFileCount));
                            uiHandler.sendEmptyMessageDelayed(MSG_SDCARD_PROGRESS, 2000);
                        }
                    } else {
                        // An error code stops polling for this fragment; the row keeps its
                        // previous text.
                        sdcardBackupDone = true;
                        uiHandler.removeMessages(MSG_SDCARD_PROGRESS);
                    }
                    // Runs after every result, so the row text is redrawn after each poll.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The sdcard row is only added when a finish date was stored earlier. It goes after the photo
     * row when that row is in the list, otherwise at the top, and it is counted in headerCount.
     */
    private void addSdcardBackupItem() {
        String lastDate = AppConfig.getInstance().getString("prefs_backup_sdcard_done", "");
        if (!StringUtil.isEmpty(lastDate)) {
            sdcardBackupItem = new UploadTaskInfo();
            sdcardBackupItem.setTaskId(getString(R.string.sdcard_backup_activity_title) + "_" + System.currentTimeMillis());
            sdcardBackupItem.setTaskName(getString(R.string.sdcard_backup_activity_title));
            sdcardBackupItem.setTaskStatus(71);
            sdcardBackupItem.setErrorMsg(getString(R.string.backup_done, lastDate));
            if (displayTasks.contains(photoBackupItem)) {
                displayTasks.add(1, sdcardBackupItem);
            } else {
                displayTasks.add(0, sdcardBackupItem);
            }
            headerCount++;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the visible state from login, current device and UploadManager. It returns early
     * when the view has not been created or the fragment is not added, which covers events that
     * arrive outside that window.
     */
    private void refreshTaskList2() {
        if (listView == null || getActivity() == null || !isAdded()) {
            return;
        }

        UserInfo info = UserManager.getInstance().getUserInfo();
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // With no user info or no login, the list is replaced by a prompt whose action opens the
        // login screen, and the bottom bar is hidden.
        if (info == null || !UserManager.getInstance().isLoggedIn()) {
            listView.setVisibility(View.GONE);
            errorInfoLayout.setVisibility(View.VISIBLE);
            errorActionView.setVisibility(View.VISIBLE);
            errorActionView2.setVisibility(View.GONE);
            errorTipView.setText(R.string.more_feature_transit_no_login);
            errorActionView.setText(R.string.more_feature_action_goto_login);
            errorActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginAuthCodeActivity.start(taskActivity);
                }
            });
            updateBottomBar(false);
        } else {
            // With a login but no current device, the prompt's action opens QRCodeScannerActivity
            // with argument 1, and the bottom bar is hidden.
            if (device == null) {
                listView.setVisibility(View.GONE);
                errorInfoLayout.setVisibility(View.VISIBLE);
                errorActionView.setVisibility(View.VISIBLE);
                errorActionView2.setVisibility(View.GONE);
                errorTipView.setText(R.string.more_feature_transit_no_device);
                errorActionView2.setText(R.string.more_feature_transit_error_tip_scancode);
                errorActionView.setText(R.string.more_feature_action_goto_get_device);
                errorActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QRCodeScannerActivity.start(getActivity(), 1);
                    }
                });
                errorActionView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QRCodeScannerActivity.start(getActivity(), 1);
                    }
                });
                updateBottomBar(false);
            } else {
                listView.setVisibility(View.VISIBLE);
                errorInfoLayout.setVisibility(View.GONE);
                updateBottomBar(true);
                // Old task rows are removed only when every one of them is still present. Backup
                // rows stay because they are never in these lists.
                if (displayTasks.containsAll(uploadingTasks)) {
                    displayTasks.removeAll(uploadingTasks);
                }
                uploadingTasks.clear();

                if (displayTasks.containsAll(finishedTasks)) {
                    displayTasks.removeAll(finishedTasks);
                }
                finishedTasks.clear();

                // A null list from UploadManager is treated as empty.
                List<UploadTaskInfo> allTasks = UploadManager.getInstance().getTaskList(device.getDeviceId(), info.userId);

                if (allTasks != null) {
                    for (UploadTaskInfo taskInfo : allTasks) {
                        if (taskInfo.getTaskStatus() == 70) {
                            finishedTasks.add(taskInfo);
                        } else {
                            uploadingTasks.add(taskInfo);
                        }
                    }
                }

                // Both groups are sorted before being appended behind the backup rows: uploading
                // tasks with the oldest creation first, finished tasks with the newest completion
                // first.
                Collections.sort(uploadingTasks, createTimeComparator);
                Collections.sort(finishedTasks, completeTimeComparator);
                displayTasks.addAll(uploadingTasks);
                displayTasks.addAll(finishedTasks);

                adapter.notifyDataSetChanged();

                // The no-task prompt appears only when the list is completely empty; a backup row
                // alone keeps the list visible.
                if (displayTasks.size() == 0) {
                    try {
                        listView.setVisibility(View.GONE);
                        errorInfoLayout.setVisibility(View.VISIBLE);
                        errorActionView.setVisibility(View.GONE);
                        errorActionView2.setVisibility(View.GONE);
                        errorTipView.setText(getActivity().getResources().getText(R.string.more_feature_transit_no_task_upload));
                        updateBottomBar(false);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The bottom bar is only changed while visibleToUser, set by onSelectionModeChanged, is true.
     */
    private void updateBottomBar(boolean showLayout) {
        if (visibleToUser) {
            transmitListener.showBottomBar(showLayout, editMode);
        }
    }

    /**
     * Opens the local copy of a task. It first checks that the file exists, then picks the viewer
     * by file type. Any exception becomes a failure toast.
     */
    private void openTaskFile(final UploadTaskInfo taskInfo) {
        try {
            File file = new File(taskInfo.getLocalFilePath());
            if (file.exists()) {
                int fileType = FileTypeUtil2.getFileType(file.getName());
                if (fileType == 2) {
                    // For a finished task, the video player also gets a DiskFile for the remote
                    // copy. Its path is extraField1 or, when that is empty, remoteDir plus "/"
                    // plus the task name. Unfinished tasks pass null instead.
                    if (taskInfo.getTaskStatus() == 70) {
                        String remotePath = taskInfo.getExtraField1();
                        if (TextUtils.isEmpty(remotePath)) {
                            remotePath = taskInfo.getRemoteDir() + "/" + taskInfo.getTaskName();
                        }
                        DiskFile diskFile = new DiskFile();
                        diskFile.setDeviceId(taskInfo.getDeviceId());
                        diskFile.setPath(remotePath);
                        diskFile.setSize(taskInfo.getFileSize());
                        VideoHistoryManager.playVideo(taskActivity, diskFile, file);
                    } else {
                        VideoHistoryManager.playVideo(taskActivity, null, file);
                    }
                } else if (fileType == 5) {
                    LocalImageViewerActivity.start(taskActivity, file.getAbsolutePath());
                } else {
                    XLLog.d("OpenFileActivity", "taskInfo.getRemoteDir() = " + taskInfo.getRemoteDir() + ", getTaskName = " + taskInfo.getTaskName());
                    // Every other type opens OpenFileActivity with the remote directory, name,
                    // completion time and size.
                    OpenFileActivity.start(taskActivity, taskInfo.getRemoteDir(), taskInfo.getTaskName(), taskInfo.getCompleteTime(), taskInfo.getFileSize());
                }
            } else {
                ToastUtil2.showToast(R.string.open_phone_file_fail_no_exist);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil2.showToast(R.string.open_phone_file_fail);
        }
    }

    private void startBatchEdit() {
        enterEditMode(-1);
    }

    /**
     * Redraws the rows, then rebuilds selectedTasks from selectedPositions in set order, skipping
     * positions past the end of displayTasks. It reports edit mode, the single-select flag, the
     * selected count, the task row count without headers, and whether the selection holds status
     * 67/68, status 65/66, or anything at all.
     */
    private void notifySelectionChanged() {
        if (selectedPositions == null || selectedTasks == null) {
            return;
        }

        adapter.notifyDataSetChanged();

        selectedTasks.clear();
        for (int pos : selectedPositions) {
            if (pos < displayTasks.size()) {
                selectedTasks.add(displayTasks.get(pos));
            }
        }

        if (transmitListener != null) {
            transmitListener.onSelectionChanged(editMode, singleSelectPending, selectedTasks.size(),
                    displayTasks.size() - headerCount,
                    hasResumableSelection(),
                    hasActiveSelection(),
                    hasSelection());
        }
    }

    /**
     * True when any selected task has status 67 or 68.
     */
    private boolean hasResumableSelection() {
        if (selectedTasks == null || selectedTasks.isEmpty()) {
            return false;
        }
        for (UploadTaskInfo info : selectedTasks) {
            if (info.getTaskStatus() == 67
                    || info.getTaskStatus() == 68) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any selected task has status 65 or 66.
     */
    private boolean hasActiveSelection() {
        if (selectedTasks == null || selectedTasks.isEmpty()) {
            return false;
        }
        for (UploadTaskInfo info : selectedTasks) {
            if (info.getTaskStatus() == 66
                    || info.getTaskStatus() == 65) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSelection() {
        return selectedTasks != null && !selectedTasks.isEmpty();
    }

    private boolean hasSelectedTasks() {
        return selectedTasks != null && selectedTasks.size() != 0;
    }

    /**
     * A position of -1, or one out of range, enters edit mode with an empty selection.
     */
    public void enterEditMode(int position) {
        editMode = true;
        selectedPositions.clear();
        if (position >= 0 && position < displayTasks.size()) {
            selectedPositions.add(position);
        }
        notifySelectionChanged();
    }

    @Override
    public void onSelectionModeChanged(boolean show) {
        // Besides storing visibility, it re-runs refreshTaskList2 so the bottom bar follows the
        // new state.
        visibleToUser = show;
        refreshTaskList2();
    }

    /**
     * Lets the host reset the flag; the new value is sent with the next notifySelectionChanged.
     */
    public void setSingleSelect(boolean singleSelectPending) {
        this.singleSelectPending = singleSelectPending;
    }

    /**
     * Compares counts only, so it depends on the selection never holding header rows; select-all,
     * taps and long presses all skip them.
     */
    public boolean isAllSelected() {
        return selectedTasks.size() == (displayTasks.size() - headerCount);
    }

    public int getSelectedCount() {
        return selectedTasks != null ? selectedTasks.size() : 0;
    }

    /**
     * The positions are cleared before notifying, so the listener sees zero selected tasks with
     * editMode false.
     */
    public void exitEditMode() {
        editMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
        }
        notifySelectionChanged();
    }

    /**
     * Returns the live synchronized list, which the next notifySelectionChanged clears and
     * refills.
     */
    public List<UploadTaskInfo> getSelectedTasks() {
        return selectedTasks;
    }

    @Override
    public void onDataRefresh() {
        // Starts every selected task and leaves edit mode. onEditModeEnter below pauses them
        // instead. Both do nothing when the selection is empty.
        if (hasSelectedTasks()) {
            UploadManager.getInstance().startTasks(selectedTasks);
            exitEditMode();
        }
    }

    @Override
    public void onEditModeEnter() {
        if (hasSelectedTasks()) {
            UploadManager.getInstance().pauseTasks(selectedTasks);
            exitEditMode();
        }
    }

    @Override
    public void onEditModeExit() {
        // The selection is copied before deleting because applyBatchAction calls exitEditMode,
        // which clears and rebuilds selectedTasks.
        singleSelectPending = false;
        if (hasSelectedTasks()) {
            List<UploadTaskInfo> deleteTasks = new LinkedList<>();
            deleteTasks.addAll(selectedTasks);
            applyBatchAction(ACTION_DELETE_SELECTED, deleteTasks);
        }
    }

    /**
     * ACTION_DELETE_SELECTED deletes the given tasks and leaves edit mode. ACTION_PAUSE_SELECTED
     * calls the same deleteTasks without leaving edit mode. Action 0 ignores the argument and
     * deletes finishedTasks. Every action ends by telling TaskListActivity to drop its edit state.
     */
    private void applyBatchAction(int action, List<UploadTaskInfo> taskInfos) {
        switch (action) {
            case ACTION_DELETE_SELECTED:
                UploadManager.getInstance().deleteTasks(taskInfos, false);
                exitEditMode();
                break;
            case ACTION_PAUSE_SELECTED:
                UploadManager.getInstance().deleteTasks(taskInfos, false);
                break;
            case 0:
                UploadManager.getInstance().deleteTasks(finishedTasks, false);
                break;
        }
        taskActivity.updateEditState(false);
    }

    @Override
    public boolean handleBackPressed() {
        // Back first leaves edit mode and consumes the press; otherwise the host handles it.
        if (editMode) {
            exitEditMode();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Outstanding progress and count requests are cancelled by their OkGo tags, and queued
        // progress polls are removed.
        OkGo.getInstance().cancelTag(DevProgressRequest.TAG);
        OkGo.getInstance().cancelTag(DevQueryRequest.TAG);
        uiHandler.removeMessages(MSG_SDCARD_PROGRESS);
    }

    /**
     * EventBus calls these on the main thread. Backup events update the photo row, and upload,
     * login, logout and user info events all rebuild the list.
     */
    public void onEventMainThread(BackupStatusEvent backupEvent) {
        handleBackupStatus(backupEvent);
    }

    public void onEventMainThread(FileUploadEvent event) {
        XLLog.e(TAG, "onEvent FileUploadEvent....refreshTaskList();");
        refreshTaskList2();
    }

    public void onEventMainThread(UserManager.UserLoginEvent event) {
        refreshTaskList2();
    }

    public void onEventMainThread(UserManager.UserLogoutEvent event) {
        refreshTaskList2();
    }

    public void onEventMainThread(UserManager.UserInfoEvent event) {
        refreshTaskList2();
    }

    /**
     * Holds the fragment weakly and ignores messages once it is gone, not added, or has no
     * activity.
     */
    private static class UiHandler extends Handler {
        private WeakReference<TaskListUploadFragment> fragmentRef;

        private UiHandler(TaskListUploadFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TaskListUploadFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded() || fragment.taskActivity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_SDCARD_PROGRESS:
                    fragment.refreshSdcardProgress();
                    break;
                // On timeout the count query is abandoned, and the list is shown and loading
                // hidden without waiting for it.
                case MSG_QUERY_TIMEOUT:
                    OkGo.getInstance().cancelTag(DevQueryRequest.TAG);
                    fragment.refreshTaskList2();
                    fragment.taskActivity.hideLoading();
                    break;
            }
        }
    }
}
