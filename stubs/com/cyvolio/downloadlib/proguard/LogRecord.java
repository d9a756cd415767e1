/* A small replacement, written for this project, of the download library's log levels, with logcat's priorities. */
package com.cyvolio.downloadlib.proguard;

import android.util.Log;

public enum LogRecord {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

    private final int priority;

    LogRecord(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
