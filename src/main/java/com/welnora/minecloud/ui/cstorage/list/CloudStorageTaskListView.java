/*
 * View contract with no methods beyond Mosby's MvpView.
 */
package com.welnora.minecloud.ui.cstorage.list;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface CloudStorageTaskListView extends MvpView {

}
