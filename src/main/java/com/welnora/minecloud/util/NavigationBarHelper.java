/*
 * Decides whether the device shows an on-screen navigation bar. It starts from the framework's
 * boolean resource and lets the qemu.hw.mainkeys system property override that result when the
 * property can be read.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Method;

public final class NavigationBarHelper {

    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Resources rs = context.getResources();
        // Returns 0 when the framework has no such resource, which leaves the default of false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            // The hidden SystemProperties.get is reached by reflection. A value of "1" forces
            // false, "0" forces true, any other value keeps the resource result, and any
            // reflection failure is ignored.
            String navBarOverride = (String) getMethod.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            //do nothing;
        }
        return hasNavigationBar;
    }

}
