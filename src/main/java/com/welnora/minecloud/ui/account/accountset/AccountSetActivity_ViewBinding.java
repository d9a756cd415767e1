/*
 * Binds AccountSetActivity's three menu views by id. The one-argument constructor uses the
 * window's decor view as the root for the lookups. Each lookup fails if the view is missing or is
 * not a CustomMenuView. unbind nulls the fields and the stored target.
 */
package com.welnora.minecloud.ui.account.accountset;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui2.customview.CustomMenuView;

public class AccountSetActivity_ViewBinding implements Unbinder {
  private AccountSetActivity target;

  @UiThread
  public AccountSetActivity_ViewBinding(AccountSetActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountSetActivity_ViewBinding(AccountSetActivity target, View source) {
    this.target = target;

    target.mItemUserPhone = Utils.findRequiredViewAsType(source, R.id.cmv_user_phone, "field 'mItemUserPhone'", CustomMenuView.class);
    target.mItemUserWeiXin = Utils.findRequiredViewAsType(source, R.id.cmv_user_weixin, "field 'mItemUserWeiXin'", CustomMenuView.class);
    target.mItemUserChangePwd = Utils.findRequiredViewAsType(source, R.id.cmv_user_change_pwd, "field 'mItemUserChangePwd'", CustomMenuView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountSetActivity target = this.target;
    // Because target is cleared below, a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemUserPhone = null;
    target.mItemUserWeiXin = null;
    target.mItemUserChangePwd = null;
  }
}
