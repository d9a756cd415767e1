/*
 * Holds the state of one box as reported by the server peer list and the LAN search, plus the
 * partition choice used to build storage paths. DeviceManager fills it through setters and the
 * copy constructor. equals and hashCode consider only id, name, sn, mac and version, so status or
 * ip changes do not make it a different device. The online and disk checks read shared singletons
 * (the LAN search results, the local coturn state and PartitionManager's usable partitions) rather
 * than only the fields stored here. getDefaultDir picks a partition and appends one of the
 * DEFAULT_DIR suffixes to form a storage directory.
 */
package com.welnora.minecloud.device;

import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.searcher.DeviceSearchManager;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 记录设备相关信息
 */
public class ZQBDevice extends BaseJavaBean{

    public static final int PRODUCT_ID_ONECLOUD = 412;
    public static final int PRODUCT_ID_ONECLOUD_PRO = 422;


    /**
     * Only the offline value is ever tested, so any other status, including null or the exception
     * value, counts as online.
     */
    private static final String DEVICE_STATUS_ONLINE = "online";
    private static final String DEVICE_STATUS_OFFLINE = "offline";
    private static final String DEVICE_STATUS_EXCEPTION = "exception";

    private String mDeviceId; //设备id
    private String mDeviceName;
    private String mDeviceSn;
    private String mMacAddress;
    private String mPeerId;
    private String mVersion;//系统版本
    private boolean mShouldUpgrade;
    private String mIp;
    private String mLanIp;
    private String status;//在线状态
    private String exceptionName;//异常类型
    /**
     * getDeviceStatusFlags reports FLAG_NO_DEFAULT_PATH while this is empty, and getDefaultDir
     * uses it to find and prefer the partition whose path is its prefix.
     */
    private String mDefaultPath;//默认下载目录

    private List<DiskPartition> mPartitions;//磁盘分区信息

    private String mMainDiskSn;//主磁盘
    /**
     * A value of "0" is treated like an empty one when getDefaultDir looks for the main partition.
     */
    private String mMainPartitionSn;//主分区

    /**
     * A value of 1 means online, per isCoturnOnline; any other value is offline.
     */
    private int coturnOnline; //coturn是否在线
    private String licence;
    private int mProductId;


    public static final String DEFAULT_DIR_OTHERS = "/onecloud/others";
    public static final String DEFAULT_DIR_PICTURES = "/onecloud/pictures";
    public static final String DEFAULT_DIR_VIDEOS = "/onecloud/videos";
    public static final String DEFAULT_DIR_DOCUMENTS = "/onecloud/documents";
    public static final String DEFAULT_DIR_MUSICS = "/onecloud/musics";
    public static final String DEFAULT_DIR_MOBILEBACKUP = "/onecloud/mobilebackup";
    public static final String DEFAULT_DIR_SDBACKUP = "/onecloud/sdbackup";

    //远程下载dir
    public static final String REMOTE_DOWNLOAD_DIR = "/onecloud/tddownload";

    /**
     * Indexed by the type argument of getDefaultDir, from 0 for others through 7 for remote
     * download, so the order of entries decides which suffix each index selects.
     */
    public static final String[] DEFAULT_DIR = {
            DEFAULT_DIR_OTHERS,
            DEFAULT_DIR_PICTURES,
            DEFAULT_DIR_VIDEOS,
            DEFAULT_DIR_DOCUMENTS,
            DEFAULT_DIR_MUSICS,
            DEFAULT_DIR_MOBILEBACKUP,
            DEFAULT_DIR_SDBACKUP,
            REMOTE_DOWNLOAD_DIR
    };

    public ZQBDevice(){
        super();
    }

    /**
     * A null source leaves every field at its default. The partition list is assigned, not copied,
     * so the new object shares the same list instance as the source.
     */
    public ZQBDevice(ZQBDevice device){
        if (null == device)
            return;
        setDeviceId(device.getDeviceId());
        setDeviceName(device.getDeviceName());
        setDeviceSn(device.getDeviceSn());
        setMacAddress(device.getMacAddress());
        setPeerId(device.getPeerId());
        setVersion(device.getVersion());
        setShouldUpgrade(device.shouldUpgrade());
        setIp(device.getIp());
        setLanIp(device.getLanIp());
        setStatus(device.getStatus());
        setExceptionName(device.getExceptionName());
        setPartitions(device.getPartitions());
        setDefaultPath(device.getDefaultPath());
        setMainDiskSn(device.getMainDiskSn());
        setMainPartitionSn(device.getMainPartitionSn());
        setCoturnOnline(device.getCoturnOnline());
        setLicence(device.getLicence());
        setProductId(device.getProductId());
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public String getDeviceSn() {
        return mDeviceSn;
    }

    public void setDeviceSn(String mDeviceSn) {
        this.mDeviceSn = mDeviceSn;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

    public String getPeerId() {
        return mPeerId;
    }

    public void setPeerId(String mPeerId) {
        this.mPeerId = mPeerId;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public boolean shouldUpgrade() {
        return mShouldUpgrade;
    }

    public void setShouldUpgrade(boolean mShouldUpgrade) {
        this.mShouldUpgrade = mShouldUpgrade;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String mIp) {
        this.mIp = mIp;
    }

    public String getLanIp() {
        return mLanIp;
    }

    public void setLanIp(String mLanIp) {
        this.mLanIp = mLanIp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }


    @Deprecated
    public List<DiskPartition> getPartitions(){
        return mPartitions;
    }
    public void setPartitions(List<DiskPartition> partitions) {
        this.mPartitions = partitions;
    }

    public String getDefaultPath() {
        return mDefaultPath;
    }

    public void setDefaultPath(String defaultPath) {
        this.mDefaultPath = defaultPath;
    }

    public String getMainDiskSn() {
        return mMainDiskSn;
    }

    public void setMainDiskSn(String mainDiskSn) {
        this.mMainDiskSn = mainDiskSn;
    }

    public String getMainPartitionSn() {
        return mMainPartitionSn;
    }

    public void setMainPartitionSn(String mainPartitionSn) {
        this.mMainPartitionSn = mainPartitionSn;
    }

    public void setCoturnOnline(int coturnOnline) {
        this.coturnOnline = coturnOnline;
    }

    public int getCoturnOnline() {
        return coturnOnline;
    }
    public boolean isCoturnOnline() {
        return coturnOnline == 1;
    }
    public void setOffline(){
        status = DEVICE_STATUS_OFFLINE;
    }

    /**
     * Marks the box as in exception with the no-disk name and drops the partition list and default
     * path. isOnlineStatus still reports true afterwards, because only the offline status counts
     * as offline.
     */
    public void setDiskUnmounted(){
        status = DEVICE_STATUS_EXCEPTION;
        exceptionName = "mnt_nodisk";
        mPartitions = null;
        mDefaultPath = null;
    }

    /**
     * Compared ignoring case: a status of "OFFLINE" returns false, while "exception" or null
     * returns true.
     */
    public boolean isOnlineStatus() {
        return !DEVICE_STATUS_OFFLINE.equalsIgnoreCase(this.status);
    }

    /**
     * Ignores mPartitions and asks PartitionManager, so it gives the same answer for every
     * ZQBDevice instance.
     */
    public boolean isNoDisk(){
        List<DiskPartition> diskPartitions = PartitionManager.getInstance().getUsablePartitions();
        return diskPartitions.isEmpty();
    }

    public String getLicence() {
        return licence;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int mProductId) {
        this.mProductId = mProductId;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    /**
     * Compares only id, name, sn, mac and version, each in a null-safe way; hashCode uses the same
     * five fields, so equal devices hash equally.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZQBDevice device = (ZQBDevice) o;

        if (mDeviceId != null ? !mDeviceId.equals(device.mDeviceId) : device.mDeviceId != null)
            return false;
        if (mDeviceName != null ? !mDeviceName.equals(device.mDeviceName) : device.mDeviceName != null)
            return false;
        if (mDeviceSn != null ? !mDeviceSn.equals(device.mDeviceSn) : device.mDeviceSn != null)
            return false;
        if (mMacAddress != null ? !mMacAddress.equals(device.mMacAddress) : device.mMacAddress != null)
            return false;
        return !(mVersion != null ? !mVersion.equals(device.mVersion) : device.mVersion != null);
    }

    /**
     * Scans every LAN search result without stopping, so when several share this sn the last
     * match's lan ip wins. With an empty sn or no match it returns an empty string, which isLan
     * treats as not on the LAN.
     */
    public String getActualLanIP() {
        List<ZQBDevice> searchDevices = DeviceSearchManager.getInstance().getSearchResults();
        String lanIp = "";
        if (!TextUtils.isEmpty(this.mDeviceSn)) {
            for (ZQBDevice device : searchDevices) {
                lanIp = device != null && this.mDeviceSn.equals(device.getDeviceSn()) ? device.getLanIp() : lanIp;
            }
        }
        return lanIp;
    }

    @Override
    public int hashCode() {
        int result = mDeviceId != null ? mDeviceId.hashCode() : 0;
        result = 31 * result + (mDeviceName != null ? mDeviceName.hashCode() : 0);
        result = 31 * result + (mDeviceSn != null ? mDeviceSn.hashCode() : 0);
        result = 31 * result + (mMacAddress != null ? mMacAddress.hashCode() : 0);
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        return result;
    }

    /**
     * Returns the chosen partition and directory, or a null partition with an empty path when
     * there are no usable partitions.
     */
    public DefaultPartitionDir getDefaultDir(int type, final boolean force, final long minSize) {
        List<DiskPartition> partitions = PartitionManager.getInstance().getUsablePartitions();
        if (partitions == null || partitions.size() <= 0) {
            return new DefaultPartitionDir(null, "");
        }
        DiskPartition dis = null;
        /*找到主盘*/
        for (DiskPartition p : partitions) {
            // && binds tighter than ||, so a partition matches either by main partition sn
            // (ignoring empty and "0") or by being a path prefix of mDefaultPath. The first match
            // in list order is taken.
            if (!TextUtils.isEmpty(mMainPartitionSn) && !"0".equals(mMainPartitionSn) && mMainPartitionSn.equals(p.getPartitionSn()) ||
                    !TextUtils.isEmpty(mDefaultPath) && mDefaultPath.startsWith(p.getPath())) {
                dis = p;
                break;
            }
        }
        List<DiskPartition> realDiskPartitions = new ArrayList<>();
        /*过滤同一块磁盘*/
        for (DiskPartition p : partitions) {
            // With force, every usable partition is a candidate. Otherwise only partitions on the
            // same disk as the main one qualify, and if no main partition was found the list stays
            // empty and no path is chosen.
            if (force) {
                realDiskPartitions.add(p);
            } else {
                if (dis == null) {
                    break;
                } else {
                    if (p != null && dis.getDiskId() == p.getDiskId()) {
                         realDiskPartitions.add(p);
                    }
                }
            }
        }
        String path = "";
        if (realDiskPartitions.size() > 0) {
            Collections.sort(realDiskPartitions, new Comparator<DiskPartition>() {
                private int compareByFreeSpace(DiskPartition lhs, DiskPartition rhs) {
                    if (lhs == null || rhs == null) {
                        return 0;
                    }
                    // Without force, a partition that holds mDefaultPath and has at least minSize
                    // plus MIN_USEABLE_SPACE free sorts first, checked for lhs before rhs.
                    if (!force) {
                        /*优先使用默认下载目录所在的分区*/
                        if (mDefaultPath != null && mDefaultPath.startsWith(lhs.getPath()) && lhs.getCanUse() >= minSize + DiskPartition.MIN_USEABLE_SPACE) {
                            return -1;
                        }
                        if (mDefaultPath != null && mDefaultPath.startsWith(rhs.getPath()) && rhs.getCanUse() >= minSize + DiskPartition.MIN_USEABLE_SPACE) {
                            return 1;
                        }
                    }
                    // Larger free space sorts earlier. Example: free 5 and 8 units with no default
                    // match gives signum(8 - 5) = 1, so the 8-unit partition comes first and is
                    // picked below.
                    return (int) Math.signum(rhs.getCanUse() - lhs.getCanUse());
                }

                @Override
                public int compare(DiskPartition lhs, DiskPartition rhs) {
                    return compareByFreeSpace(lhs, rhs);
                }
            });
            /*默认选剩余空间最大的*/
            dis = realDiskPartitions.get(0);
            path = dis.getPath();
        }
        // A negative type returns the partition root. A type at or past DEFAULT_DIR.length also
        // returns the root, because the suffix step is skipped. Example: root P and type 1 gives P
        // + "/onecloud/pictures".
        if (!TextUtils.isEmpty(path) && type < DEFAULT_DIR.length) {
            if (type < 0) {
                return new DefaultPartitionDir(dis, path);
            }
            path = path + DEFAULT_DIR[type];
        }
        return new DefaultPartitionDir(dis, path);
    }

    public String getDefaultDir(int type) {
        return getDefaultDir(type, false, 0L).defaultDir;
    }

    public boolean isLan() {
        return !TextUtils.isEmpty(getActualLanIP());
    }

    /**
     * True if the box appears in the LAN search, or it is the current device and local coturn is
     * running, or its server status is not offline.
     */
    public boolean isOnline() {
        return isLan() || (isCurrentDevice() && (UrlConstantsDevice.isLocalCoturnRunning())) || isOnlineStatus();
    }
    /**
     * Matches by identity or by sn. TextUtils.equals treats two null values as equal, so a device
     * with no sn matches a current device that also has no sn.
     */
    public boolean isCurrentDevice(){
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        return currentDevice != null && (this == currentDevice || TextUtils.equals(mDeviceSn, currentDevice.getDeviceSn()));
    }
}
