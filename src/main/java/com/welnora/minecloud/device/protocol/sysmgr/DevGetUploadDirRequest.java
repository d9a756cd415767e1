/*
 * Fetches the device's upload directory info and copies parts of it onto the current device.
 * fetchUploadDir turns the sysmgr getuploaddir reply into a MyResponse and passes it with a return
 * code to an UploadDirCallback. It passes null whenever the request fails or the body has no paths
 * list. syncUploadDir uses that result to set the main disk serial, partition serial and default
 * path on the device from DeviceManager, and then notifies the backup service.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.GsonManager;

import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

public class DevGetUploadDirRequest {

    public static class MyResponse extends BaseResponse {
        public String disk_sn;
        public int partition_id;
        public String partition_path;
        public List<String> paths;
        public int rtn;
    }


    public interface UploadDirCallback {
        void onResult(int rtn, MyResponse response);
    }

    public static void syncUploadDir() {
        DevGetUploadDirRequest.fetchUploadDir(new UploadDirCallback() {
            @Override
            public void onResult(int rtn, MyResponse response) {
                ZQBDevice currentDevice;

                // Any nonzero rtn, a missing response or no current device stops here; the
                // assignment inside the condition only runs once the first two checks pass.
                if (rtn != 0 || response == null || (currentDevice = DeviceManager.getInstance().getCurrentDevice()) == null) {
                    return;
                }

                // An empty or "0" disk_sn is ignored; otherwise disk_sn "S1" with partition_id 2
                // gives the partition serial "S1_2".
                if (!TextUtils.isEmpty(response.disk_sn) && !"0".equals(response.disk_sn)) {
                    currentDevice.setMainDiskSn(response.disk_sn);
                    currentDevice.setMainPartitionSn(response.disk_sn + "_" + response.partition_id);
                }

                // fetchUploadDir never passes a null list with a response, but the list may be
                // empty, and then the backup service is not notified.
                if (response.paths == null || response.paths.size() <= 0) {
                    return;
                }

                // The first path ending in "onecloud" becomes the default; then the backup service is told
                Iterator<String> iterator = response.paths.iterator();
                String path;
                while (iterator.hasNext()) {
                    path = iterator.next();
                    if (path.endsWith("onecloud")) {
                        currentDevice.setDefaultPath(path);
                        break;
                    }
                }
                // Runs whether or not any path ends in "onecloud", as long as the list was
                // non-empty.
                BackupServiceNotification.getInstance().sendCurrentDevice();
            }
        });
    }

    public static void fetchUploadDir(final UploadDirCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=getuploaddir");
        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, null);
            }

            @Override
            public void onResult(String response) {
                // A null body and a body with no paths list are both reported as
                // ANALYSIS_ERROR_CODE with no response object.
                if (response == null) {
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
                    return;
                }
                MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                if (myResponse == null || myResponse.paths == null) {
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
                } else {
                    callback.onResult(myResponse.rtn, myResponse);
                }
            }
        });
    }
}
