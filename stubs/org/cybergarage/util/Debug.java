/* A small replacement, written for this project, of the CyberLink UPnP library's debug switch: on() makes the control point print what it does. */
package org.cybergarage.util;

public final class Debug {
    private static volatile boolean enabled;

    public static void on() {
        enabled = true;
    }

    public static void message(String msg) {
        if (enabled) {
            System.out.println("CyberGarage message : " + msg);
        }
    }
}
