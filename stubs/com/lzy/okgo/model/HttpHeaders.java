// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.model;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/** The default Accept-Language and User-Agent sent with every request, built from the locale. */
public class HttpHeaders {

    private static String acceptLanguage;
    private static String userAgent;

    /** Null makes the next read rebuild it from the current default locale. */
    public static void setAcceptLanguage(String language) {
        acceptLanguage = language;
    }

    public static String getAcceptLanguage() {
        if (TextUtils.isEmpty(acceptLanguage)) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            StringBuilder sb = new StringBuilder(language);
            if (!TextUtils.isEmpty(country)) {
                sb.append('-').append(country).append(',').append(language).append(";q=0.8");
            }
            acceptLanguage = sb.toString();
        }
        return acceptLanguage;
    }

    /** Null makes the next read rebuild it from the device and the current default locale. */
    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            Locale locale = Locale.getDefault();
            StringBuilder sb = new StringBuilder("Mozilla/5.0 (Linux; U; Android ");
            sb.append(Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE).append("; ");
            sb.append(locale.getLanguage().toLowerCase(Locale.ENGLISH));
            if (!TextUtils.isEmpty(locale.getCountry())) {
                sb.append('-').append(locale.getCountry().toLowerCase(Locale.ENGLISH));
            }
            if (!TextUtils.isEmpty(Build.MODEL)) {
                sb.append("; ").append(Build.MODEL);
            }
            if (!TextUtils.isEmpty(Build.ID)) {
                sb.append(" Build/").append(Build.ID);
            }
            sb.append(") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            userAgent = sb.toString();
        }
        return userAgent;
    }
}
