/*
 * Mosby presenter for the add screen that runs link resolution and collection loading and feeds
 * results back to a CloudAddView. Each request object is made once and reused; its callbacks are
 * replaced on every call. Results reach the view only while it is attached, and detaching cancels
 * both requests. Preset search words are read synchronously from resources, and search terms are
 * cached in the SearchHistory singleton.
 */
package com.welnora.minecloud.ui.cadd.main;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.net.cloudadd.GetCollectionListRequest;
import com.welnora.minecloud.net.cloudadd.UrlResolveRequest;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.net.model.UrlResolveInfo;
import com.welnora.minecloud.ui.cadd.history.SearchHistory;

public class CloudAddPresenter extends MvpBasePresenter<CloudAddView> {

  public static final int SEARCH_WORD_COUNT = 3;
  private SearchHistory cloudAddManager;

  public CloudAddPresenter() {
    cloudAddManager = SearchHistory.getInstance();
  }

  public void cacheTask(TaskKey TaskKey) {
    // Adds the key to the shared SearchHistory instance from the constructor.
    cloudAddManager.addItem(TaskKey);
  }

  public void resolveUrl(final String url, final boolean isUrl, final String taskId) {
    if (resolveRequest == null) {
      resolveRequest = new UrlResolveRequest();
    }

    if (isViewAttached()) {
      // Loading is shown before the post, so the view's button is disabled for the whole request.
      getView().showLoading(isUrl);
    }

    // Listeners are reset on each call, so an earlier pending post reports with the latest call's
    // url, flag and taskId.
    resolveRequest.setSuccessListener(
        new RequestCallbacks.SuccessCallback<UrlResolveEntity>() {
          @Override
          public void onSuccess(UrlResolveEntity result) {
            if (isViewAttached()) {
              getView().onResolveSuccess(url, isUrl, result, taskId);
            }
          }
        }
    );
    resolveRequest.setErrorListener(
        new RequestCallbacks.FailureCallback() {
          @Override
          public void onFailure(Object result, RequestException error) {
            if (isViewAttached()) {
              getView().onResolveError(url, isUrl);
            }
          }
        }
    );
    resolveRequest.postObject(new UrlResolveInfo(url), UrlResolveRequest.TAG);
  }

  private GetCollectionListRequest collectionRequest;

  @Override
  public void detachView(boolean retainInstance) {
    // Cancelling both requests stops callbacks for a view that has gone; the attachment checks in
    // callbacks cover any that still arrive.
    super.detachView(retainInstance);
    if (resolveRequest != null) {
      resolveRequest.cancel();
    }
    if (collectionRequest != null) {
      collectionRequest.cancel();
    }
  }

  private UrlResolveRequest resolveRequest;

  public void loadCollections() {
    if (collectionRequest == null) {
      collectionRequest = new GetCollectionListRequest();
    }
    // Only a success listener is set, so a failed load leaves the view's collections unchanged.
    collectionRequest.setSuccessListener(
        new RequestCallbacks.SuccessCallback<String>() {
          @Override
          public void onSuccess(String response) {
            if (isViewAttached()) {
              getView().showCollections(response);
            }
          }
        }
    ).executeGet(GetCollectionListRequest.TAG);
  }

  /**
   * 读取预置的搜索词
   */
  public void loadSearchWords() {
    // Reads the array from resources each call; nothing happens if no view is attached.
    String[] searchWords = AppApplication.getInstance().getResources()
        .getStringArray(R.array.cadd_search_item);
    if (isViewAttached()) {
      getView().showSearchWords(searchWords);
    }
  }
}
