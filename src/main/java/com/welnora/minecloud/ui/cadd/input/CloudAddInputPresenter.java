/*
 * Connects CloudAddInputView to the shared SearchHistory singleton and to one reusable
 * UrlResolveRequest. attachView registers a history change listener that reloads the list, and
 * detachView cancels the request and removes that listener. resolveUrl sets fresh success and
 * error callbacks on the request for every call, shows loading, and then posts the URL. The
 * callbacks reach the view only while it is still attached, so results that arrive after detaching
 * are dropped.
 */
package com.welnora.minecloud.ui.cadd.input;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.UrlResolveRequest;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.net.model.UrlResolveInfo;
import com.welnora.minecloud.ui.cadd.history.SearchHistory;
import com.welnora.minecloud.util.StringUtil2;

import java.util.List;

public class CloudAddInputPresenter extends MvpBasePresenter<CloudAddInputView> {

  /**
   * Process-wide history store shared with other screens.
   */
  private SearchHistory manager = com.welnora.minecloud.ui.cadd.history.SearchHistory.getInstance();
  private UrlResolveRequest request;

  /**
   * Set the View for the Presenter
   */
  @Override
  public void attachView(CloudAddInputView view) {
    super.attachView(view);
    manager.setListener(new SearchHistory.ChangeListener() {
      @Override
      public void onChanged() {
        loadHistory();
      }
    });
  }

  public void resolveUrl(final String key, final String url, final boolean search, final String statSource) {
    if (request == null) {
      request = new UrlResolveRequest();
    }
    // The listeners are replaced on every call, each capturing that call's key, url, search flag
    // and statSource.
    request.setSuccessListener(new RequestCallbacks.SuccessCallback<UrlResolveEntity>() {
      @Override
      public void onSuccess(UrlResolveEntity response) {
        if (isViewAttached()) {
          CloudAddInputView view = getView();
          view.onResolveSuccess(key, url, search, response,statSource);
        }
      }
    });

    request.setErrorListener(new RequestCallbacks.FailureCallback<UrlResolveEntity>() {
      @Override
      public void onFailure(UrlResolveEntity response, RequestException e) {
        if (isViewAttached()) {
          CloudAddInputView view = getView();
          view.onResolveFallback(key, url, search);
        }
      }
    });
    if (isViewAttached()) {
      // Loading is shown before posting, which sets the view's searching flag until a callback
      // clears it.
      getView().setLoading(search);
    }
    request.postObject(new UrlResolveInfo(url), UrlResolveRequest.TAG);
  }


  @Override
  public void detachView(boolean retainInstance) {
    super.detachView(retainInstance);
    if (request != null) {
      // Cancels the pending request so no callback fires after detaching.
      request.cancel();
    }

    manager.setListener(null);
  }

  public void saveHistory(TaskKey data) {
    // Reloads only when addItem reports that the item was added.
    if (manager.addItem(data)) {
      loadHistory();
    }
  }

  public void removeHistory(TaskKey data) {
    // Does not reload the view; the adapter has already removed the row itself.
    manager.removeItem(data);
  }

  public void loadHistory() {
    List<TaskKey> history = manager.getItems();
    // An empty history leaves the view untouched, so clearHistory calls hideHistory itself.
    if (!StringUtil2.isEmpty(history)) {
      if (isViewAttached()) {
        getView().showHistory(history);
      }
    }
  }

  public void clearHistory() {
    manager.clear();
    if (isViewAttached()) {
      getView().hideHistory();
    }
  }
}
