/*
 * Holds the API base hosts, endpoint paths and signing helpers. Signing decisions go to
 * VodManager's data listener: whether LAN protocol signing is on, what the sign param string is,
 * and whether a response is a sign error. With no listener, signing is off, the params are empty
 * and there is no sign error. BASE_HOST and VOD_BASE_HOST copy HOST_RELEASE when the class is
 * initialized, so assigning HOST_RELEASE later does not change them.
 */
package com.cyvolio.yueyangvod.net.base;

import android.net.Uri;
import android.text.TextUtils;

import com.cyvolio.yueyangvod.common.VodManager;

import okhttp3.Response;

public class UrlConstants {
    public static String HOST_RELEASE = "http://vod-api.example/tvbox";
    public static String BASE_HOST = UrlConstants.HOST_RELEASE;

    public static String VOD_BASE_HOST = BASE_HOST;
    public static final String HOST_TEST = "http://10.10.63.253:8888";

    public static final String VOD_CATEGORY = "/v1/category/video"; // Vod 推荐分类
    public static final String SUB_CATEGORY = "/v1/category/video/sub"; // Vod 视频二级分类
    public static final String VOD_VIDEO = "/v1/video/"; // Vod 视频

    public static final String VOD_USER_CATEGORY = "/v1/video/user/"; // Vod 用户日志
    public static final String VOD_USER_UPDATE = "/v1/video/user"; // Vod 用户日志

    public static final String LAUNCHER_VIDEO = "/v1/video/home"; // Launcher 首页视频
    public static final String URL_MEDIA_GUIDE = "file:///android_asset/web/guide_media_settings.html";//multi_media
    public static final String URL_MEDIA_GUIDE_ZH = "file:///android_asset/web/zh_guide_media_settings.html";//multi_media

    public static final String ALMANAC = "/v1/almanac"; // 黄历

    public static String ONLINE_SUBTITLE_URL = "http://subtitle-api.example/oracle/subtitle?"; // 在线字幕接口

    /**
     * The status reported to callbacks when a response is judged a sign error.
     */
    public static final int SIGN_ERROR_HTTP_CODE = 403;

    /**
     * The timeout type is passed through to the listener, which decides what each value means.
     */
    public static final int SIGN_TIME_OUT_NORMAL = 1;
    public static final int SIGN_TIME_OUT_LONG = 2;
    public static final int SIGN_TIME_OUT_EXTRA_LONG = 3;

    //添加签名
    public static String addSignParams(String url, int timeOutType) {
        // A null or empty URL becomes "" and is returned without signing.
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            //file协议不用加签名
            if (url.startsWith("file")) {
                return url;
            }

            //是否需要进行加签名操作
            if (!UrlConstants.shouldLanProtocolSecret()) {
                return url;
            }

            Uri uri = Uri.parse(url);
            // A URL that already carries a sign param is returned as-is to avoid signing it twice.
            String querySign =uri.getQueryParameter("sign");
            if (!TextUtils.isEmpty(querySign)) {
                return url;
            }

            if (url.contains("?")) {
                url += "&" + UrlConstants.getSignParams(url, timeOutType);
            } else {
                url += "?" + UrlConstants.getSignParams(url, timeOutType);
            }
        }

        return url;
    }

    /**
     * Returns "" when no listener is set.
     */
    public static String getSignParams(String url, int timeOutType) {
        VodManager.AppDataListener dataListener = VodManager.getInstance().getAppDataListener();
        if (dataListener != null) {
            return dataListener.getSignParams(url, timeOutType);
        }
        return "";
    }

    /**
     * 检查是否存在签名错误
     * @param response 响应
     * @return 是否存在签名错误
     */
    public static boolean isSignError(Response response) {
        // Without a listener nothing counts as a sign error.
        VodManager.AppDataListener dataListener = VodManager.getInstance().getAppDataListener();
        if (dataListener != null) {
            return dataListener.isSignError(response);
        }

        return false;
    }

    /**
     * 是否需要给局域网协议进行加密
     */
    public static boolean shouldLanProtocolSecret() {
        VodManager.AppDataListener dataListener = VodManager.getInstance().getAppDataListener();
        // Signing is on only when a listener exists and it reports true.
        return  dataListener != null && dataListener.shouldLanProtocolSecret();
    }
}
