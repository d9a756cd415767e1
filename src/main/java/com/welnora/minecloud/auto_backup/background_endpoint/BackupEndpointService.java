/*
 * Declares what a background backup endpoint offers: binding a user and a context, starting scans
 * or full or incremental backups for a whole device, for a device by type or for one local path,
 * and then querying, cancelling or stopping them by path or device serial.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.content.Context;

import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;

import java.util.List;

interface BackupEndpointService {

    void bindUser(ZQBUserAIDL user);

    void stopAll();

    void startDeviceBackup(ZQBDevAIDL device, boolean fullBackup, boolean justScan, List<String> tag);

    void startDeviceBackupByType(int type, ZQBDevAIDL device, boolean fullBackup, boolean justScan, List<String> tag);

    void startPathBackup(String localPath, boolean fullBackup, boolean justScan, List<String> tag);

    BackupStatusEvent getBackupStatus(String localPath);

    void release();

    void cancelBackup(String localPath);

    boolean isBackingUp(String localPath);

    boolean isDeviceBackingUp(String deviceSn);

    void attachContext(Context context);
}
