/*
 * Fetches the storage partition list from the device when it is reachable locally, or from the
 * control server otherwise. Both success paths end in parsePartitions, which turns the JSON into
 * DiskPartition objects. It then stores them on the current device, notifies the backup service
 * and posts a ModeCode event, and only then calls back. Transport errors report the network-busy
 * code, and unusable replies report the analysis error code. The list is null in every failure
 * case.
 */
package com.welnora.minecloud.device.protocol.remote;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.GsonManager;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DevGetPartitionsRequest {
    public final static String TAG = DevGetPartitionsRequest.class.getSimpleName();

    /**
     * The list is non-null only on success, so callers should check the list rather than rely on
     * rtn alone.
     */
    public interface PartitionsCallback {
        void onResult(int rtn, List<DiskPartition> list);
    }

    /**
     * callback may be null; every branch checks it, so the call can be used only for its side
     * effect of refreshing the stored partitions.
     */
    public static void getPartitions(final PartitionsCallback callback) {
        // Chooses the direct device endpoint when a local connection exists, and the control
        // server's getUSBInfo otherwise.
        if (UrlConstantsDevice.isConnected()) {
            GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/sysmgr?opt=mnt&func=get_partitions");
            // Both branches tag the request with the class name, so local and server requests
            // share one OkGo tag.
            getRequest.tag(TAG).execute(new BaseCallBackDevice() {
                @Override
                public void onRequestFailed(int code, String msg, Response response) {
                    if (callback != null) {
                        callback.onResult(code, null);
                    }
                }

                @Override
                public void onErrorMessage(Exception e, String msg) {
                    if (callback != null) {
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, null);
                    }
                }

                @Override
                public void onResult(String result) {
                    XLLog.d(TAG, "固件接口 getPartitions result:" + result);
                    parsePartitions(result, callback);
                }
            });

        } else {
            // The server call identifies the device and the app version by query parameters, with
            // v and ct both sent as 1.
            GetRequest request = OkGo.get(ApiEndpoints.CONTROL_BASE_URL + "/getUSBInfo")
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1)
                    .tag(TAG);
            request.execute(new BaseCallBack() {
                @Override
                public void onResult(int rtn, String msg, Response response) {
                    // A non-success reply from the server passes its rtn through with no list, and
                    // the stored partitions are left unchanged.
                    if (callback != null) {
                        callback.onResult(rtn, null);
                    }
                }

                @Override
                public void onFailure(Exception e, String msg) {
                    if (callback != null) {
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, null);
                    }
                }

                @Override
                public void onSuccess2(String result) {
                    XLLog.d(TAG, "服务器接口 getPartitions result:" + result);
                    // The server wraps the device reply, and extractResult unwraps it before
                    // parsing. If that yields null, parsePartitions reports an analysis error.
                    parsePartitions(extractResult(result), callback);
                }
            });
        }
    }

    /**
     * Does nothing when no device is selected, so the list is dropped. Otherwise it replaces the
     * device's partitions (null on a parse failure), pushes the device to the backup notification,
     * and posts a ModeCode event for subscribers.
     */
    private static void savePartitions(ArrayList<DiskPartition> partitions) {
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            DeviceManager.getInstance().getCurrentDevice().setPartitions(partitions);
            BackupServiceNotification.getInstance().sendCurrentDevice();

            EventBus.getDefault().post(new ModeCode());
        }
    }

    private static void parsePartitions(String response, PartitionsCallback callback) {
        // A null body reports an analysis error without touching the saved partitions. The
        // failed-parse branch below, by contrast, clears them.
        if (response == null) {
            if (callback != null)
                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
            return;
        }
        GetPartitions partitions = GsonManager.getInstance().fromJson(response, GetPartitions.class);
        // A reply with no partitions array counts as unusable, even if rtn itself is present.
        if (partitions != null && partitions.partitions != null) {
            ArrayList<DiskPartition> list = new ArrayList<DiskPartition>();
            for (GetPartitions.Partition p : partitions.partitions) {
                DiskPartition dp = new DiskPartition();
                dp.setPath(p.path);
                // Every partition is marked as a directory, so it can be shown and browsed like
                // one.
                dp.setType(DiskFile.TYPE_DIR);
                dp.setPartitionId(p.id);
                dp.setDiskId(p.disk_id);
                // An empty serial or "0" counts as absent, and then neither serial is set.
                // Otherwise the partition serial is the disk serial plus the partition id, so
                // disk_sn "AB12" with id 3 gives "AB12_3".
                if(!TextUtils.isEmpty(p.disk_sn)&&!"0".equals(p.disk_sn)) {
                    dp.setDiskSn(p.disk_sn);
                    dp.setPartitionSn(p.disk_sn + "_" + p.id);
                }
                dp.setLabel(p.label);
                dp.setCapacity(p.capacity);
                dp.setUsed(p.used);
                list.add(dp);
            }
            // Saving comes before the callback, so the device already holds the new list when the
            // caller reacts.
            savePartitions(list);
            // The reply's own rtn is passed along with the list, and it is not forced to 0.
            if (callback != null)
                callback.onResult(partitions.rtn, list);
        } else {
            // A reply with no usable list clears the stored partitions, then reports an analysis
            // error.
            savePartitions(null);
            if (callback != null)
                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null);
        }
    }

    /**
     * Reply shape: rtn plus a partitions array; each entry carries ids, serial, label, path and
     * sizes.
     */
    public static class GetPartitions extends BaseResponse {

        public List<Partition> partitions;
        public int rtn;

        public static class Partition extends BaseResponse {
            public int id;      //分区号
            public int disk_id; //设备号
            public String disk_sn;//唯一标识
            public String label;//分区名
            public String path; //设备路径
            public long capacity; //容量 （单位 ： 字节
            public long used; //已用空间 （单位 ： 字节）
        }
    }

}
