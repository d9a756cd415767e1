/*
 * Exchanges a WeChat authorization code for an access token and openid with one asynchronous GET,
 * and reports every outcome through AccessTokenCallback. The reply text is parsed as JSON, and a
 * missing errcode counts as 0, meaning success. A reply that cannot be parsed maps to
 * ERR_WEIXIN_ACCESS_TOKEN, and a transport error maps to NETWORK_BUSY; both pass a null token and
 * a null openid.
 */
package com.welnora.minecloud.net.account;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用微信授权登录返回的 code 换取 access_token 和 openid
 */
public class WeixinAccessTokenRequest {

    public static String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    public interface AccessTokenCallback {
        void onResult(int errCode, String errMsg, String token, String openid);
    }

    /**
     * The app id and secret come from AppApplication, and code is sent as given together with the
     * fixed authorization_code grant type.
     */
    public static void getAccessToken(String code, final AccessTokenCallback callback) {
        OkGo.get(ACCESS_TOKEN_URL)
                .params("appid", AppApplication.WX_APP_ID)
                .params("secret", AppApplication.APP_SECRET_KEY)
                .params("code", code)
                .params("grant_type", "authorization_code")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject json = new JSONObject(s);
                            // optString gives an empty string, not null, for a missing field, so
                            // an error reply passes "" as token and openid, and callers must check
                            // errCode first.
                            callback.onResult(json.optInt("errcode", 0), json.optString("errmsg"),
                                    json.optString("access_token"), json.optString("openid"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(ErrorCode.ERR_WEIXIN_ACCESS_TOKEN.getCode(), ErrorCode.ERR_WEIXIN_ACCESS_TOKEN.getMessage(), null, null);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null, null);
                    }
                });
    }
}
