/*
 * Posts only the common fields to the cloud info endpoint. fetchInfo registers the callbacks and
 * sends a BaseParamInfo, whose v comes from this request's getVersion(). getResultClass() names
 * CloudStorageInfoResponse as the type the reply is parsed into.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.RequestCallbacks.FailureCallback;
import com.welnora.minecloud.net.RequestCallbacks.SuccessCallback;

public class CloudStorageInfoRequest extends  CloudStorageJsonRequest<CloudStorageInfoResponse>{

    public static final String TAG = CloudStorageInfoRequest.class.getSimpleName();

    public CloudStorageInfoRequest() {
        super(ApiEndpoints.STORAGE_BASE_URL + "/cloud/info");
    }

    /**
     * Returns nothing, so callers have no request object to cancel.
     */
    public static void fetchInfo( SuccessCallback<CloudStorageInfoResponse> resultCallback, FailureCallback<CloudStorageInfoResponse> taskCallback) {

        CloudStorageInfoRequest request = new CloudStorageInfoRequest();
        request.addResultCallback(resultCallback);
        request.addCallback(taskCallback);

        BaseParamInfo baseParamInfo = new  BaseParamInfo(request);
        request.sendObjectBody(baseParamInfo, TAG);

    }


    @Override
    protected Class<CloudStorageInfoResponse> getResultClass() {
        return CloudStorageInfoResponse.class;
    }


}
