/*
 * Collects a phone number or email address for registration or password recovery, then passes it
 * with the area code to the auth-code screen. onCreate reads the intent extras, binds the views
 * and builds the popup, then fills the field and district list. That order matters because the
 * title switch needs mType, and initPhoneContent needs the popup's list view. The district label's
 * text is the shared state: getAreaCode reads it, and both the length filter and validation come
 * from it. Every text change re-runs silent validation to enable or disable Next, and pressing
 * Next validates again with toasts and checks the network.
 */
package com.welnora.minecloud.ui.account.inputphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.account.inputcode.InputAuthCodeActivity;
import com.welnora.minecloud.ui2.adapter.LoginDistrictAdapter;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.KeyboardUtils;

import java.util.Locale;

/**
 * input phone num for register and forget password
 */

public class InputPhoneNumberActivity extends BaseActivity {

    public static final String TAG = InputPhoneNumberActivity.class.getSimpleName();
    public static final int TYPE_REGISTER = 1 ;
    public static final int TYPE_FIND_PASSWORD = 2 ;

    /**
     * Read from the "type" extra; a missing extra gives 0, which makes readIntentExtras finish the
     * screen.
     */
    private int mType ;
    /**
     * Prefill value, left null unless the extra is a valid phone for mPhoneArea or a valid email.
     */
    private String mPhone;
    /**
     * Raw "phone_area" extra, passed to the adapter to choose the initially selected district.
     */
    private String mPhoneArea ;


    @BindView(R.id.iv_login_forget_phone_district)
    ImageView mIVLoginPhoneDistrict;
    @BindView(R.id.tv_login_forget_phone_district_num)
    TextView mTVLoginPhoneDistrictNum;
    @BindView(R.id.et_phone)
    EditText mETPhone;
    @BindView(R.id.btn_clear_phone)
    Button mBtnClearPhone;

    @BindView(R.id.ll_district)
    View mViewDistrict;

    @BindView(R.id.btn_next_step)
    Button mBtnNextStep;
    /**
     * Built once in initDistrictPopup, but mDistrictAdapter is only created later in
     * initPhoneContent, so the item listener checks the adapter for null.
     */
    private PopupWindow mDistrictPopup;
    private ListView mDistrictListView;
    private LoginDistrictAdapter mDistrictAdapter;

    /**
     * The extra keys must match those read in readIntentExtras. The type should be TYPE_REGISTER or
     * TYPE_FIND_PASSWORD, since 0 closes the screen.
     */
    public static void start(Activity activity, int type, String phoneArea, String phone){

        Intent i = new Intent(activity, InputPhoneNumberActivity.class) ;
        i.putExtra("type", type) ;
        i.putExtra("phone_area", phoneArea) ;
        i.putExtra("phone", phone) ;
        activity.startActivity(i) ;
    }

    /**
     * Email mode is chosen when the area code contains "email" in any case; otherwise the text
     * must have exactly getPhoneLength() characters and then pass StringUtils.isValidPhone. With
     * showTip false it only reports the result, for the Next button. With showTip true it toasts
     * the first rule that failed. For example, if the expected length is 11 and 10 digits are
     * typed, it returns false and the toast shows 11.
     */
    private boolean isInputValid(boolean showTip) {

        boolean bResult = false;
        String phoneNum = mETPhone.getText().toString();

        if (!StringUtil2.isEmpty((CharSequence) getAreaCode()) && getAreaCode().toLowerCase().contains("email")) {

            if (!StringUtil2.isEmail(mETPhone.getText().toString())) {
                if (showTip) {
                    ToastUtil2.showToast(getString(R.string.tip_email_illegal));
                }
            } else {
                bResult = true;
            }
        } else {

            int phoneNumLength = getPhoneLength();

            if (phoneNum.length() != phoneNumLength) {
                if (showTip) {

                    ToastUtil2.showToast(String.format(Locale.getDefault(), getString(R.string.tip_phone_error_count), phoneNumLength));
                }
            } else {

                if (!StringUtils.isValidPhone(phoneNum, getAreaCode())) {
                    // 不合法的手机号码
                    if (showTip) {
                        ToastUtil2.showToast(getString(R.string.tip_phone_illegal));
                    }
                } else {
                    bResult = true;
                }
            }
        }
        return bResult;
    }

    private void readIntentExtras() {

        if (getIntent() != null) {

            // A missing "type" extra falls back to 0.
            mType = getIntent().getIntExtra("type", 0);
            String phone = getIntent().getStringExtra("phone");
            mPhoneArea = getIntent().getStringExtra("phone_area");
            if (phone != null && (StringUtils.isValidPhone(phone, mPhoneArea) || StringUtil2.isEmail(phone))) {
                mPhone = phone;
            }
        }

        // finish() does not stop onCreate, so initViews and initPhoneContent still run after this.
        if (mType == 0) {
            finish();
        }
    }

    private void initViews() {

        // Must run before any bound field is used; it resolves against the layout set in onCreate.
        ButterKnife.bind(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);

        switch (mType) {

            case TYPE_REGISTER : {
                tv_title.setText(R.string.create_account);
                break;
            }
            case TYPE_FIND_PASSWORD: {
                tv_title.setText(R.string.find_my_password);
                break;
            }
            // Any other type keeps the title text from the layout.
            default: break;
        }
        mViewDistrict.setOnClickListener(this);
        mETPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mETPhone.getText().length() == 0) {
                    // INVISIBLE rather than GONE keeps the clear button's space, so the row layout
                    // does not shift.
                    mBtnClearPhone.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPhone.setVisibility(View.VISIBLE);
                }

                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mBtnClearPhone.setOnClickListener(this);
        mBtnNextStep.setOnClickListener(this);
        initDistrictPopup();
    }

    /**
     * The popup lists districts; picking one makes its label the new area code, and everything
     * that depends on the area code is then refreshed.
     */
    private void initDistrictPopup() {
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(activity).inflate(
                R.layout.login_district_num_list_layout, null);
        mDistrictListView = (ListView) root.findViewById(R.id.lv_login_phone_district_popup);
        mDistrictListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDistrictAdapter == null) {
                    return;
                }
                mDistrictPopup.dismiss();
                String districtNum = mDistrictAdapter.getDistrictNum(position);
                boolean isEmail = !StringUtil2.isEmpty((CharSequence) districtNum) && districtNum.toLowerCase().contains("email") ;
                // Work is only done when the district really changes. Clearing the text first
                // fires the watcher against the old area; the recheck at the end then uses the new
                // label.
                if (!TextUtils.equals(mTVLoginPhoneDistrictNum.getText().toString(), districtNum)) {
                    mIVLoginPhoneDistrict.setImageResource(mDistrictAdapter.getDistrictIcon(position));
                    // 输入的字符清空
                    mETPhone.setText("");
                    mTVLoginPhoneDistrictNum.setText(districtNum);
                    if (isEmail) {
                        mETPhone.setHint(R.string.phone_input_email);
                        mETPhone.setInputType(InputType.TYPE_CLASS_TEXT);
                        UserCenter.getInstance().savePhoneArea("Email");
                    } else {
                        mETPhone.setHint(R.string.phone_input);
                        mETPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // For example, "+86" is saved as "86", while an email entry is saved as
                        // "Email".
                        String phoneArea = districtNum.replace("+", "");
                        UserCenter.getInstance().savePhoneArea(phoneArea);
                    }
                }

                // Rebuilt after every pick, even of the same district, using the length for the
                // label now shown.
                mETPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPhoneLength())});
                updateNextButton();
                mDistrictAdapter.setCurDistrict(position);
                mDistrictAdapter.notifyDataSetChanged();
            }
        });
        mDistrictPopup = new PopupWindow(root, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

        mDistrictPopup.setFocusable(true);
        // On older platform versions a PopupWindow needs a background for outside touches to
        // dismiss it.
        mDistrictPopup.setBackgroundDrawable(new BitmapDrawable());
        mDistrictPopup.setTouchable(true);
        mDistrictPopup.setOutsideTouchable(true);
        mDistrictPopup.setAnimationStyle(R.style.pop_anim_style);
        mDistrictPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            // Shows the district row again, which onClick hides while the popup covers it.
            @Override
            public void onDismiss() {
                if (mViewDistrict != null) {
                    mViewDistrict.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Strips "+" from the label; the bound field is null before binding and after unbind.
     */
    private String getAreaCode() {
        if (mTVLoginPhoneDistrictNum != null){
            return mTVLoginPhoneDistrictNum.getText().toString().replace("+","");
        } else {
            return "";
        }
    }

    private int getPhoneLength() {
        return StringUtils.getPhoneLength(getAreaCode());
    }

    /**
     * setText here fires the watcher before the adapter sets the label, so the check it runs uses
     * the layout's default label. The updateNextButton call at the end runs again once the label
     * is set. Only email mode changes the hint and input type; phone mode keeps the layout's
     * settings.
     */
    private void initPhoneContent() {
        mETPhone.setText(mPhone);
        // Puts the cursor after the prefilled text.
        mETPhone.setSelection(mETPhone.getText().length());
        mDistrictAdapter = new LoginDistrictAdapter(activity,mPhoneArea);
        mDistrictListView.setAdapter(mDistrictAdapter);
        mTVLoginPhoneDistrictNum.setText(mDistrictAdapter.getPhoneArea());
        mIVLoginPhoneDistrict.setImageResource(mDistrictAdapter.getCurDistrictIcon());

        boolean isEmail = !StringUtil2.isEmpty((CharSequence) mPhoneArea) && mPhoneArea.toLowerCase().contains("email") ;
        if (isEmail) {
            mETPhone.setHint(R.string.phone_input_email);
            mETPhone.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The filter is set after the prefill, so the prefilled text is not cut to this length.
        mETPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPhoneLength())});
        updateNextButton();
    }

    private void updateNextButton() {
        if (isInputValid(false)) {
            mBtnNextStep.setEnabled(true);
        } else {
            mBtnNextStep.setEnabled(false);
        }
    }

    /**
     * Checks run in order: validate with toasts, hide the keyboard, then check the network. The
     * auth-code screen receives the area code without "+" and the raw field text, and a type other
     * than the two known ones does nothing.
     */
    private void onNextStep() {

        if (!isInputValid(true)) {
            return;
        }

        KeyboardUtils.hideKeyboardFor(mETPhone, activity);

        if (!WirelessUtils.isActiveNetworkConnected((Context) activity)) {
            ToastUtil2.showToast(getResources().getString(R.string.no_network_pls_retry));
            return ;
        }

        switch (mType) {
            case TYPE_REGISTER: {
                InputAuthCodeActivity.start(activity, getAreaCode(), mETPhone.getText().toString(), TYPE_REGISTER);
                break;
            }
            case TYPE_FIND_PASSWORD: {
                InputAuthCodeActivity.start(activity, getAreaCode(), mETPhone.getText().toString(), TYPE_FIND_PASSWORD);
                break;
            }
            default: break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                KeyboardUtils.hideKeyboardFor(mETPhone, activity);
                finish();
                break;
            }

            case R.id.ll_district: {
                if (mDistrictPopup != null && mViewDistrict != null) {
                    int x = 0;
                    // A negative offset equal to the row's height places the popup over the row
                    // instead of below it, which is why the row is hidden until the popup is
                    // dismissed.
                    int y = -mViewDistrict.getHeight();
                    mDistrictPopup.showAsDropDown(mViewDistrict, x, y);
                    mViewDistrict.setVisibility(View.INVISIBLE);
                }
                break;
            }

            case R.id.btn_clear_phone: {
                // Clearing fires the watcher, which hides this button and disables Next.
                mETPhone.setText("");
                mETPhone.requestFocus();
                break;
            }

            case R.id.btn_next_step: {
                onNextStep();
                break;
            }

            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the extras set mType before initViews, and initViews builds the list
        // view that initPhoneContent fills.
        setContentView(R.layout.activity_input_phone_number);
        readIntentExtras();
        initViews();
        initPhoneContent();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy while mETPhone is still bound.
        KeyboardUtils.hideKeyboardFor(mETPhone, activity);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Showing the keyboard waits for onPostCreate, after the views are fully set up.
        KeyboardUtils.showKeyboard(mETPhone, activity);
    }
}
