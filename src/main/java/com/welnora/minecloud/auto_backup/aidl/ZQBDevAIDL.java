/*
 * Wraps one device's id, serial, mobile backup directory, status, base URL, disk serial and
 * partition list so they can pass over Binder as a Parcelable. The public constructor turns
 * DiskPartition objects into ZQBDiskPartitionAIDL copies. writeToParcel and readFromParcel move
 * six strings in a fixed order, followed by the partition list. isValid checks that the fields are
 * filled in, isSameAs compares two snapshots field by field plus a path-and-free-space fingerprint
 * of the partitions, and isOffline reads the status string.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welnora.minecloud.device.file.DiskPartition;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备 AIDL 封装对象
 */
public class ZQBDevAIDL implements Parcelable {

    /**
     * createFromParcel reaches the private Parcel constructor through parseParcel.
     */
    public static final Creator<ZQBDevAIDL> CREATOR = new Creator<ZQBDevAIDL>() {

        @Override
        public ZQBDevAIDL createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public ZQBDevAIDL[] newArray(int size) {
            return createArray(size);
        }

        public ZQBDevAIDL parseParcel(Parcel source) {
            return new ZQBDevAIDL(source);
        }

        public ZQBDevAIDL[] createArray(int size) {
            return new ZQBDevAIDL[size];
        }
    };

    private String deviceId;
    private String deviceSn;
    private String mobileBackupDir;
    private String status;
    private String baseUrl;
    private String diskSn;
    /**
     * This stays null when the constructor receives a null or empty list. An input list holding
     * only null entries yields an empty list instead.
     */
    private List<ZQBDiskPartitionAIDL> partitions;

    public ZQBDevAIDL() {}

    private ZQBDevAIDL(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Scalar fields are stored as given. Partitions are converted one by one, so the result does
     * not share element objects with the caller's list.
     */
    public ZQBDevAIDL(String deviceId, String deviceSn, String mobileBackupDir, String status,
                      String baseUrl, String diskSn, List<DiskPartition> partitions) {
        this.deviceId = deviceId;
        this.deviceSn = deviceSn;
        this.mobileBackupDir = mobileBackupDir;
        this.status = status;
        this.baseUrl = baseUrl;
        this.diskSn = diskSn;
        if (partitions != null && !partitions.isEmpty()) {
            this.partitions = new ArrayList<>();
            for (DiskPartition p : partitions) {
                // Null entries are skipped, so the stored list can be shorter than the input.
                if (p != null) {
                    ZQBDiskPartitionAIDL partitionAIDL = ZQBDiskPartitionAIDL.fromDiskPartition(p);
                    this.partitions.add(partitionAIDL);
                }
            }
        }
    }

    /**
     * The six strings must be read in the order writeToParcel writes them, with the list last.
     */
    private void readFromParcel(Parcel source) {
        deviceId = source.readString();
        deviceSn = source.readString();
        mobileBackupDir = source.readString();
        status = source.readString();
        baseUrl = source.readString();
        diskSn = source.readString();
        // The class loader lets the parcel rebuild ZQBDiskPartitionAIDL elements through their
        // CREATOR.
        partitions = source.readArrayList(ZQBDiskPartitionAIDL.class.getClassLoader());
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPartitions(List<ZQBDiskPartitionAIDL> partitions) {
        this.partitions = partitions;
    }

    /**
     * The five strings must be neither null nor empty. diskSn is rejected only when it equals
     * exactly "0", so a null or empty disk serial still passes. The partition list must also be
     * non-null and non-empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceSn) &&
                !TextUtils.isEmpty(mobileBackupDir) && !TextUtils.isEmpty(status) &&
                !TextUtils.isEmpty(baseUrl) && !"0".equals(diskSn) && partitions != null &&
                !partitions.isEmpty();
    }

    public boolean isSameAs(ZQBDevAIDL dev) {
        if (dev != null) {
            StringBuilder oldDevSb = new StringBuilder();
            // The fingerprint joins each partition's path and free space. Partitions "/a" with 100
            // free and "/b" with 50 free give "/a&100/b&50". Order therefore matters, and a null
            // list and an empty list both give "".
            if (partitions != null) {
                for (ZQBDiskPartitionAIDL p : partitions) {
                    oldDevSb.append(p.getPath()).append("&").append(p.getFreeSpace());
                }
            }

            StringBuilder samsungSb = new StringBuilder();
            if (dev.partitions != null) {
                for (ZQBDiskPartitionAIDL p : dev.partitions) {
                    samsungSb.append(p.getPath()).append("&").append(p.getFreeSpace());
                }
            }

            // TextUtils.equals counts two nulls as equal, so fields missing on both sides still
            // match.
            if (TextUtils.equals(deviceId, dev.deviceId) && TextUtils.equals(deviceSn, dev.deviceSn) &&
                    TextUtils.equals(mobileBackupDir, dev.mobileBackupDir) &&
                    TextUtils.equals(status, dev.status) &&
                    TextUtils.equals(baseUrl, dev.baseUrl) &&
                    TextUtils.equals(diskSn, dev.diskSn) &&
                    TextUtils.equals(oldDevSb.toString(), samsungSb.toString())) {
                return true;
            }
        }
        // A null argument is never the same.
        return false;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public boolean isOffline() {
        // The match ignores case, and a null status is not offline.
        return "offline".equalsIgnoreCase(status);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setMobileBackupDir(String mobileBackupDir) {
        this.mobileBackupDir = mobileBackupDir;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMobileBackupDir() {
        return mobileBackupDir;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setDiskSn(String diskSn) {
        this.diskSn = diskSn;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDiskSn() {
        return diskSn;
    }

    public List<ZQBDiskPartitionAIDL> getPartitions() {
        return partitions;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ZQBDevAIDL{");
        sb.append("mDeviceId='").append(deviceId).append('\'');
        sb.append(", mDeviceSn='").append(deviceSn).append('\'');
        sb.append(", mMobileBackupDir='").append(mobileBackupDir).append('\'');
        sb.append(", mStatus='").append(status).append('\'');
        sb.append(", mBaseUrl='").append(baseUrl).append('\'');
        sb.append(", mDiskSn='").append(diskSn).append('\'');
        // The list prints through its own toString, which uses each partition's toString.
        sb.append(", mPartitions=").append(partitions);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceSn);
        dest.writeString(mobileBackupDir);
        dest.writeString(status);
        dest.writeString(baseUrl);
        dest.writeString(diskSn);
        // writeList writes the partitions after the strings, matching readArrayList in
        // readFromParcel.
        dest.writeList(partitions);
    }
}
