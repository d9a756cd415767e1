/*
 * Handles a tap on an install notification: it reads the filePath extra and, when that names an
 * existing file, passes it to FileUtils.installApk. A missing extra or file does nothing, and any
 * exception is only logged.
 */
package com.welnora.minecloud.manager.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welnora.minecloud.util.FileUtils;

import java.io.File;

public class UpdateNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                String filePath = intent.getStringExtra("filePath");
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileUtils.installApk(context, filePath);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
