/*
 * An account-settings screen that shows the signed-in user's masked account and opens the
 * password-change screen on tap. It also listens on the default EventBus for a text message and
 * runs a two-step network lookup, first an access token and then user info, showing the outcome in
 * a dialog. onCreate registers with the bus before building the views, and onDestroy unregisters
 * it. initView must run after setContentView because it binds views by id, and showAccountInfo
 * depends on those bound fields.
 */
package com.welnora.minecloud.ui.account.accountset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.event.MessageText;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.account.WeixinAccessTokenRequest;
import com.welnora.minecloud.net.account.WeixinUserInfoRequest;
import com.welnora.minecloud.net.account.WeixinUserinfo;
import com.welnora.minecloud.ui.account.modifypwd.ModifyPwdActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;

import de.greenrobot.event.EventBus;

public class AccountSetActivity extends BaseActivity {

    @BindView(R.id.cmv_user_phone)
    CustomMenuView mItemUserPhone;

    @BindView(R.id.cmv_user_weixin)
    CustomMenuView mItemUserWeiXin;

    @BindView(R.id.cmv_user_change_pwd)
    CustomMenuView mItemUserChangePwd;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AccountSetActivity.class);
        context.startActivity(intent);
    }

    /**
     * ButterKnife looks the annotated fields up in the inflated layout, so this only works after
     * setContentView. The back button is routed to this activity's onClick.
     */
    private void initView() {
        ButterKnife.bind(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.setting_account_setting);
    }

    /**
     * When UserCenter has no user info, the subtitle stays unset and neither menu item gets a
     * click listener. Example: a non-mail account with area "1" and masked account "555***12"
     * shows "+1 555***12".
     */
    private void showAccountInfo(){
        if(UserCenter.getInstance().getUserInfo()!=null) {
            String accountDes = "";
            // Mail accounts show the masked account alone, and every other account type gets the
            // "+area " prefix.
            if(!UserInfo.ACCOUNT_TYPY_MAIL.equals(UserCenter.getInstance().getUserInfo().accountType)){
               accountDes += "+"+UserCenter.getInstance().getPhoneArea()+" ";
            }
            accountDes +=UserCenter.getInstance().getMaskedAccount();
            mItemUserPhone.setRightSubtitle(accountDes);
            mItemUserWeiXin.setOnClickListener(this);
            mItemUserChangePwd.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click goes to the base class first, including the back button registered in
        // initView.
        super.onClick(v);
        // Only the password-change id opens a screen here, and other ids end after the base class
        // has handled them.
        switch (v.getId()) {
            case R.id.cmv_user_change_pwd:
                ModifyPwdActivity.start(activity);
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus finds onEventMainThread by its name and delivers MessageText events to it on
        // the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_account_set);
        initView();
        showAccountInfo();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy ensures no event is delivered to a destroyed
        // screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //微信登录
    public void onEventMainThread(MessageText messageText){
        // The message text is sent as the code for the token request. User info is requested only
        // from inside the token callback, so the two calls always run in that order.
        WeixinAccessTokenRequest.getAccessToken(messageText.getText(), new WeixinAccessTokenRequest.AccessTokenCallback() {
            @Override
            public void onResult(int errCode, String errMsg, String token, String openid) {
                // Token and openid are passed on only when the token step returned errCode 0.
                if (errCode != 0) {
                    return;
                }
                WeixinUserInfoRequest.getWeixinUserInfo(token, openid, new WeixinUserInfoRequest.UserInfoCallback() {
                    @Override
                    public void onResult(int errCode, String errMsg, WeixinUserinfo userinfo) {
                        // The callback can arrive after the screen has started closing, and no
                        // dialog is shown for a finishing activity.
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // The message joins the code, the text and the user-info object's string
                        // form with underscores. For example, errCode 0, errMsg "ok" and a null
                        // userinfo give "0_ok_null".
                        builder.setMessage(errCode+"_"+errMsg+"_"+userinfo);
                        builder.show();
                    }
                });
            }
        });
    }

}
