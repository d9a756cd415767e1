/*
 * Shows a paged list of cloud-storage restore tasks fetched from the server, and lets the user
 * delete or restart one task or a multi-selected group. Rows arrive through two list requests:
 * loadMoreTasks appends the next page and refreshTasks re-reads everything loaded so far.
 * Pull-to-refresh, scrolling to the end and a five-second timer trigger these requests, and the
 * timer runs only while the page is visible. Every load first passes canLoad, which refuses while
 * a list request is in flight, while a delete or restart is pending, or while selection mode is
 * on. onCreateView binds the views, and onActivityCreated then builds the adapter that the other
 * methods read. The destroyed flag makes list replies that arrive after onDestroy return before
 * touching views.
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
import com.welnora.minecloud.ui.cstorage.regain.ShowBackupFileActivity;
import com.welnora.minecloud.ui.upload.tasklist.TransmitBaseFragment;
import com.welnora.minecloud.ui2.customview.SpeedUpPopup;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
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

public class CloudStorageRegainFragment extends TransmitBaseFragment {


    public static final String TAG = CloudStorageRegainFragment.class.getSimpleName();

    /**
     * What FragmentHandler reacts to by calling showLoadingDialog; onDestroy removes any copy
     * still queued.
     */
    private static final int MSG_REFRESH_TIMER = 2;
    /**
     * startAutoRefresh multiplies this by 1000 for both the first delay and the period, so 5 gives
     * a tick every 5000 ms.
     */
    private static final int REFRESH_INTERVAL = 5; // 刷新间隔时间 s
    //下拉刷新
    @BindView(R.id.ptr_backuppage)
    PtrFrameLayout mPtrFrameLayout;
    @BindView(R.id.list_view)
    ListView mListView;
    /**
     * Becomes the list's empty view when a device connection exists at setup. It reads "loading"
     * until the first reply, then takes the regain-empty text on an empty page or the backup-empty
     * text on a failed load.
     */
    @BindView(R.id.list_empty_view)
    TextView mListEmptyView; // 空记录文本
    /**
     * Used as the empty view instead of mListEmptyView when no connection exists during
     * onActivityCreated.
     */
    @BindView(R.id.list_error_view)
    View viewError;

    private CloudStorageBackupTaskAdapter adapter;

    private BottomSelectDialog bottomDialog;
    private SpeedUpPopup loadingDialog;
    private AnimationDrawable animationDrawable;
    private FragmentHandler handler;
    private DeviceLoginRequest deviceLoginRequest;
    private GetTaskListRequest taskListRequest, pendingTaskListRequest;
    private CloudTaskDeleteRequest taskDeleteRequest;
    private Map<Long, TaskInfo> taskMap = Collections.synchronizedMap(new HashMap<Long, TaskInfo>());
    /**
     * True from sending a list request until either of its callbacks runs. canLoad checks it, so
     * the paging and refresh paths never overlap.
     */
    private boolean loading = false;
    private volatile boolean isRequesting, isRefreshing;
    private HandlerTimer refreshTimer;
    /**
     * Set right after a delete or restart is sent and cleared in both of its callbacks. While set,
     * canLoad blocks every list load.
     */
    private boolean operating = false; // 是否正在执行删除或重启操作
    /**
     * Set by setPendingRefresh and reset by clearSelection.
     */
    private boolean pendingRefresh = false;
    /**
     * Set in onDestroy. List callbacks reset loading and then return before touching any view.
     */
    private boolean destroyed = false;
    private FileHandleDialog fileHandleDialog;

    /**
     * Page length for loadMoreTasks, and the smallest row count refreshTasks asks for.
     */
    public static final int PAGE_SIZE=20;

    /**
     * The argument bundle is empty; nothing is passed in.
     */
    public static CloudStorageRegainFragment newInstance() {

        Bundle args = new Bundle();
        CloudStorageRegainFragment fragment = new CloudStorageRegainFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Toggles the row, redraws the list, and tells transmitListener the current mode with zero
     * counts.
     */
    private void selectItem(int position) {
        adapter.toggleSelected(position);
        notifyAdapterChanged();
        if(transmitListener != null) {
            transmitListener.onProgressChanged(adapter.isSelectionMode(), false, 0, 0, false, false, false);
        }
    }

    private void setOperating(boolean operating) {
        this.operating = operating;
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }


    /**
     * Timer tick body. When canLoad is false the tick is skipped silently, and the timer keeps
     * running.
     */
    private void autoRefresh() {
        if(canLoad()) {
            refreshTasks();
        }
    }

    /**
     * 加载更多列表记录
     */
    private void loadMoreTasks() {
        // The offset is the number of rows already loaded, so each page continues where the last
        // one ended. For example, with 40 rows loaded this asks for rows 40 to 59. The values 2
        // and 15 are passed through unchanged.
        if(canLoad()) {
            CloudStorageTaskListRequest.create(adapter.getTaskList().size(), PAGE_SIZE, 2, 15,
                    new RequestCallbacks.SuccessCallback<CloudStorageTaskListResponse>() {
                        @Override
                        public void onSuccess(CloudStorageTaskListResponse response) {
                            // loading is reset before the destroyed check, so the flag is cleared
                            // even for a reply that arrives after destroy.
                            setLoading(false);
                            if(destroyed) { return; }
                            mActivity.dismissLoading();
                            if (response.tasks != null && response.tasks.size() > 0) {
                                // List.remove(Object) drops only the first null entry before the
                                // rows are appended.
                                response.tasks.remove(null);
                                adapter.appendTasks(response.tasks);
                                adapter.notifyDataSetChanged();
                                if (mListView.getEmptyView() != null) {
                                    mListView.getEmptyView().setVisibility(View.GONE);
                                }
                                // In selection mode the new total is reported, so the
                                // selected-of-total counter counts the appended rows.
                                if (adapter.isSelectionMode() && transmitListener != null) {
                                    transmitListener.onProgressChanged(adapter.isSelectionMode(), false, adapter.getSelectedCount(), adapter.getCount(), false, false, false);
                                }
                            } else {
                                // An empty page leaves the rows unchanged. The message is visible
                                // only when the list itself is empty.
                                mListEmptyView.setText(R.string.cloud_storage_regain_empty);
                            }
                        }
                    },
                    new RequestCallbacks.FailureCallback<CloudStorageTaskListResponse>() {
                        @Override
                        public void onFailure(CloudStorageTaskListResponse response, RequestException exception) {
                            setLoading(false);
                            if(destroyed) { return; }
                            mActivity.dismissLoading();
                            mListEmptyView.setText(R.string.cloud_storage_backup_empty);
                        }
                    });
            // Marks the request in flight, so further loads wait until a callback clears the flag.
            setLoading(true);
        }
    }

    /**
     * 刷新整个列表记录
     */
    private void refreshTasks() {

        // Besides canLoad, this also requires the adapter and its list to exist.
        if(adapter != null && adapter.getTaskList() != null && canLoad()) {
            setLoading(true);
            // Re-reads from offset 0 the larger of the current row count and PAGE_SIZE. 45 loaded
            // rows gives a count of 45, and 12 rows gives 20, so a refresh keeps the depth already
            // scrolled into.
            CloudStorageTaskListRequest.create(0, adapter.getTaskList().size() > PAGE_SIZE ? adapter.getTaskList().size() : PAGE_SIZE,
                    2, 15,
                    new RequestCallbacks.SuccessCallback<CloudStorageTaskListResponse>() {
                        @Override
                        public void onSuccess(CloudStorageTaskListResponse response) {
                            setLoading(false);
                            if(destroyed) { return; }
                            mActivity.dismissLoading();
                            if (response.tasks != null && response.tasks.size() > 0) {
                                response.tasks.remove(null);
                                // Only a non-empty reply replaces the rows. An empty or failed
                                // refresh leaves the current list on screen.
                                adapter.replaceTasks(response.tasks);
                                adapter.notifyDataSetChanged();
                                if (mListView.getEmptyView() != null) {
                                    mListView.getEmptyView().setVisibility(View.GONE);
                                }

                            }
                        }
                    },
                    new RequestCallbacks.FailureCallback<CloudStorageTaskListResponse>() {
                        @Override
                        public void onFailure(CloudStorageTaskListResponse response, RequestException exception) {
                            setLoading(false);
                            if(destroyed) { return; }
                            mActivity.dismissLoading();
                        }
                    });
        }
    }

    /**
     * 加载初始任务
     */
    private void loadInitialTasks() {
        // The adapter is still empty at this point, so the paging path requests offset 0 with
        // PAGE_SIZE rows.
        loadMoreTasks();
    }

    /**
     * Selection mode blocks loads so rows do not move or change while the user is picking them.
     */
    private boolean canLoad() {
        return !operating && !loading && !adapter.isSelectionMode();
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the SpeedUpPopup on the first call and reuses it afterwards.
     */
    private void showLoadingDialog() {
        if(loadingDialog == null) {
            loadingDialog = new SpeedUpPopup(mActivity);
        }
    }

    /**
     * Opens ShowBackupFileActivity with the task's destination and file name.
     */
    public void jumpToBackupFile( CloudStorageTaskListResponse.CloudStorageTaskInfo task) {
        ShowBackupFileActivity.start(mActivity,task.getDst(),task.getFileName());
    }

    /**
     * 删除
     */
    public void deleteTasks(final List<CloudStorageTaskListResponse.CloudStorageTaskInfo> tasks) {
        // A null or empty list returns before any loading indicator or request.
        if(tasks == null || tasks.size() <= 0) {
            return;
        }
        // The server call takes only task ids, one per task, in list order.
        ArrayList<String> listRid = new ArrayList<String>();
        for (CloudStorageTaskListResponse.CloudStorageTaskInfo task : tasks) {
            listRid.add(task.task_id);
        }
        // Both callbacks dismiss this indicator.
        mActivity.showDefaultLoading();

        CloudStorageDelTaskRequest request = new CloudStorageDelTaskRequest();
        CloudStorageDelTaskRequest.DelTaskInfo info = new CloudStorageDelTaskRequest.DelTaskInfo(request,listRid);
        request.addResultCallback(new RequestCallbacks.SuccessCallback<CloudStorageDelTaskResponse>() {
            @Override
            public void onSuccess(CloudStorageDelTaskResponse response) {
                ToastUtil2.showToast(R.string.clear_regain_record_suc);

                // Selection is cleared before the rows are removed, so no selection outlives its
                // rows.
                if(adapter.isSelectionMode()) {
                    clearSelection();
                }
                // Drops the deleted rows locally at once by equality with the passed objects.
                // refreshTasks then re-reads the list from the server.
                adapter.getTaskList().removeAll(tasks);
                adapter.notifyDataSetChanged();
                mActivity.dismissLoading();
                // operating must be false before refreshTasks, or canLoad would refuse the
                // refresh.
                setOperating(false);
                refreshTasks();
            }
        });
        request.addCallback(new RequestCallbacks.FailureCallback<CloudStorageDelTaskResponse>() {
            @Override
            public void onFailure(CloudStorageDelTaskResponse response, RequestException exception) {
                mActivity.dismissLoading();
                setOperating(false);
                // On failure the rows and the selection stay as they were, and only a toast
                // reports it.
                ToastUtil2.showToast(getString(R.string.cadd_delete_fail), R.drawable.icon_toast_cry);
            }
        });
        request.sendObjectBody(info,CloudStorageDelTaskRequest.TAG);
        // Set after sending, and cleared by whichever callback runs.
        setOperating(true);

    }


    /**
     * Does nothing without mActivity. Otherwise it installs a MaterialHeader with 10 dp of top
     * padding as both header and UI handler.
     */
    public void setupPullToRefresh() {
        if(mActivity != null) {
            MaterialHeader header = new MaterialHeader(mActivity);
            header.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);

            mPtrFrameLayout.setHeaderView(header);
            mPtrFrameLayout.addPtrUIHandler(header);
            mPtrFrameLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // In selection mode the pull runs no refresh, but the header still closes on
                    // the timer below.
                    if(adapter != null && !adapter.isSelectionMode()) {
                        refreshTasks();
                    }
                    // The header closes after a fixed 1200 ms, whether or not the refresh has
                    // answered.
                    mPtrFrameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPtrFrameLayout.refreshComplete();
                        }
                    }, 1200);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // A pull starts only when the list is scrolled to its top.
                    return RecyclerViewUtil.isListAtTop(mListView);
                }
            });
            mPtrFrameLayout.setPinContent(true);
        }
    }


    /**
     * Mirrors deleteTasks: ids are collected, a loading indicator is shown, and operating brackets
     * the call. No rows are removed locally; the follow-up refresh brings in the new states. A
     * failure shows no toast.
     */
    public void restartTasks(final List<CloudStorageTaskListResponse.CloudStorageTaskInfo> tasks) {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        ArrayList<String> listRid = new ArrayList<>();

        for (CloudStorageTaskListResponse.CloudStorageTaskInfo task : tasks) {
            listRid.add(task.task_id);
        }
        mActivity.showDefaultLoading();
        CloudStorageTaskRestartRequest.create(listRid,
                new RequestCallbacks.SuccessCallback<CloudStorageTaskRestartResponse>() {
                    @Override
                    public void onSuccess(CloudStorageTaskRestartResponse response) {
                        if(adapter.isSelectionMode()) {
                            clearSelection();
                        }
                        // operating is cleared before refreshTasks for the same canLoad reason as
                        // in deleteTasks.
                        setOperating(false);
                        refreshTasks();
                        mActivity.dismissLoading();
                    }
                },
                new RequestCallbacks.FailureCallback<CloudStorageTaskRestartResponse>() {
                    @Override
                    public void onFailure(CloudStorageTaskRestartResponse response, RequestException exception) {
                        mActivity.dismissLoading();
                        setOperating(false);
                    }
                });
        setOperating(true);
    }

    /**
     * Stops any existing timer first, so repeated visibility calls keep a single timer. The first
     * tick comes after 5 s, then one every 5 s, because shouldRepeat always returns true.
     */
    public void startAutoRefresh() {
        stopAutoRefresh();
        refreshTimer = HandlerTimer.schedule(REFRESH_INTERVAL * 1000, REFRESH_INTERVAL * 1000, new AbstractTimer.TimerCallback() {
            @Override
            public boolean shouldRepeat(AbstractTimer timer) {
                autoRefresh();
                return true;
            }
        });
    }

    /**
     * Passes any current timer to fire() and drops the reference. With no timer, only the null
     * assignment runs.
     */
    public void stopAutoRefresh() {
        if(refreshTimer != null) {
            refreshTimer.fire();
        }
        refreshTimer = null;
    }

    @Override
    public void deleteSelected() {
        List<CloudStorageTaskListResponse.CloudStorageTaskInfo> tasks = adapter.getSelectedTasks();
        if(tasks != null && tasks.size() > 0) {
            deleteTasks(tasks);
        }
    }

    public List<CloudStorageTaskListResponse.CloudStorageTaskInfo> getSelectedTasks() {
        return adapter.getSelectedTasks();
    }

    public void setPendingRefresh() {
        pendingRefresh = true;
    }

    /**
     * Leaves selection mode only if it is on, and then reports it to transmitListener with zero
     * counts. pendingRefresh is reset in every case.
     */
    public void clearSelection() {
        pendingRefresh = false;
        if(adapter != null) {
            if(adapter.isSelectionMode()) {
                adapter.toggleSelectionMode();
                if(transmitListener != null) {
                    transmitListener.onProgressChanged(adapter.isSelectionMode(), false, 0, 0, false, false, false);
                }
            }
        }
    }


    public int getSelectedCount() {
        return adapter != null ? adapter.getSelectedCount() : 0;
    }

    /**
     * Answers from adapter.isAllSelected(). The left button uses it to choose between clearing the
     * selection and selecting unfinished tasks.
     */
    public boolean isSelectionMode() {
        return adapter != null ? adapter.isAllSelected() : false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bottomDialog = new CloudStorageRegainFragment.BottomSelectDialog(mActivity);

        setupPullToRefresh();

        // The handler holds the fragment only weakly; see FragmentHandler.
        handler = new FragmentHandler(this);
        adapter = new CloudStorageBackupTaskAdapter(mActivity, 1);
        adapter.setTaskActionListener(new CloudStorageBackupTaskAdapter.TaskActionListener() {
            @Override
            public void onSelectionModeChanged() {
                // Posts to the UI thread and re-attaches the text empty view whenever the adapter
                // reports a selection-mode change.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mListView != null) {
                            mListView.setEmptyView(mListEmptyView);
                        }
                    }
                });
            }

            @Override
            public void onItemMoreClicked(final CloudStorageTaskListResponse.CloudStorageTaskInfo task) {
                FileHandleDialog dialog = new FileHandleDialog(mActivity);
                ArrayList<Integer> visibleButtons = new ArrayList<>();

                // A processing task offers cancel, and any other task offers clear-record; both
                // route to deleteTasks. Status 1 adds restart, and status 8 adds the jump button
                // plus its path. For example, a finished task with status 8 shows clear-record and
                // jump.
                if (task.isProcessing()) {
                    visibleButtons.add(R.id.btn_cancel_the_task);
                } else {
                    visibleButtons.add(R.id.btn_clear_regain_record);
                }


                if (task.status == 1) {
                    visibleButtons.add(R.id.btn_restart_task);
                }

                if (task.status == 8) {
                    visibleButtons.add(R.id.btn_jump_regain_file);
                    dialog.setRegainPath(task.getDst());
                }

                dialog.setTitleText(task.getFileName());

                dialog.setVisibleButtons(visibleButtons);
                dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
                    @Override
                    public void onClickedView(int viewId) {
                        // Wraps the single task in a list so the batch delete and restart methods
                        // can be reused.
                        List<CloudStorageTaskListResponse.CloudStorageTaskInfo> tasks = new ArrayList<>();
                        tasks.add(task);
                        switch (viewId) {
                            case R.id.btn_cancel_the_task:
                                deleteTasks(tasks);
                                break;
                            case R.id.btn_clear_regain_record:
                                deleteTasks(tasks);
                                break;
                            case R.id.btn_restart_task:
                                restartTasks(tasks);
                                break;
                            case R.id.btn_jump_regain_file:
                                jumpToBackupFile(task);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
            }



        });


        mListView.setAdapter(adapter);
        // Shows the loading text until the first reply rewrites it.
        mListEmptyView.setText(R.string.loading);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                    case SCROLL_STATE_IDLE:
                        // When scrolling stops with the last row visible, the next page is
                        // requested, unless selection mode is on. For example, with 20 rows, a
                        // last visible position of 19 equals 20 − 1 and triggers loading.
                        if (view.getLastVisiblePosition() == view.getCount() - 1
                                && adapter != null && !adapter.isSelectionMode()) {
                            loadMoreTasks();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudStorageTaskListResponse.CloudStorageTaskInfo task = adapter.getTaskList().get(position);
                // Row clicks act only in selection mode, where they toggle that row.
                if (adapter.isSelectionMode()) {
                    selectItem(position);
                }
            }
        });

        // Only with a connection does the text empty view get attached and the first page get
        // requested. Otherwise the error view becomes the empty view with its refresh hint hidden,
        // and no load starts.
        if(UrlConstantsDevice.isAnyConnected()) {
            mListView.setEmptyView(mListEmptyView);
            loadInitialTasks();
        } else {
            viewError.setBackgroundResource(R.color.list_bg);
            View textViewNoNet = ButterKnife.findById(viewError, R.id.tv_no_net_click_to_refresh);
            textViewNoNet.setVisibility(View.GONE);
            mListView.setEmptyView(viewError);
        }

    }



    /**
     * In selection mode the left button flips between clearing everything when all rows are
     * selected and selecting unfinished tasks. Otherwise it finishes the activity. The right
     * button toggles selection mode and reports the new mode.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.left_btn:
                if(adapter.isSelectionMode()) {
                    if(isSelectionMode()) {
                        adapter.clearSelection();
                    } else {
                        adapter.selectUnfinished();
                    }
                    notifyAdapterChanged();
                    if(transmitListener != null) {
                        transmitListener.onProgressChanged(adapter.isSelectionMode(), false, adapter.getSelectedCount(), adapter.getCount(), false, false, false);
                    }
                } else {
                    if(mActivity != null) {
                        mActivity.finish();
                    }
                }
                break;
            case R.id.right_btn:
                adapter.toggleSelectionMode();
                if(transmitListener != null) {
                    transmitListener.onProgressChanged(adapter.isSelectionMode(), false, 0, 0, false, false, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, then ButterKnife fills the @BindView fields through the
        // generated binding.
        View v = inflater.inflate(R.layout.activity_cloud_storage_add_list, null);
        ButterKnife.bind(this, v);


        return v;
    }


    /**
     * The pending message is removed, the stored requests are cancelled and the timer is stopped
     * before super. Replies to list requests still in flight are dropped through destroyed.
     */
    @Override
    public void onDestroy() {
        taskMap.clear();
        destroyed = true;


        if(handler.hasMessages(MSG_REFRESH_TIMER)) {
            handler.removeMessages(MSG_REFRESH_TIMER);
        }
        if(animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        if(deviceLoginRequest != null) {
            deviceLoginRequest.cancel();
        }
        if(pendingTaskListRequest != null){
            pendingTaskListRequest.cancel();
        }
        if(taskListRequest != null) {
            taskListRequest.cancel();
        }
        // The auto-refresh timer is stopped last among the cleanup steps, still before
        // super.onDestroy.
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
     * Consumes Back only to leave selection mode. Otherwise it returns false so the caller handles
     * it.
     */
    @Override
    public boolean onBackPressed(){
        boolean res = false;
        if (adapter.isSelectionMode()) {
            adapter.toggleSelectionMode();
            if (transmitListener != null) {
                transmitListener.onProgressChanged(false, false, 0, 0, false, false, false);
            }
            res =  true;
        }
        return res;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        XLLog.d(TAG, "Regain setUserVisibleHint isVisibleToUser = " + isVisibleToUser);
        // Ties the auto-refresh timer to page visibility: it is started when shown and stopped
        // when hidden.
        if(isVisibleToUser){
            startAutoRefresh();
        }else{
            stopAutoRefresh();
        }

    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it alive. A
     * message whose fragment is gone is ignored.
     */
    private static class FragmentHandler extends Handler {

        private WeakReference<CloudStorageRegainFragment> fragmentRef;

        private FragmentHandler(CloudStorageRegainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudStorageRegainFragment fragment = fragmentRef.get();

            if(fragment == null) {
                return;
            }

            switch(msg.what) {
                case MSG_REFRESH_TIMER:
                    fragment.showLoadingDialog();
                    break;
            }
        }
    }

    /**
     * A bottom bar dialog that cannot be cancelled by Back or by an outside touch. Its window is
     * centred at the bottom and lifted by the select bar height.
     */
    private class BottomSelectDialog extends BaseDialog implements View.OnClickListener {

        private TextView countText;

        public BottomSelectDialog(Activity context) {
            super(context, R.style.BottomShowDialog);
            initView();
        }

        private void initView() {
            setContentView(R.layout.dialog_bottom_float);
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            Window window = getWindow();
            if(window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Plain assignment replaces every other window flag with FLAG_NOT_FOCUSABLE, so
                // the dialog does not take key focus.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // With BOTTOM gravity, y is the distance from the screen bottom, which places the
                // bar just above the select bottom bar.
                params.y = CloudStorageRegainFragment.this.getResources().getDimensionPixelSize(R.dimen.select_bottom_bar_height);

                window.setAttributes(params);
            }

            View contentView = findViewById(R.id.root_layout);
            FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            // Clears the layout's bottom margin, so the window's y offset alone sets the gap.
            mLayoutParams.bottomMargin = 0;
            contentView.setLayoutParams(mLayoutParams);
            contentView.setOnClickListener(this);

            countText = (TextView) findViewById(R.id.text_num);
        }

        /**
         * The count text is disabled at zero. A count of 3 is formatted into bottom_text_num.
         */
        public void updateSelectedCount(int count) {
            countText.setEnabled(count > 0);
            countText.setText(getContext().getString(R.string.bottom_text_num, count));
        }

        @Override
        public void onClick(View v) {
        }
    }
}
