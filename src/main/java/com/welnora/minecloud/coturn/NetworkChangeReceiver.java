/*
 * Reacts to connectivity broadcasts by driving Coturn. With no active network, it resets Coturn
 * using the application context and then calls onNetworkLost. With an active network, it calls
 * Coturn.initIfNeeded.
 */
package com.welnora.minecloud.coturn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.welnora.minecloud.coturn.util.CoturnLog;

/**
 * 网络相关的接收者
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Empty or null messages are skipped; the rest go to the "java_net" debug tag.
     */
    private static void logMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            CoturnLog.logDebug("java_net", message);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is unavailable, the broadcast is ignored.
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network is taken to mean the device is offline.
            if (activeNetworkInfo == null) {
                logMessage("not connected to the internet, reset coturn.");
                Coturn.reset(context.getApplicationContext());
                Coturn.onNetworkLost(context);
            } else {
                logMessage("connected to the internet, initialize coturn if need.");
                Coturn.initIfNeeded(context);
            }
        }
    }
}
