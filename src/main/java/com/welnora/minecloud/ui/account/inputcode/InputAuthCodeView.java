/*
 * Callbacks through which the presenter delivers send, check and bind-check results; the activity
 * treats errno zero as success.
 */
package com.welnora.minecloud.ui.account.inputcode;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;

public interface InputAuthCodeView extends MvpView {
    void onCheckResult(int errno, String desc);

    void onSendResult(int errno, String desc, GetSmsCodeResponse rsp);

    void onBindResult(int errno, String desc,boolean isBind);
}
