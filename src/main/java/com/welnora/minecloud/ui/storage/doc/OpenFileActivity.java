/*
 * Shows one remote DiskFile and lets the user open it locally, either from a downloaded or cached
 * copy or after downloading it into the document cache with OkGo. The intent extras set diskFile
 * and fileType (0 document, 1 audio, 2 other). startProOffice then picks localFile, or
 * readVersionName fetches it. updateLayoutForState switches the panels for the pair of fileType
 * and viewState. Button clicks, the more-menu callbacks and EventBus events all work on the shared
 * fields diskFile, localFile, downloadTag and userCancelled. For documents the screen can also
 * hand the file to an external editor app through openDocument or openByFileType, or download and
 * install that app's apk.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.SignCheckFileCallback;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.fmgr.DevDeleteFileExRequest;
import com.welnora.minecloud.device.protocol.upload.UploadTaskResult;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.WpsDownloadDialog;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.NetworkUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.stat.StatManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 打开文件，先判断文件是否已经下载到文档缓存文件夹
 */
public final class OpenFileActivity extends WPSBaseActivity {

    /**
     * Intent extra key under which start stores the DiskFile; onCreate reads it back with
     * getSerializableExtra.
     */
    public static final String EXTRA_DISK_FILE = "data_disk_file";

    public static final int REQUEST_CODE = 100;

    /**
     * 未下载状态
     */
    private final int STATE_IDLE = 1;
    /**
     * 下载中状态
     */
    private final int STATE_LOADING = 2;
    /**
     * 加载失败，可点击重新加载
     */
    private final int STATE_FAILED = 3;
    /**
     * 下载完成状态
     */
    private final int STATE_DONE = 4;
    /**
     * Source of the editor apk fetched by downloadWpsApk; it is also the prefix of apkDownloadTag.
     */
    private final String WPS_APK_URL = "http://downloads.example/download/wps/moffice.apk";

    private LinearLayout layoutFileContent;
    private View layoutLoading;
    private View layoutScroll;
    private TextView tvTextContent;

    private ImageView ivFileType;
    private TextView tvFileName;
    private TextView tvFileSize;

    private TextView tvProgress;
    private ProgressBar progressBar;
    private View layoutDownload;
    private ImageView ivCancelDownload;
    private TextView tvTitle;
    private ImageView editImageView;
    private LinearLayout layoutOpenFileDoc;

    private TextView tvTipsInstallWps;
    private LinearLayout layoutOpenWhenNoWps;
    private Button btnDownloadWps;
    private Button btnOpenDocNoWps;
    private Button btnJumpToWps;
    private Button btnMusicPlay;

    private Button btnOpenOtherType;
    private Button btnDownloadOtherType;
    private TextView tvTipsNoDownload;
    private TextView tvTipsDownloaded;

    private LinearLayout layoutOpenOtherType;
    private LinearLayout layoutOpenFailReload;
    private TextView tvOpenFileReload;

    // 用于下载文件
    private DiskFile diskFile;
    // 用于展示
    private File localFile;
    /**
     * OkGo tag of the current file download, set in readVersionName as download URL plus file
     * name. It stays null or empty until a download starts, which is why the cancel button checks
     * it before cancelTag.
     */
    private String downloadTag;
    /**
     * 记录用户是否取消下载
     */
    private boolean userCancelled;
    /**
     * Read from the FROM_ACTIVITY extra, defaulting to 0; startFromPath always passes 1.
     */
    private int fromActivity;

    /**
     * 0 doc
     * 1 music
     * 2 other
     */
    private int fileType;
    /**
     * 视图状态
     */
    private int viewState;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };
    /**
     * Created on the first tap of the more button and reused afterwards; its callbacks are
     * replaced on every tap so they act on the current diskFile.
     */
    private FileHandleDialog fileHandleDialog;
    /**
     * Install status seen by the last document-type updateLayoutForState call; onResume compares
     * it with isWpsInstalled to notice the app being installed or removed while the screen was in
     * the background.
     */
    private boolean hasWps;
    /**
     * Created once by showWpsDownloadDialog and reused for retries, so its listener and state
     * carry over between attempts.
     */
    private WpsDownloadDialog downloadDialog;
    /**
     * Name of the apk under DocCacheHelper.appCacheRoot; downloadWpsApk writes this path and
     * installWpsApk reads it, so both must use the same name.
     */
    private String apkFileName = "moffice.apk";
    /**
     * Tag of the latest apk request; onCancel cancels only this one, because each attempt
     * overwrites it.
     */
    private String apkDownloadTag;
    private boolean apkFlag;


    /**
     * Puts the file and two ints into the intent; fileType must be 0, 1 or 2 to match the branches
     * of updateLayoutForState and startProOffice, and other values leave every panel untouched.
     */
    public static void start(Context context, DiskFile destFile, int fileType, int from) {
        Intent intent = new Intent(context, OpenFileActivity.class);
        intent.putExtra(EXTRA_DISK_FILE, destFile);
        intent.putExtra("FILE_TYPE", fileType);
        intent.putExtra("FROM_ACTIVITY", from);
        context.startActivity(intent);
    }

    /**
     * Builds a DiskFile for a local path and maps the FileTypeUtil category to a screen type:
     * category 3 becomes 1 (audio layout), 4 becomes 0 (document layout), anything else 2. A
     * failure, for example from StringUtils.toDate, is only logged and no activity starts.
     */
    public static void startFromPath(Context context, String filePath, long modifyTime, long size) {
        try {
            DiskFile destFile = new DiskFile(filePath, 2, StringUtils.toDate(modifyTime).getTime(), size, 0);
            int fileType = FileTypeUtil.getFileType(destFile.getName());
            if (fileType == 3) {
                start(context, destFile, 1, 1);
            } else if (fileType == 4) {
                start(context, destFile, 0, 1);
            } else {
                start(context, destFile, 2, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins directory and name with the platform separator, e.g. "/docs" and "a.pdf" give
     * "/docs/a.pdf", then delegates to startFromPath.
     */
    public static void startFromDirectory(Context context, String parentDirectory, String fileName, long modifyTime, long size) {
        String filePath = parentDirectory + java.io.File.separator + fileName;
        startFromPath(context, filePath, modifyTime, size);
    }

    @Override
    public void onClick(View v) {

        // The base activity sees every click first; the switch below handles only this screen's
        // ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_cancel_download:
                // 1、取消下载，设置状态来控制弹框
                userCancelled = true;
                // Idle restores the pre-download layout; for the other type it shows the download
                // button again unless a copy is downloaded or cached.
                updateLayoutForState(STATE_IDLE);
                setMoreButtonEnabled(true);
                // 2、取消下载
                if (!TextUtils.isEmpty(downloadTag)) {
                    OkGo.getInstance().cancelTag(downloadTag);
                }
                // 3、删除本地已下载的半成品
                try {
                    // Removes the partly written cache file so the cache path does not keep an
                    // incomplete copy from this request.
                    File decompressFile = DocCacheHelper.getCacheFile(diskFile);
                    if (decompressFile.exists()) {
                        decompressFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_open_file_load_reload:
                // Passing false means that declining the mobile-data prompt keeps the screen open,
                // unlike the automatic download from startProOffice.
                confirmAndDownload(false);
                break;

            case R.id.btn_open_doc_download_wps:
                confirmWpsDownload();
                break;

            case R.id.btn_open_doc_no_wps:
                openWithSystemApp(localFile);
                break;


            case R.id.btn_open_jump_to_wps:
                openWithWps(localFile, diskFile);
                break;

            case R.id.btn_music_play:
                openWithChooser(localFile);
                break;
            case R.id.btn_open_other_type:
                openWithOtherApp(localFile);
                break;

            case R.id.btn_download_other_type:
                confirmAndDownload(false);
                break;

            case R.id.back_image_view:
                // Marks the exit as a cancel so that the error callback of a running download,
                // cancelled in onDestroy, shows no toast.
                userCancelled = true;
                finish();
                break;

            case R.id.edit_image_view:
                if (fileHandleDialog == null) {
                    fileHandleDialog = new FileHandleDialog(this);
                }
                // The edit entry depends on a cached copy only for documents; for other types the
                // dialog keeps whatever state it already had.
                if (fileType == 0) {
                    fileHandleDialog.setEditDocEnabled(DocCacheHelper.isCached(diskFile));
                }
                fileHandleDialog.showFile(diskFile);
                fileHandleDialog.setEditDocCallback(new EditActionListener());
                // OpenActionListener keeps the DiskFile as it is at this tap; a later rename
                // changes the activity's field but not this copy.
                fileHandleDialog.setOpenOtherCallback(new OpenActionListener(diskFile));

                fileHandleDialog.show();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated and every view bound before updateLayoutForState runs below,
        // because it sets the visibility of nearly all of these fields.
        setContentView(R.layout.activity_file_open);
        // Registered before the intent is read, so events can arrive even if parsing fails;
        // onEventMainThread handles them.
        EventBus.getDefault().register(this);
        tvTitle = ButterKnife.findById(this, R.id.title_text_view);
        layoutFileContent = ButterKnife.findById(this, R.id.layout_file_content);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutFileContent.getLayoutParams();
        // Pushes the content block down by one sixth of the screen height, e.g. 320 px on a 1920
        // px tall screen.
        layoutParams.topMargin = (int) (ScreenUtils2.screenHeight(this) / 6.0f);
        ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
        ButterKnife.findById(this, R.id.back_image_view).setOnClickListener(this);
        editImageView = ButterKnife.findById(this, R.id.edit_image_view);
        tvTipsInstallWps = ButterKnife.findById(this, R.id.btn_tips_install_wps_text);
        editImageView.setVisibility(View.VISIBLE);
        editImageView.setOnClickListener(this);
        // Starts disabled; updateActionButtons re-enables it once it knows whether a local copy
        // exists.
        setMoreButtonEnabled(false);
        layoutLoading = ButterKnife.findById(this, R.id.layout_loading);
        layoutScroll = ButterKnife.findById(this, R.id.layout_scroll);
        tvTextContent = ButterKnife.findById(this, R.id.text_content);

        ivFileType = ButterKnife.findById(this, R.id.image_file_type);
        tvFileName = ButterKnife.findById(this, R.id.text_file_name);
        tvFileSize = ButterKnife.findById(this, R.id.text_file_size);
        tvProgress = ButterKnife.findById(this, R.id.text_progress);
        // WPS文件体现
        btnOpenDocNoWps = ButterKnife.findById(this, R.id.btn_open_doc_no_wps);
        btnOpenDocNoWps.setOnClickListener(this);
        btnDownloadWps = ButterKnife.findById(this, R.id.btn_open_doc_download_wps);
        btnDownloadWps.setOnClickListener(this);
        btnMusicPlay = ButterKnife.findById(this, R.id.btn_music_play);
        btnMusicPlay.setOnClickListener(this);
        layoutOpenWhenNoWps = ButterKnife.findById(this, R.id.layout_open_when_no_wps);
        btnJumpToWps = ButterKnife.findById(this, R.id.btn_open_jump_to_wps);
        btnJumpToWps.setOnClickListener(this);
        layoutOpenFileDoc = ButterKnife.findById(this, R.id.layout_open_file_doc);

        layoutDownload = ButterKnife.findById(this, R.id.layout_download);
        ivCancelDownload = ButterKnife.findById(this, R.id.iv_cancel_download);
        ivCancelDownload.setOnClickListener(this);
        progressBar = ButterKnife.findById(this, R.id.pb_loading);
        // Matches updateProgress, which scales the 0..1 fraction to 0..100.
        progressBar.setMax(100);
        // 文件类型：other
        layoutOpenOtherType = ButterKnife.findById(this, R.id.layout_open_other_type);
        btnOpenOtherType = ButterKnife.findById(this, R.id.btn_open_other_type);
        tvTipsNoDownload = ButterKnife.findById(this, R.id.tv_tips_other_type_cannot_open_no_download);
        tvTipsDownloaded = ButterKnife.findById(this, R.id.tv_tips_other_type_cannot_open_downloaded);
        btnOpenOtherType.setOnClickListener(this);
        btnDownloadOtherType = ButterKnife.findById(this, R.id.btn_download_other_type);
        btnDownloadOtherType.setOnClickListener(this);
        // 加载失败显示重新加载
        layoutOpenFailReload = ButterKnife.findById(this, R.id.layout_open_fail_and_reload);
        tvOpenFileReload = ButterKnife.findById(this, R.id.tv_open_file_load_reload);
        tvOpenFileReload.setOnClickListener(this);

        // Any failure while reading the extras or filling the views is caught and logged here.
        try {
            Intent intent = getIntent();
            diskFile = (DiskFile) intent.getSerializableExtra(EXTRA_DISK_FILE);
            XLLog.d(TAG, "mDiskFile.getPath() = " + diskFile.getPath());
            fileType = intent.getIntExtra("FILE_TYPE", 0);
            fromActivity = intent.getIntExtra("FROM_ACTIVITY", 0);
            ivFileType.setImageResource(FileTypeUtil.getIconResId(diskFile.getName(), true));
            tvTitle.setText(diskFile.getName());

            tvFileName.setText(diskFile.getName());
            tvFileSize.setText(StorageInfo.formatSizeWithPrecision(diskFile.getSize(), 2));
            // Idle layout first; startProOffice may then start a download, which switches to the
            // loading layout.
            updateLayoutForState(STATE_IDLE);

            updateActionButtons();
            // For documents and audio without a local copy this prompts for or starts a download;
            // passing true there makes a decline close the screen.
            startProOffice();

        } catch (Exception e) {
            e.printStackTrace();
        }
        XLLog.d(TAG, "onCreate: " + diskFile.getDownloadUrl() + ", " + diskFile.getPath());

        // 如果是文档并且有wps,需要绑定WPS服务
        if (fileType == 0 && isWpsInstalled()) {
            bindWpsService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (diskFile != null) {
            // Uses the same URL-plus-name tag as readVersionName, so a download still running when
            // the screen closes is cancelled.
            OkGo.getInstance().cancelTag(diskFile.getDownloadUrl() + diskFile.getName());
        }
        // 清空数据
        WPSManager.getInstance(getApplicationContext()).clearCurrentFile();


    }

    /**
     * greenrobot EventBus calls this method on the main thread for each posted ApiResponse; the
     * branches pick the subtype and ignore any others.
     */
    public void onEventMainThread(ApiResponse event) {
        if (event instanceof FileOperation) {
            // 文件重命名之后更新标题
            FileOperation changedEvent = (FileOperation) event;
            String activityName = ((FileOperation) event).getNewName();
            // Acts only when getNewName equals this activity's simple class name; the title and
            // file-name label then take getOldName.
            if (getClass().getSimpleName().equals(activityName)) {

                diskFile.setName(changedEvent.getOldName());
                tvTitle.setText(diskFile.getName());
                tvFileName.setText(diskFile.getName());
            }
        } else if (event instanceof UploadTaskResult) {
            // An upload result is matched to this screen by comparing its local path with
            // localFile; a code2 of 1 is only logged.
            if (localFile != null && !TextUtils.isEmpty(localFile.getPath())) {
                if (event != null && ((UploadTaskResult) event).getTaskInfo() != null) {

                    if (localFile.getPath().equals(((UploadTaskResult) event).getTaskInfo().getLocalFilePath())) {
                        if (((UploadTaskResult) event).getCode2() == 1) {
                            XLLog.d(TAG, "更新文件成功");
                        }
                    }
                }
            }
        } else if (event instanceof FileSelection) {
            // 当前设备已离线，打开文档界面finish,
            FileSelection offlineEvent = (FileSelection) event;
            // Only the cache of the first file in the event is deleted, whichever file that is;
            // the screen then closes whether or not the list was empty.
            List<DiskFile> diskFileList = offlineEvent.getFiles();
            // 删除第一个文件的本地缓存
            if (diskFileList != null && diskFileList.size() > 0) {
                File file = DocCacheHelper.getCacheFile(offlineEvent.getFiles().get(0));
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            finish();
        } else if (event instanceof UploadRequest) {
            UploadRequest deleteEvent = (UploadRequest) event;
            // The cache of this screen's file is deleted only when the event's name matches this
            // class's simple name, but the screen closes in every case.
            if (getClass().getSimpleName().equals(deleteEvent.getName())) {
                File file = DocCacheHelper.getCacheFile(diskFile);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            finish();
        }
    }

    /**
     * 显示提示是否调起已安装的应用打开此文件
     *
     * @param tips            提示内容
     * @param downloadDestDir 要打开的文件
     */
    private void showOpenDialog(String tips, final DiskFile downloadDestDir) {
        // A new confirm dialog is built on each call; its open button rechecks the network itself
        // because the state may have changed while the dialog was shown.
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitleVisibility(View.GONE);
        dialog.setContentText(tips);
        dialog.setContentTextSize(16L);
        dialog.setContentTextColor(getResources().getColor(R.color.black));
        dialog.setLeftButtonText(getString(R.string.dialog_cancel));
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.setRightButtonText(getString(R.string.dialog_open));
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                dialog.dismiss();

                if (!NetworkUtils.isAnyNetworkConnected(OpenFileActivity.this)) {
                    ToastUtil2.showRes(R.string.tips_no_net);
                } else {
                    // false keeps the screen open if the user then declines the mobile-data
                    // prompt.
                    confirmAndDownload(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * 确认打开并开始下载
     *
     * @param finishOnCancel 取消时是否关闭页面
     */
    private void confirmAndDownload(final boolean finishOnCancel) {
        // 1、无网络提示
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            // With no connection the method only shows a toast, and the layout stays as it is.
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else if (isNetworkUsable() && diskFile.getSize() > 1024 * 1024) {
            // 2、非wifi下载提示
            final ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitleVisibility(View.GONE);
            dialog.setContentText(getString(R.string.tips_down_load_file_when_4g));
            dialog.setContentTextSize(16L);
            dialog.setContentTextColor(getResources().getColor(R.color.black));
            dialog.setLeftButtonText(getString(R.string.dialog_cancel));
            dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialog.dismiss();
                    // When this was started automatically from startProOffice there is nothing
                    // local to show, so declining closes the screen.
                    if (finishOnCancel) {
                        OpenFileActivity.this.finish();
                    }
                }
            });
            dialog.setRightButtonText(getString(R.string.dialog_down_load_continue));
            dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialog.dismiss();
                    // readVersionName checks the network once more before it starts the request.
                    readVersionName();
                }
            });
            dialog.show();
        } else {
            // 3、文件开始下载
            readVersionName();
        }
    }

    /**
     * Records the state in viewState so onResume can redraw the same state later, then sets
     * visibility for the current fileType. For documents it also refreshes hasWps from
     * isWpsInstalled, so an install or removal shows on the next call. Idle and done look the same
     * for documents and audio.
     */
    private void updateLayoutForState(int state) {
        viewState = state;
        if (fileType == 0) {
            // With the app installed the install tip and no-app panel are hidden, and a button to
            // open in the app is added.
            hasWps = isWpsInstalled();
            if (hasWps) {
                layoutOpenWhenNoWps.setVisibility(View.GONE);
                tvTipsInstallWps.setVisibility(View.GONE);
                if (STATE_LOADING == state) {
                    layoutDownload.setVisibility(View.VISIBLE);
                    btnOpenDocNoWps.setVisibility(View.GONE);
                    btnJumpToWps.setVisibility(View.GONE);
                    layoutOpenFailReload.setVisibility(View.GONE);
                } else if (STATE_IDLE == state || STATE_DONE == state) {
                    layoutDownload.setVisibility(View.GONE);
                    btnOpenDocNoWps.setVisibility(View.VISIBLE);
                    btnJumpToWps.setVisibility(View.VISIBLE);
                    layoutOpenFailReload.setVisibility(View.GONE);
                } else if (STATE_FAILED == state) {
                    layoutDownload.setVisibility(View.GONE);
                    btnOpenDocNoWps.setVisibility(View.GONE);
                    btnJumpToWps.setVisibility(View.GONE);
                    layoutOpenFailReload.setVisibility(View.VISIBLE);
                }
            } else {
                // Without the app the open-in-app button is hidden in every state; the install tip
                // and its panel appear only while idle or done.
                btnJumpToWps.setVisibility(View.GONE);
                if (STATE_LOADING == state) {
                    layoutDownload.setVisibility(View.VISIBLE);
                    btnOpenDocNoWps.setVisibility(View.GONE);
                    layoutOpenWhenNoWps.setVisibility(View.GONE);
                    tvTipsInstallWps.setVisibility(View.GONE);
                    layoutOpenFailReload.setVisibility(View.GONE);
                } else if (STATE_IDLE == state || STATE_DONE == state) {
                    layoutDownload.setVisibility(View.GONE);
                    btnOpenDocNoWps.setVisibility(View.VISIBLE);
                    layoutOpenWhenNoWps.setVisibility(View.VISIBLE);
                    tvTipsInstallWps.setVisibility(View.VISIBLE);
                    layoutOpenFailReload.setVisibility(View.GONE);
                } else if (STATE_FAILED == state) {
                    layoutDownload.setVisibility(View.GONE);
                    btnOpenDocNoWps.setVisibility(View.GONE);
                    layoutOpenWhenNoWps.setVisibility(View.GONE);
                    tvTipsInstallWps.setVisibility(View.GONE);
                    layoutOpenFailReload.setVisibility(View.VISIBLE);
                }
            }

            // 其他的进度条栏目隐藏和播放音乐隐藏
            layoutOpenFileDoc.setVisibility(View.VISIBLE);
            btnMusicPlay.setVisibility(View.GONE);
            layoutOpenOtherType.setVisibility(View.GONE);
            btnOpenOtherType.setVisibility(View.GONE);
            ivCancelDownload.setVisibility(View.GONE);
        } else if (fileType == 1) {// 音频
            // Audio reuses the document open button next to the play button once idle or done;
            // only the shared download and reload areas change with state.
            layoutOpenFileDoc.setVisibility(View.GONE);
            tvTipsInstallWps.setVisibility(View.GONE);
            btnJumpToWps.setVisibility(View.GONE);
            tvTipsInstallWps.setVisibility(View.GONE);
            layoutOpenOtherType.setVisibility(View.GONE);
            btnOpenOtherType.setVisibility(View.GONE);
            ivCancelDownload.setVisibility(View.GONE);
            if (STATE_LOADING == state) {
                btnMusicPlay.setVisibility(View.GONE);
                layoutDownload.setVisibility(View.VISIBLE);
                btnOpenDocNoWps.setVisibility(View.GONE);
                layoutOpenFailReload.setVisibility(View.GONE);
            } else if (STATE_IDLE == state || STATE_DONE == state) {
                btnMusicPlay.setVisibility(View.VISIBLE);
                layoutDownload.setVisibility(View.GONE);
                btnOpenDocNoWps.setVisibility(View.VISIBLE);
                layoutOpenFailReload.setVisibility(View.GONE);
            } else if (STATE_FAILED == state) {
                btnMusicPlay.setVisibility(View.GONE);
                layoutDownload.setVisibility(View.GONE);
                btnOpenDocNoWps.setVisibility(View.GONE);
                layoutOpenFailReload.setVisibility(View.GONE);
                layoutOpenFailReload.setVisibility(View.VISIBLE);
            }

        } else if (fileType == 2) {// 其他
            // The other type is the only one that shows the cancel icon, so a download can be
            // stopped only here.
            layoutOpenFileDoc.setVisibility(View.GONE);
            tvTipsInstallWps.setVisibility(View.GONE);
            btnJumpToWps.setVisibility(View.GONE);
            btnOpenOtherType.setVisibility(View.VISIBLE);
            btnOpenDocNoWps.setVisibility(View.GONE);
            btnMusicPlay.setVisibility(View.GONE);
            ivCancelDownload.setVisibility(View.VISIBLE);
            layoutOpenFailReload.setVisibility(View.GONE);
            if (STATE_LOADING == state) {
                // Only this branch resets the bar to 0 when a download starts.
                progressBar.setProgress(0);
                layoutDownload.setVisibility(View.VISIBLE);
                layoutOpenOtherType.setVisibility(View.GONE);
            } else {
                layoutDownload.setVisibility(View.GONE);
                // 判断缓存或者已下载
                layoutOpenOtherType.setVisibility(View.VISIBLE);
                // Outside loading, the open button and the "downloaded" tip appear when either a
                // downloaded or a cached copy exists; otherwise the download button and the "not
                // downloaded" tip appear.
                if (DocCacheHelper.isDownloaded(diskFile) || DocCacheHelper.isCached(diskFile)) {
                    btnOpenOtherType.setVisibility(View.VISIBLE);
                    btnDownloadOtherType.setVisibility(View.GONE);
                    tvTipsDownloaded.setVisibility(View.VISIBLE);
                    tvTipsNoDownload.setVisibility(View.GONE);
                } else {
                    btnOpenOtherType.setVisibility(View.GONE);
                    btnDownloadOtherType.setVisibility(View.VISIBLE);
                    tvTipsDownloaded.setVisibility(View.GONE);
                    tvTipsNoDownload.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Converts the callback fraction to a percentage, e.g. 0.375 gives 37 after truncation; values
     * outside 0..1 are ignored.
     */
    private void updateProgress(float progress) {
        if (progress >= 0 && progress <= 1) {
            progressBar.setProgress((int) (progress * 100));
        }
    }


    /**
     * 读取本地已有的文件，没有时下载
     */
    private void startProOffice() {
        // Prefers the download-manager copy, then the cache copy. If isCached is true but the
        // cache file is missing, localFile stays null. Documents and audio without either copy
        // start the download flow.
        switch (fileType) {
            case 0:// 文档，优先已下载，其次已加载，提示 提前下载
                // 用于WPS跳转的路径
                if (DocCacheHelper.isDownloaded(diskFile)) {
                    localFile = DocCacheHelper.getDownloadedFile(diskFile);
                    XLLog.d(TAG, "读取已下载文件");
                } else if (DocCacheHelper.isCached(diskFile)) {
                    File decompressFile = DocCacheHelper.getCacheFile(diskFile);
                    if (decompressFile != null && decompressFile.exists()) {
                        localFile = decompressFile;
                    }
                    XLLog.d(TAG, "读取已加载文件");
                } else {
                    XLLog.d(TAG, "本地无文件，请求网络去了下载文件到缓存文件夹");
                    confirmAndDownload(true);
                }
                break;
            case 1:// 音频
                if (DocCacheHelper.isDownloaded(diskFile)) {
                    localFile = DocCacheHelper.getDownloadedFile(diskFile);
                    XLLog.d(TAG, "读取已下载文件");
                } else if (DocCacheHelper.isCached(diskFile)) {
                    File decompressFile = DocCacheHelper.getCacheFile(diskFile);
                    if (decompressFile != null && decompressFile.exists()) {
                        localFile = decompressFile;
                    }
                    XLLog.d(TAG, "读取已加载文件");
                } else {
                    XLLog.d(TAG, "本地无文件，请求网络去了下载文件到缓存文件夹");
                    confirmAndDownload(true);
                }
                break;
            case 2:// 其他
                if (DocCacheHelper.isDownloaded(diskFile)) {
                    localFile = DocCacheHelper.getDownloadedFile(diskFile);
                    XLLog.d(TAG, "读取已下载文件");
                } else if (DocCacheHelper.isCached(diskFile)) {
                    File decompressFile = DocCacheHelper.getCacheFile(diskFile);
                    if (decompressFile != null && decompressFile.exists()) {
                        localFile = decompressFile;
                    }
                    XLLog.d(TAG, "读取已加载文件");
                }
                // The other type never downloads by itself; the user has to tap its download
                // button.
                break;
        }
    }

    /**
     * Does nothing unless both a local file path and the DiskFile are present; openDocument comes
     * from WPSBaseActivity.
     */
    private void openWithWps(File file, DiskFile diskFile) {
        if (file != null && !TextUtils.isEmpty(file.getPath()) && diskFile != null) {
            openDocument(file, diskFile);
        }
    }

    /**
     * Clickability and icon change together, so a grey icon always means taps are ignored.
     */
    private void setMoreButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            editImageView.setClickable(true);
            editImageView.setImageResource(R.drawable.btn_more_white);
        } else {
            editImageView.setClickable(false);
            editImageView.setImageResource(R.drawable.btn_more_gray);
        }
    }

    /**
     * Shows the app chooser for the file; the same guard is used by openWithChooser and
     * openWithOtherApp.
     */
    private void openWithSystemApp(File file) {
        if (file != null && !TextUtils.isEmpty(file.getPath())) {
            OpenAsDialog.showOpenAs(this, file);
        }
    }

    /**
     * Starts a fixed external component with ACTION_VIEW, a file Uri and read-only option extras.
     * Returns false when the file does not exist or no matching activity is installed; true means
     * only that startActivity did not throw.
     */
    private boolean openInWpsReadOnly(String path) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("OPEN_MODE", "READ_ONLY");
        bundle.putBoolean("SEND_CLOSE_BROAD", true);
        bundle.putBoolean("SEND_SAVE_BROAD", true);
        bundle.putString("THIRD_PACKAGE", "com.welnora.minecloud");
        bundle.putBoolean("CLEAR_TRACE", true);
        bundle.putBoolean("ClearTrace", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("cn.norvavio.moffice_eng", "cn.norvavio.moffice_eng.documentmanager.PreStartActivity2");
        boolean ret = true;
        File file = new File(path);
        if (file != null && file.exists()) {
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            intent.putExtras(bundle);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ret = false;
                e.printStackTrace();
            }
        } else {
            ret = false;
        }
        return ret;
    }

    private void openWithChooser(File file) {
        if (file != null && !TextUtils.isEmpty(file.getPath())) {
            OpenAsDialog.showOpenAs(this, file);
        }
    }

    private void openWithOtherApp(File file) {
        if (file != null && !TextUtils.isEmpty(file.getPath())) {
            OpenAsDialog.showOpenAs(this, file);
        }
    }

    /**
     * Downloads diskFile into the cache folder. The network is checked again because this can run
     * after a dialog. The layout switches to loading and the more button is disabled until a
     * callback re-enables it.
     */
    private void readVersionName() {
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else {
            updateLayoutForState(STATE_LOADING);
            setMoreButtonEnabled(false);
            // The same tag is rebuilt in onDestroy, so both places must compose it the same way.
            downloadTag = diskFile.getDownloadUrl() + diskFile.getName();// 用diskFile的fullName作为下载请求的唯一性标志
            GetRequest getRequest = OkGo.get(diskFile.getDownloadUrl()).tag(downloadTag);
            // The cache file's parent folder and name tell the callback where to write, so the
            // result lands exactly where isCached and getCacheFile look.
            getRequest.execute(new SignCheckFileCallback(DocCacheHelper.getCacheFile(diskFile).getParent(), DocCacheHelper.getCacheFileName(diskFile)) {
                @Override
                public void onSuccess(File file, Call call, Response response) {
                    XLLog.d(TAG, "file download success, call = " + call + " ;response = " + response + " ;file = " + file);
                    updateLayoutForState(STATE_DONE);
                    setMoreButtonEnabled(true);
                    // localFile is taken from the expected cache path, not from the callback's
                    // file argument.
                    localFile = DocCacheHelper.getCacheFile(diskFile);
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                    XLLog.e(TAG, "download progress-->" + currentSize + "/" + totalSize + ", " + progress + ", " + networkSpeed);
                    updateProgress(progress);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    XLLog.g(TAG, "file download fail: call=" + call + " ;response=" + response + " ;e=" + e);
                    // A user cancel is consumed once: that error stays silent, and the next real
                    // failure shows the toast again.
                    if (userCancelled) {
                        userCancelled = false;
                    } else {
                        ToastUtil2.show(getString(R.string.file_download_fail));
                    }
                    setMoreButtonEnabled(true);
                    // The reload panel appears and the menu becomes usable again even after a
                    // failure.
                    updateLayoutForState(STATE_FAILED);
                    // 删除下载失败的缓存文件
                    File decompressFile = DocCacheHelper.getCacheFile(diskFile);
                    if (decompressFile != null && decompressFile.exists()) {
                        decompressFile.delete();
                    }
                }
            });
        }
    }

    /**
     * The same prompt flow as confirmAndDownload, but with no size threshold (the apk size is
     * unknown here), and declining only dismisses the dialog.
     */
    private void confirmWpsDownload() {
        // 1、无网络提示
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            ToastUtil2.showRes(R.string.tips_no_net);
        } else if (isNetworkUsable()) {
            // 2、非wifi下载
            final ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitleVisibility(View.GONE);
            dialog.setContentText(getString(R.string.tips_down_load_file_when_4g));
            dialog.setContentTextSize(16L);
            dialog.setContentTextColor(getResources().getColor(R.color.black));
            dialog.setLeftButtonText(getString(R.string.dialog_cancel));
            dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialog.dismiss();
                }
            });
            dialog.setRightButtonText(getString(R.string.dialog_down_load_continue));
            dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialog.dismiss();
                    showWpsDownloadDialog();
                }
            });
            dialog.show();
        } else {
            // 3、文件开始下载
            showWpsDownloadDialog();
        }
    }

    /**
     * The dialog is set to downloading and shown, and the apk request starts before the listener
     * is attached; callbacks arrive asynchronously, so the listener is in place first.
     */
    private void showWpsDownloadDialog() {
        // 1、无网络情况
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else {
            if (downloadDialog == null) {
                downloadDialog = new WpsDownloadDialog(this);
            }
            downloadDialog.setState(WpsDownloadDialog.DownloadState.DOWNLOADING);
            downloadDialog.show();
            downloadWpsApk();
            downloadDialog.setListener(new WpsDownloadDialog.WpsDownloadListener() {
                @Override
                public void onCancel() {
                    // Cancels only the latest apk request, found through apkDownloadTag.
                    OkGo.getInstance().cancelTag(apkDownloadTag);
                    downloadDialog.dismiss();
                }

                @Override
                public void onGiveUp() {
                }

                @Override
                public void onRetry() {
                    // Retry closes the dialog and runs the whole confirm flow again, which starts
                    // a new request with a new tag.
                    if (!NetworkUtils.isAnyNetworkConnected(OpenFileActivity.this)) {
                        ToastUtil2.show(OpenFileActivity.this.getString(R.string.tips_no_net));
                    } else {
                        downloadDialog.dismiss();
                        confirmWpsDownload();
                    }
                }
            });
        }
    }

    private void downloadWpsApk() {
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else {
            // The timestamp gives each attempt its own tag, e.g. the URL followed by the current
            // millis.
            apkDownloadTag = WPS_APK_URL + System.currentTimeMillis();
            // Points at the same path the callback writes, so onError can delete a partial apk.
            final File apkFile = new File(DocCacheHelper.appCacheRoot, apkFileName);
            GetRequest getRequest = OkGo.get(WPS_APK_URL).tag(apkDownloadTag);
            getRequest.execute(new SignCheckFileCallback(DocCacheHelper.appCacheRoot, apkFileName) {
                @Override
                public void onSuccess(File file, Call call, Response response) {
                    XLLog.d(TAG, "wps apk download success, call = " + call + " ;response = " + response + " ;file = " + file);
                    // The installer is launched before the progress dialog closes.
                    installWpsApk();
                    downloadDialog.dismiss();
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                    XLLog.e(TAG, "download progress-->" + currentSize + "/" + totalSize + ", " + progress + ", " + networkSpeed);
                    // Progress goes straight to the dialog, which receives both the byte counts
                    // and the fraction.
                    downloadDialog.updateProgress(currentSize, totalSize, progress);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    XLLog.g(TAG, "wps apk download fail: call=" + call + " ;response=" + response + " ;e=" + e);
                    // The try-again state lets the dialog offer onRetry.
                    downloadDialog.setState(WpsDownloadDialog.DownloadState.TRY_AGAIN);
                    if (apkFile != null && apkFile.exists()) {
                        apkFile.delete();
                    }
                }

            });
        }
    }

    /**
     * Hands the apk to the system package installer through ACTION_VIEW and the standard
     * package-archive MIME type; any exception from startActivity is not caught here.
     */
    private void installWpsApk() {
        File apkFile = new File(DocCacheHelper.appCacheRoot, apkFileName);
        Intent wpsApkIntent = new Intent(Intent.ACTION_VIEW);
        wpsApkIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(wpsApkIntent);
    }

    /**
     * Documents and audio get the more menu only when the cache file exists or a downloaded copy
     * is present; the other type always gets it.
     */
    private void updateActionButtons() {
        if (fileType == 0 || fileType == 1) {
            if (!DocCacheHelper.getCacheFile(diskFile).exists() && !DocCacheHelper.isDownloaded(diskFile)) {
                setMoreButtonEnabled(false);
            } else {
                setMoreButtonEnabled(true);
            }
        } else if (fileType == 2) {
            setMoreButtonEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the last state when install status differs from hasWps; when the app has just
        // been installed, it also binds the service, as onCreate would have.
        if (fileType == 0) {
            if (hasWps) {
                if (hasWps && !isWpsInstalled()) {
                    updateLayoutForState(viewState);
                }
            } else {
                if (!hasWps && isWpsInstalled()) {
                    updateLayoutForState(viewState);
                    bindWpsService();
                }
            }
        }
    }

    /**
     * Editing needs a cached or downloaded copy. With the app present the file opens through
     * openWithWps and an edit event is reported. Without the app a toast and a separate event are
     * reported. With no local copy the user is offered the download first.
     */
    private class EditActionListener implements FileHandleDialog.EditDocCallback {
        @Override
        public void onEditDoc() {
            if (DocCacheHelper.isCached(diskFile) || DocCacheHelper.isDownloaded(diskFile)) {
                if (isWpsInstalled()) {
                    openWithWps(localFile, diskFile);
                    StatManager.reportEvent("report/document/edit");
                } else {
                    ToastUtil2.show(getString(R.string.tips_no_wps));
                    StatManager.reportEvent("report/document/edit/uninstalled");
                }
            } else {
                showOpenDialog(getString(R.string.tips_open_doc_to_edit_doc), diskFile);
            }
        }
    }

    /**
     * Sends a one-item list with this file's device path to the delete request; the result code (0
     * is success) is only logged, and no screen state changes.
     */
    private void deleteRemoteFile() {
        List<String> fullNames = new ArrayList<String>();
        fullNames.add(diskFile.getPath());
        XLLog.d(TAG, diskFile.getPath());
        XLLog.d(TAG, UserCenter.getInstance().getUserId());
        DevDeleteFileExRequest.deleteFiles(fullNames, new DevDeleteFileExRequest.DeleteCallback() {

            @Override
            public void onResult(int code, String msg, DevDeleteFileExRequest.MyResponse response) {
                if (code == 0) {
                    XLLog.d(TAG, "删除文件成功");
                } else {
                    XLLog.d(TAG, "删除文件失败");
                }
            }
        });
    }

    /**
     * 采用wps打开
     *
     * @param filePath 本地文件路径
     * @return 是否成功启动WPS
     */
    boolean openByFileType(String filePath) {
        WPSManager.getInstance(getApplicationContext()).setCurrentFile(localFile, diskFile, this.getClass().getSimpleName());
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "EditMode");
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putBoolean("SendSaveBroad", true);
        bundle.putBoolean("BackKeyDown", true);
        bundle.putBoolean("HomeKeyDown", true);
        bundle.putString("ThirdPackage", getPackageName());
        bundle.putBoolean("ClearTrace", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("cn.norvavio.moffice_eng", "cn.norvavio.moffice.documentmanager.PreStartActivity2");
        boolean ret = true;
        File file = new File(filePath);
        if (file != null && file.exists()) {
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            intent.putExtras(bundle);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ret = false;
                e.printStackTrace();
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Acts only on names ending in lower-case ".txt". It detects the charset, reads the whole file
     * into memory and decodes it, then swaps the loading view for the scroll view. Any read or
     * decode error is logged and the views stay unchanged.
     */
    private void showTextContent(File textFile) {
        try {
            if (textFile.getName().endsWith(".txt")) {
                String fileCharset = FileUtils.detectFileEncoding(textFile);
                XLLog.d(TAG, "fileCharset= " + fileCharset);
                byte[] fileData = FileUtils.readFileBytes(textFile);
                String fileContent = new String(fileData, fileCharset);
                XLLog.d(TAG, "fileContent = " + fileContent);
                tvTextContent.setText(fileContent);
                layoutScroll.setVisibility(View.VISIBLE);
                layoutLoading.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 打开下载管理中已下载的文件
    private void openDownloadedFile(DiskFile file) {
        try {
            DownloadInfo info = DownloadFileManager.getInstance().getDownloadInfo2(DownloadFileManager.getInstance().buildTaskKey(file));
            openFile(new File(info.getTargetPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text files are shown inline, as in showTextContent. Other names open the chooser unless
     * FileTypeUtil reports category 3. In both cases localFile becomes this file, but only when
     * nothing before that step threw.
     */
    private void openFile(File textFile) {
        try {
            if (textFile.getName().endsWith(".txt") == true) {
                String fileCharset = FileUtils.detectFileEncoding(textFile);
                XLLog.d(TAG, "fileCharset= " + fileCharset);
                byte[] fileData = FileUtils.readFileBytes(textFile);
                String fileContent = new String(fileData, fileCharset);
                XLLog.d(TAG, "fileContent = " + fileContent);
                tvTextContent.setText(fileContent);
                layoutScroll.setVisibility(View.VISIBLE);
                layoutLoading.setVisibility(View.GONE);
            } else {
                if (FileTypeUtil.getFileType(textFile.getName()) != 3) {
                    OpenAsDialog.showOpenAs(this, textFile);
                }
            }
            localFile = textFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the flag is still set in time, because any download error
        // callback runs later on the main thread.
        super.onBackPressed();
        userCancelled = true;
    }

    /**
     * Keeps the DiskFile as it was when the dialog opened. The cache check reads the activity's
     * current diskFile, while the download prompt gets this captured copy.
     */
    private class OpenActionListener implements FileHandleDialog.OpenOtherCallback {

        DiskFile diskFile;

        public OpenActionListener(DiskFile diskFile) {
            this.diskFile = diskFile;
        }

        @Override
        public void onOpenOther() {
            if (DocCacheHelper.isCached(OpenFileActivity.this.diskFile) || DocCacheHelper.isDownloaded(OpenFileActivity.this.diskFile)) {
                // Even with a cached copy, nothing opens while localFile is null, for example when
                // startProOffice found isCached true but no file at the cache path.
                if (localFile != null && !TextUtils.isEmpty(localFile.getPath())) {
                    OpenAsDialog.showOpenAs(OpenFileActivity.this, localFile);
                }
            } else {
                showOpenDialog(getString(R.string.tips_open_doc_to_other_open), diskFile);
            }
        }
    }
}
