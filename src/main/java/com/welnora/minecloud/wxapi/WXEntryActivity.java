/*
 * Receives the WeChat SDK's callbacks and starts two kinds of outgoing WeChat requests. `start`
 * sends a login (`SendAuth`) request, and `jumpToBizProfile` sends a profile-jump request, both
 * through the shared `AppApplication.wxApi`. When WeChat returns to the app, `onCreate` or
 * `onNewIntent` passes the intent to the SDK, which calls back `onReq` or `onResp`. A successful
 * login response posts its auth code on the default EventBus as a `MessageText`. Each callback
 * then closes the activity.
 */
package com.welnora.minecloud.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.event.MessageText;
import com.welnora.minecloud.util.XLLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

@Deprecated
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /** Response type of a SendAuth (login) request */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;

    /**
     * Shows a toast and sends nothing when WeChat is not installed; otherwise the login result
     * comes back later through onResp with response type 1.
     */
    public static void start(Context context) {
        IWXAPI api = AppApplication.wxApi;
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.uninstall_wechat, Toast.LENGTH_SHORT).show();
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // The scope asks for the user's profile info in addition to the auth code.
            req.scope = "snsapi_userinfo";
            req.state = "app_wechat_login";
            api.sendReq(req);
        }
    }

    /**
     * 微信公众号跳转
     *
     * @param context
     */
    public static void jumpToBizProfile(Context context, String extMsg) {
        IWXAPI api = AppApplication.wxApi;
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.uninstall_wechat, Toast.LENGTH_SHORT).show();
        } else {
            JumpToBizProfile.Req req = new JumpToBizProfile.Req();
            req.toUserName = " gh_xxxxxx ";
            req.profileType = 0;
            req.extMsg = extMsg;
            api.sendReq(req);
        }
    }

    /**
     * handleIntent dispatches a recognised intent to onReq or onResp with this activity as
     * handler; when it returns false the intent was not one the SDK understands, so the activity
     * shows a toast and closes itself.
     */
    private void updateInternalFlag(Intent intent) {
        try {
            if (!AppApplication.wxApi.handleIntent(intent, this)) {
                Toast.makeText(activity, "unknow parames", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateInternalFlag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one the
        // activity was first created with.
        setIntent(intent);
        updateInternalFlag(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            default:
                break;
        }
        // Every incoming request closes the activity, because it has no screen content of its own.
        finish();
    }

    @Override
    public void onResp(BaseResp baseresp) {
        XLLog.d(TAG, "baseresp.getType = " + baseresp.getType() + "; errCode = " + baseresp.errCode + "; errStr = " + baseresp.errStr);
        switch (baseresp.getType()) {
            case RETURN_MSG_TYPE_LOGIN:
                // Only a successful response carries a code; a cancelled or denied login posts
                // nothing, so subscribers only hear about success.
                if (baseresp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The cast holds because response type 1 is the SendAuth (login) response
                    // type.
                    String code = ((SendAuth.Resp) baseresp).code;
                    // Any subscriber registered on the default EventBus receives the auth code
                    // wrapped in a MessageText.
                    EventBus.getDefault().post(new MessageText(code));
                }
                break;
            default:
                break;
        }
        finish();
    }
}
