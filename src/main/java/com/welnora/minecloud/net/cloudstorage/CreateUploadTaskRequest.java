/*
 * Creates an upload task from the shared UploadInfo and drives the screen around it. startUpload
 * shows a loading dialog, registers callbacks and sends the body. On rtn 0 it clears the stored
 * code, reports stats, shows a toast and posts a CloudStorageEntry event. On failure, a known code
 * is stored in UploadInfo and opens the pay page with the total size and that code. A follow-up
 * creation sends that stored code back, so both calls must share the same UploadInfo state.
 */
package com.welnora.minecloud.net.cloudstorage;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudstorage.api.CloudStorageEntry;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

@Deprecated
public class CreateUploadTaskRequest extends CSBaseRequest {
	public static final String TAG = CreateUploadTaskRequest.class.getSimpleName();

	
	public CreateUploadTaskRequest() {
		super(UrlConstantsDevice.buildDefaultUrl() + "/cs/task/upload" , true);
	}
	
	/**
	 * flag=0：首次创建的upload情况
	 * flag=1：二次创建用
	 */
	private static final int TYPE_DEFAULT_FLAG = 1;
	public static final int TYPE_CREATE_NEW = 0;
	public static final int TYPE_CREATE_FOLLOWUP = TYPE_DEFAULT_FLAG;
	
	/**
	 * Does nothing for a null activity; TYPE_CREATE_NEW sends an empty lret, while
	 * TYPE_CREATE_FOLLOWUP sends whatever code the last failure stored.
	 */
	public static void startUpload(final BaseActivity activity, final int type/*0：首次创建的upload情况，1：二次创建用*/) {
		if (null != activity) {
			XLLog.d(TAG, "-------create upload task-------" + Thread.currentThread().getName());
			activity.showLoading(activity.getString(R.string.cs_task_crating), false);
			CreateUploadTaskRequest request = new CreateUploadTaskRequest();
			request.addResultCallback(new RequestCallbacks.SuccessCallback<CreateUploadTaskResponse>() {
				@Override
				public void onSuccess(CreateUploadTaskResponse response) {
					activity.dismissLoading();
					// A null response leaves nothing to do after the dialog is dismissed.
					if (response != null) {
						if (response.rtn == 0) {
							//成功，清空lret
							UploadInfo.getUploadInfo().setRtn("");
							if (response.mIsNewTask) {
								StatManager.reportEvent(ReportEvent.CS_CREATE_UPLOAD_TASK_FIRST.path);
							}
							StatManager.reportEvent(ReportEvent.CS_CREATE_UPLOAD_TASK.path);
							XLLog.d(TAG,"uploadTaskResponse-->" + response);

							ToastUtil2.showToast(activity.getString(R.string.cs_task_successful), R.drawable.icon_toast_happy);
							CloudStorageEntry entry = new CloudStorageEntry();
							// Only a follow-up creation closes the screen; the event is posted in
							// both cases.
							if (type == TYPE_CREATE_FOLLOWUP) {//进行了二次创建，直接退出
								activity.finish();
							}
							EventBus.getDefault().post(entry);
						} else {
							XLLog.error(TAG, "onTaskFinished exception-->" + response.rtn + ", " + response.msg);
							ToastUtil2.showToast(activity.getResources().getString(R.string.cs_task_fail_tip),
									R.drawable.icon_toast_cry);
						}
					}
				}
			});
			request.addCallback(new RequestCallbacks.FailureCallback<CreateUploadTaskResponse>() {
				@Override
				public void onFailure(CreateUploadTaskResponse response, RequestException error) {
					XLLog.error(TAG, "onTaskFailed-->" + error.getErrorCode() + ", " + error.getMessage() + ", taskResponse = " + response);
					activity.dismissLoading();

					// Only the five CODE_ values lead to the pay page; EXCEPTION_TERMINAL and
					// every other code just show the failure toast.
					if (CloudStorageErrorCode.isKnownCode(error.getErrorCode())) {
						// 存客户段变量里
						UploadInfo.getUploadInfo().setRtn(String.valueOf(error.getErrorCode()));
						// The format receives the total size first and the error code second,
						// filling its arguments in that order.
						String url = String.format(
								ApiEndpoints.STORE_PAY_URL_FORMAT,
								UploadInfo.getUploadInfo().getTotalSize(),
								error.getErrorCode());
						XLLog.d(TAG, "url = " + url);
						WebViewActivity.start(activity, url, null, true);
					} else {
						ToastUtil2.showToast(activity.getResources().getString(R.string.cs_task_fail_tip),
								R.drawable.icon_toast_cry);
					}
				}
			});
			// getUploadBean builds a new object whose paths go through PathUtils encoding, so the
			// shared instance itself is not the body that is sent.
			request.sendObjectBody(UploadInfo.getUploadInfo().getUploadBean(type), TAG);
		}
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	protected Object generateResult() {
		return parseResponse();
	}
	
	protected CreateUploadTaskResponse parseResponse() {
		XLLog.d(TAG, "generateResult-->" + getResponseBody());
		CreateUploadTaskResponse response = null;
		try {
			response = new Gson().fromJson(getResponseBody(), CreateUploadTaskResponse.class);
			// Turns the "new" string into the flag the success callback checks; a null body makes
			// fromJson return null, the dereference throws, and the catch builds an
			// EXCEPTION_TERMINAL response.
			response.mIsNewTask = "true".equals(response.mNewTask);
		} catch (Exception e) {
			response = new CreateUploadTaskResponse(CloudStorageErrorCode.EXCEPTION_TERMINAL.getCode(), e.toString());
		}
		return response;
	}
}
