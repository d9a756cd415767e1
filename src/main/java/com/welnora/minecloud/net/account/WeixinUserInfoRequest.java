/*
 * Fetches a WeChat user's profile with the token and openid from the access-token step in one
 * asynchronous GET. The reply is read twice: first as a JSONObject for errcode and errmsg, and
 * then, only when errcode is 0 or missing, mapped by Gson into WeixinUserinfo. Parse failures map
 * to ERR_WEIXIN_INFO and transport errors to NETWORK_BUSY.
 */
package com.welnora.minecloud.net.account;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.welnora.minecloud.net.ErrorCode;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用 access_token 和 openid 获取微信用户信息
 */
public class WeixinUserInfoRequest {

    public static String USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";

    public interface UserInfoCallback {
        void onResult(int errCode, String errMsg, WeixinUserinfo userinfo);
    }

    public static void getWeixinUserInfo(String token, String openid, final UserInfoCallback callback) {
        OkGo.get(USER_INFO_URL)
                .params("access_token", token)
                .params("openid", openid)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject json = new JSONObject(s);
                            int errCode = json.optInt("errcode", 0);
                            // A nonzero errcode passes that code, its errmsg and a null user
                            // object, so callers must check errCode before using the profile.
                            callback.onResult(errCode, json.optString("errmsg"),
                                    errCode == 0 ? new Gson().fromJson(s, WeixinUserinfo.class) : null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(ErrorCode.ERR_WEIXIN_INFO.getCode(), ErrorCode.ERR_WEIXIN_INFO.getMessage(), null);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
                    }
                });
    }
}
