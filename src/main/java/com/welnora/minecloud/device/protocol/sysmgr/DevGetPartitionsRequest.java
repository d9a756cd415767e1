/*
 * Reads the device's disk partitions and reports them through PartitionsCallback as a result code
 * plus a list of DiskPartition objects. When the device can be reached directly, the firmware
 * sysmgr endpoint is queried and its body is parsed as GetPartitions. Otherwise the server's
 * getUSBInfo endpoint is queried, and the same GetPartitions JSON is read from the second item of
 * its result array. On a successful parse, both routes copy every entry into a DiskPartition,
 * store the list through updatePartitions and then call the callback, which may be null and is
 * checked before each use.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.DeviceErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.event.PartitionsChangedEvent;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.net.ApiUrls;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取盒子机的硬盘分区信息
 */
public class DevGetPartitionsRequest {

    private static final String TAG = DevGetPartitionsRequest.class.getSimpleName();

    /**
     * 获取硬盘分区信息 回调
     *
     */
    public static interface PartitionsCallback {
        /**
         * retCode is the reply's own rtn when partitions were parsed, the code handed to
         * onFailure, or a DeviceErrorCode value. partitions is null in every case except a
         * successful parse.
         */
        void onResult(int retCode, List<DiskPartition> partitions);
    }

    /**
     * 获取硬盘分区信息
     */
    public static void getPartitions(final PartitionsCallback callback) {
        // canAccessDeviceDirectly picks the route. On the direct route the firmware body is parsed
        // as GetPartitions as it stands, with no outer wrapper.
        if (UrlConstantsDevice.canAccessDeviceDirectly()) {
            OkGo.get(UrlConstantsDevice.getDeviceBaseUrl() + "/sysmgr?opt=mnt&func=get_partitions")
                    .execute(new BaseCallBackDevice() {
                        @Override
                        public void onResult(String result) {
                            XLLog.d(TAG, "固件接口 getPartitions result:" + result);
                            // A null body is reported as ERR_EMPTY_RESULT without touching the
                            // stored partitions.
                            if(result == null) {
                                if (callback != null) {
                                    callback.onResult(DeviceErrorCode.ERR_EMPTY_RESULT, null);
                                }
                                return;
                            }

                            GetPartitions response = GsonUtil.getInstance().fromJson(result, GetPartitions.class);
                            XLLog.d(TAG, "固件接口 getPartitions response:" + response);
                            // A reply without a partitions array counts as a parse error. An empty
                            // array still succeeds, stores an empty list and reports the reply's
                            // rtn.
                            if (response != null && response.partitions != null) {
                                ArrayList<DiskPartition> partitions = new ArrayList<>();
                                for ( GetPartitions.Partition p : response.partitions) {
                                    DiskPartition newp = new DiskPartition();
                                    newp.setPath(p.path);
                                    // Every partition read from this reply is given type 1.
                                    newp.setType(1);
                                    newp.setPartitionId(p.id);
                                    newp.setDiskId(p.disk_id);
                                    newp.setLabel(p.label);
                                    newp.setCapacity(p.capacity);
                                    newp.setUsed(p.used);
                                    partitions.add(newp);
                                }

                                updatePartitions(partitions); // 更新设备中保存的分区信息

                                if (callback != null) {
                                    // The reply's rtn is passed on as it is, so the caller
                                    // receives the list even when that rtn is not 0.
                                    callback.onResult(response.rtn, partitions);
                                }
                            } else {
                                // A reply without partitions still goes through updatePartitions
                                // with null, so the stored info is replaced and the change event
                                // is posted.
                                updatePartitions(null);
                                if (callback != null) {
                                    callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                }
                            }

                        }

                        @Override
                        public void onFailure(int retCode, String retMsg, Response response) {
                            if (callback != null) {
                                callback.onResult(retCode, null);
                            }
                        }

                        @Override
                        public void onException(Exception e, String stringBody) {
                            if (callback != null) {
                                callback.onResult(DeviceErrorCode.ERR_NETWORK, null);
                            }
                        }
                    });
        } else {
            // The server route adds deviceid, appversion, v and ct as parameters. Its callback is
            // the net package's BaseCallBack, not BaseCallBackDevice.
            OkGo.get(ApiUrls.serverBaseUrl + "/getUSBInfo")
                    .params("deviceid", DeviceManager.getInstance().getDeviceId())
                    .params("appversion", AppApplication.getVersionName())
                    .params("v", 1)
                    .params("ct", 1)
                    .execute(new com.welnora.minecloud.net.BaseCallBack() {
                        @Override
                        public void onResult(String body) {
                            XLLog.d(TAG, "服务器接口 getPartitions result:" + body);

                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // The outer rtn must be 0, and result must hold at least two
                                // items. Item 0 is a status that must be 0, and item 1, read with
                                // optString, is the GetPartitions JSON. For example
                                // {"rtn":0,"result":[0,"{...}"]} reaches the Gson step, while a
                                // result of [0] alone gives ERR_PARSE.
                                int rtn = jsonObject.optInt("rtn", -1);
                                if(rtn == 0) {
                                    JSONArray result = jsonObject.optJSONArray("result");
                                    if(result == null || result.length() < 2) {
                                        if (callback != null) {
                                            callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                        }
                                        return;
                                    }

                                    int iRet = result.optInt(0, -1);
                                    if(iRet == 0) {
                                        GetPartitions response = GsonUtil.getInstance().fromJson(result.optString(1), GetPartitions.class);
                                        XLLog.d(TAG, "服务器接口 getPartitions response:" + response);

                                        if (response != null && response.partitions != null) {
                                            ArrayList<DiskPartition> partitions = new ArrayList<>();
                                            for ( GetPartitions.Partition p : response.partitions) {
                                                DiskPartition newp = new DiskPartition();
                                                newp.setPath(p.path);
                                                newp.setType(1);
                                                newp.setPartitionId(p.id);
                                                newp.setDiskId(p.disk_id);
                                                newp.setLabel(p.label);
                                                newp.setCapacity(p.capacity);
                                                newp.setUsed(p.used);
                                                partitions.add(newp);
                                            }

                                            updatePartitions(partitions); // 更新设备中保存的分区信息

                                            if (callback != null) {
                                                callback.onResult(response.rtn, partitions);
                                            }
                                        } else {
                                            // Of this route's error branches, only this one also
                                            // replaces the stored partitions with null; the
                                            // earlier ones return before touching them.
                                            updatePartitions(null);
                                            if (callback != null) {
                                                callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                            }
                                        }

                                    } else {
                                        if (callback != null) {
                                            callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                        }
                                        return;
                                    }

                                } else {
                                    if (callback != null) {
                                        callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                    }
                                    return;
                                }

                            } catch (Exception e) {
                                // Any exception in the block above, whether from JSON parsing or
                                // from the steps after it, is reported as ERR_PARSE.
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onResult(DeviceErrorCode.ERR_PARSE, null);
                                }
                                return;
                            }
                        }

                        @Override
                        public void onException(Exception e, String stringBody) {
                            // Exceptions reported by the request library map to ERR_NETWORK, while
                            // onFailure passes through the code it is given.
                            if (callback != null) {
                                callback.onResult(DeviceErrorCode.ERR_NETWORK, null);
                            }
                        }

                        @Override
                        public void onFailure(int retCode, String retMsg, Response response) {
                            if (callback != null) {
                                callback.onResult(retCode, null);
                            }
                        }
                    });
        }
    }

    /**
     * Does nothing when no device info is loaded. Otherwise it stores the list, refreshes the
     * backup service notification and posts PartitionsChangedEvent on the default EventBus for its
     * subscribers.
     */
    private static void updatePartitions(ArrayList<DiskPartition> partitions) {
       if(DeviceManager.getInstance().getDeviceInfo() != null){
           DeviceManager.getInstance().getDeviceInfo().setPartitions(partitions);
           BackupServiceNotification.getInstance().refresh();
           EventBus.getDefault().post(new PartitionsChangedEvent());
       }
    }

    /**
     * 获取盒子机的硬盘分区信息返回实体类
     */
    public static class GetPartitions extends BaseResponse {

        public int rtn;//错误号
        public List<Partition> partitions;

        /**
         * Both routes of getPartitions copy each entry field by field into a DiskPartition;
         * capacity and used are longs.
         */
        public static class Partition extends BaseResponse {
            public int id;//分区号
            public String path;//分区挂载路径
            public String label;//分区标识
            public int disk_id;//所属磁盘ID
            public long capacity;//容量大小
            public long used;//已使用容量
        }
    }



}
