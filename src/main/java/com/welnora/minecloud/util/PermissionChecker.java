/*
 * Reports whether permissions, or the hardware and storage behind them, are unusable, using the
 * application context kept since construction. On Android 6.0 and later, hasPermissions asks
 * ContextCompat through lacksPermission. On earlier versions it probes the camera by opening it
 * and checks the external storage state instead.
 */
package com.welnora.minecloud.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_GRANTED = 1;

    public static final int REQUEST_CODE_CAMERA = 110;
    public static final int REQUEST_CODE_STORAGE_READ = 120;

    public static final int REQUEST_CODE_121 = 121;
    public static final int REQUEST_CODE_122 = 122;
    public static final int REQUEST_CODE_123 = 123;
    public static final int REQUEST_CODE_124 = 124;

    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Context appContext;

    public PermissionChecker(Context context) {
        // Only the application context is kept, so the checker does not hold on to a passed-in
        // Activity.
        appContext = context.getApplicationContext();
    }

    private boolean isEmpty(CharSequence str) {
        return str == null || str.length() <= 0;
    }

    public boolean lacksPermission(String p) {
        // Only PERMISSION_DENIED counts as lacking; any other result gives false.
        return ContextCompat.checkSelfPermission(appContext, p) == PackageManager.PERMISSION_DENIED;
    }

    public boolean isCameraAvailable() {
        boolean checkHighApiLevel = true;
        Camera camera = null;
        try {
            // Availability is judged only by whether Camera.open throws. An opened camera is
            // released at once so it is not left held, and a release failure is printed without
            // changing the answer.
            camera = Camera.open();
        } catch (Exception e) {
            checkHighApiLevel = false;
        }
        if (camera != null) {
            try {
                camera.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return checkHighApiLevel;
    }

    /**
     * Android 6.0 及以上：任一权限未授予时返回 true；
     * 以下版本：相机不可用时返回 true，读存储权限在存储未挂载时返回 true。
     */
    public boolean hasPermissions(String... permissions) {
        // The first hit decides the result. Before 6.0, a READ_EXTERNAL_STORAGE entry returns at
        // once from the mount state, so later entries are never examined. An empty array returns
        // false.
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (lacksPermission(permission)) {
                    return true;
                }
            } else {
                if (!isEmpty(permission) && permission.equals(Manifest.permission.CAMERA) && !isCameraAvailable()) {
                    return true;
                }
                if (!isEmpty(permission) && permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return !isExternalStorageMounted();
                }
            }
        }
        return false;
    }

    /**
     * check if sdcard is mounted
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Storage that is mounted read-only also counts as mounted.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
