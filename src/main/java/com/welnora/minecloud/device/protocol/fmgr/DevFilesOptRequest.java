/*
 * Submits a multi-file operation to the device with a JSON POST to the fmgr filesopt endpoint. The
 * device answers with a queryid, which DevQueryFilesOptRequest then takes to read per-path
 * results, so the submit call comes first and the query follows. The failure branches report
 * DevFilesOptResponse.ERROR_ID as the queryId, and the success branch reports the device's
 * queryid.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

import okhttp3.Response;

public class DevFilesOptRequest {

    /**
     * 回调接口
     */
    public interface FilesOptCallback {
        /**
         * queryId carries the device's value only when a reply was parsed; on the other branches
         * it is ERROR_ID.
         */
        void onResult(int rtn, int queryId);
    }

    /**
     * Gson serializes this to an object with opt, para, src and dst keys; the src and dst lists
     * are passed through exactly as the caller gave them.
     */
    private static class FilesOptBody extends BaseJavaBean {
        public int opt;
        public int para;
        public List<String> src;//源路径列表
        public List<String> dst;//目的路径列表

        public FilesOptBody(int opt, int para, List<String> src, List<String> dst) {
            this.opt = opt;
            this.para = para;
            this.src = src;
            this.dst = dst;
        }
    }

    public static void submitFilesOpt(final int opt, final int para, final List<String> src, final List<String> dst,
                                      final FilesOptCallback callback) {


        // The body is serialized once, before the request is built, from the caller's lists.
        final String body = new Gson().toJson(new FilesOptBody(opt, para, src, dst));

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=filesopt";


        OkGo.<String>post(url).upJson(body)
                 .execute(new BaseCallBackDevice() {


                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(errType, DevFilesOptResponse.ERROR_ID);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        // Exceptions map to NETWORK_BUSY_CODE, with ERROR_ID as the id.
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, DevFilesOptResponse.ERROR_ID);
                    }

                    @Override
                    public void onResult(String result) {
                        if (result != null) {

                            DevFilesOptResponse response = new Gson().fromJson(result, DevFilesOptResponse.class);
                            // fromJson returns null for an empty body. That case and a null result
                            // both give ANALYSIS_ERROR_CODE.
                            if (response == null) {
                                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, DevFilesOptResponse.ERROR_ID);
                            } else {
                                callback.onResult(response.rtn, response.queryid);
                            }

                        } else {
                            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, DevFilesOptResponse.ERROR_ID);
                        }
                    }
                });

    }


    public static class DevFilesOptResponse extends BaseResponse {
        public int rtn;
        /**
         * Being static, this is neither read nor written by Gson; it is only the sentinel id
         * handed to callbacks on failure.
         */
        public static final int ERROR_ID = -1;
        public int queryid;
    }
}
