/*
 * Converts between the device's mount-point paths and two other forms. One is a label-based path
 * for display; the other is a remote key built from user ID, device serial, disk serial and
 * partition ID, and it can be converted back. Lookups scan PartitionManager's usable partitions
 * and take the first whose path is a prefix of the input. When nothing matches, toDisplayPath
 * returns its input unchanged, while toRemotePath and toLocalPath return an empty string.
 */
package com.welnora.minecloud.util;

import android.text.TextUtils;

import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.manager.user.UserCenter;

import java.io.File;
import java.util.List;

/**
 * 磁盘文件工具类
 */
public class DiskFileUtil {

    private static final String TAG = DiskFileUtil.class.getSimpleName();

    public static int getPartitionDepth(ZQBDevice device) {
        if (device == null) {
            device = DeviceManager.getInstance().getCurrentDevice();
        }
        if (device != null && device.getPartitions() != null && device.getPartitions().size() > 0) {
            try {
                // Counts the pieces of the first partition's path split on slashes, including the
                // leading empty piece. For example, "/mnt/sda1" gives ["", "mnt", "sda1"], a depth
                // of 3. A null device falls back to the current device, and no device or no
                // partitions gives the default of 3.
                int partitionDepth = device.getPartitions().get(0).getPath().split("/").length;
                return partitionDepth;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 3;
    }

    /**
     * 获取用于界面显示的路径
     * 有多个硬盘时以硬盘名开头，硬盘有多个分区时再加上"/分区名"，之后接分区内的相对路径
     *
     * @param oriPath 原始路径
     */
    public static String toDisplayPath(final String oriPath) {
        if (TextUtils.isEmpty(oriPath)) {
            return "";
        }
        for (DiskPartition partition : PartitionManager.getInstance().getUsablePartitions()) {
            if (oriPath.startsWith(partition.getPath())) {
                // 去掉挂载前缀后的相对路径
                String localRelativePath = oriPath.substring(partition.getPath().length());

                boolean multiDisk = PartitionManager.getInstance().getDisks().size() > 1;

                for (DiskPartition disk : PartitionManager.getInstance().getDisks()) {
                    if (disk.getDiskId() == partition.getDiskId()) {
                        List<DiskPartition> diskPartitions = PartitionManager.getInstance().getPartitionsOfDisk(disk.getDiskId());
                        boolean multiPartition = diskPartitions.size() > 1;

                        for (DiskPartition partitionChecker : diskPartitions) {
                            if (partitionChecker.getPartitionId() == partition.getPartitionId()) {
                                String remoteHead = "";
                                if (multiDisk) {
                                    remoteHead = disk.getLabel();
                                }
                                if (multiPartition) {
                                    remoteHead = remoteHead + "/" + partitionChecker.getLabel();
                                }
                                String resultPath = remoteHead + localRelativePath;
                                if (TextUtils.isEmpty(resultPath)) {
                                    resultPath = "/";
                                }
                                return resultPath;
                            }
                        }
                        // Reached when the disk is found but the partition is not in its partition
                        // list. As with every other mismatch, the input comes back unchanged.
                        return oriPath;
                    }
                }
                return oriPath;
            }
        }
        return oriPath;
    }

    /**
     * 用newPath的各段替换originPath中对应位置的段，段数与originPath相同
     */
    public static String mergeSegments(String originPath, String newPath) {
        try {
            // split drops trailing empty strings. For example, origin "/a/b/c" and new "/x/y" give
            // ["", "a", "b", "c"] and ["", "x", "y"], so the result is "/x/y/c". The output has as
            // many pieces as originPath, and extra pieces of newPath are ignored. A null argument
            // throws inside the try block, so originPath is returned unchanged.
            String[] splitsSrc = newPath.split(File.separator);
            String[] splitsDst = originPath.split(File.separator);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < splitsDst.length; i++) {
                if (i < splitsSrc.length) {
                    stringBuilder.append(splitsSrc[i]);
                } else {
                    stringBuilder.append(splitsDst[i]);
                }
                if (i < splitsDst.length - 1) {
                    stringBuilder.append(File.separator);
                }
            }
            originPath = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return originPath;
    }

    private static String getUniquePath(String path, String userId, String deviceSn, DiskPartition partition) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceSn) || partition == null) {
            return "";
        }
        try {
            if (!TextUtils.isEmpty(partition.getDiskSn()) && path.startsWith(partition.getPath())) {
                String localRelativePath = path.substring(partition.getPath().length());
                // For example, partition "/mnt/sda1" with ID 1 maps "/mnt/sda1/doc/a.txt" to
                // "user1/dev1/disk1/1/doc/a.txt". Any empty argument, a partition without a disk
                // serial, or a path outside the partition gives an empty string.
                String result = userId + "/" + deviceSn + "/" + partition.getDiskSn() + "/" + partition.getPartitionId() + localRelativePath;
                XLLog.d(TAG, "getUniquePath result = " + result);
                return result;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String toRemotePath(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return "";
        }

        for (DiskPartition partition : PartitionManager.getInstance().getUsablePartitions()) {
            // The first usable partition that is a prefix decides the result. If getUniquePath
            // rejects it, no other partition is tried.
            if (localPath.startsWith(partition.getPath())) {
                return getUniquePath(localPath, UserCenter.getInstance().getUserId(), DeviceManager.getInstance().getDeviceSn(), partition);
            }
        }

        return "";
    }


    /**
     * Reverses toRemotePath. It strips the user and device prefix and the disk serial and
     * partition ID of the first matching usable partition, then puts that partition's mount path
     * in front. A null input throws inside the try block and, like no match, gives an empty
     * string.
     */
    public static String toLocalPath(String remotePath) {
        try {
            String prefix = UserCenter.getInstance().getUserId() + "/" + DeviceManager.getInstance().getDeviceSn();
            if (remotePath.startsWith(prefix)) {
                for (DiskPartition partition : PartitionManager.getInstance().getUsablePartitions()) {
                    String partitionPrefix = prefix + "/" + partition.getDiskSn() + "/" + partition.getPartitionId();
                    // Requiring the trailing slash stops an ID such as 1 from matching the start
                    // of a longer one such as 12. An exact match maps to the partition root.
                    if (remotePath.startsWith(partitionPrefix + "/")) {
                        return partition.getPath() + remotePath.substring(partitionPrefix.length());
                    }
                    if (remotePath.equals(partitionPrefix)) {
                        return partition.getPath();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 文件是否处于下载中状态
     */
    public static boolean isDownloadActive(String path) {
        // A temporary DiskFile carrying only the path is passed to the download manager. Only
        // state codes 1, 2 and 3 count as active.
        DiskFile df = new DiskFile();
        df.setPath(path);
        int status = DownloadFileManager.getInstance().getDownloadState(df);
        return status == 2 || status == 1 || status == 3;
    }
}
