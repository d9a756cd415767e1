/*
 * Counts transfer tasks in two ways. refreshTasks fetches a task list from the server and, on
 * success, rebuilds the taskCount and videoTaskCount fields that the getters read; release cancels
 * that request by its tag. The count methods instead scan the local upload and download managers
 * on each call, keeping only tasks of the current device and logged-in user. They return a fresh
 * number without touching the fields.
 */
package com.welnora.minecloud.util.transmitList;

import android.text.TextUtils;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.download.DownloadData;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.manager.user.UserInfo;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.net.model.TaskListInfo;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.XLLog;

import java.util.List;

public class TransmitStats {
    /**
     * Created eagerly, so getInstance never returns null and all callers share the same counters.
     */
    private static TransmitStats instance = new TransmitStats();
    public int taskCount;
    public int videoTaskCount;

    public static TransmitStats getInstance() {
        return instance;
    }

    /**
     * 任务统计
     */
    public int getTaskCount() {
        return this.taskCount;
    }

    public int getVideoTaskCount() {
        return this.videoTaskCount;
    }

    public GetTaskListRequest refreshTasks() {
        // Only the success callback changes the counters. Until the request returns, the getters
        // give the previous values.
        GetTaskListRequest request = new GetTaskListRequest(0, 0, 100, 0);
        request.addSuccessListener(new RequestCallbacks.SuccessCallback<TaskListInfo>() {
            @Override
            public void onSuccess(TaskListInfo result) {
                taskCount = 0;
                videoTaskCount = 0;
                if (result != null && result.tasks != null && result.tasks.size() > 0) {
                    for (TaskInfo task : result.tasks) {
                        // Both counters are reset first, so an empty or null list gives 0. Tasks
                        // in states 0, 8 and 5 give taskCount 2, and videoTaskCount counts how
                        // many of those two have file type 2.
                        if(task.state==0||task.state==8){
                          taskCount++;
                          int type = FileTypeUtil.getFileType(task.name);
                          if(type==2){
                              videoTaskCount++;
                          }
                        }
                    }
                }
            }
        }).executeGet(GetTaskListRequest.TAG);
        return request;
    }

    /**
     * Drops a count request still under way; the counters keep their last values.
     */
    public void release() {
        com.lzy.okgo.OkGo.getInstance().cancelTag(GetTaskListRequest.TAG);
    }

    /**
     * 任务统计
     */
    public int countActive() {
        // 计算当前设备的上传、下载任务，严格过滤当前登录用户和当前设备
        int taskCount = 0;
        // Without a current device or logged-in user the method returns 0. The local taskCount
        // shadows the field, which stays untouched.
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        UserInfo info = UserCenter.getInstance().getUserInfo();
        if (currentDevice != null && info != null) {
            List<UploadTaskInfo> tasks = UploadManager.getInstance().getTasksByDevice(
                    currentDevice.getDeviceId(), info.userId);
            if (tasks != null) {
                for (UploadTaskInfo task : tasks) {
                    // Every upload task returned for this device and user counts unless its status
                    // is 70.
                    if (task.getTaskStatus() != 70) {
                        taskCount++;
                    }
                }
            }
            List<DownloadInfo> downloadInfoList;
            try {
                downloadInfoList = DownloadFileManager.getInstance().getAllTasks();
            } catch (Exception e) {
                e.printStackTrace();
                XLLog.logError(e.getMessage());
                downloadInfoList = null;
            }

            if (downloadInfoList != null) {
                for (DownloadInfo downloadInfo : downloadInfoList) {
                    if (downloadInfo.getState() != 4) {
                        try {
                            DownloadData data = (DownloadData) downloadInfo.getData();
                            // Downloads other than state 4 count only when their data names the
                            // current user and device. A task whose data is missing or not a
                            // DownloadData throws here and is skipped.
                            if (TextUtils.equals(data.getUserId(), UserCenter.getInstance().getUserId())
                                    && TextUtils.equals(data.getDeviceId(), DeviceManager.getInstance().getDeviceId())) {
                                taskCount++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return taskCount;
    }

    /**
     * 计算正在上传的视频数目
     */
    public int countUploadingVideos() {
        int videoCount = 0;
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        UserInfo info = UserCenter.getInstance().getUserInfo();
        if (currentDevice != null && info != null) {
            List<UploadTaskInfo> tasks = UploadManager.getInstance().getTasksByDevice(currentDevice.getDeviceId(), info.userId);
            int taskCount = tasks != null ? tasks.size() : 0;
            if (taskCount > 0) {
                for (UploadTaskInfo task : tasks) {
                    // Counts uploads in status 65 whose name has file type 2, for the current
                    // device and user; without either, the method returns 0.
                    if (task.getTaskStatus() == 65
                            && FileTypeUtil.getFileType(task.getTaskName()) == 2) {
                        videoCount++;
                    }
                }
            }
        }
        return videoCount;
    }

    /**
     * 计算正在下载的视频数目
     */
    public int countDownloadingVideos() {
        int videoCount = 0;
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        // Only a current device is required here; ownership is checked per task against the
        // current user id and device id.
        if (currentDevice != null) {
            List<DownloadInfo> downloadInfoList = DownloadFileManager.getInstance().getAllTasks();
            int taskCount = downloadInfoList != null ? downloadInfoList.size() : 0;
            if (taskCount > 0) {
                for (DownloadInfo downloadInfo : downloadInfoList) {
                    // A download counts when it is in state 2, its file name has type 2 and its
                    // data matches the current user and device. A task with bad data is skipped.
                    if (downloadInfo.getState() == 2
                            && FileTypeUtil.getFileType(downloadInfo.getFileName()) == 2) {
                        try {
                            DownloadData data = (DownloadData) downloadInfo.getData();
                            if (TextUtils.equals(data.getUserId(), UserCenter.getInstance().getUserId())
                                    && TextUtils.equals(data.getDeviceId(), DeviceManager.getInstance().getDeviceId())) {
                                videoCount += 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return videoCount;
    }
}
