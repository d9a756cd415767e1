/*
 * Receives the broadcast fired when a push notification is tapped, reads the serialized
 * MessageHandler that NotificationManager stored under "MessageHandler", and calls its
 * onNotificationClicked; a missing extra is ignored.
 */
package com.welnora.minecloud.manager.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationProxyBroadcastReceiver extends BroadcastReceiver {

    public NotificationProxyBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageHandler handler = (MessageHandler) intent.getSerializableExtra("MessageHandler");

        if (handler != null)
            handler.onNotificationClicked(context);
    }
}
