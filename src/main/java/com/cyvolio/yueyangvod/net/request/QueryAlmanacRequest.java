/*
 * Request with no parameters whose URL is the VOD base host plus the almanac path; it logs the URL
 * and otherwise keeps BaseRequest's defaults.
 */
package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QueryAlmanacRequest extends BaseRequest {

    @Override
    public String getUrl() {
        String url = UrlConstants.VOD_BASE_HOST + UrlConstants.ALMANAC;

        XLLogVod.d(TAG, "url = " + url);
        return url;
    }
}
