/*
 * Sends a new upload task to /cs/task/upload. create registers both callbacks, then sends an
 * UploadInfo body built from the source paths, destination, total size, a prior code and a key.
 * The reply is parsed by Gson into CloudStorageUploadResponse, and a parse failure yields a
 * response with EXCEPTION_TERMINAL and the exception text.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

public class CloudStorageUploadRequest extends CSBaseRequest {
	public static final String TAG = CloudStorageUploadRequest.class.getSimpleName();

	public CloudStorageUploadRequest() {
		super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/upload");
	}
	
	/**
	 * Paths go into the body as given, with no encoding here, unlike the separate UploadInfo
	 * class, which encodes them through PathUtils.
	 */
	public static CloudStorageUploadRequest create(List<String> src_paths, String dst_path, String total_size, String rtn, String key,
			RequestCallbacks.SuccessCallback<CloudStorageUploadResponse> successCallback, 
			RequestCallbacks.FailureCallback<CloudStorageUploadResponse> failureCallback) {
		CloudStorageUploadRequest request = new CloudStorageUploadRequest();
		request.addResultCallback(successCallback);
		request.addCallback(failureCallback);
		request.sendObjectBody(new UploadInfo(request, src_paths, dst_path, total_size, rtn, key), TAG);
		return request;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	protected Object generateResult() {
		return parseResponse();
	}
	
	protected CloudStorageUploadResponse parseResponse() {
		XLLog.d(TAG, "generateResult-->" + getResponseBody());
		CloudStorageUploadResponse response = null;
		try {
			response = new Gson().fromJson(getResponseBody(),
					CloudStorageUploadResponse.class);
		} catch (Exception e) {
			response = new CloudStorageUploadResponse();
			response.rtn = CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode();
			response.msg = e.toString();
		}
		return response;
	}
	
	public static class UploadInfo extends BaseParamInfo {
		public List<String> src_paths = new ArrayList<String>(); // 用户指定的资源路径
		public String dst_path = ""; // 对应目标机器的上传路径
		public String total_size;
		public String lret = "";
		public String key = "";

		/**
		 * Private, so these bodies are built only through create.
		 */
		private UploadInfo(CSBaseRequest request, List<String> src_paths, String dst_path, String total_size, String rtn, String key) {
			super(request);
			this.src_paths = src_paths;
			this.dst_path = dst_path;
			this.total_size = total_size;
			// The rtn argument is stored in the lret field and is sent under that name.
			this.lret = rtn;
			this.key = key;
		}
	}
}
