/*
 * Connects the six view fields to their IDs in the activity, and unbind clears them again. The
 * one-argument constructor searches the window's decor view, and each required lookup fails if its
 * view is missing or of the wrong type. The popup fields are not touched here; they are built in
 * code. unbind clears the target so a second call throws.
 */
package com.welnora.minecloud.ui.account.inputphone;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class InputPhoneNumberActivity_ViewBinding implements Unbinder {
  private InputPhoneNumberActivity target;

  @UiThread
  public InputPhoneNumberActivity_ViewBinding(InputPhoneNumberActivity target) {
    // Needs setContentView to have run, or the required lookups find nothing.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputPhoneNumberActivity_ViewBinding(InputPhoneNumberActivity target, View source) {
    this.target = target;

    target.mIVLoginPhoneDistrict = Utils.findRequiredViewAsType(source, R.id.iv_login_forget_phone_district, "field 'mIVLoginPhoneDistrict'", ImageView.class);
    target.mTVLoginPhoneDistrictNum = Utils.findRequiredViewAsType(source, R.id.tv_login_forget_phone_district_num, "field 'mTVLoginPhoneDistrictNum'", TextView.class);
    target.mETPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mETPhone'", EditText.class);
    target.mBtnClearPhone = Utils.findRequiredViewAsType(source, R.id.btn_clear_phone, "field 'mBtnClearPhone'", Button.class);
    target.mBtnNextStep = Utils.findRequiredViewAsType(source, R.id.btn_next_step, "field 'mBtnNextStep'", Button.class);
    target.mViewDistrict = Utils.findRequiredView(source, R.id.ll_district, "field 'mViewDistrict'");
  }

  @Override
  @CallSuper
  public void unbind() {
    InputPhoneNumberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first makes any later unbind call hit the check above.
    this.target = null;

    target.mIVLoginPhoneDistrict = null;
    target.mTVLoginPhoneDistrictNum = null;
    target.mETPhone = null;
    target.mBtnClearPhone = null;
    target.mBtnNextStep = null;
    target.mViewDistrict = null;
  }
}
