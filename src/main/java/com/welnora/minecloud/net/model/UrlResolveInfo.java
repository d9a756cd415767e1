package com.welnora.minecloud.net.model;

import com.welnora.minecloud.base.BaseInfo;

public class UrlResolveInfo extends BaseInfo {
    public String url;

    public UrlResolveInfo(String url) {
        this.url = url;
    }
}
