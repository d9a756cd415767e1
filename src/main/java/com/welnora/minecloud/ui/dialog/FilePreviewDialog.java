/*
 * Downloads a file into a given directory while showing its progress, then opens the file once the
 * download completes. download() shows the dialog, remembers the url, name, directory and expected
 * size, and starts an OkGo GET tagged with the url plus the file name. Progress callbacks drive
 * the progress bar, and success opens the saved file through FileOpenHelper and then dismisses.
 * Dismissing, whether by the cancel button or after success, cancels the tagged request and
 * deletes the saved file if its length differs from the expected size.
 */
package com.welnora.minecloud.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppBaseDialog;
import com.welnora.minecloud.device.protocol.FileDownloadCallback;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class FilePreviewDialog extends AppBaseDialog {

    private ProgressBar progressBar;
    private String url;
    private String fileName;
    private long totalSize;
    private String saveDir;
    private final static String TAG = FilePreviewDialog.class.getSimpleName();

    public FilePreviewDialog(Context context) {
        super(context, R.style.BaseDialog);
        // Reads the fields set by download(); the tag here must match the one built there for
        // cancelTag to reach the request.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OkGo.getInstance().cancelTag(url + fileName);
                //删除未下载完成的缓存文件
                File file = new File(saveDir, fileName);
                if (file.exists()) {
                    // A file on disk is kept only if its byte length equals the totalSize passed
                    // to download().
                    if (file.length() != totalSize) {
                        file.delete();
                    }
                }
            }
        });
        setContentView(R.layout.dialog_file_preview);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress_dialog);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    /**
     * Scales the byte counts to a range of 0 to 10000 for finer steps than 0 to 100. Example: 512
     * of 2048 bytes gives 0.25 * 10000 = 2500.
     */
    private void updateProgress(long current, long total) {
        int maxValue = 10000;
        progressBar.setMax(maxValue);
        progressBar.setProgress((int) (1.0 * current / total * maxValue));
    }

    public void download(String fileName, String url, String saveDir, long totalSize) {
        // show() comes before the fields are set; the dismiss listener reads them only when a
        // later dismiss happens.
        show();
        this.url = url;
        this.fileName = fileName;
        this.saveDir = saveDir;
        this.totalSize = totalSize;
        GetRequest fileGetRequest = (GetRequest) OkGo.get(this.url).tag(this.url + this.fileName);
        fileGetRequest.execute(new FileDownloadCallback(saveDir, fileName) {
            @Override
            public void onSuccess(File file, Call call, Response response) {
                XLLog.d(TAG, "文件下载成功:call=" + call + ";response=" + response + ";file=" + file);
                // Fills the bar completely, since 100 of 100 maps to 10000.
                updateProgress(100, 100);
                File previewFile = new File(FilePreviewDialog.this.saveDir, FilePreviewDialog.this.fileName);
                if (previewFile.exists()) {
                    FileOpenHelper.openFile(getContext(), previewFile);
                } else {
                    ToastUtil2.show("文件预览失败");
                }
                // Dismissing here also runs the dismiss listener, which removes the file unless
                // its size matches totalSize.
                FilePreviewDialog.this.dismiss();
            }

            @Override
            public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                XLLog.e(TAG, "下载进度" + currentSize + "/" + totalSize + "~~~" + progress + "~~~" + networkSpeed);
                updateProgress(currentSize, totalSize);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // Beyond the superclass handling, the failure is only logged, and the dialog stays
                // up until it is dismissed.
                super.onError(call, response, e);
                XLLog.d(TAG, "文件下载失败:call=" + call + ";response=" + response + ";e=" + e);
            }
        });
    }
}
