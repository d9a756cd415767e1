/*
 * Static helper that posts one system notification per push message type. showMessageNotification
 * cancels the notification last shown for the handler's type, builds a PendingIntent that
 * broadcasts the serialized handler to NotificationProxyBroadcastReceiver, and posts a new
 * notification through showNotification. showNotification applies a global silent flag and the
 * handler's NotificationPolicy to decide whether to post at all and which sound, vibration and
 * light defaults to use. Ids come from a shared counter and are remembered per type in
 * notificationIds.
 */
package com.welnora.minecloud.manager.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

import java.util.HashMap;
import java.util.Map;

public class NotificationManager {
    private static String TAG = NotificationManager.class.getSimpleName();

    private static android.app.NotificationManager systemManager;

    /**
     * Starts at 0 and is pre-incremented, so posted ids start at 1 and a return of 0 means nothing
     * was posted.
     */
    private static int lastNotificationId = 0;

    private static boolean silent = false;

    /**
     * Maps a message type to the id of its latest notification; a suppressed post stores 0 here.
     */
    private static Map<String, Integer> notificationIds = new HashMap<String, Integer>();

    private static int showNotification(Context context,
                                        String ticker,
                                        String title,
                                        String content,
                                        PendingIntent intent,
                                        NotificationPolicy policy) {

        // Silent mode or a disabled policy suppresses the post and returns 0.
        if (silent || (policy != null && !policy.isEnabled())) {
            return 0;
        }
        Notification.Builder builder =
                new Notification.Builder(context)
                        .setAutoCancel(true)
                        .setTicker(ticker)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis());
        if (intent != null) {
            builder.setContentIntent(intent);
        }

        // No policy means default sound, vibration and lights; shouldNotify with a sound URI swaps
        // that sound in for the default; shouldNotify without one keeps the default sound;
        // shouldNotify false keeps vibration and lights with no sound.
        if (policy != null) {
            if (policy.shouldNotify()) {
                if (policy.getSoundUri() != null) {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    builder.setSound(Uri.parse(policy.getSoundUri()));
                } else {
                    builder.setDefaults(Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                }
            } else
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else
            builder.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        Notification notification = builder.getNotification();
        // The id is taken from the counter here and read back on the next line, so the returned
        // value is the id just posted.
        getSystemManager().notify(nextNotificationId(), notification);
        return lastNotificationId;
    }

    private static android.app.NotificationManager getSystemManager() {
        if (systemManager == null) {
            systemManager = (android.app.NotificationManager) AppApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return systemManager;
    }

    private static PendingIntent createPendingIntent(Context context, MessageHandler handler) {
        Intent intent = new Intent();
        intent.setClass(context, NotificationProxyBroadcastReceiver.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("MessageHandler", handler);
        intent.putExtras(bundle);

        // The request code comes from the current time truncated to int, so successive
        // PendingIntents differ and FLAG_UPDATE_CURRENT does not overwrite an earlier one's
        // handler extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void showMessageNotification(String ticker,
                                               String title,
                                               String content,
                                               MessageHandler handler) {

        // A null handler posts nothing.
        if (handler != null) {
            // Example: a second message of type x cancels the id 1 stored for x, posts id 2 and
            // stores 2, so each type shows at most one notification.
            if (notificationIds.containsKey(handler.getMessageType())) {
                int id = notificationIds.get(handler.getMessageType());
                getSystemManager().cancel(id);
            }
            int notificationId = showNotification(AppApplication.getInstance(), ticker, title, content, createPendingIntent(AppApplication.getInstance(), handler), handler);
            notificationIds.put(handler.getMessageType(), notificationId);
        }
    }

    /**
     * Global switch read by showNotification; true suppresses every later post until it is
     * cleared.
     */
    public static void setSilent(boolean silent) {
        NotificationManager.silent = silent;
    }

    private static int nextNotificationId() {
        return ++lastNotificationId;
    }
}
