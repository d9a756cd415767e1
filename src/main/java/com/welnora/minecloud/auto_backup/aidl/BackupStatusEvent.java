/*
 * Carries one backup progress report for a device serial number across Binder as a Parcelable. It
 * holds a status code, a stop cause, the current index out of a total, the current file's id and
 * type or its name and directory, and a completion flag. Callers build it with whichever
 * constructor matches what they know, or with the setters, and fields a constructor skips keep
 * their defaults. writeToParcel and readFromParcel move every field in one fixed order, and the
 * CREATOR relies on that order to rebuild an instance on the receiving side.
 */
package com.welnora.minecloud.auto_backup.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * 上传进度统计事件类型，用来通知软件备份当前进度
 */
public class BackupStatusEvent implements Parcelable {

    /**
     * Negative codes are the failed and cancelled outcomes, while 0 to 2 are idle, running and
     * done.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CANCELLED = -2;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;

    /**
     * Android finds this field by the name CREATOR when unparcelling. createFromParcel goes
     * through parseParcel to the private Parcel constructor, and newArray goes through
     * createArray.
     */
    public static final Creator<BackupStatusEvent> CREATOR = new Creator<BackupStatusEvent>() {
        @Override
        public BackupStatusEvent createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public BackupStatusEvent[] newArray(int size) {
            return createArray(size);
        }

        public BackupStatusEvent parseParcel(Parcel source) {
            return new BackupStatusEvent(source);
        }

        public BackupStatusEvent[] createArray(int size) {
            return new BackupStatusEvent[size];
        }
    };
    private String devSn;
    private int mCurIndex;
    private int mTotal;
    private long mCurFileId;
    private String mFileType;
    private String mFileName;
    private String mDirName;


    //0 未备份 1备份中 2完成

    private int mCurStatus=STATUS_FAILED;
    /**
     * This default, like mCurStatus starting at STATUS_FAILED, stays in place unless the
     * three-argument constructor, setStopCause or a parcel read replaces it.
     */
    private int mStopCause= 5302;

    /**
     * This flag crosses the parcel as an int, 1 for true and 0 for false.
     */
    private boolean mIsComplete;


    /**
     * Only the CREATOR calls this, and every field comes from the parcel.
     */
    private BackupStatusEvent(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * With no arguments the status is STATUS_FAILED, the stop cause is 5302, the numbers are 0 and
     * the strings are null.
     */
    public BackupStatusEvent() {
    }


    public BackupStatusEvent(String sn, int curStatus) {
        devSn=sn;
        mCurStatus = curStatus;
    }

    /**
     * This is the only constructor that sets a stop cause, so it suits failed or cancelled
     * reports.
     */
    public BackupStatusEvent(String sn, int status, int stopCause) {
        devSn=sn;
        mCurStatus = status;
        mStopCause = stopCause;
    }

    /**
     * This form identifies the file by id and type. The name and directory stay null unless
     * setFileAndDirName is called afterwards.
     */
    public BackupStatusEvent(String sn, int status, int curIndex, int total, long fileID, @NonNull String fileType) {
        devSn=sn;
        mCurStatus = status;
        mCurIndex = curIndex;
        mTotal = total;
        mCurFileId = fileID;
        mFileType = fileType;
    }

    /**
     * This form identifies the file by name and directory, so mCurFileId stays 0 and mFileType
     * stays null.
     */
    public BackupStatusEvent(String sn, int status, int curIndex, int total, @NonNull String fileName,
                             @NonNull String dirName) {
        devSn=sn;
        mCurStatus = status;
        mCurIndex = curIndex;
        mTotal = total;
        mFileName = fileName;
        mDirName = dirName;
    }

    /**
     * This form reports counts and completion only, so it sets no file identity.
     */
    public BackupStatusEvent(String sn, int status, int curIndex, int total, boolean isComplete) {
        devSn=sn;
        mCurStatus = status;
        mCurIndex = curIndex;
        mTotal = total;
        mIsComplete = isComplete;
    }

    /**
     * Parcel data has no field tags, so this order must match writeToParcel exactly. Reading
     * mTotal before mCurIndex, for example, would swap the two numbers.
     */
    private void readFromParcel(Parcel in) {
        devSn=in.readString();
        mFileType = in.readString();
        mCurIndex = in.readInt();
        mTotal = in.readInt();
        mCurFileId = in.readLong();
        mFileName = in.readString();
        mDirName = in.readString();
        mCurStatus = in.readInt();
        mStopCause = in.readInt();
        // Any int other than 1 reads as false.
        setComplete(in.readInt() == 1);
    }

    /**
     * It returns this so the call can follow a constructor, as in new BackupStatusEvent(sn,
     * STATUS_RUNNING, 3, 10, id, type).setFileAndDirName(name, dir).
     */
    public BackupStatusEvent setFileAndDirName(String fileName,String dirName) {
        mFileName=fileName;
        mDirName=dirName;
        return this;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setCurIndex(int mCurIndex) {
        this.mCurIndex = mCurIndex;
    }

    public void setCurFileId(long mCurFileId) {
        this.mCurFileId = mCurFileId;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public void setComplete(boolean complete) {
        mIsComplete = complete;
    }

    public int getCurIndex() {
        return mCurIndex;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public void setFileType(String fileType) {
        this.mFileType = fileType;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setCurStatus(int curStatus) {
        this.mCurStatus = curStatus;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public long getCurFileId() {
        return mCurFileId;
    }

    public void setStopCause(int stopCause) {
        this.mStopCause = stopCause;
    }

    public void setDirName(String dirName) {
        this.mDirName = dirName;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public String getFileType() {
        return mFileType;
    }

    public int getCurStatus() {
        return mCurStatus;
    }

    public int getStopCause() {
        return mStopCause;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getDirName() {
        return mDirName;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BackupStatusEvent{");
        sb.append("mDevSn='").append(devSn).append('\'');
        sb.append(", mCurIndex=").append(mCurIndex);
        sb.append(", mTotal=").append(mTotal);
        sb.append(", mCurFileId=").append(mCurFileId);
        sb.append(", mFileType='").append(mFileType).append('\'');
        sb.append(", mCurStatus=").append(mCurStatus);
        sb.append(", mStopCause=").append(mStopCause);
        sb.append(", mFileName='").append(mFileName).append('\'');
        sb.append(", mDirName='").append(mDirName).append('\'');
        sb.append(", mIsComplete=").append(mIsComplete);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The order is devSn, file type, index, total, file id, file name, directory, status, stop
     * cause, then the completion flag, and readFromParcel follows the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(devSn);
        dest.writeString(mFileType);
        dest.writeInt(mCurIndex);
        dest.writeInt(mTotal);
        dest.writeLong(mCurFileId);
        dest.writeString(mFileName);
        dest.writeString(mDirName);
        dest.writeInt(mCurStatus);
        dest.writeInt(mStopCause);
        dest.writeInt(isComplete() ? 1 : 0);
    }
}
