/*
 * Wraps one private SharedPreferences file named by PREFS_NAME, so remove, putString and getString
 * all read and write the same store.
 */
package com.welnora.stat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    public static final String PREFS_NAME = "stat_one_cloud";

    public static void remove(Context ctx, String key) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the change is stored before the method returns.
        settings.edit().remove(key).commit();
    }

    public static void putString(Context context, String key,
                                    String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields null, not an empty string.
        return settings.getString(key, null);
    }
}
