/*
 * Lists a device directory with a GET to the fmgr querydir endpoint and hands rtn, the echoed path
 * and the entry list to QueryDirCallback. Each entry is a FilelistBean whose string attribute and
 * property fields are decoded on demand into directory and flag checks.
 */
package com.welnora.minecloud.device.protocol.fmgr;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

public class DevQueryDirRequest {

    /**
     * Used as the OkGo request tag, so pending listings can be found and cancelled by this name.
     */
    public static final String TAG = DevQueryDirRequest.class.getSimpleName();

    //回调接口
    public interface QueryDirCallback {
        /**
         * path and filelist are null on every failure branch; on success they are whatever the
         * reply held, which may also be null.
         */
        void onResult(int rtn, String path, List<DevQueryDirResponse.FilelistBean> filelist);
    }

    public static void queryDir(String path, final QueryDirCallback callback) {

        String url = UrlConstantsDevice.buildDefaultUrl() + "/fmgr?opt=querydir";

        // The tag groups all directory listings under one key, whatever path they ask for.
        OkGo.<String>get(url).params("path", path)
                .tag(TAG)
                 .execute(new BaseCallBackDevice() {


                    @Override
                    public void onRequestFailed(int errType, String msg, Response response) {
                        callback.onResult(errType, null, null);
                    }

                    @Override
                    public void onErrorMessage(Exception e, String eMsg) {
                        // Exceptions are reported as NETWORK_BUSY_CODE.
                        callback.onResult(ErrorCode.NETWORK_BUSY_CODE, null, null);
                    }

                    @Override
                    public void onResult(String result) {
                        if (result != null) {

                            try {

                                // The parse sits inside a try, so malformed JSON is reported as
                                // ANALYSIS_ERROR_CODE, the same as a null result.
                                DevQueryDirResponse response = new Gson().fromJson(result, DevQueryDirResponse.class);
                                if (response == null) {
                                    callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null, null);
                                } else {
                                    callback.onResult(response.rtn, response.path, response.filelist);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null, null);
                            }
                        } else {
                            callback.onResult(ErrorCode.ANALYSIS_ERROR_CODE, null, null);
                        }
                    }
                });

    }






    public static class DevQueryDirResponse extends BaseResponse {
        public int rtn;
        public String path;
        public List<FilelistBean> filelist;

        public static class FilelistBean extends BaseResponse {
            public String name;
            public long size;
            public long time;
            public String attribute;//1表示目录
            public String property;

            /**
             * True only when attribute parses to 1. Because 2 is passed as the fallback, a null or
             * non-numeric attribute counts as a file.
             */
            public boolean isDir() {
                return ResourceUtils.parseInt(attribute, 2) == 1;
            }

            /**
             * Checks bit 0 of the property number. Property 17 (binary 10001) sets both bit 0 and
             * bit 4, so this check and isExtProFile are both true.
             */
            public boolean isSystemFile() {
                int property = ResourceUtils.parseInt(this.property, 0);
                return (property & (1 << 0)) != 0;
            }

            /**
             * Checks bit 4 of the same number; property 16 sets only this bit.
             */
            public boolean isExtProFile() {

                int property = ResourceUtils.parseInt(this.property, 0);
                return (property & (1 << 4)) != 0;
            }

        }
    }
}
