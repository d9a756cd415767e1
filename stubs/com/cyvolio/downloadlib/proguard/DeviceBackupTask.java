/* A small replacement, written for this project, of the download library's log-file settings, as FileLogger beside it reads them; writing to a file is off unless logToFile is set. */
package com.cyvolio.downloadlib.proguard;

public class DeviceBackupTask {
    public String logDirName = "downloadlib_log";
    public String fileExtension = "log";
    public long maxFileSize = 2 * 1024 * 1024;
    public LogRecord minLevel = LogRecord.DEBUG;
    public boolean logToFile;

    public boolean isLogToFile() {
        return logToFile;
    }
}
