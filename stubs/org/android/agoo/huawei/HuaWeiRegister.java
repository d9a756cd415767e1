/* A plain stand-in, written for this project, for the push SDK's vendor-channel registrar: it records the registration; nothing leaves the machine. */
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    static boolean registered;

    public static void register(Application application) {
        registered = true;
    }
}
