/*
 * Default Mosby presenter with no behavior of its own, bound to BaseView.
 */
package com.welnora.minecloud.base;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class ActivityPresenter extends MvpBasePresenter<BaseView> {
}
