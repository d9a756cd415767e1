/* A small replacement, written for this project, of the download library's log: lines go to logcat, and through proguard/FileLogger to a file when its config asks for it. */
package com.cyvolio.downloadlib.android;

import android.util.Log;

import com.cyvolio.downloadlib.proguard.DeviceBackupTask;
import com.cyvolio.downloadlib.proguard.FileLogger;
import com.cyvolio.downloadlib.proguard.LogRecord;

public class XLLog {
    private static final DeviceBackupTask CONFIG = new DeviceBackupTask();
    private static FileLogger sFileLogger;

    public static void d(String tag, String msg) {
        log(LogRecord.DEBUG, tag, msg);
    }

    private static synchronized void log(LogRecord record, String tag, String msg) {
        Log.println(record.getPriority(), tag, msg);
        if (CONFIG.isLogToFile()) {
            if (sFileLogger == null) {
                sFileLogger = new FileLogger(CONFIG);
            }
            sFileLogger.log(record, tag, msg);
        }
    }
}
