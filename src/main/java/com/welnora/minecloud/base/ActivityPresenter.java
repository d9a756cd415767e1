package com.welnora.minecloud.base;

import com.hannesdorfmann.mosby3.mvp.a_2;

/**
 * Presenter bound to BaseView that BaseActivity creates by default.
 */
public class ActivityPresenter extends a_2<BaseView> {
}
