package com.welnora.stat.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keeps the resume time of a page in PrefsUtil under the page key and the context's class name,
 * and turns it into a duration on pause.
 */
public class PageTimeStore {

    public static void saveResumeTime(Context context, String key, String className, String timeMs) {
        PrefsUtil.putString(context, key + "_" + className, timeMs);
    }

    /**
     * Returns the milliseconds since the saved resume time and forgets it, or null when no resume
     * time was saved.
     */
    public static String getDuration(Context context, String key, String className, String timeMs) {
        String resumeTime = PrefsUtil.getString(context, key + "_" + className);
        if (TextUtils.isEmpty(resumeTime)) {
            return null;
        }
        PrefsUtil.remove(context, key + "_" + className);
        return String.valueOf(Long.parseLong(timeMs) - Long.parseLong(resumeTime));
    }
}
