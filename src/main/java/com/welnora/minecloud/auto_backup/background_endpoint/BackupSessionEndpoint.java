/*
 * Declares the controls of one backup session: starting it with manual and reset flags over a list
 * of paths, stopping, pausing, refreshing and clearing it, reading its status, and setting its
 * mode and bound device.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;

import java.util.List;

interface BackupSessionEndpoint {
    boolean isSessionRunning();

    void startSessionBackup(boolean isManual, boolean resetRecord, List<String> backupPaths);

    void stopSession();

    void pauseSession();

    void clearTasks();

    BackupStatusEvent getSessionStatus();

    void setBackupMode(int mode);

    void bindDevice(ZQBDevAIDL device);

    boolean isWifiOnly();

    void refreshSession();
}
