/*
 * Relays the screen's two network requests, the picture-code fetch and password login, to
 * PicCodeApi and LoginApi, and passes each callback result to the attached LoginView. Each
 * callback returns silently once the view has detached, so a late response never reaches a gone
 * screen.
 */
package com.welnora.minecloud.ui.account.login;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.account.LoginApi;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.net.account.PicCodeApi;

public class LoginPresenter extends MvpBasePresenter<LoginView> {

    public void requestPicCode(String fileId) {
        // A null or empty id sends no request and produces no callback.
        if (!TextUtils.isEmpty(fileId)) {
            PicCodeApi.fetchPicCode(fileId, new PicCodeApi.PicCodeCallback() {
                @Override
                public void onResult(int result, String url, Bitmap bitmap) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().showPicCode(result, url, bitmap);
                }
            });
        }
    }

    public void login(String phoneArea, String phone, String pwd, String picCode) {

        LoginApi.loginByPassword(phoneArea, phone, pwd, picCode, new LoginApi.LoginCallback() {
            @Override
            public void onResult(int errno, String errstr, LoginResponse response) {
                if (!isViewAttached()) {
                    return;
                }
                getView().showLoginResult(errno, errstr, response);
            }
        });

    }
}
