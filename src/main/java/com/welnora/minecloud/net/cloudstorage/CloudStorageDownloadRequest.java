/*
 * Starts device download tasks. sendDownload posts the source paths and one destination directory,
 * together with the common fields, as JSON. parseResponse() then turns the stored success reply
 * into a CloudStorageDownloadResponse.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

public class CloudStorageDownloadRequest extends CSBaseRequest {

    public static final String TAG = CloudStorageDownloadRequest.class.getSimpleName();

    public CloudStorageDownloadRequest() {

        super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/download");
    }

    /**
     * 发送一个离线下载请求
     *
     * @param downPaths 下载的目录路径
     * @param destPath  目标目录
     */
    public static CloudStorageDownloadRequest sendDownload(ArrayList<String> downPaths, String destPath, SuccessCallback<CloudStorageDownloadResponse> resultCallback, FailureCallback<CloudStorageDownloadResponse> taskCallback) {

        CloudStorageDownloadRequest request = new CloudStorageDownloadRequest();
        request.addResultCallback(resultCallback);
        request.addCallback(taskCallback);
        PathInfo pathInfo = new PathInfo(request, downPaths, destPath);
        // The callbacks are registered above, before this send, because the reply comes back
        // asynchronously; the returned request can be cancelled.
        request.sendObjectBody(pathInfo, TAG);
        return request;

    }

    @Override
    protected Object generateResult() {
        return parseResponse();
    }

    protected CloudStorageDownloadResponse parseResponse() {
        XLLog.d(TAG, "generateResult-->" + getResponseBody());
        CloudStorageDownloadResponse response = null;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(getResponseBody(), CloudStorageDownloadResponse.class);
        } catch (Exception e) {
            response = new CloudStorageDownloadResponse();
            response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
            // Parse failures come back as a response with EXCEPTION_TERMINAL's code in rtn and the
            // exception text in msg.
            response.msg = e.toString();
        }
        return response;
    }

    @Override
    public int getVersion() {
        // Sent as v in the query string and in the body.
        return 1;
    }

    public static class PathInfo extends BaseParamInfo {
        /**
         * <code>src_paths需要下载的源路径列表</code>
         */
        public List<String> src_paths = new ArrayList<>();
        /**
         * <code>dst_path下载到的目标路径</code>
         */
        public String dst_path;

        public PathInfo(CSBaseRequest request, ArrayList<String> paths, String dst_path) {
            super(request); //添加基本公共参数
            // Replaces the field's initial empty list with the list from PathUtils.toDevicePaths.
            src_paths = PathUtils.toDevicePaths(paths);
            // A trailing "/" is added only when missing, before conversion: "/movies" becomes
            // "/movies/", and "/movies/" stays as it is.
            String devicePath = !dst_path.endsWith("/") ? dst_path + "/" : dst_path;
            this.dst_path = PathUtils.toDevicePath(devicePath);
        }
    }

}
