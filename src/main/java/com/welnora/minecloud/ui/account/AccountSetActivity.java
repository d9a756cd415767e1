/*
 * Shows the account settings screen: the phone row displays the number held by UserManager, and
 * the Weixin and change-password rows get click handling. While the screen exists it is registered
 * on the default EventBus. An incoming AccountEvent's code is exchanged for an access token, then
 * for user info, and the result is shown in a dialog. Registration happens in onCreate and is
 * undone in onDestroy, so events only arrive between those two calls.
 */
package com.welnora.minecloud.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.event.AccountEvent;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.account.WeixinTokenRequest;
import com.welnora.minecloud.net.account.WeixinUserinfo;
import com.welnora.minecloud.net.account.WeixinUserinfoRequest;
import com.welnora.minecloud.ui.view.CustomMenuView;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

public class AccountSetActivity extends BaseActivity {

    /**
     * Menu rows bound in initViews; initData dereferences them, so initViews must run first.
     */
    private CustomMenuView phoneItem;
    private CustomMenuView weixinItem;
    private CustomMenuView changePwdItem;

    private void initViews(){
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.setting_account_setting);

        phoneItem = (CustomMenuView) findViewById(R.id.cmv_user_phone);
        weixinItem = (CustomMenuView)findViewById(R.id.cmv_user_weixin);
        changePwdItem = (CustomMenuView)findViewById(R.id.cmv_user_change_pwd);
    }


    public static void start(Context activity){
        Intent intent = new Intent(activity, AccountSetActivity.class);
        activity.startActivity(intent);
    }

    private void initData(){
        phoneItem.setRightSubtitle(UserManager.getInstance().getPhone());
        weixinItem.setOnClickListener(this);
        changePwdItem.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // btn_back is registered with this listener but has no case below, so any handling of it
        // is left to super.onClick.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cmv_user_weixin:
                ToastUtil2.show("TODO 绑定微信");
                break;
            case R.id.cmv_user_change_pwd:
                ModifyPwd1Activity.start(mActivity);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the views are built is harmless because events are delivered on the
        // main thread, which is busy with onCreate until it returns.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_account_set);

        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread method name. The two
     * requests are chained: user info is only fetched when the token call returns code 0, and any
     * other code ends the chain without feedback.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AccountEvent event) {
        // 获取access_token
        WeixinTokenRequest.request(event.getCode(), new WeixinTokenRequest.WeixinTokenCallback() {
            @Override
            public void onWeixinToken(int code, String message, String openId, String accessToken) {
                if (code != 0) {
                    return;
                }
                // 获取用户信息
                WeixinUserinfoRequest.request(openId, accessToken, new WeixinUserinfoRequest.WeixinUserinfoCallback() {
                    @Override
                    public void onWeixinUserinfo(int code, String message, WeixinUserinfo userinfo) {
                        // The requests can finish after the user has left the screen, and building
                        // a dialog on a finishing activity would fail, so the result is dropped.
                        if (AccountSetActivity.this.isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(code + "_" + message + "_" + userinfo);
                        builder.show();
                    }
                });
            }
        });
    }

}
