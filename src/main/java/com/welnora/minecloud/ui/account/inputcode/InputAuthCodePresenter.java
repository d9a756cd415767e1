/*
 * Presenter that starts the network calls for sending, checking and bind-checking a verification
 * code. Each method passes its arguments straight to the matching request and hands the result to
 * the view through InputAuthCodeView. A result that arrives after the view has detached is
 * dropped, so the activity's loading indicator is dismissed only while it is attached.
 */
package com.welnora.minecloud.ui.account.inputcode;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;
import com.welnora.minecloud.net.account.PhoneBindCheckRequest;
import com.welnora.minecloud.net.account.SmsCodeApi;
import com.welnora.minecloud.net.account.SmsCodeCheckRequest;

public class InputAuthCodePresenter extends MvpBasePresenter<InputAuthCodeView> {
    // 校验短信验证码是否合法
    public void checkSmsCode(String phoneArea, String phone, String smsCode) {
        SmsCodeCheckRequest.checkSmsCode(phoneArea, phone, smsCode, new SmsCodeCheckRequest.SmsCodeCallback() {
            @Override
            public void onResult(int errno, String desc) {
                // Guards against delivering a result to a destroyed or detached activity.
                if (isViewAttached()) {
                    getView().onCheckResult(errno, desc);
                }
            }
        });
    }

    // 发送短信验证码
    public void sendSmsCode(String phoneArea, String phone, String picCode, int ccode) {
        // The image code is empty on a first try and holds the user's answer after an image
        // challenge.
        SmsCodeApi.sendSmsCode(phoneArea, phone, picCode, ccode, new SmsCodeApi.SmsCodeCallback() {
            @Override
            public void onResult(int errno, String desc, GetSmsCodeResponse rsp) {
                if (isViewAttached()) {
                    getView().onSendResult(errno, desc, rsp);
                }
            }
        });
    }

    /**
     * 校验手机号是否已绑定
     */
    public void checkBindSmsCode(String phoneArea, final String phone, String smsCode) {
        // The callback's isBind flag tells the activity whether to go to the scanner or to
        // password setup.
        PhoneBindCheckRequest.checkBound(phoneArea, phone, smsCode, new PhoneBindCheckRequest.IsBoundCallback() {
            @Override
            public void onResult(int errno, String desc, boolean isBind) {
                if (isViewAttached()) {
                    getView().onBindResult(errno, desc, isBind);
                }
            }
        });
    }
}
