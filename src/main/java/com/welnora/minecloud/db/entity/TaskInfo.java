/*
 * Holds one TaskInfo row as plain fields with getters and setters. It is filled either field by
 * field or all at once through the eighteen-argument constructor, whose parameter order follows
 * the field order. The numeric fields other than id are primitives, so taskStatus, the sizes,
 * errorCode and both times read as 0 rather than null when never set. daoSession is the only field
 * not carried by the constructor, and __setDaoSession assigns it.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

/**
 * Row of table "TaskInfo": a transfer task between this phone and a box. taskId, deviceId,
 * localFilePath, remoteDir and taskName are NOT NULL columns and must be set before an insert.
 */
public final class TaskInfo extends BaseJavaBean {
    /**
     * Boxed so it can be null before the row exists; every other numeric field here is a primitive
     * and cannot be null.
     */
    private Long id;
    private String taskId;
    private String deviceId;
    private String localFilePath;
    private String remoteDir;
    private String taskName;
    private int taskStatus;
    private long fileSize;
    /**
     * This class does not tie it to fileSize; with fileSize 200 and uploadSize 50, a caller
     * computing progress gets 25 percent.
     */
    private long uploadSize;
    private int errorCode;
    private String errorMsg;
    private long createTime;
    /**
     * Defaults to 0 until set; as a primitive, 0 is the only value that can stand for not set.
     */
    private long completeTime;
    /**
     * First of five free-form string slots that this class gives no meaning; each is null until
     * set.
     */
    private String extraField1;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;

    /**
     * Set by the DAO when the row is loaded or inserted.
     */
    private transient DaoSession daoSession;

    public TaskInfo() {
    }

    /**
     * Several adjacent parameters share a type, such as fileSize and uploadSize or createTime and
     * completeTime. Swapped arguments therefore compile without complaint and land in the wrong
     * fields.
     */
    public TaskInfo(Long id, String taskId, String deviceId, String localFilePath, String remoteDir, String taskName, int taskStatus, long fileSize, long uploadSize, int errorCode, String errorMsg, long createTime, long completeTime, String extraField1, String extraField2, String extraField3, String extraField4, String extraField5) {
        this.id = id;
        this.taskId = taskId;
        this.deviceId = deviceId;
        this.localFilePath = localFilePath;
        this.remoteDir = remoteDir;
        this.taskName = taskName;
        this.taskStatus = taskStatus;
        this.fileSize = fileSize;
        this.uploadSize = uploadSize;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.createTime = createTime;
        this.completeTime = completeTime;
        this.extraField1 = extraField1;
        this.extraField2 = extraField2;
        this.extraField3 = extraField3;
        this.extraField4 = extraField4;
        this.extraField5 = extraField5;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public void setRemoteDir(String remoteDir) {
        this.remoteDir = remoteDir;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public String getExtraField1() {
        return extraField1;
    }

    public void setExtraField1(String extraField1) {
        this.extraField1 = extraField1;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }

    /**
     * The field is transient, so serialization that honors that modifier skips it, and a restored
     * copy has a null session until this is called again.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
