/*
 * Three hooks that NotificationManager reads to allow a notification and choose its sound.
 */
package com.welnora.minecloud.manager.push;

public interface NotificationPolicy {
    boolean shouldNotify();

    String getSoundUri();

    boolean isEnabled();
}
