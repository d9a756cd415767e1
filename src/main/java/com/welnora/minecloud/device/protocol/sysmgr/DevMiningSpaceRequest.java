/*
 * Reads and sets per-disk mine sizes through the sysmgr mnt getminesize and setminesize endpoints.
 * The set call wraps the caller's list in MyBody and posts it as JSON. Both calls parse the reply
 * into MyResponse and report through MiningSpaceCallback. The description is empty on success.
 * Transport errors report ErrorCode.NETWORK_BUSY_CODE, and parse failures report
 * ErrorCode.ANALYSIS_ERROR_CODE with the exception message.
 */
package com.welnora.minecloud.device.protocol.sysmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.GsonManager;

import java.util.List;

import okhttp3.Response;

public class DevMiningSpaceRequest {

    /**
     * Request body for setMiningSpace; Gson writes it as an object whose mineinfo key holds one
     * disk_sn and disk_mine pair per list entry.
     */
    public static class MyBody extends BaseResponse {
        public List<MiningSetInfo> mineinfo;

        public MyBody(List<MiningSetInfo> arrayList) {
            this.mineinfo = arrayList;
        }

        public static class MiningSetInfo extends BaseResponse {
            public long disk_mine;
            public String disk_sn;
        }
    }

    public static class MyResponse extends BaseResponse {
        public List<MiningSetResult> mineinfo;
        public String msg;
        public int rtn;

        /**
         * Per-disk entry of the reply, giving each disk its own result code alongside the overall
         * rtn.
         */
        public static class MiningSetResult extends BaseResponse {
            public long disk_mine;
            public String disk_sn;
            public int result;
        }
    }

    public interface MiningSpaceCallback {
        void onResult(int rtn, String description, MyResponse response);
    }

    public static void getMiningSpace(MiningSpaceCallback callback) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=getminesize");

        OkGo.<String>get(url.toString()).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String response) {
                try {
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    // A null parse result, as Gson gives for an empty body, throws on rtn and is
                    // reported by the catch as ANALYSIS_ERROR_CODE.
                    callback.onResult(myResponse.rtn, "", myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                }
            }
        });
    }

    public static void setMiningSpace(MiningSpaceCallback callback, List<MyBody.MiningSetInfo> infoList) {
        StringBuilder url = new StringBuilder(UrlConstantsDevice.buildDefaultUrl());
        url.append("/sysmgr?opt=mnt&func=setminesize");

        // The list is wrapped as given and serialized right away, so the body reflects its
        // contents at the moment of this call.
        MyBody body = new MyBody(infoList);
        Gson gson = new Gson();
        String request = gson.toJson(body);
        OkGo.<String>post(url.toString()).upJson(request).execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int rtn, String msg, Response resp) {
                callback.onResult(rtn, msg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String msg) {
                callback.onResult(ErrorCode.NETWORK_BUSY_CODE, msg, null);
            }

            @Override
            public void onResult(String response) {
                try {
                    MyResponse myResponse = GsonManager.getInstance().fromJson(response, MyResponse.class);
                    // Parsed exactly like getMiningSpace, so a set reply reports its per-disk
                    // results through the same MyResponse type.
                    callback.onResult(myResponse.rtn, "", myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, e.getMessage(), null);
                }
            }
        });
    }
}
