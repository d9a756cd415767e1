package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.MvpView;

/**
 * View contract implemented by ShowRegainActivity; it declares no methods.
 */
public interface RegainView extends MvpView {
}
