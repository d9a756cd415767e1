/*
 * Callbacks through which CloudAddSearchPresenter reports URL resolving and collection add or
 * delete results to its view.
 */
package com.welnora.minecloud.ui.cadd.search;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.model.UrlResolveEntity;

public interface SearchView extends MvpView {

    void onUrlResolved(UrlResolveEntity entity);

    void onUrlResolveFailed(String url);

    void onCollectionDeleted();

    void onCollectionDeleteFailed();

    void onCollectionAdded();

    void onCollectionAddFailed();

}
