/*
 * Plain holder for one row, filled by AutoBackupFileDao through the full constructor or the
 * setters; it does no checks of its own.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

/**
 * Row of table "AutoBackupFile": phone media files queued for auto backup, keyed by their media store id per user, box and disk.
 */
public final class AutoBackupFile extends BaseJavaBean {
    /**
     * Null until the row is inserted; the DAO then sets it to the row id, and a null id is what
     * hasKey treats as not yet stored.
     */
    private Long id;
    private String userId;
    private String devSn;
    private String diskSn;
    private String path;
    /**
     * The primitive fields have no null state: they default to 0, and their columns are declared
     * NOT NULL.
     */
    private long fileId;
    private int status;
    private long contentProviderFileSize;

    public AutoBackupFile() {
    }

    /**
     * The arguments follow the column order that the DAO reads from a cursor, so readEntity can
     * build a whole row in one call.
     */
    public AutoBackupFile(Long id, String userId, String devSn, String diskSn, String path, long fileId, int status, long contentProviderFileSize) {
        this.id = id;
        this.userId = userId;
        this.devSn = devSn;
        this.diskSn = diskSn;
        this.path = path;
        this.fileId = fileId;
        this.status = status;
        this.contentProviderFileSize = contentProviderFileSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public String getDiskSn() {
        return diskSn;
    }

    public void setDiskSn(String diskSn) {
        this.diskSn = diskSn;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getContentProviderFileSize() {
        return contentProviderFileSize;
    }

    public void setContentProviderFileSize(long contentProviderFileSize) {
        this.contentProviderFileSize = contentProviderFileSize;
    }
}
