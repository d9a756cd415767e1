/*
 * Fetches the device's disk list from the sysmgr mnt get_diskinfo endpoint and drops disks whose
 * names PartitionManager does not accept as usable. It stores the remaining list in
 * PartitionManager, then reports it with the user and temporary serials to an optional
 * DiskinfoCallback. Transport errors report ErrorCode.NETWORK_BUSY_CODE and parse errors
 * ErrorCode.ANALYSIS_ERROR_CODE, each with a null list and null serials. Diskinfo also builds a
 * display name from manufacture plus a string resource chosen by port_position.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;

import okhttp3.Response;

public class GetDiskinfoRequest {

    public static class Diskinfo extends BaseResponse {
        public int disk_id;
        public String disk_name;
        public String disk_sn;
        public String manufacture;
        public int part_cnt;
        public int port_position;
        public String product;

        /**
         * port_position 1 and 2 each append a different string resource; any other value, such as
         * 0, returns manufacture alone, and a null manufacture gives the text "null" followed by
         * the suffix.
         */
        public String getRejectName() {
            String suffix = "";
            if (port_position == 1) {
                suffix = AppApplication.getInstance().getString(R.string.usb_near_netport);
            } else if (port_position == 2) {
                suffix = AppApplication.getInstance().getString(R.string.usb_not_near_netport);
            }
            return manufacture + suffix;
        }
    }

    public static class DiskinfoResponse extends DefaultResponse {
        public ArrayList<Diskinfo> disks;
        public String tmp_sn;
        public String user_sn;
    }

    public interface DiskinfoCallback {
        void onResult(int rtn, String description, ArrayList<Diskinfo> list, String userSn, String tmpSn);
    }

    /**
     * A null response is skipped, but a response without disks still passes its null list to
     * PartitionManager.
     */
    private static void applyDisks(DiskinfoResponse diskinfoResponse) {
        if (diskinfoResponse != null) {
            PartitionManager.getInstance().setDiskInfoList(diskinfoResponse.disks);
        }
    }

    public static void getDiskinfo(DiskinfoCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=get_diskinfo");
        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                if (callback != null) {
                    callback.onResult(rtn, msg, null, null, null);
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null, null, null);
                }
            }

            @Override
            public void onResult(String response) {
                GetDiskinfoRequest.parseDiskinfo(callback, response);
            }
        });
    }

    private static void parseDiskinfo(DiskinfoCallback callback, String response) {
        try {
            DiskinfoResponse diskinfoResponse = new Gson().fromJson(response, DiskinfoResponse.class);
            if (!(diskinfoResponse == null || diskinfoResponse.disks == null)) {
                // Walks backward so removing index i does not shift entries not yet visited; for
                // [A, B, C] where only B is unusable, i runs 2, 1, 0 and the list ends as [A, C].
                for (int i = diskinfoResponse.disks.size() - 1; i >= 0; i--) {
                    Diskinfo disk = diskinfoResponse.disks.get(i);
                    if (!PartitionManager.isUsablePath(disk.disk_name)) {
                        diskinfoResponse.disks.remove(i);
                    }
                }
            }
            // Stores the filtered list before the callback runs, so the callback and
            // PartitionManager get the same list object.
            applyDisks(diskinfoResponse);
            if (callback != null) {
                // When Gson returns null for an empty body and a callback is given, getRtn throws
                // here and the catch reports ANALYSIS_ERROR_CODE instead.
                callback.onResult(diskinfoResponse.getRtn(), diskinfoResponse.getMsg(), diskinfoResponse.disks, diskinfoResponse.user_sn, diskinfoResponse.tmp_sn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE), null, null, null);
            }
        }
    }
}
