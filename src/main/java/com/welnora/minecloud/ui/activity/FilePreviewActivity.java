/*
 * Deprecated preview flow for remote files, in two parts. The static startPreview checks for a
 * cached copy named "<size>_<name>" and opens it when its length matches. Otherwise it hands the
 * download to FilePreviewDialog, after asking first when the file is larger than 1 MiB. The
 * activity instance downloads the file given in its extras, shows progress, and opens the file
 * when the download finishes. On destroy it cancels the download and deletes a file whose length
 * does not match.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.device.protocol.FileDownloadCallback;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.FileOpenHelper;
import com.welnora.minecloud.ui.dialog.FilePreviewDialog;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 预览文件
 */
@Deprecated
public class FilePreviewActivity extends BaseActivity {

    /**
     * Built once when the class loads; isCached looks up cached copies in this directory.
     */
    public static String cacheDir = AppApplication.c() + "/cache/.files"; // 缓存存放的目录

    private Button backButton;
    private TextView titleView;

    private ImageView fileIcon;
    private TextView fileNameView;
    private TextView filePathView;
    private TextView previewStatus;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView openButton;

    private String fileName; // 本地文件名
    private String filePath; // 文件路径
    private String fileSource;
    private long fileSize;
    private String downloadUrl;
    private String localPath; // 本地路径

    /**
     * 1 MiB, that is 1048576 bytes. Larger files need confirmation before loading.
     */
    private static final long largeFileThreshold = 1 * 1024 * 1024;

    private void loadIntentExtras() {
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_name");
        filePath = intent.getStringExtra("file_path");
        downloadUrl = intent.getStringExtra("download_url");
        localPath = intent.getStringExtra("local_path");
        fileSize = intent.getLongExtra("file_size", 0);
        fileSource = intent.getStringExtra("file_source");
    }

    public static void startPreview(final Activity context, String fileName, final String filePath, final String downloadUrl, final String localPath, final long fileSize, final String fileSource) {
        // The size prefix keys the cache on length as well as name, for example 2048 and "a.pdf"
        // give "2048_a.pdf".
        final String cachedName = fileSize + "_" + fileName;
        File cachedFile = new File(localPath, cachedName);// 查找本地缓存
        // A file that exists but has a different length, such as a partly written one, is not
        // treated as a cache hit.
        if (cachedFile.exists() && cachedFile.length() == fileSize) {
            openFile(context, localPath, cachedName);
            return;
        }
        // Exactly 1 MiB still loads without asking; one byte more shows the dialog.
        if (fileSize > largeFileThreshold) {
            final ConfirmDialog2 confirmDialog = new ConfirmDialog2(context);
            confirmDialog.setTitleText("文件预览确认");
            confirmDialog.setMessageText("文件“" + fileName + "”大小为" + FileSizeUtil.formatSize(fileSize, 2) + "，预览前将会用比较长的时间去加载，是否继续预览文件？");
            confirmDialog.setNegativeText("取消");
            confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmDialog.setPositiveText("继续预览");
            confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only closes the dialog; nothing is downloaded.
                    showPreviewDialog(context, cachedName, filePath, downloadUrl, localPath, fileSize, fileSource);
                    dialog.dismiss();
                }
            });
            confirmDialog.show();
        } else {
            showPreviewDialog(context, cachedName, filePath, downloadUrl, localPath, fileSize, fileSource);
        }
    }

    /**
     * Counts a file as cached only if it exists with the expected length.
     */
    public static boolean isCached(DiskFile file) {
        // Uses the same "<size>_<name>" naming as startPreview, but always looks in cacheDir.
        final String cachedName = file.getSize() + "_" + file.getName();
        File cachedFile = new File(cacheDir, cachedName);// 查找本地缓存
        if (cachedFile.exists() && cachedFile.length() == file.getSize()) {
            return true;
        }
        return false;
    }

    // 0K/1M
    private String formatProgress(long currentSize, long totolSize) {
        // Both sides are formatted to two decimals, for example while a download is running.
        return FileSizeUtil.formatSize(currentSize, 2) + "/" + FileSizeUtil.formatSize(totolSize, 2);
    }

    private void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.tv_title);

        fileIcon = (ImageView) findViewById(R.id.iv_file_icon);
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        filePathView = (TextView) findViewById(R.id.tv_file_path);
        previewStatus = (TextView) findViewById(R.id.tv_preview_status);
        progressBar = (ProgressBar) findViewById(R.id.pb_preview_progress);
        progressText = (TextView) findViewById(R.id.tv_preview_progress);
        openButton = (TextView) findViewById(R.id.tv_open_file);
    }

    private static void openFile(Activity context, String path, String filename) {
        File file = new File(path, filename);
        if (file.exists()) {
            // Opening is handed to FileOpenHelper; a missing file only shows a toast.
            FileOpenHelper.openFile(context, file);
        } else {
            ToastUtil2.show("预览文件失败");
        }
    }

    private static void showPreviewDialog(final Activity context, final String cachedName, final String filePath, final String downloadUrl, final String localPath, final long fileSize, final String fileSource) {
        FilePreviewDialog filePreviewDialog = new FilePreviewDialog(context);
        // The cached name becomes the download target, so a completed download matches the cache
        // check in startPreview next time.
        filePreviewDialog.download(cachedName, downloadUrl, localPath, fileSize);
    }

    private void initViews() {
        // Both buttons route their clicks to onClick below.
        backButton.setOnClickListener(this);
        openButton.setOnClickListener(this);

        fileNameView.setText(TextUtils.isEmpty(filePath) ? "UNKNOWN" : new File(filePath).getName());
        fileIcon.setImageResource(FileTypeUtil2.getFileIcon(fileName, false));
        filePathView.setText(String.format("文件来源：%1$s", fileSource));
        previewStatus.setText("正在加载中");
        progressBar.setProgress(0);
        progressText.setText(formatProgress(0, fileSize));
        // The open button stays disabled until the download succeeds.
        openButton.setEnabled(false);
        // Tagging the request with this activity lets onDestroy cancel it through cancelTag.
        OkGo.get(downloadUrl).tag(this)

                .execute(new FileDownloadCallback(localPath, fileName) {
                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        previewStatus.setText("加载完毕");
                        // 10000 is full on the same scale as downloadProgress, which multiplies
                        // the fraction by 10000.
                        progressBar.setProgress(10000);
                        progressText.setText(formatProgress(fileSize, fileSize));
                        openButton.setEnabled(true);
                        openFile(activity, localPath, fileName);
                    }

                    @Override
                    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                        XLLog.e(TAG, "下载进度" + currentSize + "/" + totalSize + "~~~" + progress + "~~~" + networkSpeed);
                        previewStatus.setText("正在加载中");
                        // A progress of 0.25 becomes 2500 on the 0 to 10000 scale.
                        progressBar.setProgress((int) (progress * 10000));
                        progressText.setText(formatProgress(currentSize, totalSize));
                        openButton.setEnabled(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        previewStatus.setText("加载出错!");
                        // The bar and counter keep their last values, and the file cannot be
                        // opened from here.
                        openButton.setEnabled(false);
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
        loadIntentExtras();
        bindViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first stops writing before the length check below.
        OkGo.getInstance().cancelTag(this);
        File file = new File(localPath, fileName);
        // A file whose length differs from fileSize is deleted, so an interrupted download does
        // not stay behind as a partial copy.
        if (file.exists() && file.length() != fileSize) {
            file.delete();
        }
    }
}
