/*
 * Lists one device directory a slice at a time. sendReadDir posts a ReadDirInfo with the start
 * offset, the length and the directory, and parseResponse() turns the stored success reply into a
 * CloudStorageReadDirResponse.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.XLLog;

public class CloudStorageReadDirRequest extends CSBaseRequest {

    public static final String TAG = CloudStorageReadDirRequest.class.getSimpleName();

    public CloudStorageReadDirRequest() {
        super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/read_dir");
    }

    /**
     * 发送读取目录请求
     *
     * @param offset
     * @param max
     * @param dir
     */
    public static void sendReadDir(int offset, int max, String dir, SuccessCallback<CloudStorageReadDirResponse> resultCallback, FailureCallback<CloudStorageReadDirResponse> taskCallback) {

        // The request object is not returned, so it cannot be cancelled. Callbacks are registered
        // before the asynchronous send.
        CloudStorageReadDirRequest request = new CloudStorageReadDirRequest();
        request.addResultCallback(resultCallback);
        request.addCallback(taskCallback);

        ReadDirInfo readDirInfo = new ReadDirInfo(request, offset, max, dir);
        request.sendObjectBody(readDirInfo, TAG);

    }

    @Override
    protected Object generateResult() {
        return parseResponse();
    }

    /**
     * A reply Gson cannot parse comes back as a response with EXCEPTION_TERMINAL's code in rtn and
     * the exception text in msg.
     */
    protected CloudStorageReadDirResponse parseResponse() {
        XLLog.d(TAG, "generateResult-->" + getResponseBody());
        CloudStorageReadDirResponse response = null;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(getResponseBody(), CloudStorageReadDirResponse.class);
        } catch (Exception e) {
            response = new CloudStorageReadDirResponse();
            response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
            response.msg = e.toString();
        }
        return response;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public static class ReadDirInfo extends BaseParamInfo {
        /**
         * The JSON name is length; it carries the max argument of sendReadDir.
         */
        public int length;
        /**
         * <code>要读取的子目录</code>
         */
        public String dir;
        /**
         * <code>需要读取文件的起始位置</code>
         */
        public int start;

        /**
         * Maps sendReadDir's offset to start and max to length: offset 40 with max 20 is sent as
         * start 40, length 20. dir is converted with PathUtils.toDevicePath.
         */
        public ReadDirInfo(CSBaseRequest request, int start, int max, String dir) {
            super(request); //添加基本公共参数
            this.start = start;
            this.length = max;
            this.dir = PathUtils.toDevicePath(dir);
        }
    }

}
