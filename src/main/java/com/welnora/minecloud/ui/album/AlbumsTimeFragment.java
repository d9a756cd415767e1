/*
 * Shows album photos grouped into day sections in a RecyclerView, with a pinned header above the
 * list that mirrors the topmost group's date, group checkbox and reverse-geocoded place. The
 * fragment is the view side of AlbumsTimePresenter: clicks, scrolls, pull-to-refresh and activity
 * results go to the presenter, which calls back through the AlbumsTimeView methods such as
 * findViews, initRecyclerView and showErrorPage. AlbumsTimeAdapter owns the group data and
 * selection state, and the fragment passes the adapter's group and item callbacks back into it.
 * Two flags drive the header rules: isSingleDeviceMode comes from whether the arguments carry an
 * "info" entry, and isSingleDevice comes from the adapter. The presenter is built in onCreate and
 * the adapter only in initRecyclerView, so any method that touches the adapter needs
 * initRecyclerView to have run first.
 */
package com.welnora.minecloud.ui.album;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.ProtocolResultCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.net.others.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.album.adapter.AlbumsTimeAdapter;
import com.welnora.minecloud.ui.album.scroller.AlbumScrollerViewProvider;
import com.welnora.minecloud.ui.album.scroller.FastScroller;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.RecyclerViewUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

/**
 * 相册-按时间tab
 */
public final class AlbumsTimeFragment extends AlbumsBaseFragment
        implements AlbumsTimeAdapter.GroupListener, AlbumsTimeAdapter.ItemListener, AlbumsTimeView {

    /**
     * Passed to setItemViewCacheSize so up to 20 off-screen rows are kept and reused without
     * rebinding.
     */
    private static final int ITEM_VIEW_CACHE_SIZE = 20;                 // recyclerView 缓存的item个数

    private PtrClassicFrameLayout refreshLayout;                        // 刷新布局
    private View contentLayout;                                         // 内容布局
    private RecyclerView recyclerView;                                  // 照片列表
    private ImageView scrollTopImage;                                   // 回到顶部按钮
    private FastScroller fastScroller;                                  // 快速滑动条
    /**
     * Set true and false by the fast scroller's view provider in initFastScroller;
     * checkCanDoRefresh reads it so pull-to-refresh cannot start while the scroller is being
     * dragged.
     */
    private boolean isFastScrolling;                                    // 是否正在快速滑动

    private View headerLayout;                                          // 顶部布局
    private CheckBox headerCheckBox;                                    // 顶部多选框
    private TextView dateTimeText;                                      // 顶部时间文本
    private TextView locationText;                                      // 顶部地点文本
    private ImageView arrowImage;                                       // 顶部箭头
    /**
     * showErrorPage clears this container and inflates a fresh error page into it on each call.
     */
    private ViewGroup emptyLayout;                                      // 显示空页面父布局
    private View loadingLayout;
    private AlbumsTimePresenter presenter;                              // 事件处理
    private AlbumsTimeAdapter adapter;                                  // recyclerView的适配器

    /**
     * 重置顶部布局的地点显示
     */
    private void updateHeaderState(){
        // Resets the header to its "no place" state: it is clickable only when the adapter reports
        // a single device, and the arrow and place text are hidden; used when the top group has no
        // GPS or cannot be resolved.
        if(isSingleDevice()){
            headerLayout.setClickable(true);
            headerLayout.setOnClickListener(this);
        } else{
            headerLayout.setClickable(false);
            headerLayout.setOnClickListener(null);
        }
        arrowImage.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
    }

    /**
     * The image info is stored under "info" only when non-null, so newInstance(null) gives a
     * bundle without that key and isSingleDeviceMode returns true; onViewCreated reads the value
     * back for the presenter.
     */
    public static AlbumsTimeFragment newInstance(DevGetImgRequest.MyResponse.MyImgInfo imgInfo) {
        Bundle bundle = new Bundle();
        AlbumsTimeFragment f = new AlbumsTimeFragment();
        if (imgInfo != null) {
            bundle.putSerializable("info", imgInfo);
        }
        f.setArguments(bundle);
        return f;
    }

    /**
     * 更新顶部布局
     * @param hasGps 是否有GPS信息
     * @param list 当前组的图片
     */
    private void updateHeader(boolean hasGps, final List<DevGetImgRequest.MyResponse.MyImgInfo> list) {
        // The location comes from the first image of the group only. Here clickability follows
        // isSingleDeviceMode (the arguments) and not isSingleDevice (the adapter), and the arrow
        // shows only when the mode is single-device but the adapter is not.
        if(hasGps){
            // 有GPS信息
            if(isSingleDeviceMode()) {
                headerLayout.setClickable(true);
                headerLayout.setOnClickListener(this);
            } else {
                headerLayout.setClickable(false);
                headerLayout.setOnClickListener(null);
            }
            arrowImage.setVisibility((!isSingleDevice() && isSingleDeviceMode()) ? View.VISIBLE : View.GONE);
            // The GpsRange string is stored as the place text's content description and serves as
            // a token for the newest lookup, which the callback checks when it runs.
            final GpsRange gpsRange = GpsRange.of(list.get(0).gpslat, list.get(0).gpslon, list.get(0).gpslatref, list.get(0).gpslonref);
            locationText.setContentDescription(gpsRange.toString());
            // Old text is cleared and hidden before the lookup so the previous group's address is
            // not shown beside the new date while waiting.
            locationText.setVisibility(View.GONE);
            locationText.setText(null);
            // 使用百度地图接口搜索GPS信息
            BaiduGeocoderRequest.reverseGeocode(gpsRange.getLatitude(), gpsRange.getLongitude(),
                    new BaiduGeocoderRequest.GeocodeCallback() {
                        @Override
                        public void onGeocode(int errorCode, String message, String address) {
                            // 避免多次查询导致先后顺序乱了
                            if (!TextUtils.equals(locationText.getContentDescription(), gpsRange.toString())) {
                                return;
                            }
                            // Error code 0 is success; any other code takes the failure branch,
                            // which hides the place just as a group without GPS does.
                            if(errorCode == 0){
                                // A successful reply with an empty address is handled like having
                                // no place: the text, the arrow and the click behaviour of
                                // updateHeaderState apply.
                                if (TextUtils.isEmpty(address)) {
                                    locationText.setText(null);

                                    if (isSingleDevice()) {     // 单设备模式时
                                        headerLayout.setClickable(true);
                                        headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                                    } else {
                                        headerLayout.setClickable(false);
                                        headerLayout.setOnClickListener(null);
                                    }
                                    arrowImage.setVisibility(View.GONE);
                                    locationText.setVisibility(View.GONE);
                                } else {
                                    // With a real address the header is clickable in either
                                    // single-device case, and the text is made visible.
                                    if (isSingleDeviceMode() || isSingleDevice()) {
                                        headerLayout.setClickable(true);
                                        headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                                    } else {
                                        headerLayout.setClickable(false);
                                        headerLayout.setOnClickListener(null);
                                    }
                                    locationText.setVisibility(View.VISIBLE);
                                    locationText.setText(address);
                                }
                            } else {
                                if (isSingleDevice()) {
                                    headerLayout.setClickable(true);
                                    headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                                } else {
                                    headerLayout.setClickable(false);
                                    headerLayout.setOnClickListener(null);
                                }
                                locationText.setVisibility(View.GONE);
                                locationText.setText(null);
                            }
                        }
                    });
        } else{
            updateHeaderState();
        }
    }

    /**
     * Gives a fragment with no "info" argument, so it runs in single-device mode.
     */
    public static AlbumsTimeFragment newInstance() {
        return newInstance(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_albums_time;
    }

    /**
     * onRefreshComplete uses this to find the row currently at the top of the list.
     */
    @Override
    public View findChildViewUnder(float x, float y) {
        return recyclerView.findChildViewUnder(x, y);
    }

    @Override
    public void setHeaderTranslationY(int y) {
        headerLayout.setTranslationY(y);    // 顶部布局向上移动
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        super.onActivityResult(requestCode, data);
        presenter.onActivityResult(requestCode, data);
    }

    @Override
    public void onGroupChecked(int parentPosition, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> parents) {
        adapter.onGroupChecked(parentPosition, parents);
    }

    @Override
    public void onItemClick(View view) {
        adapter.onItemClick(view);
    }

    @Override
    public void onImagePreview(View view, List<DiskImageFile> imageFiles, int curPosition) {
        presenter.openGallery(view, activity, imageFiles, curPosition);
    }

    @Override
    public void showToast(String text) {
        ToastUtil2.show(text);
    }

    /**
     * Called as rows are bound so that the pinned header follows the group at this position; a
     * null group leaves the header unchanged.
     */
    @Override
    public void onItemBound(int position) {
        // 顶部组的日期时间，地点文字更新
        List<DevGetImgRequest.MyResponse.MyImgInfo> l = adapter.getGroup(position);
        if (l != null) {
            // A group counts as having GPS when either coordinate is nonzero, e.g. lat 0 and lon
            // 116.4 gives true, while exactly 0/0 is treated as no location.
            boolean hasGps = (l.get(0).gpslat != 0 || l.get(0).gpslon != 0);
            headerCheckBox.setChecked(adapter.isGroupChecked(l));
            // The date label is built from the first image's time only, formatted and then turned
            // into display text by the adapter.
            dateTimeText.setText(adapter.getDateText(StringUtil.formatTime(l.get(0).time)));
            updateHeader(hasGps, l);
        }
    }

    @Override
    public void onGroupUnchecked(int parentPosition, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> parents) {
        adapter.onGroupUnchecked(parentPosition, parents);
    }

    @Override
    public void scrollToDate(String s) {
        // The adapter maps the date string to a list position, and the list scrolls there with
        // animation.
        recyclerView.smoothScrollToPosition(adapter.getDatePosition(s));
    }

    @Override
    public void setContentVisible(boolean show) { contentLayout.setVisibility(show ? View.VISIBLE : View.GONE); }

    @Override
    public void showToastResId(int resId) { ToastUtil2.show(resId); }

    @Override
    public void setHeaderViewVisible(boolean visible) { headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE); }

    @Override
    public void onRefreshTrigger() { presenter.refreshData(false); }

    @Override
    public void onSectionSelected(int section) {
        // The selection count is only pushed to the host when it is an AlbumsActivity and the
        // adapter is in single-device state; otherwise nothing happens.
        if (activity instanceof AlbumsActivity && isSingleDevice()) {
            ((AlbumsActivity) activity).updateSelection(section, adapter.getSelectedCount(), adapter.getTotalCount());
        }
    }

    @Override
    public void showErrorPage(boolean show) {
        // Refresh is enabled first and turned off again only in the no-connection branch, so a
        // plain empty or no-database page can still be pulled to retry.
        refreshLayout.setEnabled(true);
        if (show) {
            // Old error views are removed so that repeated calls do not stack several pages in the
            // container.
            emptyLayout.removeAllViews();
            if (UrlConstantsDevice.isConnected()) {
                // Connected but failed: the presenter's last error code picks the page; only
                // ERR_NO_DISK_DB gets the disk-database page, and every other code gets the
                // empty-album page.
                if (presenter.getErrorCode() == ProtocolResultCode.ERR_NO_DISK_DB.getCode()) {       // 查询不到数据
                    emptyLayout.addView(activity.getLayoutInflater().inflate(R.layout.error_page_disk_db, emptyLayout, false));
                } else {
                    emptyLayout.addView(activity.getLayoutInflater().inflate(R.layout.error_page_album_empty, emptyLayout, false));
                }
            } else {    //没有连接云网
                refreshLayout.setEnabled(false);
                emptyLayout.addView(activity.getLayoutInflater().inflate(R.layout.error_page_network, emptyLayout, false));
                // The retry text on the network page routes through onClick to the presenter like
                // the fragment's other clickable views.
                ButterKnife.findById(emptyLayout, R.id.tv_no_net_click_to_refresh).setOnClickListener(AlbumsTimeFragment.this);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        } else{
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public List<DevGetImgRequest.MyResponse.MyImgInfo> getDayImages(int position) {
        return adapter.getGroup(position);
    }


    /**
     * Switches the list into selection mode: pull-to-refresh is disabled, the header checkbox is
     * shown, the arrow hidden and the adapter put into edit mode; onRefreshComplete undoes each of
     * these steps.
     */
    @Override
    public void showLoadingState() {
        refreshLayout.setEnabled(false);        // 禁用刷新控件
        headerCheckBox.setVisibility(View.VISIBLE);
        arrowImage.setVisibility(View.GONE);
        adapter.enterEditMode();
    }

    @Override
    public void setScrollTopAnimated(boolean visible) {
        if (visible) {
            // Visibility is checked first so the scale animation plays only on a real change;
            // repeated calls with the same value do nothing.
            if (scrollTopImage.getVisibility() != View.VISIBLE) {
                scrollTopImage.setVisibility(View.VISIBLE);
                scrollTopImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_up));
            }
        } else {
            if (scrollTopImage.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.scale_down);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    // The view is kept visible while the scale-down runs and set to GONE only when
                    // it ends, so the shrink can be seen.
                    public void onAnimationStart(Animation animation) { scrollTopImage.setVisibility(View.VISIBLE); }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) { scrollTopImage.setVisibility(View.GONE); }
                });
                scrollTopImage.startAnimation(anim);
            }
        }
    }

    @Override
    public void onRefreshComplete() {
        // Restores refresh and the hidden checkbox that showLoadingState changed, then rebuilds
        // the header for the row now at the top.
        refreshLayout.setEnabled(true);
        headerCheckBox.setVisibility(View.GONE);
        // Probes a point at half the header width and 5px down, which lands in the first visible
        // row; both values are 0 if the header has not been measured.
        View first = this.findChildViewUnder(getHeaderWidth() / 2, 5f);
        if (first != null && !TextUtils.isEmpty(first.getContentDescription())) {
            // Each row's content description is expected to hold its group position as a decimal
            // string; anything non-numeric here would make parseInt throw NumberFormatException.
            int position = Integer.parseInt(first.getContentDescription().toString());
            List<DevGetImgRequest.MyResponse.MyImgInfo> l = adapter.getGroup(position);
            if (l == null) {
                updateHeaderState();
            } else {
                updateHeader(l.get(0).gpslat != 0 || l.get(0).gpslon != 0, l);
            }
        } else {
            updateHeaderState();
        }
        adapter.exitEditMode();
    }

    @Override
    public void onLoadMore() {
        // With groups present the adapter loads more; with none, section 0 is reported to the host
        // so its selection display is refreshed.
        if (adapter.getGroupCount() > 0) {
            adapter.loadMore();

        }else {
            onSectionSelected(0);
        }
    }

    @Override
    public void onAdapterRefresh() { adapter.refresh(); }

    /**
     * Reads adapter state, so calling it before initRecyclerView fails because the adapter is
     * still null.
     */
    @Override
    public boolean isSingleDevice() { return adapter.isSingleDevice(); }

    @Override
    public List<DiskFile> getSelectedFiles() {
        return adapter.getSelectedFiles();
    }

    @Override
    public void findViews() {
        // The view lookups run only when the fragment has a root view; otherwise every view field
        // stays null.
        View v = getView();
        if (v != null) {
            refreshLayout = (PtrClassicFrameLayout) ButterKnife.findById(v, R.id.albums_time_refresh_layout);
            contentLayout = ButterKnife.findById(v, R.id.albums_time_content_layout);
            recyclerView = (RecyclerView) ButterKnife.findById(v, R.id.albums_time_recycler_view);
            scrollTopImage = (ImageView) ButterKnife.findById(v, R.id.albums_time_scroll_top_image_view);
            scrollTopImage.setOnClickListener(this);
            fastScroller = (FastScroller) ButterKnife.findById(v, R.id.albums_time_fast_scroll);
            headerLayout = ButterKnife.findById(v, R.id.albums_header_layout);
            headerLayout.setBackgroundColor(Color.WHITE);
            headerCheckBox = (CheckBox) ButterKnife.findById(v, R.id.albums_header_check_box);
            dateTimeText = (TextView) ButterKnife.findById(v, R.id.albums_header_date_time_text_view);
            locationText = (TextView) ButterKnife.findById(v, R.id.albums_header_location_text_view);
            arrowImage = (ImageView) ButterKnife.findById(v, R.id.albums_header_arrow_image_view);
            emptyLayout = (ViewGroup) ButterKnife.findById(v, R.id.albums_time_empty_layout);
            loadingLayout = ButterKnife.findById(v, R.id.loading_page_layout);
        }
    }

    /**
     * Works because scrollListener is a single field instance, the same object added in
     * initRecyclerView.
     */
    @Override
    public void removeScrollListener() { recyclerView.removeOnScrollListener(scrollListener); }

    @Override
    public void initRefreshLayout() {
        MaterialHeader header = new MaterialHeader(activity);
        // The Material header gets 10dp of top padding, converted to pixels for the device
        // density.
        header.setPadding(0, DensityUtil.dip2px(activity, 10f), 0, 0);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPinContent(true);
        refreshLayout.setHeaderView(header);
        refreshLayout.a(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull gesture hands over to the presenter, which owns the loading flow and
                // later calls stopRefresh.
                presenter.startLoading();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 根据快速滑动判断是否可刷新
                return !isFastScrolling && content != fastScroller && RecyclerViewUtil.isAtTop(recyclerView);
            }
        });
    }

    @Override
    public void initRecyclerView() {
        // Needs presenter (from onCreate) and recyclerView (from findViews); the adapter receives
        // the single-device mode from the arguments and the callback that reports shared views.
        adapter = new AlbumsTimeAdapter(presenter, activity, recyclerView, isSingleDeviceMode(), adapterCallback);
        // Stable ids must be set before setAdapter below, since RecyclerView.Adapter rejects this
        // change once observers are registered.
        adapter.setHasStableIds(true);
        // The casts select the listener interface that each setter expects, as the fragment
        // implements both.
        adapter.setItemListener((AlbumsTimeAdapter.ItemListener) this);
        adapter.setGroupListener((AlbumsTimeAdapter.GroupListener) this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(ITEM_VIEW_CACHE_SIZE);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Every scroll delta reaches the presenter through this listener until
        // removeScrollListener is called.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
    }



    @Override
    public void onClick(View v) { presenter.onClick(v); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so the presenter is available to every later lifecycle
        // and view callback.
        presenter = new AlbumsTimePresenter(this);
    }

    @Override
    public void onDestroy() {
        // The shared-element transition is cleared through the presenter before the fragment
        // itself is torn down.
        presenter.clearTransition(activity);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Tied to view destruction, so presenter cleanup runs each time the view is torn down, not
        // only when the fragment ends.
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The adapter may not exist yet if the fragment pauses before initRecyclerView has run.
        if (adapter != null) {
            adapter.setPaused(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setPaused(false);
        }
    }

    /**
     * Kept as a field so the same instance can be added and later removed.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            presenter.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle data = getArguments();
        DevGetImgRequest.MyResponse.MyImgInfo imgInfo = null;
        // The "info" entry is optional; when missing, the presenter is bound with null.
        if(data != null && data.containsKey("info")){
            imgInfo = (DevGetImgRequest.MyResponse.MyImgInfo) data.getSerializable("info");
        }
        presenter.bindImgInfo(imgInfo);
    }

    @Override
    public void initFastScroller() {
        fastScroller.setOrientation(LinearLayoutManager.VERTICAL);
        // The provider's start and end hooks keep isFastScrolling in step with the drag, which
        // checkCanDoRefresh reads.
        fastScroller.setViewProvider(new AlbumScrollerViewProvider() {
            @Override
            public void onScrollStart() {
                super.onScrollStart();
                isFastScrolling = true;
            }

            @Override
            public void onScrollEnd() {
                super.onScrollEnd();
                isFastScrolling = false;
            }
        });
        fastScroller.setRecyclerView(recyclerView);
    }

    @Override
    public int getHeaderWidth() { return headerLayout.getMeasuredWidth(); }

    @Override
    public int getHeaderHeight() { return headerLayout.getMeasuredHeight(); }

    @Override
    public void onBackPressed() { activity.dismissLoadingDialog(); }

    @Override
    public void onRefreshStart() { activity.showLoadingDialog(null, true); }

    @Override
    public void stopRefresh() { refreshLayout.d(); }

    @Override
    public void refreshData() {
        // Selection is cleared before the data is reset so that no checked state survives into the
        // new data.
        adapter.setAllChecked(false);
        adapter.resetData();
    }

    /**
     * A data change is handled as a retry, so the presenter reloads.
     */
    @Override
    public void onDataChanged() { presenter.retry(); }

    @Override
    public int getScrollOffset() { return recyclerView.computeVerticalScrollOffset(); }

    /**
     * When the adapter reports its shared views, the presenter must get them before
     * setupTransition runs, since the transition is built from them.
     */
    private AdapterCallback adapterCallback = new AdapterCallback() {

        @Override
        public void onSharedViewsReady(View[] childViews) {
            presenter.setSharedViews(childViews);
            presenter.setupTransition(activity);
        }
    };

    @Override
    public boolean isSingleDeviceMode() { return getArguments() == null || !getArguments().containsKey("info"); }

    @Override
    public void scrollToTop() { recyclerView.smoothScrollToPosition(0); }
}
