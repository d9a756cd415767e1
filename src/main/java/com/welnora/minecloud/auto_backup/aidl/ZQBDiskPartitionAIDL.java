/*
 * Copies a DiskPartition's ids, serials, label, capacity, used bytes and path into a Parcelable so
 * partition data can travel inside ZQBDevAIDL across Binder. fromDiskPartition is the conversion
 * entry point, and writeToParcel and readFromParcel share one field order. getFreeSpace and
 * getUsableSpace derive space from capacity and used, with the latter holding back RESERVED_SIZE.
 * Both clamp their result at zero.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnora.minecloud.device.file.DiskPartition;

/**
 * DiskPartition 的 AIDL 封装
 */
public class ZQBDiskPartitionAIDL implements Parcelable {

    // Reserved space: 200M
    public static final long RESERVED_SIZE = 200L * 1024 * 1024;

    /**
     * createFromParcel builds through parseParcel and the private constructor. newArray builds
     * through createArray.
     */
    public static final Creator<ZQBDiskPartitionAIDL> CREATOR = new Creator<ZQBDiskPartitionAIDL>() {

        @Override
        public ZQBDiskPartitionAIDL createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public ZQBDiskPartitionAIDL[] newArray(int size) {
            return createArray(size);
        }

        public ZQBDiskPartitionAIDL parseParcel(Parcel source) {
            return new ZQBDiskPartitionAIDL(source);
        }

        public ZQBDiskPartitionAIDL[] createArray(int size) {
            return new ZQBDiskPartitionAIDL[size];
        }
    };

    private int partitionId;
    private int diskId;
    private String diskSn;
    private String partitionSn;
    private String label;
    private long capacity;
    private long used;
    private String path;


    public ZQBDiskPartitionAIDL() {}

    private ZQBDiskPartitionAIDL(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The argument is dereferenced at once, so it must not be null, which is why ZQBDevAIDL
     * filters out nulls before calling this. Each value is copied through the matching setter.
     */
    public static ZQBDiskPartitionAIDL fromDiskPartition(DiskPartition diskPartition) {
        ZQBDiskPartitionAIDL partitionAIDL = new ZQBDiskPartitionAIDL();
        partitionAIDL.setPartitionId(diskPartition.getPartitionId());
        partitionAIDL.setDiskId(diskPartition.getDiskId());
        partitionAIDL.setDiskSn(diskPartition.getDiskSn());
        partitionAIDL.setPartitionSn(diskPartition.getPartitionSn());
        partitionAIDL.setLabel(diskPartition.getLabel());
        partitionAIDL.setCapacity(diskPartition.getCapacity());
        partitionAIDL.setUsed(diskPartition.getUsed());
        partitionAIDL.setPath(diskPartition.getPath());
        return partitionAIDL;
    }

    /**
     * Fields are read as two ints, three strings, two longs and the path string, in the same order
     * writeToParcel uses.
     */
    private void readFromParcel(Parcel source) {
        partitionId = source.readInt();
        diskId = source.readInt();
        diskSn = source.readString();
        partitionSn = source.readString();
        label = source.readString();
        capacity = source.readLong();
        used = source.readLong();
        path = source.readString();
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public void setDiskSn(String diskSn) {
        this.diskSn = diskSn;
    }

    public int getDiskId() {
        return diskId;
    }

    public void setPartitionSn(String partitionSn) {
        this.partitionSn = partitionSn;
    }

    public void setDiskId(int diskId) {
        this.diskId = diskId;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public String getDiskSn() {
        return diskSn;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPartitionSn() {
        return partitionSn;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getUsed() {
        return used;
    }

    public String getPath() {
        return path;
    }

    /**
     * Free space is capacity minus used, floored at 0. A capacity of 1000 with 1200 used returns 0
     * rather than -200. ZQBDevAIDL.isSameAs uses this value in its fingerprint.
     */
    public long getFreeSpace() {
        long free = capacity - used;
        return free <= 0 ? 0 : free;
    }

    /**
     * RESERVED_SIZE, 209715200 bytes, is also subtracted. A capacity of 500 MiB with 250 MiB used
     * gives 524288000 - 262144000 - 209715200 = 52428800 bytes, which is 50 MiB, and any result of
     * 0 or less returns 0.
     */
    public long getUsableSpace() {
        long free = capacity - used - RESERVED_SIZE;
        return free <= 0 ? 0 : free;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ZQBDiskPartitionAIDL{");
        sb.append("partitionId=").append(partitionId);
        sb.append(", diskId=").append(diskId);
        sb.append(", diskSn='").append(diskSn).append('\'');
        sb.append(", partitionSn='").append(partitionSn).append('\'');
        sb.append(", label='").append(label).append('\'');
        sb.append(", capacity=").append(capacity);
        sb.append(", used=").append(used);
        sb.append(", path='").append(path).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * This order must match readFromParcel, because the parcel has no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(partitionId);
        dest.writeInt(diskId);
        dest.writeString(diskSn);
        dest.writeString(partitionSn);
        dest.writeString(label);
        dest.writeLong(capacity);
        dest.writeLong(used);
        dest.writeString(path);
    }
}
