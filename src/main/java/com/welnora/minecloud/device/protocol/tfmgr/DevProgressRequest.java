/*
 * Polls tfmgr with opt=progress and returns a parsed ProgressResponse holding rtn, cnt and size.
 * The request is tagged with TAG so it can be handled as a group in OkGo. Failures follow the
 * tfmgr convention: a null body or failed parse gives -99, an HTTP failure keeps its code, and an
 * error reported through onErrorMessage gives -97. The response object is null on all of these
 * failure paths.
 */
package com.welnora.minecloud.device.protocol.tfmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

/**
 * TF备份 - 进度
 */
public class DevProgressRequest {
    public static final String TAG = DevProgressRequest.class.getSimpleName();

    /**
     * Gson fills rtn, cnt and size by name, and missing keys stay 0. size is a long, so values
     * above the int range survive parsing.
     */
    public static class ProgressResponse extends BaseResponse {
        public int rtn;
        public int cnt;
        public long size;

        @Override
        public String toString() {
            return "ProgressResponse{" +
                    "rtn=" + rtn +
                    ", cnt=" + cnt +
                    ", size=" + size +
                    '}';
        }
    }

    public interface ProgressCallback {
        void onResult(int result, String errorMsg, ProgressResponse progressResult);
    }

    /**
     * Each call sends one request, so repeated polling has to be driven by the caller.
     */
    public static void queryProgress(ProgressCallback callback) {
        final ProgressCallback finalcb = callback;
        OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/tfmgr?opt=progress")
                .tag(TAG).execute(new BaseCallBackDevice() {

            @Override
            public void onResult(String response) {
                if (response == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.server_no_response), null);
                    return;
                }
                ProgressResponse progressResult = null;
                try {
                    progressResult = new Gson().fromJson(response, ProgressResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressResult == null) {
                    finalcb.onResult(-99, ResourceUtils.getString(R.string.parse_fail), null);
                } else {
                    // The parsed object is passed even when rtn is non-zero, so callers should
                    // check result before trusting cnt and size.
                    finalcb.onResult(progressResult.rtn, ErrorCode.messageOf(progressResult.rtn), progressResult);
                }
            }

            @Override
            public void onRequestFailed(int code, String errorMsg, Response origRespose) {
                finalcb.onResult(code, errorMsg, null);
            }

            @Override
            public void onErrorMessage(Exception e, String desc) {
                finalcb.onResult(-97, desc, null);
            }
        });
    }


}
