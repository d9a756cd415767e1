package com.welnora.minecloud.device.protocol.download;

import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.manager.user.UserCenter;

import java.io.Serializable;

/**
 * What a download task keeps of its file, saved with the task: the user and box it belongs to,
 * the path and size on the box, its times, and in data a JSON text with errorCode and errorMsg.
 */
public class DownloadData implements Serializable {
    private String userId;
    private String deviceId;
    private String path;
    private long size;
    private long createTime;
    private long completeTime;
    private String data;

    public DownloadData(DiskFile file) {
        userId = UserCenter.getInstance().getUserId();
        deviceId = file.getDeviceId();
        path = file.getPath();
        size = file.getSize();
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
