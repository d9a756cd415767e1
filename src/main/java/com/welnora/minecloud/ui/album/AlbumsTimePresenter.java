/*
 * Drives a paged, date-grouped album screen of images from a connected device, passing results
 * from AlbumsTimeModel to an AlbumsTimeView and handling scrolling, clicks and gallery
 * transitions. bindImgInfo registers the presenter on the EventBus, resets the view and loads the
 * first page. Later pages come through loadNextPage or retry, and a reload comes through
 * refreshData. All loads go through requestData, which allows one request at a time. Each request
 * gets a DataCallback keyed by its start offset: offset 0 replaces the shown data, and any other
 * offset appends to it. clearTransition drops the view, so callbacks that arrive later leave the
 * UI untouched.
 */
package com.welnora.minecloud.ui.album;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.SharedElementCallback;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseEvent;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.ProtocolResultCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.manager.event.ActivityResultEvent;
import com.welnora.minecloud.manager.event.ImageListEvent;
import com.welnora.minecloud.net.others.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.album.adapter.AlbumsTimeAdapter;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AlbumsTimePresenter {

    /**
     * Number of images asked for per page; it also converts between page numbers and offsets in
     * both directions.
     */
    private static final int PAGE_SIZE = 90;
    @Nullable
    private AlbumsTimeView mView;
    @NonNull
    private final AlbumsTimeModel mModel;
    /**
     * Index of the last page that loaded. It is reset to 0 on a full refresh and set from a page's
     * start offset when that page succeeds.
     */
    private int mPage = 0;
    /**
     * Set before a model request and cleared in both callback paths; while set, requestData
     * ignores new requests.
     */
    private boolean mLoading;
    /**
     * Total reported by the model, later passed to the view as its item count.
     */
    private int mTotalCount;
    private int mErrorCode;
    /**
     * mTransitionName is the transition name of the view that opened the gallery;
     * mExitTransitionName is the name reported back when the gallery closes.
     */
    private String mTransitionName, mExitTransitionName;
    /**
     * List handed to the gallery; ImageListEvent pages are appended to this same list.
     */
    private List<DiskImageFile> mFiles;
    /**
     * When set, every request is limited to a latitude/longitude range built from this image's GPS
     * fields.
     */
    private DevGetImgRequest.MyResponse.MyImgInfo mImgInfo;
    /**
     * Candidate views searched when remapping the shared element on return from the gallery.
     */
    private View[] mSharedViews;

    AlbumsTimePresenter(@NonNull AlbumsTimeView view) {
        mView = view;
        mModel = new AlbumsTimeModel();
    }

    /**
     * Shows the offline state when disconnected; otherwise restarts paging from page 0 with one
     * page-sized request.
     */
    private void refreshData(boolean showRefreshing, boolean showMask) {
        if (!UrlConstantsDevice.isConnected()) {
            if (mView != null) {
                mView.hideLoading();
                mView.setEditVisible(false);
                mView.setDateHeaderVisible(false);
                mView.setScrollTopVisible(false);
                mView.setNoNetworkVisible(true);
            }
        } else {
            mPage = 0;
            requestData(showRefreshing, showMask, 0, PAGE_SIZE);
        }
    }

    /**
     * The refresh indicator is handled before the mLoading check, so it still appears when the
     * request itself is dropped.
     */
    private void requestData(boolean showRefreshing, boolean showLoading, int start, int acquire) {
        if (showLoading && mView != null && mView.isActive()) {
            mView.showRefreshing();
        }

        XLLog.d("loadData, mIsLoadingData:" + mLoading);
        if (!mLoading) {
            mLoading = true;
            // Without a bound image, the plain page query is used; with one, the query adds a
            // bounding box and span.
            if (mImgInfo == null) {
                mModel.loadPage(showRefreshing, start, acquire, new DataCallback(start));
            } else {
                GpsRange range = GpsRange.of(mImgInfo.gpslat, mImgInfo.gpslon, mImgInfo.gpslatref, mImgInfo.gpslonref);
                // Min and max are taken from both corners, so the box comes out the same whatever
                // order getBounds returns them in.
                GpsRange[] bounds = range.getBounds();
                mModel.loadPage(showRefreshing, start, acquire, Math.min(bounds[0].getLatitude(), bounds[1].getLatitude()),
                        Math.max(bounds[0].getLatitude(), bounds[1].getLatitude()),
                        Math.min(bounds[0].getLongitude(), bounds[1].getLongitude()),
                        Math.max(bounds[0].getLongitude(), bounds[1].getLongitude()),
                        range.getLatitudeSpan(), range.getLongitudeSpan(), new DataCallback(start));
            }
        }
    }

    /**
     * Reports a load-more error instead of requesting when disconnected; the error text is shown
     * only while the view is active.
     */
    private void loadNextPage() {
        if (!UrlConstantsDevice.isConnected()) {
            if (mView != null) {
                mView.showLoadMoreError();
                if (mView.isActive()) {
                    mView.showErrorText(R.string.msg_error_page_network);
                }
            }
        } else {
            // The next page n asks for offset n × 90, for example 180 for page 2. The page
            // counter moves only once that page has loaded.
            requestData(false, false, (mPage + 1) * PAGE_SIZE, PAGE_SIZE);
        }
    }

    /**
     * Unregisters from the EventBus and releases the view; this pairs with the register call in
     * bindImgInfo.
     */
    void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mView != null) {
            mView.release();
        }
    }

    /**
     * Keeps the transition name the gallery returns, for use by the exit callback set in
     * setupTransition.
     */
    void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mExitTransitionName = data.getStringExtra("exit_transition_name");
            }
        }
    }

    /**
     * Opens the album for a group, using its first image. An empty list does nothing. With no
     * location text, the group's first image coordinates are reverse-geocoded. The activity starts
     * only on status 0 with a non-empty address, so on a failed lookup nothing opens.
     */
    public void openAlbums(final Context context, String location, final List<DevGetImgRequest.MyResponse.MyImgInfo> mImgInfos) {
        if (!mImgInfos.isEmpty()) {
            if (TextUtils.isEmpty(location)) {
                GpsRange gpsRange = GpsRange.of(mImgInfos.get(0).gpslat, mImgInfos.get(0).gpslon, mImgInfos.get(0).gpslatref, mImgInfos.get(0).gpslonref);
                BaiduGeocoderRequest.reverseGeocode(gpsRange.getCenterLatitude(), gpsRange.getCenterLongitude(), new BaiduGeocoderRequest.GeocodeListener() {
                    @Override
                    public void onGeocoded(int status, String msg, String address) {
                        if (status == 0 && !TextUtils.isEmpty(address)) {
                            AlbumsActivity.startWithInfo(context, address, mImgInfos.get(0));
                        }
                    }
                });
            } else {
                AlbumsActivity.startWithInfo(context, location, mImgInfos.get(0));
            }
        }
    }

    /**
     * Probes two points at mid-screen width. The first, 5 pixels from the top, reads the group
     * position from the content description. The second, one pixel below the pinned header, reads
     * the row type from the tag.
     */
    void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (mView != null) {
            int pos, type, top;
            View child, nextChild;
            if ((child = recyclerView.findChildViewUnder(mView.getScreenWidth() / 2, 5)) != null
                    && !TextUtils.isEmpty(child.getContentDescription())) {
                pos = Integer.parseInt(child.getContentDescription().toString());
                mView.setDateHeaderVisible(true);
                mView.updateDateText(pos);
            } else {
                pos = -1;
                mView.setDateHeaderVisible(false);
            }
            if ((nextChild = recyclerView.findChildViewUnder(mView.getScreenWidth() / 2, mView.getHeaderHeight() + 1)) != null
                    && nextChild.getTag() != null) {
                type = (int) nextChild.getTag();
                // Negative while the next row overlaps the pinned header. For example, with a
                // header height of 48 and a row top of 30, top is -18, which pushes the pinned
                // header up.
                top = nextChild.getTop() - mView.getHeaderHeight();
                // In the first group, the scroll-top button is hidden. The pinned header stays
                // visible only while the previous offset is non-zero, because the offset is read
                // here before the row-type branch updates it.
                if (pos == 0) {
                    mView.setScrollTopVisible(false);
                    boolean visible = mView.getScrollOffset() != 0;
                    mView.setDateHeaderVisible(visible);
                    if (!visible) {
                        mView.setScrollOffset(0);
                    }
                } else {
                    mView.setScrollTopVisible(true);
                    mView.setDateHeaderVisible(true);
                }
                // tag 2: date header row, tag 3: image row
                if (type == 2) {
                    // A date row below the top edge slides the pinned header by top; once it
                    // reaches or passes the edge, the offset snaps back to 0.
                    if (nextChild.getTop() > 0) {
                        mView.setScrollOffset(top);
                    } else {
                        mView.setScrollOffset(0);
                    }
                } else if (type == 3) {
                    mView.setScrollOffset(0);
                }
            } else {
                mView.setDateHeaderVisible(false);
                mView.setScrollTopVisible(false);
            }
        }
    }

    /**
     * Every branch needs a view; after clearTransition, clicks are ignored.
     */
    void onClick(View v) {
        if (mView != null) {
            switch (v.getId()) {
                case R.id.tv_no_net_click_to_refresh:
                    if (!UrlConstantsDevice.isConnected()) {
                        // After a reconnect attempt, the result is checked one second later on the
                        // app handler. The runnable checks mView again because the view may have
                        // been dropped in the meantime.
                        UrlConstantsDevice.reconnect();
                        mView.showRefreshing();
                        mView.setNoNetworkVisible(false);
                        AppApplication.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mView != null) {
                                    mView.hideRefreshing();
                                    if (UrlConstantsDevice.isConnected()) {
                                        refreshData(true);
                                    } else {
                                        mView.setNoNetworkVisible(true);
                                    }
                                }
                            }
                        }, 1000);
                    } else {
                        refreshData(true);
                    }
                    break;
                case R.id.albums_time_scroll_top_image_view:
                    mView.scrollToTop();
                    break;
                // The header view at the top of the list stands for the group currently pinned.
                case R.id.albums_header_layout:
                    View header = mView.findHeaderView(mView.getScreenWidth() / 2, 5);
                    if (header != null && !TextUtils.isEmpty(header.getContentDescription())) {
                        // In multi-select mode, tapping the header selects its group instead of
                        // opening it.
                        if (mView.isMultiSelecting()) {
                            mView.selectHeader(header);
                            break;
                        }
                        int position = Integer.parseInt(header.getContentDescription().toString());
                        TextView location = (TextView) ButterKnife.findById(header, R.id.albums_header_location_text_view);
                        String place = null;
                        // Location text is used only when shown; otherwise place stays null and
                        // openAlbums falls back to reverse geocoding.
                        if (location.getVisibility() == View.VISIBLE) {
                            place = location.getText().toString();
                        }
                        List<DevGetImgRequest.MyResponse.MyImgInfo> mImgInfos = mView.getImagesOfGroup(position);
                        if (mImgInfos != null) {
                            openAlbums(v.getContext(), place, mImgInfos);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the file list so later pages can be appended to it. On Lollipop and later it also
     * records the tapped view's transition name for the exit mapping.
     */
    void openGallery(View v, Activity activity, List<DiskImageFile> diskFiles, int position) {
        mFiles = diskFiles;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTransitionName = v.getTransitionName();
            GalleryActivity.startWithTransition(activity, v, diskFiles, position);
        } else {
            GalleryActivity.startGallery(activity, diskFiles, position);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void setupTransition(BaseActivity activity) {
        // Runs when the activity maps shared elements, including on return from the gallery.
        activity.setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // When the gallery returned on a different image, map the shared element to that image's view
                if (!TextUtils.isEmpty(mExitTransitionName) && !TextUtils.equals(mTransitionName, mExitTransitionName)) {
                    View sharedView = null;
                    if (mSharedViews != null && mSharedViews.length > 0) {
                        for (View view : mSharedViews) {
                            if (TextUtils.equals(view.getTransitionName(), mExitTransitionName)) {
                                sharedView = view;
                                break;
                            }
                        }

                        // The default mapping is replaced only when a matching view was found and
                        // there was something to map.
                        if (sharedView != null && names.size() > 0) {
                            names.clear();
                            sharedElements.clear();
                            names.add(sharedView.getTransitionName());
                            sharedElements.put(sharedView.getTransitionName(), sharedView);
                        }
                    }
                }
                // Cleared after every mapping, so a later exit without a new result keeps the
                // default element.
                mExitTransitionName = null;
            }
        });
    }

    /**
     * Registers for EventBus events, clears all view state from any earlier binding, and then
     * starts a full load with the loading indicator.
     */
    void bindImgInfo(DevGetImgRequest.MyResponse.MyImgInfo imgInfo) {
        EventBus.getDefault().register(this);
        mImgInfo = imgInfo;
        if (mView != null) {
            mView.clearItems();
            mView.resetScrollState();
            mView.resetSelection();
            mView.resetHeaderState();
            mView.setEditVisible(false);
            mView.setDateHeaderVisible(false);
            mView.setScrollTopVisible(false);
            mView.setNoNetworkVisible(false);
            refreshData(false, true);
        }
    }

    /**
     * With data, enables the editing and header controls, sets the item count from mTotalCount and
     * refreshes the date text from the header at the top. With no data, the no-network view is
     * shown instead.
     */
    public void onAdapterUpdated(AlbumsTimeAdapter adapter) {
        if (mView != null) {
            if (adapter != null && adapter.getDataCount() != 0) {
                mView.setEditVisible(true);
                mView.setDateHeaderVisible(true);
                mView.setNoNetworkVisible(false);
                mView.setItemCount(mTotalCount);
                View header = mView.findHeaderView(mView.getScreenWidth() / 2, 5);
                if (header != null && !TextUtils.isEmpty(header.getContentDescription())) {
                    int position = Integer.parseInt(header.getContentDescription().toString());
                    mView.updateDateText(position);
                }
            } else {
                mView.setEditVisible(false);
                mView.setDateHeaderVisible(false);
                mView.setNoNetworkVisible(true);
            }
        }
    }

    /**
     * Reloads every page loaded so far in one request from offset 0. For example, with mPage 2 it
     * asks for 270 items. The silence flag is passed on as requestData's showLoading argument.
     */
    void refreshData(boolean silence) {
        if (UrlConstantsDevice.isConnected()) {
            requestData(false, silence, 0, (mPage + 1) * PAGE_SIZE);
        }
    }

    void setSharedViews(View[] mSharedViews) {
        this.mSharedViews = mSharedViews;
    }

    void startLoading() {
        refreshData(false, false);
    }

    /**
     * Removes the exit callback and drops the view; from then on, every path that checks mView
     * skips its UI work.
     */
    void clearTransition(BaseActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setExitSharedElementCallback((SharedElementCallback) null);
        }
        mView = null;
    }

    void retry() {
        loadNextPage();
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Handles the EventBus events this presenter receives after bindImgInfo.
     */
    public void onEventMainThread(BaseEvent event) {
        if (mView != null) {
            if (event instanceof ActivityResultEvent) {
                ActivityResultEvent result = (ActivityResultEvent) event;
                if (TextUtils.equals(result.source, GalleryActivity.class.getName())) {
                    //说明返回，刷新数据
                    if (mFiles != null && !mFiles.isEmpty()) {
                        String name = result.data;
                        if (!TextUtils.isEmpty(name)) {
                            // The view is told to update only when gallery files were passed, a
                            // name came back and the view is active.
                            if (mView.isActive()) {
                                mView.updateAfterEdit(name);
                            }
                        }
                    }
                }
            } else if (event instanceof ImageListEvent) {
                // Flattens the groups in order into DiskImageFile entries, using each image's
                // path, parsed time in milliseconds, size and rotation.
                ImageListEvent imgEvent = (ImageListEvent) event;
                List<List<DevGetImgRequest.MyResponse.MyImgInfo>> imgInfos = imgEvent.groups;
                List<DiskImageFile> diskFiles = new ArrayList<>();
                for (int i = 0; i < imgInfos.size(); i++) {
                    for (int j = 0; j < imgInfos.get(i).size(); j++) {
                        DiskImageFile diskImageFile =
                                new DiskImageFile(imgInfos.get(i).get(j).path,
                                        2,
                                        StringUtil.parseDate(imgInfos.get(i).get(j).time).getTime(),
                                        imgInfos.get(i).get(j).size, 0);
                        diskImageFile.setRotation(imgInfos.get(i).get(j).rotation);
                        diskFiles.add(diskImageFile);
                    }
                }

                // Appends only while a gallery list is held, so pages loaded before any gallery
                // opened are not collected here.
                if (!diskFiles.isEmpty() && mFiles != null) {
                    mFiles.addAll(diskFiles);
                }
            }
        }
    }

    /**
     * Receives one model result. mMode is the request's start offset: 0 means a first page or full
     * reload, and any other value means a later page.
     */
    private class DataCallback implements AlbumsTimeModel.DataListener {
        private int mMode;

        public DataCallback(int mode) {
            mMode = mode;
        }

        @Override
        public void onFailure(int errorCode, String httpError) {
            XLLog.d("获取数据失败：" + httpError);
            mErrorCode = errorCode;
            mLoading = false;
            // The total is reset only when the first page fails.
            if (mMode == 0) {
                mTotalCount = 0;
            }
            if (mView != null) {
                mView.hideLoading();
                mView.hideRefreshing();
                if (mMode == 0) {
                    // A failed first load shows an empty result; a failed later page shows the
                    // load-more error and, if active, a toast.
                    mView.showData(0, null);
                } else {
                    mView.showLoadMoreError();
                    if (mView.isActive()) {
                        mView.showErrorToast("获取数据失败：" + httpError);
                    }
                }
            }
        }

        @Override
        public void onSuccess(int totalCount, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> groups) {
            mErrorCode = ProtocolResultCode.SUCCEED.getCode();
            mLoading = false;
            if (mView != null) {
                mView.hideLoading();
                if (mView.isActive()) {
                    mView.hideRefreshing();
                }
                if (mMode == 0) {
                    // Offset 0 replaces the whole list and total.
                    mTotalCount = totalCount;
                    mView.showData(totalCount, groups);
                } else {
                    // Posts the page so onEventMainThread can add it to the gallery's file list.
                    EventBus.getDefault().post(new ImageListEvent(groups));
                    // Turns the offset back into a page index. For example, offset 180 gives page
                    // 2, so the next loadNextPage asks for offset 270.
                    mPage = mMode / PAGE_SIZE;
                    // A later page reporting 0 does not clear the known total.
                    if (totalCount > 0) {
                        mTotalCount = totalCount;
                    }
                    mView.appendData(totalCount, groups);
                }
            }
        }
    }
}
