package com.welnora.minecloud.util;

import android.os.Build;

/**
 * Dotted version numbers of the box firmware, and the phone model.
 */
public class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Compares part by part as numbers: "1.0.310" is above "1.0.309", "1.1" equals "1.1.0".
     * A part that is no number counts as 0; a null version is below any other.
     */
    public static int compareVersion(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? ResourceUtils.parseInt(a[i], 0) : 0;
            int y = i < b.length ? ResourceUtils.parseInt(b[i], 0) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static int compare(String v1, String v2) {
        return compareVersion(v1, v2);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
