/*
 * Base class for a handler of one push message type: a subclass names the type and processes the
 * whole JSON string that MessagePushManager dispatches to it. It is Serializable so
 * NotificationManager can place it in a notification's intent and
 * NotificationProxyBroadcastReceiver can hand it back on a tap through onNotificationClicked. Its
 * NotificationPolicy defaults play the platform sound and follow the app's notification switch.
 */
package com.welnora.minecloud.manager.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppConfig;

import java.io.Serializable;

public abstract class MessageHandler implements Serializable, NotificationPolicy {
    public abstract String getMessageType();

    public abstract void handleMessage(String msg);

    /**
     * Maps getMessageType() to this handler; a later handler of the same type replaces it, and
     * MessagePushManager.init must have run first.
     */
    public void register() {
        MessagePushManager.getInstance().registerHandler(this.getMessageType(), this);
    }

    public void onNotificationClicked(Context context) {
    }

    public void openApp(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        Intent intent = pkgManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setPackage(null);
            // NEW_TASK lets the start succeed from a non-Activity context such as the application
            // or a receiver.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openActivityByName(Context context, String name) {
        startActivityByName(context, name, null);
    }

    public void openUrl(Context context, String name) {
        if (name == null || TextUtils.isEmpty(name.trim()))
            return;

        // If no app can handle the URI, startActivity throws ActivityNotFoundException, and this
        // method does not catch it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void startActivityByName(Context context, String name, Bundle bundle) {
        if (name == null || TextUtils.isEmpty(name.trim()))
            return;

        Intent intent = new Intent();
        intent.setClassName(context, name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldNotify() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return AppConfig.getInstance().isNotificationSwitch();
    }

    @Override
    public String getSoundUri() {
        return null;
    }
}
