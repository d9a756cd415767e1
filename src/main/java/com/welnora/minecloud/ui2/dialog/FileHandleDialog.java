/*
 * A bottom-sheet dialog that offers actions on one or more device files: download, delete the
 * local download, rename, delete on the device, edit tags, show details, save to the album, open
 * in another app or a third-party player, edit a document, and HDMI casting. Callers first set the
 * mode flags (manage, cloud, download, edit-doc) and then call showFile, showFiles or
 * setSelectedTags. setSelectedFiles reads those flags to decide which buttons in the flex grid are
 * shown, and it keeps the single selected file that the single-file actions need. Every click
 * dismisses the dialog, goes past an optional interceptor, and then runs one action. Results go
 * out to other screens as EventBus events.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.BaseRequest;
import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.SignCheckFileCallback;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetRealVideoRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.manager.event.ViewHolder;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse;
import com.welnora.minecloud.net.model.TaskInfo;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.DocCacheHelper;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.FileDetailInfoActivity;
import com.welnora.minecloud.ui.storage.tag.CreateTagActivity;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.NetworkUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.common.VodManager;
import com.cyvolio.yueyangvod.hdmi.HDMICastingUtil;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 文件操作底部对话框
 */
public class FileHandleDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Log tag; the constructor logs the host activity's class name under it.
     */
    private static final String TAG = FileHandleDialog.class.getSimpleName();
    /**
     * Host activity. It is used for string lookups, the loading indicator, media-scanner
     * broadcasts and for launching the child dialogs and activities.
     */
    private BaseActivity activity;
    /**
     * The files that the batch actions work on (download, delete, delete download, tags, HDMI).
     * setSelectedFiles clears this list and refills it, so the caller's list object is never kept
     * here.
     */
    private List<DiskFile> selectedFiles = new ArrayList<DiskFile>();  // 选中的文件
    /**
     * Filled by setCloudFiles and showCloudFile only when they are given a non-empty list.
     */
    private List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> cloudFiles = new ArrayList<CloudStorageReadDirResponse.CloudStorageReadDirInfo>();
    /**
     * Set only when exactly one file is selected, and reset to null for a multi-selection. The
     * single-file actions check it before running.
     */
    private DiskFile selectedFile;  // 选中的文件

    /**
     * Set by setSelectedTags. A non-null value makes the edit-label action open CreateTagActivity
     * with this tag preselected.
     */
    private DevGetTagListRequest.MyResponse.MyTagInfo selectedTagInfo;  //编辑标签 时，记录之前选择的标签
    /**
     * Holds the inverse of the value passed to setCloudMode. When true, the single-file view shows
     * download or delete-download; when false, it shows save-to-album.
     */
    private boolean cloudMode = true;  //为 true 时显示下载按钮，否则显示保存到相册
    /**
     * When true, the download button first shows a confirmation with picture and video counts
     * before downloadFiles runs.
     */
    private boolean batchDownload = false;    //是否批量下载，用户批量下载时弹出确认对话框
    /**
     * When true, the single-file view shows the edit-doc button no matter what the file type or
     * mode is.
     */
    private boolean editDocEnabled = false;  //文档可编辑模式状态
    /**
     * When true, the download and delete-download buttons are chosen by each file's download
     * state; when false, download is always shown.
     */
    private boolean downloadEnabled = true;   //是否根据下载状态切换下载/删除下载按钮

    /**
     * Manage mode shows the move and copy buttons, shows edit-doc for file type code 4, and hides
     * edit-label.
     */
    private boolean manageMode = false;  //管理模式
    private TextView titleView;
    private FlexboxLayout flexLayout;
    private TextView downloadButton;  //下载view
    private TextView deleteDownloadButton;  //删除下载view
    private TextView regainFileButton;  //找回文件
    private TextView queryDetailButton;  //查询详情
    private TextView saveAlbumButton;   //保存到相册
    private TextView editLabelButton;
    private TextView hdmiCastButton;
    private TextView regainFileView;
    private TextView editDocButton;

    /**
     * Optional hook that sees each click after the dialog is dismissed and can stop the built-in
     * action.
     */
    private ClickInterceptor clickInterceptor;

    /**
     * When set, it replaces the built-in open-with-other-app handling for a single file.
     */
    private OpenOtherCallback openOtherCallback;

    /**
     * When set, it replaces launching OpenFileActivity for the edit-doc button.
     */
    private EditDocCallback editDocCallback;

    /**
     * Builds the views at once, so setters such as setTitleText and setVisibleButtons can be
     * called before the dialog is shown.
     */
    public FileHandleDialog(BaseActivity activity) {
        super(activity, R.style.BottomShowDialog);
        this.activity = activity;
        XLLog.d(TAG, activity.getClass().getSimpleName());
        initView();
    }
    /**
     * Set in the download callback's onBefore and cleared in onAfter. It is volatile and stops a
     * second save-to-album from starting while a download is still running.
     */
    private volatile boolean downloading;
    /** 保存到相册的逻辑 */
    private void saveToAlbum(){
        // Does nothing without a single selected file, so a multi-selection never reaches the
        // download below.
        if (null != selectedFile) {
            // Noun shown in the toasts: the generic "file" string, replaced by the picture or
            // video string based on the remote path.
            String kindName = AppApplication.getInstance().getString(R.string.file);
            if (FileTypeUtil.isPicture(selectedFile.getPath())) {
                kindName = AppApplication.getInstance().getString(R.string.picture);
            } else if (FileTypeUtil.isVideo(selectedFile.getPath())) {
                kindName = AppApplication.getInstance().getString(R.string.search_all_type_video);
            }

            // Only one album download runs at a time. Another click just shows a "please wait"
            // toast.
            if (downloading) {
                ToastUtil2.show(AppApplication.getInstance().getString(R.string.downloading) + kindName + AppApplication.getInstance().getString(R.string.downloading_waiting));
                return;
            }

            // localFile is the copy in the gallery's original-image directory. localFileScanable
            // is the copy in the public album directory. Both are named by the last segment of the
            // remote path.
            final String originalFileDir = GalleryActivity.originalImageDir;
            final String remoteFileName = selectedFile.getPath();
            final File localFile = new File(originalFileDir, FileUtils.getFileName(remoteFileName));
            final File localFileScanable = new File(AppApplication.getAlbumDir(), FileUtils.getFileName(remoteFileName));
            // If a file with this name is already in the album directory, nothing is copied and
            // nothing is downloaded.
            if (localFileScanable.exists()) {
                ToastUtil2.show(AppApplication.getInstance().getString(R.string.already_exists_album) + kindName);
                return;
            }

            // If the gallery has already downloaded the original, it is moved into the album
            // instead of being downloaded again. A failed rename only shows a toast.
            if (localFile.exists()) {
                if (!localFile.renameTo(localFileScanable)) {
                    ToastUtil2.show(R.string.tips_save_fail);
                    return;
                }
                // Asks the media scanner to index the moved file so that gallery apps list it.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(localFileScanable)));
                ToastUtil2.show(AppApplication.getInstance().getString(R.string.save_album_suc));
                return;
            }

            // kindName is reassigned above, so the anonymous callback cannot capture it. This copy is
            // the one the callback uses.
            final String finalKindName = kindName;
            // Checked before the request is built, so no loading indicator is shown while offline.
            if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                ToastUtil2.show(activity.getResources().getString(R.string.no_network_pls_retry));
                return;
            }
            // Downloads the first download URL into localFile's directory and name, which lets
            // onSuccess move it with the same rename as above. The request is tagged with the
            // activity so it can be cancelled by that tag.
            OkGo.get(selectedFile.getDownloadUrl(0)).tag(activity).execute(new SignCheckFileCallback(localFile.getParent(), localFile.getName()) {
                @Override
                public void onBefore(BaseRequest request) {
                    // Raises the busy flag and shows a loading indicator that cannot be cancelled,
                    // with the kind noun in its text.
                    downloading = true;
                    FileHandleDialog.this.activity.showLoading(AppApplication.getInstance().getString(R.string.downloading) + finalKindName + "...", false);
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                }

                @Override
                public void onSuccess(File file, Call call, Response response) {
                    // Moves the finished download from the gallery directory into the album
                    // directory, then triggers the scanner.
                    FileHandleDialog.this.activity.dismissLoading();
                    if (!localFile.renameTo(localFileScanable)) {
                        ToastUtil2.show(R.string.tips_save_fail);
                        return;
                    }
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(localFileScanable)));
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.save_album_suc));
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // Shows a failure toast that names the kind of file. The busy flag is cleared
                    // in onAfter, not here.
                    FileHandleDialog.this.activity.dismissLoading();
                    ToastUtil2.show(finalKindName + AppApplication.getInstance().getString(R.string.download_fail));
                }

                @Override
                public void onAfter(File file, Exception e) {
                    // Runs after both success and error, so the busy flag is always released.
                    downloading = false;
                    FileHandleDialog.this.activity.dismissLoading();
                }
            });
        }
    }
    /**
     * Inflates the layout and makes the window full width and wrap-content high, so it sits as a
     * bottom sheet.
     */
    private void initView(){
        setContentView(R.layout.dialog_file_handle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // getWindow can return null; the size is only changed when a window exists.
        Window dialogWindow = getWindow();
        if (dialogWindow != null){
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
        // A tap on the extra area goes to onClick. There it dismisses the dialog and posts a
        // ViewHolder event, but it matches no action case.
        View rootView = findViewById(R.id.extra_layout);
        rootView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.text_title);
        regainFileView = (TextView) findViewById(R.id.regain_file_tv);
        // Cancel only dismisses; onClick skips the ViewHolder event for this id.
        findViewById(R.id.text_cancel).setOnClickListener(this);
        editDocButton = (TextView) findViewById(R.id.btn_edit_doc);
        downloadButton = (TextView) findViewById(R.id.btn_download);
        deleteDownloadButton = (TextView) findViewById(R.id.btn_delete_download);
        hdmiCastButton = (TextView) findViewById(R.id.btn_hdmi_cast);
        regainFileButton = (TextView) findViewById(R.id.btn_regain_file);
        queryDetailButton = (TextView) findViewById(R.id.btn_query_detail);
        saveAlbumButton = (TextView) findViewById(R.id.btn_save_into_albums);
        editLabelButton  = (TextView) findViewById(R.id.btn_edit_label);

        flexLayout = (FlexboxLayout) findViewById(R.id.flex_layout);

        // Sets four buttons per row: width = (screen width − flex left padding − flex right
        // padding) / 4, using integer division. For example, 1080 px with 24 px padding on each
        // side gives 1032 / 4 = 258 px per button.
        int screenWidth = ScreenUtils2.screenWidth(activity);
        int perItemWidth = (screenWidth - flexLayout.getPaddingLeft() - flexLayout.getPaddingRight())/4;

        for (int i = 0;i<flexLayout.getChildCount();i++){
            View childAt = flexLayout.getChildAt(i);
            FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) childAt.getLayoutParams();
            layoutParams.width  = perItemWidth;
            childAt.setLayoutParams(layoutParams);
            // Every child of the flex grid gets this dialog as its click listener, so every action
            // button is handled in onClick.
            childAt.setOnClickListener(this);
        }
    }
    /**
     * 在文档缓存目录中把 srcPath 对应的文件改名为 desPath 的文件名
     */
    private void moveDocFile(DiskFile selectedFile, String srcPath, String desPath) {
        // Only the file names of srcPath and desPath are used. For example, "/x/a.doc" and
        // "/y/b.doc" rename a.doc to b.doc inside the directory of the file's document cache.
        File oldFile = new File(srcPath);
        File newFile = new File(desPath);
        FileUtils.renameFile(DocCacheHelper.getCacheFile(selectedFile).getParent(), oldFile.getName(), newFile.getName());
    }

    /**
     * 设置是否可管理模式，设置之后点击可触发 移动文件、复制文件事件
     */
    public void setManageMode(boolean manageMode) {
        // Takes effect on the next setSelectedFiles call, so it must be set before the files are
        // shown.
        this.manageMode = manageMode;
    }

    @Override
    public void onBackPressed() {
        // Only dismisses; the hosting activity does not get the back press.
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 处理各按钮的点击
     */
    @Override
    public void onClick(View view) {
        // Dismisses first, so every click closes the sheet, even one the interceptor then takes.
        dismiss();

        // A true result from the interceptor ends handling here, before any event is posted or
        // action runs.
        if (clickInterceptor != null && clickInterceptor.interceptClick(view.getId())) {
            // 拦截点击事件
            return;
        }

        // Every click except cancel posts a ViewHolder event carrying the clicked view, and this
        // happens before its action runs.
        if (view.getId() != R.id.text_cancel) {
            EventBus.getDefault().post(new ViewHolder(view));
        }
        switch (view.getId()) {
            // The edit-doc callback takes priority. Without one, a single file opens in
            // OpenFileActivity, but only while a device connection exists.
            case R.id.btn_edit_doc:
                if (editDocCallback != null) {
                    editDocCallback.onEditDoc();
                } else if (selectedFile != null) {
                    if (!UrlConstantsDevice.isAnyConnected()) {
                        ToastUtil2.show(R.string.tips_no_net);
                        return;
                    }
                    OpenFileActivity.start(activity, selectedFile, 0, 0);
                }
                break;
            case R.id.btn_third_party_video_player: // 第三方播放器
                if (selectedFile != null) {
                    if (DownloadHelper.isCompleted(selectedFile)) {
                        File localFile = DownloadFileManager.getInstance().getLocalFile(selectedFile);
                        if (localFile != null && localFile.exists()) {
                            VodUtil.playBySystemPlayer(this.activity, "file://" + localFile.getAbsolutePath());
                            return;
                        }
                    }

                    if (!NetworkUtils.isAnyNetworkConnected(this.activity)) {
                        ToastUtil2.show(activity.getResources().getString(R.string.error_net_work));
                        return;
                    }
                    if (VodManager.getInstance().getAppDataListener().getVideoMobileNetworkPlay()) {
                        VodUtil.playBySystemPlayer(this.activity, selectedFile.getDownloadUrl(0));
                    } else {
                        if (VodUtil.checkNetOk(this.activity, selectedFile.getDownloadUrl(0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When the confirmation's checkbox is ticked, mobile-network
                                // playback is saved as allowed, so later plays skip this prompt.
                                if (VodUtil.isConfirmCheckBoxChecked()) {
                                    VodManager.getInstance().getAppDataListener().setVideoMobileNetworkPlay(true);
                                }
                                dialog.dismiss();
                                VodUtil.playBySystemPlayer(activity, selectedFile.getDownloadUrl(0));
                            }
                        })) {
                            VodUtil.playBySystemPlayer(this.activity, selectedFile.getDownloadUrl(0));
                        }
                    }
                }
                break;
            case R.id.btn_rename:
                showRenameDialog();
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;

            case R.id.btn_query_detail:
                if (null != selectedFile)
                    showDetailPage();
                break;

            // A stored tag opens the tag editor with that tag preselected. Without one, it opens
            // the editor for the files alone.
            case R.id.btn_edit_label:
                if (selectedTagInfo == null) {
                    CreateTagActivity.launchWithFiles(activity, selectedFiles);
                } else {
                    CreateTagActivity.launchWithFilesAndTag(activity, selectedFiles, selectedTagInfo);
                }
                break;

            // Batch mode asks for confirmation first. Both paths end in downloadFiles with the
            // whole selection.
            case R.id.btn_download:
                if (batchDownload) {
                    confirmDownload(selectedFiles);
                } else {
                    downloadFiles(selectedFiles);
                }
                break;

            // The confirmation title names the single file, or gives the count for several.
            // Confirming deletes each local download and its task, then posts a FileSelection with
            // the selection and the host activity's class name.
            case R.id.btn_delete_download:
                int count = selectedFiles.size();
                if (count > 0) {
                    String title = null;
                    String fileName = null;
                    if (count == 1) {
                        title = activity.getString(R.string.handle_delete_download_title);
                        fileName = selectedFiles.get(0).getName();
                    } else {
                        title = activity.getString(R.string.handle_delete_download_title_num, count);
                    }
                    ConfirmBottomDialog confirmDialog = new ConfirmBottomDialog(activity, title, fileName);
                    confirmDialog.setListener(new ConfirmBottomDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            for (DiskFile file : selectedFiles) {
                                DownloadHelper.deleteDownloadedFile(file); //如果下载完成，删除下载文件
                                DownloadFileManager.getInstance().removeTask2(DownloadFileManager.getInstance().buildTaskKey(file));
                            }
                            FileSelection file = new FileSelection();
                            file.setFiles(selectedFiles);
                            file.setName(activity.getClass().getSimpleName());
                            EventBus.getDefault().post(file);
                            ToastUtil2.show(activity.getString(R.string.tips_clear_doc_success));
                        }
                    });
                    confirmDialog.show();
                }
                break;

            // Save-to-album is for a single file only; with several files selected, selectedFile
            // is null and nothing happens.
            case R.id.btn_save_into_albums:
                if (selectedFile != null) {
                    saveToAlbum();
                }
                break;
            // The action depends on the button label that setSelectedFiles' HDMI state query set.
            // The casting label starts a cast of the first selected file, while any other label
            // ends the current cast.
            case R.id.btn_hdmi_cast:
                String available = activity.getResources().getString(R.string.vod_hdmi_casting_text);
                if (available.equals(hdmiCastButton.getText().toString())) {
                    if (selectedFiles != null && selectedFiles.size() > 0) {
                        // In the gallery, full screen is toggled before casting starts.
                        if (activity instanceof GalleryActivity) {
                            ((GalleryActivity) activity).toggleFullScreen();
                        }
                        String filePath = selectedFiles.get(0).getPath();
                        // Videos go to native HDMI playback. Any other file is sent as a picture
                        // by its path.
                        if (FileTypeUtil.isVideo(filePath)) {
                            //start video
                            startHdmiCast(selectedFiles.get(0));
                        } else {
                            showPicOnHdmi(filePath);
                        }
                    } else {
                        ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
                    }
                } else {
                    // 退出HDMI投屏
                    HDMICastingUtil.getInstance(activity).hidePic(UrlConstantsDevice.buildDefaultUrl(), new HDMICastingUtil.HDMICallBack() {
                        @Override
                        public void onGetOperation(int code, String msg) {
                            XLLog.log("HDMI", "hidePic code : " + code + " , msg : " + msg);
                            ToastUtil2.show(code == 0 ? activity.getResources().getString(R.string.vod_casting_quit_success) : activity.getResources().getString(R.string.vod_casting_quit_fail));
                            CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = code == 0 ? 3 : 1;
                        }
                    });
                }
                break;
            // The callback takes priority. Otherwise a cached document copy is opened first, then
            // a completed download. If neither exists, a prompt offers to download the selection.
            case R.id.btn_open_other:
                if (null != selectedFile) {
                    if (null != openOtherCallback) {
                        openOtherCallback.onOpenOther();
                    } else {
                        //判断文件是否已经缓存过
                        File file = DocCacheHelper.getCacheFile(selectedFile);
                        if (null != file && file.exists()) {
                            OpenAsDialog.showOpenAs(activity, file);
                        } else {
                            boolean hasDown = false;
                            // Exceptions from the local-file lookup are only logged, so a lookup
                            // failure falls through to the download prompt.
                            try {
                                File localFile = DownloadFileManager.getInstance().getLocalFile(selectedFile);
                                if (null != localFile && localFile.exists()) {
                                    OpenAsDialog.showOpenAs(activity, localFile);
                                    hasDown = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!hasDown) {
                                //提示下载文件
                                final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                                dialog.setTitleVisibility(View.GONE);
                                dialog.setContentRes(R.string.open_note_download);
                                dialog.setContentTextSize(16L);
                                dialog.setContentTextColor(activity.getResources().getColor(R.color.black));
                                dialog.setRightButtonRes(R.string.download);
                                dialog.show();
                                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.dismiss();
                                        // Downloads the whole current selection, which is this one
                                        // file because selectedFile is set.
                                        downloadFiles(selectedFiles);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 投屏显示图片
     */
    public void showPicOnHdmi(String picPath) {
        // An empty path shows the casting-failure toast without a device request. Otherwise the
        // loading indicator stays until the callback runs.
        if (!TextUtils.isEmpty(picPath)) {
            activity.showLoading(activity.getResources().getString(R.string.vod_hdmi_casting_tips), true);
            HDMICastingUtil.getInstance(activity).showPic(UrlConstantsDevice.buildDefaultUrl(), picPath, new HDMICastingUtil.HDMICallBack() {
                @Override
                public void onGetOperation(int code, String msg) {
                    XLLog.log("HDMI", "showPic path ; " + selectedFiles.get(0).getPath() + " , code : " + code + " , msg : " + msg);
                    ToastUtil2.show(code == 0 ? activity.getResources().getString(R.string.vod_casting_success) : activity.getResources().getString(R.string.vod_casting_fail));
                    activity.dismissLoading();
                }
            });
        } else {
            ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
        }
    }

    /**
     * 投屏原生播放
     */
    public void startHdmiCast(final DiskFile diskFile) {
        // A null file does nothing, and an empty path shows the failure toast. On code 0, the file
        // name and path are saved in AppConfig as the current casting state.
        if (diskFile != null) {
            final String filePath = diskFile.getPath();
            if (!TextUtils.isEmpty(filePath)) {
                activity.showLoading(activity.getResources().getString(R.string.vod_hdmi_casting_tips), true);
                HDMICastingUtil.getInstance(activity).start(filePath, new HDMICastingUtil.HDMICallBack() {
                    @Override
                    public void onGetOperation(int code, String msg) {
                        XLLog.log("HDMI", "showVideo path ; " + selectedFiles.get(0).getPath() + " , code : " + code + " , msg : " + msg);
                        ToastUtil2.show(code == 0 ? activity.getResources().getString(R.string.vod_casting_success) : activity.getResources().getString(R.string.vod_casting_fail));
                        activity.dismissLoading();
                        CustomVideoPlayerFragment.isDlnaOrHDMIPlayingState = code == 0 ? 1 : 3;
                        if (code == 0) {
                            Map<String, String> state = VodUtil.formatHDMIState(false, diskFile.getName(), filePath, 0);
                            AppConfig.getInstance().setVideoPlayerCasingState(state);
                        }
                    }
                });
            } else {
                ToastUtil2.show(activity.getResources().getString(R.string.vod_casting_fail));
            }
        }
    }

    /**
     * 显示文件详情
     */
    private void showDetailPage() {
        // Opens the detail page with the file's id, path and type.
        if (selectedFile != null) {
            FileDetailInfoActivity.start(activity, selectedFile.getId(), selectedFile.getPath(), selectedFile.getType());
        }
    }

    /**
     * 确认删除
     */
    private void confirmDelete() {
        // Sends every selected path in one delete request. Each result entry with result 0 counts
        // as deleted. For example, with 3 paths and 1 failure, the toast reports 1 and the
        // UploadRequest event carries the 2 deleted paths plus the full selection and the host
        // class name.
        if (selectedFiles.size() > 0) {
            String fileName = null;
            String title;
            if (selectedFiles.size() == 1) {
                title = activity.getString(R.string.handle_delete_title);
                fileName = selectedFiles.get(0).getName();
            } else {
                title = activity.getString(R.string.handle_delete_title_num, selectedFiles.size());
            }
            ConfirmBottomDialog confirmDialog = new ConfirmBottomDialog(activity, title, fileName);
            confirmDialog.setListener(new ConfirmBottomDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    List<String> list = new ArrayList<String>();
                    for (DiskFile file : selectedFiles) {
                        list.add(file.getPath());
                    }
                    activity.showLoading(activity.getString(R.string.file_deleting), false);
                    DevDeleteFileExRequest.deleteFiles(list, new DevDeleteFileExRequest.DeleteCallback() {
                        @Override
                        public void onResult(int errcode, String msg, DevDeleteFileExRequest.MyResponse response) {
                            activity.dismissLoading();
                            // A non-zero errcode, or a missing response or result list, shows the
                            // server message with its code and posts no event.
                            if (errcode == 0 && response != null && response.resultlist != null) {
                                List<String> sucPathlist = new ArrayList<String>();
                                int failCount = 0;
                                for (DevDeleteFileExRequest.MyResponse.MyResult result : response.resultlist) {
                                    if (result.result == 0) {
                                        sucPathlist.add(result.path);
                                    } else {
                                        failCount++;
                                    }
                                }
                                if (failCount > 0) {
                                    ToastUtil2.show(activity.getString(R.string.file_delete_result, failCount));
                                } else {
                                    ToastUtil2.show(activity.getString(R.string.file_delete_success));
                                }
                                UploadRequest request = new UploadRequest(sucPathlist);
                                request.setFiles(selectedFiles);
                                request.setName(activity.getClass().getSimpleName());
                                EventBus.getDefault().post(request);
                            } else {
                                ToastUtil2.showError(activity.getString(R.string.file_delete_fail) + "：" + msg + "(" + errcode + ")");
                            }
                        }
                    });
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * 确认下载
     * @param files
     */
    private void confirmDownload(final List<DiskFile> files) {
        // Counts the videos to choose the prompt. Non-video files are counted as pictures. No
        // videos uses the picture-count text, all videos uses the video-count text, and a mix
        // passes (others, videos): 5 files with 2 videos gives 3 and 2.
        if (files != null && files.size() > 0) {
            int videocount = 0;
            for (DiskFile diskFile : files) {
                if (FileTypeUtil.isVideo(diskFile.getPath()))
                    ++videocount;
            }
            String title = "";
            if (videocount == 0)
                title = String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string.dow_pic_count), files.size());
            else if (videocount == files.size())
                title = String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string.dow_vid_count), files.size());
            else
                title = String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string.dow_pic_video_count), (files.size() - videocount), videocount);
            final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setContentText(title);
            dialog.setLeftButtonRes(R.string.cancel);
            dialog.setRightButtonRes(R.string.vod_lib_download_btn_continue);
            dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int i) {
                    dialog1.dismiss();
                    downloadFiles(files);
                }
            });
            dialog.show();
        }
    }

    //重命名
    private void showRenameDialog() {
        // On success, the selected file takes the new path and that path's last segment as its
        // name. A FileOperation event then carries the renamed file.
        if (selectedFile != null) {
            RenameFileDialog renameDialog = new RenameFileDialog(activity, new RenameFileDialog.OnRenameListener() {
                @Override
                public void onRenamed(int errcode, String errmsg, String oldName, String newName) {
                    if (errcode == 0) {
                        ToastUtil2.show(R.string.rename_success);
                        selectedFile.setName(new File(newName).getName());
                        selectedFile.setPath(newName);

                        FileOperation ope = new FileOperation();
                        ope.setFile(selectedFile);
                        ope.setOldName(selectedFile.getName());
                        ope.setNewName(activity.getClass().getSimpleName());
                        EventBus.getDefault().post(ope);
                    } else {
                        ToastUtil2.showError(activity.getString(R.string.rename_fail) + "：" + errmsg);
                    }
                }
            });
            renameDialog.bindFile(selectedFile);
            renameDialog.show();
        }
    }

    /**
     * 下载文件  传入选中的文件
     */
    private void downloadFiles(final List<DiskFile> files) {
        // No tasks are created until the create-task dialog's listener runs. Then each file
        // becomes a download task and an EmptyState event is posted once for the batch.
        if (files != null && files.size() > 0) {
            NetChangeReceiver.showCreateTaskDialog(2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (DiskFile file : files) {
                        DownloadFileManager.getInstance().createTask(file);  //都要进入下载任务，
                    }
                    EventBus.getDefault().post(new EmptyState());
                    ToastUtil2.show(activity.getString(R.string.bottom_dialog_tip_downloading));
                }
            });
        }
    }


    /**
     * 点击预览文件时，显示单个文件
     */
    public void showFile(DiskFile file) {
        // Wraps one file and turns on the directory check, so a directory hides the download, tag,
        // open and cast buttons.
        if (file != null) {
            List<DiskFile> fileList = new ArrayList<DiskFile>();
            fileList.add(file);
            setSelectedFiles(fileList, true);
        }
    }

    /**
     * Stores one cloud entry through setCloudFiles; it does not change any button.
     */
    public void showCloudFile(CloudStorageReadDirResponse.CloudStorageReadDirInfo file) {
        if (file != null) {
            List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> fileList = new ArrayList<CloudStorageReadDirResponse.CloudStorageReadDirInfo>();
            fileList.add(file);
            setCloudFiles(fileList);
        }
    }

    /**
     * 显示选中的文件
     */
    public void showFiles(List<DiskFile> list) {
        // Skips the directory check, so directories get the same buttons as files.
        setSelectedFiles(list, false);
    }

    /**
     * list must be non-null because addAll reads it. An empty list clears the selection but leaves
     * every button, the title and selectedFile as they were. Set the mode flags before calling
     * this.
     */
    public void setSelectedFiles(List<DiskFile> list,boolean noDirectory){
        selectedFiles.clear();
        selectedFiles.addAll(list);
        if (selectedFiles.size() >0 ){
            // Copy is shown only when the debug menu allows it; move is always shown in manage
            // mode.
            if (manageMode){
                findViewById(R.id.btn_move_file).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_copy_file).setVisibility(DebugMenuManager.canCopyFiles ? View.VISIBLE:View.GONE);  // 复制文件开关
            }

            // If any file is a directory, only title, rename and detail are adjusted and the
            // method returns early. In that case the single- and multi-file download logic below
            // does not run.
            if (noDirectory){
                boolean hasDirectory = false;
                for (DiskFile diskFile : selectedFiles) {
                    if (diskFile.isDirectory()) {
                        hasDirectory = true;
                        break;
                    }
                }
                if (hasDirectory){
                    downloadButton.setVisibility(View.GONE);   //下载
                    editLabelButton.setVisibility(View.GONE);  //编辑标签
                    findViewById(R.id.btn_open_other).setVisibility(View.GONE);

                    hdmiCastButton.setVisibility(View.GONE);
                    if (selectedFiles.size() ==1 ){
                        selectedFile = selectedFiles.get(0);  // 文件
                        titleView.setText(selectedFile.getName());  //  设置为文件名
                        findViewById(R.id.btn_rename).setVisibility(View.VISIBLE); // rename 展示
                        // 查询文件状态
                        queryDetailButton.setVisibility(DebugMenuManager.showFileDetail ? View.VISIBLE:View.GONE);
                    }else {
                        selectedFile = null;
                        queryDetailButton.setVisibility(View.GONE);
                        titleView.setText(activity.getString(R.string.selected_files, list.size()));
                        findViewById(R.id.btn_rename).setVisibility(View.GONE); // 重命名view
                    }
                    return;
                }
            }
            // Single-file view: the title is the file name, and the buttons depend on the file
            // type, the modes and the download state.
            if (selectedFiles.size() == 1){
                selectedFile = selectedFiles.get(0);
                titleView.setText(selectedFile.getName());
                // 使用第三方应用打开
                final View btn_third_party_video = findViewById(R.id.btn_third_party_video_player);
                btn_third_party_video.setVisibility(FileTypeUtil.isVideo(selectedFile.getName()) ? View.VISIBLE:View.GONE);
                //使用其他应用打开
                final View navigate_file = findViewById(R.id.btn_open_other);
                navigate_file.setVisibility(View.VISIBLE);

                // The edit-doc flag shows the button for any file. Otherwise the button needs
                // manage mode and file type code 4.
                if (editDocEnabled || (manageMode && FileTypeUtil.getFileType(selectedFile.getName()) == 4)) {
                    editDocButton.setVisibility(View.VISIBLE);  // 编辑文件
                } else {
                    editDocButton.setVisibility(View.GONE);
                }
                findViewById(R.id.btn_rename).setVisibility(manageMode ? View.VISIBLE:View.VISIBLE);  // 重命名文件布局
                // When downloadEnabled is set, a file whose download is not completed shows
                // download and a completed one shows delete-download.
                if (cloudMode) {
                    saveAlbumButton.setVisibility(View.GONE);  // 保存到本地相册
                    if (downloadEnabled) {
                        boolean waitDownload = !DownloadHelper.isCompleted(selectedFile);   //是否下载完成
                        if (waitDownload) {
                            downloadButton.setVisibility(View.VISIBLE); //显示下载
                            deleteDownloadButton.setVisibility(View.GONE);
                        } else {
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
                        }
                    } else {
                        downloadButton.setVisibility(View.VISIBLE);
                        deleteDownloadButton.setVisibility(View.GONE);  //下载管理
                    }
                } else {
                    downloadButton.setVisibility(View.GONE);
                    deleteDownloadButton.setVisibility(View.GONE);
                    //只显示保存到相册
                    saveAlbumButton.setVisibility(View.VISIBLE);
                }
                // Detail visibility for a single file depends on the debug flag and the file type
                // code.
                updateQueryDetailVisibility(selectedFile);

                // HDMI 隐藏
                if (VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getInstance()) &&
                        (FileTypeUtil.isVideo(selectedFile.getPath()) || FileTypeUtil.isPicture(selectedFile.getPath()))) {
                    //获取 hdmi 状态，决定投屏按钮的显示
                    XLLog.log("HDMI", "setSelectedFile isHDMIStatusConnected : true");
                    HDMICastingUtil.getInstance(activity).getHdmiState(UrlConstantsDevice.buildDefaultUrl(), new HDMICastingUtil.HDMIResultCallBack() {
                        @Override
                        public void onGetResult(int code, int result) {
                            XLLog.log("HDMI", "getHdmiState code : " + code + " , result : " + result);
                            if (code == 0) {
                                hdmiCastButton.setVisibility(View.VISIBLE);
                                // States 3 and 4 give the button the quit label. onClick compares
                                // that label with the casting text, so the next click ends the
                                // cast.
                                if (result == 4 || result == 3) {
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
                    XLLog.log("HDMI", "setSelectedFile isHDMIStatusConnected : false");
                    hdmiCastButton.setVisibility(View.GONE);
                }

                // Edit-label is hidden in manage mode and for files without an id; otherwise it
                // keeps its layout visibility.
                if (manageMode || TextUtils.isEmpty(selectedFile.getId())) {
                    editLabelButton.setVisibility(View.GONE);  // 编辑标签
                }
            } else {
                // Multi-selection hides the single-file actions and decides download buttons from
                // the state of all files together.
                selectedFile = null;
                queryDetailButton.setVisibility(View.GONE);

                findViewById(R.id.btn_third_party_video_player).setVisibility(View.GONE);
                findViewById(R.id.btn_open_other).setVisibility(View.GONE);
                findViewById(R.id.btn_rename).setVisibility(View.GONE);
                hdmiCastButton.setVisibility(View.GONE);  // 多选时不显示投屏

                if (downloadEnabled) {
                    // The loop stops as soon as both flags are false. For example, one completed
                    // and one idle file hide both download buttons, all completed shows
                    // delete-download, and all idle shows download. If both flags stay true, the
                    // idle block runs last, so download wins.
                    boolean allComplete = true;
                    boolean allIdle = true;
                    for (DiskFile file : selectedFiles) {
                        if (allComplete && !DownloadHelper.isCompleted(file)) {
                            allComplete = false;
                        }
                        if (allIdle && !DownloadHelper.isIdle(file)) {
                            allIdle = false;
                        }
                        if (!allIdle && !allComplete) {
                            break;
                        }
                    }
                    if (!allIdle && !allComplete) {
                        deleteDownloadButton.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.GONE);
                    } else {
                        if (allComplete) {
                            downloadButton.setVisibility(View.GONE);
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                        }
                        if (allIdle) {
                            downloadButton.setVisibility(View.VISIBLE);
                            deleteDownloadButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    downloadButton.setVisibility(View.VISIBLE);
                    deleteDownloadButton.setVisibility(View.GONE);
                }
                titleView.setText(activity.getString(R.string.selected_files, list.size()));   // 一共选中文件个数
                if (manageMode) { //  管理模式
                    editLabelButton.setVisibility(View.GONE);  // 编辑标签
                }
            }
        }
    }
    /**
     * 更新文件详情按钮可见性
     */
    private void updateQueryDetailVisibility(DiskFile file) {
        // The detail button shows when the debug flag is on or the file type code is 5 or 2.
        if (DebugMenuManager.showFileDetail || FileTypeUtil.getFileType(file.getName()) == 5 || FileTypeUtil.getFileType(file.getName()) == 2) {
            queryDetailButton.setVisibility(View.VISIBLE);  // 查看文件详情
        } else {
            queryDetailButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置云存储模式，保存的是传入值取反
     *
     * @param cloudMode
     */
    public void setCloudMode(boolean cloudMode) {
        // Passing true therefore hides the download buttons and shows save-to-album in the
        // single-file view.
        this.cloudMode = !cloudMode;
    }

    /**
     * 设置是否允许下载处理
     *
     * @param downloadEnabled
     */
    public void setDownloadEnabled(boolean downloadEnabled) {
        // False makes every selection show download and hide delete-download, whatever the
        // download state.
        this.downloadEnabled = downloadEnabled;
    }

    /**
     * 编辑Doc 可用
     *
     * @param editDocEnabled
     */
    public void setEditDocEnabled(boolean editDocEnabled) {
        // Read only in the single-file branch of setSelectedFiles.
        this.editDocEnabled = editDocEnabled;
    }

    /**
     * 设置点击拦截回调
     */
    public void setClickInterceptor(ClickInterceptor clickInterceptor) {
        // Replaces any previous interceptor; null restores the built-in handling for every click.
        this.clickInterceptor = clickInterceptor;
    }

    /**
     * 编辑云文档回调
     */
    public void setEditDocCallback(EditDocCallback editDocCallback) {
        this.editDocCallback = editDocCallback;
    }

    /**
     * 打开文件按钮回调
     */
    public void setOpenOtherCallback(OpenOtherCallback openOtherCallback) {
        this.openOtherCallback = openOtherCallback;
    }

    /**
     * 操作前设置标题
     */
    public void setTitleText(String title) {
        // Also makes the title visible, in case the layout hides it.
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    /**
     * 设置显示哪些按钮
     *
     * @param ids
     */
    public void setVisibleButtons(ArrayList<Integer> ids) {
        // A null or empty list changes nothing. Otherwise every grid child not listed is hidden. A
        // later setSelectedFiles call can show again any button it manages, so call this after the
        // files are set.
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < flexLayout.getChildCount(); i++) {
                View child = flexLayout.getChildAt(i);
                if (ids.contains(child.getId())) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设置多个视频的标题
     *
     * @param videoList
     */
    public void setTitleFromVideos(List<DevGetRealVideoRequest.MyResponse.MyVideoInfo> videoList) {
        // A single video with an empty name falls back to the count text with a count of 1.
        if (videoList != null && videoList.size() > 0) {
            if (videoList.size() == 1) {
                // 处理一个文件名
                titleView.setText(!TextUtils.isEmpty(videoList.get(0).videoname) ? videoList.get(0).videoname : activity.getString(R.string.selected_files, videoList.size()));
            } else {
                // 多个文件名
                titleView.setText(activity.getString(R.string.selected_files, videoList.size()));
            }
        }
    }

    /**
     * 设置下载任务标题
     */
    public void setDownloadTitle(List<DownloadInfo> downloadInfos) {
        // A single entry shows its file name, and several show the count text. Null or empty input
        // leaves the title unchanged.
        if (downloadInfos != null && downloadInfos.size() > 0) {
            if (downloadInfos.size() == 1) {
                titleView.setText(downloadInfos.get(0).getFileName());
            } else {
                titleView.setText(activity.getString(R.string.selected_files, downloadInfos.size()));
            }
        }
    }

    /**
     * 设置任务标题
     *
     * @param taskInfos
     */
    public void setTaskTitle(List<TaskInfo> taskInfos) {
        // The list must be non-null because its size is read without a check. An empty list leaves
        // the title unchanged.
        if (taskInfos.size() > 0) {
            if (taskInfos.size() == 1) {
                titleView.setText(taskInfos.get(0).name);
            } else {
                titleView.setText(activity.getString(R.string.selected_files, taskInfos.size()));
            }
        }
    }

    /**
     * 设置上传任务标题
     * @param uploadTaskInfos
     */
    public void setUploadTitle(List<UploadTaskInfo> uploadTaskInfos) {
        // A single task shows its name, and several show the count text. Null or empty input
        // leaves the title unchanged.
        if (uploadTaskInfos != null && uploadTaskInfos.size() > 0) {
            if (uploadTaskInfos.size() == 1) {
                titleView.setText(uploadTaskInfos.get(0).getTaskName());
            } else {
                titleView.setText(activity.getString(R.string.selected_files, uploadTaskInfos.size()));
            }
        }
    }

    /**
     * 记录当前标签并显示选中的文件
     */
    public void setSelectedTags(List<DiskFile> files, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        // The tag is stored before showFiles, so the edit-label click sees it. Directories are not
        // checked on this path.
        selectedTagInfo = tagInfo;
        showFiles(files);
    }


    /**
     * 设置找回路径
     */
    public void setRegainPath(String regainPath) {
        // Shows the regain-path line with the given path inserted into its text.
        regainFileView.setVisibility(View.VISIBLE);
        regainFileView.setText(activity.getString(R.string.regain_path,regainPath));
    }

    /**
     * 设置批量下载标志后，批量下载时会弹出确认对话框
     */
    public void setBatchDownload(boolean batchDownload) {
        // Read at click time, so it can change while the dialog is open.
        this.batchDownload = batchDownload;
    }

    /**
     * 设置云端文件
     */
    public void setCloudFiles(List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> infoList) {
        // Null or empty input keeps the previous entries. Otherwise the stored entries are
        // replaced.
        if (infoList != null && infoList.size() > 0) {
            this.cloudFiles.clear();
            this.cloudFiles.addAll(infoList);
        }
    }

    /**
     * By default, interceptClick passes the id to onClickedView and returns false. A subclass can
     * watch clicks by overriding only onClickedView, or block the built-in action by making
     * interceptClick return true. Either way, the dialog is already dismissed.
     */
    public abstract static class ClickInterceptor {
        /**
         * 如果需要拦截点击事件，返回true
         */
        public boolean interceptClick(int viewId) {
            onClickedView(viewId);
            return false;
        }

        /**
         * interceptClick如果返回false，点击事件将通过此回调返回
         */
        public void onClickedView(int viewId) {

        }
    }

    // 回调接口
    public interface OpenOtherCallback {
        /**
         * Called in place of the built-in open-with-other-app flow, and only when a single file is
         * selected.
         */
        void onOpenOther();
    }

    public interface EditDocCallback {
        /**
         * Called in place of launching OpenFileActivity. Unlike the built-in path, it runs without
         * a selected file and without a connection check.
         */
        void onEditDoc();
    }
}
