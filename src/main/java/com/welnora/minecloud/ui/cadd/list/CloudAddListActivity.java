/*
 * Shows the cloud-add task queue of the current device and lets the user open, restart or delete
 * its tasks. onCreate wires the views and adapter, then, when a connection exists, logs in to the
 * device and fires two list requests in parallel, the downloading list and the completed list.
 * Each request callback, on success or failure, sets its own volatile flag and sends MSG_REFRESH;
 * TaskHandler rebuilds the list only once both flags are set, then starts the adapter's refresh
 * timer and may show a one-time hint. Tapping a row in normal mode opens or restarts the task.
 * Edit mode selects rows, and the floating BottomBarDialog leads through FileHandleDialog and
 * ConfirmDialog2 to deleteTasks, which prunes the adapter's lists once the server confirms.
 */
package com.welnora.minecloud.ui.cadd.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevFDInfoRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevFileDetailRequest;
import com.welnora.minecloud.device.protocol.fmgr.FmgrErrorCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CloudTaskDeleteRequest;
import com.welnora.minecloud.net.cloudadd.CloudTaskStartRequest;
import com.welnora.minecloud.net.cloudadd.DeviceLoginRequest;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.net.model.TaskListInfo;
import com.welnora.minecloud.ui.cadd.setting.CloudAddSettingActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.ui2.dialog.AccountHintDialog;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.PreferenceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitStats;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云添加队列
 */
public class CloudAddListActivity extends BaseActivity {
    /**
     * Message code handled by TaskHandler; each of the two list requests sends it exactly once,
     * from either its success or its failure callback.
     */
    private static final int MSG_REFRESH = 5;
    /**
     * Passed as the third argument to both GetTaskListRequest calls in loadTaskLists.
     */
    public static final int PAGE_SIZE = 10;
    public static final String TAG = CloudAddListActivity.class.getSimpleName();

    @BindView(R.id.back_image_view)
    ImageView mImageBack;

    @BindView(R.id.title_text_view)
    TextView mTextMainTitle;

    /**
     * Bound to search_image_view but hidden in onCreate; onClick still maps that id to the
     * download-privilege web page.
     */
    @BindView(R.id.search_image_view)
    View mDownloadPrivilege;

    @BindView(R.id.setting_image_view)
    View mImageSetting;

    @BindView(R.id.small_title_text_view)
    TextView mTextSubTitle;
    @BindView(R.id.sub_title_text_view)
    TextView mTextSubSelectedNum;

    /**
     * Right-hand title controls, hidden by enterEditMode and restored by exitEditMode.
     */
    @BindView(R.id.layout_right)
    View mLayoutTitleRight;
    /**
     * The select-all and unselect-all texts are shown one at a time; setSelectMode and
     * updateSelection swap them depending on whether every task row is selected.
     */
    @BindView(R.id.select_all_text_view)
    TextView mTextSelectAll;
    @BindView(R.id.unselect_all_text_view)
    TextView mTextSelectNull;
    @BindView(R.id.cancel_text_view)
    TextView mTextCancel;

    /**
     * Edit icon; onCreate sets its image and a click on it calls enterEditMode.
     */
    @BindView(R.id.edit_image_view)
    ImageView imageMore;

    @BindView(R.id.list_view)
    ListView mListView;
    /**
     * Attached as the list's empty view when the adapter reports an empty list or a delete leaves
     * no rows; without a connection, list_error_view is attached instead.
     */
    @BindView(R.id.list_empty_view)
    View mListEmptyView;

    /**
     * Floating bar that shows the selected count; enterEditMode shows it, and exitEditMode or
     * choosing delete dismisses it.
     */
    private BottomBarDialog mBottomBarDialog;

    /**
     * listview adapter
     */
    private CloudAddTaskAdapter mAdapter;

    /**
     * 是否已经获取了file列表
     */
    private volatile boolean firstListLoaded;
    /**
     * Set by the completed-list callback, as firstListLoaded is by the downloading-list callback;
     * both must be true before MSG_REFRESH rebuilds the list, and onPause and onResume touch the
     * timer only after that.
     */
    private volatile boolean secondListLoaded;

    /**
     * Created in onCreate, so its messages are handled on the thread that created the activity.
     */
    private TaskHandler mHandler;
    private DeviceLoginRequest mDeviceLoginRequest;
    private GetTaskListRequest mTaskListRequest;
    /**
     * Second request object, built with a first argument of 1 for the completed list; both
     * requests are sent with the same GetTaskListRequest.TAG.
     */
    private GetTaskListRequest mSecondTaskListRequest;

    private Map<Long, TaskInfo> mTaskMap = Collections.synchronizedMap(new HashMap<Long, TaskInfo>());

    /**
     * Static nested class holding only a weak reference, so queued messages do not keep a finished
     * activity reachable; once the activity is collected, messages are dropped.
     */
    private static class TaskHandler extends Handler {

        private WeakReference<CloudAddListActivity> mActivityRef;

        private TaskHandler(CloudAddListActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudAddListActivity activity = mActivityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case MSG_REFRESH: {
                    synchronized (this) {
                        // Both callbacks send MSG_REFRESH, so the first one to arrive finds one
                        // flag still false and does nothing. For example, the downloading list
                        // returns and the completed list is still pending, so nothing happens;
                        // when the completed list returns, both flags are true and the rebuild
                        // runs. A failed request also sets its flag, so one failure still shows
                        // what the other request returned.
                        if (activity.firstListLoaded && activity.secondListLoaded) {
                            // Rebuilds the adapter's rows from the lists the two callbacks stored,
                            // before the loading spinner opened in loginAndLoadTasks is dismissed.
                            activity.mAdapter.rebuildDisplayList(true);
                            activity.dismissLoading();
                            // The refresh timer is first started here; onResume restarts it only
                            // after both flags are set.
                            activity.mAdapter.startRefreshTimer();
                            activity.mAdapter.updateWaitingCount();

                            /**
                             * 检查是否需要显示提示
                             */
                            if (!PreferenceUtils.getBoolean3("com.welnora.minecloud", "prefs_cloud_add_list_acc_hint", false)
                                    && activity.mAdapter.getDownloadCount() > 0) {

                                // The hint appears only while the preference is still false and
                                // the downloading count is above zero. It is posted to the list
                                // view so that it runs after layout, when child rows have
                                // positions and measured heights.
                                activity.mListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable runs later, so the activity is looked up
                                        // again and may be gone by then.
                                        CloudAddListActivity activity = mActivityRef.get();
                                        if (activity != null) {
                                            // The anchor defaults to 140dp. If the child at index
                                            // 1 exists, it is set to that child's bottom edge on
                                            // screen minus the status bar; for example, top 400px,
                                            // height 200px and status bar 60px give 540px.
                                            View view = activity.mListView.getChildAt(1);
                                            int dpToPx = ScreenUtils2.dpToPx(140f);
                                            if (view != null) {
                                                int[] locations = new int[2];
                                                view.getLocationOnScreen(locations);
                                                dpToPx = locations[1] + view.getMeasuredHeight() - ScreenUtils2.statusBarHeight(activity);
                                            }

                                            AccountHintDialog dlg = new AccountHintDialog(activity, dpToPx);
                                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Written only when the dialog is dismissed, which
                                                    // stops the hint from being shown again.
                                                    PreferenceUtils.putBoolean3("com.welnora.minecloud", "prefs_cloud_add_list_acc_hint", true);
                                                }
                                            });
                                            dlg.show();
                                        }
                                    }
                                });


                            }
                        }
                    }

                }
                break;
            }
        }
    }


    /**
     * Opens the screen only when a current device exists; otherwise it shows a toast and starts
     * nothing.
     */
    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.showToast(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, CloudAddListActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Wraps the single task in a one-element list because the request takes a list; no listener is
     * attached, so the list is not refreshed here.
     */
    private void startTask(TaskInfo taskInfo) {
        if (taskInfo != null) {
            List<TaskInfo> taskInfos = new ArrayList<>();
            taskInfos.add(taskInfo);
            new CloudTaskStartRequest(taskInfos).executeGet(CloudTaskStartRequest.TAG);
        }
    }

    /**
     * 打开本地文件
     */
    private void openLocalFile(String path, String name, long completeTime, final long size, int id) {
        // Path and name are both required; either one being empty ends with the "file not found"
        // toast.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
            ToastUtil2.showToastText(getString(R.string.open_phone_file_fail_no_exist));
            return;
        }
        // dirPath and filePath start equal and are then adjusted so that filePath names the file
        // and dirPath its folder.
        String dirPath = path;
        String filePath = path;
        String fileName = name;
        // Example: path "/a/b/x.mp4" with name "x.mp4" keeps filePath and sets dirPath to "/a/b";
        // path "/a/b/" gives filePath "/a/b/x.mp4"; path "/a/b" gives "/a/b/x.mp4" too, and
        // dirPath stays as passed.
        if (filePath.endsWith(File.separator + fileName)) {
            File file = new File(filePath);
            dirPath = file.getParent();
        } else {
            if (filePath.endsWith(File.separator)) {
                filePath = filePath + fileName;
            } else {
                filePath = filePath + File.separator + fileName;
            }
        }
        // The type is decided from the file name alone, and each branch hands off to a different
        // viewer.
        int fileType = FileTypeUtil.getFileType(fileName);
        if (fileType == FileTypeUtil.TYPE_VIDEO) {
            final DiskFile file = new DiskFile();
            file.setPath(filePath);
            // Static listener read by the video player; it is replaced on each video open, and
            // only the size and file type are filled in, the other getters returning "".
            CustomVideoPlayerFragment.mSeriesVideoDataListener = new CustomVideoPlayerFragment.SeriesVideoDataListener() {
                @Override
                public String getFileSize(int index) {
                    // The byte size is divided by 1024 and formatted with no decimals; for
                    // example, 2,048,000 bytes becomes 2000.
                    float mSize = size / 1024f;
                    return StorageInfo.formatDecimal(mSize, 0);
                }

                @Override
                public String getVideoBitrate(int index) {
                    return "";
                }

                @Override
                public String getVideoCid(int index) {
                    return "";
                }

                @Override
                public String getFileType(int index) {
                    String fileName = file.getName();
                    // The extension runs from after the last '.' up to a later '?' if there is
                    // one: "clip.mp4?t=1" gives "mp4", "clip.mp4" gives "mp4", and ".hidden" gives
                    // "", because a dot at index 0 is not counted.
                    int lastIndex = fileName.lastIndexOf(".");
                    int indexOfSuffix = fileName.lastIndexOf("?");
                    String fileType = "";
                    if (lastIndex > 0) {
                        if (indexOfSuffix > lastIndex + 1) {
                            fileType = fileName.substring(lastIndex + 1, indexOfSuffix);
                        } else {
                            fileType = fileName.substring(lastIndex + 1);
                        }
                    }
                    return fileType;
                }

                @Override
                public String getFileDuration(int index) {
                    return "";
                }

                @Override
                public String getVideoRatio(int index) {
                    return "";
                }
            };
            // Starts the player with the display name and the DiskFile's URL for index 0, built
            // from filePath.
            CustomVideoPlayerActivity.startVideoPlayer(activity, fileName, file.getDownloadUrl(0));
        } else if (fileType == FileTypeUtil.TYPE_PICTURE) {
            List<DiskImageFile> list = new ArrayList<>();
            // Opens a one-image gallery; completeTime is turned into milliseconds through
            // StringUtils.toDate.
            DiskImageFile imageFile = new DiskImageFile(filePath, 2, StringUtils.toDate(completeTime).getTime(), size, 0);
            list.add(imageFile);
            GalleryActivity.start(activity, list, 0);
        } else {
            // Other file types open only when the file-info lookup produced a positive id; the
            // caller passes -1 when that lookup fails, which leads to the toast.
            if (id > 0) {
                OpenFileActivity.startFromDirectory(activity, dirPath, name, completeTime, size);
            } else {
                ToastUtil2.showToastText(getString(R.string.open_phone_file_fail_no_exist));
            }
        }
    }

    private void showDeleteConfirm(final List<TaskInfo> removeList) {
        // A null or empty selection shows no dialog.
        if (removeList == null || removeList.size() <= 0) {
            return;
        }
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
        confirmDialog.setContentText(getString(R.string.cadd_delete_note_content, removeList.size()));
        confirmDialog.getDeleteCheckBox().setText(R.string.cadd_delete_note_check);
        confirmDialog.getDeleteCheckBox().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        confirmDialog.getDeleteCheckBox().setVisibility(View.VISIBLE);
        confirmDialog.setLeftButtonRes(R.string.sdcard_backup_dialog_no);
        // The checkbox starts checked, and its state at confirm time becomes deleteLocal in
        // deleteTasks.
        confirmDialog.getDeleteCheckBox().setChecked(true);
        confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
                deleteTasks(removeList, confirmDialog.isChecked());
            }
        });
        // Runs on every dismissal, including after confirm or cancel, so the screen always leaves
        // edit mode once the dialog closes.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mAdapter.isEditMode()) {
                    exitEditMode();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * 删除远程任务
     */
    private void deleteTasks(final List<TaskInfo> removeList, final boolean deleteLocal) {
        // The request and the success runnable both work on this copy, so later changes to the
        // caller's list, such as clearing the selection, do not change what gets pruned.
        final List<TaskInfo> copy = new ArrayList<>();
        copy.addAll(removeList);
        mDeleteRequest = new CloudTaskDeleteRequest(copy, deleteLocal);
        mDeleteRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Posted to the list view so the adapter's lists are changed on the UI thread that
                // draws them.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        for (TaskInfo removeTask : copy) {
                            XLLog.d(TAG, "mAllFileList.contains(taskInfo) = " + mAdapter.getAllTasks().contains(removeTask));
                            // Each removed task leaves the all-rows list and its own section list,
                            // and that section's count drops by one.
                            if (mAdapter.getAllTasks().contains(removeTask)) {
                                mAdapter.getAllTasks().remove(removeTask);
                            }
                            if (mAdapter.getDownloadingTasks().contains(removeTask)) {
                                mAdapter.getDownloadingTasks().remove(removeTask);
                                mAdapter.setDownloadCount(mAdapter.getDownloadCount() - 1);
                            }
                            if (mAdapter.getFinishedTasks().contains(removeTask)) {
                                mAdapter.getFinishedTasks().remove(removeTask);
                                mAdapter.setCompleteCount(mAdapter.getCompleteCount() - 1);
                            }
                        }
                        copy.clear();

                        // 移除空分组的标题
                        if (mAdapter.getDownloadingTasks().size() <= 0) {
                            for (TaskInfo taskInfo : mAdapter.getAllTasks()) {
                                if (taskInfo.titleType == 1) {
                                    mAdapter.getAllTasks().remove(taskInfo);
                                    break;
                                }
                            }
                        }
                        // Same for the completed section, whose header row has titleType 2.
                        if (mAdapter.getFinishedTasks().size() <= 0) {
                            for (TaskInfo taskInfo : mAdapter.getAllTasks()) {
                                if (taskInfo.titleType == 2) {
                                    mAdapter.getAllTasks().remove(taskInfo);
                                    break;
                                }
                            }
                        }
                        // When no rows remain, the empty view is attached so the blank list shows
                        // the empty state.
                        if (mAdapter.getAllTasks().size() <= 0) {
                            mAdapter.notifyDataSetChanged();
                            mListView.setEmptyView(mListEmptyView);
                        }

                        mAdapter.notifyDataSetChanged();
                        // Refreshes the shared transfer stats so other screens see the reduced
                        // task set.
                        TransmitStats.getInstance().refreshTasks();
                    }
                });

            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object reqId, RequestException error) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the adapter's lists stay unchanged; only a toast is shown.
                        ToastUtil2.showToast(R.string.cadd_delete_fail);
                    }
                });
            }
        }).executeGet(CloudTaskDeleteRequest.TAG);
    }

    /**
     * Holds the most recent delete request; deleteTasks replaces it on each call.
     */
    private CloudTaskDeleteRequest mDeleteRequest;

    /**
     * true shows the selection titles and selects every row; false restores the main title and
     * clears the selection. Both then update the count text and the bottom bar.
     */
    private void setSelectMode(boolean selectAll) {
        if (selectAll) {
            mTextMainTitle.setVisibility(View.GONE);
            mTextSubTitle.setVisibility(View.VISIBLE);
            mTextSubTitle.setText(R.string.cloud_select_file);

            mTextSubSelectedNum.setVisibility(View.VISIBLE);
            mTextSelectAll.setVisibility(View.GONE);
            mTextSelectNull.setVisibility(View.VISIBLE);

            mAdapter.selectAll();

        } else {

            mTextMainTitle.setVisibility(View.VISIBLE);
            mTextSubTitle.setVisibility(View.GONE);
            mTextSubSelectedNum.setVisibility(View.GONE);
            mTextSelectAll.setVisibility(View.VISIBLE);
            mTextSelectNull.setVisibility(View.GONE);

            mAdapter.clearSelection();
        }
        // The total is the downloading size plus the finished size, so header rows are not
        // counted; for example, 3 + 5 with all selected reads 8 of 8.
        mTextSubSelectedNum.setText(getString(R.string.cloud_upload_with_count, mAdapter.getSelectedCount(), mAdapter.getDownloadingTasks().size() + mAdapter.getFinishedTasks().size()));
        mBottomBarDialog.setSelectedCount(mAdapter.getSelectedCount());
        refreshAdapter();
    }

    /**
     * position is an index into the adapter's rows, toggled before the count is read back.
     */
    private void updateSelection(int position) {
        mAdapter.toggleSelection(position);
        int selectedCount = mAdapter.getSelectedCount();

        // With at least one row selected, the selection titles replace the main title; they are
        // set only when not already visible.
        if (selectedCount > 0) {
            mTextMainTitle.setVisibility(View.GONE);
            if (mTextSubTitle.getVisibility() != View.VISIBLE) {
                mTextSubTitle.setVisibility(View.VISIBLE);
                mTextSubTitle.setText(R.string.cloud_select_file);
            }
            if (mTextSubSelectedNum.getVisibility() != View.VISIBLE) {
                mTextSubSelectedNum.setVisibility(View.VISIBLE);
            }
        } else {
            mTextMainTitle.setVisibility(View.VISIBLE);
            mTextSubTitle.setVisibility(View.GONE);
            mTextSubSelectedNum.setVisibility(View.GONE);
        }
        mTextSubSelectedNum.setText(getString(R.string.cloud_upload_with_count, selectedCount, mAdapter.getDownloadingTasks().size() + mAdapter.getFinishedTasks().size()));

        refreshAdapter();

        // Example: 8 task rows with 8 selected shows "unselect all"; 7 selected shows "select all"
        // again.
        if (selectedCount == mAdapter.getDownloadingTasks().size() + mAdapter.getFinishedTasks().size()) {
            mTextSelectAll.setVisibility(View.GONE);
            mTextSelectNull.setVisibility(View.VISIBLE);
        } else {
            mTextSelectAll.setVisibility(View.VISIBLE);
            mTextSelectNull.setVisibility(View.GONE);
        }

        mBottomBarDialog.setSelectedCount(selectedCount);

    }


    private FileHandleDialog mFileHandleDialog;

    /**
     * Dismisses and drops any earlier dialog before building a new one, so at most one is showing;
     * only the delete button is made visible.
     */
    private void showFileHandleDialog(final List<TaskInfo> removeList) {
        if (mFileHandleDialog != null) {
            if (mFileHandleDialog.isShowing()) {
                mFileHandleDialog.dismiss();
            }
            mFileHandleDialog = null;
        }
        mFileHandleDialog = new FileHandleDialog(CloudAddListActivity.this);
        mFileHandleDialog.setTaskTitle(removeList);
        ArrayList<Integer> visibleList = new ArrayList<>();
        visibleList.add(R.id.btn_delete_task);
        mFileHandleDialog.setVisibleButtons(visibleList);
        mFileHandleDialog.show();
        mFileHandleDialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
            @Override
            public void onClickedView(int viewId) {
                switch (viewId) {
                    case R.id.btn_delete_task: {
                        showDeleteConfirm(removeList);
                        // The bottom bar closes when delete is chosen; closing the confirm dialog
                        // later leaves edit mode.
                        mBottomBarDialog.dismiss();
                    }
                    break;
                }
            }
        });
    }

    /**
     * Sends both requests at once, without waiting for either; per the comments, first argument 0
     * asks for downloading tasks and 1 for completed ones, each starting from 0 with PAGE_SIZE.
     */
    private void loadTaskLists() {

        /**
         * 获取正在下载的信息
         */
        mTaskListRequest = new GetTaskListRequest(0, 0, PAGE_SIZE, 0);
        mTaskListRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {
            @Override
            public void onSuccess(TaskListInfo response) {
                if (response != null) {
                    // A null or empty response leaves the adapter's lists untouched, but the list
                    // is still marked loaded below.
                    if (response.tasks != null && response.tasks.size() > 0) {
                        mAdapter.setDownloadingTasks(response.tasks);
                        // Both callbacks write completeNum and dlNum, so the counts come from
                        // whichever non-empty response is handled last.
                        mAdapter.setCompleteCount(response.completeNum);
                        mAdapter.setDownloadCount(response.dlNum);

                        for (TaskInfo info : response.tasks) {
                            // Tasks whose state is 0 (other than 11) only switch the user
                            // preference to false, and only the first time; nothing else is done
                            // with them here.
                            if (info.state != 11) {
                                if (info.state == 0) {
                                    if (AppConfig.getUserBoolean("prefs_first_show_cadd_task_downloading", true)) {
                                        //正在下载
                                        AppConfig.putUserBoolean("prefs_first_show_cadd_task_downloading", false);
                                    }
                                }
                            }
                        }
                    }
                }
                // The flag is set before the message is sent, so the handler sees it when the
                // message is processed.
                firstListLoaded = true;
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object reqId, RequestException error) {
                // A failure also counts as loaded, so the handler is not left waiting for a
                // response that never comes.
                firstListLoaded = true;
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }).executeGet(GetTaskListRequest.TAG);

        /**
         * 获取已完成的信息
         */
        mSecondTaskListRequest = new GetTaskListRequest(1, 0, PAGE_SIZE, 0);
        mSecondTaskListRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {
            @Override
            public void onSuccess(TaskListInfo response) {
                if (response != null) {
                    if (response.tasks != null && response.tasks.size() > 0) {
                        mAdapter.setFinishedTasks(response.tasks);

                        mAdapter.setCompleteCount(response.completeNum);
                        mAdapter.setDownloadCount(response.dlNum);

                    }
                }
                secondListLoaded = true;
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object reqId, RequestException error) {
                secondListLoaded = true;
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }).executeGet(GetTaskListRequest.TAG);
    }

    /**
     * Requires a current device with a non-empty peer id; otherwise it only shows a toast. Login
     * success goes on to loadTaskLists, which keeps the spinner up until TaskHandler dismisses it.
     * Login failure dismisses the spinner at once.
     */
    private void loginAndLoadTasks() {
        if (DeviceManager.getInstance() == null || DeviceManager.getInstance().getCurrentDevice() == null || StringUtil2.isEmpty(DeviceManager.getInstance().getCurrentDevice().getPeerId())) {
            ToastUtil2.showToast(R.string.cadd_getting_list_fail);
        } else {
            activity.showLoading(getString(R.string.cadd_getting_list), true);
            mDeviceLoginRequest = new DeviceLoginRequest();
            mDeviceLoginRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    loadTaskLists();
                }
            }).addErrorListener(new RequestCallbacks.FailureCallback() {
                @Override
                public void onFailure(Object reqId, RequestException error) {
                    activity.dismissLoading();
                    ToastUtil2.showToast(R.string.cadd_getting_list_fail);
                }
            }).executeGet(DeviceLoginRequest.TAG);
        }

    }

    /**
     * Does nothing when there are no rows. Otherwise it stops the refresh timer for as long as
     * edit mode lasts, and exitEditMode restarts it.
     */
    private void enterEditMode() {

        if (StringUtil2.isEmptyList(mAdapter.getAllTasks())) {
            return;
        }

        mAdapter.stopRefreshTimer();
        // toggleEditMode flips the mode, so entering and leaving must alternate; the other callers
        // check isEditMode before calling exitEditMode.
        mAdapter.toggleEditMode();
        mAdapter.clearSelection();

        mLayoutTitleRight.setVisibility(View.GONE);
        mImageBack.setVisibility(View.GONE);
        mTextCancel.setVisibility(View.VISIBLE);
        mTextSelectAll.setVisibility(View.VISIBLE);
        mTextSelectNull.setVisibility(View.GONE);

        mTextMainTitle.setText(R.string.cloud_select_file);

        mImageSetting.setVisibility(View.GONE);
        refreshAdapter();

        mBottomBarDialog.setSelectedCount(mAdapter.getSelectedCount());
        mBottomBarDialog.show();
    }

    /**
     * Undoes each step of enterEditMode: it restarts the timer, flips the mode back, restores the
     * title bar and hides the bottom bar.
     */
    private void exitEditMode() {
        mAdapter.startRefreshTimer();
        mAdapter.toggleEditMode();

        mLayoutTitleRight.setVisibility(View.VISIBLE);
        mImageBack.setVisibility(View.VISIBLE);
        mTextCancel.setVisibility(View.GONE);
        mTextSelectAll.setVisibility(View.GONE);
        mTextSelectNull.setVisibility(View.GONE);
        mTextMainTitle.setVisibility(View.VISIBLE);
        mTextMainTitle.setText(getString(R.string.cadd_list));
        mTextSubTitle.setVisibility(View.GONE);
        mTextSubSelectedNum.setVisibility(View.GONE);

        mImageSetting.setVisibility(View.VISIBLE);

        refreshAdapter();
        mBottomBarDialog.dismiss();
    }

    private void refreshAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * While in edit mode, Back only leaves edit mode and does not close the screen.
     */
    @Override
    public void onBackPressed() {
        if (mAdapter.isEditMode()) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.back_image_view:
                finish();
                break;
            case R.id.search_image_view:
                // Opens the web page with the page title passed as a title query parameter.
                WebViewActivity.start(this, ApiEndpoints.SPEEDUP_URL + "?title=" + getString(R.string.main_frag_setting_my_download_privilege));
                break;
            case R.id.edit_image_view:
                enterEditMode();
                break;
            case R.id.setting_image_view:
                CloudAddSettingActivity.start(this);
                break;

            case R.id.select_all_text_view:
                setSelectMode(true);
                break;
            case R.id.unselect_all_text_view:
                setSelectMode(false);
                break;
            case R.id.cancel_text_view: {
                exitEditMode();
            }
            break;
        }
    }

    /**
     * Views are bound before listeners are set, and the bottom bar and handler are created before
     * any request can call back into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_list);
        ButterKnife.bind(this);
        mDownloadPrivilege.setVisibility(View.GONE);
        imageMore.setImageResource(R.drawable.icon_title_bar_edit_white);
        imageMore.setOnClickListener(this);

        mImageSetting.setOnClickListener(this);
        mImageSetting.setVisibility(View.VISIBLE);
        mImageBack.setOnClickListener(this);
        mTextMainTitle.setText(getString(R.string.cadd_list));

        mTextSelectAll.setOnClickListener(this);
        mTextSelectNull.setOnClickListener(this);
        mTextCancel.setOnClickListener(this);

        mBottomBarDialog = new BottomBarDialog(this);

        mHandler = new TaskHandler(this);

        mAdapter = new CloudAddTaskAdapter(this);
        // onListEmpty posts to the UI thread before it touches the list view.
        mAdapter.setListener(new CloudAddTaskAdapter.TaskAdapterListener() {
            @Override
            public void onListEmpty() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mListView.setEmptyView(mListEmptyView);
                        }
                    }
                });
            }

            @Override
            public void onTaskAction(TaskInfo taskInfo) {
                List<TaskInfo> selectedList = new ArrayList<>();
                selectedList.add(taskInfo);
                showFileHandleDialog(selectedList);
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes getAllTasks, which also holds header rows; in edit mode only
                // rows with titleType -1 toggle selection.
                final TaskInfo taskInfo = mAdapter.getAllTasks().get(position);
                if (taskInfo != null) {
                    if (mAdapter.isEditMode()) {
                        if (taskInfo.titleType == -1) {
                            updateSelection(position);
                        }
                    } else {
                        // State 11 with exist 0 shows an "invalid" toast, state 11 otherwise looks
                        // up and opens the file, state 12 restarts the task, and any other state
                        // does nothing.
                        if (taskInfo.state == 11 && taskInfo.exist == 0) {
                            ToastUtil2.showToast(R.string.task_list_item_status_invalid_toast);
                        } else if (taskInfo.state == 11) {
                            activity.showLoading("", true);
                            XLLog.d(TAG, "taskInfo.path = " + taskInfo.path);
                            // Path and name are joined with no separator, so the path must already
                            // end with one for the lookup to match.
                            final String taskPath = taskInfo.path + taskInfo.name;
                            DevFileDetailRequest.fetchDetail(taskPath, new DevFileDetailRequest.DetailCallback() {
                                @Override
                                public void onResult(int code, String msg, final DevFileDetailRequest.MyResponse response) {
                                    XLLog.d(TAG, "code = " + code + "， msg = " + msg);
                                    activity.dismissLoading();
                                    if (code == FmgrErrorCode.ECODE_OK.getCode() && response != null) {
                                        // A second lookup fetches the file id; if it fails, id
                                        // stays -1, and openLocalFile then refuses non-media
                                        // files.
                                        DevFDInfoRequest.getFileInfoByPath(taskPath, new DevFDInfoRequest.FileInfoCallback() {
                                            @Override
                                            public void onResult(int code, String msg, DevFDInfoRequest.MyResponse response1) {
                                                XLLog.d(TAG, "code = " + code + "， msg = " + msg);
                                                activity.dismissLoading();
                                                int id = -1;
                                                if (code == FmgrErrorCode.ECODE_OK.getCode() && response1 != null) {
                                                    id = response1.id;
                                                }
                                                // For tasks of type 2, a detail type of 2 opens the
                                                // file from its parent folder, and any other detail
                                                // type opens the disk manager at the path. Other
                                                // task types pass the full path, which openLocalFile
                                                // splits because it ends with the name.
                                                if (taskInfo.type == 2) {
                                                    if (response.type == 1) {
                                                        DiskManagerActivity.startWithFileInfo(activity, response.path, null);
                                                    } else if (response.type == 2) {
                                                        openLocalFile(new File(response.path).getParent(), response.name, taskInfo.completeTime, response.size, id);
                                                    } else {
                                                        DiskManagerActivity.startWithFileInfo(activity, response.path, null);
                                                    }
                                                } else {
                                                    openLocalFile(response.path, response.name, taskInfo.completeTime, response.size, id);
                                                }
                                            }
                                        });
                                    } else {
                                        ToastUtil2.showToastText(getString(R.string.open_phone_file_fail_no_exist));
                                    }
                                }
                            });
                        } else if (taskInfo.state == 12) {
                            startTask(taskInfo);
                        }
                    }

                }
            }
        });

        // With no connection, the error view is shown with its refresh link hidden, and no login
        // or loading is attempted.
        if (!UrlConstantsDevice.isAnyConnected()) {
            View emptyView = ButterKnife.findById(this, R.id.list_error_view);
            emptyView.setBackgroundResource(R.color.list_bg);
            View clickToRefresh = ButterKnife.findById(emptyView, R.id.tv_no_net_click_to_refresh);
            clickToRefresh.setVisibility(View.GONE);
            mListView.setEmptyView(emptyView);
        } else {
            loginAndLoadTasks();
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's timer before the activity is torn down.
        mTaskMap.clear();
        mAdapter.stopRefreshTimer();
        super.onDestroy();
    }

    /**
     * The timer only runs after both lists have loaded, so pause and resume touch it only after
     * that point. Before then, the handler is the one that starts it. In edit mode it stays off on
     * resume; exitEditMode starts it.
     */
    @Override
    protected void onPause() {
        // Before both lists have loaded the timer has not been started, so there is nothing to
        // stop.
        if (firstListLoaded && secondListLoaded) {
            if (mAdapter != null)
                mAdapter.stopRefreshTimer();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is not restarted in edit mode; exitEditMode starts it instead.
        if (firstListLoaded && secondListLoaded) {
            if (mAdapter != null && !mAdapter.isEditMode())
                mAdapter.startRefreshTimer();
        }
    }

    /**
     * 悬浮框
     */
    private class BottomBarDialog extends BaseDialog implements View.OnClickListener {
        /**
         * Shows the selected count; it is set from outside through setSelectedCount.
         */
        private TextView mSelectedNumText;

        public BottomBarDialog(BaseActivity activity) {
            super(activity, R.style.BottomShowDialog);
            initView();
        }

        private void initView() {
            setContentView(R.layout.dialog_bottom_float);
            // The bar cannot be cancelled by touch or Back; only exitEditMode or choosing delete
            // dismisses it.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            Window dlgWindow = getWindow();
            if (dlgWindow != null) {
                WindowManager.LayoutParams windowParams = dlgWindow.getAttributes();
                // FLAG_NOT_FOCUSABLE keeps key focus in the activity, so Back reaches
                // onBackPressed and the list stays usable under the bar.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // Raises the bar from the bottom edge by the select-bar height.
                windowParams.y = CloudAddListActivity.this.getResources().getDimensionPixelSize(R.dimen.select_bottom_bar_height);
                dlgWindow.setAttributes(windowParams);
            }

            View rootLayout = findViewById(R.id.root_layout);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
            // The bottom margin is cleared because the window's y offset already sets the gap.
            params.bottomMargin = 0;
            rootLayout.setLayoutParams(params);
            rootLayout.setOnClickListener(this);

            mSelectedNumText = (TextView) findViewById(R.id.text_num);
        }

        public void setSelectedCount(int count) {
            // The text is disabled when the count is zero; for example, 0 gives a disabled "0" and
            // 3 an enabled "3".
            mSelectedNumText.setEnabled(count > 0);
            mSelectedNumText.setText(getContext().getString(R.string.bottom_text_num, count));
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on the bar reads the adapter's current selection and opens the handle
            // dialog only when at least one task is selected.
            final List<TaskInfo> removeList = mAdapter.getSelectedTasks();
            if (removeList != null && removeList.size() > 0) {
                showFileHandleDialog(removeList);
            }
        }
    }

}
