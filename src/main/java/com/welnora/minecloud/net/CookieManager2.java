/*
 * Keeps one process-wide map from cookie name to value and stores it in the "user"
 * SharedPreferences as a "name=value;" header string, AES-encrypted and then Base64-encoded.
 * Loading prefers the encrypted key and falls back to the older plain Base64 key; parsing either
 * one calls save, which writes the encrypted form and removes the old key. Every mutator saves at
 * once, and getHeaders writes "origin" and "peerid" into the stored map, so those values are saved
 * too. Errors in loading, parsing and saving are logged and not thrown.
 */
package com.welnora.minecloud.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.util.AesHelper;
import com.welnora.minecloud.util.XLLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CookieManager2 {
    public static final String COOKIE_HEADER = "Cookie";
    public static final String SET_COOKIE_HEADER = "Set-Cookie";

    private static final String PREFS_NAME = "user";
    private static final String KEY_COOKIE = "Cookie";
    private static final String KEY_ENCRYPTED_COOKIE = "sCookie";

    private static final String LOG_TAG = CookieManager2.class.getSimpleName();

    private static CookieManager2 instance;

    private Map<String, String> cookies;

    private CookieManager2() {
        try {
            cookies = new HashMap<String, String>();

            SharedPreferences sp = AppApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // If neither key exists, the fallback decodes "" to an empty string and
            // setCookiesFromHeader does nothing.
            String encryptedCookie = sp.getString(KEY_ENCRYPTED_COOKIE, "");
            if (!TextUtils.isEmpty(encryptedCookie)) {
                byte[] bytesUseBase64 = Base64.decode(encryptedCookie, Base64.DEFAULT);//Base64解码

                String cookie = new String(AesHelper.decryptWithDefaultKey(bytesUseBase64));
                setCookiesFromHeader(cookie);
            } else {//兼容旧的逻辑
                String cookie = sp.getString(KEY_COOKIE, "");

                byte[] bytesUseBase64 = Base64.decode(cookie, Base64.DEFAULT);//Base64解码

                setCookiesFromHeader(new String(bytesUseBase64));
            }
        } catch (Exception e) {
            e.printStackTrace();
            XLLog.f(LOG_TAG, "读取缓存的cookie异常：" + e);
        }
    }

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    public static CookieManager2 getInstance() {
        if (instance == null)
            instance = new CookieManager2();
        return instance;
    }

    /**
     * With needVerifyCookie and no usable session id the result is ""; otherwise each entry is
     * written with a trailing ";", for example "sessionid=s;origin=1;".
     */
    private String buildCookieString(boolean needVerifyCookie, boolean filter) {
        if (needVerifyCookie && TextUtils.isEmpty(getSessionId())) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        Map<String, String> cookies = filter ? getFilteredCookies() : getHeaders();

        Set<Map.Entry<String, String>> entries = cookies.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }

        return builder.toString();
    }

    private void putCookie(String name, String value) {
        // "deleted" in any letter case is stored as an empty value.
        if ("deleted".equalsIgnoreCase(value)) {
            value = "";
        }
        cookies.put(name, value);
    }

    private void save() {
        try {
            SharedPreferences sp = AppApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            //加密
            String cookie = getCookieHeader();
            byte[] cookieBytes = AesHelper.encryptWithDefaultKey(cookie.getBytes());
            String bytesUseBase64 = Base64.encodeToString(cookieBytes, Base64.DEFAULT);

            // commit writes synchronously, and removing KEY_COOKIE finishes the move to the
            // encrypted format.
            sp.edit().putString(KEY_ENCRYPTED_COOKIE, bytesUseBase64).remove(KEY_COOKIE).commit();

        } catch (Exception e) {
            e.printStackTrace();
            XLLog.f(LOG_TAG, "缓存cookie异常：" + e);
        }
    }

    public String getCookieString(boolean needVerifyCookie) {
        return buildCookieString(needVerifyCookie, false);
    }

    /**
     * Sets the cookies from header string
     */
    public void setCookiesFromHeader(String headerString) {
        try {
            if (!TextUtils.isEmpty(headerString)) {
                String[] cookies = headerString.split(";");

                for (String c : cookies) {
                    try {
                        if (c.contains("=")) {
                            // The split stops at the first "=", so "b=x=y" stores b as "x=y";
                            // segments without "=" are skipped.
                            String[] nameValue = c.split("=", 2);
                            putCookie(nameValue[0].trim(), nameValue[1].trim());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        XLLog.f(LOG_TAG, "设置cookie异常：" + e);
                    }
                }
                // Saves once, after all pairs have been parsed.
                save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            XLLog.f(LOG_TAG, "设置cookie异常：" + e);
        }
    }

    public void setCookie(String name, String value) {
        putCookie(name, value);
        save();
    }

    /**
     * Gets all cookies, after adding origin and peerid
     *
     * @return map with all cookies
     */
    public Map<String, String> getHeaders() {


        // These go into the stored map itself, not into a copy.
        cookies.put("origin","1");
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            cookies.put("peerid", DeviceManager.getInstance().getCurrentDevice().getPeerId());
        }
        return cookies;
    }

    /**
     * 过滤掉验证码cookie
     */
    public Map<String, String> getFilteredCookies() {
        this.cookies = getHeaders();
        // A new map is returned, so the stored cookies keep both verification-code entries.
        Map<String, String> cookies = new HashMap<>();
        for (String key : this.cookies.keySet()) {
            if (!"img_verify_code_key".equals(key) && 
                    !"img_verify_code_key2".equals(key)) {
                cookies.put(key, this.cookies.get(key));
            }
        }
        return cookies;
    }

    public String getCookieHeader() {
        return getCookieString(false);
    }

    public String getFilteredCookieHeader() {
        return buildCookieString(false, true);
    }

    public String getUserId() {
        String userid = getHeaders().get("userid");
        // An empty or "deleted" value is returned as "".
        if (TextUtils.isEmpty(userid) || "deleted".equalsIgnoreCase(userid)) {
            userid = "";
        }
        return userid;
    }

    public String getSessionId() {
        String sessionId = getHeaders().get("sessionid");
        if (TextUtils.isEmpty(sessionId) || "deleted".equalsIgnoreCase(sessionId)) {
            sessionId = "";
        }

        return sessionId;
    }

    public void clearCookies() {
        // Even after clear, save calls getHeaders, so the stored string still holds origin and,
        // when a device is selected, peerid.
        CoturnManager.closeAll(AppApplication.getInstance());
        cookies.clear();
        save();
    }
}
