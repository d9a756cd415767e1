package com.cyvolio.yueyangvod.net.request;

import com.cyvolio.yueyangvod.net.base.BaseRequest;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class QueryAlmanacRequest extends BaseRequest {

    @Override
    public String getUrl() {
        // Fixed endpoint, with no query parameters or paging.
        String url = "http://api.tvbox.example/tvbox/v1/almanac";

        XLLogVod.d(TAG, "url = " + url);
        return url;
    }
}
