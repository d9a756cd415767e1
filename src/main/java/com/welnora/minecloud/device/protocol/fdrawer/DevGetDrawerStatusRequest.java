/*
 * Reads the device's file-drawer status word with one GET and returns it through
 * DrawerStatusCallback. MyResponse carries that word in fdrawer and defines named constants for
 * its values.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.BaseCallBackDevice;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.util.ResourceUtils;

import okhttp3.Response;

public class DevGetDrawerStatusRequest {


    public static void getDrawerStatus(DrawerStatusCallback callback) {
        GetRequest getRequest = OkGo.get(UrlConstantsDevice.buildDefaultUrl() + "/fdrawer?opt=getfdrawerstatus");

        getRequest.execute(new BaseCallBackDevice() {
            @Override
            public void onRequestFailed(int statusCode, String error, Response response) {
                // -1 and a null response mark failures that happened before any reply was parsed.
                callback.onResult(-1, error, null);
            }

            @Override
            public void onErrorMessage(Exception e, String error) {
                callback.onResult(-1, error, null);
            }

            @Override
            public void onResult(String resp) {
                try {
                    Gson gson = new Gson();
                    MyResponse myResponse = gson.fromJson(resp, MyResponse.class);
                    String message = ErrorCode.getMessageByCode(myResponse.rtn);
                    // rtn is the request's result code and fdrawer is the status itself; the two
                    // are reported separately.
                    callback.onResult(myResponse.rtn, message, myResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(-1, ResourceUtils.getString(R.string.parse_fail), null);
                }
            }
        });
    }


    /**
     * Apart from STATUS_INIT, each constant is a distinct power of two (1024 is 0x400, 4096 is
     * 0x1000). Several of them can therefore be present in one fdrawer value and tested one by one
     * with a bitwise AND. For example 0x21 contains STATUS_ONEDISK and STATUS_SCAN_BASIS.
     */
    public static class MyResponse extends BaseResponse {
        /**
         * 初始化状态
         */
        public static final int STATUS_INIT = 0;
        /**
         * 扫描媒体文件
         */
        public static final int STATUS_SCAN_BASIS = 0x1;
        /**
         * 视频转换/视频时长获取
         */
        public static final int STATUS_VIDEO_LEN = 0x2;
        /**
         * 图片拍摄时间获取
         */
        public static final int STATUS_IMG_TIME = 0x4;
        /**
         * 创建标签
         */
        public static final int STATUS_CREAT_TAG = 0x8;
        /**
         * 磁盘未插入
         */
        public static final int STATUS_NODISK = 0x10;
        /**
         * 只有一块磁盘
         */
        public static final int STATUS_ONEDISK = 0x20;
        /**
         *
         *多个磁盘
         */
        public static final int STATUS_MUTIDISK = 0x40;

        /**
         * 数据正确性检测中
         */
        public static final int STATUS_DATA_CHECK = 1024;

        /**
         * 数据修复中
         */
        public static final int STATUS_MOUNT = 4096;

        public int rtn;
        /**
         * Test this status word against the constants above. A value of 0 equals STATUS_INIT, with
         * none of the flag bits set.
         */
        public int fdrawer;

    }



    public interface DrawerStatusCallback {
        void onResult (int errorCode, String errorMessage, MyResponse response);
    }
}
