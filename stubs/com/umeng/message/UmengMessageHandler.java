/* A plain stand-in, written for this project, for the push SDK's message handler: the app overrides it; by default a message is only logged (nothing is shown). */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void dealWithCustomMessage(Context context, UMessage msg) {
        Log.d("UmengMessageHandler", "custom message: " + msg.custom);
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Log.d("UmengMessageHandler", "notification message: " + msg.custom);
    }
}
