/*
 * Serializable record for one media album (bucket): its id and name, one file's id, name and path,
 * its image and video counts, and a type. The loader fills in one per bucket. getDisplayName gives
 * the system camera album a localized label and caches that label in systemFolderName.
 */
package com.welnora.minecloud.auto_backup;

import android.content.Context;

import com.welnora.minecloud.R;

import java.io.Serializable;

/**
 * Media文件夹，包含文件夹信息
 */

public class MediaFolder implements Serializable {
    private long folderId;  // 相册id
    private long fileId;    // 文件id
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    private String folderName;
    private String fileName;
    private String filePath; // 相片或者视频路径
    private int picCount;
    private int videoCount;
    private int fileType;

    /**
     * Cached camera label; it stays null until getDisplayName runs on a camera album and is never
     * cleared, so a later setFolderName does not change the label.
     */
    String systemFolderName = null;

    /**
     * Starts the strings as empty rather than null, so isSystemCamera can run on a default-built
     * instance.
     */
    public MediaFolder() {
        folderName = "";
        fileName = "";
        filePath = "";
    }

    public MediaFolder(long folderId, String folderName, long fileId, String fileName, String filePath, int fileType) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.fileId = fileId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public long getFolderId() {
        return folderId;
    }

    /**
     * For a camera album, the label is the resource string followed by the folder name in
     * brackets; for example, folderName "Camera" gives label + "(Camera)". It is built once and
     * then reused. Other albums return folderName unchanged.
     */
    public String getDisplayName(Context cxt) {
        String displayName = null;
        if (this.isSystemCamera()) {
            if(systemFolderName != null){
                displayName = systemFolderName;
            }else{
                systemFolderName = cxt.getString(R.string.auto_backup_system_album) +"("+folderName+")";
                displayName = systemFolderName;
            }
        } else {
            displayName = this.folderName;
        }
        return displayName;
    }

    /**
     * Takes an int that widens into the long field, so ids outside int range can only be set
     * through the constructor.
     */
    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setPicCount(int picCount) {
        this.picCount = picCount;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 是否系统相机
     */
    public boolean isSystemCamera() {
        // True only if the name is exactly "Camera" (case-sensitive) and the path contains
        // "0/DCIM/Camera", for example /storage/emulated/0/DCIM/Camera/a.jpg. Both fields must be
        // non-null, or this throws.
        return (this.folderName.equals("Camera") && this.filePath.contains("0/DCIM/Camera"));
    }

    /**
     * 获取总数
     */
    public int getTotalCount() {
        // Both counts start at 0, so a bucket found only by the image query reports only its
        // pictures.
        return picCount + videoCount;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPicCount() {
        return picCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileId() {
        return fileId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MediaFolder{");
        sb.append("folderId=").append(folderId);
        sb.append(", fileId=").append(fileId);
        sb.append(", folderName='").append(folderName).append('\'');
        sb.append(", fileName='").append(fileName).append('\'');
        sb.append(", filePath='").append(filePath).append('\'');
        sb.append(", picCount=").append(picCount);
        sb.append(", videoCount=").append(videoCount);
        sb.append(", fileType=").append(fileType);
        // The cached label is printed under the key mSystemFolderName.
        sb.append(", mSystemFolderName='").append(systemFolderName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
