/*
 * Request body holding one URL to resolve, built on BaseJavaBean rather than BaseResponse.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.base.BaseJavaBean;

public class UrlResolveInfo extends BaseJavaBean {
    public String url;

    public UrlResolveInfo(String url) {
        this.url = url;
    }
}
