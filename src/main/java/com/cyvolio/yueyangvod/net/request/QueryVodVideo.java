/*
 * Paged request for the videos in one category. The category id is appended directly to the video
 * path, page and page_size are query parameters, and cookie handling is BaseRequest's.
 */
package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QueryVodVideo extends BaseRequest {
    private String mCategoryId;
    private int mPage, mPageSize;
    public QueryVodVideo(String categoryId, int page, int pageSize) {
        mCategoryId = categoryId;
        mPage = page;
        mPageSize = pageSize;
    }

    @Override
    public String getUrl() {
        // Example: id "12", page 1 and size 8 give VOD_VIDEO followed by "12?page=1&page_size=8".
        String url = UrlConstants.VOD_BASE_HOST + UrlConstants.VOD_VIDEO +
                mCategoryId +
                "?page=" + mPage +
                "&page_size=" + mPageSize;
        XLLogVod.d(TAG, "url = " + url);
        return url;
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }
}
