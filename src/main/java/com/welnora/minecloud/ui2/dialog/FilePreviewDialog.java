/*
 * Downloads one file with OkGo while a progress bar tracks it, then offers to open the file
 * through OpenAsDialog. download() shows the dialog, records the name, directory, URL and expected
 * size, and tags the request with URL plus file name. The dismiss listener uses those values to
 * cancel the tagged request and to delete a file on disk whose length differs from the expected
 * size. The cancel button, a finished download and the handleFile path all end by dismissing, so
 * they all pass through that cleanup.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.protocol.SignCheckFileCallback;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class FilePreviewDialog extends BaseDialog {

    private String fileName;
    private String saveDir;
    private String url;
    private long totalSize;

    private ProgressBar progressBar;

    public FilePreviewDialog(Context context) {
        super(context, R.style.BaseDialog);
        // The listener reads fields that download() sets, so it acts on the last download started.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OkGo.getInstance().cancelTag(url + fileName);

                File file = new File(saveDir, fileName);
                // A partial or wrong-sized file is removed, even one that has just finished
                // downloading, if its size differs from totalSize.
                if (file.exists() && file.length() != totalSize) {
                    file.delete();
                }
            }
        });

        setContentView(R.layout.dialog_file_preview);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress_dialog);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Scales to a fixed maximum of 10000 for finer steps: 2500 of 10000 bytes gives 2500. With a
     * total of 0 the double division yields NaN or infinity instead of throwing.
     */
    private void updateProgress(long persent, long tatol) {
        progressBar.setMax(10000);
        progressBar.setProgress((int) ((double) persent / tatol * 10000d));
    }

    public void download(String name, String url, final String dir, long size) {
        // The dialog is shown before the fields are set and the request is started.
        show();

        this.url = url;
        this.fileName = name;
        this.saveDir = dir;
        this.totalSize = size;

        // The tag must match the one used in onDismiss for cancel to reach this request.
        OkGo.get(this.url).tag(this.url + this.fileName)//
                .execute(new SignCheckFileCallback(dir, fileName) {

                    public void handleFile(File file, Call call, Response response) {
                        XLLog.d(TAG, "loading suc:call=" + call + ";response=" + response + ";file=" + file);
                        // Fills the bar to the maximum, since 100 of 100 scales to 10000.
                        updateProgress(100, 100);
                        File resFile = new File(saveDir, fileName);
                        if (resFile.exists()) {
                            OpenAsDialog.showOpenAs(getContext(), resFile);
                        } else {
                            ToastUtil2.show(R.string.file_preview_info_fail);
                        }
                        // Dismissing here runs the dismiss listener, which cancels the tag and
                        // checks the saved file's length.
                        dismiss();
                    }

                    @Override
                    public void downloadProgress(long index, long length, float percent, long speed) {
                        super.downloadProgress(index, length, percent, speed);
                        XLLog.e(TAG, "index:" + index + "/" + length + "~~~" + percent + "~~~" + speed);
                        updateProgress(index, length);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        XLLog.d(TAG, "loading fail:call=" + call + ";response=" + response + ";e=" + e);
                    }

                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        handleFile(file, call, response);
                    }
                });
    }

    private static final String TAG = FilePreviewDialog.class.getSimpleName();
}
