/*
 * Logs the user in by one of several methods and runs every outcome through the shared
 * LoginHttpCallback, which turns the reply into a LoginCallback result and, on success, updates
 * session state. Network logins POST to the same /user/login URL with the device's Android id,
 * IMEI and UUID; account_type is 1 for the parameterless call, 3 with a weixincode, 2 with phone
 * and smscode, and 4 or 5 for password logins. A successful reply sets the userid cookie, stores
 * the user info, phone or mail and the raw JSON as account cache, posts an AccountEvent, reports
 * stats and the push token, and refreshes the unread count. The cached JSON lets a later
 * first-start login replay that reply without a network call.
 */
package com.welnora.minecloud.net.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.welnora.minecloud.AppBuildConfig;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.push.MessagePushManager;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.CookieManager2;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.util.DeviceInfo;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import okhttp3.Response;

import org.json.JSONObject;

public class LoginApi {

    public static void login(LoginCallback callback) {
        login(callback, false);
    }

    /**
     * With isFirst true no request is sent: the cached account JSON goes straight into onSuccess2,
     * which runs the same parsing and side effects as a live reply, re-saving the cache too; an
     * empty cache ends with NOT_CACHE and a null response.
     */
    public static void login(LoginCallback callback, boolean isFirst) {
        AppApplication app = AppApplication.getInstance();
        LoginHttpCallback httpCallback = new LoginHttpCallback(callback);
        if (isFirst) {
            String accountJSON = UserCenter.getInstance().readAccountCache();
            if (TextUtils.isEmpty(accountJSON)) {
                callback.onResult(ErrorCode.NOT_CACHE.getCode(), ErrorCode.NOT_CACHE.getMessage(), null);
                return;
            } else {
                httpCallback.onSuccess2(accountJSON);
            }
        } else {
            PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/user/login" + ApiEndpoints.getAppVersionQuery())
                    .params("deviceid", DeviceInfo.getAndroidId(app))
                    .params("imeiid", DeviceInfo.getImei(app))
                    .params("uuid", DeviceInfo.getDeviceUuid(app))
                    .params("account_type", "1")
                    .connTimeOut(6 * 1000);
            request.execute(httpCallback);
        }
    }

    public static void loginByWeixin(String code, LoginCallback callback) {
        AppApplication app = AppApplication.getInstance();
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/user/login" + ApiEndpoints.getAppVersionQuery())
                .params("deviceid", DeviceInfo.getAndroidId(app))
                .params("imeiid", DeviceInfo.getImei(app))
                .params("uuid", DeviceInfo.getDeviceUuid(app))
                .params("weixincode", code)
                .params("account_type", "3");
        request.execute(new LoginHttpCallback(callback));
    }

    public static void loginByPhone(String phone, String smsCode, LoginCallback callback) {
        AppApplication app = AppApplication.getInstance();
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/user/login" + ApiEndpoints.getAppVersionQuery())
                .params("deviceid", DeviceInfo.getAndroidId(app))
                .params("imeiid", DeviceInfo.getImei(app))
                .params("uuid", DeviceInfo.getDeviceUuid(app))
                .params("phone", phone)
                .params("smscode", smsCode)
                .params("account_type", "2");
        request.execute(new LoginHttpCallback(callback));
    }

    public static void loginByPassword(String phoneArea, String account, String password, String picCode, LoginCallback callback) {
        AppApplication app = AppApplication.getInstance();
        PostRequest request = OkGo.post(ApiEndpoints.apiBaseUrl + "/user/login" + ApiEndpoints.getAppVersionQuery())
                .params("deviceid", DeviceInfo.getAndroidId(app))
                .params("imeiid", DeviceInfo.getImei(app))
                .params("uuid", DeviceInfo.getDeviceUuid(app))
                .params(StringUtil2.isEmail(account) ? "mail" : "phone", account)
                .params("phone_area", phoneArea)
                .params("pwd", Md5Utils.md5Permuted(password))
                .params("img_code", picCode)
                .params("account_type", StringUtil2.isEmail(account) ? "5" : "4")
                .connTimeOut(6 * 1000);
        request.execute(new LoginHttpCallback(callback));

    }

    /**
     * Copies the help API's unread count into FeatureManager.activeTaskCount, clamping anything
     * not positive to 0: unread 3 gives 3, while unread -1, a null reply or a non-zero iRet gives
     * 0; listeners are notified in every case.
     */
    private static void refreshUnreadCount() {
        AppHelpApi.fetchAppHelp(result -> {
            if (result != null && result.iRet == 0) {
                if (result.unread > 0) {
                    FeatureManager.activeTaskCount = result.unread;
                } else {
                    FeatureManager.activeTaskCount = 0;
                }
            } else {
                FeatureManager.activeTaskCount = 0;
            }
            FeatureManager.getInstance().notifyListeners();
        });
    }

    public interface LoginCallback {
        void onResult(int code, String msg, LoginResponse response);
    }

    /**
     * Shared by every login path so that parsing, error mapping and success side effects stay the
     * same; it holds only the caller's LoginCallback, which gets a null response on HTTP error,
     * transport failure or parse error.
     */
    private static class LoginHttpCallback extends BaseCallBack {

        private LoginCallback callback;

        public LoginHttpCallback(LoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(int errorCode, String errMsg, Response response) {
            callback.onResult(errorCode, errMsg, null);
        }

        @Override
        public void onFailure(Exception exception, String string) {
            // With no exception but a body, the body is read as the server's error JSON:
            // {"iRet":1001,"sMsg":"x"} yields 1001 and "x", a body without iRet yields the
            // NETWORK_BUSY code, and non-JSON falls to the catch; every other case reports
            // NETWORK_BUSY.
            if (exception == null && !TextUtils.isEmpty(string)) {
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    int iRet = jsonObject.optInt("iRet", ErrorCode.NETWORK_BUSY.getCode());
                    String sMsg = jsonObject.optString("sMsg");
                    callback.onResult(iRet, sMsg, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
                }
            } else {
                callback.onResult(ErrorCode.NETWORK_BUSY.getCode(), ErrorCode.NETWORK_BUSY.getMessage(), null);
            }
        }

        @Override
        public void onSuccess2(String response) {
            try {
                Gson gson = new Gson();
                LoginResponse result = gson.fromJson(response, LoginResponse.class);
                // A null result from an empty body, or a success without data, throws here or on
                // the next line and is reported as ERR_ANALYSIS before any session state is
                // touched.
                if (result.iRet == 0) {
                    if (!TextUtils.isEmpty(result.data.userId)) {
                        // The userid cookie is only written when the reply carries a non-empty
                        // userId; otherwise no cookie call is made.
                        CookieManager2.getInstance().setCookie("userid", result.data.userId);
                    }
                    UserCenter.getInstance().setUserInfo(result.data);
                    UserCenter.getInstance().savePhone(UserInfo.ACCOUNT_TYPY_MAIL.equals(result.data.accountType) ? result.data.mail : result.data.phone);
                    // The raw reply, not the parsed object, is cached; this is what
                    // login(callback, true) later replays.
                    UserCenter.getInstance().saveAccountCache(response);
                    EventBus.getDefault().post(new UserCenter.AccountEvent());
                    StatManager.reportEvent(ReportEvent.ACCOUNT_LOGIN.path);

                    UmTokenReporter.reportUmToken(MessagePushManager.getInstance().getRegistrationId());
                    if (!AppBuildConfig.FLAG_COMBINED) {
                        CrashReport.setUserId(UserCenter.getInstance().getUserId());
                    }
                    refreshUnreadCount();
                } else {
                    // A non-zero iRet changes no session state and only posts LoginEvent; the
                    // callback below still gets the parsed result with the server's code and
                    // message.
                    EventBus.getDefault().post(new UserCenter.LoginEvent());
                }
                callback.onResult(result.iRet, result.sMsg, result);

            } catch (Exception e) {
                e.printStackTrace();
                callback.onResult(ErrorCode.ERR_ANALYSIS.getCode(), ErrorCode.ERR_ANALYSIS.getMessage(), null);
            }
        }
    }

}
