/*
 * Empty Mosby view interface that ActivityPresenter is typed on.
 */
package com.welnora.minecloud.base;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface BaseView extends MvpView {
}
