/*
 * A dialog that shows what a resolved link points to (URL, name, size, format and icon) or an
 * error message, and turns a tap on its download button into a task-creation request on the
 * current device. showVideoInfo stores the resolved entity and fills the views; onClick then
 * checks connection, disk and space and picks the target directory. That is either the static
 * downloadPath, when the debug switch allows it, or the device default found by createTask. The
 * choice leads to createNormalTask or createBtTask, whose callbacks end in onTaskCreated (dismiss,
 * stats, snackbar dialog) or in failure toasts that reset the button. showVideoInfo must run
 * before the button is tapped, because onClick and the task builders read resolveEntity.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.CreateBtTaskRequest;
import com.welnora.minecloud.net.cloudadd.CreateNorTaskRequest;
import com.welnora.minecloud.net.model.BTItem;
import com.welnora.minecloud.net.model.BTTaskInfo;
import com.welnora.minecloud.net.model.CreateTaskInfo;
import com.welnora.minecloud.net.model.CreateTaskItemInfo;
import com.welnora.minecloud.net.model.NormalTaskRespone;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StringUtil2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.transmitList.TransmitStats;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 根据URL解析显示视频/BT   的弹窗
public class VideoInfoDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = VideoInfoDialog.class.getSimpleName();

    private Activity activity;
    private View infoLayout;
    private View errorLayout;
    private ImageView posterImage;
    private TextView urlText;
    private TextView nameText;
    private TextView formatText;
    private TextView sizeText;
    private TextView downloadButton;
    /**
     * Free space read once, through refreshAvailableSpace from initViews, and never re-read here;
     * onClick compares the task size against this snapshot before sending any request.
     */
    private long availableSpace;
    /**
     * Set by showVideoInfo and read by onClick, createTask and createBtTask; createBtTask prunes
     * entries from its taskInfo.subList in place, so the entity changes after a BT request is
     * built.
     */
    private UrlResolveEntity resolveEntity;

    /**
     * Not attached to this dialog: onTaskCreated hands it to addInCloudDialog, so it fires when
     * the success snackbar closes.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Passed unchanged to both task stat reports; it stays null unless setStatSource is called
     * before the dialog is shown or a task succeeds.
     */
    private String statSource;

    //下载到指定目录
    public static String downloadPath;

    // "添加到1Cloud"的弹出
    private BottomSnackbarDialog addInCloudDialog;
    /**
     * Shown together with the info layout and hidden in the error state, so the dialog never shows
     * a divider above an empty body.
     */
    private View dividerLine;

    /**
     * Views are looked up in the constructor, so setters, showError and showVideoInfo can be
     * called as soon as the dialog exists.
     */
    public VideoInfoDialog(Activity context) {
        super(context, R.style.BaseDialog);
        this.activity = context;
        initViews();
    }

    /**
     * Default-directory path: the "creating" button text set first is the busy marker that onClick
     * checks, so repeat taps are ignored until a callback resets it. The partition request
     * completes before the current device is asked for a default directory sized for the task.
     */
    private void createTask(final long size) {
        downloadButton.setText(R.string.cadd_creating_task);
        DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
            @Override
            public void onResult(int errno, List<DiskPartition> partitions) {
                try {
                    ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();

                    DefaultPartitionDir pd = device.getDefaultDir(-1, false, size);
                    // Three reasons reject the target: no partition, an empty directory, or too
                    // little usable space. Example: size 2 GB with 1.5 GB usable restores the
                    // button label and shows the low-space toast without sending a request.
                    if (pd.dp == null || TextUtils.isEmpty(pd.defaultDir) ||
                            pd.dp.getUserUseableSpace() < size) {
                        downloadButton.setText(R.string.cadd_to_one_cloud);
                        ToastUtil2.show(R.string.remain_space_not_enough);
                        return;
                    }

                    String downloadDisk = pd.defaultDir;

                    // Type 2 is the BT case, matching the BT format and icon chosen in
                    // showVideoInfo.
                    if (resolveEntity.taskInfo.type == 2)  // BT文件
                    {
                        createBtTask(downloadDisk, true);
                    } else {
                        // URL and name come from the text views, which showVideoInfo filled from
                        // taskInfo.url and taskInfo.name.
                        createNormalTask(downloadDisk, urlText.getText().toString(), nameText.getText().toString(), true);
                    }

                } catch (Exception e) {
                    // Any exception here, including one from a missing current device, dismisses
                    // the dialog with the failure toast instead of leaving the button stuck on
                    // "creating".
                    e.printStackTrace();
                    showCreateFailed();
                }
            }
        });
    }

    /**
     * Wraps a single URL/name pair in a one-item list bound to the target directory and posts it;
     * the result code of the first returned task decides the outcome.
     */
    private void createNormalTask(String downloadDisk, String url, String urlName, final boolean isDefault) {
        XLLog.debug(TAG, "createNormalTask downloadDisk : " + downloadDisk + " , url : " + url + " , name : " + urlName);
        //当“正在创建任务”提示出来时，判断下用户选择的路径，若是默认路径自动创建下载子目录./onecloud/tddownload
        String temp = downloadDisk;
        if (isDefault) {
            // With isDefault, "/mnt/sda1" becomes "/mnt/sda1/onecloud/tddownload"; a directory
            // chosen through downloadPath is used as given.
            temp += "/onecloud/tddownload";
        }
        //创建普通任务
        ArrayList<CreateTaskItemInfo> itemInfos = new ArrayList<CreateTaskItemInfo>();
        CreateTaskItemInfo taskItemInfo = new CreateTaskItemInfo();
        taskItemInfo.url = url;
        taskItemInfo.name = urlName;
        itemInfos.add(taskItemInfo);
        CreateTaskInfo createTaskInfo = new CreateTaskInfo(temp, itemInfos);

        new CreateNorTaskRequest().addSuccessListener(
                new RequestCallbacks.SuccessCallback<NormalTaskRespone>() {
                    @Override
                    public void onSuccess(NormalTaskRespone normalTaskRespone) {
                        try {
                            //判空，normalTaskRespone如果为空返回错误
                            if (normalTaskRespone == null) {
                                ToastUtil2.showToast(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
                                downloadButton.setText(R.string.cadd_to_one_cloud);
                                return;
                            }
                            List<NormalTaskRespone.TasksBean> tasks = normalTaskRespone.getTasks();
                            // Starting at -1 means a null or empty task list falls into the
                            // generic failure branch rather than counting as success.
                            int result = -1;
                            if (tasks != null && tasks.size() > 0) {
                                result = tasks.get(0).getResult();
                            }

                            if (result == 0) {  // 创建成功
                                onTaskCreated();
                            } else if (result == 202) {  // 重复创建
                                ToastUtil2.showToast(activity.getResources().getString(R.string.add_in_cloud_list_already), R.drawable.icon_toast_happy);
                                downloadButton.setText(R.string.cadd_to_one_cloud);
                            } else {  // 其他错误
                                ToastUtil2.showToast(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
                                downloadButton.setText(R.string.cadd_to_one_cloud);
                            }
                        } catch (Exception e) {
                            XLLog.error(TAG, "createNormalTask exception = " + e.toString());
                            ToastUtil2.showToast(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
                            downloadButton.setText(R.string.cadd_to_one_cloud);
                        }
                    }
                }
        ).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object object, RequestException exception) {
                // On transport failure the dialog is dismissed first; resetting the label
                // afterwards leaves the button ready if the dialog is shown again.
                showCreateFailed();
                downloadButton.setText(R.string.cadd_to_one_cloud);
            }
        }).postObject(createTaskInfo, CreateNorTaskRequest.TAG);
    }

    /**
     * Builds a BT request from the resolved infohash and sub-file list, sending the ids of the
     * sub-files that survive the filter below.
     */
    private void createBtTask(String downloadDisk, boolean isDefault) {
        XLLog.debug(TAG, "createBTTask downloadDisk : " + downloadDisk);

        //当“正在创建任务”提示出来时，判断下用户选择的路径，若是默认路径自动创建下载子目录./onecloud/tddownload
        String temp = downloadDisk;
        if (isDefault) {
            temp += "/onecloud/tddownload";
        }

        BTTaskInfo info = new BTTaskInfo();
        info.infohash = resolveEntity.infohash;
        // The user id is kept as a string by UserCenter and must parse as a long for the request
        // body.
        info.userid = Long.parseLong(UserCenter.getInstance().getUserId());
        info.path = temp;
        info.name = resolveEntity.taskInfo.name;

        Iterator<BTItem> iterator = resolveEntity.taskInfo.subList.iterator();
        while (iterator.hasNext()) {
            BTItem item = iterator.next();
            // Only items of known size under 15 * 1024 = 15360 bytes are tested: a 10000-byte item
            // whose name fails isSupportedName is dropped, while a size of -1 or a 20000-byte item
            // is always kept.
            if (item.size >= 0 && item.size < 15 * 1024) {
                if (!StringUtils.isSupportedName(item.name)) {
                    iterator.remove();
                }
            }
        }
        // Ids are parsed from strings in the order of the remaining list; this runs after the
        // removal so dropped items are not sent.
        List<Integer> btSubList = new ArrayList<Integer>();
        for (BTItem item : resolveEntity.taskInfo.subList) {
            btSubList.add(Integer.parseInt(item.id));
        }
        info.btSub = btSubList;

        new CreateBtTaskRequest().addSuccessListener(
                new RequestCallbacks.SuccessCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onTaskCreated();
                    }
                }
        ).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object object, RequestException exception) {
                // Unlike normal tasks, a BT duplicate arrives as error code 202 in the failure
                // callback; in both branches the dialog stays open.
                if (exception.getErrorCode() == 202) {
                    ToastUtil2.showToast(activity.getResources().getString(R.string.add_in_cloud_list_already), R.drawable.icon_toast_happy);
                    downloadButton.setText(R.string.cadd_to_one_cloud);
                } else {
                    ToastUtil2.showToast(activity.getResources().getString(R.string.created_task_fail), R.drawable.icon_toast_happy);
                    downloadButton.setText(R.string.cadd_to_one_cloud);
                }
            }
        }).postObject(info, CreateBtTaskRequest.TAG);
    }

    private void initViews() {
        setContentView(R.layout.dialog_video_info);
        setCancelable(true);
        // The back key closes the dialog, but touches outside it do not.
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        infoLayout = ButterKnife.findById(this, R.id.layout_video_info);
        errorLayout = ButterKnife.findById(this, R.id.layout_error);

        ButterKnife.findById(this, R.id.btn_close).setOnClickListener(this);
        posterImage = (ImageView) ButterKnife.findById(this, R.id.image_poster);
        urlText = (TextView) ButterKnife.findById(this, R.id.text_url);
        nameText = (TextView) ButterKnife.findById(this, R.id.text_name);
        formatText = (TextView) ButterKnife.findById(this, R.id.text_format);

        sizeText = (TextView) ButterKnife.findById(this, R.id.text_size);

        downloadButton = (TextView) ButterKnife.findById(this, R.id.btn_download);
        downloadButton.setOnClickListener(this);

        // Runs only here, so availableSpace reflects free space at construction time.
        refreshAvailableSpace();

        //url显示折叠或全部显示
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection toggles between a folded and a full URL; dismiss clears it so the next
                // showing starts folded.
                v.setSelected(!v.isSelected());
            }
        });
        dividerLine = ButterKnife.findById(this, R.id.view_divide_line);
    }

    /**
     * Success path: closes this dialog, reports the create event, then shows the shared snackbar
     * dialog and refreshes the transfer task list.
     */
    private void onTaskCreated() {
        dismiss();
        StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_CREATE_TASK, statSource);
        // The snackbar dialog is built once and reused; its message and the scene report therefore
        // happen only on the first success, not on later ones.
        if (addInCloudDialog == null) {
            addInCloudDialog = new BottomSnackbarDialog(activity, 2);

            addInCloudDialog.setMessage(activity.getString(R.string.add_in_cloud_list));
            if(activity != null && activity instanceof CloudAddSearchActivity){
                StatManager.reportCloudAddScene(((CloudAddSearchActivity) activity).getCurrentHost(), "web", 0);
            }else if(activity != null && activity instanceof CloudAddActivity){
                StatManager.reportCloudAddScene("", "link", 0);
            }
        }
        addInCloudDialog.show();
        // This is reapplied on every success, so the latest listener passed to
        // setOnInnerDialogDismissListener takes effect.
        addInCloudDialog.setOnDismissListener(dismissListener);
        // Refreshes the transfer list so the new task appears without waiting for its next update.
        TransmitStats.getInstance().refreshTasks();

    }

    /**
     * Used when no request could be sent or the request failed; unlike the duplicate and
     * result-code failures, it always closes the dialog.
     */
    private void showCreateFailed() {
        dismiss();
        ToastUtil2.show(R.string.created_task_fail);
    }

    private void refreshAvailableSpace() {
        availableSpace = PartitionManager.getInstance().getAvailableSpace(false);
    }

    public void setOnInnerDialogDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Null input or a null taskInfo is ignored and leaves the previous content. Otherwise it fills
     * every view, switches from the error layout to the info layout, and shows and reports the
     * dialog only if it was not already visible.
     */
    public void showVideoInfo(UrlResolveEntity urlResolveEntity) {
        if (urlResolveEntity == null || urlResolveEntity.taskInfo == null) {
            return;
        }
        resolveEntity = urlResolveEntity;
        TaskInfo taskInfo = urlResolveEntity.taskInfo;

        urlText.setText(taskInfo.url);
        nameText.setText(taskInfo.name);
        // A size of zero or less is shown as unknown rather than "0 B".
        if (taskInfo.size <= 0) {
            sizeText.setText(activity.getString(R.string.size, getContext().getString(R.string.unknow)));
        } else {
            sizeText.setText(activity.getString(R.string.size, StorageInfo.formatSizeWithPrecision(taskInfo.size, 2)));
        }
        downloadButton.setEnabled(true);
        downloadButton.setText(R.string.cadd_to_one_cloud);

        if (taskInfo.type == 2) {
            formatText.setText(activity.getString(R.string.format, activity.getString(R.string.bt_file)));
            posterImage.setBackgroundResource(R.drawable.remote_download_bt_ic_big);
        } else {
            //此处判断，免得越界崩溃
            if (FileTypeUtil.getFileType(taskInfo.name) == 0) {
                formatText.setText(activity.getString(R.string.format, activity.getString(R.string.unknow)));
            } else {
                String subName  = taskInfo.name.substring(taskInfo.name.lastIndexOf(".") + 1, taskInfo.name.length());
                formatText.setText(activity.getString(R.string.format, subName));
            }
            // Type 2 names get the large icon variant; other types use the regular icon lookup.
            if (FileTypeUtil.getFileType(taskInfo.name) == 2) {
                posterImage.setBackgroundResource(FileTypeUtil.getBigIcon(taskInfo.name));
            } else {
                posterImage.setBackgroundResource(FileTypeUtil.getIcon(taskInfo.name, true));
            }
        }

        infoLayout.setVisibility(View.VISIBLE);
        dividerLine.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        if (!isShowing()) {
            show();
            StatManager.reportTaskEvent(ReportEvent.CLOUD_ADD_DIALOG_SHOW, statSource);

        }
    }

    public void setStatSource(String source) {
        statSource = source;
    }

    /**
     * The error text goes into urlText, since the info layout is hidden; a disabled button
     * receives no click events until showVideoInfo enables it again.
     */
    public void showError(String errMsg) {
        urlText.setText(errMsg);
        infoLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        downloadButton.setEnabled(false);
        dividerLine.setVisibility(View.GONE);
        if (!isShowing()) {
            show();
        }
    }

    public BottomSnackbarDialog getAddInCloudDialog() {
        return addInCloudDialog;
    }

    /**
     * Clearing the selection here folds the URL again whenever the dialog closes, including
     * through task callbacks.
     */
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
            case R.id.btn_close: {
                dismiss();
                break;
            }
            case R.id.btn_download: {
                // Guards against repeat taps while createTask is in flight; only createTask sets
                // this label.
                if (downloadButton.getText().equals(activity.getString(R.string.cadd_creating_task))) {
                    //"正在创建任务中"
                    return;
                }
                // No request is attempted without a connected device; the toast is centred and the
                // dialog stays open.
                if (!UrlConstantsDevice.isAnyConnected()) {
                    ToastUtil2.showToastCenter(getContext().getString(R.string.check_urlconstantsdevice_isconnected));
                    return;
                }
                ZQBDevice zqbDevice = DeviceManager.getInstance().getCurrentDevice();
                // Tasks need a current device with a disk; otherwise the user is told there is no
                // disk and a partition query is sent.
                if (zqbDevice != null && !zqbDevice.isNoDisk()) {
                    // use local 只有里面有分盘空间片，才可以添加任务
                    if (resolveEntity.taskInfo.size > availableSpace) {
                        ToastUtil2.show(R.string.remain_space_not_enough);
                        return;
                    }
                    // 判断是否下载到指定目录
                    if (DebugMenuManager.canUploadToDir && !TextUtils.isEmpty(downloadPath)) {
                        if (resolveEntity.taskInfo.type == 2 && !StringUtil2.isEmpty(resolveEntity.infohash)) {
                            createBtTask(downloadPath, false);
                            return;
                        }
                        createNormalTask(downloadPath, urlText.getText().toString(), nameText.getText().toString(), false);
                        return;
                    }

                    // 下载到默认目录
                    createTask(resolveEntity.taskInfo.size);
                } else {
                    ToastUtil2.showToastCenter(getContext().getString(R.string.cadd_no_disk));
                    // no disk 发了一次getPartition
                    DevGetPartitionsRequest.getPartitions(null);
                }
                break;
            }
        }
    }
}
