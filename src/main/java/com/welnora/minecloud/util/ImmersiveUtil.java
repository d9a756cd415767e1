package com.welnora.minecloud.util;

import android.os.Build;

/**
 * Immersive full screen (system bars hidden until swiped in) exists from API 19.
 */
public class ImmersiveUtil {

    private ImmersiveUtil() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
