/*
 * Shows album images as a vertical list of groups, with pull-to-refresh, a fast scroller, a
 * floating header for the group at the top, and a selection mode. The fragment creates an
 * AlbumsTimePresenter in onCreate and attaches it in onViewCreated with the optional image info
 * from its arguments. It forwards clicks, scroll deltas, load-more and gallery requests to the
 * presenter, which calls back the AlbumsTimeView methods to push pages, switch empty and loading
 * states and move the header. initToolbar looks up the view fields, so it must run before
 * initRecycler, initScrollListener and initHeaderView, which dereference them. The adapter holds
 * the group data and the selection state that the header methods read back.
 */
package com.welnora.minecloud.ui.storage.album.fragment;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest.MyResponse.MyImgInfo;
import com.welnora.minecloud.net.geocoder.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.storage.album.AlbumsTransitionCallback;
import com.welnora.minecloud.ui.storage.album.GpsCoordinate;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;
import com.welnora.minecloud.ui.storage.album.scroller.FastScroller;
import com.welnora.minecloud.ui.storage.album.scroller.ScrollerViewProvider;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

public final class AlbumsTimeFragment extends AlbumsBaseFragment
        implements AlbumsTimeAdapter.ImageClickListener, AlbumsTimeView,
        AlbumsTimeAdapter.LoadMoreListener {

    /**
     * Number of off-screen rows the RecyclerView keeps bound, so scrolling back a short way reuses
     * them without rebinding.
     */
    private static final int ITEM_VIEW_CACHE_SIZE = 20;

    private View contentLayout;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private ViewGroup emptyLayout;
    private PtrClassicFrameLayout refreshLayout;
    private View headerLayout;
    private CheckBox checkBox;
    private TextView dateTextView;
    private TextView locationTextView;
    private ImageView arrowImage;
    private ImageView scrollTopImage;
    private View loadingLayout;

    /**
     * True while the fast scroller thumb is dragged; checkCanDoRefresh reads it so that a drag
     * never starts a pull-to-refresh.
     */
    private boolean scrollerActive;
    /**
     * Created in initScrollListener, so it is null before that; most view methods below use it
     * unchecked, and only onPause and onResume guard against null.
     */
    private AlbumsTimeAdapter adapter;
    /**
     * Created in onCreate and also handed to the adapter, so both talk to the same presenter.
     */
    private AlbumsTimePresenter presenter;

    public static AlbumsTimeFragment newInstance() {
        return newInstance(null);
    }

    /**
     * A null info leaves the bundle without an "info" key, which makes isScrolling() return true
     * for this instance.
     */
    public static AlbumsTimeFragment newInstance(MyImgInfo info) {
        Bundle args = new Bundle();
        AlbumsTimeFragment fragment = new AlbumsTimeFragment();
        if (info != null)
            args.putSerializable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_albums_time;
    }

    @Override
    public void loadData() {
        presenter.reload(false);
    }

    @Override
    public void initToolbar() {
        // getView() is null before the view exists; every view field then stays null.
        View rootView = getView();
        if (rootView == null)
            return;
        refreshLayout = ButterKnife.findById(rootView, R.id.albums_time_refresh_layout);
        contentLayout = ButterKnife.findById(rootView, R.id.albums_time_content_layout);
        recyclerView = ButterKnife.findById(rootView, R.id.albums_time_recycler_view);
        scrollTopImage = ButterKnife.findById(rootView, R.id.albums_time_scroll_top_image_view);
        scrollTopImage.setOnClickListener(this);
        fastScroller = ButterKnife.findById(rootView, R.id.albums_time_fast_scroll);
        headerLayout = ButterKnife.findById(rootView, R.id.albums_header_layout);
        headerLayout.setBackgroundColor(Color.WHITE);
        checkBox = ButterKnife.findById(rootView, R.id.albums_header_check_box);
        dateTextView = ButterKnife.findById(rootView, R.id.albums_header_date_time_text_view);
        locationTextView = ButterKnife.findById(rootView, R.id.albums_header_location_text_view);
        arrowImage = ButterKnife.findById(rootView, R.id.albums_header_arrow_image_view);
        // The check box takes no focus or clicks, so taps land on headerLayout, whose listener
        // updateLocation and resetHeaderState switch on and off.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);
        emptyLayout = ButterKnife.findById(rootView, R.id.albums_time_empty_layout);
        loadingLayout = ButterKnife.findById(rootView, R.id.loading_page_layout);
    }

    @Override
    public void unbindView() {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void initRecycler() {
        if (mActivity == null)
            return;
        MaterialHeader repairViewHeader = new MaterialHeader(mActivity);
        repairViewHeader.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        // Pinning keeps the list in place while the refresh header is pulled down.
        refreshLayout.setPinContent(true);
        refreshLayout.setHeaderView(repairViewHeader);
        refreshLayout.addPtrUIHandler(repairViewHeader);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                presenter.loadFirstPage();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the fast scroller is not being dragged, the
                // touched content is not the scroller, and the list is already at its top.
                return !scrollerActive && content != fastScroller
                        && RecyclerViewUtil.isAtTop(recyclerView);
            }
        });
    }

    @Override
    public void initScrollListener() {
        if (mActivity == null)
            return;
        // isScrolling() is read once here and reads the arguments, which newInstance sets before
        // the fragment is added.
        adapter = new AlbumsTimeAdapter(presenter, mActivity, recyclerView,
                isScrolling(), transitionCallback);
        // Stable ids let the RecyclerView keep rows matched to the same items across setData and
        // appendData calls.
        adapter.setHasStableIds(true);
        adapter.setLoadMoreListener(this);
        adapter.setImageClickListener(this);

        recyclerView.setNestedScrollingEnabled(false);

        // With a fixed size, item changes do not trigger a layout pass of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(ITEM_VIEW_CACHE_SIZE);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The same scrollListener instance is removed in unbindView, which is why it is kept in a
        // field.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initHeaderView() {
        fastScroller.setOrientation(LinearLayout.VERTICAL);
        // The provider wraps drag start and end to keep scrollerActive in step with the thumb.
        fastScroller.setViewProvider(new ScrollerViewProvider() {
            @Override
            public void onDragStart() {
                super.onDragStart();
                scrollerActive = true;
            }

            @Override
            public void onDragEnd() {
                super.onDragEnd();
                scrollerActive = false;
            }
        });
        fastScroller.setRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        if (mActivity != null) {
            // The presenter is detached only when an activity is still attached.
            presenter.detach(mActivity);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        presenter.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AlbumsTimePresenter(this);
    }

    @Override
    public void onDestroyView() {
        // The presenter is released before the base class tears the view down.
        presenter.release();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            // Transitions are enabled while the fragment is paused and disabled again in onResume.
            adapter.setTransitionEnabled(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setTransitionEnabled(false);
        }
    }

    @Override
    public void onImageClick(View view, List<DiskImageFile> images, int clickIndex) {
        if (mActivity != null) {
            presenter.openGallery(view, mActivity, images, clickIndex);
        }
    }

    @Override
    public void handleResult(int requestCode, Intent data) {
        super.handleResult(requestCode, data);
        presenter.onActivityResult(requestCode, data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyImgInfo info = null;
        Bundle bundle = getArguments();
        // For newInstance() there is no "info" key, so the presenter is attached with null.
        if (bundle != null && bundle.containsKey("info"))
            info = (MyImgInfo) bundle.getSerializable("info");
        presenter.attach(info);
    }

    @Override
    public void showToast(int resId) {
        ToastUtil2.showResource(resId);
    }

    @Override
    public void showError(String message) {
        ToastUtil2.showText(message);
    }

    @Override
    public void hideLoading() {
        if (mActivity != null) {
            mActivity.dismissLoading();
        }
    }

    @Override
    public void showLoading() {
        if (mActivity != null) {
            mActivity.showLoading(null, true);
        }
    }

    @Override
    public void showFirstPage(int groupCount, List<List<MyImgInfo>> imageList) {
        adapter.setData(groupCount, imageList);
    }

    @Override
    public void appendPages(int groupCount, List<List<MyImgInfo>> imageList) {
        adapter.appendData(groupCount, imageList);
    }

    @Override
    public void setTotalCount(int total) {
        // The count is pushed only when hosted by AlbumsActivity and in selection mode, passing
        // the total, the adapter's image count and its selected count.
        if (mActivity instanceof AlbumsActivity && isSelectionMode()) {
            ((AlbumsActivity) mActivity).updateSelectedCount(total, adapter.getImageCount(),
                    adapter.getSelectedCount());
        }
    }

    @Override
    public List<MyImgInfo> getPageAt(int index) {
        return adapter.getGroup(index);
    }

    @Override
    public List<DiskFile> getSelectedFiles() {
        return adapter.getSelectedFiles();
    }

    @Override
    public void enterSelectionMode() {
        // Pull-to-refresh stays off during selection; exitSelectionMode and setEmptyViewVisible
        // turn it back on.
        refreshLayout.setEnabled(false);
        checkBox.setVisibility(View.VISIBLE);
        arrowImage.setVisibility(View.GONE);
        adapter.enterSelectionMode();
    }

    @Override
    public void setFloatingVisible(boolean visible) {
        headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void exitSelectionMode() {
        refreshLayout.setEnabled(true);
        checkBox.setVisibility(View.GONE);
        // Probes 5 px below the top at the header's horizontal centre to find the row under the
        // header. Its content description holds the group index as text, so "3" leads to
        // adapter.getGroup(3).
        View child = findViewAt(getWidth() / 2, 5.0F);
        if (child != null && !TextUtils.isEmpty(child.getContentDescription())) {
            int index = Integer.parseInt(child.getContentDescription()
                    .toString());
            List<MyImgInfo> rowData = adapter.getGroup(index);
            if (rowData == null) {
                resetHeaderState();
            } else {
                // The group's first image stands for the whole group; a location counts as absent
                // only when both coordinates are exactly zero, so lat 0 and lon 116.4 still count
                // as a location.
                boolean hasLocation = rowData.get(0).gpslat != 0
                        || rowData.get(0).gpslon != 0;
                updateLocation(hasLocation, rowData);
            }
        } else {
            resetHeaderState();
        }
        // The adapter leaves selection mode only here, so the header updates above still see
        // isSelectionMode() as true.
        adapter.exitSelectionMode();
    }

    @Override
    public void clearSelection() {
        adapter.clearSelection();
    }

    @Override
    public void selectAll() {
        // With no groups there is nothing to select, so a total of zero is reported instead.
        if (adapter.getGroupCount() > 0) {
            adapter.selectAll();
        } else {
            setTotalCount(0);
        }
    }

    @Override
    public boolean isScrolling() {
        // True when the arguments carry no "info" key, as for newInstance() or newInstance(null).
        return getArguments() == null || !getArguments().containsKey("info");
    }

    @Override
    public boolean isSelectionMode() {
        return adapter.isSelectionMode();
    }

    @Override
    public View findViewAt(float x, float y) {
        return recyclerView.findChildViewUnder(x, y);
    }

    @Override
    public void stopRefresh() {
        refreshLayout.refreshComplete();
    }

    @Override
    public void setHeaderIndex(int index) {
        // getGroup can return null, and the header is then left unchanged. Otherwise the check
        // box, the date and the location all come from this group, with the date parsed from the
        // first image's time and formatted by the adapter.
        List<MyImgInfo> rowData = adapter.getGroup(index);
        if (rowData != null) {
            boolean hasLocation = rowData.get(0).gpslat != 0
                    || rowData.get(0).gpslon != 0;
            checkBox.setChecked(adapter.isGroupSelected(rowData));
            dateTextView.setText(adapter.formatDate(StringUtils.parseTime(rowData
                    .get(0).time)));
            updateLocation(hasLocation, rowData);
        }
    }

    @Override
    public void showLocation(String path) {
        // The adapter maps the path to a row position, and the list scrolls there smoothly.
        recyclerView.smoothScrollToPosition(adapter.getRowForPath(path));
    }

    @Override
    public void scrollToOffset(int yOffset) {
        // Moves the floating header by yOffset pixels; for example, -20 shifts it 20 px up.
        headerLayout.setTranslationY(yOffset);
    }

    @Override
    public void setContentVisible(boolean visible) {
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getWidth() {
        // Measured size, so it is 0 before the header is first measured, and exitSelectionMode
        // then probes at x = 0.
        return headerLayout.getMeasuredWidth();
    }

    @Override
    public int getHeaderHeight() {
        return headerLayout.getMeasuredHeight();
    }

    @Override
    public int getScrollOffset() {
        return recyclerView.computeVerticalScrollOffset();
    }

    @Override
    public void showHeaderDetail(View child) {
        adapter.toggleGroup(child);
    }

    @Override
    public void setEmptyViewVisible(boolean visible) {
        if (mActivity == null) {
            return;
        }
        // Re-enabled up front; only the offline branch disables it again.
        refreshLayout.setEnabled(true);
        if (visible) {
            // Clearing first keeps repeated calls from stacking error pages.
            emptyLayout.removeAllViews();
            if(UrlConstantsDevice.isAnyConnected()){
                // With a connection, the presenter's error code chooses between the
                // no-disk-database page and the empty-album page.
                if(presenter.getErrorCode() == ErrorCode.ERR_NO_DISK_DB.getCode()){
                    View noDiskView = mActivity.getLayoutInflater().inflate(R.layout.error_page_disk_db, emptyLayout, false);
                    emptyLayout.addView(noDiskView);
                }else{
                    View emptyView = mActivity.getLayoutInflater().inflate(R.layout.error_page_album_empty, emptyLayout, false);
                    emptyLayout.addView(emptyView);
                }
            }else{
                refreshLayout.setEnabled(false);
                View emptyView = mActivity.getLayoutInflater().inflate(R.layout.error_page_network, emptyLayout, false);
                emptyLayout.addView(emptyView);
                // The retry text exists only after inflation, so it is looked up here; its clicks
                // go through onClick to the presenter.
                View saveText = ButterKnife.findById(emptyLayout, R.id.tv_no_net_click_to_refresh);
                saveText.setOnClickListener(this);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideLoadMore() {
        // The loading flag is cleared before refresh so that the redraw no longer shows the
        // loading state.
        adapter.setLoadingMore(false);
        adapter.refresh();
    }

    @Override
    public void setLoadMoreEnabled(boolean enable) {
        if (mActivity == null) {
            return;
        }
        // Shows or hides the scroll-to-top button, and it animates only on a real change, so
        // repeated calls do not restart the animation.
        if (enable) {
            if (scrollTopImage.getVisibility() != View.VISIBLE) {
                scrollTopImage.setVisibility(View.VISIBLE);
                final Animation animFadein = AnimationUtils.loadAnimation(mActivity,
                        R.anim.scale_up);
                scrollTopImage.startAnimation(animFadein);
            }
        } else {
            if (scrollTopImage.getVisibility() == View.VISIBLE) {
                final Animation animFadeOut = AnimationUtils.loadAnimation(mActivity,
                        R.anim.scale_down);
                // The button stays visible while it scales down and is set to GONE only when the
                // animation ends.
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        scrollTopImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollTopImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                scrollTopImage.startAnimation(animFadeOut);
            }
        }
    }

    @Override
    public void onLoadMore() {
        presenter.onLoadMore();
    }

    /**
     * Sets the header's click handling and arrow at once, then tags locationTextView with the
     * group's coordinate string and requests reverse geocoding. The callback applies its result
     * only if the tag still matches, so a late reply cannot overwrite the place name for a group
     * scrolled to since.
     */
    private void updateLocation(boolean hasLocation, final List<MyImgInfo> list) {
        if (hasLocation) {
            // Before any result, the header is clickable only when isScrolling() is true.
            if (isScrolling()) {
                headerLayout.setClickable(true);
                headerLayout.setOnClickListener(this);
            } else {
                headerLayout.setClickable(false);
                headerLayout.setOnClickListener(null);
            }
            // The arrow shows only outside selection mode and only when isScrolling() is true.
            arrowImage.setVisibility(!isSelectionMode() && isScrolling() ? View.VISIBLE : View.GONE);

            // Built from the first image's EXIF latitude, longitude and their reference fields.
            final GpsCoordinate gpsCoordinate = GpsCoordinate.fromExif(list.get(0).gpslat, list.get(0).gpslon, list.get(0).gpslatref, list.get(0).gpslonref);
            // This tag is what the callback compares against.
            locationTextView.setContentDescription(gpsCoordinate.toString());
            locationTextView.setVisibility(View.GONE);
            // The old place name is cleared so the previous group's name is not shown while the
            // request runs.
            locationTextView.setText(null);
            BaiduGeocoderRequest.reverseGeocode(gpsCoordinate.getLatitude(), gpsCoordinate.getLongitude(), new BaiduGeocoderRequest.GeocodeCallback() {
                @Override
                public void onResult(int error, String message, String location) {
                    // Ignore results for a header that has since shown another group
                    if (TextUtils.equals(locationTextView.getContentDescription(), gpsCoordinate.toString())) {
                        // An error of 0 takes the result branch; an empty location hides the text
                        // and arrow, and a non-empty one is shown.
                        if (error == 0) {
                            if (TextUtils.isEmpty(location)) {
                                locationTextView.setText(null);
                                if (isSelectionMode()) {
                                    headerLayout.setClickable(true);
                                    headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                                } else {
                                    headerLayout.setClickable(false);
                                    headerLayout.setOnClickListener(null);
                                }
                                arrowImage.setVisibility(View.GONE);
                                locationTextView.setVisibility(View.GONE);
                            } else {
                                // With a place name, the header is clickable unless isScrolling()
                                // and selection mode are both false.
                                if (!isScrolling() && !isSelectionMode()) {
                                    headerLayout.setClickable(false);
                                    headerLayout.setOnClickListener(null);
                                } else {
                                    headerLayout.setClickable(true);
                                    headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                                }

                                locationTextView.setVisibility(View.VISIBLE);
                                locationTextView.setText(location);
                            }
                        } else {
                            // On error the header behaves as in resetHeaderState, but the arrow
                            // keeps whatever visibility was set before the request.
                            if (isSelectionMode()) {
                                headerLayout.setClickable(true);
                                headerLayout.setOnClickListener(AlbumsTimeFragment.this);
                            } else {
                                headerLayout.setClickable(false);
                                headerLayout.setOnClickListener(null);
                            }
                            locationTextView.setVisibility(View.GONE);
                            locationTextView.setText(null);
                        }
                    }
                }
            });
        } else {
            resetHeaderState();
        }
    }

    /**
     * Puts the header in its no-location state: clickable only in selection mode, with the arrow
     * and location hidden. The date and check box are left as they are.
     */
    private void resetHeaderState() {
        if (isSelectionMode()) {
            headerLayout.setClickable(true);
            headerLayout.setOnClickListener(this);
        } else {
            headerLayout.setClickable(false);
            headerLayout.setOnClickListener(null);
        }
        arrowImage.setVisibility(View.GONE);
        locationTextView.setVisibility(View.GONE);
    }

    /**
     * The adapter reports its shared views here; the presenter stores them and installs its shared
     * element callback when an activity is attached.
     */
    private AlbumsTransitionCallback transitionCallback = new AlbumsTransitionCallback() {
        @Override
        public void onSharedViewsChanged(View[] views) {
            presenter.setSharedViews(views);
            if (mActivity != null)
                presenter.setupSharedElementCallback(mActivity);
        }
    };

    /**
     * Every scroll delta is handed to the presenter unchanged.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            presenter.onScrolled(recyclerView, dx, dy);
        }
    };

}
