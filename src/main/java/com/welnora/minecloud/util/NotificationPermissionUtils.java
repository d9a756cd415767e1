/*
 * Checks through AppOpsManager whether the app may post notifications. From KitKat on, it
 * reflectively calls checkOpNoThrow with three arguments: the op code read from a static
 * AppOpsManager field, the app's uid and the package name. It then tests the result for
 * MODE_ALLOWED.
 */
package com.welnora.minecloud.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 检测当前系统的通知权限是否已经授权
 */
public class NotificationPermissionUtils {

    private final static String OP_NAME_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private final static String CHECK_OP_METHOD_NAME = "checkOpNoThrow";

    public static boolean isNotificationEnabled(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_METHOD_NAME, Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_NAME_POST_NOTIFICATION);

                // The field is static, so the object passed to get is ignored; the boxed op code
                // is then unboxed to int.
                int value = (int) opPostNotificationValue.get(Integer.class);
                int result = (int) checkOpNoThrowMethod.invoke(ops, value, uid, pkg);
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Before KitKat, and after any reflection or invocation failure, the answer defaults to
        // true.
        return true;
    }

}
