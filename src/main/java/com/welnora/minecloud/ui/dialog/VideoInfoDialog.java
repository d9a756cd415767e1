/*
 * Shows the details of a resolved link (URL, name, format, size and icon) in a dialog and lets the
 * user add it as a download task on the current device. showVideoInfo fills the views from a
 * resolve entity, and showError switches to the error layout and disables the download button. A
 * download click first checks the size against a free-space total summed once at construction.
 * createTaskWithSpaceCheck then picks a default directory and creates either a BT task or a normal
 * task. Success closes the dialog and shows a tip, while failures toast and restore the button
 * label.
 */
package com.welnora.minecloud.ui.dialog;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.activity.CloudAddActivity;
import com.welnora.minecloud.ui.activity.CloudAddSearchActivity;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitListManager;
import com.welnora.stat.StatManager;

import java.util.List;

import okhttp3.Response;

public class VideoInfoDialog extends BaseDialog implements View.OnClickListener {
	private static final String TAG = VideoInfoDialog.class.getSimpleName();
	private ImageView posterImage;
	private TextView urlText;
	private TextView nameText;
	private TextView formatText;
	private TextView sizeText;
	private TextView downloadButton;

	private View videoInfoLayout;

	private View errorLayout;

	/**
	 * Set only by showVideoInfo when both the entity and its taskInfo are non-null, and read by
	 * the download click and the BT task request.
	 */
	private GetLinkContentRequest.UrlResolveEntity urlResolveEntity;

	private BaseActivity activity;

	private ResultToastDialog tipDialog;
	
	/**
	 * Sum of getCanUse over all partitions, filled once by computeRemainSpace during construction
	 * and used only as a quick pre-check in onClick.
	 */
	private long remainSpace;
	
	/**
	 * Changing the label to the creating text also makes onClick ignore further download clicks
	 * until the label is restored. The partition callback's rtn and list are not read; the
	 * directory and space come from getDefaultDir instead. Any exception, such as when no current
	 * device is set, dismisses the dialog through onCreateFailed.
	 */
	private void createTaskWithSpaceCheck(final long taskSize){
		downloadButton.setText(R.string.cadd_creating_task);
		DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
			@Override
			public void onResult(int rtn, List<DiskPartition> diskPartition_list) {
				try {
					DefaultPartitionDir val = DeviceManager.getInstance().getCurrentDevice().getDefaultDir(-1, false, taskSize);
					if (null == val.dp || TextUtils.isEmpty(val.defaultDir)) {
						downloadButton.setText(R.string.cadd_to_one_cloud);
						ToastUtil2.show(R.string.remain_space_not_enough);					
						return;
					}
					// A second check against the chosen partition's usable space, which can be
					// smaller than the summed remainSpace checked in onClick.
					if(val.dp.getUserUseableSpace() < taskSize){
						downloadButton.setText(R.string.cadd_to_one_cloud);
						ToastUtil2.show(R.string.remain_space_not_enough);
						return;
					}
					String downloadDisk = val.defaultDir;
					// Type 2 takes the BT path, the same type that showVideoInfo labels as a BT
					// file.
					if (urlResolveEntity.taskInfo.type == 2) {
						createBTTask(downloadDisk);
					} else {
						// The URL and name come from the text views, so they must still hold what
						// showVideoInfo set.
						createNormalTask(downloadDisk, urlText.getText().toString(), nameText.getText().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					onCreateFailed();
					downloadButton.setText(R.string.cadd_to_one_cloud);
				}
			}
		});
	}


	private void createNormalTask(String downloadDisk, String taskUrl, String taskName) {
		XLLog.info(TAG, "createNormalTask downloadDisk : " + downloadDisk + " , url : " + taskUrl + " , name : " + taskName);
		GetLinkContentRequest.createNormalTask(downloadDisk, taskUrl, taskName, new BaseCallBack() {
			@Override
			public void onSuccess(String url) {
				XLLog.debug(TAG, "success, create normal task = " + url);
				try {
					// The outcome comes from the first task's result in the response, and stays -1
					// when the task list is null or empty, which ends in the failure toast.
					GetLinkContentRequest.NormalTaskResponse normalTaskResponse = new Gson().fromJson(url, GetLinkContentRequest.NormalTaskResponse.class);
					if(normalTaskResponse == null || normalTaskResponse.getRtn() != 0){
						ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
						downloadButton.setText(R.string.cadd_to_one_cloud);
						return;
					}
					int result=-1;
	                List<GetLinkContentRequest.NormalTaskResponse.TasksBean> tasksBeanList = normalTaskResponse.getTasks();
                    if (tasksBeanList != null && tasksBeanList.size() > 0){
                        result = tasksBeanList.get(0).getResult();
                    }

	                // A result of 0 means success and 202 means the link is already in the list;
	                // every other value is treated as a failure. Each non-success path restores
	                // the label so the user can retry.
	                if (result == 0){
	                	showTaskCreatedTip();
	                }else if(result == 202){
	                	ToastUtil2.show(activity.getResources().getString(R.string.add_in_cloud_list_already),  R.drawable.icon_toast_happy);
	                	downloadButton.setText(R.string.cadd_to_one_cloud);	                 	
                    }else{
						ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail),  R.drawable.icon_toast_happy);
						downloadButton.setText(R.string.cadd_to_one_cloud);
	                }

				} catch (Exception exception) {
					XLLog.error(TAG, "createNormalTask exception = " + exception.toString());
					ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
					downloadButton.setText(R.string.cadd_to_one_cloud);
				}


			}

			@Override
			public void onFailure(int errorCode, String err, Response response) {
				XLLog.debug(TAG, "failure, create normal task = " + err);
				// Dismisses the dialog and toasts, then resets the label so it is correct if the
				// dialog is shown again.
				onCreateFailed();
				downloadButton.setText(R.string.cadd_to_one_cloud);
			}

			@Override
			public void onError(Exception e, String err) {
				XLLog.debug(TAG, "failure, create normal task = " + err);
				onCreateFailed();
				downloadButton.setText(R.string.cadd_to_one_cloud);
			}
		});
	}

	private void createBTTask(String downloadDisk) {
		XLLog.info(TAG, "createBTTask downloadDisk : " + downloadDisk);
		GetLinkContentRequest.createBtTaskFromEntity(urlResolveEntity, downloadDisk, new BaseCallBack() {
			@Override
			public void onSuccess(String url) {
				XLLog.debug(TAG, "success, create bt task = " + url);
				try {
					// A BT task is judged by the top-level rtn, unlike the normal task, which
					// reads the first per-task result.
					GetLinkContentRequest.BTTaskResponse normalTaskResponse = new Gson().fromJson(url, GetLinkContentRequest.BTTaskResponse.class);
					if (normalTaskResponse == null){
						ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
						downloadButton.setText(R.string.cadd_to_one_cloud);
						return;
					}
					int rtn = normalTaskResponse.getRtn();
					if (rtn == 0){
						showTaskCreatedTip();
					}
					else if(rtn == 202){
						ToastUtil2.show(activity.getResources().getString(R.string.add_in_cloud_list_already),  R.drawable.icon_toast_happy);
						downloadButton.setText(R.string.cadd_to_one_cloud);
					}
					else{
						ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail),  R.drawable.icon_toast_happy);
						downloadButton.setText(R.string.cadd_to_one_cloud);
					}

				} catch (Exception exception) {
					XLLog.error(TAG, "createNormalTask exception = " + exception.toString());
					ToastUtil2.show(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
					downloadButton.setText(R.string.cadd_to_one_cloud);
				}


			}

			@Override
			public void onFailure(int errorCode, String err, Response response) {
				XLLog.error(TAG, "failure, create bt task = " + err);
				onCreateFailed();
				downloadButton.setText(R.string.cadd_to_one_cloud);
			}

			@Override
			public void onError(Exception e, String err) {
				XLLog.error(TAG, "failure, create bt task = " + err);
				onCreateFailed();
				downloadButton.setText(R.string.cadd_to_one_cloud);
			}
		});
	}

	private View divideLine;

	/**
	 * The views are built straight away, so showVideoInfo or showError can be called right after
	 * construction.
	 */
	public VideoInfoDialog(BaseActivity context) {
		super(context, R.style.BaseDialog);
		this.activity = context;
		initView();
	}

	private void initView() {

		setContentView(R.layout.dialog_video_info);
		// Back cancels the dialog, but a touch outside it does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);

		videoInfoLayout = ButterKnife.findById(this, R.id.layout_video_info);
		errorLayout = ButterKnife.findById(this, R.id.layout_error);
		ButterKnife.findById(this, R.id.btn_close).setOnClickListener(this);
		posterImage = (ImageView) ButterKnife.findById(this, R.id.image_poster);
		urlText = (TextView) ButterKnife.findById(this, R.id.text_url);
		nameText = (TextView) ButterKnife.findById(this, R.id.text_name);
		formatText = (TextView) ButterKnife.findById(this, R.id.text_format);
		sizeText = (TextView) ButterKnife.findById(this, R.id.text_size);
		downloadButton = (TextView) ButterKnife.findById(this, R.id.btn_download);
		downloadButton.setOnClickListener(this);

        //计算余量
		computeRemainSpace();

		// Tapping the URL toggles its selected state, and dismiss clears it again.
		urlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		});
		divideLine = ButterKnife.findById(this, R.id.view_divide_line);

	}

	/**
	 * The dialog is closed before the tip appears. The tip dialog is created once and reused, so
	 * the scene statistic is reported only on the first success: "web" with the current host from
	 * the search activity, or "link" from CloudAddActivity. The transfer list refreshes on every
	 * success.
	 */
	private void showTaskCreatedTip() {
		dismiss();
		if (null == tipDialog) {
			tipDialog = new ResultToastDialog(activity, 2);
			tipDialog.setMessage(activity.getString(R.string.add_in_cloud_list));
			if (activity!=null && activity instanceof CloudAddSearchActivity) {
				CloudAddSearchActivity activity2 = (CloudAddSearchActivity) activity;
				StatManager.reportCloudAddScene(activity2.getCurrentHost(),"web",0);
			} else if(activity!=null && activity instanceof CloudAddActivity){
				StatManager.reportCloudAddScene("","link",0);
			}
		}
		tipDialog.show();
		TransmitListManager.getInstance().refresh();
	}

	private void onCreateFailed() {
		dismiss();
		ToastUtil2.show(R.string.created_task_fail);
	}


	/**
	 * Adds into remainSpace with +=, so a second call would count the space twice. For example,
	 * partitions with 3 GB and 5 GB usable give 8 GB. With no device or no partitions it stays 0,
	 * so onClick rejects any positive size.
	 */
	private void computeRemainSpace(){
		List<DiskPartition> lst =null;
		if (DeviceManager.getInstance().getCurrentDevice() != null)
			lst = DeviceManager.getInstance().getCurrentDevice().getPartitions();
		if(lst!=null && !lst.isEmpty()){
	    	for(DiskPartition tmp : lst){
	    		this.remainSpace += tmp.getCanUse();
	    	}
		}
	}

	/**
	 * A null entity or taskInfo leaves the dialog unchanged. Otherwise the button is enabled and
	 * its label reset, which undoes what showError or an earlier failure left behind.
	 */
	public void showVideoInfo(GetLinkContentRequest.UrlResolveEntity entity) {

		if (entity != null && entity.taskInfo != null) {
			this.urlResolveEntity = entity;
			GetLinkContentRequest.TaskInfo taskInfo = entity.taskInfo;
			urlText.setText(taskInfo.url);
			nameText.setText(taskInfo.name);
			// Sizes of 0 or below are shown as unknown, and they also pass the remainSpace
			// pre-check, because 0 > remainSpace is never true.
			if (taskInfo.size <= 0) {
				sizeText.setText(activity.getString(R.string.size, getContext().getString(R.string.unknow)));
			} else {
				sizeText.setText(activity.getString(R.string.size, FileSizeUtil.formatSize(taskInfo.size, 2)));
			}
			downloadButton.setEnabled(true);
			downloadButton.setText(R.string.cadd_to_one_cloud);
			if (taskInfo.type == 2) {
				formatText.setText(activity.getString(R.string.format, activity.getString(R.string.bt_file)));
				posterImage.setBackgroundResource(R.drawable.remote_download_bt_ic_big);
			} else {
				if (FileTypeUtil2.getFileType(taskInfo.name) == 0) {
					formatText.setText(activity.getString(R.string.format, activity.getString(R.string.unknow)));
				} else {
					// The format is the text after the last dot, so "movie.mkv" gives "mkv". A
					// name with no dot gives lastIndexOf -1 and shows the whole name.
					String format = taskInfo.name.substring(taskInfo.name.lastIndexOf(".") + 1, taskInfo.name.length());
					formatText.setText(activity.getString(R.string.format, format));
				}
				// File type 2 gets a video-specific icon; other types use the generic file icon.
				if(FileTypeUtil2.getFileType(taskInfo.name)== 2){
					posterImage.setBackgroundResource(FileTypeUtil2.getVideoIcon(taskInfo.name));
				}else {
					posterImage.setBackgroundResource(FileTypeUtil2.getFileIcon(taskInfo.name, true));
				}
			}
			videoInfoLayout.setVisibility(View.VISIBLE);
			divideLine.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);

			// Calling this again while the dialog is open updates it in place instead of showing
			// it again.
			if (!isShowing()) {
				show();
			}
		}
	}

	/**
	 * urlResolveEntity keeps the value from any earlier showVideoInfo. The disabled button stops
	 * download clicks from using it.
	 */
	public void showError(String url) {
		urlText.setText(url);
		videoInfoLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		downloadButton.setEnabled(false);
		divideLine.setVisibility(View.GONE);
		if (!isShowing()) {
			show();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (urlText.isSelected()) {
			urlText.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				dismiss();
				break;
			case R.id.btn_download:
				// Comparing the label with the creating text works as an in-progress flag, so
				// repeated taps do not start a second request.
				if(!downloadButton.getText().equals(activity.getString(R.string.cadd_creating_task))){
	                // For example, a 10 GB task with 8 GB in remainSpace is rejected here before
	                // any request is sent.
	                if(urlResolveEntity.taskInfo.size>remainSpace){
	                	ToastUtil2.show(R.string.remain_space_not_enough);
	                	break;
	                }
	                createTaskWithSpaceCheck(urlResolveEntity.taskInfo.size);
				}
				break;
			default:
				break;
		}
	}

}
