package com.welnora.minecloud.net.http;

/**
 * Prints the exceptions met while logging HTTP traffic; off unless setEnabled(true) (combined builds).
 */
public class ExceptionLogger {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        ExceptionLogger.enabled = enabled;
    }

    public static void log(Throwable e) {
        if (enabled && e != null) {
            e.printStackTrace();
        }
    }
}
