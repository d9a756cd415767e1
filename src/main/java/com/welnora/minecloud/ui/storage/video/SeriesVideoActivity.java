/*
 * Shows either one video (type 1) or the episodes of a series (type 2) from the connected device,
 * loads series episodes in pages of 50 through DevGetRealVideoRequest, and hands a tapped
 * selection to the custom video player. Pull-to-refresh and the first load call loadVideoInfo,
 * load-more calls loadNextPage, and onResume and the EventBus handlers call refreshPage2; every
 * path for series data ends in loadData. videoInfo, pageIndex and the adapter are the shared
 * state. An observer on the adapter runs updateSelectUi after each notifyDataSetChanged, so most
 * screen updates follow from adapter changes. onCreate must build the views before the first load,
 * and onDestroy undoes the receiver, observer, EventBus and delayed-refresh setup.
 */
package com.welnora.minecloud.ui.storage.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.VideoHistory;
import com.welnora.minecloud.db.entity.VideoHistoryDao;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadEvent;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevFilesOptRequest;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.storage.video.adapter.SeriesVideoAdapter;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 电影、追剧 子集显示
 */
public final class SeriesVideoActivity extends BaseActivity implements SeriesVideoAdapter.OnLoadMoreListener,
        SeriesVideoAdapter.OnPlayListener {

    private final String TAG = SeriesVideoActivity.class.getSimpleName();

    /**
     * Key that launch writes the serialized video object under and parseIntent reads it back from;
     * both sides must use the same key.
     */
    private static final String VIDEO_INFO_EXTRA_KEY = "KEY_VIDEO_OBJECT";
    /**
     * Key for the list position that launch stores and parseIntent copies into videoPosition.
     */
    private static final String POSITION_EXTRA_KEY = "KEY_VIDEO_POSITION";
    /**
     * Request code that onActivityResult matches before it treats the returned "selectedDir" extra
     * as the destination for moving the checked videos.
     */
    private static final int REQUEST_SELECT_DIR = 0x3001;
    /**
     *页的大小
     */
    private static final int PAGE_SIZE = 50;
    /**
     * 布局
     */
    private ViewGroup titleBar;
    /**
     * 布局
     */
    private ImageView backImageView;
    /**
     * 布局
     */
    private TextView titleTextView;
    /**
     * 布局
     */
    private PtrClassicFrameLayout refreshLayout;
    /**
     * 布局
     */
    private RecyclerView recyclerView;
    /**
     * Owns the video list, the paging flags (hasMore, loadingMore) and the select state; it is
     * created in initViews, so any method that uses it must run after initViews.
     */
    private SeriesVideoAdapter adapter;
    /**
     * Created once and kept so that unregisterAdapterObserver can remove the same instance in
     * onDestroy.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * 布局
     */
    private View loadingLayout;
    /**
     * 布局
     */
    private View emptyView;
    /**
     * updateErrorView empties this container and inflates one error page into it, so it never
     * holds more than one page at a time.
     */
    private ViewGroup errorContainer;

    /**
     * The video or series this screen shows: type 1 is a single file, and type 2 is a series
     * fetched by its seriesid. It can become null after an UploadRequest event or after a
     * successful move of the last item, and refreshPage2 then shows the empty view.
     */
    private DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo;
    /**
     *页码
     */
    private int pageIndex = 0;
    /**
     *页开始的时间
     */
    private long pageStartTime;

    /**
     *是否需要刷新
     */
    private boolean needRefresh;

    /**
     *选中的位置
     */
    private int selectedPosition = -1;

    /**
     *选择文件的对话框
     */
    private FileHandleDialog fileHandleDialog;

    /**
     * 布局
     */
    private View bottomBarLayout;

    /**
     * 布局
     */
    private TextView selectCountTextView, selectAllTextView, unselectAllTextView, cancelTextView;
    /**
     * 布局
     */
    private ImageView moreImageView;
    /**
     * 布局
     */
    private RelativeLayout moreLayout;
    public static final int[] BOTTOM_BAR_ICONS = new int[]{
    		com.welnora.minecloud.R.drawable.ic_common_bottom_bar_download,
    		com.welnora.minecloud.R.drawable.ic_common_bottom_bar_clear,
    		com.welnora.minecloud.R.drawable.ic_common_bottom_bar_delete
    };


    /**
     * Listens on the local broadcast manager and, for each position-changed broadcast, turns the
     * carried VideoHistory into a video info so the adapter can update that item.
     */
    private BroadcastReceiver positionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(intent.getAction(), "com.welnora.minecloud.action.VIDEO_POSITION_CHANGED")){
                try{
                    // Any exception from reading the serializable extra, casting it, or converting
                    // it is printed and the broadcast is dropped, so a bad payload never reaches
                    // the adapter.
                    VideoHistory videoHistory = (VideoHistory) intent.getSerializableExtra("videoHistory");
                    if(videoHistory != null && adapter != null){
                        adapter.notifyVideoChanged(VideoHistoryManager.toVideoInfo(videoHistory));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 布局
     */
    private void updateErrorView(int errorCode, boolean isError) {
        // Pull-to-refresh is turned back on first; only the offline branch below turns it off
        // again.
        refreshLayout.setEnabled(true);
        if(isError){
            errorContainer.removeAllViews();
            // With a connection, an error code equal to ERR_NO_DISK_DB gets its own page, and
            // every other code, including the -1 used by showErrorLayout, gets the empty-video
            // page.
            if (UrlConstantsDevice.isAnyConnected()) {
                if(errorCode == ErrorCode.ERR_NO_DISK_DB.getCode()){
                    errorContainer.addView(activity.getLayoutInflater().inflate(com.welnora.minecloud.R.layout.error_page_disk_db, errorContainer, false));
                }else{
                    errorContainer.addView(activity.getLayoutInflater().inflate(com.welnora.minecloud.R.layout.error_page_video_empty, errorContainer, false));
                }
            } else {
                // With no connection, pull-to-refresh stays off, and the only way to retry is the
                // click-to-refresh view on the network error page.
                refreshLayout.setEnabled(false);
                errorContainer.addView(activity.getLayoutInflater().inflate(com.welnora.minecloud.R.layout.error_page_network, errorContainer, false));
                View view = ButterKnife.findById(errorContainer, com.welnora.minecloud.R.id.tv_no_net_click_to_refresh);
                // The click goes to this activity's onClick, which handles the
                // tv_no_net_click_to_refresh id.
                view.setOnClickListener(this);
            }
            errorContainer.setVisibility(View.VISIBLE);
        }else{
            // Hiding the error still leaves pull-to-refresh enabled only while a device connection
            // exists.
            refreshLayout.setEnabled(UrlConstantsDevice.isAnyConnected());
            errorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the screen with the clicked list position and the video object, which is passed as a
     * Serializable extra so parseIntent can restore it.
     */
    public static void launch(Context context, int position, DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo) {
        Intent intent = new Intent(context, SeriesVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_EXTRA_KEY, position);
        bundle.putSerializable(VIDEO_INFO_EXTRA_KEY, videoInfo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Requests count videos starting at offset start for videoInfo.seriesid, sorted by the
     * device's saved sort type, and then updates the adapter, the empty view and the error page
     * from the result. Callers pass either one page (start = pageIndex * 50, count = 50) or every
     * loaded page from offset 0.
     */
    private void loadData(boolean isShowLoading, final int start, final int count) {
        XLLog.info(TAG, "loadData isShowLoading : " + isShowLoading + " , start : " + start + " , count : " + count);
        // With the device offline, no request is sent; the refresh spinner and the load-more
        // footer are stopped straight away.
        if (!DeviceManager.getInstance().isDeviceOnline()) {
            ToastUtil2.show(getString(com.welnora.minecloud.R.string.series_video_device_offline));
            refreshLayout.refreshComplete();
            // loadNextPage has already incremented pageIndex, so a page load that never ran is
            // undone here; for example, a failed load of page 2 (start 100) returns pageIndex to
            // 1.
            if (start > 0) {
                pageIndex--;
            }
            adapter.setLoadingMore(false);
            adapter.notifyDataSetChanged();
            return;
        }
        if (isShowLoading) {
            activity.showLoading(null, true);
        }
        // videoInfo must be non-null here, because seriesid is read while the request is being
        // built.
        DevGetRealVideoRequest.getRealVideo(start, count, AppConfig.getInstance()
                .getSeriesVideoSortType(DeviceManager.getInstance().getDeviceSn()), 0, videoInfo.seriesid, 0,
                UserCenter.getInstance()
                        .getUserId(), "", null, 0, new DevGetRealVideoRequest.ResultCallback() {
            @Override
            public void onResult(int code, String msg, DevGetRealVideoRequest.MyResponse info) {
                // The loading dialog and the refresh spinner are cleared for every result, success
                // or failure.
                activity.dismissLoading();
                refreshLayout.refreshComplete();
                XLLog.debug(TAG, "loadData getRealVideo code : " + code + " , info : " + info);
                // Success requires code 0 and a non-null response; anything else goes to the
                // failure branch below.
                if (code == 0 && info != null) {
                    adapter.setLoadingMore(false);
                    if(info.videolist != null && !info.videolist.isEmpty()){
                        showEmptyView(info.videototle <= 0);
                        updateErrorView(-1, false);
                        // 首页或一次加载多页时替换列表，否则追加到末尾
                        if (pageIndex == 0 || (count - start) > PAGE_SIZE) {
                            // Worked cases: pageIndex 0 always replaces the list. A refresh at
                            // pageIndex 2 asks for start 0 and count 150; 150 - 0 > 50, so the
                            // list is replaced with the reloaded pages. A normal next page (start
                            // 100, count 50) gives 50 - 100, which is not > 50, so the page is
                            // appended.
                            adapter.setVideoList(info.videolist);
                        } else {
                            adapter.addVideos(info.videolist);
                        }
                        // videototle is the server's total. With a total of 120, the first page
                        // leaves 50 < 120 so more can load, and after the third page appends the
                        // last 20 items, 120 < 120 is false and load-more stops.
                        adapter.setHasMore(adapter.getItemCount() < info.videototle);
                        adapter.notifyDataSetChanged();
                    }else{
                        // An empty page ends paging; the empty or error view is only changed when
                        // the server total is also zero or below.
                        adapter.setHasMore(false);
                        adapter.notifyDataSetChanged();
                        if(info.videototle <= 0){
                            if(code == ErrorCode.SUCCEED.getCode()){
                                showEmptyView(true);
                                updateErrorView(code, false);
                            }else{
                                showEmptyView(false);
                                updateErrorView(code, true);
                            }
                        }
                    }
                    // The list is shown again once it holds items, because an earlier failure on
                    // the first page may have hidden it.
                    if(adapter != null && adapter.getItemCount() > 0){
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A failed later page keeps the items already shown, shows the server message
                    // in a toast, and stops further load-more.
                    if (pageIndex > 0) {
                        ToastUtil2.show(String.format(SeriesVideoActivity.this.getString(com.welnora.minecloud.R.string.series_video_get_data_fail), msg));
                        showEmptyView(false);
                        updateErrorView(-1, false);
                        adapter.setLoadingMore(false);
                        adapter.setHasMore(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        // A failed first page clears the list and hides it, then shows the empty
                        // view if the code equals SUCCEED, or the error page chosen from that code
                        // otherwise.
                        if(code == ErrorCode.SUCCEED.getCode()){
                            showEmptyView(true);
                            updateErrorView(code, false);
                        }else{
                            showEmptyView(false);
                            updateErrorView(code, true);
                        }
                        adapter.clearVideos();
                        adapter.notifyDataSetChanged();
                        if(recyclerView != null){
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks or unchecks every item; the notify call then runs updateSelectUi through the adapter
     * observer.
     */
    private void setAllSelected(boolean isAllSelected) {
        if (adapter != null) {
            adapter.setAllChecked(isAllSelected);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Entry point for the first load and for pull-to-refresh: it closes the screen if videoInfo is
     * null, and for a series it starts again from the first page.
     */
    private void loadVideoInfo(boolean isShowLoading) {
        if (videoInfo == null) {
            finish();
            return;
        }
        switch (videoInfo.type) {
            // A single video needs no request: the list is just this one item, paging is off, and
            // pull-to-refresh is disabled.
            case 1:
                showEmptyView(false);
                updateErrorView(-1, false);
                showErrorLayout(false);
                pageIndex = 0;
                adapter.setVideoList(Arrays.asList(videoInfo));
                adapter.setHasMore(false);
                adapter.notifyDataSetChanged();
                refreshLayout.setEnabled(false);
                break;
            // A series resets to page 0 and fetches 50 items; any other type changes nothing.
            case 2:
                reloadCurrentPage(isShowLoading);
                break;
            default:
                break;
        }
    }

    /**
     * Refresh used by onResume and the EventBus handlers. Unlike loadVideoInfo, a series keeps
     * pageIndex and reloads every page shown so far in one request, so the list keeps its length.
     */
    private void refreshPage2(boolean isShowLoading) {
        // Reached when an event has cleared videoInfo, for example after a single video was
        // deleted; the list is emptied and the empty view is shown.
        if (videoInfo == null) {
            XLLog.warn(TAG, "refreshPage().....mVideoInfo == null");
            showEmptyView(true);
            updateErrorView(-1, false);
            showErrorLayout(false);
            pageIndex = 0;
            // The cast picks the setVideoList overload that takes a List.
            adapter.setVideoList((List<DevGetRealVideoRequest.MyResponse.MyVideoInfo>) null);
            adapter.setHasMore(false);
            adapter.notifyDataSetChanged();
            refreshLayout.setEnabled(false);

        } else {
            XLLog.warn(TAG, "refreshPage().....mVideoInfo.type : " + videoInfo.type);
            switch (videoInfo.type) {
                case 1:
                    showEmptyView(false);
                    updateErrorView(-1, false);
                    showErrorLayout(false);
                    pageIndex = 0;
                    adapter.setVideoList(Arrays.asList(videoInfo));
                    adapter.setHasMore(false);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setEnabled(false);
                    break;
                case 2:
                    refreshData2(isShowLoading);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets paging and loads the first page when a connection exists; without one, the refresh
     * spinner is stopped and the network error page is shown.
     */
    private void reloadCurrentPage(boolean isShowLoading) {
        if (UrlConstantsDevice.isAnyConnected()) {
            pageIndex = 0;
            adapter.setHasMore(false);
            loadCurrentPage(isShowLoading);
            showErrorLayout(false);
        } else {
            // A pull-to-refresh must be completed here, because no request callback will run to
            // complete it.
            refreshLayout.refreshComplete();
            showEmptyView(false);
            updateErrorView(-1, false);
            showErrorLayout(true);
        }
    }

    /**
     * Reloads pages 0 through pageIndex in a single request; without a connection it does nothing.
     */
    private void refreshData2(final boolean isShowLoading) {
        XLLog.info(TAG, "refreshData().....");
        // For example, pageIndex 1 gives loadData(.., 0, 100), which replaces the list with the
        // first 100 items.
        if (UrlConstantsDevice.isAnyConnected()) {
            // 从头重新加载已加载过的全部页
            loadData(isShowLoading, 0, ((pageIndex + 1) * PAGE_SIZE));
        }
    }

    /**
     * Page n covers offsets n*50 up to n*50+49; page 3, for example, requests start 150 and count
     * 50.
     */
    private void loadCurrentPage(final boolean isShowLoading) {
        loadData(isShowLoading, pageIndex * PAGE_SIZE, PAGE_SIZE);
    }

    /**
     * Reads the position and video from the extras and calls finish() if the intent, the extras or
     * the video is missing. finish() does not stop onCreate, so the rest of setup still runs and
     * loadVideoInfo checks videoInfo again.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            XLLog.error(TAG, "intent == null");
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            XLLog.error(TAG, "extras == null");
            finish();
        } else {
            // getInt returns 0 when the position extra is absent.
            videoPosition = extras.getInt(POSITION_EXTRA_KEY);
            videoInfo = (DevGetRealVideoRequest.MyResponse.MyVideoInfo) extras.getSerializable(VIDEO_INFO_EXTRA_KEY);
            if (videoInfo == null) {
                XLLog.error(TAG, "mVideoInfo == null");
                finish();
            }
        }
    }

    /**
     * 布局
     */
    private void showEmptyView(boolean isShow){
        XLLog.info(TAG, "showEmptyView show : " + isShow);
        if (isShow) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Position passed to launch; it is only stored here.
     */
    private int videoPosition;
    /**
     * 布局
     */
    private void initViews() {
        // Binds every view, wires the click listeners to this activity's onClick, and sets up the
        // refresh header, the recycler view, the adapter and the bottom bar. The order matters:
        // the adapter must exist before registerAdapterObserver.
        emptyView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_empty_view);
        errorContainer = ButterKnife.findById(this, com.welnora.minecloud.R.id.error_layout);
        loadingLayout = ButterKnife.findById(this, com.welnora.minecloud.R.id.loading_page_layout);
        titleBar = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_title_bar);
        backImageView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_back_image_view);
        backImageView.setOnClickListener(this);
        moreImageView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_more_image_view);
        moreImageView.setOnClickListener(this);
        titleTextView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_title_text_view);

        selectAllTextView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_select_all_text_view);
        selectAllTextView.setOnClickListener(this);
        unselectAllTextView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_unselect_all_text_view);
        unselectAllTextView.setOnClickListener(this);
        cancelTextView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_cancel_text_view);
        cancelTextView.setOnClickListener(this);

        // The header is top-padded by 10dp converted to pixels for this screen's density.
        final MaterialHeader header = new MaterialHeader(activity);
        header.setPadding(0, ScreenUtils2.dipToPixels(activity, 10), 0, 0);
        refreshLayout = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_refresh_layout);
        // Ties the last-update time that the refresh layout keeps to this activity instance.
        refreshLayout.setLastUpdateTimeRelateObject(this);
        // With pinned content, the list stays in place while the header is pulled down.
        refreshLayout.setPinContent(true);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        // A pull calls loadVideoInfo(false), which resets a series to its first page without the
        // loading dialog.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadVideoInfo(false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is only allowed while the list is scrolled to the top, so pulling
                // mid-list scrolls instead of refreshing.
                return RecyclerViewUtil.isAtTop(recyclerView);
            }
        });

        recyclerView = ButterKnife.findById(this, com.welnora.minecloud.R.id.series_video_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter calls back into this activity through OnLoadMoreListener (onLoadMore) and
        // OnPlayListener (play).
        adapter = new SeriesVideoAdapter(this, recyclerView);
        adapter.setOnLoadMoreListener(this);
        adapter.setPlayListener(this);

        recyclerView.setAdapter(adapter);
        // Registered after setAdapter so that every later notifyDataSetChanged calls
        // updateSelectUi.
        registerAdapterObserver();

        // The bottom bar's count label and "more" area are looked up inside the bar's layout
        // rather than the whole window.
        bottomBarLayout = ButterKnife.findById(this, com.welnora.minecloud.R.id.video_bottom_tip_layout);
        selectCountTextView = ButterKnife.findById(bottomBarLayout, com.welnora.minecloud.R.id.multi_select_bottom_bar_select_count_text_view);
        moreLayout = ButterKnife.findById(bottomBarLayout, com.welnora.minecloud.R.id.rl_multi_select_bottom_bar_more);
        moreLayout.setOnClickListener(this);
    }

    /**
     * 布局
     */
    private void showLoading(boolean isShow){
        if(isShow) {
            loadingLayout.setVisibility(View.VISIBLE);
        }else{
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 布局
     */
    private void updateTitle() {
        if (videoInfo != null) {
            switch (videoInfo.type) {
                case 1:
                    titleTextView.setText(videoInfo.videoname);
                    break;
                case 2:
                    titleTextView.setText(videoInfo.seriesname);
                    break;
                default:
                    titleTextView.setText(com.welnora.minecloud.R.string.series_video_type_unknow);
                    break;
            }
        }
    }

    /**
     * 布局
     */
    private void showErrorLayout(boolean isError) {
        updateErrorView(-1, isError);
    }

    /**
     * The receiver is registered with LocalBroadcastManager, so it only gets broadcasts sent
     * inside this app process, and it must be removed in onDestroy.
     */
    private void registerPositionReceiver(){
        IntentFilter filter = new IntentFilter("com.welnora.minecloud.action.VIDEO_POSITION_CHANGED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(positionChangedReceiver, filter);
    }

    private void unregisterPositionReceiver(){
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(positionChangedReceiver);
    }

    /**
     * Only onChanged is overridden, so only full notifyDataSetChanged calls refresh the select UI;
     * item-range notifications go to the empty default methods.
     */
    private void registerAdapterObserver(){
        if(adapter != null){
            if(adapterDataObserver == null){
                adapterDataObserver = new RecyclerView.AdapterDataObserver() {

                    @Override
                    public void onChanged() {
                        updateSelectUi();
                    }
                };
            }
            // Each call registers the observer again, so this is called once, from initViews.
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
    }

    /**
     * The null checks allow this to run even if initViews never created the adapter.
     */
    private void unregisterAdapterObserver(){
        if(adapter != null && adapterDataObserver != null){
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    private void clearPlayHistory(){
        DatabaseHelper.async(VideoHistory.class, new DatabaseHelper.Worker<VideoHistoryDao, Boolean>() {
            @Override
            public Boolean call(VideoHistoryDao dao) {
                return deleteHistories(dao);
            }

            private Boolean deleteHistories(VideoHistoryDao dao){
                String userId = UserCenter.getInstance().getUserId();
                String deviceId = DeviceManager.getInstance().getDeviceId();

                final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoInfoList = adapter.getVideoList();
                if(videoInfoList != null && !videoInfoList.isEmpty()){
                    List<VideoHistory> historyList = new ArrayList<>();
                    for(DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : videoInfoList){
                        // At most one history row is taken per file path, matched on user, device
                        // and path. An empty user id or device id builds its condition with isNull()
                        // instead.
                        VideoHistory videoHistory = dao.queryBuilder()
                                .where(
                                        TextUtils.isEmpty(userId) ? VideoHistoryDao.Properties.UserId.isNull() : VideoHistoryDao.Properties.UserId.eq((Object) userId),
                                        TextUtils.isEmpty(deviceId) ? VideoHistoryDao.Properties.DeviceId.isNull() : VideoHistoryDao.Properties.DeviceId.eq((Object) deviceId),
                                        VideoHistoryDao.Properties.Filepath.eq((Object) videoInfo.filepath)
                                ).limit(1).unique();
                        if(videoHistory != null){
                            historyList.add(videoHistory);
                        }
                    }
                    if(!historyList.isEmpty()){
                        dao.deleteInTx(historyList);
                        return true;
                    }
                }
                return false;
            }
        }, new DatabaseHelper.Callback<Boolean>() {
            @Override
            public void call(@android.support.annotation.Nullable Boolean cleared) {
                if(cleared != null && cleared){
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                        ToastUtil2.show(getString(com.welnora.minecloud.R.string.series_video_play_history_cleared));
                    }
                }
            }
        });
    }

    /**
     * Called from the adapter's load-more callback. It advances pageIndex and fetches that page;
     * loadData undoes the increment if the device turns out to be offline.
     */
    private void loadNextPage() {
        XLLog.info(TAG, "loadNextPage.....");
        if (UrlConstantsDevice.isAnyConnected()) {
            pageIndex++;
            loadCurrentPage(false);
            showErrorLayout(false);
        } else {
            // Without a connection, pageIndex is left as it is and load-more is turned off until
            // the next refresh.
            adapter.setLoadingMore(false);
            adapter.setHasMore(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 布局
     */
    private void updateMoreButton() {
        // count is only logged. The more button is only changed outside select and all-selected
        // modes, where it is shown when the list has at least two items.
        if (moreImageView != null) {
            List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoInfoList = adapter.getVideoList();
            int count = videoInfoList != null ? videoInfoList.size() : -1;
            XLLog.info(TAG, "updateMoreBtnVisibility size : " + count);
            if (!adapter.isSelectMode() && !adapter.isAllSelected()) {
                moreImageView.setVisibility((videoInfoList != null && videoInfoList.size() > 1) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Adapter callback that starts playback; videos and localPaths are parallel lists, and
     * clickPos is the resume position in milliseconds.
     */
    @Override
    public void play(final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videos, long clickPos, final ArrayList<String> localPaths) {
        // Both lists must be non-empty and the same length, because item i of one is read together
        // with item i of the other.
        if (videos == null || videos.size() == 0 || localPaths == null || localPaths.size() == 0 || videos.size() != localPaths.size()) {
            XLLog.info("VideoPlay", "onVideoClick videoList : " + (videos != null ? videos.size() : -1)
                    + " , localPathList : " + (localPaths != null ? localPaths.size() : -1));
            return;
        }
        final int length = videos.size();
        final DevGetRealVideoRequest.MyResponse.MyVideoInfo firstVideo = videos.get(0);
        long currentPosition = clickPos;
        // duration is stored in seconds and converted to milliseconds here, the same unit as
        // clickPos.
        long duration = firstVideo != null ? firstVideo.duration * 1000L : -1;
        // The first video's formatted size is published through a static field of the player
        // activity before it starts.
        CustomVideoPlayerActivity.mCurVideoFileSize = StorageInfo.formatSize(firstVideo.filesize);
        // 非剧集或距离结尾不足 3 秒时，从头开始播放
        if (firstVideo.seriesid == 0 || (3 * 1000L + currentPosition) >= duration) {
            // For example, a 60 s episode (60000 ms) clicked at 58000 ms gives 3000 + 58000 =
            // 61000 >= 60000, so it starts from 0; clicked at 20000 ms, it resumes at 20000.
            currentPosition = 0L;
        }
        XLLog.warn("VideoPlay", "onVideoClick set currentPosition : " + currentPosition + " , firstVideo.seriesid : " + firstVideo.seriesid);

        final ArrayList<String> videoNameList = new ArrayList<>();
        final ArrayList<Long> durationList = new ArrayList<>();
        final ArrayList<String> videoUrlList = new ArrayList<>();
        final ArrayList<String> orgUrlList = new ArrayList<>();
        final ArrayList<VideoHistory> historyList = new ArrayList<>();
        // Builds five parallel lists, one entry per video, in the same order as videos.
        for (int i = 0; i < length; i++) {
            final DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(i);
            final String localPath = localPaths.get(i);
            // A blank video name falls back to the file name taken from the file path.
            String videoName = videoInfo.videoname;
            if (TextUtils.isEmpty(videoName)) {
                videoName = FileUtils.getFileName(videoInfo.filepath);
            }
            DiskFile diskFile = new DiskFile();
            diskFile.setPath(videoInfo.filepath);
            // The device download URL is always kept as the original URL, even when a local copy
            // is played.
            String orgPath = diskFile.getDownloadUrl(0);
            String url = localPath;
            // A local path is played when one exists; otherwise playback streams from the device
            // download URL.
            if (TextUtils.isEmpty(url)) {
                url = diskFile.getDownloadUrl(0);
            }
            videoNameList.add(videoName);
            durationList.add(videoInfo.duration * 1000L);
            videoUrlList.add(url);
            orgUrlList.add(orgPath);
            // One history record per video is passed to the player together with the URL lists.
            historyList.add(VideoHistoryManager.fromVideoInfo(videoInfo));
        }
        // A static hook the player fragment queries by item index. It closes over videos and
        // videoUrlList, so the indexes match the lists passed to startVideoPlayer, and an index
        // out of range gives an empty or null value.
        CustomVideoPlayerFragment.mSeriesVideoDataListener = new CustomVideoPlayerFragment.SeriesVideoDataListener() {

            @Override
            public String getFileDuration(int index) {
                // Duration is returned as a string of milliseconds, for example 1500 s becomes
                // "1500000".
                String duration = "";
                if (index >= 0 && index < videos.size()) {
                    DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(index);
                    duration += videoInfo != null ? (videoInfo.duration * 1000L) : "";
                }
                return duration;
            }

            @Override
            public String getFileSize(int index) {
                String size = "";
                if (index >= 0 && index < videos.size()) {
                    DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(index);
                    // The size is divided by 1024 and formatted with no decimal places.
                    size = videoInfo != null ? StorageInfo.formatDecimal(videoInfo.filesize/1024.0f, 0) : "";
                }
                return size;
            }

            @Override
            public String getFileType(int index) {
                String type = "";
                if (index >= 0 && index < videoUrlList.size()) {
                    String url = videoUrlList.get(index);
                    int startIndex = url.lastIndexOf(".");
                    int endIndex = url.lastIndexOf("?");
                    if (startIndex > 0) {
                        type = endIndex > (startIndex + 1) ? url.substring(startIndex + 1, endIndex) : url.substring(startIndex + 1) ;
                    }
                }
                return type;
            }

            @Override
            public String getVideoBitrate(int index) {
                String bitrate = null;
                if (index >= 0 && index < videos.size()) {
                    DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(index);
                    // Size times 8, divided by 1024 and then by duration, using integer division.
                    // For example, 1024000 bytes over 100 s gives 8192000 / 1024 = 8000, then 8000
                    // / 100 = 80. A zero duration gives "" so there is no division by zero.
                    bitrate = (videoInfo != null && videoInfo.duration != 0) ? StorageInfo.formatDecimal((float) (videoInfo.filesize * 8L / 1024L / videoInfo.duration), 0) : "";
                }
                return bitrate;
            }

            @Override
            public String getVideoCid(int index) {
                String cid = "";
                if (index >= 0 && index < videos.size()) {
                    DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(index);
                    cid = videoInfo != null ? videoInfo.cid : "";
                }
                return cid;
            }

            @Override
            public String getVideoRatio(int index) {
                String ratio = "";
                if (index >= 0 && index < videos.size()) {
                    DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo = videos.get(index);
                    ratio += videoInfo != null ? videoInfo.ratio : "";
                }
                return ratio;
            }
        };
        XLLog.debug("VideoPlay", "onVideoClick videoUrlList size : " + videoUrlList.size());
        // The first argument is true only when the first video's seriesid is none of the three
        // listed values. The action string is passed to the player along with the lists.
        CustomVideoPlayerActivity.startVideoPlayer(activity, firstVideo.seriesid != 0
                && firstVideo.seriesid != -15 && firstVideo.seriesid != 0xFFFFFFF1L, videoNameList, videoUrlList, currentPosition,
                durationList, "com.welnora.minecloud.action.VIDEO_POSITION", historyList, orgUrlList);
    }

    /**
     * Turning select mode off also dismisses the file dialog, clears selectedPosition and unchecks
     * all items. Pull-to-refresh is disabled for as long as select mode is on.
     */
    public void setSelectMode(boolean isSelectMode) {
        XLLog.debug(TAG, "setSelectMode selectMode : " + isSelectMode);
        if (!isSelectMode) {
            setFileDialogVisible(false);
            setSelectedPosition(-1);
            if(adapter != null){
                adapter.setAllSelected(false);
            }
        }
        // The adapter's notify triggers updateSelectUi, which switches the title bar and bottom
        // bar to match the new mode.
        refreshLayout.setEnabled(!isSelectMode);
        if (adapter != null) {
            adapter.setSelectMode(isSelectMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * selectedPosition is -1 when nothing is selected; onClick sets it only when exactly one item
     * is checked, and the rename handler uses it for series items.
     */
    public void setSelectedPosition(int position) {
        XLLog.warn(TAG, "setSelectedPosition position : " + position);
        this.selectedPosition = position;
    }

    /**
     * 布局
     */
    public void setBottomBarVisible(boolean isVisible){
        if(bottomBarLayout != null){
            bottomBarLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * selectedCount is only logged. The method lazily creates the file dialog and refills it with
     * the currently checked videos, wrapped as DiskFile objects built from path, time and size.
     */
    public void setBottomBarEnabled(int selectedCount) {
        XLLog.warn(TAG, "setBottomBarEnabled selectedCount : " + selectedCount);
        List<String> selectedPaths = adapter.getSelectedLocalPaths();
        int selectedDownloadCount = selectedPaths != null ? selectedPaths.size() : 0;
        XLLog.warn(TAG, "setBottomBarEnabled selectedDownloadPathSize : " + selectedDownloadCount);

        // The dialog is created once and reused; dismissing it unchecks every item in the adapter.
        if (fileHandleDialog == null) {
            fileHandleDialog = new FileHandleDialog(activity);
            fileHandleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(adapter != null){
                        adapter.setAllSelected(false);
                    }
                }
            });
        }

        // The dialog title comes from the checked videos, and the file list is only refreshed when
        // the adapter returns a non-null list.
        List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList = adapter.getCheckedVideos();
        fileHandleDialog.setTitleFromVideos(videoList);
        if(videoList != null){
            List<DiskFile> diskFiles = new ArrayList<>();
            for(DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : videoList){
                diskFiles.add(new DiskFile(videoInfo.filepath, 2, videoInfo.time, videoInfo.filesize, 0));
            }
            fileHandleDialog.showFiles(diskFiles);
        }
    }

    /**
     * The dialog is shown only when it is requested and not already showing; any other call
     * dismisses it. With no dialog created yet, nothing happens.
     */
    public void setFileDialogVisible(boolean isVisible) {
        if (fileHandleDialog != null) {
            if(isVisible && !fileHandleDialog.isShowing()){
                fileHandleDialog.show();
            }else{
                fileHandleDialog.dismiss();
            }
        }
    }

    /**
     * Called by the adapter when the list scrolls to the end while more items can be loaded.
     */
    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    /**
     * 布局
     */
    public void updateSelectUi() {
        // Runs after every full adapter change. It refreshes the file dialog contents and the more
        // button, then swaps the title bar between normal and select layouts; nothing further
        // changes while the adapter is in all-selected state.
        setBottomBarEnabled(adapter.getCheckedCount());
        int selectedBtnCount = adapter.getCheckedCount();
        int allBtnCount = adapter.getVideoCount();
        updateMoreButton();

        if (!adapter.isAllSelected()) {
            // A negative checked count restores the normal title, shows the back button and hides
            // the select controls and the bottom bar.
            if (selectedBtnCount <= -1) {
                updateTitle();
                backImageView.setVisibility(View.VISIBLE);
                selectAllTextView.setVisibility(View.GONE);
                unselectAllTextView.setVisibility(View.GONE);
                cancelTextView.setVisibility(View.GONE);
                setBottomBarVisible(false);
            } else if (!isFileDialogShowing()) {
                setBottomBarVisible(true);
                selectCountTextView.setText(String.format(Locale.getDefault(),
                        getResources().getString(com.welnora.minecloud.R.string.select_mode_tip_cur_selected),
                        selectedBtnCount));
                selectCountTextView.setEnabled(selectedBtnCount > 0);
                // Select all is offered while some items are unchecked; once the checked count
                // reaches the total, unselect all replaces it.
                selectAllTextView.setVisibility(selectedBtnCount < allBtnCount ? View.VISIBLE : View.GONE);
                unselectAllTextView.setVisibility(selectedBtnCount < allBtnCount ? View.GONE : View.VISIBLE);
                cancelTextView.setVisibility(View.VISIBLE);

                backImageView.setVisibility(View.GONE);
                moreImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 布局
     */
    public boolean isBottomBarShowing(){
        return bottomBarLayout != null && bottomBarLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isFileDialogShowing(){
        return fileHandleDialog != null && fileHandleDialog.isShowing();
    }

    /**
     * After a directory is picked, the checked videos are moved there in one device request, and
     * the list then refreshes through a DeviceChangeEvent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_SELECT_DIR
                && resultCode == RESULT_OK
                && data != null){
            final String destDir= data.getStringExtra("selectedDir");
            // The checked videos and their count are captured before setSelectMode(false), which
            // unchecks everything.
            final List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videos = new ArrayList<>(adapter.getCheckedVideos());
            int checkedCount = adapter.getCheckedCount();
            setSelectMode(false);
            // Nothing is moved if no directory came back or if no item was checked.
            if(TextUtils.isEmpty(destDir) || checkedCount <= 0){
                return;
            }
            List<String> srcFiles = new ArrayList<>();
            List<String> destDirs = new ArrayList<>();
            for(DevGetRealVideoRequest.MyResponse.MyVideoInfo videoInfo : videos){
                srcFiles.add(videoInfo.filepath);
                destDirs.add(destDir);
            }
            activity.showLoading(getString(com.welnora.minecloud.R.string.series_video_moving_file), true);
            // One destination entry is added per source file, so both lists have the same length.
            DevFilesOptRequest.submitFilesOpt(0, 1,
                    srcFiles, destDirs, new DevFilesOptRequest.FilesOptCallback() {
                @Override
                public void onResult(int code, int errNum) {
                    activity.dismissLoading();
                    if(code != 0){
                        ToastUtil2.show(getString(com.welnora.minecloud.R.string.series_video_move_file_fail));
                    }else{
                        // Moving the only item leaves this screen with nothing to show, so
                        // videoInfo is cleared and the activity closes after telling other
                        // listeners.
                        if(adapter.getItemCount() == 1){
                            EventBus.getDefault().post(new DeviceChangeEvent());
                            videoInfo = null;
                            finish();
                        }else{
                            // Otherwise the change event is posted after 1000 ms; this activity
                            // also receives it and refreshes through its DeviceChangeEvent
                            // handler.
                            AppApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new DeviceChangeEvent());
                                }
                            }, 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * Back first leaves select or all-selected mode; only outside those modes does it close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        // Any exception while handling back is logged, and the screen stays open.
        try{
            if(adapter.isSelectMode() || adapter.isAllSelected()){
                setSelectMode(false);
            }else{
                super.onBackPressed();
            }
        }catch(Exception e){
            XLLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Handles clicks for the title bar buttons, the select controls, the bottom bar's more area
     * and the network error page's retry view, matched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.welnora.minecloud.R.id.series_video_back_image_view: {
                finish();
            }
            break;
            case com.welnora.minecloud.R.id.series_video_more_image_view: {
                // Select mode is only entered from the more button while the adapter is not in
                // all-selected state.
                if (!adapter.isAllSelected()) {
                    setSelectMode(true);
                }
            }
            break;
            case com.welnora.minecloud.R.id.series_video_select_all_text_view: {
                setAllSelected(true);
            }
            break;
            case com.welnora.minecloud.R.id.series_video_unselect_all_text_view: {
                setAllSelected(false);
            }
            break;
            case com.welnora.minecloud.R.id.series_video_cancel_text_view: {
                setSelectMode(false);
            }
            break;
            // With at least one checked item, the file dialog opens; with none, a toast is shown
            // instead.
            case com.welnora.minecloud.R.id.rl_multi_select_bottom_bar_more:
                int checkedBtnCount = adapter.getCheckedCount();
                if (checkedBtnCount > 0) {
                    setFileDialogVisible(true);
                    // With exactly one checked item, its index is stored so a later rename can
                    // update that row.
                    if (checkedBtnCount == 1) {
                        // 单选的文件,需要赋值给selectedPosition
                        setSelectedPosition(adapter.findFirstCheckedIndex());
                    }
                }else{
                    ToastUtil2.show(getResources().getString(com.welnora.minecloud.R.string.select_mode_tip_cur_selected_zero));
                }
                break;
            // With a connection, the page refreshes at once; otherwise a device connection is
            // attempted, and the connection is checked again after 1000 ms.
            case com.welnora.minecloud.R.id.tv_no_net_click_to_refresh:
                if (UrlConstantsDevice.isAnyConnected()) {
                    refreshPage2(true);
                } else {
                    UrlConstantsDevice.tryToConnectDevice();
                    activity.showLoading(null, true);
                    showErrorLayout(false);
                    // If the connection is still missing after the delay, the network error page
                    // comes back.
                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                activity.dismissLoading();
                                if (UrlConstantsDevice.isAnyConnected()) {
                                    refreshPage2(true);
                                } else {
                                    showErrorLayout(true);
                                }
                            }
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Setup order: the layout is set before views are bound, the intent is parsed before the title
     * and the first load, and the receiver and EventBus are registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatManager.reportEvent("report/enter/video/listpage");
        setContentView(com.welnora.minecloud.R.layout.activity_series_video);
        // parseIntent may call finish(), but the remaining steps still run; loadVideoInfo finishes
        // again if videoInfo is null.
        parseIntent();
        initViews();
        updateTitle();
        showEmptyView(false);
        updateErrorView(-1, false);
        showErrorLayout(false);
        // The first load shows the loading dialog, unlike later refreshes.
        loadVideoInfo(true);
        registerPositionReceiver();
        EventBus.getDefault().register(this);
    }

    /**
     * Removes every registration made in onCreate and initViews so that no callback reaches this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Drops any delayed list refresh posted by the upload handler.
        AppApplication.getMainHandler().removeCallbacks(mRefreshRunnable);
        unregisterAdapterObserver();
        unregisterPositionReceiver();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A download event of type 1 reloads the list so the finished download is reflected; other
     * types are ignored.
     */
    public void onEventMainThread(DownloadEvent downloadEvent) {
        if(downloadEvent == null){
            return;
        }
        if(downloadEvent.type == 1) {
            XLLog.info(TAG, "DownloadFileManagerEvent....TYPE_FINISH");
            // 下载完成,刷新当前列表
            refreshPage2(false);
        }
    }

    /**
     * Only an upload result with getCode2() equal to 1, task info present and a local file path
     * that FileTypeUtil treats as a video schedules a refresh.
     */
    public void onEventMainThread(UploadTaskResult event) {
        XLLog.info(TAG, "onEventMainThread FileUploadEvent...");
        if(event.getCode2() == 1 && event.getTaskInfo() != null){
            // 是否为视频
            boolean isVideo = FileTypeUtil.isVideo(event.getTaskInfo().getLocalFilePath());
            // The refresh runs 1000 ms later through mRefreshRunnable, which onDestroy cancels.
            if(isVideo){
                // 延迟刷新列表
                AppApplication.getMainHandler().postDelayed(mRefreshRunnable, 1000);
            }
        }
    }

    /**
     * Shared runnable for delayed refreshes; because it is a single instance, removeCallbacks can
     * cancel every pending post of it.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            XLLog.info(TAG, "mRefreshRunnable....refreshPage");
            refreshPage2(false);
        }
    };

    /**
     * Any FileSelection event reloads the loaded pages.
     */
    public void onEventMainThread(FileSelection event) {
        XLLog.info(TAG, "onEventMainThread FileDeleteDownloadEvent...");
        refreshPage2(false);
    }

    /**
     * For a single video, videoInfo is cleared first, so the refresh below shows the empty view
     * instead of the removed file.
     */
    public void onEventMainThread(UploadRequest event) {
        if(videoInfo != null){
            XLLog.info(TAG, "onEventMainThread FileDeleteEvent refreshPage....mVideoInfo.type : "
                    + videoInfo.type);
            if(videoInfo.type == 1){
                XLLog.warn(TAG, "onEventMainThread FileDeleteEvent set mVideoInfo = null");
                videoInfo = null;
            }
        }
        refreshPage2(false);
    }

    /**
     * An event of type 3 only refreshes when the list is empty; every other type refreshes right
     * away.
     */
    public void onEventMainThread(DeviceChangeEvent event) {
        XLLog.info(TAG, "onEventMainThread FileDirUpdateEvent event.type : " + event.type
                + " , refreshPage....");
        if(event.type == 3){
            if(adapter == null || adapter.getItemCount() == 0){
                refreshPage2(false);
            }
        }else{
            refreshPage2(false);
        }
    }

    /**
     * Any EmptyState event reloads the loaded pages.
     */
    public void onEventMainThread(EmptyState empty){
        XLLog.info(TAG, "onEventMainThread FileDownloadEvent...");
        refreshPage2(false);
    }

    /**
     * Applies a renamed path from the event: for a single video it replaces videoInfo.filepath,
     * and for a series it updates the row at selectedPosition.
     */
    public void onEventMainThread(FileOperation fileRename) {
        if(fileRename == null || adapter == null){
            return;
        }
        DiskFile file = fileRename.getFile();
        if(file != null){
            XLLog.info(TAG, "onEventMainThread FileRenameEvent....mVideoInfo.type : "
                    + (videoInfo != null ? videoInfo.type : -1) + " , mSelectedPosition : " + selectedPosition
                    + " , file name : " + file.getName() + " , path : " + file.getPath());
        }else{
            return;
        }

        // With videoInfo null or of another type, no path is changed and the list is not notified.
        if(videoInfo != null){
            if(videoInfo.type == 1){
                videoInfo.filepath = file.getPath();
            }else if(videoInfo.type == 2){
                // selectedPosition is -1 unless exactly one item was checked when the bottom bar's
                // more area was tapped.
                adapter.updateFilePath(selectedPosition, file.getPath());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports how long the page was visible and marks the list for a refresh on the next resume.
     */
    @Override
    protected void onPause() {
        // onResume stored the start time here. For example, a resume at 10000 ms and a pause at
        // 25000 ms reports 15000, and a result of zero or below is not reported.
        pageStartTime = System.currentTimeMillis() - pageStartTime;
        if(pageStartTime > 0){
            VodUtil.getInstance().reportPageDuration("video_listpage", pageStartTime);
        }
        // Any pause, such as opening the player, causes the list to reload when the screen comes
        // back.
        needRefresh = true;
        super.onPause();
    }

    /**
     * Restarts the visible-time clock and reloads the loaded pages if a pause happened before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pageStartTime = System.currentTimeMillis();
        // needRefresh starts false, so the first resume after onCreate does not repeat the load
        // that onCreate already began.
        if(needRefresh){
            XLLog.info(TAG, "onResume....refreshPage");
            refreshPage2(false);
            needRefresh = false;
        }
    }
}
