/*
 * Mosby presenter for RegainFileInfoView that adds no behavior of its own.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class RegainFileInfoPresenter extends MvpBasePresenter<RegainFileInfoView> {
}
