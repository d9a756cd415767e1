/*
 * Builds the remote directory for a backed-up file. The constructor formats a fixed prefix from
 * the device's mobile backup directory, the user's phone number and the phone model, using a
 * format string from resources. getSaveFilePath then appends only the name of the source file's
 * parent folder, so all files from one local folder share one remote folder.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBUserAIDL;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.VersionUtils;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

/**
 * 帮助类：备份文件保存路径规则
 */
class AutoBackupPathHelper {
    private static final String TAG = "AUTO_BACKUP_Helper";
    /**
     * Read once when the class loads; the format receives three arguments, in this order: backup
     * directory, user directory and device model.
     */
    private static final String MOBILE_PATH_FORMAT = ResourceUtils.getString(R.string.auto_backup_mobile_path_format);
    private String backupPathPrefix;

    public AutoBackupPathHelper(ZQBUserAIDL userAidl, ZQBDevAIDL devAidl) {
        // Both bindings are required. A null user or device throws IllegalArgumentException with a
        // localized message before any path is built.
        if (userAidl == null) {
            throw new IllegalArgumentException(ResourceUtils.getString(R.string.auto_backup_user_not_empty));
        }
        if (devAidl == null) {
            throw new IllegalArgumentException(ResourceUtils.getString(R.string.auto_backup_device_not_empty));
        }

        String backupDir = devAidl.getMobileBackupDir();
        String userDir = userAidl.getPhoneNumber();

        XLLog.d(TAG, "AutoBackupPathHelper backupDir ->" + backupDir);
        XLLog.d(TAG, "AutoBackupPathHelper userDir ->" + userDir);

        backupPathPrefix = String.format(MOBILE_PATH_FORMAT, backupDir, userDir, VersionUtils.getDeviceModel());
        XLLog.d(TAG, "AutoBackupPathHelper mBackupPathPart1 ->" + backupPathPrefix);
    }

    /**
     * For "/sdcard/DCIM/Camera/a.jpg" the result is prefix + "/Camera", without the file name. An
     * empty path, or a bare name such as "a.jpg" that has no parent, returns null.
     */
    public String getSaveFilePath(String realFilePath) {
        String result = null;
        if (TextUtils.isEmpty(realFilePath)) {
            XLLog.d(TAG, "filePath is empty");
        } else {
            File file = new File(realFilePath);
            if (file.getParentFile() == null) {
                XLLog.d(TAG, "getSaveFilePath ->" + null);
            } else {
                String bucketDirName = file.getParentFile().getName();
                result = backupPathPrefix + "/" + bucketDirName;
                XLLog.d(TAG, "getSaveFilePath ->" + result);
            }
        }
        return result;
    }
}
