/*
 * Marks the open-file record from WPSManager as saved when a broadcast's "CurrentPath" extra
 * equals that record's local file path. uploadAndNotify sends a file through DevUploadRequest,
 * shows a toast with the outcome and posts an UploadStatusEvent on the default EventBus.
 */
package com.welnora.minecloud.ui.doc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.fmgr.DevUploadRequest;
import com.welnora.minecloud.manager.event.UploadStatusEvent;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.io.File;

public class WPSSaveBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "WPSSaveBroadcastReceiver";


    protected void uploadAndNotify(final Context context, File source, String destDirPath) {


        // The upload goes to the parent of destDirPath, so "/a/b/c" uploads into "/a/b"; a path
        // with no parent gives null.
        File destDir = new File(destDirPath);
        String devPath = destDir.getParent();
        DevUploadRequest.upload(source, devPath, "0", FileUtil.getFileHash(source), new DevUploadRequest.UploadCallback() {

            @Override
            public void onUploadFinished(int result, String message) {
                XLLog.d(TAG, "DevUploadRequest.upload " + result + " " + message);
                UploadStatusEvent event = new UploadStatusEvent();
                // Result 0 counts as success and sets status 2; any other result sets status 3,
                // and the event is posted in both cases.
                if (result == 0) {
                    ToastUtil2.show(context.getString(R.string.tips_save_success));
                    event.setStatus(2);
                } else {
                    ToastUtil2.show(context.getString(R.string.tips_save_fail));
                    event.setStatus(3);
                }
                EventBus.getDefault().post(event);
            }
        });
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        XLLog.d(TAG, "writerAfterSavedListener CurrentPath = " + intent.getStringExtra("CurrentPath"));
        WPSManager.OpenFileRecord record = WPSManager.getInstance(context).getCurrentFileRecord();
        if (record != null) {
            String localPath = intent.getStringExtra("CurrentPath");
            File localFile = record.getLocalFile();
            // Only a non-empty local path equal to the extra marks the record; a missing extra
            // never matches, and a mismatch leaves the record unchanged.
            if (localFile != null && !TextUtils.isEmpty(localFile.getPath()) && localFile.getPath().equals(localPath)) {
                record.setSaved(true);

            }

        }
    }
}
