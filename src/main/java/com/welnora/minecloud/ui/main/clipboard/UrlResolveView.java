/*
 * Callbacks a link-resolving screen receives: start, success with entity, failure, or invalid
 * link.
 */
package com.welnora.minecloud.ui.main.clipboard;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.model.UrlResolveEntity;

public interface UrlResolveView extends MvpView {
    void onUrlResolved(String url, boolean isFromToolBar, UrlResolveEntity entity);
    void onResolveFailed(String url, boolean isFromToolBar);
    void onResolveStart();
    void onInvalidUrl();
}
