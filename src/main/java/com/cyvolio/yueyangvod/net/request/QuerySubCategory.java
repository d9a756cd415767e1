/*
 * Paged request for the sub-categories under a parent category: getUrl joins the base host and
 * sub-category path with father_category_id, page and page_size, logs the result and returns it,
 * while the cookie comes from BaseRequest.
 */
package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QuerySubCategory extends BaseRequest {
    private String mFatherCategoryId;
    private int mPage, mPageSize;

    public QuerySubCategory(String fatherCategoryId, int page, int pageSize) {
        this.mFatherCategoryId = fatherCategoryId;
        this.mPage = page;
        this.mPageSize = pageSize;
    }

    @Override
    public String getUrl() {
        // Example: parent "5", page 1 and size 10 end in
        // "?father_category_id=5&page=1&page_size=10"; a null parent id is written as the text
        // "null".
        String url = UrlConstants.VOD_BASE_HOST + UrlConstants.SUB_CATEGORY + "?" +
                "father_category_id=" + mFatherCategoryId +
                "&page=" + mPage +
                "&page_size=" + mPageSize;

        XLLogVod.d(TAG, "url = " + url);
        return url;
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }
}
