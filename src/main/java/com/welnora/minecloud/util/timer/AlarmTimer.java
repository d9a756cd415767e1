/*
 * Timer backed by AlarmScheduler; it uses no slot, so its index is -1. Its action string both
 * names the broadcast and keys the scheduler's registry, and fire cancels its alarm and
 * unregisters it.
 */
package com.welnora.minecloud.util.timer;

import android.app.PendingIntent;

public class AlarmTimer extends AbstractTimer {
    private PendingIntent pendingIntent;
    private String action;

    public AlarmTimer(String action, long interval, TimerCallback callback) {
        super(-1, interval, callback);
        this.setAction(action);
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    public String getAction() {
        return this.action;
    }

    @Override
    public void fire() {
        AlarmScheduler.cancel(this);
    }
}
