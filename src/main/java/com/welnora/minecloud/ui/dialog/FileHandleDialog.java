/*
 * Shows a bottom action sheet for one or more selected files and turns each button tap into a
 * delete, download, rename, save-to-album, tag, open or HDMI cast operation. Callers set the mode
 * flags and listeners first. They then pass the selection through setSelectedFiles or one of its
 * wrappers, which copies the list, keeps the single file when there is exactly one, sets the title
 * and decides which buttons are visible. onClick dismisses the sheet, reports the button id to the
 * action listener, posts an UploadEvent for every button except cancel, and then runs the matching
 * operation on the stored selection. Results reach the rest of the app as EventBus events and
 * toasts.
 */
package com.welnora.minecloud.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.FileDownloadCallback;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadStatusHelper;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.event.CloudFileChangedEvent;
import com.welnora.minecloud.manager.event.DeviceOfflineEvent;
import com.welnora.minecloud.manager.event.DownloadStartedEvent;
import com.welnora.minecloud.manager.event.FileDeletedEvent;
import com.welnora.minecloud.manager.event.UploadEvent;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.net.cloudadd.GetLinkContentRequest;
import com.welnora.minecloud.ui.activity.FileDetailInfoActivity;
import com.welnora.minecloud.ui.album.GalleryActivity;
import com.welnora.minecloud.ui.doc.DocCachePaths;
import com.welnora.minecloud.ui.doc.OpenFileActivity;
import com.welnora.minecloud.ui.tag.CreateTagActivity;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 底部多选文件处理对话框
 */
public class FileHandleDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Log tag; the constructor also logs the owning activity's simple class name under it.
     */
    private static final String TAG = FileHandleDialog.class.getSimpleName();
    /**
     * Host screen, used to show and hide loading views, read strings, start other screens, send
     * the media-scan broadcast and name the source of posted events.
     */
    private BaseActivity activity;
    /**
     * Working copy of the selection; setSelectedFiles clears and refills it. Delete, download,
     * delete-download, tag editing and casting all read from it.
     */
    private List<DiskFile> selectedFiles = new ArrayList<>();
    /**
     * Set when exactly one file is selected and reset to null when more than one is, so
     * single-file actions check it before running.
     */
    private DiskFile selectedFile;
    /**
     * When set, replaces the built-in path of the open-other button (cached copy, then downloaded
     * copy, then download prompt).
     */
    private OpenOtherListener openOtherListener;
    private TextView titleView;
    /**
     * Parent of the action buttons; initView sizes each child to a quarter of the usable width,
     * and setVisibleButtons hides or shows children by id.
     */
    private FlexboxLayout tagLayout;
    //正常模式
    private boolean normalMode = true;
    //下载时弹出确认框
    private boolean confirmDownload = false;
    /**
     * When true, the edit-doc button shows for any single selection, whatever the file type.
     */
    private boolean showEditDoc = false;
    /**
     * When set, the edit-doc button calls it instead of opening the file through OpenFileActivity.
     */
    private EditDocListener editDocListener;
    /**
     * Receives the id of every clicked view, including cancel, before the dialog runs its own
     * action.
     */
    private ActionListener actionListener;
    private TextView editDocButton;
    private TextView downloadButton;
    private TextView detailButton;
    private TextView saveAlbumButton;
    private TextView deleteDownloadButton;
    private TextView hdmiCastButton;
    private TextView editLabelButton;
    private ResultToastDialog extraHelper;
    /**
     * Set by the save-to-album download from onBefore until onAfter so a second tap is refused;
     * volatile so the callbacks' writes are visible to later reads in saveToAlbum.
     */
    private volatile boolean downloading;

    /**
     * Chooses, for files that have a download record, between the delete-download button (true)
     * and the download button (false).
     */
    private boolean localMode = true;
    /**
     * Tag passed in through setFilesWithTag; when non-null the label button opens tag editing with
     * it preset. It keeps its value until setFilesWithTag is called again.
     */
    private DevGetTagListRequest.MyResponse.MyTagInfo selectedTag;
    /**
     * Also shows rename for videos and edit-doc for type-4 files, besides hiding the label button.
     */
    private boolean hideLabelButton = false;

    /**
     * Called by the open-other button in place of the built-in open logic.
     */
    public interface OpenOtherListener {
        void onOpenOther();
    }

    /**
     * Told about every click before the dialog handles it.
     */
    public interface ActionListener {
        void onAction(int id);
    }

    /**
     * Called by the edit-doc button in place of opening the file.
     */
    public interface EditDocListener {
        void onEditDoc();
    }

    /**
     * Applies the bottom dialog style and builds the views at once, so the button fields are ready
     * before any setter touches them.
     */
    public FileHandleDialog(BaseActivity activity) {
        super(activity, R.style.BottomShowDialog);
        this.activity = activity;
        XLLog.d(TAG, this.activity.getClass().getSimpleName());
        initView();
    }


    /**
     * 把文件从下载路径的文件名移动到输出路径的文件名
     */
    private void moveToAlbum(DiskFile selectedFile, String downPath, String outPath) {
        File inFile = new File(downPath);
        File outFile = new File(outPath);
        // Only the last path segment of each argument is passed, together with
        // DocCachePaths.cacheDir. For example, downPath /x/a.jpg and outPath /y/b.jpg give
        // FileUtil.moveFile the names a.jpg and b.jpg in that one folder.
        FileUtil.moveFile(DocCachePaths.cacheDir, inFile.getName(), outFile.getName());
    }


    /**
     * 仅特定文件类型才显示详情按钮
     */
    private void updateDetailButton(DiskFile selectedFile) {
        // Type codes 5 and 2 from FileTypeUtil2.getType are the only ones that show the detail
        // button; every other code hides it.
        if (FileTypeUtil2.getType(selectedFile.getName()) == 5 || FileTypeUtil2.getType(selectedFile.getName()) == 2) {

            detailButton.setVisibility(View.VISIBLE);
        } else {
            detailButton.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // A full-width, content-height window makes the sheet span the screen width below its
        // content.
        setContentView(R.layout.dialog_file_handle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // The extra layout and the cancel text also route to onClick, which dismisses the dialog
        // first.
        findViewById(R.id.extra_layout).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.text_title);
        findViewById(R.id.text_cancel).setOnClickListener(this);
        editDocButton = (TextView) findViewById(R.id.btn_edit_doc);
        downloadButton = (TextView) findViewById(R.id.btn_download);
        deleteDownloadButton = (TextView) findViewById(R.id.btn_delete_download);
        hdmiCastButton = (TextView) findViewById(R.id.btn_hdmi_cast);
        detailButton = (TextView) findViewById(R.id.btn_query_detail);
        saveAlbumButton = (TextView) findViewById(R.id.btn_save_into_albums);
        editLabelButton = (TextView) findViewById(R.id.btn_edit_label);
        tagLayout = (FlexboxLayout) findViewById(R.id.flex_layout);
        // Four buttons per row. For example, a 1080 px screen with 20 px padding on each side
        // gives (1080 - 40) / 4 = 260 px per button.
        int tagWidth = (DensityUtil.getScreenWidth(activity) - tagLayout.getPaddingLeft() - tagLayout.getPaddingRight()) / 4;
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            View child = tagLayout.getChildAt(i);
            FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) child.getLayoutParams();
            lp.width = tagWidth;
            child.setLayoutParams(lp);
            // Each child becomes a click target; onClick tells them apart only by view id.
            child.setOnClickListener(this);
        }
    }

    /**
     * 保存到相册
     */
    private void saveToAlbum() {
        if (selectedFile != null) {
            // Word used in the toasts, picked from the path: image, video, or the generic file
            // word.
            String name = "文件";
            if (FileTypeUtil2.isImage(selectedFile.getPath())) {
                name = "图片";
            } else if (FileTypeUtil2.isVideo(selectedFile.getPath())) {
                name = "视频";
            }
            // Refuses a new save while an earlier save download has not reached onAfter.
            if (downloading) {
                ToastUtil2.show("正在下载" + name + "，请稍后再操作...");
                return;
            }
            // The cache copy and the album copy share one name, guessed by URLUtil from the
            // download URL. The cache copy sits in GalleryActivity.CACHE_DIR, and the album copy
            // sits in AppApplication.getAlbumDir().
            final File cache = new File(GalleryActivity.CACHE_DIR, URLUtil.guessFileName(selectedFile.getDownloadUrl(), null, null));
            final File parent = AppApplication.getAlbumDir();
            final File out = new File(parent, URLUtil.guessFileName(selectedFile.getDownloadUrl(), null, null));
            // Three cases. If the album copy exists, only a toast is shown. If a cached copy
            // exists, it is moved. Otherwise the file is downloaded into the cache and then moved.
            if (out.exists()) {
                ToastUtil2.show("相册中已存在该" + name);
            } else if (cache.exists()) {
                // renameTo moves the cached file into the album folder; a false result ends with a
                // failure toast and no scan broadcast.
                if (!cache.renameTo(out)) {
                    ToastUtil2.show("保存到相册失败");
                    return;
                }
                // The media-scanner broadcast lets gallery apps index the new album file.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                ToastUtil2.show("保存到相册成功");
            } else {
                // The network check comes before the request, so no loading view appears when
                // offline.
                if (!NetworkUtil.isConnected(activity)) {
                    ToastUtil2.show(activity.getResources().getString(R.string.no_network_pls_retry));
                    return;
                }
                // Effectively final copy so the anonymous callback can use the chosen word.
                final String finalName = name;
                // The request is tagged with the activity so OkGo can cancel it by that tag. The
                // callback writes the body into the cache file's folder under the cache file's
                // name.
                OkGo.get(selectedFile.getDownloadUrl()).tag(activity).execute(new FileDownloadCallback(cache.getParent(), cache.getName()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        // The flag is set before the request runs, so taps during the download hit
                        // the early return above.
                        downloading = true;
                        activity.showLoading("正在下载" + finalName + "...", false);
                    }

                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        activity.hideLoading();
                        // Same move and scan as the cached branch, now that the download has
                        // filled the cache file.
                        if (!cache.renameTo(out)) {
                            ToastUtil2.show("保存到相册失败");
                            return;
                        }
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                        ToastUtil2.show("保存到相册成功");
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        activity.hideLoading();
                        ToastUtil2.show(finalName + "下载失败");
                    }

                    @Override
                    public void onAfter(File file, Exception e) {
                        // Clears the flag and hides the loading view again, so a later tap can
                        // start a new save.
                        downloading = false;
                        activity.hideLoading();
                    }

                    @Override
                    public void downloadProgress(long totalSize, long downloadedSize, float networkSpeed, long progress) {

                    }
                });
            }
        }
    }

    /**
     * 查看详情
     */
    private void showDetail() {
        if (selectedFile != null) {
            // Passes id, path and type of the single selected file to the detail screen.
            FileDetailInfoActivity.start(activity, selectedFile.getId(), selectedFile.getPath(), selectedFile.getType());
        }
    }

    /**
     * 删除文件
     */
    private void deleteFiles() {
        if (selectedFiles.size() > 0) {
            String title;
            String content = null;
            // One file shows its name under a plain title; several files show only a title with
            // the count.
            if (selectedFiles.size() == 1) {
                title = activity.getString(R.string.handle_delete_title);
                content = selectedFiles.get(0).getName();
            } else {
                title = activity.getString(R.string.handle_delete_title_num, selectedFiles.size());
            }
            ConfirmDialog dialog = new ConfirmDialog(activity, title, content);
            dialog.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Paths are gathered when the user confirms, from the selection as it stands
                    // then.
                    final List<String> paths = new ArrayList<>();
                    for (DiskFile file : selectedFiles) {
                        paths.add(file.getPath());
                    }
                    activity.showLoading(activity.getString(R.string.file_deleting), false);
                    // One request carries all paths; the loading view stays until the callback.
                    DevDeleteFileExRequest.send(paths, new DevDeleteFileExRequest.DeleteFileCallback() {
                        @Override
                        public void onResult(int errorCode, String msg, DevDeleteFileExRequest.MyResponse response) {
                            activity.hideLoading();
                            // Success needs error code 0 and a result list. Anything else shows
                            // one error toast with the message and code and posts no event.
                            if (errorCode == 0 && response != null && response.resultlist != null) {
                                final List<String> paths = new ArrayList<>();
                                int fail = 0;
                                // A result of 0 counts as deleted. For example, three paths with
                                // results 0, 1, 0 give fail = 1, the partial-result toast with 1,
                                // and an event carrying two paths.
                                for (DevDeleteFileExRequest.MyResponse.MyResult result : response.resultlist) {
                                    XLLog.d(TAG, "删除文件：" + result.path + "~~~结果：" + result.result);
                                    if (result.result == 0) {
                                        paths.add(result.path);
                                    } else {
                                        fail++;
                                    }
                                }
                                if (fail > 0) {
                                    ToastUtil2.show(activity.getString(R.string.file_delete_result, fail));
                                } else {
                                    ToastUtil2.show(activity.getString(R.string.file_delete_success));
                                }
                                //通知文件已删除
                                FileDeletedEvent deletedEvent = new FileDeletedEvent(paths);
                                // The event receives only the deleted paths, while setFiles
                                // receives the whole selection list.
                                deletedEvent.setFiles(selectedFiles);
                                deletedEvent.setSource(activity.getClass().getSimpleName());
                                EventBus.getDefault().post(deletedEvent);
                            } else {
                                ToastUtil2.showError(activity.getString(R.string.file_delete_fail) + "：" + msg + "(" + errorCode + ")");
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    private void showDownloadConfirm(final List<DiskFile> files) {
        // Files that are not videos are counted as photos.
        if (files != null && files.size() > 0) {
            int videoCount = 0;
            for (DiskFile file : files) {
                if (FileTypeUtil2.isVideo(file.getPath())) {
                    videoCount++;
                }
            }
            String msg;
            // For example, 5 files with 2 videos take the mixed branch and ask to download 3
            // photos and 2 videos.
            if (videoCount == 0) {//照片
                msg = String.format(Locale.getDefault(), "下载%d张照片？", files.size());
            } else if (videoCount == files.size()) {//全视频
                msg = String.format(Locale.getDefault(), "下载%d个视频？", files.size());
            } else {//混合
                msg = String.format(Locale.getDefault(), "下载%d张照片，%d个视频？", files.size() - videoCount, videoCount);
            }
            ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
            confirmDialog.setMessage(msg);
            confirmDialog.setCancelText("取消");
            confirmDialog.setConfirmText("下载");
            confirmDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming dismisses this prompt and still goes through the network
                    // confirmation in downloadFiles.
                    dialog.dismiss();
                    downloadFiles(files);
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * 文件重命名
     */
    private void renameFile() {
        if (selectedFile != null) {
            RenameDialog renameDialog = new RenameDialog(activity, new RenameDialog.RenameListener() {
                @Override
                public void onRenameResult(int errCode, String msg, String old, String newPath) {
                    if (errCode == 0) {
                        ToastUtil2.showRes(R.string.rename_success);
                        // On success the shared DiskFile is updated in place with the new name and
                        // path, and the event below carries that same object.
                        selectedFile.setName(new File(newPath).getName());
                        selectedFile.setPath(newPath);
                        CloudFileChangedEvent cloudFileChangedEvent = new CloudFileChangedEvent();
                        cloudFileChangedEvent.setFile(selectedFile);
                        cloudFileChangedEvent.setNewName(selectedFile.getName());
                        cloudFileChangedEvent.setSource(activity.getClass().getSimpleName());
                        EventBus.getDefault().post(cloudFileChangedEvent);
                    } else {
                        ToastUtil2.showError(activity.getString(R.string.rename_fail) + "：" + msg);
                    }
                }
            });
            renameDialog.setFile(selectedFile);
            renameDialog.show();
        }
    }

    /**
     * 下载文件
     */
    private void downloadFiles(final List<DiskFile> files) {
        if (files != null && files.size() > 0) {
            // Downloads start only inside the listener passed to NetChangeReceiver.confirmNetwork,
            // so nothing is queued unless that callback is invoked.
            NetChangeReceiver.confirmNetwork(2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each file is queued on its own. A single DownloadStartedEvent and toast
                    // follow the whole batch.
                    for (DiskFile file : files) {
                        DownloadFileManager.getInstance().startDownload(file);
                    }
                    EventBus.getDefault().post(new DownloadStartedEvent());
                    ToastUtil2.show(activity.getString(R.string.bottom_dialog_tip_downloading));
                }
            });
        }
    }

    public void setSelectedFile(DiskFile selectedFile) {
        // A null file is ignored and leaves the previous selection, title and buttons as they
        // were.
        if (selectedFile != null) {
            List<DiskFile> list = new ArrayList<>();
            list.add(selectedFile);
            setSelectedFiles(list);
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditDocListener(EditDocListener editDocListener) {
        this.editDocListener = editDocListener;
    }

    public void setOpenOtherListener(OpenOtherListener openOtherListener) {
        this.openOtherListener = openOtherListener;
    }

    public void castPicture(String picPath) {
        if (!TextUtils.isEmpty(picPath)) {
            // The loading view stays up until the device callback hides it. An empty path skips
            // the request and shows the failure toast.
            activity.showLoading(activity.getResources().getString(R.string.vod_hdmi_casting_tips), true);
            HDMICastingUtil.getInstance(activity).showPic(UrlConstantsDevice.getDeviceUrl(), picPath, new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int errorCode, String errorMsg) {
                    // The log line reads the first selected file's path, not picPath.
                    XLLog.info("HDMI", "showPic path ; " + selectedFiles.get(0).getPath() + " , code : " + errorCode + " , msg : " + errorMsg);
                    ToastUtil2.show(errorCode == 0 ? activity.getResources().getString(R.string.vod_casting_success) :
                            activity.getResources().getString(R.string.vod_casting_fail));
                    activity.hideLoading();
                }
            });
        } else {
            ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
        }
    }

    public void setVisibleButtons(ArrayList<Integer> ids) {
        // A null or empty list changes nothing. Otherwise every child is hidden first and only the
        // listed ids are shown again. setSelectedFiles sets some of these buttons itself, so
        // calling it afterwards can show buttons this list hid.
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < tagLayout.getChildCount(); i++) {
                View view = tagLayout.getChildAt(i);
                view.setVisibility(View.GONE);
            }
            for (Integer id : ids) {
                // findViewById returns null for an id that is not in the layout. The exception is
                // caught and printed, so the remaining ids are still shown.
                try {
                    View view = tagLayout.findViewById(id);
                    view.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setTitleFromVideos(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> files) {
        if (files != null && files.size() > 0) {
            if (files.size() == 1) {
                // A single video falls back to the count text when its name is empty.
                titleView.setText(!TextUtils.isEmpty(files.get(0).videoname) ? files.get(0).videoname : activity.getString(R.string.selected_files, files.size()));
            } else {
                titleView.setText(activity.getString(R.string.selected_files, files.size()));
            }
        }
    }

    public void setFilesWithTag(List<DiskFile> list, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        // The tag is stored before the selection is applied, so the label button uses it on the
        // next click.
        selectedTag = tagInfo;
        setSelectedFiles(list);
    }

    public void setAlbumMode(boolean albumMode) {
        // Album mode clears normalMode, which makes the next setSelectedFiles show save-to-album
        // instead of the download buttons for a single file.
        this.normalMode = !albumMode;
    }

    public void castVideo(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            activity.showLoading(activity.getResources().getString(R.string.vod_hdmi_casting_tips), true);
            // Unlike castPicture, start receives only the video path and no device URL; the
            // loading view and toast are handled the same way.
            HDMICastingUtil.getInstance(activity).start(videoPath, new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int errorCode, String errorMsg) {
                    XLLog.info("HDMI", "showVideo path ; " + selectedFiles.get(0).getPath() + " , code : " + errorCode + " , msg : " + errorMsg);
                    ToastUtil2.show(errorCode == 0 ? activity.getResources().getString(R.string.vod_casting_success) :
                            activity.getResources().getString(R.string.vod_casting_fail));
                    activity.hideLoading();
                }
            });
        } else {
            ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
        }
    }

    /**
     * 显示上传文件名
     *
     * @param tasks
     */
    public void setTitleFromUploads(List<UploadTaskInfo> tasks) {
        if (tasks != null && tasks.size() > 0) {
            if (tasks.size() == 1) {
                // One task shows its own name; several show the count text.
                titleView.setText(tasks.get(0).getTaskName());
            } else {
                titleView.setText(activity.getString(R.string.selected_files, tasks.size()));
            }
        }
    }

    public void setConfirmDownload(boolean b) {
        // When true, the download button asks for confirmation through showDownloadConfirm before
        // downloading.
        this.confirmDownload = b;
    }

    /**
     * 显示下载文件名
     *
     * @param downloads
     */
    public void setTitleFromDownloads(List<DownloadInfo> downloads) {
        if (downloads != null && downloads.size() > 0) {
            if (downloads.size() == 1) {
                // One download shows its file name; several show the count text.
                titleView.setText(downloads.get(0).getFileName());
            } else {
                titleView.setText(activity.getString(R.string.selected_files, downloads.size()));
            }
        }
    }

    public void setShowEditDoc(boolean b) {
        // Only read by setSelectedFiles, so it must be set before the selection is passed in.
        this.showEditDoc = b;
    }

    /**
     * 显示链接文件名
     *
     * @param tasks
     */
    public void setTitleFromLinks(List<GetLinkContentRequest.TaskInfo> tasks) {
        // One link task shows its name; several show the count text.
        if (tasks.size() > 0) {
            if (tasks.size() == 1) {
                titleView.setText(tasks.get(0).name);
            } else {
                titleView.setText(activity.getString(R.string.selected_files, tasks.size()));
            }
        }
    }

    public void setLocalMode(boolean isLocalFolder) {
        // Read by setSelectedFiles, so it must be set before the selection is passed in.
        this.localMode = isLocalFolder;
    }

    /**
     * 设置每项对应的显示按钮
     *
     * @param files
     */
    public void setSelectedFiles(List<DiskFile> files) {
        // Copies the given elements, so later changes to the caller's list do not affect the
        // dialog.
        selectedFiles.clear();
        selectedFiles.addAll(files);
        // An empty list leaves the title, the buttons and selectedFile as they were.
        if (selectedFiles.size() > 0) {
            if (selectedFiles.size() == 1) {
                selectedFile = selectedFiles.get(0);
                titleView.setText(selectedFile.getName());

                // Videos never get open-other. Rename is also hidden for videos unless
                // hideLabelButton is set.
                findViewById(R.id.btn_open_other).setVisibility(FileTypeUtil2.isVideo(selectedFile.getName()) ? View.GONE : View.VISIBLE);
                if (hideLabelButton) {
                    findViewById(R.id.btn_rename).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.btn_rename).setVisibility(FileTypeUtil2.isVideo(selectedFile.getName()) ? View.GONE : View.VISIBLE);
                }

                // Normal mode hides save-to-album. A file without a download record gets download.
                // A file with a record gets delete-download in local mode and download otherwise.
                if (normalMode) {
                    saveAlbumButton.setVisibility(View.GONE);
                    if (!DownloadStatusHelper.hasDownloadRecord(selectedFile)) {
                        downloadButton.setVisibility(View.VISIBLE);
                        deleteDownloadButton.setVisibility(View.GONE);
                    } else {
                        if (localMode) {
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
                        } else {
                            downloadButton.setVisibility(View.VISIBLE);
                            deleteDownloadButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    downloadButton.setVisibility(View.GONE);
                    deleteDownloadButton.setVisibility(View.GONE);
                    saveAlbumButton.setVisibility(View.VISIBLE);
                }
                // Type code 4 gets edit-doc only while hideLabelButton is set; showEditDoc shows
                // it for any type.
                boolean isDocFile = (FileTypeUtil2.getType(selectedFile.getName()) == 4);
                if (showEditDoc || (hideLabelButton && isDocFile)) {
                    editDocButton.setVisibility(View.VISIBLE);
                } else {
                    editDocButton.setVisibility(View.GONE);
                }

                updateDetailButton(selectedFile);
                //投屏按钮
                if (VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getContext())) {
                    XLLog.info("HDMI", "setSelectedFile isHDMIStatusConnected : true");
                    HDMICastingUtil.getInstance(activity).getHdmiState(UrlConstantsDevice.getDeviceUrl(), new HDMICastingUtil.HDMIResultCallBack() {
                        @Override
                        public void onGetResult(int errorCode, int hdmiState) {
                            XLLog.info("HDMI", "getHdmiState code : " + errorCode + " , result : " + hdmiState);
                            if (errorCode == 0) {
                                hdmiCastButton.setVisibility(View.VISIBLE);
                                // States 3 and 4 switch the text to the quit label. onClick
                                // compares this text with the start label to decide between
                                // casting and stopping.
                                if (hdmiState == 4 || hdmiState == 3) {
                                    hdmiCastButton.setText(activity.getResources().getString(R.string.vod_hdmi_casting_quit_text));
                                } else {
                                    hdmiCastButton.setText(activity.getResources().getString(R.string.vod_hdmi_casting_text));
                                }
                            } else {
                                hdmiCastButton.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    XLLog.info("HDMI", "setSelectedFile isHDMIStatusConnected : false");
                    hdmiCastButton.setVisibility(View.GONE);
                }

                // The label button is hidden for a file without an id, or when hideLabelButton is
                // set, and shown again for later selections that have an id.
                if (hideLabelButton || TextUtils.isEmpty(selectedFile.getId())) {
                    editLabelButton.setVisibility(View.GONE);//编辑标签
                } else {
                    editLabelButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Several files: the single-file buttons and the cast button are hidden, and
                // single-file actions see a null selectedFile.
                selectedFile = null;
                findViewById(R.id.btn_open_other).setVisibility(View.GONE);
                findViewById(R.id.btn_rename).setVisibility(View.GONE);
                hdmiCastButton.setVisibility(View.GONE);
                // allNotDown stays true only while every file has a download record, and
                // allIsComplete only while DownloadStatusHelper.canDownload is true for every
                // file. The loop stops early once both are false.
                boolean allNotDown = true;
                boolean allIsComplete = true;
                for (DiskFile file : selectedFiles) {
                    if (allNotDown && !DownloadStatusHelper.hasDownloadRecord(file)) {
                        allNotDown = false;
                    }
                    if (allIsComplete && !DownloadStatusHelper.canDownload(file)) {
                        allIsComplete = false;
                    }
                    if (!allNotDown && !allIsComplete) {
                        break;
                    }
                }
                // allIsComplete is checked second, so when both flags are true the download button
                // wins. For example, two files that both have records, one of them not
                // downloadable, in local mode give allNotDown true and allIsComplete false, so
                // delete-download shows.
                if (allIsComplete || allNotDown) {
                    if (allNotDown) {
                        if (localMode) {
                            downloadButton.setVisibility(View.GONE);
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                        } else {
                            downloadButton.setVisibility(View.VISIBLE);
                            deleteDownloadButton.setVisibility(View.GONE);
                        }
                    }
                    if (allIsComplete) {
                        downloadButton.setVisibility(View.VISIBLE);
                        deleteDownloadButton.setVisibility(View.GONE);
                    }
                } else {
                    // Mixed selections get no download button in local mode, and only the download
                    // button otherwise.
                    if (localMode) {
                        deleteDownloadButton.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.GONE);
                    } else {
                        downloadButton.setVisibility(View.VISIBLE);
                        deleteDownloadButton.setVisibility(View.GONE);
                    }
                }
                // The count comes from the argument, which equals the copied list's size.
                titleView.setText(activity.getString(R.string.selected_files, files.size()));
                // Without hideLabelButton, the label button keeps whatever visibility an earlier
                // selection left.
                if (hideLabelButton) {
                    editLabelButton.setVisibility(View.GONE);//编辑标签
                }
            }
        }
    }

    public void setHideLabelButton(boolean hide) {
        this.hideLabelButton = hide;
    }

    @Override
    public void onBackPressed() {
        // Dismisses only when the sheet is showing.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before any action, so confirm dialogs and new screens opened
        // below appear without it.
        dismiss();
        if (actionListener != null) {
            // The listener hears every id, including cancel and the extra layout, before the
            // built-in action runs.
            actionListener.onAction(v.getId());
        }
        if (v.getId() != R.id.text_cancel) {
            // Every click except cancel posts an UploadEvent with the clicked view, even for ids
            // the switch ignores.
            EventBus.getDefault().post(new UploadEvent(v));
        }
        switch (v.getId()) {
            case R.id.btn_delete:
                deleteFiles();
                break;
            case R.id.btn_edit_doc:
                // Priority: the listener first. Without it, a single file is opened for editing
                // only when the device is reachable; otherwise a no-network toast is shown.
                if (editDocListener != null) {
                    editDocListener.onEditDoc();
                } else if (selectedFile != null) {
                    if (!UrlConstantsDevice.isDeviceReachable()) {
                        ToastUtil2.showRes(R.string.tips_no_net);
                    } else {
                        OpenFileActivity.start4(activity, selectedFile, 0, 0);
                    }
                }
                break;
            case R.id.btn_save_into_albums:
                if (selectedFile != null) {
                    saveToAlbum();
                }
                break;
            case R.id.btn_download:
                // confirmDownload decides whether the count prompt comes before the network
                // confirmation.
                if (confirmDownload) {
                    showDownloadConfirm(selectedFiles);
                } else {
                    downloadFiles(selectedFiles);
                }
                break;
            case R.id.btn_delete_download: {
                int count = selectedFiles.size();
                if (count > 0) {
                    String title;
                    String content = null;
                    // Same title and content rule as deleteFiles, with the delete-download
                    // strings.
                    if (count == 1) {
                        title = activity.getString(R.string.handle_delete_download_title);
                        content = selectedFiles.get(0).getName();
                    } else {
                        title = activity.getString(R.string.handle_delete_download_title_num, count);
                    }
                    ConfirmDialog dialog = new ConfirmDialog(activity, title, content);
                    dialog.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // For each file, the download record is removed and the matching
                            // download task is removed from DownloadFileManager.
                            for (DiskFile file : selectedFiles) {
                                DownloadStatusHelper.deleteDownloadRecord(file);
                                DownloadFileManager.getInstance().removeDownload(DownloadFileManager.getInstance().findDownload(file));
                            }
                            // A DeviceOfflineEvent carrying the selection and the source screen is
                            // posted once, after all files are handled.
                            DeviceOfflineEvent deviceOfflineEvent = new DeviceOfflineEvent();
                            deviceOfflineEvent.setFiles(selectedFiles);
                            deviceOfflineEvent.setSource(activity.getClass().getSimpleName());
                            EventBus.getDefault().post(deviceOfflineEvent);
                            ToastUtil2.show(activity.getString(R.string.tips_clear_doc_success));
                        }
                    });
                    dialog.show();
                }
            }
            break;
            case R.id.btn_rename:
                renameFile();
                break;
            case R.id.btn_query_detail:
                if (selectedFile != null) {
                    showDetail();
                }
                break;
            case R.id.btn_edit_label:
                // Without a stored tag, tag editing starts for the whole selection; with one, it
                // starts preset to that tag.
                if (selectedTag == null) {
                    CreateTagActivity.startBatch(activity, selectedFiles);
                } else {
                    CreateTagActivity.startBatchWithTag(activity, selectedFiles, selectedTag);
                }
                break;
            case R.id.btn_open_other:
                if (selectedFile != null) {
                    // Order: listener; else the document cache copy; else the downloaded copy;
                    // else a prompt offering to download.
                    if (openOtherListener != null) {
                        openOtherListener.onOpenOther();
                    } else {
                        File file = DocCachePaths.getCachedFile(selectedFile);
                        if (file != null && file.exists()) {
                            FileOpenHelper.openFile(activity, file);
                        } else {
                            try {
                                // Exceptions from the download lookup are printed and fall through
                                // to the download prompt.
                                file = DownloadFileManager.getInstance().getDownloadedFile(selectedFile);
                                if (file != null && file.exists()) {
                                    FileOpenHelper.openFile(activity, file);
                                    // Returns from onClick once the downloaded copy is opened, so
                                    // the prompt is skipped.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                            dialog.setTitleVisibility(View.GONE);
                            dialog.setMessageRes(R.string.open_note_download);
                            dialog.setMessageTextSize(16L);
                            dialog.setMessageTextColor(activity.getResources().getColor(R.color.black));
                            dialog.setConfirmTextRes(R.string.download);
                            dialog.show();
                            // The listener is attached after show; a confirm tap dismisses the
                            // prompt and downloads the selection through the network confirmation.
                            dialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog1, int which) {
                                    dialog.dismiss();

                                    downloadFiles(selectedFiles);
                                }
                            });

                        }
                    }
                }
                break;
            case R.id.btn_hdmi_cast:
                // The mode comes from the button text set in setSelectedFiles: the start label
                // casts, and any other text stops the current cast with hidePic.
                if (activity.getResources().getString(R.string.vod_hdmi_casting_text).equals(hdmiCastButton.getText().toString())) {
                    if (selectedFiles != null && selectedFiles.size() > 0) {
                        // The gallery screen toggles full screen before casting starts.
                        if (activity instanceof GalleryActivity) {
                            ((GalleryActivity) activity).toggleFullScreen();
                        }
                        // Only the first selected file is cast; its path decides between video and
                        // picture casting.
                        String filePath = selectedFiles.get(0).getPath();
                        if (FileTypeUtil2.isVideo(filePath)) {
                            castVideo(filePath);
                        } else {
                            castPicture(filePath);
                        }
                    } else {
                        ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
                    }
                } else {
                    // The stop request goes to the device URL; the callback only logs and shows a
                    // success or failure toast by error code 0.
                    HDMICastingUtil.getInstance(activity).hidePic(UrlConstantsDevice.getDeviceUrl(), new HDMICastingUtil.HDMICallBack() {
                        @Override
                        public void onGetOperation(int errorCode, String errorMsg) {
                            XLLog.info("HDMI", "hidePic code : " + errorCode + " , msg : " + errorMsg);
                            ToastUtil2.show(errorCode == 0 ? activity.getResources().getString(R.string.vod_casting_quit_success) :
                                    activity.getResources().getString(R.string.vod_casting_quit_fail));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
