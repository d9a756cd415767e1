/*
 * Asks the device to delete files. sendDeleteFiles registers the caller's callbacks, wraps the
 * paths and the common fields in a PathInfo, and posts it as JSON. On success, CSBaseRequest hands
 * the stored reply to generateResult(), which parses it into a CloudStorageDelFileResponse for the
 * success callbacks.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;
import com.welnora.minecloud.util.PathUtils;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;

public class CloudStorageDelFileRequest extends CSBaseRequest {

    public static final String TAG = CloudStorageDelFileRequest.class.getSimpleName();

    public CloudStorageDelFileRequest() {

        super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/del_file");
    }

    /**
     * Returns the request so the caller can cancel() it. Callbacks are registered before sending
     * because the reply arrives asynchronously.
     */
    public static CloudStorageDelFileRequest sendDeleteFiles(ArrayList<String> deletePaths, SuccessCallback<CloudStorageDelFileResponse> resultCallback, FailureCallback<CloudStorageDelFileResponse> taskCallback) {

        CloudStorageDelFileRequest request = new CloudStorageDelFileRequest();
        request.addResultCallback(resultCallback);
        request.addCallback(taskCallback);
        PathInfo pathInfo = new PathInfo(request, deletePaths);
        request.sendObjectBody(pathInfo, TAG);
        return request;

    }

    @Override
    protected Object generateResult() {
        return parseResponse();
    }

    /**
     * A Gson failure becomes a response with rtn set to EXCEPTION_TERMINAL's code and msg holding
     * the exception text, so success callbacks still receive an object and must check rtn.
     */
    protected CloudStorageDelFileResponse parseResponse() {
        XLLog.d(TAG, "generateResult-->" + getResponseBody());
        CloudStorageDelFileResponse response = null;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(getResponseBody(), CloudStorageDelFileResponse.class);
        } catch (Exception e) {
            response = new CloudStorageDelFileResponse();
            response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
            response.msg = e.toString();
        }
        return response;
    }

    @Override
    public int getVersion() {
        // Sent as v in both the query string and the JSON body.
        return 1;
    }

    public static class PathInfo extends BaseParamInfo {
        /**
         * Serialized as "paths": [{"dir": ...}, ...].
         */
        public ArrayList<DirInfo> paths = new ArrayList<>();

        public PathInfo(CSBaseRequest request, ArrayList<String> paths) {
            super(request); //添加基本公共参数
            // A null list sends an empty paths array.
            if (paths != null) {
                for (String s : paths) {
                    // Paths that do not start with "/" get "/" prepended at the start, e.g. "a/b"
                    // becomes "/a/b". Null entries are passed on as they are.
                    if (s != null && !s.startsWith("/")) {
                        s = "/" + s;
                    }
                    DirInfo dirInfo = new DirInfo(s);
                    this.paths.add(dirInfo);
                }
            }
        }
    }

    public static class DirInfo extends BaseJavaBean {
        public String dir;

        public DirInfo(String dir) {
            // Converted with PathUtils.toDevicePath when built, so the JSON carries the converted
            // form.
            this.dir = PathUtils.toDevicePath(dir);
        }

    }

}
