/*
 * Previews a remote file by downloading it into a local directory and handing the result to an
 * "open as" chooser. The static preview() method checks for a cached copy first. If there is none,
 * it asks for confirmation on files over 1 MiB and otherwise downloads through FilePreviewDialog.
 * When run as a screen, the activity reads its file details from intent extras and binds its
 * views. It then starts an OkGo download tagged with itself, updates the status and progress views
 * from the callback, and opens the file once it succeeds. Cached copies are named with their byte
 * size as a prefix, and a file whose length does not match the expected size is deleted when the
 * screen is destroyed.
 */
package com.welnora.minecloud.ui.storage.fmgr.extpage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.SignCheckFileCallback;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.FilePreviewDialog;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

@Deprecated
public class FilePreviewActivity extends BaseActivity {

    /**
     * 1048576 is 1024 × 1024 bytes, so 1 MiB. preview() asks for confirmation only when fileSize
     * is strictly greater, so a file of exactly 1048576 bytes downloads with no prompt.
     */
    private static final long FILE_SIZE_LIMIT = 1048576L; // 预览文件大小限制
    /**
     * Resolved once when the class loads. isCached looks only here, while preview() and the
     * activity use the localPath they are given.
     */
    public static String cacheDir = AppApplication.getFileCacheDir();
    private String fileName;
    private String filePath;
    private String downloadUrl;
    private String localPath;
    private long fileSize;
    private String fileSource;

    private Button backButton;
    private TextView titleView;

    private ImageView fileIcon;
    private TextView fileNameView;
    private TextView filePathView;
    private TextView statusView;
    private ProgressBar progressBar;
    private TextView progressView;

    private TextView openFileButton;

    /**
     * 预览文件，小于1M直接加载弹对话框，大于1M弹提示框
     */
    public static void preview(final Activity activity, final String fileName, final String filePath, final String downloadUrl, final String localPath, final long fileSize, final String fileSource) {
        // Cache names put the byte size in front of the name: 2048 and "a.txt" give "2048_a.txt".
        // A file with the same name but a different size is therefore not taken for a cached copy.
        final String fpFileName = fileSize + "_" + fileName;
        File file = new File(localPath, fpFileName);
        // A copy is reused only when its length equals fileSize exactly. A partial file of another
        // length falls through to the size check and is downloaded again.
        if (file.exists() && file.length() == fileSize) {
            openFile(activity, localPath, fpFileName);
        } else if (fileSize > FILE_SIZE_LIMIT) {
            ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
            confirmDialog2.setTitle(R.string.file_preview_info);
            confirmDialog2.setContentText(AppApplication.getInstance().getString(R.string.file) + "“"
                    + fileName + "”"
                    + AppApplication.getInstance().getString(R.string.size_is)
                    + StorageInfo.formatSizeWithPrecision(fileSize, 2)
                    + AppApplication.getInstance().getString(R.string.preview_info));

            confirmDialog2.setLeftButtonRes(R.string.cancel);
            confirmDialog2.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmDialog2.setRightButtonRes(R.string.preview_goon);
            confirmDialog2.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The size-prefixed name is passed on, so the download is stored under the
                    // name the cache check above looks for next time.
                    showPreviewDialog(activity, fpFileName, filePath, downloadUrl, localPath, fileSize, fileSource);
                    dialog.dismiss();
                }
            });

            confirmDialog2.show();
        } else {
            // Files no larger than the limit download at once, with no prompt.
            showPreviewDialog(activity, fpFileName, filePath, downloadUrl, localPath, fileSize, fileSource);
        }
    }

    /**
     * A file counts as cached only if it exists and its length equals the expected size.
     */
    public static boolean isCached(DiskFile item) {
        // Uses the same size-prefixed naming as preview(), so both agree on what a cached copy is
        // called.
        String fpFileName = item.getSize() + "_" + item.getName();
        File file = new File(cacheDir, fpFileName);
        return file.exists() && file.length() == item.getSize();
    }

    private String formatProgress(long downloaded, long total) {
        // Both sizes use two-digit precision and are joined as downloaded/total.
        String progressString = StorageInfo.formatSizeWithPrecision(downloaded, 2) + "/" + StorageInfo.formatSizeWithPrecision(total, 2);
        return progressString;
    }

    private static void openFile(Activity activity, String localPath, String fileName) {
        File file = new File(localPath, fileName);
        // Checked again because the file may be missing here. In that case the user gets a toast
        // instead of the chooser.
        if (file.exists()) {
            OpenAsDialog.showOpenAs(activity, file);
        } else {
            ToastUtil2.show(R.string.file_preview_info_fail);
        }
    }

    private static void showPreviewDialog(Activity activity, String fpFileName, String filePath, String downloadUrl, String localPath, long fileSize, String fileSource) {
        // Only the name, URL, target directory and size reach the dialog, which runs the download
        // itself.
        FilePreviewDialog previewDialog = new FilePreviewDialog(activity);
        previewDialog.download(fpFileName, downloadUrl, localPath, fileSize);
    }

    /**
     * 读取intent
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_name");
        filePath = intent.getStringExtra("file_path");
        downloadUrl = intent.getStringExtra("download_url");
        localPath = intent.getStringExtra("local_path");
        // A missing size extra reads as 0. The progress text and the completeness check in
        // onDestroy then compare against that 0.
        fileSize = intent.getLongExtra("file_size", 0);
        fileSource = intent.getStringExtra("file_source");
    }

    /**
     * 加载视图
     */
    private void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.tv_title);

        fileIcon = (ImageView) findViewById(R.id.iv_file_icon);
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        filePathView = (TextView) findViewById(R.id.tv_file_path);
        statusView = (TextView) findViewById(R.id.tv_preview_status);
        progressBar = (ProgressBar) findViewById(R.id.pb_preview_progress);
        progressView = (TextView) findViewById(R.id.tv_preview_progress);

        openFileButton = (TextView) findViewById(R.id.tv_open_file);
    }

    /**
     * 设置界面视图
     */
    private void setupViews() {
        backButton.setOnClickListener(this);
        openFileButton.setOnClickListener(this);

        // The displayed name is the last segment of filePath, not fileName, and falls back to
        // "UNKNOWN" when filePath is empty.
        fileNameView.setText(TextUtils.isEmpty(filePath) ? "UNKNOWN" : new File(filePath).getName());
        fileIcon.setImageResource(FileTypeUtil.getIconResource(fileName, false));
        filePathView.setText(String.format(AppApplication.getInstance().getString(R.string.file_resource) + "：%1$s", fileSource));
        statusView.setText(R.string.loading2);
        progressBar.setProgress(0);
        progressView.setText(formatProgress(0, fileSize));
        // Opening stays disabled until the download callback reports success.
        openFileButton.setEnabled(false);

        // The request is tagged with this activity so onDestroy can cancel it through cancelTag.
        // The callback is given localPath and fileName as its target.
        OkGo.get(downloadUrl)
                .tag(this)
                .execute(new SignCheckFileCallback(localPath, fileName) {
                    @Override
                    public void downloadProgress(final long currentSize, final long totalSize, final float progress, final long networkSpeed) {
                        super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                        XLLog.e(FilePreviewActivity.this.TAG, "index:" + currentSize + "/" + totalSize + "~~~" + progress + "~~~" + networkSpeed);
                        statusView.setText(R.string.loading2);
                        // The progress fraction is multiplied by 10000, so 0.25 becomes 2500.
                        // onFileReady sets 10000 once the download finishes.
                        progressBar.setProgress((int) (progress * 10000));
                        progressView.setText(formatProgress(currentSize, totalSize));
                        // 下载过程中不能打开文件
                        openFileButton.setEnabled(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // On failure the progress bar keeps its last value and only the status
                        // text changes.
                        statusView.setText(R.string.loading_fail);
                        openFileButton.setEnabled(false);
                    }

                    public void onFileReady(File file, Call call, Response response) {
                        statusView.setText(R.string.loading_done);
                        progressBar.setProgress(10000);
                        progressView.setText(formatProgress(fileSize, fileSize));
                        openFileButton.setEnabled(true);
                        // Opens the chooser at once, and also enables the button so the user can
                        // open the file again later.
                        openFile(activity, localPath, fileName);
                    }

                    @Override
                    public void onSuccess(Object o, Call call, Response response) {
                        // The result object is cast to File and handled in onFileReady.
                        onFileReady((File) o, call, response);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_open_file:
                // Opens the downloaded file again. The button is only enabled after a successful
                // download.
                openFile(activity, localPath, fileName);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_file_preview);

        // Extras must be read before setupViews, which uses them to fill the views and start the
        // download.
        readIntentExtras();
        bindViews();
        setupViews();
    }

    /**
     * 退出时如果文件大小不完整则删除
     */
    @Override
    protected void onDestroy() {
        // The request is cancelled first so nothing more is written. The file is then deleted if
        // its length differs from fileSize, while a complete file is kept for reuse.
        OkGo.getInstance().cancelTag(this);
        File file = new File(localPath, fileName);
        if (file.exists() && file.length() != fileSize) {
            file.delete();
        }
        super.onDestroy();
    }
}
