/*
 * Forwards the two account requests to their APIs and hands each result to the view only while one
 * is attached, so a closed screen receives no callbacks. The SMS request passes a fixed 0 as its
 * fourth argument.
 */
package com.welnora.minecloud.ui.account.modifypwd;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.PasswordApi;
import com.welnora.minecloud.net.account.SmsCodeApi;

public class ModifyPwdPresenter extends MvpBasePresenter<ModifyPwdView> {
    /**
     * The first parameter is the image code typed by the user, which may be empty, and goes third
     * in the API call.
     */
    public void requestSmsCode(String verifyCode, String countryCode, String phoneNumber) {
        SmsCodeApi.sendSmsCode(countryCode, phoneNumber, verifyCode, 0, new SmsCodeApi.SmsCodeCallback() {
            @Override
            public void onResult(int retcode, String message, GetSmsCodeResponse data) {
                if (isViewAttached()) {
                    getView().onSmsCodeResult(retcode, message, data);
                }
            }
        });
    }

    public void changePassword(String phoneNumber, String vertifyCode, String pwdOld, String pwdNew) {
        PasswordApi.updatePassword(phoneNumber, vertifyCode, pwdOld, pwdNew, new PasswordApi.PasswordCallback() {
            @Override
            public void onResult(int retcode, String message) {
                if (isViewAttached()) {
                    getView().onModifyPwdResult(retcode, message);
                }
            }
        });
    }
}
