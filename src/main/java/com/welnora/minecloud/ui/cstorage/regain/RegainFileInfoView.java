/*
 * Empty Mosby view contract that RegainFileInfoPresenter is typed against.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface RegainFileInfoView extends MvpView {
}
