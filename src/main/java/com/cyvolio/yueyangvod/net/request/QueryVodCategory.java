/*
 * Paged request for top-level VOD categories: getUrl returns the base host plus the category path
 * with page and page_size, logging it first, and the cookie comes from BaseRequest.
 */
package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QueryVodCategory extends BaseRequest {
    private int mPage, mPageSize;

    public QueryVodCategory(int page, int pageSize) {
        this.mPage = page;
        this.mPageSize = pageSize;
    }

    @Override
    public String getUrl() {
        // Example: page 0 and size 30 give "...?page=0&page_size=30".
        String url = UrlConstants.VOD_BASE_HOST + UrlConstants.VOD_CATEGORY + "?" +
                "page=" + mPage +
                "&page_size=" + mPageSize;

        XLLogVod.d(TAG, "url = " + url);
        return url;
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }
}
