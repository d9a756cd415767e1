/*
 * Describes one file upload: which device and remote directory it goes to, how far it has got, its
 * status and error, and several spare string slots for extra data. The createUploadTask factories
 * build instances; they read the local file for its name and size and hash their inputs into a
 * task id. Instances travel between Android components as a Parcelable. Identity rests on taskId
 * alone, so two objects with the same id are equal whatever their progress. extraField1 holds the
 * real upload path that UploadTagManager reads, extraField3 the manual-pause marker and
 * extraField4 the disk and partition serials.
 */
package com.welnora.minecloud.device.protocol.upload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.Md5Utils;

import java.io.File;

public class UploadTaskInfo extends BaseJavaBean implements Parcelable {

    /**
     * Stored in extraField3 to mark a manual pause; null or any other value there reads as not
     * paused.
     */
    private static final String IS_MANUALLY_PAUSE = "MANUALLY_PAUSE";

    private String taskId;
    private String deviceId;
    private String localFilePath;
    private String remoteDir;
    private String taskName;
    /**
     * Holds a status value such as UploadErrorCodes.STATUS_WAITING_66, which the factories set on
     * creation.
     */
    private int taskStatus;
    private long fileSize;
    /**
     * Bytes sent so far, which the factories start at 0. fileSize is the file length read at
     * creation and is not refreshed if the file changes later.
     */
    private long uploadSize;

    /**
     * writeToParcel leaves out nowSpeed, retryTimes, lastTimeStamp and lastUploadSize, so a copy
     * rebuilt from a parcel has all four at zero.
     */
    private float nowSpeed;
    /**
     * Zero in a new task; UploadErrorCodes.getErrorMessage turns a code into display text.
     */
    private int errorCode;
    private String errorMsg;
    private long createTime;
    private long completeTime;

    // extraField1：上传用的真实路径
    private String extraField1;
    // extraField2：用户id
    private String extraField2;
    // extraField3：手动暂停标记
    private String extraField3;
    // extraField4：硬盘sn和分区sn，分割符是","
    private String extraField4;
    private String extraField5;
    private String extraField6;
    private String extraField7;
    private String extraField8;
    private String extraField9;
    private String extraField10;
    private String data;


    private int retryTimes;

    private long lastTimeStamp;
    private long lastUploadSize;

    /**
     * Leaves every field at its default; the factories fill the fields one setter at a time.
     */
    public UploadTaskInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field has to go at
     * the same position in both places, or every later value shifts.
     */
    private UploadTaskInfo(Parcel in) {
        taskId = in.readString();
        deviceId = in.readString();
        localFilePath = in.readString();
        remoteDir = in.readString();
        taskName = in.readString();
        taskStatus = in.readInt();

        fileSize = in.readLong();
        uploadSize = in.readLong();

        errorCode = in.readInt();
        errorMsg = in.readString();
        createTime = in.readLong();
        completeTime = in.readLong();

        extraField1 = in.readString();
        extraField2 = in.readString();
        extraField3 = in.readString();
        extraField4 = in.readString();
        extraField5 = in.readString();
        extraField6 = in.readString();
        extraField7 = in.readString();
        extraField8 = in.readString();
        extraField9 = in.readString();
        extraField10 = in.readString();

        data = in.readString();
    }

    /**
     * Returns null when either path is empty or no file exists at localFilePath; that file
     * supplies the task name and size. The id is the MD5 hex of deviceId, localFilePath,
     * remoteDir and the current millisecond joined by "_". Two calls with the same arguments in
     * the same millisecond therefore get the same id.
     */
    @Deprecated
    public static UploadTaskInfo createUploadTask(String deviceId, String localFilePath, String remoteDir) {

        UploadTaskInfo taskInfo = null;
        // A missing file makes the factory return null rather than a task with no name or size, so
        // callers must check the result.
        if (TextUtils.isEmpty(localFilePath)
                || TextUtils.isEmpty(remoteDir)
                || !(new File(localFilePath).exists())) {
            return null;
        }

        taskInfo = new UploadTaskInfo();
        taskInfo.setTaskId(Md5Utils.md5Hex(deviceId + "_" + localFilePath + "_" + remoteDir + "_" + System.currentTimeMillis()));
        taskInfo.setDeviceId(deviceId);
        taskInfo.setLocalFilePath(localFilePath);
        taskInfo.setRemoteDir(remoteDir);
        File localFile = new File(localFilePath);
        taskInfo.setTaskName(localFile.getName());
        taskInfo.setTaskStatus(UploadErrorCodes.STATUS_WAITING_66);
        taskInfo.setFileSize(localFile.length());
        taskInfo.setUploadSize(0);
        taskInfo.setErrorCode(0);
        taskInfo.setErrorMsg(null);
        taskInfo.setCreateTime(System.currentTimeMillis());
        taskInfo.setCompleteTime(0);

        //extraField2 => userId
        taskInfo.setExtraField2(UserCenter.getInstance().getUserId());

        return taskInfo;
    }

    /**
     * Works like the deprecated overload, plus the optional disk and partition serials stored in
     * extraField4.
     */
    public static UploadTaskInfo createUploadTask(String deviceId, String localFilePath, String remoteDir, String diskSn, String partitionSn) {

        UploadTaskInfo taskInfo = null;
        if (TextUtils.isEmpty(localFilePath)
                || TextUtils.isEmpty(remoteDir)
                || !(new File(localFilePath).exists())) {
            return null;
        }

        taskInfo = new UploadTaskInfo();
        // A null deviceId enters the hash as the text "null" rather than failing. createTime comes
        // from a second clock read, so it can be a millisecond later than the time inside the id.
        taskInfo.setTaskId(Md5Utils.md5Hex(deviceId + "_" + localFilePath + "_" + remoteDir + "_" + System.currentTimeMillis()));
        taskInfo.setDeviceId(deviceId);
        taskInfo.setLocalFilePath(localFilePath);
        taskInfo.setRemoteDir(remoteDir);
        File localFile = new File(localFilePath);
        taskInfo.setTaskName(localFile.getName());
        taskInfo.setTaskStatus(UploadErrorCodes.STATUS_WAITING_66);
        taskInfo.setFileSize(localFile.length());
        taskInfo.setUploadSize(0);
        taskInfo.setErrorCode(0);
        taskInfo.setErrorMsg(null);
        taskInfo.setCreateTime(System.currentTimeMillis());
        taskInfo.setCompleteTime(0);

        //extraField2 => userId
        taskInfo.setExtraField2(UserCenter.getInstance().getUserId());

        /**
         * 硬盘sn 和 分区sn
         */
        if (!TextUtils.isEmpty(diskSn) && !TextUtils.isEmpty(partitionSn) && !"0".equals(diskSn) && !"0".equals(partitionSn)) {
            // Both serials must be non-empty and neither may be "0". For example, ("D1", "0")
            // leaves extraField4 null, so getDiskSn and getPartitionSn both return null; ("D1",
            // "P2") is stored as "D1,P2".
            taskInfo.setExtraField4(String.format("%s,%s", diskSn, partitionSn));
        }
        return taskInfo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        UploadTaskInfo that = (UploadTaskInfo) object;

        // A null taskId never equals anything but the same object, and hashCode gives 0 for it,
        // which keeps equals and hashCode consistent.
        return taskId != null && taskId.equals(that.taskId);
    }

    @Override
    public int hashCode() {
        return taskId != null ? taskId.hashCode() : 0;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDiskSn() {
        String diskSn = null;

        try {
            if (extraField4 != null) {
                // Takes the text before the first comma: "D1,P2" gives "D1", and a value with no
                // comma is returned whole.
                diskSn = extraField4.split(",")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskSn;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getExtraField1() {
        return extraField1;
    }

    public String getExtraField10() {
        return extraField10;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public String getExtraField6() {
        return extraField6;
    }

    public String getExtraField7() {
        return extraField7;
    }

    public String getExtraField8() {
        return extraField8;
    }

    public String getExtraField9() {
        return extraField9;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public long getLastUploadSize() {
        return lastUploadSize;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public float getNowSpeed() {
        return nowSpeed;
    }

    public String getPartitionSn() {
        String diskSn = null;

        try {
            if (extraField4 != null) {
                // Takes the second comma-separated part, so "D1,P2" gives "P2". A value with no
                // comma has no index 1, so the access throws, the catch prints the exception, and
                // null is returned.
                diskSn = extraField4.split(",")[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diskSn;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public boolean isManuallyPause() {
        return IS_MANUALLY_PAUSE.equals(extraField3);
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setExtraField1(String extraField1) {
        this.extraField1 = extraField1;
    }

    public void setExtraField10(String extraField10) {
        this.extraField10 = extraField10;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }

    public void setExtraField6(String extraField6) {
        this.extraField6 = extraField6;
    }

    public void setExtraField7(String extraField7) {
        this.extraField7 = extraField7;
    }

    public void setExtraField8(String extraField8) {
        this.extraField8 = extraField8;
    }

    public void setExtraField9(String extraField9) {
        this.extraField9 = extraField9;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setIsManuallyPause(boolean manuallyPause) {
        // Only true writes the marker; false sets extraField3 to null, erasing whatever it held.
        if (manuallyPause) {
            this.extraField3 = IS_MANUALLY_PAUSE;
        } else {
            this.extraField3 = null;
        }
    }

    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public void setLastUploadSize(long lastUploadSize) {
        this.lastUploadSize = lastUploadSize;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setNowSpeed(float nowSpeed) {
        this.nowSpeed = nowSpeed;
    }

    public void setRemoteDir(String remoteDir) {
        this.remoteDir = remoteDir;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeString(deviceId);
        dest.writeString(localFilePath);
        dest.writeString(remoteDir);
        dest.writeString(taskName);
        dest.writeInt(taskStatus);
        dest.writeLong(fileSize);
        dest.writeLong(uploadSize);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeLong(createTime);
        dest.writeLong(completeTime);
        dest.writeString(extraField1);
        dest.writeString(extraField2);
        dest.writeString(extraField3);
        dest.writeString(extraField4);
        dest.writeString(extraField5);
        dest.writeString(extraField6);
        dest.writeString(extraField7);
        dest.writeString(extraField8);
        dest.writeString(extraField9);
        dest.writeString(extraField10);
        dest.writeString(data);
    }

    /**
     * Android reads this static CREATOR field to rebuild instances from a parcel; it hands each
     * parcel to the private Parcel constructor.
     */
    public static final Parcelable.Creator<UploadTaskInfo> CREATOR = new Parcelable.Creator<UploadTaskInfo>() {
        public UploadTaskInfo createFromParcel(Parcel in) {
            return new UploadTaskInfo(in);
        }

        public UploadTaskInfo[] newArray(int size) {
            return new UploadTaskInfo[size];
        }
    };
}
