/*
 * Static helpers that read device memory from ActivityManager and volume sizes from StatFs, and
 * turn byte counts and integers into display text. Sizes are a block size times a block count, and
 * the "available" variants leave out four blocks first. The volumes measured are the primary
 * external storage directory, the data directory and the system root directory. formatSize and
 * formatSizeWithPrecision pick a unit by 1024-based thresholds and pass the rounding to
 * formatDecimal. parseNumber and formatWithCommas convert between plain and comma-grouped
 * integers.
 */
package com.welnora.minecloud.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class StorageInfo {
    private StorageInfo() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Returns total RAM in bytes from MemoryInfo.totalMem, read only after getMemoryInfo fills the
     * object. It returns 0 when the activity service is unavailable or when the
     * DeviceInfo.isSdkAtLeast check for JELLY_BEAN fails.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo;
        memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        long totalMem = 0;
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);

            if (DeviceInfo.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                totalMem = memoryInfo.totalMem;
            }
        }
        return totalMem;
    }

    /**
     * Chooses the volume by prefix, so the result is the free space of a volume, not of the given
     * path. A path under getExternalStoragePath() is measured on that volume, and any other path
     * on the data directory.
     */
    static long getAvailableSize(String path) {
        StatFs fileStats;
        String actPath = "";
        if (path.startsWith(getExternalStoragePath())) {
            actPath = getExternalStoragePath();
        } else {
            actPath = Environment.getDataDirectory().getAbsolutePath();
        }
        fileStats = new StatFs(actPath);
        // Four blocks are left out before converting to bytes, so the result is negative when
        // fewer than four are free. The cast to long keeps the multiplication from overflowing
        // int.
        long tmpAvailSize = (long) fileStats.getAvailableBlocks() - 4;
        return tmpAvailSize * (long) fileStats.getBlockSize();
    }

    /**
     * 保留简单小数位数
     *
     * @param f    待转化控制
     * @param bits 保留几位有效小数
     * @return
     */
    public static String formatDecimal(float f, int bits) {
        // With no decimals the value is rounded half-up by Math.round, so 2.5f gives "3".
        // Otherwise the pattern is "0." plus one zero per bit: bits = 2 gives "0.00", and 3.14159f
        // formats as "3.14".
        if (bits <= 0) {
            return "" + Math.round(f);
        } else {
            StringBuilder pattern = new StringBuilder();
            pattern.append("0.");
            for (int i = 0; i < bits; i++) {
                pattern.append("0");
            }
            // A pattern-built DecimalFormat rounds half-even and uses the default locale's
            // symbols, so the decimal separator can be a comma.
            DecimalFormat decimalFormat = new DecimalFormat(pattern.toString());
            return decimalFormat.format(f);
        }
    }

    /**
     * 根据字节数，获取存储文本
     *
     * @param capacity
     * @return
     */
    public static String formatSize(long capacity) {
        // Below 1024 whole bytes are printed; after that come KB with no decimals, MB with one and
        // GB with two. For 1536 bytes, 1536 / 1024f = 1.5, which rounds to "2KB". For 3221225472
        // bytes the GB branch gives "3.00GB".
        long mbSize = 1024l * 1024l;
        if (capacity < 1024) {
            return capacity + "B";
        } else if (capacity < mbSize) {
            return formatDecimal(capacity / 1024f, 0) + "KB";
        } else if (capacity < 1024 * mbSize) {
            return formatDecimal(capacity / (float) mbSize, 1) + "MB";
        } else {
            return formatDecimal(capacity / (float) (mbSize * 1024), 2) + "GB";
        }

    }

    /**
     * 根据字节数，获取存储文本
     *
     * @param capacity
     * @return
     */
    public static String formatSizeWithPrecision(long capacity, int precision) {
        // Uses the same thresholds as formatSize, but applies one precision to KB, MB and GB
        // alike. A precision of 0 or less gives a whole number.
        long mbSize = 1024l * 1024l;
        if (capacity < 1024) {
            return capacity + "B";
        } else if (capacity < mbSize) {
            return formatDecimal(capacity / 1024f, precision) + "KB";
        } else if (capacity < 1024 * mbSize) {
            return formatDecimal(capacity / (float) mbSize, precision) + "MB";
        } else {
            return formatDecimal(capacity / (float) (mbSize * 1024), precision) + "GB";
        }

    }

    /**
     * 外部存储是否可用
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed states return false.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * Returns free RAM in bytes, or 0 without an activity service; unlike getTotalMemory it has no
     * SDK check.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo;
        memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long availMem = 0;
        if (activityManager == null) {
            return availMem;
        }
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }

    /**
     * 将文本转化为数字
     *
     * @param str Text contain number
     * @return 0-解析失败
     */
    public static long parseNumber(String str) {
        // Commas are stripped and whitespace trimmed, so " 1,234 " parses to 1234. Text that is
        // still not a long yields 0, the same as a real zero. Only NumberFormatException is
        // caught, so a null argument still throws.
        long num = 0;
        try {
            // 去掉逗号
            String tmpStr = str.replaceAll(",", "");
            num = Long.parseLong(tmpStr.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * With the trailing separator, the startsWith test in getAvailableSize matches only paths
     * inside this directory, not a sibling whose name begins the same way.
     */
    public static String getExternalStoragePath() {
        File sdDir = Environment.getExternalStorageDirectory();
        String sdDirPath = sdDir.getAbsolutePath() + File.separator;
        return sdDirPath;
    }

    public static String formatWithCommas(long number) {

        // The sign is split off so that only digits are grouped. For 1234567: length 7,
        // segmentCount (7-1)/3 = 2, startIndex 7 % 3 = 1. Inserting at 1 gives "1,234567", and
        // inserting at 1 + 4 = 5 gives "1,234,567". The stride is 4 because each comma shifts
        // later positions by one. A remainder of 0 means the first group has three digits.
        String sign = number < 0 ? "-" : "";
        String strNumber = String.valueOf(number).substring(sign.length());
        int length = strNumber.length();
        // 需要插入几位分隔符
        int segmentCount = (length - 1) / 3;
        // 开始的位置
        int startIndex = length % 3;
        startIndex = startIndex == 0 ? 3 : startIndex;

        StringBuilder strFormatNumber = new StringBuilder(strNumber);
        for (int i = 0; i < segmentCount; i++) {
            strFormatNumber.insert(startIndex + (i) * 4, ',');
        }

        return sign + strFormatNumber.toString();

    }

    public static String getRootPath() {
        File rootDir = Environment.getRootDirectory();
        String rootDirPath = rootDir.getAbsolutePath() + File.separator;
        return rootDirPath;
    }

    /**
     * 获取SD卡或者U盘等可擦写存储的可用空间
     *
     * @return
     */
    public static long getExternalAvailableSize() {
        // Returns 0 unless external storage is MEDIA_MOUNTED, and otherwise leaves out four blocks
        // like the other available-size getters.
        long tmpSize = 0;
        if (isExternalStorageMounted()) {
            StatFs sf = new StatFs(getExternalStoragePath());
            long blockSize = sf.getBlockSize();
            long blockCount = (long) sf.getAvailableBlocks() - 4;// 修正得可用空间
            tmpSize = blockSize * blockCount;
        }
        return tmpSize;
    }


    /**
     * 获取SD卡或者U盘等可擦写存储的总空间
     *
     * @return
     */
    public static long getExternalTotalSize() {
        // Returns 0 when not mounted; nothing is subtracted from the total.
        long tmpSize = 0;
        if (isExternalStorageMounted()) {
            StatFs sf = new StatFs(getExternalStoragePath());
            long blockSize = (long) sf.getBlockSize();
            long blockCount = sf.getBlockCount(); // 修正得总空间
            tmpSize = blockSize * blockCount;
        }
        return tmpSize;
    }

    /**
     * 获取内部存储可用空间
     *
     * @return
     */
    public static long getDataAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = (long) stat.getAvailableBlocks() - 4; // 修正
        long dataAvailableSize = blockSize * availableBlocks;
        return dataAvailableSize;
    }

    /**
     * 获取内部存储总空间，因手机而异
     *
     * @return
     */
    public static long getDataTotalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }

    /**
     * 获取手机系统可用空间
     *
     * @return
     */
    public static long getRootAvailableSize() {
        // Gives the free space of the system root partition, leaving out four blocks like
        // getDataAvailableSize.
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        return blockSize * availableBlocks;
    }

    /**
     * 获取手机系统总体空间
     *
     * @return
     */
    public static long getRootTotalSize() {
        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }
}
