/* A plain stand-in, written for this project, for the push/analytics SDKs' common set-up: it records the app key; nothing leaves the machine. */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    static boolean logEnabled;
    static String appKey;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, int deviceType, String key) {
        appKey = key;
    }
}
