/*
 * Builds views of the current device's storage from its partition list. getUsablePartitions is the
 * single filter every other method starts from: it drops null partitions and partitions whose path
 * is empty or whose last segment begins with "mm". On top of that list the class sums capacity or
 * free space, lists one disk's partitions with fresh 1-based labels, or merges partitions into
 * per-disk entries. Disk entries are named by manufacturer when the stored disk info has a
 * matching serial.
 */
package com.welnora.minecloud.device.manager;

import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 磁盘管理类
 */
public class PartitionManager {

    private static final String TAG = PartitionManager.class.getSimpleName();

    private PartitionManager(){}

    private static class PartitionManagerHolder{
        private static final PartitionManager instance = new PartitionManager();
    }

    public static PartitionManager getInstance(){
        return PartitionManagerHolder.instance;
    }

    private List<GetDiskinfoRequest.Diskinfo> diskInfoList;

    /**
     * 判断一个分区是不是有效的
     */
    private boolean isUsablePartition(DiskPartition partition) {
        return !(partition == null) && !TextUtils.isEmpty(partition.getPath())
                && isUsablePath(partition.getPath());
    }

    /**
     * 用户可用的路径，路径最后一段不能mm开头
     */
    public static boolean isUsablePath(String path) {
        // Only the text after the last separator is tested. For example, "/a/mmc1" gives "mmc1"
        // and is rejected, while "/a/disk1" is accepted. A path ending in a separator leaves an
        // empty segment, which is accepted. A null or empty path is rejected.
        if (!TextUtils.isEmpty(path)) {
            int lastIndex = path.lastIndexOf(File.separatorChar);
            if (lastIndex >= 0) {
                path = path.substring(lastIndex + 1);
            }
            return !path.startsWith("mm");
        }
        return false;
    }

    /**
     * 获取剩余可用空间
     * @param must 为true时按getCanUse统计，否则按getUserUseableSpace统计
     */
    public long getAvailableSpace(boolean must) {
        // must picks which per-partition figure is added up. No usable partitions gives 0.
        long sum = 0;
        List<DiskPartition> partitions = getUsablePartitions();
        for (DiskPartition partition : partitions) {
            if (must) {
                sum += partition.getCanUse();
            } else {
                sum += partition.getUserUseableSpace();
            }
        }
        return sum;
    }

    /**
     * 获取某一个硬盘的所有分区
     * @param diskId  磁盘ID
     * @return         分区表
     */
    public List<DiskPartition> getPartitionsOfDisk(int diskId) {
        List<DiskPartition> disks = new ArrayList<DiskPartition>();
        List<DiskPartition> devicePartitions = getUsablePartitions();
        for (DiskPartition partition : devicePartitions) {
            if (partition.getDiskId() == diskId) {
                // New objects are built so that relabelling below does not change the device's own
                // partition objects.
                DiskPartition clone = new DiskPartition();
                clone.setDiskId(diskId);
                clone.setPartitionId(partition.getPartitionId());
                clone.setType(DiskFile.TYPE_DIR);
                clone.setDiskSn(partition.getDiskSn());
                clone.setPartitionSn(partition.getPartitionSn());
                clone.setPath(partition.getPath());
                clone.setUsed(partition.getUsed());
                clone.setCapacity(partition.getCapacity());
                clone.setLabel(partition.getLabel());
                disks.add(clone);
            }
        }

        // Partitions are sorted by partition id, ascending, and then given labels by position. For
        // example, ids 3 and 1 become partition 1 (id 1) and partition 2 (id 3), whatever their
        // old labels were.
        Collections.sort(disks, new Comparator<DiskPartition>() {
            @Override
            public int compare(DiskPartition lhs, DiskPartition rhs) {
                return lhs.getPartitionId() - rhs.getPartitionId();
            }
        });

        int size = disks.size();
        for (int i = 0; i < size; i++) {
            disks.get(i).setLabel(AppApplication.getInstance().getString(R.string.partition) + (i + 1));
        }

        return disks;
    }

    public void setDiskInfoList(final List<GetDiskinfoRequest.Diskinfo> diskInfoList) {
        // Only the reference is stored, so later changes to the caller's list show up in getDisks.
        this.diskInfoList = diskInfoList;
    }

    /**
     * 分区合并成传统磁盘形态
     * @return 磁盘列表
     */
    public List<DiskPartition> getDisks(){
        Set<Integer> disksAva = new HashSet<Integer>();
        List<DiskPartition> disks = new ArrayList<DiskPartition>();
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        List<DiskPartition> devicePartitions = getUsablePartitions();
        if (device != null) {
            for (DiskPartition item : devicePartitions) {
                // The set collects each disk id once. The loop below then builds one merged entry
                // per id.
                disksAva.add(item.getDiskId());
            }
            for (int diskId : disksAva) {
                DiskPartition disk = new DiskPartition();
                disk.setDiskId(diskId);
                disk.setType(DiskFile.TYPE_DIR);
                int count = 0;
                for (DiskPartition item : devicePartitions) {
                    if (item.getDiskId() == diskId) {
                        count++;
                        // Used and capacity are added up over the disk's partitions. The serial
                        // and path come from the last matching partition in list order, and
                        // childCount is the number of partitions found.
                        disk.setDiskSn(item.getDiskSn());
                        disk.setPath(item.getPath());
                        disk.setUsed(disk.getUsed() + item.getUsed());
                        disk.setCapacity(disk.getCapacity() + item.getCapacity());
                    }
                }
                disk.setChildCount(count);
                disks.add(disk);
            }

            Collections.sort(disks, new Comparator<DiskPartition>() {
                @Override
                public int compare(DiskPartition lhs, DiskPartition rhs) {
                    return lhs.getDiskId() - rhs.getDiskId();
                }
            });

            for (int i = 0; i < disks.size(); i++) {
                boolean hasLabeled = false;
                // Manufacturer lookup needs stored disk info and a serial that is neither empty
                // nor "0". The first entry with the same serial and a non-empty manufacturer
                // supplies the label.
                if (diskInfoList != null && !diskInfoList.isEmpty()
                        && !TextUtils.isEmpty(disks.get(i).getDiskSn())
                        && !"0".equals(disks.get(i).getDiskSn())) {
                    for (GetDiskinfoRequest.Diskinfo item : diskInfoList) {
                        if (disks.get(i).getDiskSn().equals(item.disk_sn)
                                && !TextUtils.isEmpty(item.manufacture)) {
                            disks.get(i).setLabel(item.manufacture);
                            hasLabeled = true;
                            break;
                        }
                    }
                }
                if (!hasLabeled) {//解析不到get_diskinfo里的厂商，取 i 进行命名
                    // Fallback labels follow the sorted position. For example, the second disk by
                    // id becomes the disk string followed by 2.
                    disks.get(i).setLabel(AppApplication.getInstance().getString(R.string.disk) + (i + 1));
                }
            }
        }
        return disks;
    }

    /**
     * 获取当前设备的可用分区
     */
    public List<DiskPartition> getUsablePartitions() {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        List<DiskPartition> usableList = new ArrayList<DiskPartition>();
        // Returns an empty list, never null, when there is no current device or it has no
        // partition list.
        if (device != null && device.getPartitions() != null) {
            for (DiskPartition item : device.getPartitions()) {
                if (isUsablePartition(item)) {
                    usableList.add(item);
                }
            }
        }
        return usableList;
    }

    /**
     * 获取分区的总容量
     */
    public long getTotalCapacity(){
        // Adds capacity over usable partitions only, so "mm" paths are left out. An empty list
        // gives 0.
        long sum = 0;
        List<DiskPartition> partitions = getUsablePartitions();
        for (DiskPartition partition : partitions) {
            sum += partition.getCapacity();
        }
        return sum;
    }

}
