package com.welnora.minecloud.ui.cstorage.regain;

import com.hannesdorfmann.mosby3.mvp.a_2;

/**
 * Presenter for RegainView; it adds nothing of its own.
 */
public class RegainPresenter extends a_2<RegainView> {
}
