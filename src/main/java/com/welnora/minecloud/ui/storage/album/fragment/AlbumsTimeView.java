/*
 * Declares the screen operations AlbumsTimePresenter drives: building the toolbar, list, header
 * and scroll listener, and showing a first or appended set of image groups. It also toggles
 * content, empty view, floating header and load-more, gives loading and error feedback, and
 * answers position queries for the floating header.
 */
package com.welnora.minecloud.ui.storage.album.fragment;

import android.view.View;

import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;

import java.util.List;

public interface AlbumsTimeView {
    
    void initScrollListener();

    void initRecycler();

    void initToolbar();

    void initHeaderView();

    void showFirstPage(int total, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> result);

    void setHeaderIndex(int headIndex);

    void appendPages(int total, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> result);

    void showLocation(String location);

    void scrollToTop();

    int getWidth();

    void setFloatingVisible(boolean visible);

    void setEmptyViewVisible(boolean visible);

    void setContentVisible(boolean visible);

    /**
     * The presenter parses the returned view's content description as an integer header index.
     */
    View findViewAt(float x, float y);

    int getHeaderHeight();

    int getScrollOffset();

    void scrollToOffset(int pos);

    void showHeaderDetail(View view);

    List<DevGetImgRequest.MyResponse.MyImgInfo> getPageAt(int index);

    boolean isSelectionMode();

    void showLoading();

    void hideLoading();

    void stopRefresh();

    boolean isScrolling();

    void hideLoadMore();

    boolean isAttached();

    void showToast(int stringResId);

    void showError(String errMsg);

    void setLoadMoreEnabled(boolean enabled);
    
    void setTotalCount(int totalCount);

    void unbindView();
    
}
