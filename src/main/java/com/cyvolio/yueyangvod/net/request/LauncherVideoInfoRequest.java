/*
 * Request for paged launcher video info, whose URL is the VOD base host plus the launcher path
 * with page and page_size appended as query parameters; the cookie comes unchanged from
 * BaseRequest.
 */
package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;

public class LauncherVideoInfoRequest extends BaseRequest {
    private final static String TAG = LauncherVideoInfoRequest.class.getSimpleName();

    private long page;
    private int page_size;

    public LauncherVideoInfoRequest(long page, int page_size) {
        this.page = page;
        this.page_size = page_size;
    }


    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(UrlConstants.VOD_BASE_HOST + UrlConstants.LAUNCHER_VIDEO);
        // Example: page 2 and page_size 20 end the URL with "?page=2&page_size=20".
        url.append("?page=").append(page).append("&page_size=").append(page_size);
        return url.toString();
    }

    @Override
    public String getCookie() {
        return super.getCookie();
    }
}
