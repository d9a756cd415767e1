/*
 * Keeps an in-memory copy of the user's collected links, which is read from a user-scoped
 * preference when the view attaches and cleared when it detaches; isCollected answers from this
 * copy. deleteCollection and addCollection post requests and change the copy only when the server
 * call succeeds, and resolveUrl posts a URL to be resolved. Each request object is created on
 * first use and then reused, and results reach the view only while it is attached.
 */
package com.welnora.minecloud.ui.cadd.search;

import android.support.annotation.VisibleForTesting;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.AddCollectionItemRequest;
import com.welnora.minecloud.net.cloudadd.DeleteCollectionItemRequest;
import com.welnora.minecloud.net.cloudadd.UrlResolveRequest;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.model.CollectionInfo;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.net.model.UrlResolveInfo;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.PreferenceUtils;
import com.welnora.minecloud.ui.cadd.history.SearchHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAddSearchPresenter extends MvpBasePresenter<SearchView> {

    private static final String TAG = CloudAddSearchPresenter.class.getSimpleName();
    private UrlResolveRequest resolveRequest;
    /**
     * Fills both caches from the stored collection list; a link stored twice appears twice in the
     * list, while the map keeps the last item for it.
     */
    @Override
    public void attachView(SearchView view) {
        super.attachView(view);
        List<CollectionItem> list = CollectionInfo.getResult(PreferenceUtils.getUserScopedString("com.welnora.minecloud",
                "GetCollectionListRequestModel", null, true)).links;
        for(CollectionItem item:list){
            XLLog.d(TAG, "link address = "+item.link+", link name = "+item.name);
            collectedLinks.add(item.link);
            collectedItems.put(item.link, item);
        }
    }

    /**
     * Hands the page title and the history key to the SearchHistory singleton, in that order.
     */
    public void addRecord(String name, String searchKey) {
        SearchHistory.getInstance().setNameForLink(name, searchKey);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        collectedLinks.clear();
        collectedItems.clear();
        if(deleteRequest != null){
            deleteRequest.cancel();
        }
        if(resolveRequest != null){
            resolveRequest.cancel();
        }
    }

    /**
     * The list answers isCollected by exact string match, and the map looks up the item to delete
     * by its link.
     */
    @VisibleForTesting
    public List<String> collectedLinks = new ArrayList<>();
    @VisibleForTesting
    public Map<String, CollectionItem> collectedItems = new HashMap<>();
    private AddCollectionItemRequest addRequest;

    /**
     * A plain equals match, so two URLs that differ only by a trailing slash count as different; a
     * null link returns false unless null was stored.
     */
    public boolean isCollected(String link){
        return collectedLinks.contains(link);
    }

    private DeleteCollectionItemRequest deleteRequest;
    /**
     * A link missing from collectedItems is ignored, and the view gets no callback. The request
     * object is reused, and each call replaces its listeners.
     */
    public void deleteCollection(String link) {
        final CollectionItem item = collectedItems.get(link);
        if(item != null){
            if(deleteRequest == null){
                deleteRequest = new DeleteCollectionItemRequest();
            }
            deleteRequest.setSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // List.remove takes out only the first occurrence of the link.
                    collectedLinks.remove(item.link);
                    collectedItems.remove(item.link);
                    if (isViewAttached()) {
                        getView().onCollectionDeleted();
                    }
                }
            });

            deleteRequest.setErrorListener(new RequestCallbacks.FailureCallback() {
                @Override
                public void onFailure(Object request, RequestException error) {
                    if (isViewAttached()) {
                        getView().onCollectionDeleteFailed();
                    }
                }

            });
            deleteRequest.postObject(item, DeleteCollectionItemRequest.TAG);
        }

    }


    public void addCollection(final CollectionItem item){
        if(addRequest == null){
            addRequest = new AddCollectionItemRequest();
        }
        addRequest.setSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // The view is told before the caches change, so isCollected still returns false
                // for this link inside onCollectionAdded; the caches are updated even if the view
                // has detached.
                if (isViewAttached()) {
                    getView().onCollectionAdded();
                }
                collectedLinks.add(item.link);
                collectedItems.put(item.link, item);
            }
        });

        addRequest.setErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object request, RequestException error) {
                if (isViewAttached()) {
                    getView().onCollectionAddFailed();
                }
            }
        });

        addRequest.postObject(item, AddCollectionItemRequest.TAG);
    }

    public void resolveUrl(final String url){
        if(resolveRequest == null){
            resolveRequest = new UrlResolveRequest();
        }
        resolveRequest.setSuccessListener(new RequestCallbacks.SuccessCallback<UrlResolveEntity>() {
            @Override
            public void onSuccess(UrlResolveEntity entity) {
                if (isViewAttached()) {
                    getView().onUrlResolved(entity);
                }
            }
        });

        resolveRequest.setErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object request, RequestException error) {
                if (isViewAttached()) {
                    // The view receives the requested URL, not the error's message.
                    getView().onUrlResolveFailed(url);
                }
            }
        });
        // The raw URL is wrapped in UrlResolveInfo to form the request body.
        UrlResolveInfo info = new UrlResolveInfo(url);
        resolveRequest.postObject(info, UrlResolveRequest.TAG);
    }
}
