/*
 * Logs each broadcast it receives. For the close-system-dialogs action it also logs the reason
 * extra, with a separate line for home key, recent apps, lock and assist, and then asks
 * StatManager to collect page time.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String TAG = "HomeReceiver";
    /**
     * Name of the extra read from the intent; the four constants below are compared against its
     * value.
     */
    private static final String REASON_KEY = "reason";
    private static final String RECENT_APPS = "recentapps";
    private static final String HOME_KEY = "homekey";
    private static final String LOCK = "lock";
    private static final String ASSIST = "assist";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        XLLog.info(TAG, "onReceive: action: " + action);
        // TextUtils.equals accepts a null action, which simply fails the check.
        if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra(REASON_KEY);
            XLLog.info(TAG, "reason: " + reason);
            // Calling equals on the constant keeps a null reason from throwing; a null reason then
            // matches no branch.
            if (HOME_KEY.equals(reason)) {
                // 短按Home键
                XLLog.info(TAG, "homekey");

            } else if (RECENT_APPS.equals(reason)) {
                // 长按Home键 或者 activity切换键
                XLLog.info(TAG, "long press home key or activity switch");

            } else if (LOCK.equals(reason)) {
                // 锁屏
                XLLog.info(TAG, "lock");

            } else if (ASSIST.equals(reason)) {
                XLLog.info(TAG, "assist");
            }
            // Runs for every close-system-dialogs broadcast, whatever the reason, including an
            // unknown or missing one.
            StatManager.collectPageTime();
        }

    }

}
