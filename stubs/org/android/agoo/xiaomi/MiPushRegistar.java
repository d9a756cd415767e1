/* A plain stand-in, written for this project, for the push SDK's vendor-channel registrar: it records the app id it was given; nothing leaves the machine. */
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    static String appId;

    public static void register(Context context, String id, String key) {
        appId = id;
    }
}
