/*
 * Drives the password login screen: the user picks a phone district or email mode from a popup
 * list, types an account and password, and, when the server asks for it, a picture code. onCreate
 * binds views, fills the account from the launch intent or saved values, then may show a one-time
 * beta notice. Every text change and district change reruns updateLoginButtonState, whose length
 * rule depends on the district label read back through getDistrictCode. Login and picture-code
 * requests go through LoginPresenter, and its callbacks showLoginResult and showPicCode dismiss
 * the loading indicator that onClick or the picture-code path showed.
 */
package com.welnora.minecloud.ui.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.LoginResponse;
import com.welnora.minecloud.ui.account.agreement.UserAgreementActivity;
import com.welnora.minecloud.ui.account.inputphone.InputPhoneNumberActivity;
import com.welnora.minecloud.ui2.adapter.LoginDistrictAdapter;
import com.welnora.minecloud.ui2.dialog.ForceUpdateDialog;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

import java.util.Locale;

public class LoginAuthCodeActivity extends BaseActivity implements LoginView {

    @BindView(R.id.iv_login_phone_district)
    ImageView mIVPhoneDistrict;
    @BindView(R.id.tv_login_phone_district_num)
    TextView mTVPhoneDistrictNum;
    /**
     * Clickable district row; hidden while the popup covers it and shown again by the popup's
     * dismiss listener.
     */
    @BindView(R.id.ll_district)
    View mViewDistrict;
    /**
     * Not bound by ButterKnife; initDistrictPopup inflates the popup layout and assigns it, and
     * initDistrictAdapter needs it non-null.
     */
    ListView districtListView;
    private PopupWindow districtPopup;
    /**
     * Null until initData calls initDistrictAdapter; replaced with a new adapter each time that
     * method runs.
     */
    private LoginDistrictAdapter districtAdapter;

    @BindView(R.id.et_phone)
    EditText mETPhone;
    @BindView(R.id.btn_clear_phone)
    Button mBtnClearPhone;

    @BindView(R.id.btn_login)
    TextView mBtnLogin;
    @BindView(R.id.btn_to_agreement)
    TextView mBtnToAgreement;

    @BindView(R.id.et_pwd)
    EditText mETPwd;
    @BindView(R.id.btn_clear_pwd)
    Button mBtnClearPwd;
    @BindView(R.id.iv_show_hide_pwd)
    ImageView mIVShowHidePwd;


    /**
     * Picture-code row; made visible only by showLoginResult when the server asks for an image
     * code, and from then on required by updateLoginButtonState.
     */
    @BindView(R.id.ll_pic_code)
    LinearLayout mLLPicCode;
    @BindView(R.id.et_pic_Code)
    EditText mETPicCode;
    @BindView(R.id.btn_clear_piccode)
    TextView mBtnClearPicCode;
    @BindView(R.id.iv_pic_code)
    ImageView mIVPicCode;

    /**
     * Whether the password is shown as plain text; togglePwdVisibility is its only writer.
     */
    private boolean pwdVisible = false;
    /**
     * Id for the picture code, taken from the message of the need-image-code login error and
     * reused whenever the image is refreshed.
     */
    private String picCodeId;
    /**
     * Held so a second show or onDestroy can dismiss it; null when none is showing.
     */
    private ForceUpdateDialog betaTipsDialog;
    /**
     * SINGLE_TOP keeps a new instance from being stacked when this screen is already on top.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginAuthCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The phone extra takes priority over the saved phone in initData.
     */
    public static void startActivityWithPhone(Context context, String phone) {
        Intent intent = new Intent(context, LoginAuthCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    /**
     * Applies a district: adapter selection, prefix label, icon and phone length limit. The length
     * filter reads the label back through getDistrictCode, so the label must be set first. This
     * method switches the input to email or numeric according to the district.
     */
    private void initDistrictAdapter(String districtCode) {
        districtAdapter = new LoginDistrictAdapter(activity, districtCode);
        districtListView.setAdapter(districtAdapter);

        mTVPhoneDistrictNum.setText(districtAdapter.getPhoneArea());
        mIVPhoneDistrict.setImageResource(districtAdapter.getCurDistrictIcon());
        mETPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPhoneMaxLength())});

        boolean showKeyBoard = false;

        // Case-insensitive substring match, so a code such as "Email" switches the field to text
        // input; a null or empty code keeps numeric input.
        if (!StringUtil2.isEmpty(districtCode)) {
            if (districtCode.toLowerCase().contains("email".toLowerCase())) {
                showKeyBoard = true;
            }
        }
        if (showKeyBoard) {
            mETPhone.setHint(R.string.phone_input_email);
            mETPhone.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            mETPhone.setHint(R.string.phone_input);
            mETPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    private void initViews() {
        ButterKnife.bind(this);

        // Button labels for the two running modes, decoded from Base64 text; the first is shown
        // while test mode is on, the second while it is off.
        final String runningModeOnLabel  = new String(Base64.decode("5rWL6K+V546v5aKD77yM54K55Ye75YiH5o2i5Yiw5q2j5byP546v5aKD\n", 0));
        final String runningModeOffLabel = new String(Base64.decode("5q2j5byP546v5aKD77yM54K55Ye75YiH5o2i5Yiw5rWL6K+V546v5aKD\n", 0));
        Button btn = (Button) ButterKnife.findById(this, R.id.btn_running_mode);
        // The mode switch exists only when FLAG_COMBINED is set; otherwise the button is removed
        // from the layout with GONE.
        if (AppBuildConfig.FLAG_COMBINED) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(RunningModeHelper.isTestMode(activity) ?
                    runningModeOnLabel : runningModeOffLabel);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles first, then reads the mode back, so the label always matches the
                    // stored mode.
                    RunningModeHelper.toggleRunningMode(activity);
                    Button button = (Button) v;
                    button.setText(RunningModeHelper.isTestMode(activity) ?
                            runningModeOnLabel : runningModeOffLabel);
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }

        ((ImageView) ButterKnife.findById(this, R.id.iv_logo_account)).setImageResource(AppApplication.isChinaBuild() ? R.drawable.logo_account_beta: R.drawable.logo_account);

        // The activity is the click listener for all these views; onClick dispatches by view id.
        mViewDistrict.setOnClickListener(this);
        mBtnClearPhone.setOnClickListener(this);
        mBtnToAgreement.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnClearPwd.setOnClickListener(this);
        mIVShowHidePwd.setOnClickListener(this);
        mBtnClearPicCode.setOnClickListener(this);
        mIVPicCode.setOnClickListener(this);
        findViewById(R.id.btn_forget_pwd).setOnClickListener(this);
        findViewById(R.id.btn_create_account).setOnClickListener(this);

        // One watcher is shared by all three fields, so any edit recomputes every clear button and
        // the login button state. INVISIBLE rather than GONE keeps the fields from shifting.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mETPhone.getText().length() == 0) {
                    mBtnClearPhone.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPhone.setVisibility(View.VISIBLE);
                }

                if (mETPwd.getText().length() == 0) {
                    mBtnClearPwd.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPwd.setVisibility(View.VISIBLE);
                }

                if (mETPicCode.getText().length() == 0) {
                    mBtnClearPicCode.setVisibility(View.INVISIBLE);
                } else {
                    mBtnClearPicCode.setVisibility(View.VISIBLE);
                }

                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        mETPhone.addTextChangedListener(tw);
        mETPwd.addTextChangedListener(tw);
        mETPicCode.addTextChangedListener(tw);


        // This must run after ButterKnife.bind and before initData, which calls
        // initDistrictAdapter and needs districtListView.
        initDistrictPopup();

    }

    private void initDistrictPopup() {
        // Inflated without a parent, since the PopupWindow holds the layout.
        RelativeLayout districtLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.login_district_num_list_layout, null);
        districtListView = (ListView) districtLayout.findViewById(R.id.lv_login_phone_district_popup);
        districtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter stays null until initData has run.
                if (districtAdapter != null) {
                    districtPopup.dismiss();

                    String districtNum = districtAdapter.getDistrictNum(position);
                    boolean showKeyBoard = false;

                    if (!StringUtil2.isEmpty(districtNum)) {
                        if (districtNum.toLowerCase().contains("email".toLowerCase())) {
                            showKeyBoard = true;
                        }
                    }


                    // The label still holds the previous district, so a real change clears the
                    // typed account and the saved phone, and saves the new area: the literal
                    // "Email" for email districts, otherwise the code without "+", e.g. "+86" is
                    // saved as "86". Picking the same district keeps the input.
                    String phoneArea = mTVPhoneDistrictNum.getText().toString();
                    if (!TextUtils.equals(phoneArea, districtNum)) {
                        mIVPhoneDistrict.setImageResource(districtAdapter.getDistrictIcon(position));
                        mETPhone.setText("");
                        mTVPhoneDistrictNum.setText(districtNum);
                        if (showKeyBoard) {
                            mETPhone.setHint(R.string.phone_input_email);
                            mETPhone.setInputType(InputType.TYPE_CLASS_TEXT);
                            UserCenter.getInstance().savePhoneArea("Email");
                        } else {
                            mETPhone.setHint(R.string.phone_input);
                            mETPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
                            UserCenter.getInstance().savePhoneArea(districtNum.replace("+", ""));
                        }
                        UserCenter.getInstance().savePhone("");
                    }

                    // Runs on every pick, after the label update, so the length limit follows the
                    // district now shown.
                    mETPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPhoneMaxLength())});

                    updateLoginButtonState();

                    // Marks the pick as current in the list and redraws it.
                    districtAdapter.setCurDistrict(position);
                    districtAdapter.notifyDataSetChanged();
                }
            }
        });

        // focusable=true lets the popup take focus and key events.
        districtPopup = new PopupWindow(districtLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        districtPopup.setFocusable(true);
        // A background drawable together with outside touch lets a tap outside the popup dismiss
        // it.
        districtPopup.setBackgroundDrawable(new BitmapDrawable());
        districtPopup.setTouchable(true);
        districtPopup.setOutsideTouchable(true);
        districtPopup.setAnimationStyle(R.style.pop_anim_style);
        districtPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the district row hidden by onClick when the popup opened; the null
                // check covers a dismiss after the views are unbound.
                if (mViewDistrict != null) {
                    mViewDistrict.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Enables login when all of these hold: the account length equals the district's maximum, the
     * password has at least 6 characters, and the picture code is non-empty while its row is
     * visible. Example: with a maximum of 11, 11 digits plus password "abcdef" enable the button,
     * while 10 digits keep it disabled.
     */
    private void updateLoginButtonState() {
        boolean isValid = true;
        if (mLLPicCode.getVisibility() == View.VISIBLE && mETPicCode.getText().length() == 0) {
            isValid = false;
        }
        if (mETPhone.getText().length() == getPhoneMaxLength() && mETPwd.getText().length() >= 6 && isValid) {
            mBtnLogin.setEnabled(true);
        } else {
            mBtnLogin.setEnabled(false);
        }
        // Runs after the length rule and overrides its result for email accounts, putting an email
        // format check in place of the length check.
        if (getDistrictCode().equals("Email")) {

            if (StringUtil2.isValidEmail(mETPhone.getText().toString()) && mETPwd.getText().length() >= 6 && isValid) {
                mBtnLogin.setEnabled(true);
            } else {
                mBtnLogin.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters. Views must be bound before initData fills them, and the beta dialog
        // comes last so its dismiss can show the keyboard on a filled field.
        setContentView(R.layout.activity_login_auth_code);
        initViews();
        initData();
        showBetaTipsDialog();

    }

    /**
     * When the launch intent carries no phone, both account and area come from UserCenter's saved
     * values; with an intent phone the area stays null unless the phone is an email, and so falls
     * back to the app's country code.
     */
    private void initData() {
        String phone = null, phoneArea = null;
        if (getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            phone = UserCenter.getInstance().getSavedPhone();
            phoneArea = UserCenter.getInstance().getSavedPhoneArea();
        } else {
            phone = getIntent().getStringExtra("phone");
        }
        // A valid email account forces Email mode whatever area was saved.
        if (StringUtil2.isValidEmail(phone)) {
            phoneArea = "Email";
        }

        mETPhone.setText(phone);
        // Puts the cursor after the prefilled text.
        mETPhone.setSelection(mETPhone.getText().length());
        // With beta tips pending, the keyboard waits for the dialog's dismiss listener instead.
        if (!AppConfig.getInstance().isHasBetaTips()) {
            KeyboardUtils.showKeyboard(mETPhone, activity);
        }
        XLLog.c(TAG, "initData() phone : " + phone + " , phone_area : " + phoneArea);

        initDistrictAdapter(TextUtils.isEmpty(phoneArea)?AppApplication.getCountryCode():phoneArea);
    }

    /**
     * Strips "+" from the label, e.g. "+86" gives "86"; returns "" if the label view is not bound.
     */
    private String getDistrictCode() {
        return mTVPhoneDistrictNum != null ? mTVPhoneDistrictNum.getText().toString().replace("+", "") : "";
    }

    /**
     * Depends on the label text, so it follows whatever district initDistrictAdapter or the popup
     * last set.
     */
    private int getPhoneMaxLength() {
        return StringUtils.getPhoneLength(getDistrictCode());
    }

    /**
     * The dialog is shown only until the user dismisses it, because that clears the beta tips
     * flag. It cannot be cancelled, so its button is the only way out.
     */
    private void showBetaTipsDialog() {
        // Any earlier dialog is dropped first, so two never stack.
        dismissBetaTipsDialog();

        if (AppConfig.getInstance().isHasBetaTips()) {
            betaTipsDialog = new ForceUpdateDialog(activity);
            betaTipsDialog.setTitleText(getString(R.string.beta_tips_title));
            betaTipsDialog.setContentText(getString(R.string.beta_tips_content));
            betaTipsDialog.setButtonText(getString(R.string.beta_tips_ok));
            betaTipsDialog.setCanceledOnTouchOutside(false);
            betaTipsDialog.setCancelable(false);
            betaTipsDialog.setButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            betaTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing the flag here means a later launch skips the dialog and initData
                    // shows the keyboard directly.
                    AppConfig.getInstance().setHasBetaTips(false);

                    KeyboardUtils.showKeyboard(mETPhone, activity);
                }
            });
            betaTipsDialog.show();
        }
    }

    /**
     * Removing the dismiss listener first means a dismissal from code neither clears the beta tips
     * flag nor opens the keyboard, so the notice shows again next time.
     */
    private void dismissBetaTipsDialog() {
        if(betaTipsDialog != null && betaTipsDialog.isShowing()) {
            betaTipsDialog.setOnDismissListener(null);
            betaTipsDialog.dismiss();
            betaTipsDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard, then drops the dialog, before the activity is torn down.
        KeyboardUtils.hideKeyboardFor(mETPhone, activity);
        dismissBetaTipsDialog();
        super.onDestroy();
    }

    /**
     * Swaps between masked and plain text along with the matching icon, then moves the cursor to
     * the end of the text.
     */
    private void togglePwdVisibility() {
        if (pwdVisible){
            pwdVisible = false;
            mIVShowHidePwd.setImageResource(R.drawable.icon_pwd_hide_white);
            mETPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mETPwd.setSelection(mETPwd.getText().length());
        } else {
            pwdVisible = true;
            mIVShowHidePwd.setImageResource(R.drawable.icon_pwd_show_white);
            mETPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mETPwd.setSelection(mETPwd.getText().length());
        }
    }

    /**
     * Email districts only need a well-formed address. Other districts need exactly the district
     * length, then StringUtils.isValidPhone. Example: with a maximum of 11 and 10 digits typed,
     * the count toast is formatted with 11 and false is returned. Each failure shows its own
     * toast.
     */
    private boolean validatePhone() {
        String phone = mETPhone.getText().toString();
        if (!StringUtil2.isEmpty(getDistrictCode())) {
            if (getDistrictCode().toLowerCase().contains("email".toLowerCase())) {

                if (!StringUtil2.isValidEmail(mETPhone.getText().toString())) {
                    ToastUtil2.show(getString(R.string.tip_email_illegal));
                    return false;
                }

                return true;
            }
        }

        int max = getPhoneMaxLength();
        if (phone.length() != max) {
            ToastUtil2.show(String.format(Locale.getDefault(), getString(R.string.tip_phone_error_count), max));
            return false;
        } else {
            if (!StringUtils.isValidPhone(phone, getDistrictCode())) {
                ToastUtil2.show(getString(R.string.tip_phone_illegal));
                return false;
            } else {
                return true;
            }
        }
    }

    public LoginPresenter newLoginPresenter() {
        return new LoginPresenter();
    }

    /**
     * The presenter is always a LoginPresenter, which is why onClick and showLoginResult cast
     * getPresenter() to it.
     */
    @Override
    public MvpPresenter createPresenter() {
        return newLoginPresenter();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Listening stops while the screen is visible; prefListener is still null on the first
        // start.
        UserCenter.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(prefListener);

    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @Override
    protected void onStop() {
        super.onStop();

        // Registered only while the activity is stopped, so a change to the saved area made on
        // another screen is applied when this one returns. A new listener is made on each stop,
        // after onStart dropped the last one.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if ("phone_area".equals(key)) {

                    final String phoneArea = UserCenter.getInstance().getSavedPhoneArea();

                    // A saved area that is an email address is skipped; other values rebuild the
                    // district display.
                    if (!StringUtil2.isValidEmail(phoneArea)) {

                        // post runs the rebuild from the view's message queue on the UI thread.
                        mTVPhoneDistrictNum.post(new Runnable() {
                            @Override
                            public void run() {
                                // change district code to the login's phone district code
                                initDistrictAdapter(phoneArea);
                            }
                        });
                    }

                }

            }
        };

        UserCenter.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(prefListener);
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ll_district:
                // An offset of minus the row height places the popup over the row itself; the row
                // is hidden meanwhile so it does not show through.
                if (districtPopup != null && mViewDistrict != null) {

                    districtPopup.showAsDropDown(mViewDistrict, 0, -mViewDistrict.getHeight());

                    mViewDistrict.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.btn_clear_phone:
                mETPhone.setText("");
                mETPhone.requestFocus();
                break;

            case R.id.btn_clear_pwd:
                mETPwd.setText("");
                mETPwd.requestFocus();
                break;

            case R.id.iv_show_hide_pwd:
                togglePwdVisibility();
                break;

            case R.id.btn_clear_piccode:
                mETPicCode.setText("");
                mETPicCode.requestFocus();
                break;

            // Refreshes the image with the stored id; the presenter sends nothing while picCodeId
            // is null or empty.
            case R.id.iv_pic_code:
                ((LoginPresenter) getPresenter()).requestPicCode(picCodeId);
                break;



            // Stops at the first failure: an invalid account shows a toast, and no network shows a
            // toast and returns before the loading indicator. Only then does the request start,
            // and showLoginResult dismisses the loading.
            case R.id.btn_login:
                if (validatePhone()) {
                    KeyboardUtils.hideKeyboardFor(mETPwd, activity);
                    if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                        ToastUtil2.show(getResources().getString(R.string.no_network_pls_retry));
                        return;
                    }
                    activity.showLoading("", false);

                    ((LoginPresenter) getPresenter()).login(getDistrictCode(), mETPhone.getText().toString(), mETPwd.getText().toString(), mETPicCode.getText().toString());
                }
                break;

            case R.id.btn_forget_pwd:
                // Opens the phone entry screen prefilled with the current district and account.
                InputPhoneNumberActivity.start(activity, 2, getDistrictCode(), mETPhone.getText().toString());
                break;

            case R.id.btn_create_account:
                // An empty account field is passed as "0000".
                UserAgreementActivity.start(activity, getDistrictCode(), TextUtils.isEmpty(mETPhone.getText())?"0000":mETPhone.getText().toString());

                break;

            case R.id.btn_to_agreement:
                KeyboardUtils.hideKeyboardFor(mETPhone, activity);
                // Offline, the agreement screen is not opened; otherwise it gets an empty district
                // and account.
                if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                    ToastUtil2.show(getResources().getString(R.string.no_network_pls_retry));
                    return;
                }
                UserAgreementActivity.start(activity, "", "");

                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the whole app rather than returning to an earlier screen.
        AppApplication.closeApp();

    }

    /**
     * Callback for requestPicCode. A null bitmap means failure, and the result code with the url
     * is turned into a toast message.
     */
    @Override
    public void showPicCode(int result, String url, Bitmap bitmap) {
        activity.dismissLoading();
        if (bitmap!=null) {
            mIVPicCode.setImageBitmap(bitmap);
        } else {
            ToastUtil2.show(ErrorCode.resolveMessage(result, url));
        }
    }

    @Override
    public void showLoginResult(int result, String msg, LoginResponse response) {
        activity.dismissLoading();

        // 0 is success; response.data is handed to LoginConnectHelper.
        if (result == 0) {
            LoginConnectHelper.onLoginSuccess(activity, response.data);
        } else if (result == ErrorCode.ERR_NEED_IMG_VERIFY_CODE.getCode()) {
            // Need-image-code case: show the picture-code row, recheck the button so login stays
            // disabled until a code is typed, keep the message as the picture id, and fetch the
            // image behind a loading indicator that showPicCode dismisses.
            ToastUtil2.showWithIcon(ErrorCode.resolveMessage(result, msg), R.drawable.icon_toast_cry);
            mLLPicCode.setVisibility(View.VISIBLE);
            updateLoginButtonState();
            picCodeId = msg;
            activity.showLoading("", false);
            ((LoginPresenter) getPresenter()).requestPicCode(picCodeId);
        } else if (result == ErrorCode.ERR_IMG_VERIFY_CODE.getCode()) {
            // Wrong image code: fetch a fresh image for the same id.
            ToastUtil2.showWithIcon(ErrorCode.resolveMessage(result, msg), R.drawable.icon_toast_cry);
            ((LoginPresenter) getPresenter()).requestPicCode(picCodeId);
        } else if (result == ErrorCode.ERR_PASSWD.getCode()) {
            // Wrong password: reveal it so the typed value can be checked.
            ToastUtil2.showWithIcon(ErrorCode.resolveMessage(result, msg), R.drawable.icon_toast_cry);
            if (!pwdVisible) {
                togglePwdVisibility();
            }
        } else {
            ToastUtil2.show(ErrorCode.resolveMessage(result, msg));
        }

    }
}
