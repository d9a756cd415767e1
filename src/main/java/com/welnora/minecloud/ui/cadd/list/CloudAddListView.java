/*
 * Mosby view contract for the list screen, adding nothing to MvpView.
 */
package com.welnora.minecloud.ui.cadd.list;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface CloudAddListView extends MvpView {
}
