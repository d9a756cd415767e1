/*
 * Callbacks through which the presenter hands picture-code and login results back to the screen.
 */
package com.welnora.minecloud.ui.account.login;

import android.graphics.Bitmap;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.account.LoginResponse;

public interface LoginView extends MvpView {

    void showPicCode(int result, String url, Bitmap bitmap);

    void showLoginResult(int result, String msg, LoginResponse response);
}
