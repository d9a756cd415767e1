/*
 * Stores and reads response text for a URL as a UTF-8 file under a protocol folder in the app
 * cache directory. Each file is named by the MD5 digest of the URL's path and trimmed query. All
 * errors are printed and swallowed: a failed read returns an empty string, and a failed write just
 * leaves no file.
 */
package com.welnora.minecloud.util;

import android.net.Uri;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;

import java.io.File;

public class ProtocolCache {
    private static final String CACHE_DIR_NAME = "protocol/";
    private static final String CHARSET_NAME = "UTF-8";

    public static String readProtocolCache(String url) {
        String newContent = "";
        try {
            String cacheKey = buildCacheKey(url);
            if (!TextUtils.isEmpty(cacheKey)) {
                File cacheFile = new File(AppApplication.getInstance().getCacheDir(), CACHE_DIR_NAME + cacheKey);
                newContent = FileUtils.readFileToString(cacheFile, CHARSET_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newContent;
    }

    public static void writeProtocolCache(String url, String result) {
        try {
            String cacheKey = buildCacheKey(url);
            if (!TextUtils.isEmpty(cacheKey)) {
                File cacheFile = new File(AppApplication.getInstance().getCacheDir(), CACHE_DIR_NAME + cacheKey);
                FileUtils.writeStringToFile(cacheFile, result, CHARSET_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 缓存键为路径与去掉签名参数后的查询串的摘要
    private static String buildCacheKey(String url) {
        Uri uri = Uri.parse(url);
        // Example: "/api/x?a=1&sign=abc&t=2" is keyed on "/api/x?a=1", because everything from the
        // first "&sign=" on is dropped, later parameters included. A "sign=" at the start of the
        // query is kept.
        String query = TextUtils.isEmpty(uri.getQuery()) ? "" : "?" + uri.getQuery().split("&sign=", 2)[0];
        return Md5Utils.md5Hex(uri.getPath() + query);
    }
}
