package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

/**
 * Presenter for RegainView; it adds nothing of its own.
 */
public class RegainPresenter extends MvpBasePresenter<RegainView> {
}
