/* A small replacement, written for this project, of the download library's task info: sizes, speeds (bytes per second), status and error. */
package com.cyvolio.downloadlib.parameter;

public class XLTaskInfo {
    public long mTaskId;
    public long mFileSize;
    public long mDownloadSize;
    public long mDownloadSpeed;
    public long mOriginSpeed;
    public long mP2SSpeed;
    public long mP2PSpeed;
    public long mAdditionalResDCDNSpeed;
    /** 0 idle, 1 running, 2 done, 3 failed, 4 stopped. */
    public int mTaskStatus;
    public int mErrorCode;
}
