/* A small replacement, written for this project, of the download library's task id holder: createP2spTask fills it. */
package com.cyvolio.downloadlib.parameter;

public class GetTaskId {
    private long mTaskId = -1;

    public long getTaskId() {
        return mTaskId;
    }

    public void setTaskId(long taskId) {
        mTaskId = taskId;
    }
}
