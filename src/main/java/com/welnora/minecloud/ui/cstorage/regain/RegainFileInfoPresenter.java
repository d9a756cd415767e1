package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.a_2;

/**
 * Presenter for RegainFileInfoView; it adds nothing of its own.
 */
public class RegainFileInfoPresenter extends a_2<RegainFileInfoView> {
}
