/*
 * Paged request for the videos of one category, optionally narrowed to a user and a video. The
 * category id is part of the path, page and page_size are always sent, and user_id and video_id
 * are appended only when non-empty.
 */
package com.cyvolio.yueyangvod.net.request;

import android.text.TextUtils;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QueryUserVideo extends BaseRequest {
    private String mCategoryId, mUserId, mVideoId;
    private int mPage, mPageSize;

    public QueryUserVideo(String categoryId, String userId, String videoId, int page, int pageSize) {
        this.mCategoryId = categoryId;
        this.mUserId = userId;
        this.mVideoId = videoId;
        this.mPage = page;
        this.mPageSize = pageSize;
    }
    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        // The category id is appended directly after the path, with no separator added here.
        url.append(UrlConstants.VOD_BASE_HOST + UrlConstants.VOD_USER_CATEGORY + mCategoryId);
        url.append("?page=").append(mPage).append("&page_size=").append(mPageSize);
        // Example: user "u1" and an empty video id, with page 1 and size 20, give
        // "...?page=1&page_size=20&user_id=u1".
        if(!TextUtils.isEmpty(mUserId)) {
            url.append("&user_id=").append(mUserId);
        }
        if(!TextUtils.isEmpty(mVideoId)) {
            url.append("&video_id=").append(mVideoId);
        }
        XLLogVod.d(TAG, "url = " + url.toString());
        return url.toString();
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }
}
