/*
 * Static-only helpers that check whether external storage is mounted and report its root path and
 * free space. getSDFreeSize calls the mounted check first and returns 0 when storage is not
 * mounted.
 */
package com.cyvolio.yueyangvod.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryUtils {
	private MemoryUtils() {
		// Throwing here stops instantiation even through reflection.
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	
	/**
     * 判断SDCard是否可用
     *
     */
    public static boolean isSDCardEnable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SD卡路径
     *
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
    
    /**
     * 获取SD卡的剩余空间
     *
     */

    public static long getSDFreeSize() {
        long freeSize = 0;
        if (isSDCardEnable()) {
            StatFs sf = new StatFs(getSDCardPath());
            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            // Four blocks are held back from the reported space; with 4096-byte blocks and 1000
            // available, the result is 996 × 4096 = 4,079,616 bytes.
            freeSize = (freeBlocks - 4) * blockSize; //单位Byte
        }
        return freeSize;
    }
}
