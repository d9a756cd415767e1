/*
 * Connects the activity's view fields to the views in its layout and releases them again. The
 * two-argument constructor looks up each id under the source view and assigns the matching field;
 * given only the activity, it uses the window's decor view as the root. unbind nulls the same
 * fields and clears the target, so it can run only once.
 */
package com.welnora.minecloud.ui.account.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class LoginAuthCodeActivity_ViewBinding implements Unbinder {
    private LoginAuthCodeActivity target;

    @UiThread
    public LoginAuthCodeActivity_ViewBinding(LoginAuthCodeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginAuthCodeActivity_ViewBinding(LoginAuthCodeActivity target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the quoted field when the id is missing or the
        // view has another type. districtListView is not bound here; the activity assigns it from
        // the popup layout.
        target.mIVPhoneDistrict = Utils.findRequiredViewAsType(source, R.id.iv_login_phone_district, "field 'mIVPhoneDistrict'", ImageView.class);
        target.mTVPhoneDistrictNum = Utils.findRequiredViewAsType(source, R.id.tv_login_phone_district_num, "field 'mTVPhoneDistrictNum'", TextView.class);
        target.mETPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mETPhone'", EditText.class);
        target.mBtnClearPhone = Utils.findRequiredViewAsType(source, R.id.btn_clear_phone, "field 'mBtnClearPhone'", Button.class);
        target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", TextView.class);
        target.mBtnToAgreement = Utils.findRequiredViewAsType(source, R.id.btn_to_agreement, "field 'mBtnToAgreement'", TextView.class);
        target.mETPwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'mETPwd'", EditText.class);
        target.mBtnClearPwd = Utils.findRequiredViewAsType(source, R.id.btn_clear_pwd, "field 'mBtnClearPwd'", Button.class);
        target.mIVShowHidePwd = Utils.findRequiredViewAsType(source, R.id.iv_show_hide_pwd, "field 'mIVShowHidePwd'", ImageView.class);
        target.mLLPicCode = Utils.findRequiredViewAsType(source, R.id.ll_pic_code, "field 'mLLPicCode'", LinearLayout.class);
        target.mETPicCode = Utils.findRequiredViewAsType(source, R.id.et_pic_Code, "field 'mETPicCode'", EditText.class);
        target.mBtnClearPicCode = Utils.findRequiredViewAsType(source, R.id.btn_clear_piccode, "field 'mBtnClearPicCode'", TextView.class);
        target.mIVPicCode = Utils.findRequiredViewAsType(source, R.id.iv_pic_code, "field 'mIVPicCode'", ImageView.class);
        // Bound as a plain View, since the activity only uses its clicks, visibility and height.
        target.mViewDistrict = Utils.findRequiredView(source, R.id.ll_district, "field 'mViewDistrict'");
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginAuthCodeActivity target = this.target;
        // A second unbind throws because the target is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIVPhoneDistrict = null;
        target.mTVPhoneDistrictNum = null;
        target.mETPhone = null;
        target.mBtnClearPhone = null;
        target.mBtnLogin = null;
        target.mBtnToAgreement = null;
        target.mETPwd = null;
        target.mBtnClearPwd = null;
        target.mIVShowHidePwd = null;
        target.mLLPicCode = null;
        target.mETPicCode = null;
        target.mBtnClearPicCode = null;
        target.mIVPicCode = null;
        target.mViewDistrict = null;
    }
}
