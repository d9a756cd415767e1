/*
 * Receives broadcasts and ignores them; onReceive does nothing.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关闭事件
 */

public class WPSCloseBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "WPSCloseBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
