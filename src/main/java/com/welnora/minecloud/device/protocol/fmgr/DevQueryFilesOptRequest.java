/*
 * Reads the results of an operation submitted earlier through DevFilesOptRequest, sending its
 * queryid in a GET to the fmgr queryfilesopt endpoint. It passes rtn, the echoed queryid and the
 * per-path results to QueryFilesOptCallback.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

import okhttp3.Response;

/**
 * 查询文件操作接口
 */
public class DevQueryFilesOptRequest {

    /**
     * 回调接口
     */
    public interface QueryFilesOptCallback {
        /**
         * On failure queryId is 0 and the list is null, while the submit call reports -1 on its
         * failures.
         */
        void onResult(int rtn, int queryId, List<DevQueryFilesOptResponse.ResultlistBean> resultist);
    }


    /**
     * @param queryId  操作标号,运行FilesOpt返回的queryid
     * @param callback 回调函数
     */
    public static void queryFilesOpt(final int queryId, final QueryFilesOptCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=queryfilesopt";

        OkGo.<String>get(url).params("queryid", queryId)

                 .execute(new BaseCallBackDevice() {


                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(errType, 0, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        // Exceptions are reported as NETWORK_BUSY_CODE.
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, 0, null);
                    }

                    @Override
                    public void onResult(String result) {
                        if (result != null) {

                            DevQueryFilesOptResponse response = new Gson().fromJson(result, DevQueryFilesOptResponse.class);
                            // An empty body parses to null and is reported like a null result, as
                            // ANALYSIS_ERROR_CODE.
                            if (response == null) {
                                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, 0, null);

                            } else {
                                callback.onResult(response.rtn, response.queryid, response.resultlist);
                            }
                        } else {
                            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, 0, null);
                        }
                    }
                });
    }


    public static class DevQueryFilesOptResponse extends BaseResponse {
        public int rtn;
        public int queryid;

        public List<ResultlistBean> resultlist;

        /**
         * One entry per path the device reports, holding its result code and the path.
         */
        public static class ResultlistBean extends BaseResponse {
            public int result;
            public String path;
        }
    }
}
