package com.welnora.minecloud.ui.account.modifypwd;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.welnora.minecloud.net.account.GetSmsCodeResponse;

/**
 * 修改密码
 */
public interface ModifyPwdView extends MvpView {

    /**
     * 获取验证码回调
     */
    void onSmsCodeResult(int retcode, String desc, GetSmsCodeResponse data);

    /**
     * 修改密码回调
     */
    void onModifyPwdResult(int retcode, String desc);
}
