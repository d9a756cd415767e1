/*
 * Sends and listens for app-internal broadcasts through the support library's
 * LocalBroadcastManager, which is bound to the application context. It defines two action names,
 * one for device-name changes and one for upgrade changes.
 */
package com.welnora.minecloud.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welnora.minecloud.base.AppApplication;

public class BroadcastUtils {

    public static final String DEVICE_NAME_CHANGED_ACTION = "device_name_changed";
    public static final String UPGRADE_CHANGE_ACTION = "upgrade_change";


    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(AppApplication.getInstance());
    }

    /**
     * The intent carries only the action, so receivers registered through
     * getLocalBroadcastManager() for that action get no extras.
     */
    public static void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(AppApplication.getInstance()).sendBroadcast(intent);
    }
}
