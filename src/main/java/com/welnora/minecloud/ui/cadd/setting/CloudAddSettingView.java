/*
 * Callbacks the presenter uses to report how loading went.
 */
package com.welnora.minecloud.ui.cadd.setting;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface CloudAddSettingView extends MvpView {
    void onSpeedLimitLoaded(int speedLimit);
    void onSettingsLoadFailed();
}
