/*
 * Shows the signed-in user's download tasks for the current device as one list, an unfinished
 * section followed by a finished one, and runs select, pause, resume, delete and clear actions on
 * them. setVisible and every EventBus event call refreshContent, which filters
 * DownloadFileManager's tasks by device and user, sorts them into downloadingList and finishedList
 * and joins them into allItems, the list the adapter reads. Selection is kept as positions in
 * allItems; notifySelectionChanged maps them to selectedItems and reports to transmitListener, and
 * batch actions work on selectedItems. initAdapter must run before refreshContent, and most of
 * these methods lock the fragment itself.
 */
package com.welnora.minecloud.ui.upload.tasklist;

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
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui.upload.imgviewer.LocalImageViewerActivity;
import com.welnora.minecloud.ui2.customview.RoundProgressBar;
import com.welnora.minecloud.ui2.dialog.DeleteConfirmDialog;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;
import com.welnora.minecloud.util.transmitList.TransitOnScrollListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Inherits transmitListener and an onClick hook from TransmitBaseFragment; the hosting activity
 * must be a TaskListActivity because onCreate casts to it.
 */
public class TaskListDownloadFragment extends TransmitBaseFragment {

    private final static String TAG = TaskListDownloadFragment.class.getSimpleName();
    /**
     * Sort modes passed to SortComparator: creation time oldest first for unfinished tasks,
     * completion time newest first for finished ones; SortComparator also accepts a mode 2 that
     * orders by state rank.
     */
    private static final int SORT_BY_CREATE_TIME = 0;
    private static final int SORT_BY_COMPLETE_TIME = 1;

    private TaskListActivity activity;
    private ListView listView;
    private TextView errorAction;
    private TextView errorActionSecond;

    /**
     * Replaced with new lists on each refresh rather than cleared in place; allItems holds
     * downloadingList's entries first, so row index downloadingList.size() is the first finished
     * row.
     */
    private List<DownloadInfo> downloadingList = new ArrayList<>();
    private List<DownloadInfo> finishedList = new ArrayList<>();
    private Comparator<? super DownloadInfo> downloadingComparator = new SortComparator(SORT_BY_CREATE_TIME);
    private Comparator<? super DownloadInfo> finishedComparator = new SortComparator(SORT_BY_COMPLETE_TIME);

    private DeleteConfirmDialog clearDialog;
    /**
     * visible gates bottom-bar updates, editMode switches rows to checkboxes and multi-select, and
     * singleSelect marks a selection made by tapping one row outside edit mode.
     */
    private boolean visible, editMode, singleSelect;
    private LinearLayout errorLayout;
    private TextView errorText;

    /**
     * * ListView所需要的数据包装
     */
    private List<DownloadInfo> allItems = new ArrayList<>();
    /**
     * Created in initAdapter; refreshContent and notifySelectionChanged both call
     * notifyDataSetChanged on it, so it has to exist before either of them runs.
     */
    private BaseAdapter adapter;

    /*编辑状态列表的选项*/
    private DeleteConfirmDialog deleteDialog;
    /**
     * Holds indexes into allItems, not task keys, so after allItems is rebuilt a stored position
     * can point at a different task or past the end; notifySelectionChanged drops positions past
     * the end.
     */
    private Set<Integer> selectedPositions;
    /**
     * Derived from selectedPositions by notifySelectionChanged, which clears and refills it on
     * every change; deleteSelected and clearSelected copy it before handing it to a dialog.
     */
    private List<DownloadInfo> selectedItems;

    TransitOnScrollListener scrollListener = new TransitOnScrollListener(ImageLoader.getInstance(), true, true);

    /**
     * The fragment is created with an empty Bundle and reads nothing from it.
     */
    public static TaskListDownloadFragment newInstance() {
        Bundle bundle = new Bundle();
        TaskListDownloadFragment fragment = new TaskListDownloadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Only looks up views here; the adapter and list listeners are installed later in
        // onActivityCreated, once this view exists.
        View content = inflater.inflate(R.layout.fragment_cloud_transmit_list, null);
        listView = (ListView) ButterKnife.findById(content, R.id.lv_download_list);
        errorLayout = (LinearLayout) ButterKnife.findById(content, R.id.ll_error_info);
        errorText = (TextView) ButterKnife.findById(content, R.id.tv_error_tip);
        errorAction = ButterKnife.findById(content, R.id.tv_error_action);
        errorActionSecond = ButterKnife.findById(content, R.id.tv_error_action2);
        return content;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast ties this fragment to TaskListActivity, whose setEditMode and finish are called
        // by the dialogs and the left button.
        activity = (TaskListActivity) getActivity();
        selectedPositions = new HashSet<Integer>();
        selectedItems = new LinkedList<DownloadInfo>();
        // Guarded so a second onCreate on the same instance doesn't register twice; onDestroy
        // unregisters behind the same check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: refreshContent calls adapter.notifyDataSetChanged, so the adapter must be
        // installed first.
        initAdapter();
        refreshContent();
    }


    /**
     * Confirms deletion and sends a remove message per task key: mode 0 removes every task in
     * finishedList and ignores items, mode 1 removes items and leaves edit mode, mode 2 removes
     * items only. The dialog checkbox state is passed as the second argument of sendRemoveMessage.
     */
    private void showDeleteDialog(final int mode, final List<DownloadInfo> items) {
        if (deleteDialog == null) {
            // Created once and reused; the OK listener is replaced on every call, so it captures
            // the mode and items of the latest request.
            deleteDialog = new DeleteConfirmDialog(activity, 0);
        }
        // The count in the tip text comes from selectedItems, not from the items argument.
        deleteDialog.setTipInfo(String.format(getString(R.string.task_list_del_dialog_confirm_tips), selectedItems.size()));
        // Reset before each show so the previous checkbox choice does not carry over to the next
        // deletion.
        deleteDialog.checkBox.setChecked(false);
        deleteDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the fragment lock so the remove loop can't interleave with refreshContent
                // replacing finishedList.
                synchronized (TaskListDownloadFragment.this) {
                    // Read when OK is tapped, so the user's final checkbox choice is what gets
                    // sent.
                    boolean deleteDlFile = deleteDialog.checkBox.isChecked();
                    switch (mode) {
                        case 0:
                            for (DownloadInfo info : finishedList) {
                                DownloadFileManager.getInstance().sendRemoveMessage(info.getTaskKey(), deleteDlFile);
                            }
                            break;
                        case 1:
                            for (DownloadInfo info : items) {
                                DownloadFileManager.getInstance().sendRemoveMessage(info.getTaskKey(), deleteDlFile);
                            }
                            exitEditMode();
                            break;
                        case 2:
                            for (DownloadInfo info : items) {
                                DownloadFileManager.getInstance().sendRemoveMessage(info.getTaskKey(), deleteDlFile);
                            }
                            break;
                    }
                    // activity.setEditMode(false) runs for every mode, while only mode 1 also
                    // calls exitEditMode to clear this fragment's own selection.
                    deleteDialog.dismiss();
                    activity.setEditMode(false);
                }
            }
        });
        deleteDialog.show();
    }

    /**
     * Opens a finished download according to FileTypeUtil's type for the local file name: videos
     * go to VideoHistoryManager with a DiskFile rebuilt from the task's DownloadData, pictures to
     * the local image viewer as a one-item list, documents to OpenFileActivity, anything else to
     * the open-as chooser. If the target file is gone, only a toast is shown.
     */
    private void openDownloadedFile(DownloadInfo info) {
        final File file = new File(info.getTargetPath());
        if (file.exists()) {
            int type = FileTypeUtil.getFileType(file.getName());
            if (type == FileTypeUtil.TYPE_VIDEO) {

                // If the task data is not a DownloadData, the exception is only logged and
                // playVideo still runs, with diskFile null when the cast failed.
                DiskFile diskFile = null;
                try {
                    DownloadData downloadData = (DownloadData) info.getData();
                    diskFile = new DiskFile();
                    diskFile.setPath(downloadData.getPath());
                    diskFile.setSize(downloadData.getSize());
                    diskFile.setDeviceId(downloadData.getDeviceId());
                }catch (Exception e){
                    e.printStackTrace();
                }

                VideoHistoryManager.playVideo(activity, diskFile, file);

            } else if (type == FileTypeUtil.TYPE_PICTURE) {
                ArrayList<String> files = new ArrayList<>();
                files.add(file.getAbsolutePath());
                LocalImageViewerActivity.startWithList(activity, files, 0);
            } else if (type == FileTypeUtil.TYPE_DOC) {
                // Documents need the DownloadData path, completion time and size; if reading them
                // throws, the file is offered through the open-as chooser instead.
                try {
                    DownloadData data = (DownloadData) info.getData();
                    OpenFileActivity.startFromPath(activity, data.getPath(), data.getCompleteTime(), data.getSize());
                } catch (Exception e) {
                    e.printStackTrace();
                    OpenAsDialog.showOpenAs(activity, file);
                }
            } else {
                OpenAsDialog.showOpenAs(activity, file);
            }
        } else {
            ToastUtil2.show(R.string.open_phone_file_fail_no_exist);
        }
    }

    /**
     * Confirms a full clear of the given tasks; unlike showDeleteDialog it reads no checkbox and
     * passes true as sendRemoveMessage's second argument. clearSelected only reaches it when every
     * selected task is in state 4, and the OK listener is replaced on each call to capture the
     * current items.
     */
    private void showClearDialog(final List<DownloadInfo> items) {
        if (clearDialog == null) {
            clearDialog = new DeleteConfirmDialog(activity, 7);
        }
        clearDialog.setTipInfo(String.format(getString(R.string.task_list_clear_dialog_confirm_tips), selectedItems.size()));
        clearDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (TaskListDownloadFragment.this) {
                    for (DownloadInfo info : items) {
                        DownloadFileManager.getInstance().sendRemoveMessage(info.getTaskKey(), true);
                    }
                }
                // Dismissal and the edit-mode reset run outside the lock, after every remove
                // message has been sent.
                clearDialog.dismiss();
                activity.setEditMode(false);
            }
        });
        clearDialog.show();
    }

    /**
     * Ranks a task state for the mode-2 comparator, lower first: 2 gets 10, 1 gets 11, 3 gets 12,
     * 5 gets 13, 4 gets 14, any other 99. Comparing a state-2 task with a state-4 one gives 10 -
     * 14 = -4, so the state-2 task sorts first.
     */
    private int getStateOrder(DownloadInfo info) {
        int baseValue;
        switch (info.getState()) {
            case 2:
                baseValue = 10;
                break;
            case 1:
                baseValue = 11;
                break;
            case 3:
                baseValue = 12;
                break;
            case 5:
                baseValue = 13;
                break;
            case 4:
                baseValue = 14;
                break;

            default:
                baseValue = 99;
                break;
        }
        return baseValue;
    }

    /**
     * Reports only while the fragment is visible, so a hidden fragment doesn't update the bottom
     * bar through transmitListener.
     */
    private void updateBottomBar(boolean batchEnabled) {
        if (visible) {
            transmitListener.onStateChanged(batchEnabled, editMode);
        }
    }

    /**
     * Rebuilds the list from scratch and picks one of four screens: not signed in, no current
     * device, the task list, or an empty-list message. Reached from onActivityCreated, setVisible
     * and every EventBus event, so it may run many times in a row.
     */
    private synchronized void refreshContent() {
        // Events can arrive after onCreate registers with EventBus but before onCreateView has
        // inflated the list, so it returns until the view exists.
        if (listView == null) {
            return;
        }
        final UserInfo userInfo = UserCenter.getInstance().getUserInfo();
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // Login is checked before the device: with no signed-in user the list is hidden, the
        // single action opens the login screen, and batch actions are disabled.
        if (userInfo == null || !UserCenter.getInstance().isLogin()) {
            listView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorAction.setVisibility(View.VISIBLE);
            errorActionSecond.setVisibility(View.GONE);
            errorText.setText(R.string.more_feature_transit_no_login);
            errorAction.setText(R.string.more_feature_action_goto_login);
            errorAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginAuthCodeActivity.start(activity);
                }
            });
            updateBottomBar(false);
            return;
        }
        // With no current device both action views open the QR scanner in bind mode;
        // errorActionSecond is hidden in this state.
        if (device == null) {
            listView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorAction.setVisibility(View.VISIBLE);
            errorActionSecond.setVisibility(View.GONE);
            errorText.setText(R.string.more_feature_transit_no_device);
            errorActionSecond.setText(R.string.more_feature_transit_error_tip_scancode);
            errorAction.setText(R.string.more_feature_action_goto_get_device);
            errorAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QRCodeScannerActivity.startScanner(getActivity(), QRCodeScannerActivity.MODE_BIND);
                }
            });
            errorActionSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QRCodeScannerActivity.startScanner(getActivity(), QRCodeScannerActivity.MODE_BIND);
                }
            });
            updateBottomBar(false);
            return;
        }

        // Batch actions are enabled before the tasks are read; the empty-list branch below
        // switches them off again.
        listView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        updateBottomBar(true);

        List<DownloadInfo> tasks = DownloadFileManager.getInstance().getAllTasks();
        List<DownloadInfo> orderedDownloading = new LinkedList<>();
        List<DownloadInfo> orderedFinished = new LinkedList<>();
        if (tasks != null) {
            for (DownloadInfo info : tasks) {
                // Keeps only tasks whose data is a DownloadData carrying the current device id and
                // user id; TextUtils.equals treats two nulls as equal, so a task with no ids
                // matches a device and user with no ids.
                if (info != null && info.getData() instanceof DownloadData) {
                    DownloadData data = (DownloadData) info.getData();
                    // State 4 is the only state treated as finished; every other state, including
                    // errors, lands in the unfinished section.
                    if (data != null && TextUtils.equals(device.getDeviceId(), data.getDeviceId())
                            && TextUtils.equals(userInfo.userId, data.getUserId())) {
                        //需要对下载和完成的进行排序
                        if (info.getState() == 4) {
                            orderedFinished.add(info);
                        } else {
                            orderedDownloading.add(info);
                        }
                    }
                }

            }
            // Unfinished tasks run oldest-created first and finished ones newest-completed first;
            // SortComparator explains ties and missing data.
            Collections.sort(orderedDownloading, downloadingComparator);
            Collections.sort(orderedFinished, finishedComparator);

            // The two section lists are replaced while allItems is refilled in place, because the
            // adapter reads allItems directly and getView compares positions against the section
            // sizes to place the headers.
            downloadingList = orderedDownloading;
            finishedList = orderedFinished;

            allItems.clear();
            allItems.addAll(downloadingList);
            allItems.addAll(finishedList);

        }
        // When getAllTasks returns null the previous lists stay unchanged and the list is only
        // redrawn.
        adapter.notifyDataSetChanged();
        // Signed in with a device but no matching tasks: show the no-download-task message with no
        // action buttons and disable batch actions.
        if (this.allItems.isEmpty()) {
            listView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorAction.setVisibility(View.GONE);
            errorActionSecond.setVisibility(View.GONE);
            errorText.setText(getActivity().getResources().getText(R.string.more_feature_transit_no_task_download));
            updateBottomBar(false);
        }
    }

    /**
     * Installs the adapter over allItems plus the click and long-click handlers; a row's layout
     * comes from getItemViewType, while its header, icons and buttons depend on its position
     * relative to downloadingList and on editMode.
     */
    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return allItems == null ? 0 : allItems.size();
            }

            @Override
            public Object getItem(int i) {
                return (allItems != null && allItems.size() > i) ? allItems.get(i) : null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            // Two row layouts: 1 for finished tasks (state 4) and 0 for every other state;
            // out-of-range positions fall back to 0.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                if (allItems != null && allItems.size() > position) {
                    return allItems.get(position).getState() == 4 ? 1 : 0;
                }
                return 0;
            }

            // Binds a row under the fragment lock so allItems and the section lists can't change
            // mid-bind; returns null for a position past the end of allItems.
            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {
                synchronized (TaskListDownloadFragment.this) {
                    if (allItems == null || allItems.size() <= position) {
                        return null;
                    }
                    int type = getItemViewType(position);

                    switch (type) {
                        case 1: {
                            final FinishedViewHolder holder;
                            // A recycled view is reused only when its tag is a holder of the
                            // matching type; otherwise a new row is inflated and its holder stored
                            // as the tag.
                            if (convertView == null
                                    || !(convertView.getTag() instanceof FinishedViewHolder)) {
                                holder = null;
                            } else {
                                holder = (FinishedViewHolder) (convertView.getTag());
                            }
                            FinishedViewHolder holding;
                            if (holder == null) {
                                holding = new FinishedViewHolder();
                                convertView = LayoutInflater.from(activity).inflate(R.layout.item_transit_finished, viewGroup, false);
                                holding.nameText = (TextView) convertView.findViewById(R.id.tv_task_name);
                                holding.sizeText = (TextView) convertView.findViewById(R.id.tv_task_size);
                                holding.typeIcon = (ImageView) convertView.findViewById(R.id.iv_task_type);
                                holding.checkboxLayout = (LinearLayout) convertView.findViewById(R.id.ll_checkbox);
                                holding.checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
                                holding.timeText = (TextView) convertView.findViewById(R.id.tv_task_time);
                                holding.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_transit_task_group);
                                holding.groupTitle = (TextView) convertView.findViewById(R.id.tv_task_group_title);
                                holding.groupButton = (TextView) convertView.findViewById(R.id.tv_task_group_btn);
                                holding.singleSelectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_task_item_single_select);
                                convertView.setTag(holding);
                            } else {
                                holding = holder;
                            }

                            // A recycled row can still carry a listener from an earlier binding,
                            // so it is cleared before the header is decided.
                            holding.groupLayout.setOnClickListener(null);
                            // Only the first finished row shows the finished header. Example: with
                            // 3 unfinished and 2 finished tasks, position 3 shows the header
                            // titled with the count 2 and no group button.
                            if (position == downloadingList.size() && finishedList.size() > 0) {
                                holding.groupLayout.setVisibility(View.VISIBLE);
                                holding.groupTitle.setText(String.format(getString(R.string.tv_task_group_title_done), finishedList.size()));
                                holding.groupButton.setVisibility(View.GONE);
                            } else {
                                holding.groupLayout.setVisibility(View.GONE);
                            }

                            final DownloadInfo downloadInfo = (DownloadInfo) getItem(position);

                            int typeValue = FileTypeUtil.getFileType(downloadInfo.getTargetPath());
                            if (typeValue == FileTypeUtil.TYPE_PICTURE) {
                                holding.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ImageLoader2.displayImage("file://" + downloadInfo.getTargetPath(), holding.typeIcon);
                            } else if (typeValue == FileTypeUtil.TYPE_VIDEO) {
                                holding.typeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ImageLoader.getInstance().cancelDisplayTask(holding.typeIcon);
                                ThumbnailCache.getInstance().loadImage(downloadInfo.getTargetPath(), holding.typeIcon, R.drawable.pic_default);
                            } else {
                                holding.typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ImageLoader.getInstance().cancelDisplayTask(holding.typeIcon);
                                holding.typeIcon.setImageResource(FileTypeUtil.getIconResId(downloadInfo.getFileName(), false));
                            }

                            if (!TextUtils.isEmpty(downloadInfo.getFileName())) {
                                holding.nameText.setText(downloadInfo.getFileName());
                            }
                            // The time line shows the completion time from DownloadData and is
                            // only set when the task has data.
                            final DownloadData downloadData = (DownloadData) downloadInfo.getData();
                            if (downloadData != null) {
                                holding.timeText.setText(TimeUtil.formatDateTimeWithFlags(activity, new Date(downloadData.getCompleteTime()),
                                        true, true));
                            }

                            // A negative total length is shown as zero.
                            long totalSize = downloadInfo.getTotalLength();
                            if (totalSize < 0) {
                                totalSize = 0;
                            }
                            String totalSizeStr = StorageInfo.formatSize(totalSize);
                            holding.sizeText.setText(totalSizeStr);

                            // In edit mode the checkbox mirrors selectedPositions; otherwise
                            // tapping the single-select area selects just this row without
                            // entering edit mode.
                            if (editMode) {
                                holding.singleSelectLayout.setVisibility(View.GONE);
                                holding.checkboxLayout.setVisibility(View.VISIBLE);
                                if (selectedPositions.contains(position)) {
                                    holding.checkBox.setChecked(true);
                                } else {
                                    holding.checkBox.setChecked(false);
                                }
                            } else {
                                holding.singleSelectLayout.setVisibility(View.VISIBLE);
                                holding.checkboxLayout.setVisibility(View.GONE);

                                holding.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Checked again at click time because the listener
                                        // outlives this binding and edit mode may have been
                                        // entered since.
                                        if (!editMode) {
                                            singleSelect = true;
                                            selectedPositions.clear();
                                            selectedPositions.add(position);
                                            notifySelectionChanged();
                                        }
                                    }
                                });
                            }

                            return convertView;
                        }
                        case 0: {
                            final UnfinishedViewHolder holder;
                            if (convertView == null) {
                                holder = null;
                            } else if (convertView.getTag() instanceof UnfinishedViewHolder) {
                                holder = (UnfinishedViewHolder) (convertView.getTag());
                            } else {
                                holder = null;
                            }
                            final UnfinishedViewHolder holding;
                            if (holder == null) {
                                holding = new UnfinishedViewHolder();
                                convertView = LayoutInflater.from(activity).inflate(R.layout.item_transit_unfinished, viewGroup, false);
                                holding.nameText = (TextView) convertView.findViewById(R.id.tv_task_name);
                                holding.sizeText = (TextView) convertView.findViewById(R.id.tv_task_size);
                                holding.operateIcon = (ImageView) convertView.findViewById(R.id.iv_operate);
                                holding.progressBar = (RoundProgressBar) convertView.findViewById(R.id.iv_operate_progress);
                                holding.checkboxLayout = (LinearLayout) convertView.findViewById(R.id.ll_checkbox);
                                holding.checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
                                holding.statusText = (TextView) convertView.findViewById(R.id.tv_task_status);
                                holding.speedText = (TextView) convertView.findViewById(R.id.tv_task_speed);
                                holding.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_transit_task_group);
                                holding.groupTitle = (TextView) convertView.findViewById(R.id.tv_task_group_title);
                                holding.groupButton = (TextView) convertView.findViewById(R.id.tv_task_group_btn);
                                holding.singleSelectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_task_item_single_select);
                                convertView.setTag(holding);
                            } else {
                                holding = holder;
                            }

                            holding.groupLayout.setOnClickListener(null);
                            // Only position 0 gets the unfinished header, titled with the
                            // unfinished count. The button reads pause-all when any unfinished
                            // task is in state 2 and start-all otherwise.
                            if (position == 0 && downloadingList.size() > 0) {
                                holding.groupLayout.setVisibility(View.VISIBLE);
                                holding.groupTitle.setText(String.format(getString(R.string.tv_task_group_title_downloading), downloadingList.size()));
                                holding.groupButton.setVisibility(View.VISIBLE);
                                final TextView groupBtn = holding.groupButton;
                                groupBtn.setText(activity.getResources().getString(R.string.tv_task_group_title_start_all_btn));

                                for (DownloadInfo info : downloadingList) {
                                    if (info.getState() == 2) {
                                        groupBtn.setText(activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
                                        break;
                                    }
                                }
                                holding.groupButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The action is chosen from the label currently on the
                                        // button: pause-all pauses every task at once, while
                                        // start-all resumes only from the NetChangeReceiver
                                        // dialog's click callback; either way the label flips
                                        // right away and the next refresh recomputes it.
                                        if (activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn).
                                                equals(groupBtn.getText().toString())) {
                                            DownloadFileManager.getInstance().pauseAllTasks();
                                            groupBtn.setText(activity.getResources().getString(R.string.tv_task_group_title_start_all_btn));
                                        } else {
                                            NetChangeReceiver.showStartTaskDialog(new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    DownloadFileManager.getInstance().resumeAllTasks();
                                                    groupBtn.setText(activity.getResources().getString(R.string.tv_task_group_title_pause_all_btn));
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                holding.groupLayout.setVisibility(View.GONE);
                            }

                            final DownloadInfo downloadInfo = (DownloadInfo) getItem(position);

                            if (!TextUtils.isEmpty(downloadInfo.getFileName())) {
                                holding.nameText.setText(downloadInfo.getFileName());
                            }
                            long totalSize = downloadInfo.getTotalLength();
                            if (totalSize < 0) {
                                totalSize = 0;
                            }
                            String downSize = StorageInfo.formatSize(downloadInfo.getDownloadLength());
                            String totalSizeStr = StorageInfo.formatSize(totalSize);
                            holding.sizeText.setText(String.format(getString(R.string.tv_task_progress_cur_and_total), downSize, totalSizeStr));

                            // Status text by state: 1 waiting, 3 paused, 2 downloading with the
                            // speed shown, 5 the message for the task's error code; any other
                            // state leaves the status empty. The speed view is hidden first so
                            // recycled rows show it only for state 2.
                            String downloadStatus = "";
                            holding.speedText.setVisibility(View.GONE);
                            switch (downloadInfo.getState()) {
                                case 1: {
                                    downloadStatus = activity.getResources().getString(R.string.task_list_item_status_waiting);
                                    break;
                                }
                                case 3: {
                                    downloadStatus = activity.getResources().getString(R.string.task_list_item_status_pause);
                                    break;
                                }
                                case 2: {
                                    String speed = StorageInfo.formatSize(downloadInfo.getNetworkSpeed()) + "/s";
                                    holding.speedText.setVisibility(View.VISIBLE);
                                    holding.speedText.setText(speed);
                                    downloadStatus = activity.getResources().getString(R.string.task_list_item_status_downloading);
                                    break;
                                }
                                case 5: {
                                    final int errorCode = DownloadHelper.getErrorCode(downloadInfo);
                                    String error = DownloadHelper.getErrorMessage(errorCode);
                                    downloadStatus = error;
                                    break;
                                }
                            }
                            holding.statusText.setText(downloadStatus);

                            // Percent done, computed in float and truncated to int. Example: 50 of
                            // 200 bytes gives 50 * 100 / 200 = 25; a total of 0 or less gives 0.
                            final int progress = totalSize > 0 ? (int) (Float.valueOf(downloadInfo.getDownloadLength()) * 100 / totalSize) : 0;
                            // Edit mode hides the progress ring, group button and single-select
                            // area and disables the operate controls, leaving the checkbox.
                            if (editMode) {
                                holding.groupButton.setVisibility(View.GONE);
                                holding.operateIcon.setEnabled(false);
                                holding.progressBar.setEnabled(false);
                                holding.progressBar.setVisibility(View.GONE);
                                holding.singleSelectLayout.setVisibility(View.GONE);
                                holding.checkboxLayout.setVisibility(View.VISIBLE);
                                if (selectedPositions.contains(position)) {
                                    holding.checkBox.setChecked(true);
                                } else {
                                    holding.checkBox.setChecked(false);
                                }
                            } else {
                                holding.groupButton.setVisibility(View.VISIBLE);
                                holding.operateIcon.setEnabled(true);
                                holding.progressBar.setEnabled(true);
                                holding.singleSelectLayout.setVisibility(View.VISIBLE);
                                holding.checkboxLayout.setVisibility(View.GONE);
                                holding.singleSelectLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!editMode) {
                                            singleSelect = true;
                                            selectedPositions.clear();
                                            selectedPositions.add(position);
                                            notifySelectionChanged();
                                        }
                                    }
                                });

                                // The operate icon follows the state: 5 shows the failure icon and
                                // retries through the start-task dialog, 1 and 2 show pause plus
                                // the progress ring and pause on tap, and any other state shows
                                // resume and resumes through the dialog.
                                switch (downloadInfo.getState()) {
                                    case 5:
                                        holding.progressBar.setVisibility(View.GONE);
                                        holding.operateIcon.setImageResource(R.drawable.transit_task_fail);
                                        holding.operateIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                NetChangeReceiver.showStartTaskDialog(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        DownloadFileManager.getInstance().resumeTask(downloadInfo.getTaskKey());
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                    // Both the icon and the ring pause the task, so either tap
                                    // target works.
                                    case 2:
                                    case 1:
                                        holding.operateIcon.setImageResource(R.drawable.transit_task_pause);
                                        holding.operateIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DownloadFileManager.getInstance().pauseTask2(downloadInfo.getTaskKey());
                                            }
                                        });
                                        holding.progressBar.setVisibility(View.VISIBLE);
                                        holding.progressBar.setProgress(progress);
                                        holding.progressBar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DownloadFileManager.getInstance().pauseTask2(downloadInfo.getTaskKey());
                                            }
                                        });
                                        break;
                                    default:
                                        holding.progressBar.setVisibility(View.GONE);
                                        holding.operateIcon.setImageResource(R.drawable.transit_task_resume_download);
                                        holding.operateIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                NetChangeReceiver.showStartTaskDialog(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        DownloadFileManager.getInstance().resumeTask(downloadInfo.getTaskKey());
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                }
                            }
                            return convertView;
                        }
                    }
                    return null;
                }
            }

            // Views of an unfinished row, cached as the row view's tag.
            class UnfinishedViewHolder {
                TextView nameText, sizeText, statusText, speedText;
                ImageView operateIcon;
                RoundProgressBar progressBar;
                RelativeLayout groupLayout;
                TextView groupTitle, groupButton;
                CheckBox checkBox;
                LinearLayout checkboxLayout;
                RelativeLayout singleSelectLayout;
            }

            // Views of a finished row, which has a type icon and completion time in place of
            // progress, speed and status.
            class FinishedViewHolder {
                ImageView typeIcon;
                TextView nameText, sizeText, timeText;
                RelativeLayout groupLayout;
                TextView groupTitle, groupButton;
                CheckBox checkBox;
                LinearLayout checkboxLayout;
                RelativeLayout singleSelectLayout;
            }

        };
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In edit mode a tap toggles the row in selectedPositions; the int is boxed to
                // Integer, so Set.remove removes that element.
                if (editMode) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position);
                    } else {
                        selectedPositions.add(position);
                    }
                    notifySelectionChanged();
                } else {
                    XLLog.d(TAG, adapter.getItem(position).toString());
                    // Outside edit mode only finished rows react, by opening the local file;
                    // unfinished rows are driven by their own buttons instead.
                    if (adapter.getItemViewType(position) == 1) {
                        try {
                            final DownloadInfo info = (DownloadInfo) adapter.getItem(position);
                            openDownloadedFile(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!editMode) {
                    enterEditMode(position);
                }
                // Returning true consumes the long press so the item click doesn't also fire; a
                // long press during edit mode changes nothing.
                return true;
            }
        });
    }

    /**
     * Enters edit mode with nothing selected, since -1 fails the range check in enterEditMode.
     */
    private void enterEditModeDefault() {
        enterEditMode(-1);
    }

    /**
     * The shared update after any selection or mode change: redraws rows, rebuilds selectedItems
     * from selectedPositions and reports edit mode, single-select, counts and what the selection
     * allows to transmitListener. Positions at or past allItems.size() are dropped, and
     * selectedItems follows the HashSet's iteration order rather than row order.
     */
    private synchronized void notifySelectionChanged() {
        if (selectedPositions == null || selectedItems == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        selectedItems.clear();
        for (int i : selectedPositions) {
            if (i < allItems.size()) {
                selectedItems.add(allItems.get(i));
            }
        }


        if (transmitListener != null) {
            transmitListener.onProgressChanged(editMode, singleSelect, selectedItems.size(), allItems.size(),
                    hasResumableSelection(), hasPausableSelection(), isSelectionNonEmpty());
        }
    }

    /**
     * True when at least one task is selected.
     */
    private boolean hasSelection() {
        return selectedItems != null && selectedItems.size() != 0;
    }

    /**
     * A selection is resumable when it holds any task in state 3 or 5, which the rows show as
     * paused or failed.
     */
    private synchronized boolean hasResumableSelection() {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return false;
        }
        for (DownloadInfo info : selectedItems) {
            if (info.getState() == 3 || info.getState() == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有可以暂停的项目
     */
    private synchronized boolean hasPausableSelection() {
        // Scans for any task in state 1 or 2, the waiting and downloading states in the row status
        // text.
        if (selectedItems == null || selectedItems.isEmpty()) {
            return false;
        }
        for (DownloadInfo info : selectedItems) {
            if (info.getState() == 2 || info.getState() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有选中
     */
    private synchronized boolean isSelectionNonEmpty() {
        // Same test as hasSelection, but taken under the fragment lock.
        if (selectedItems == null || selectedItems.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Selects index only when it is a valid position in allItems, so -1 or an out-of-range index
     * enters edit mode with an empty selection; any earlier selection, including a single-select
     * one, is cleared.
     */
    public void enterEditMode(int index) {
        this.editMode = true;
        this.selectedPositions.clear();
        if (index >= 0 && index < allItems.size()) {
            selectedPositions.add(index);
        }
        notifySelectionChanged();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        refreshContent();
    }


    /**
     * Only stores the flag; it is reported with the next notifySelectionChanged.
     */
    public void setSingleSelect(boolean isSingleSelect) {
        this.singleSelect = isSingleSelect;
    }

    /**
     * Compares counts only: true when selectedItems has as many entries as allItems, which
     * includes both being empty.
     */
    public boolean isAllSelected() {
        return selectedItems != null && allItems != null && selectedItems.size() == allItems.size();
    }

    public int getSelectedCount() {
        return selectedItems != null ? selectedItems.size() : 0;
    }

    /**
     * Routes the bottom-bar and title-bar buttons after the base class has handled the click.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.common_bottom_bar_clear_text_view:
                clearSelected();
                break;
            case R.id.common_bottom_bar_delete_text_view:
                deleteSelected();
                break;

            // In edit mode the left button toggles select-all: with every row selected it clears
            // the selection, otherwise it adds every position. Outside edit mode it closes the
            // activity.
            case R.id.left_btn:
                synchronized (this) {
                    if (editMode) {
                        if (isAllSelected()) {
                            selectedPositions.clear();
                            notifySelectionChanged();
                        } else {
                            for (int i = 0; i < allItems.size(); i++) {
                                selectedPositions.add(i);
                            }
                            notifySelectionChanged();
                        }
                    } else if (activity == null) {
                        XLLog.f(TAG, "mActivity == null");
                    } else {
                        activity.finish();
                    }
                }
                break;

            // The right button leaves edit mode, or enters it with nothing selected when the list
            // has at least one task.
            case R.id.right_btn:
                if (editMode) {
                    exitEditMode();
                } else if (allItems.size() > 0) {
                    enterEditModeDefault();
                }
                break;
        }
    }

    /**
     * Clears the selection and reports it; rows switch back from checkboxes on the redraw inside
     * notifySelectionChanged.
     */
    public void exitEditMode() {
        editMode = false;

        if (selectedPositions != null) {
            selectedPositions.clear();
        }
        notifySelectionChanged();
    }

    /**
     * 删除选中的任务
     */
    @Override
    public synchronized void deleteSelected() {
        // Resets singleSelect, then copies the selection so the dialog deletes the tasks chosen
        // now even if the selection changes before the user confirms; dialog mode 1 leaves edit
        // mode after removing.
        singleSelect = false;

        if (hasSelection()) {
            List<DownloadInfo> list = new LinkedList<>();
            list.addAll(selectedItems);
            showDeleteDialog(1, list);
        }
    }

    /**
     * 选中的任务是否都可以彻底删除
     */
    public synchronized boolean canClearSelection() {
        // True only for a non-empty selection in which every task is in state 4; one unfinished
        // task makes it false.
        if (hasSelection()) {
            for (DownloadInfo info : selectedItems) {
                if (info.getState() != 4) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 彻底删除选中的任务
     */
    @Override
    public synchronized void clearSelected() {
        // Does nothing unless canClearSelection passes; the copied list keeps the dialog bound to
        // the selection as it is now.
        if (canClearSelection()) {
            List<DownloadInfo> list = new LinkedList<>();
            list.addAll(selectedItems);
            showClearDialog(list);
        }
    }

    /**
     * 继续选中的任务
     */
    @Override
    public synchronized void resumeSelected() {
        // Resumes every selected task whose state is neither 1 nor 2, then leaves edit mode; with
        // an empty selection nothing happens and edit mode is kept.
        if (hasSelection()) {
            for (DownloadInfo info : selectedItems) {
                if (info.getState() != 1
                        && info.getState() != 2) {
                    DownloadFileManager.getInstance().resumeTask(info.getTaskKey());
                }
            }
            exitEditMode();
        }
    }

    /**
     * 获得当前已选择的任务List
     */
    public List<DownloadInfo> getSelectedItems() {
        // Returns the live list rather than a copy; notifySelectionChanged clears and refills it.
        return selectedItems;
    }

    /**
     * 暂停选中的任务
     */
    @Override
    public synchronized void pauseSelected() {
        // Pauses only selected tasks in state 1 or 2 and skips the rest, then leaves edit mode.
        if (hasSelection()) {
            for (DownloadInfo info : selectedItems) {
                if (info.getState() == 1 || info.getState() == 2) {
                    DownloadFileManager.getInstance().pauseTask2(info.getTaskKey());
                }
            }
            exitEditMode();
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration check in onCreate.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Raw Comparator over DownloadInfo objects; compare casts both arguments, so it works only on
     * lists of DownloadInfo.
     */
    class SortComparator implements Comparator {
        private int sortMode;

        public SortComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        /**
         * Returns 0 when either task has no data, so such a task compares equal to every other.
         * The casts assume DownloadData, which refreshContent ensures before sorting.
         */
        public int compareInfos(DownloadInfo infoA, DownloadInfo infoB) {
            int value = 1;
            DownloadData downloadDataA = (DownloadData) infoA.getData();
            DownloadData downloadDataB = (DownloadData) infoB.getData();

            if (downloadDataA == null || downloadDataB == null) {
                return 0;
            }
            switch (sortMode) {
                case SORT_BY_COMPLETE_TIME:
                    // Newest completion first: with A completed at 100 and B at 200, B - A = 100 >
                    // 0 gives 1, so A sorts after B. The sign test avoids narrowing the long
                    // difference to an int.
                    value = (downloadDataA.getCompleteTime() == downloadDataB.getCompleteTime()) ? 0 : ((downloadDataB.getCompleteTime() - downloadDataA.getCompleteTime()) > 0) ? 1 : -1;
                    break;
                // Oldest creation first: A created at 100 and B at 200 give A - B = -100, so -1
                // and A sorts first.
                case SORT_BY_CREATE_TIME:
                    value = (downloadDataA.getCreateTime() == downloadDataB.getCreateTime()) ? 0 : ((downloadDataA.getCreateTime() - downloadDataB.getCreateTime()) > 0) ? 1 : -1;
                    break;
                // Mode 2 sorts by getStateOrder rank and breaks ties by creation time, as in the
                // create-time mode.
                case 2:
                    int orderA = getStateOrder(infoA);
                    int orderB = getStateOrder(infoB);
                    if (orderA == orderB) {
                        value = (downloadDataA.getCreateTime() == downloadDataB.getCreateTime()) ? 0 : ((downloadDataA.getCreateTime() - downloadDataB.getCreateTime()) > 0) ? 1 : -1;
                    } else {
                        value = orderA - orderB;
                    }
                    break;
                default:
                    value = 0;
            }
            return value;
        }

        @Override
        public int compare(Object objectA, Object objectB) {
            return compareInfos((DownloadInfo) objectA, (DownloadInfo) objectB);
        }

    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so every
     * download, login, account or message event rebuilds the list on the UI thread.
     */
    public void onEventMainThread(DownloadEvent event) {
        refreshContent();
    }

    public void onEventMainThread(UserCenter.LoginEvent event) {
        refreshContent();
    }

    public void onEventMainThread(UserCenter.AccountEvent event) {
        refreshContent();
    }

    public void onEventMainThread(UserCenter.MessageEvent event) {
        refreshContent();
    }

    /**
     * Consumes back presses while in edit mode, leaving edit mode instead of closing the screen.
     */
    @Override
    public boolean handleBackPressed() {
        if (editMode) {
            exitEditMode();
            return true;
        } else {
            return false;
        }
    }
}
