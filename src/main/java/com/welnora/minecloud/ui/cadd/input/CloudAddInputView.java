/*
 * Screen callbacks the presenter drives: the URL resolve results, showing and hiding history, and
 * the loading state set before a request is posted.
 */
package com.welnora.minecloud.ui.cadd.input;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.net.model.UrlResolveEntity;

import java.util.List;

public interface CloudAddInputView extends MvpView {

   void onResolveFallback(String key, String url, boolean search);

   /**
    * taskId is the statSource that was passed to resolveUrl.
    */
   void onResolveSuccess(String key, String url, boolean search, UrlResolveEntity urlResolveEntity,String taskId);

   void showHistory(List<TaskKey> history);

   void hideHistory();

   void setLoading(boolean search);

}
