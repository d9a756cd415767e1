/*
 * Binds this activity's four views by resource ID to its annotated fields, and clears them again
 * on unbind. Each lookup fails with an error naming the field if its view is missing or has the
 * wrong type.
 */
package com.welnora.minecloud.ui.account.inputcode;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui2.customview.NumInputView;

public class InputAuthCodeActivity_ViewBinding implements Unbinder {
  private InputAuthCodeActivity target;

  @UiThread
  public InputAuthCodeActivity_ViewBinding(InputAuthCodeActivity target) {
    // Without an explicit root, views are looked up from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputAuthCodeActivity_ViewBinding(InputAuthCodeActivity target, View source) {
    this.target = target;

    target.mBtnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'mBtnBack'", TextView.class);
    target.mTVTips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'mTVTips'", TextView.class);
    target.mNivAuthCode = Utils.findRequiredViewAsType(source, R.id.niv_auth_code, "field 'mNivAuthCode'", NumInputView.class);
    target.mBtnGetVerifyCode = Utils.findRequiredViewAsType(source, R.id.btn_get_vertifycode, "field 'mBtnGetVerifyCode'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InputAuthCodeActivity target = this.target;
    // A second unbind throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnBack = null;
    target.mTVTips = null;
    target.mNivAuthCode = null;
    target.mBtnGetVerifyCode = null;
  }
}
