package com.welnora.minecloud.ui.storage.doc;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.Md5Utils;

import java.io.File;

/**
 * Where a file of the box is found on the phone before it is opened: downloaded through the
 * download list, or fetched into the document cache (named as on the box, in a cache folder of its
 * own for each folder of the box) when it was opened.
 * Edited copies go to the upload cache before they are sent back.
 */
public final class DocCacheHelper {
    public static final String appCacheRoot = AppApplication.getFileCacheDir();
    public static final String uploadCacheDir = appCacheRoot + File.separator + "upload";

    static {
        new File(uploadCacheDir).mkdirs();
    }

    public static String getCacheFileName(DiskFile file) {
        return file.getName();
    }

    public static File getCacheFile(DiskFile file) {
        String boxFolder = FileUtils.getParentPath(file.getPath());
        return new File(new File(appCacheRoot, Md5Utils.md5Hex(boxFolder)), getCacheFileName(file));
    }

    public static boolean isCached(DiskFile file) {
        return getCacheFile(file).exists();
    }

    public static File getDownloadedFile(DiskFile file) {
        return DownloadFileManager.getInstance().getLocalFile(file);
    }

    public static boolean isDownloaded(DiskFile file) {
        return getDownloadedFile(file) != null;
    }
}
