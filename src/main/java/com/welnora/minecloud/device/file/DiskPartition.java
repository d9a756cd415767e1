/*
 * Describes a storage partition as a disk entry with partition and disk identifiers, a label, and
 * capacity and used byte counts. Two free-space figures are derived from those counts, each
 * clamped at zero.
 */
package com.welnora.minecloud.device.file;

public class DiskPartition extends DiskFile {
    /**
     * Reserve held back from user space: 200 * 1024 * 1024 = 209,715,200 bytes, computed in int
     * arithmetic, which fits, then widened to long.
     */
    public static final long MIN_USEABLE_SPACE = 200 * 1024 * 1024;     //磁盘可用空间不得小于200M

    private int partitionId;
    private String partitionSn;
    private int diskId;
    private String diskSn;
    private String label;
    private long capacity;
    private long used;

    public DiskPartition() {
        super();
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns capacity - used, floored at 0 when used meets or exceeds capacity.
     */
    public long getCanUse() {
        long canuse = capacity - used;
        if (canuse <= 0)
            canuse = 0;
        return canuse;
    }

    /**
     * Free space minus the reserve: capacity 1,000 MiB with 700 MiB used gives 300 - 200 = 100
     * MiB, while 900 MiB used would give -100 MiB and returns 0.
     */
    public long getUserUseableSpace() {
        long canuse = capacity - used - MIN_USEABLE_SPACE;
        if (canuse <= 0)
            canuse = 0;
        return canuse;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public int getDiskId() {
        return diskId;
    }

    public void setDiskId(int diskId) {
        this.diskId = diskId;
    }

    public String getDiskSn() {
        return diskSn;
    }

    public void setDiskSn(String diskSn) {
        this.diskSn = diskSn;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public String getPartitionSn() {
        return partitionSn;
    }

    public void setPartitionSn(String partitionSn) {
        this.partitionSn = partitionSn;
    }
}
