/*
 * Looks up each of the activity's annotated views by resource ID and assigns it to the matching
 * field, then nulls them all on unbind. The one-argument constructor searches the window's decor
 * view. Each lookup is required and typed, so a missing view or a wrong class fails at bind time,
 * and the quoted field name identifies which one.
 */
package com.welnora.minecloud.ui.account.modifypwd;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class ModifyPwdActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; its null state is what makes a second unbind
   * throw.
   */
  private ModifyPwdActivity target;

  @UiThread
  public ModifyPwdActivity_ViewBinding(ModifyPwdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ModifyPwdActivity_ViewBinding(ModifyPwdActivity target, View source) {
    this.target = target;

    target.mTVTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTVTitle'", TextView.class);
    target.mTVPhoneNum = Utils.findRequiredViewAsType(source, R.id.tv_phone_num, "field 'mTVPhoneNum'", TextView.class);
    target.mETVerifyCode = Utils.findRequiredViewAsType(source, R.id.et_vertifyCode, "field 'mETVerifyCode'", EditText.class);
    target.mBtnClearVerifyCode = Utils.findRequiredViewAsType(source, R.id.btn_clear_vertifyCode, "field 'mBtnClearVerifyCode'", TextView.class);
    target.mBtnGetVerifyCode = Utils.findRequiredViewAsType(source, R.id.btn_get_vertifycode, "field 'mBtnGetVerifyCode'", TextView.class);
    target.mBtnSetPwd = Utils.findRequiredViewAsType(source, R.id.btn_set_pwd, "field 'mBtnSetPwd'", TextView.class);
    target.mETPwdOld = Utils.findRequiredViewAsType(source, R.id.et_pwd_old, "field 'mETPwdOld'", EditText.class);
    target.mBtnClearPwdOld = Utils.findRequiredViewAsType(source, R.id.btn_clear_pwd_old, "field 'mBtnClearPwdOld'", TextView.class);
    target.mIVShowHidePwdOld = Utils.findRequiredViewAsType(source, R.id.iv_show_hide_pwd_old, "field 'mIVShowHidePwdOld'", ImageView.class);
    target.mETPwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'mETPwd'", EditText.class);
    target.mBtnClearPwd = Utils.findRequiredViewAsType(source, R.id.btn_clear_pwd, "field 'mBtnClearPwd'", TextView.class);
    target.mIVShowHidePwd = Utils.findRequiredViewAsType(source, R.id.iv_show_hide_pwd, "field 'mIVShowHidePwd'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyPwdActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTVTitle = null;
    target.mTVPhoneNum = null;
    target.mETVerifyCode = null;
    target.mBtnClearVerifyCode = null;
    target.mBtnGetVerifyCode = null;
    target.mBtnSetPwd = null;
    target.mETPwdOld = null;
    target.mBtnClearPwdOld = null;
    target.mIVShowHidePwdOld = null;
    target.mETPwd = null;
    target.mBtnClearPwd = null;
    target.mIVShowHidePwd = null;
  }
}
