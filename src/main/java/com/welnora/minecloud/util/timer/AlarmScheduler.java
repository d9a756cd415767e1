/*
 * Schedules one-shot AlarmManager alarms that deliver a broadcast carrying each AlarmTimer's
 * action. It keeps a registry of the timers by action so they can be looked up, cancelled or
 * forgotten.
 */
package com.welnora.minecloud.util.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.welnora.minecloud.base.AppApplication;

import java.util.Hashtable;

public class AlarmScheduler {
    private static Hashtable<String, AlarmTimer> alarms = new Hashtable<String, AlarmTimer>();

    public static AlarmTimer getAlarm(String action) {
        return alarms.get(action);
    }

    /**
     * 利用系统提供的定时器服务来实现定时任务
     */
    public static void schedule(AlarmTimer timer) {
        try {
            AlarmManager am = (AlarmManager) AppApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            long now = SystemClock.elapsedRealtime();
            // Uses the elapsed-realtime clock with a WAKEUP alarm, so the delay includes deep
            // sleep and the device is woken when the alarm is due.
            long time = now + timer.getInterval();

            Intent intent = new Intent(timer.getAction());
            // With request code 0 and FLAG_UPDATE_CURRENT, scheduling the same action again yields
            // the same PendingIntent, so am.set replaces the earlier alarm and the map entry is
            // overwritten.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppApplication.getInstance(), 0, 
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            timer.setPendingIntent(pendingIntent);

            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent);
            alarms.put(timer.getAction(), timer);
        } catch (Exception e) {
            Log.e("AlarmScheduler", "Failed to schedule alarm for action " + timer.getAction(), e);
        }
    }

    public static void cancel(AlarmTimer timer) {
        PendingIntent pendingIntent = timer.getPendingIntent();
        if (pendingIntent != null) {
            AlarmManager am = (AlarmManager) AppApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            timer.setPendingIntent(null);
        }
        alarms.remove(timer.getAction());
    }

    /**
     * Only forgets the timer; unlike cancel it leaves any alarm already set with the system in
     * place.
     */
    public static void removeAlarm(AlarmTimer alarm) {
        synchronized (AlarmScheduler.class) {
            alarm.setPendingIntent(null);
            alarms.remove(alarm.getAction());
        }
    }
}
