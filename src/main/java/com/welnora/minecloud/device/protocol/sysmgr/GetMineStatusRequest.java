/*
 * Fetches per-disk mine status from the sysmgr mnt getminestatus endpoint. It passes the parsed
 * disk_list, with the reply's rtn and msg, to an optional MineStatusCallback. Transport errors
 * report ErrorCode.NETWORK_BUSY_CODE and parse errors ErrorCode.ANALYSIS_ERROR_CODE, each with a
 * null list.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.bean.DefaultResponse;
import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;

import okhttp3.Response;

public class GetMineStatusRequest {

    /**
     * Its rtn and msg come from DefaultResponse through getRtn and getMsg.
     */
    public static class DiskinfoResponse extends DefaultResponse {
        public ArrayList<MineDiskinfo> disk_list;
    }

    /**
     * One disk's entry; the long sizes are kept exactly as the device sends them, with no unit
     * conversion here.
     */
    public static class MineDiskinfo extends BaseResponse {
        public long data_size;
        public String disk_sn;
        public long free_size;
        public boolean main_disk;
        public String manufacture;
        public long mine_size;
        public int mine_status;
        public long onething_size;
        public int part_cnt;
        public long total_size;
        public long usable_size;
        public long used_size;
        public long variable_size;
    }

    public interface MineStatusCallback {
        void onResult(int rtn, String description, ArrayList<MineDiskinfo> list);
    }

    public static void getMineStatus(MineStatusCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=getminestatus");

        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                if (callback != null) {
                    callback.onResult(rtn, msg, null);
                }
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                if (callback != null) {
                    callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
                }
            }

            @Override
            public void onResult(String response) {
                GetMineStatusRequest.parseMineStatus(callback, response);
            }
        });
    }

    private static void parseMineStatus(MineStatusCallback callback, String response) {
        try {
            DiskinfoResponse diskinfoResponse = new Gson().fromJson(response, DiskinfoResponse.class);
            if (callback != null) {
                // disk_list is passed unchanged and is null if the reply lacks it; a null parse
                // result with a non-null callback makes getRtn throw, and the catch then reports
                // ANALYSIS_ERROR_CODE.
                callback.onResult(diskinfoResponse.getRtn(), diskinfoResponse.getMsg(), diskinfoResponse.disk_list);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, ErrorCode.getMessageByCode(ErrorCode.ANALYSIS_ERROR_CODE), null);
            }
        }
    }
}
