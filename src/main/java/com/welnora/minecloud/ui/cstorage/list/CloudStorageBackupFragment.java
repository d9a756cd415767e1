/*
 * Shows the user's cloud storage backup tasks in a paged list, with pull-to-refresh, loading of
 * the next page when the list is scrolled to its end, a timed auto-refresh while the page is
 * visible, and a selection mode for deleting or restarting tasks. onActivityCreated builds the
 * adapter and listeners and, when a device is connected, loads the first page. loadNextPage
 * appends later pages, while refreshTaskList fetches again from offset 0 and replaces the rows.
 * The flags mOperating and mLoadingTasks and the adapter's selection mode together gate every list
 * request through canLoadTasks. Delete and restart set mOperating until their callbacks clear it,
 * and on success they leave selection mode and refresh. Changes to selection mode are reported to
 * transmitListener so the host screen can update its own controls.
 */
package com.welnora.minecloud.ui.cstorage.list;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CloudTaskDeleteRequest;
import com.welnora.minecloud.net.cloudadd.DeviceLoginRequest;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDelTaskRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDelTaskResponse;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskListRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskListResponse;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskRestartRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskRestartResponse;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.ui.upload.tasklist.TransmitBaseFragment;
import com.welnora.minecloud.ui2.customview.SpeedUpPopup;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.timer.AbstractTimer;
import com.welnora.minecloud.util.timer.HandlerTimer;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 储存备份
 */
public class CloudStorageBackupFragment extends TransmitBaseFragment {
    /**
     * Log tag used when visibility changes are logged.
     */
    public static final String TAG = CloudStorageBackupFragment.class.getSimpleName();

    /**
     * Rows requested per page by loadNextPage, and the minimum row count requested by
     * refreshTaskList.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * The only message code FragmentHandler reacts to; onDestroy drops any such message that is
     * still queued.
     */
    private static final int MSG_SHOW_BAR = 2;

    private static final int REFRESH_SECONDS = 5;

    private volatile boolean mRefreshing;
    private volatile boolean mLoadingMore;

    /**
     * Holds the task rows and the selection state; many methods use it without a null check, so
     * they must not run before onActivityCreated creates it.
     */
    private CloudStorageBackupTaskAdapter mAdapter;

    /**
     * Pull-to-refresh container whose header and handler are installed by setupRefresh.
     */
    @BindView(R.id.ptr_backuppage)
    PtrFrameLayout mPtrFrameLayout;

    @BindView(R.id.list_view)
    ListView mListView;
    /**
     * Empty-state text: it reads "loading" at first and is switched to the empty-backup message
     * when a page load returns nothing or fails.
     */
    @BindView(R.id.list_empty_view)
    TextView mListEmptyView;

    private FragmentHandler mHandler;

    private BottomBarDialog mBottomBarDialog;

    private FileHandleDialog mFileHandleDialog;

    private SpeedUpPopup mProgressDialog;

    private AnimationDrawable mLoadingAnimation;

    private DeviceLoginRequest mDeviceLoginRequest;

    private GetTaskListRequest mTaskListRequest;
    private GetTaskListRequest mPendingTaskListRequest;

    private CloudTaskDeleteRequest mTaskDeleteRequest;

    /**
     * Synchronized map that is cleared in onDestroy.
     */
    private Map<Long, TaskInfo> mTaskMap = Collections.synchronizedMap(new HashMap<Long, TaskInfo>());

    /**
     * Used as the list's empty view instead of the text view when no device is connected at
     * startup.
     */
    @BindView(R.id.list_error_view)
    View viewError;

    /**
     * Repeating timer created by startAutoRefresh; null while auto-refresh is stopped.
     */
    private HandlerTimer mRefreshTimer;

    /**
     * True while a task-list request is outstanding, so canLoadTasks refuses to start a second
     * one.
     */
    private boolean mLoadingTasks = false;
    /**
     * True from sending a delete or restart request until its success or failure callback, which
     * blocks list loads meanwhile.
     */
    private boolean mOperating = false;
    /**
     * Set by pauseRefresh and cleared by cancelSelection; only autoRefresh reads it, so
     * pull-to-refresh and paging ignore it.
     */
    private boolean mRefreshPaused = false;
    /**
     * Set in onDestroy so that list callbacks arriving later return before touching views or the
     * activity.
     */
    private boolean mDestroyed = false;

    /**
     * Attaches an empty arguments Bundle; the fragment reads no arguments.
     */
    public static CloudStorageBackupFragment newInstance() {
        Bundle bundle = new Bundle();
        CloudStorageBackupFragment fragment = new CloudStorageBackupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Flips one row's selection and redraws the list, then reports the current selection mode to
     * the host with both counts passed as 0.
     */
    private void toggleItemSelection(int position) {
        mAdapter.toggleSelected(position);
        refreshAdapter();
        if (transmitListener != null) {
            transmitListener.onProgressChanged(mAdapter.isSelectionMode(), false, 0, 0, false, false, false);
        }
    }

    private void setOperating(boolean operating) {
        this.mOperating = operating;
    }

    private void setLoadingTasks(boolean loadingTasks) {
        this.mLoadingTasks = loadingTasks;
    }

    /**
     * Body of each timer tick; it does nothing while refresh is paused or while canLoadTasks
     * refuses, so a tick never overlaps a pending request, a delete or restart, or selection mode.
     */
    private void autoRefresh() {
        if (mRefreshPaused || !canLoadTasks()){
            return;
        }

        refreshTaskList();
    }

    /**
     * Requests the next page using the current row count as the offset, so with 40 rows loaded it
     * asks for offset 40 and 20 rows, and appends what comes back.
     */
    private void loadNextPage() {

        if (!canLoadTasks()){
            return;
        }

        CloudStorageTaskListRequest.create(mAdapter.getTaskList().size(), PAGE_SIZE, 1, 15, new RequestCallbacks.SuccessCallback<CloudStorageTaskListResponse>() {
            @Override
            public void onSuccess(CloudStorageTaskListResponse response) {
                setLoadingTasks(false);
                if (mDestroyed) return;
                mActivity.dismissLoading();

                // A null or empty page leaves the rows unchanged and only sets the empty message,
                // which ListView displays only while the adapter has no rows.
                if (response.tasks != null && response.tasks.size() > 0) {
                    // List.remove(Object) drops only the first null entry from the returned tasks.
                    response.tasks.remove(null);
                    mAdapter.appendTasks(response.tasks);
                    mAdapter.notifyDataSetChanged();

                    // hide empty view
                    if (mListView.getEmptyView() != null) {
                        mListView.getEmptyView().setVisibility(View.GONE);
                    }

                    // Selection mode may have started while the request was in flight, and the
                    // appended rows change the total, so the host gets fresh selected and total
                    // counts.
                    if (mAdapter.isSelectionMode() && transmitListener != null) {
                        transmitListener.onProgressChanged(mAdapter.isSelectionMode(), false, mAdapter.getSelectedCount(), mAdapter.getCount(), false, false, false);
                    }
                } else {
                    mListEmptyView.setText(R.string.cloud_storage_backup_empty);
                }

            }
        }, new RequestCallbacks.FailureCallback<CloudStorageTaskListResponse>() {
            @Override
            public void onFailure(CloudStorageTaskListResponse response, RequestException exception) {
                // The loading flag is cleared before the mDestroyed check, so it is reset even
                // when the view is gone.
                setLoadingTasks(false);
                if (mDestroyed) return;
                mActivity.dismissLoading();
                mListEmptyView.setText(R.string.cloud_storage_backup_empty);
            }
        });

        setLoadingTasks(true);
    }

    /**
     * Fetches from offset 0 as many rows as are shown now, but at least PAGE_SIZE, so rows already
     * paged in stay covered: 45 rows ask for 45 and 8 rows ask for 20. The result replaces the
     * adapter's list.
     */
    private void refreshTaskList() {

        if (mAdapter == null || mAdapter.getTaskList() == null || !canLoadTasks()) {
            return;
        }

        setLoadingTasks(true);
        CloudStorageTaskListRequest.create(0, mAdapter.getTaskList().size() > PAGE_SIZE ? mAdapter.getTaskList().size() : PAGE_SIZE, 1, 15,
                new RequestCallbacks.SuccessCallback<CloudStorageTaskListResponse>() {
                    @Override
                    public void onSuccess(CloudStorageTaskListResponse response) {
                        setLoadingTasks(false);
                        if (mDestroyed) return;

                        mActivity.dismissLoading();

                        // An empty or null result keeps the current rows instead of clearing them.
                        if (response != null && response.tasks != null && response.tasks.size() > 0) {
                            response.tasks.remove(null);
                            mAdapter.replaceTasks(response.tasks);
                            mAdapter.notifyDataSetChanged();
                            // hide empty view
                            if (mListView.getEmptyView() != null) {
                                mListView.getEmptyView().setVisibility(View.GONE);
                            }
                        }
                    }
                }, new RequestCallbacks.FailureCallback<CloudStorageTaskListResponse>() {
                    @Override
                    public void onFailure(CloudStorageTaskListResponse response, RequestException exception) {

                        setLoadingTasks(false);
                        if (mDestroyed) return;
                        mActivity.dismissLoading();
                    }
                });
    }


    /**
     * First load; the list is empty here, so loadNextPage asks for offset 0.
     */
    private void startLoading() {
        loadNextPage();
    }

    /**
     * Reads mAdapter directly, so it is valid only after onActivityCreated; refreshTaskList checks
     * the adapter for null before calling it.
     */
    private boolean canLoadTasks() {
        //操作中、加载中或多选模式下不允许加载任务列表
        return !mOperating && !mLoadingTasks && !mAdapter.isSelectionMode();
    }

    private void refreshAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 按需创建进度弹窗
     */
    private void ensureProgressDialog() {
        // Created on first use and kept for reuse.
        if (mProgressDialog == null) {
            mProgressDialog = new SpeedUpPopup(mActivity);
        }
    }

    /**
     * Sends one request that carries the ids of every given task, and shows a loading indicator
     * until either callback runs; a null or empty list does nothing.
     */
    public void deleteTasks(final List<CloudStorageTaskListResponse.CloudStorageTaskInfo> taskInfos) {
        if (taskInfos == null || taskInfos.size() <= 0) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();
        for (CloudStorageTaskListResponse.CloudStorageTaskInfo info : taskInfos) {
            list.add(info.task_id);
        }

        mActivity.showDefaultLoading();
        CloudStorageDelTaskRequest request = new CloudStorageDelTaskRequest();
        CloudStorageDelTaskRequest.DelTaskInfo info = new CloudStorageDelTaskRequest.DelTaskInfo(request, list);
        request.addResultCallback(new RequestCallbacks.SuccessCallback<CloudStorageDelTaskResponse>() {
            @Override
            public void onSuccess(CloudStorageDelTaskResponse response) {
                //remove 列表数据
                //刷新adapter
                ToastUtil2.show(R.string.clear_regain_record_suc);

                // Leaving selection mode also clears mRefreshPaused and tells the host, so
                // auto-refresh resumes after the delete.
                if (mAdapter.isSelectionMode()) {
                    cancelSelection();
                }

                // removeAll matches rows by equals, so the deleted rows disappear at once, before
                // the refresh below returns.
                mAdapter.getTaskList().removeAll(taskInfos);
                mAdapter.notifyDataSetChanged();

                mActivity.dismissLoading();
                // mOperating has to be cleared before refreshTaskList, because canLoadTasks
                // refuses any load while it is set.
                setOperating(false);
                refreshTaskList();
            }
        });
        request.addCallback(new RequestCallbacks.FailureCallback<CloudStorageDelTaskResponse>() {
            @Override
            public void onFailure(CloudStorageDelTaskResponse response, RequestException exception) {
                mActivity.dismissLoading();
                setOperating(false);
                ToastUtil2.showWithIcon(getString(R.string.cadd_delete_fail), R.drawable.icon_toast_cry);
            }
        });
        request.sendObjectBody(info, CloudStorageDelTaskRequest.TAG);

        // The flag is set after sending, and from then on it blocks list loads until one of the
        // callbacks clears it.
        setOperating(true);
    }


    /**
     * Installs a Material header with 10dp of top padding; a pull may start only when the list is
     * scrolled to its top.
     */
    public void setupRefresh() {
        if (mActivity == null) {
            return;
        }

        MaterialHeader header = new MaterialHeader(mActivity);
        header.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // In selection mode a pull only plays the header animation and sends no request;
                // refreshTaskList can still refuse for its own reasons.
                if (mAdapter != null && !mAdapter.isSelectionMode()) {
                    refreshTaskList();
                }
                // The header is closed after a fixed 1200 ms whether or not the request has
                // finished.
                mPtrFrameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrameLayout.refreshComplete();
                    }
                }, 1200);
            }


            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return RecyclerViewUtil.isAtTop(mListView);
            }

        });
        // Keeps the list content in place while the header is pulled down.
        mPtrFrameLayout.setPinContent(true);
    }

    // 重启任务
    public void restartTasks(final List<CloudStorageTaskListResponse.CloudStorageTaskInfo> taskInfos) {
        // Follows the same flow as deleteTasks, but a failed restart shows no toast.
        if (taskInfos != null&&taskInfos.size()>0) {

            ArrayList<String> list = new ArrayList<>();
            for (CloudStorageTaskListResponse.CloudStorageTaskInfo info : taskInfos) {
                list.add(info.task_id);
            }

            mActivity.showDefaultLoading();

            CloudStorageTaskRestartRequest.create(list, new RequestCallbacks.SuccessCallback<CloudStorageTaskRestartResponse>() {
                @Override
                public void onSuccess(CloudStorageTaskRestartResponse response) {
                    if (mAdapter.isSelectionMode()) {
                        cancelSelection();
                    }
                    // Cleared before refreshTaskList so that canLoadTasks lets the refresh
                    // through.
                    setOperating(false);
                    refreshTaskList();
                    mActivity.dismissLoading();

                }
            }, new RequestCallbacks.FailureCallback<CloudStorageTaskRestartResponse>() {
                @Override
                public void onFailure(CloudStorageTaskRestartResponse response, RequestException exception) {
                    setOperating(false);
                    mActivity.dismissLoading();
                }
            });

            setOperating(true);
        }
    }

    /**
     * Any running timer is stopped first, so repeated visibility changes never leave two timers
     * running. Each tick calls autoRefresh, which decides for itself whether to load.
     */
    public void startAutoRefresh() {
        stopAutoRefresh();
        mRefreshTimer = HandlerTimer.schedule(5000, 5000, new AbstractTimer.TimerCallback() {
            @Override
            public boolean shouldRepeat(AbstractTimer sender) {
                 autoRefresh();
                return true;
            }
        });
    }

    /**
     * With no timer set, this only writes null to the field.
     */
    public void stopAutoRefresh() {
        if (mRefreshTimer != null) {
            mRefreshTimer.fire();
        }
        mRefreshTimer = null;
    }


    /**
     * Deletes whatever rows the adapter reports as selected; nothing happens when none are
     * selected.
     */
    @Override
    public void deleteSelected() {
        List<CloudStorageTaskListResponse.CloudStorageTaskInfo> selectedTasks = mAdapter.getSelectedTasks();
        if (selectedTasks != null && selectedTasks.size() > 0) {
            deleteTasks(selectedTasks);
        }
    }

    public List<CloudStorageTaskListResponse.CloudStorageTaskInfo> getSelectedTasks() {
        return mAdapter.getSelectedTasks();
    }

    /**
     * Stops timer ticks from loading until cancelSelection clears the flag.
     */
    public void pauseRefresh() {
        mRefreshPaused = true;
    }

    /**
     * Always lets auto-refresh resume, and leaves selection mode and notifies the host only when
     * selection mode was active.
     */
    public void cancelSelection() {
        mRefreshPaused = false;

        if (mAdapter !=null&&mAdapter.isSelectionMode()) {
            mAdapter.toggleSelectionMode();
            if (transmitListener != null) {
                transmitListener.onProgressChanged(mAdapter.isSelectionMode(), false, 0, 0, false, false, false);
            }
        }
    }

    public boolean isAllSelected() {
        return mAdapter != null && mAdapter.isAllSelected();
    }

    public int getSelectedCount() {
        return mAdapter != null ? mAdapter.getSelectedCount() : 0;
    }

    /**
     * Wires up the dialog, pull-to-refresh, handler, adapter and list listeners, and only then
     * loads data, because every loader needs mAdapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //初始化尾部弹窗
        mBottomBarDialog = new BottomBarDialog(mActivity);

        setupRefresh();

        mHandler = new FragmentHandler(this);

        mAdapter = new CloudStorageBackupTaskAdapter(mActivity, 0);

        mAdapter.setTaskActionListener(new CloudStorageBackupTaskAdapter.TaskActionListener() {
            @Override
            public void onSelectionModeChanged() {
                // Runs on the UI thread because setEmptyView changes views; it puts the text empty
                // view back on the list.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mListView.setEmptyView(mListEmptyView);
                        }
                    }
                });

            }

            @Override
            public void onItemMoreClicked(final CloudStorageTaskListResponse.CloudStorageTaskInfo taskInfo) {
                FileHandleDialog fileHandleDialog = new FileHandleDialog(mActivity);

                ArrayList<Integer> list = new ArrayList<>();
                // A task still in progress offers cancel and any other task offers clearing its
                // record; both buttons lead to deleteTasks.
                if (taskInfo.isProcessing()) {
                    list.add(R.id.btn_cancel_the_task);
                } else {
                    list.add(R.id.btn_clear_regain_record);
                }

                // Tasks with status 1 also offer a restart.
                if (taskInfo.status == 1) {
                    list.add(R.id.btn_restart_task);
                }

                fileHandleDialog.setTitleText(taskInfo.getFileName());
                fileHandleDialog.setVisibleButtons(list);
                fileHandleDialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                    @Override
                    public void onClickedView(int viewId) {

                        // Wraps the single task in a list so the same batch delete and restart
                        // methods can be used.
                        List<CloudStorageTaskListResponse.CloudStorageTaskInfo> taskInfos = new ArrayList<>();

                        taskInfos.add(taskInfo);

                        switch (viewId) {
                            case R.id.btn_clear_regain_record:       //清除回收记录   删除
                            case R.id.btn_cancel_the_task:       //取消任务      删除
                                deleteTasks(taskInfos);
                                break;
                            case R.id.btn_restart_task:   //重启任务
                                restartTasks(taskInfos);
                                break;
                        }
                    }
                });

                fileHandleDialog.show();
            }
        });
        mListView.setAdapter(mAdapter);

        // Shown until the first page response replaces it with the empty message, or until rows
        // arrive.
        mListEmptyView.setText(R.string.loading);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page only when scrolling stops at the last item
                if (scrollState != SCROLL_STATE_IDLE ||
                        view.getLastVisiblePosition() != view.getCount() - 1 ||
                        mAdapter == null ||
                        mAdapter.isSelectionMode()) {
                    return;
                }

                // loadNextPage still checks canLoadTasks, so a scroll to the end while a request
                // is pending is ignored. A list shorter than the screen also counts as being at
                // its end.
                loadNextPage();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Taps change selection only in selection mode; outside selection mode a tap does nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                CloudStorageTaskListResponse.CloudStorageTaskInfo taskInfo = mAdapter.getTaskList().get(i);

                if (mAdapter.isSelectionMode()) {
                    toggleItemSelection(i);
                }
            }
        });

        // Without a connected device no request is sent, and the error view, with its
        // tap-to-refresh label hidden, stands in as the empty view.
        boolean confirm = UrlConstantsDevice.isAnyConnected();

        if (confirm) {
            mListView.setEmptyView(mListEmptyView);
            startLoading();
        } else {
            viewError.setBackgroundResource(R.color.list_bg);
            View commFail = ButterKnife.findById(viewError,R.id.tv_no_net_click_to_refresh);
            commFail.setVisibility(View.GONE);
            mListView.setEmptyView(viewError);
        }

    }

    /**
     * The left button clears or fills the selection while in selection mode and otherwise closes
     * the activity; the right button switches selection mode on or off.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.left_btn:
                if (mAdapter.isSelectionMode()) {
                    // If every row is selected, the selection is cleared; otherwise only
                    // unfinished tasks are selected, so this button never selects finished ones.
                    if (isAllSelected()) {
                        mAdapter.clearSelection();
                    } else {
                        mAdapter.selectUnfinished();
                    }
                    refreshAdapter();
                    if (transmitListener != null) {
                        transmitListener.onProgressChanged(mAdapter.isSelectionMode(), false, mAdapter.getSelectedCount(), mAdapter.getCount(), false, false, false);
                    }
                } else {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
                break;
            case R.id.right_btn:
                // No pause flag is set here, but canLoadTasks already refuses loads while
                // selection mode is on.
                mAdapter.toggleSelectionMode();
                if (transmitListener != null) {
                    transmitListener.onProgressChanged(mAdapter.isSelectionMode(), false,  0, 0, false, false, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout params declared on the XML root are not
        // applied.
        View view = inflater.inflate(R.layout.activity_cloud_storage_add_list, null);
        // Fills the @BindView fields from the inflated view.
        ButterKnife.bind(this,view);
        return view;
    }

    /**
     * Sets mDestroyed so later list callbacks return early, cancels any requests that are still
     * held, and stops the timer before the base class tears down.
     */
    @Override
    public void onDestroy() {
        mTaskMap.clear();
        mDestroyed = true;
        if (mHandler.hasMessages(MSG_SHOW_BAR)) {
            mHandler.removeMessages(MSG_SHOW_BAR);
        }
        if (mLoadingAnimation != null) {
            if (mLoadingAnimation.isRunning()) {
                mLoadingAnimation.stop();
            }
        }
        if (this.mDeviceLoginRequest != null) {
            this.mDeviceLoginRequest.cancel();
        }

        if (this.mPendingTaskListRequest != null) {
            this.mPendingTaskListRequest.cancel();
        }

        if (mTaskListRequest != null) {
            this.mTaskListRequest.cancel();
        }

        stopAutoRefresh();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true when it used the back press to leave selection mode, and false so the host
     * handles it otherwise; unlike cancelSelection, it leaves mRefreshPaused unchanged.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (mAdapter.isSelectionMode()) {
            mAdapter.toggleSelectionMode();
            if (transmitListener != null) {
                transmitListener.onProgressChanged(false, false, 0, 0, false, false, false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Auto-refresh runs only while this page is visible to the user, for example as the current
     * page of a pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        XLLog.d(TAG, "Backup setUserVisibleHint isVisibleToUser = " + isVisibleToUser);
        if (isVisibleToUser){
            startAutoRefresh();
        }else{
            stopAutoRefresh();
        }
    }

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive; a
     * message that arrives after the fragment has been collected is ignored.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<CloudStorageBackupFragment> mFragmentRef;

        private FragmentHandler(CloudStorageBackupFragment fragment) {
            this.mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudStorageBackupFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_SHOW_BAR:
                        fragment.ensureProgressDialog();
                        break;
                }
            }
        }
    }

    /**
     * A bottom bar that floats above the screen's bottom edge and shows a count. It cannot be
     * cancelled by the user and does not take input focus.
     */
    private class BottomBarDialog extends BaseDialog implements android.view.View.OnClickListener {

        private TextView mCountText;


        public BottomBarDialog(Activity activity) {
            super(activity, R.style.BottomShowDialog);
            initView();
        }

        private void initView() {
            setContentView(R.layout.dialog_bottom_float);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            Window win = getWindow();
            if (win != null) {
                WindowManager.LayoutParams lp = win.getAttributes();
                // Assigning the flags replaces all existing window flags; FLAG_NOT_FOCUSABLE keeps
                // key focus with the activity and lets touches outside the bar reach the windows
                // behind it.
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // With bottom gravity, y lifts the bar by the selection bar's height above the
                // bottom edge.
                lp.y = CloudStorageBackupFragment.this.getResources().getDimensionPixelSize(R.dimen.select_bottom_bar_height);
                win.setAttributes(lp);
            }

            View root = findViewById(R.id.root_layout);
            // The cast requires root_layout to sit inside a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
            params.bottomMargin = 0;
            root.setLayoutParams(params);
            root.setOnClickListener(this);
            mCountText = (TextView) findViewById(R.id.text_num);
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Disables the text when count is 0; a count of 3, for example, is formatted into the
         * bottom_text_num string.
         */
        public void updateCount(int count) {
            mCountText.setEnabled(count > 0);
            mCountText.setText(getContext().getString(R.string.bottom_text_num, count));
        }
    }
}
