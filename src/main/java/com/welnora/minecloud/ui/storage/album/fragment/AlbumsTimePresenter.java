/*
 * Drives the time-ordered album screen: it pages image groups from AlbumsTimeLoader in steps of
 * PAGE_SIZE and pushes each outcome into an AlbumsTimeView. attach registers for EventBus events
 * and loads the first page. Load-more and reload requests go through loadData, which lets only one
 * request run at a time. A LoadCallback tied to the request offset decides whether the result
 * replaces the first page or is appended. Scroll callbacks keep the floating date header and
 * load-more state in step with the list, and header taps open an album for that group's location.
 * It also holds the gallery image list and the transition names used to map the shared element
 * back when the gallery closes.
 */
package com.welnora.minecloud.ui.storage.album.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.support.v4.app.SharedElementCallback;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.manager.event.ImageGroups;
import com.welnora.minecloud.manager.event.NamePair;
import com.welnora.minecloud.net.geocoder.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.storage.album.GpsCoordinate;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AlbumsTimePresenter {

    /**
     * Images per page; page n starts at offset n * 90.
     */
    private static final int PAGE_SIZE = 90;
    @NonNull
    private final AlbumsTimeLoader loader;
    @Nullable
    private AlbumsTimeView view;
    /**
     * Code of the last finished load: the success code after onSuccess, the failure code after
     * onFailed.
     */
    private int errorCode;
    /**
     * True while a request runs; loadData drops calls made meanwhile, and LoadCallback clears it.
     */
    private boolean loadingData;
    /**
     * Index of the last page appended. It is 0 after the first page and is not moved by a failure.
     */
    private int pageIndex = 0;
    /**
     * Total from the last successful response that reported one. It is reset to 0 when the first
     * page fails.
     */
    private int loadedCount;

    /**
     * Transition name of the thumbnail that opened the gallery, compared with exitTransitionName
     * when mapping the return transition.
     */
    private String transitionName;
    /**
     * Transition name reported in the gallery result; read and cleared by each shared-element
     * mapping.
     */
    private String exitTransitionName;
    /**
     * Candidate views searched for the one carrying exitTransitionName.
     */
    private View[] sharedViews;

    /**
     * The list handed to the gallery; ImageGroups events append later pages to it.
     */
    private List<DiskImageFile> images;
    /**
     * When attach sets this, each load is limited to a box around this image's coordinates.
     */
    private DevGetImgRequest.MyResponse.MyImgInfo imageInfo;

    AlbumsTimePresenter(@NonNull AlbumsTimeView view) {
        this.view = view;
        this.loader = new AlbumsTimeLoader();
    }

    /**
     * Restarts from page 0. If isConnected() is false, no request is made and the view is left in its empty
     * state.
     */
    private void refreshData(boolean cache, boolean showLoading) {
        if (!UrlConstantsDevice.isConnected()) {
            if (view != null) {
                view.stopRefresh();
                view.setContentVisible(false);
                view.setFloatingVisible(false);
                view.setLoadMoreEnabled(false);
                view.setEmptyViewVisible(true);
            }
            return;
        }
        // Resetting first makes the offset 0 * 90 = 0, which sends the result down the first-page
        // path of LoadCallback.
        pageIndex = 0;
        loadData(cache, showLoading, pageIndex * PAGE_SIZE, PAGE_SIZE);
    }

    private void loadData(boolean cache, boolean showLoading, int offset, int limit) {
        if (showLoading && view != null && view.isAttached()) {
            view.showLoading();
        }
        XLLog.d("loadData, mIsLoadingData:" + loadingData);
        // A call while a request is running is dropped, not queued, though the loading indicator
        // may already have been shown above.
        if (!loadingData) {
            // The flag is set before calling the loader because a cache hit answers synchronously
            // and clears it inside this call.
            loadingData = true;
            if (imageInfo == null) {
                // The callback keeps the offset, so offset 0 takes the first-page path and any
                // other offset takes the append path.
                loader.loadAlbums(cache, offset, limit, new LoadCallback(offset));
            } else {
                final GpsCoordinate coordinate = GpsCoordinate.fromExif(
                        imageInfo.gpslat, imageInfo.gpslon, imageInfo.gpslatref, imageInfo.gpslonref);
                GpsCoordinate[] corners = coordinate.getCorners();
                // The box spans the first two corners; min and max put each lower bound first,
                // whatever order getCorners returns them in.
                loader.requestAlbums(cache,
                        offset,
                        limit,
                        Math.min(corners[0].getLatBound(), corners[1].getLatBound()),
                        Math.max(corners[0].getLatBound(), corners[1].getLatBound()),
                        Math.min(corners[0].getLonBound(), corners[1].getLonBound()),
                        Math.max(corners[0].getLonBound(), corners[1].getLonBound()),
                        coordinate.getLatRef(),
                        coordinate.getLonRef(),
                        new LoadCallback(offset));
            }
        }
    }

    /**
     * Requests the next page. For example, pageIndex 0 requests offset 90 with limit 90, and
     * becomes 1 once that page has loaded.
     */
    private void loadNextPage() {
        if (!UrlConstantsDevice.isConnected()) {
            if (view != null) {
                view.hideLoadMore();
                if (view.isAttached()) {
                    view.showToast(R.string.msg_error_page_network);
                }
            }
            return;
        }
        // Later pages skip cache reads and the full-screen loading indicator.
        loadData(false, false, (pageIndex + 1) * PAGE_SIZE, PAGE_SIZE);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Must come before any load: it registers for EventBus events and stores imageInfo before
     * refreshData reads it. The view is reset with content, floating header, load-more and empty
     * view all hidden. Then the first page is fetched with cache reads off and the loading
     * indicator shown.
     */
    void attach(DevGetImgRequest.MyResponse.MyImgInfo imageInfo) {
        EventBus.getDefault().register(this);
        this.imageInfo = imageInfo;
        if (view != null) {
            view.initToolbar();
            view.initScrollListener();
            view.initRecycler();
            view.initHeaderView();
            view.setContentVisible(false);
            view.setFloatingVisible(false);
            view.setLoadMoreEnabled(false);
            view.setEmptyViewVisible(false);

            refreshData(false, true);
        }
    }

    /**
     * Drops the view, so callbacks arriving later skip all UI work; EventBus stays registered
     * until release. release unbinds only a non-null view, so it has to run before detach for
     * unbindView to be called.
     */
    void detach(BaseActivity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.setExitSharedElementCallback((SharedElementCallback) null);
        }
        view = null;
    }

    void release() {
        EventBus.getDefault().unregister(this);
        if (view != null) {
            view.unbindView();
        }
    }

    /**
     * Shows the content and the total from loadedCount when the adapter has images, otherwise the
     * empty view. The floating header index comes from the item at mid-width, y 5, whose content
     * description must be a decimal integer or parseInt throws.
     */
    public void onDataLoaded(AlbumsTimeAdapter adapter) {
        if (view != null) {
            if (adapter != null && adapter.getImageCount() != 0) {
                view.setContentVisible(true);
                view.setFloatingVisible(true);
                view.setEmptyViewVisible(false);
                view.setTotalCount(loadedCount);

                final View childView = view.findViewAt(view.getWidth() / 2, 5);
                if (childView != null && !TextUtils.isEmpty(childView.getContentDescription())) {
                    final int headIndex = Integer.parseInt(childView
                            .getContentDescription().toString());
                    view.setHeaderIndex(headIndex);
                }
            } else {
                view.setContentVisible(false);
                view.setFloatingVisible(false);
                view.setEmptyViewVisible(true);
            }
        }
    }

    /**
     * Reloads everything shown so far in one request from offset 0: with pageIndex 2 the limit is
     * 3 * 90 = 270. Offset 0 sends the result down the first-page path, so it replaces the content
     * and leaves pageIndex as it was. Does nothing when disconnected.
     */
    void reload(boolean showLoading) {
        if (!UrlConstantsDevice.isConnected()) {
            return;
        }
        loadData(false, showLoading, 0, (pageIndex + 1) * PAGE_SIZE);
    }

    void onClick(View v) {
        if (view == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_no_net_click_to_refresh:
                if (UrlConstantsDevice.isConnected()) {
                    reload(true);
                } else {
                    // After tryToConnectDevice(), waits one second and checks isConnected() again, then either reloads or
                    // restores the empty view. The task checks the view because detach may happen
                    // during the wait.
                    UrlConstantsDevice.tryToConnectDevice();
                    view.showLoading();
                    view.setEmptyViewVisible(false);
                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.hideLoading();
                                if (UrlConstantsDevice.isConnected()) {
                                    reload(true);
                                } else {
                                    view.setEmptyViewVisible(true);
                                }
                            }
                        }
                    }, 1 * 1000);
                }
                break;

            case R.id.albums_time_scroll_top_image_view:
                view.scrollToTop();
                break;

            case R.id.albums_header_layout:
                // The header index and location come from the item under the floating header. In
                // selection mode the header detail is shown instead of opening an album.
                final View headerView = view.findViewAt(view.getWidth() / 2, 5);
                if (headerView != null
                        && !TextUtils.isEmpty(headerView.getContentDescription())) {
                    if (view.isSelectionMode()) {
                        view.showHeaderDetail(headerView);
                    } else {
                        final int headIndex = Integer.parseInt(headerView
                                .getContentDescription().toString());
                        final TextView locationTextView = (TextView) ButterKnife.findById(
                                headerView, R.id.albums_header_location_text_view);
                        String location = null;
                        // A hidden location text leaves location null, so openAlbum looks it up
                        // from the group's first image.
                        if (locationTextView.getVisibility() == View.VISIBLE) {
                            location = locationTextView.getText().toString();
                        }
                        final List<DevGetImgRequest.MyResponse.MyImgInfo> images = view.getPageAt(headIndex);
                        if (images != null) {
                            openAlbum(v.getContext(), location, images);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs on the main thread under EventBus's onEventMainThread naming rule. A NamePair from
     * GalleryActivity shows its location only while a gallery list is held. An ImageGroups event,
     * posted by LoadCallback for each later page, is flattened into DiskImageFile entries for that
     * list.
     */
    public void onEventMainThread(ApiResponse e) {
        if (view != null) {
            if (e instanceof NamePair) {
                final NamePair msgId2Name = (NamePair) e;
                if (TextUtils.equals(msgId2Name.first, GalleryActivity.class.getName()) &&
                        images != null && !images.isEmpty()) {
                    final String location = msgId2Name.second;
                    if (!TextUtils.isEmpty(location) && view.isAttached()) {
                        view.showLocation(location);
                    }
                }
            } else if (e instanceof ImageGroups) {
                final List<List<DevGetImgRequest.MyResponse.MyImgInfo>> groups = ((ImageGroups) e).groups;
                List<DiskImageFile> imageFiles = new ArrayList<>();
                for (int i = 0, len = groups.size(); i < len; i++) {
                    for (int j = 0, l = groups.get(i).size(); j < l; j++) {
                        // Each file takes the image's path, its time parsed to milliseconds and
                        // its size; rotation is copied separately.
                        DiskImageFile file = new DiskImageFile(groups.get(i).get(j).path, 2,
                                StringUtils.parseDate(groups.get(i).get(j).time).getTime(),
                                groups.get(i).get(j).size, 0);
                        file.setRotation(groups.get(i).get(j).rotation);
                        imageFiles.add(file);
                    }
                }
                // Appends only when a gallery list exists, so pages loaded before any gallery
                // opened are not added.
                if (!imageFiles.isEmpty() && images != null) {
                    images.addAll(imageFiles);
                }
            }
        }
    }

    void onLoadMore() {
        loadNextPage();
    }

    /**
     * Keeps the transition name the gallery returns, so the exit shared-element callback can remap
     * to the image shown last.
     */
    void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            exitTransitionName = data.getStringExtra("exit_transition_name");
        }
    }

    public void openAlbum(final Context context, String location,
                          final List<DevGetImgRequest.MyResponse.MyImgInfo> imageInfos) {
        // An empty list opens nothing. Without a location, the first image's coordinates are
        // reverse-geocoded, and the album opens only if that returns code 0 with a non-empty name.
        if (!imageInfos.isEmpty()) {
            // 自动获取targetLocation
            if (TextUtils.isEmpty(location)) {
                final GpsCoordinate coordinate = GpsCoordinate.fromExif(
                        imageInfos.get(0).gpslat, imageInfos.get(0).gpslon,
                        imageInfos.get(0).gpslatref, imageInfos.get(0).gpslonref);
                BaiduGeocoderRequest.reverseGeocode(coordinate.getLatitude(),
                        coordinate.getLongitude(),
                        new BaiduGeocoderRequest.GeocodeCallback() {
                            @Override
                            public void onResult(int retCode, String error, String target) {
                                if (retCode == 0 && !TextUtils.isEmpty(target)) {
                                    AlbumsActivity.start(context, target, imageInfos.get(0));
                                }
                            }
                        });
            } else {
                AlbumsActivity.start(context, location, imageInfos.get(0));
            }
        }
    }

    /**
     * The top item's content description gives the header index. It stays -1 when no such item is
     * found, which leads to the load-more branch below. The item just under the floating header,
     * read through its integer tag, decides the header's offset.
     */
    void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (view != null) {
            int childAdapterPosition = -1;
            final View topChildView = recyclerView.findChildViewUnder(view.getWidth() / 2, 5);
            if (topChildView != null && !TextUtils.isEmpty(topChildView.getContentDescription())) {
                childAdapterPosition = Integer.parseInt(topChildView.getContentDescription().toString());
                view.setFloatingVisible(true);
                view.setHeaderIndex(childAdapterPosition);
            } else {
                view.setFloatingVisible(false);
            }
            final View childView = recyclerView.findChildViewUnder(
                    view.getWidth() / 2, view.getHeaderHeight() + 1);
            if (childView != null && childView.getTag() != null) {
                // the tag holds the item type of the view below the floating header
                int headerType = (Integer) childView.getTag();
                // Gap between that item's top and the header bottom: header height 40 and item top
                // 25 give -15.
                int scrollOffset = childView.getTop() - view.getHeaderHeight();

                // At index 0 load-more is off, and the floating header shows only while the list
                // is scrolled; at scroll offset 0 it is hidden and reset to offset 0.
                if (childAdapterPosition == 0) {
                    view.setLoadMoreEnabled(false);
                    boolean shouldHide = view.getScrollOffset() != 0;
                    view.setFloatingVisible(shouldHide);
                    if (!shouldHide) {
                        view.scrollToOffset(0);
                    }
                } else {
                    view.setLoadMoreEnabled(true);
                    view.setFloatingVisible(true);
                }

                // For type 2 whose top is still below 0, scrollToOffset gets scrollOffset (-15 in
                // the example above). Once that top reaches 0, and always for type 3, it gets 0.
                if (headerType == 2) {
                    if (childView.getTop() > 0) {
                        view.scrollToOffset(scrollOffset);
                    } else {
                        view.scrollToOffset(0);
                    }
                } else if (headerType == 3) {
                    view.scrollToOffset(0);
                }
            } else {
                // With no tagged item under the header, both the floating header and load-more are
                // turned off.
                view.setFloatingVisible(false);
                view.setLoadMoreEnabled(false);
            }
        }
    }

    /**
     * On return from the gallery, if the image shown last differs from the one opened, the mapping
     * is replaced with the sharedViews entry carrying exitTransitionName. If no entry matches or
     * names is empty, the default mapping stays. exitTransitionName is cleared after every
     * mapping, so a stale name cannot affect the next transition.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void setupSharedElementCallback(BaseActivity activity) {
        activity.setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {

                if (!TextUtils.isEmpty(exitTransitionName) &&
                        !TextUtils.equals(transitionName, exitTransitionName)) {
                    if (sharedViews != null && sharedViews.length > 0) {
                        View foundView = null;
                        for (View v :
                                sharedViews) {
                            if (TextUtils.equals(v.getTransitionName(), exitTransitionName)) {
                                foundView = v;
                                break;
                            }
                        }
                        if (foundView != null && names.size() > 0) {
                            names.clear();
                            sharedElements.clear();
                            names.add(foundView.getTransitionName());
                            sharedElements.put(foundView.getTransitionName(), foundView);
                        }
                    }
                }
                exitTransitionName = null;
            }
        });
    }

    void setSharedViews(View[] views) {
        this.sharedViews = views;
    }

    /**
     * Keeps the list so later pages can be appended through ImageGroups events. On Lollipop and
     * above it records the tapped view's transition name and starts the gallery with a shared
     * element.
     */
    void openGallery(View view, Activity activity, List<DiskImageFile> images, int index) {
        this.images = images;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionName = view.getTransitionName();
            GalleryActivity.startWithSharedElement(activity, view, images, index);
        } else {
            GalleryActivity.start(activity, images, index);
        }
    }

    /**
     * Refresh with cache reads off and no loading indicator.
     */
    void loadFirstPage() {
        refreshData(false, false);
    }

    /**
     * Receives one request's outcome; refresh holds that request's offset, with 0 meaning the
     * first page.
     */
    private class LoadCallback implements AlbumsTimeLoader.LoadListener {

        private int refresh;

        public LoadCallback(int refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onSuccess(int total, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> result) {
            // Both fields are reset before the view check, so a detached view cannot leave
            // loadingData stuck at true.
            errorCode = ErrorCode.SUCCEED.getCode();
            loadingData = false;

            if (view != null) {
                view.stopRefresh();

                if (view.isAttached()) {
                    view.hideLoading();
                }

                if (refresh == 0) {
                    loadedCount = total;
                    view.showFirstPage(total, result);
                } else {
                    // Posts the new groups so onEventMainThread can add them to the gallery list.
                    // pageIndex comes from the offset: offset 180 gives 180 / 90 = 2. loadedCount
                    // changes only for a positive total, since an empty page reports 0.
                    EventBus.getDefault().post(new ImageGroups(result));
                    pageIndex = refresh / PAGE_SIZE;
                    if (total > 0) {
                        loadedCount = total;
                    }
                    view.appendPages(total, result);
                }
            }
        }

        @Override
        public void onFailed(int code, String result) {
            XLLog.d(AppApplication.getInstance().getString(R.string.series_video_get_data_fail, result));
            errorCode = code;
            loadingData = false;
            // On failure, a first page shows as empty (total 0, null list). A later page hides
            // load-more and shows an error, and keeps the count of the pages shown.
            if (refresh == 0) {
                loadedCount = 0;
            }

            if (view != null) {
                view.stopRefresh();

                // Unlike onSuccess, this hides the loading indicator whether or not the view is
                // attached. pageIndex is untouched, so the next load-more retries the same offset.
                view.hideLoading();
                if (refresh == 0) {
                    view.showFirstPage(0, null);
                } else {
                    view.hideLoadMore();
                    if (view.isAttached()) {
                        view.showError(AppApplication.getInstance().getString(
                                R.string.series_video_get_data_fail, result));
                    }
                }
            }
        }
    }

}
