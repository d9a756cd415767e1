/*
 * Mosby view contract the add presenter calls back through: loading state, preset search words,
 * collection JSON and the outcome of resolving an input.
 */
package com.welnora.minecloud.ui.cadd.main;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.model.UrlResolveEntity;

public interface CloudAddView extends MvpView {

  /**
   * resolve成功回调
   */
  void onResolveSuccess(String resolveUrl, boolean isUrl, UrlResolveEntity urlResolveEntity,
      String taskId);

  /**
   * 显示等待
   */
  void showLoading(boolean isUrl);

  /**
   * 显示搜索词
   *
   * @param searchWords 搜索词
   */
  void showSearchWords(String... searchWords);

  /**
   * Receives the raw collection JSON; parsing happens in the view.
   */
  void showCollections(String response);

  /**
   * resolve失败回调
   */
  void onResolveError(String resolveUrl, boolean isUrl);
}
