/* A plain stand-in, written for this project, for the analytics SDK's agent: it records its settings and sends nothing. */
package com.umeng.analytics;

public class MobclickAgent {
    static boolean catchUncaughtExceptions = true;

    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }
}
