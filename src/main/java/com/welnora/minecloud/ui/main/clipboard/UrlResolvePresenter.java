/*
 * Resolves a link for UrlResolveView through one reused UrlResolveRequest. handleUrl checks the
 * link, then either calls resolveUrl or tells the view it is invalid. resolveUrl signals the
 * start, installs fresh success and failure listeners bound to this url, and posts the request.
 * Callbacks reach the view only while it is attached, and detachView cancels the request.
 */
package com.welnora.minecloud.ui.main.clipboard;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.UrlResolveRequest;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.net.model.UrlResolveInfo;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtils;

public class UrlResolvePresenter extends MvpBasePresenter<UrlResolveView> {

    /**
     * Created on the first resolve and reused for later ones, so detachView cancels whichever post
     * was last.
     */
    private UrlResolveRequest request;

    public void handleUrl(String url){
        if (StringUtils.isValidUrl(url)) {
            resolveUrl(url, false);
        } else if (isViewAttached()){
            getView().onInvalidUrl();
        }
    }

    public void resolveUrl(final String url, final boolean isFromToolBar){
        if (request == null) {
            request = new UrlResolveRequest();
        }

        if (isViewAttached()) {
            getView().onResolveStart();
            XLLog.logDebug("empty","loading");
        }

        // Listeners are replaced on each call, so the url and isFromToolBar reported back are
        // those of the latest call.
        request.setSuccessListener(new RequestCallbacks.SuccessCallback<UrlResolveEntity>() {
            @Override
            public void onSuccess(UrlResolveEntity entity) {
                if (isViewAttached()) {
                    getView().onUrlResolved(url, isFromToolBar, entity);
                    XLLog.logDebug("empty","finish");
                }
            }
        });

        request.setErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object result, RequestException exception) {
                if (isViewAttached()){
                    getView().onResolveFailed(url, isFromToolBar);
                    XLLog.logDebug("empty","fail");
                }
            }
        });
        request.postObject(new UrlResolveInfo(url), UrlResolveRequest.TAG);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (request != null) {
            request.cancel();
        }
    }

}
