/*
 * Base for activities that open a device file in an external office app and write the edited copy
 * back to the device. openInWps records the file, its local copy and the subclass name in
 * WPSManager, then opens the copy either through the bound service or by intent. A saved broadcast
 * whose path matches marks the state saved. The next onResume of the same activity class starts
 * UploadThread. That thread copies the file into the edit cache and posts MSG_UPLOAD, and the
 * handler uploads the copy to the original device folder and clears the state. Subclasses call
 * registerSaveReceivers, unregisterSaveReceivers and bindWpsService themselves.
 */
package com.welnora.minecloud.ui.doc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.norvavio.moffice.service.doc.ae;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fmgr.DevUploadRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtil;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil;
import com.welnora.stat.StatManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileActivity extends BaseActivity implements WPSManager.WpsServiceListener {

    protected static final String ACTION_AFTER_SAVED = "cn.norvavio.moffice.broadcast.AfterSaved";
    protected static final String ACTION_AFTER_CLOSED = "cn.norvavio.moffice.broadcast.AfterClosed";
    private static final int MSG_FIRST = 0x01;
    private static final int MSG_UPLOAD = 0x02;
    private String localCopyPath;
    protected cn.norvavio.moffice.service.b_2 wpsService;
    protected ae wpsDocService;
    public static boolean sDebugFlag = false;


    /**
     * A Handler built with no Looper uses the Looper of the thread that creates it, here the UI
     * thread, so the upload starts on the UI thread and not on UploadThread. The state and class
     * name are checked again because the editing file may have changed after the message was
     * posted.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD:
                    WPSManager.WpsFileState fileState = WPSManager.getInstance(activity).getEditingFile();
                    if (fileState != null && fileState.isSaved()) {
                        if (activity.getClass().getSimpleName().equals(fileState.getActivityName())) {
                            DiskFile diskFile = fileState.getDiskFile();
                            File file = new File(localCopyPath);
                            // The upload sends the cache copy, not the file the editor saved, to
                            // the device file's own path.
                            uploadSavedFile(activity, file, diskFile.getPath());
                        }
                    }
                    break;
            }
        }
    };

    private void printAppVersion() {
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the file copy off the UI thread. When the copy fails, the saved state is not cleared,
     * so the next onResume tries again.
     */
    private class UploadThread extends Thread {
        @Override
        public void run() {
            super.run();
            WPSManager.WpsFileState fileState = WPSManager.getInstance(activity).getEditingFile();
            if (fileState != null && fileState.isSaved()) {
                if (activity.getClass().getSimpleName().equals(fileState.getActivityName())) {
                    DiskFile diskFile = fileState.getDiskFile();
                    File file = fileState.getLocalFile();
                    // For example, a device file /disk/docs/a.docx is copied to
                    // EDIT_CACHE_DIR/a.docx, so two device files with the same name share one
                    // cache path.
                    localCopyPath = DocPaths.EDIT_CACHE_DIR + File.separator + diskFile.getName();
                    boolean copyResult = FileUtil.copyFile(file.getPath(), localCopyPath);
                    if (copyResult) {
                        XLLog.d(TAG, "复制成功，开始上传文件");
                        messageHandler.sendEmptyMessage(MSG_UPLOAD);
                    } else {
                        ToastUtil.show(getString(R.string.tips_save_fail));
                        dismissLoadingDialog();
                    }
                }
            }
        }
    }

    /**
     * 根据本地文件类型，打开文件
     *
     * @param path
     */

    private void openDocumentByType(String path) {
        // Returns without opening anything while the service is not connected. FileTypeUtil codes
        // other than the three checked here go to openDocument.
        if (wpsService == null) return;
        int type = FileTypeUtil.getFileType(path);
        if (type == 4) {
            WPSManager.getInstance(this.getApplicationContext()).openExcel(path);
        } else if (type == 3) {
            WPSManager.getInstance(this.getApplicationContext()).openPpt(path);
        } else if (type == 2) {
            WPSManager.getInstance(this.getApplicationContext()).openPdf(path);
        } else {
            WPSManager.getInstance(this.getApplicationContext()).openDocument(path);
        }
    }

    /**
     * 后台上传编辑过的文件
     *  @param context
     * @param file
     * @param devicePath
     */
    protected void uploadSavedFile(final Context context, File file, String devicePath) {
        // The target folder is the parent of the device path, so /disk/docs/a.docx uploads into
        // /disk/docs. Whatever the result, the dialog is dismissed and the editing state is
        // cleared, so a failed upload is not retried. The stat event is sent only on success.
        DevUploadRequest.upload(file, new File(devicePath).getParent(), "0", FileUtil.getFileMd5(file), new DevUploadRequest.UploadCallback() {
            @Override
            public void onResult(int rtn, String msg) {
                XLLog.d(TAG, "DevUploadRequest.upload " + rtn + " " + msg);
                if (rtn == 0) {
                    ToastUtil.show(context.getString(R.string.tips_save_success));
                    StatManager.reportEvent("report/document/edit/success");
                } else {
                    ToastUtil.show(context.getString(R.string.tips_save_fail));
                }
                dismissLoadingDialog();
                WPSManager.getInstance(activity).clearEditingFile();
            }
        });
    }

    // 添加上传任务
    protected void addUploadTask(DiskFile file, String localDir) {
        // Queues the upload with UploadManager instead of sending it directly. The remote folder
        // is the parent of the device file's path, and the list holds exactly one task.
        String remoteDir = new File(file.getPath()).getParent();
        XLLog.d(TAG, "mRemoteDir = " + remoteDir);
        List<UploadTaskInfo> taskInfos = new ArrayList<>();
        XLLog.d(TAG, "DeviceManager.getInstance().getDeviceId() = " + DeviceManager.getInstance().getDeviceId());
        XLLog.d(TAG, "mDiskFile.getPath() = " + file.getPath());
        XLLog.d(TAG, "mRemoteDir = " + remoteDir);
        // 创建任务
        UploadTaskInfo taskInfo = UploadTaskInfo
                .createUploadTask(DeviceManager.getInstance().getDeviceId(), localDir,
                        remoteDir);
        taskInfos.add(taskInfo);

        XLLog.d(TAG, "taskInfo = " + taskInfo);
        UploadManager.getInstance().addTasks(taskInfos);
    }


    /**
     * 后台使用WPS打开本地文件
     *
     * @param devicePath
     * @param file
     */
    protected void openInWps(File devicePath, DiskFile file) {
        XLLog.d(TAG, devicePath.getPath());
        // The editing state is stored before opening so the saved broadcast and onResume can match
        // it later. The subclass's simple name ties the later upload to this activity class. On
        // the service route, nothing opens while the service is not connected, but the state is
        // still set.
        WPSManager.getInstance(this.getApplicationContext()).setEditingFile(devicePath, file, getClass().getSimpleName());
        if (WPSManager.getInstance(this).proVersion) {
            openDocumentByType(devicePath.getPath());
        } else {
            WPSManager.getInstance(this.getApplicationContext()).openByIntent(this, devicePath.getPath());
        }

    }

    protected IntentFilter afterSavedFilter = new IntentFilter(ACTION_AFTER_SAVED);
    /**
     * Marks the file saved only when the broadcast's CurrentPath equals the local file's path
     * string exactly. A null extra or the same file under a different path form leaves it unsaved.
     */
    private BroadcastReceiver afterSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLLog.d(TAG, "writerAfterSavedListerner CurrentPath = " + intent.getStringExtra("CurrentPath"));
            WPSManager.WpsFileState fileState = WPSManager.getInstance(context).getEditingFile();
            if (fileState != null) {
                String path = intent.getStringExtra("CurrentPath");
                File localPath = fileState.getLocalFile();
                if (localPath != null && !TextUtils.isEmpty(localPath.getPath())) {
                    if (localPath.getPath().equals(path)) {
                        fileState.setSaved(true);
                    }
                }
            }
        }
    };

    protected IntentFilter afterClosedFilter = new IntentFilter(ACTION_AFTER_CLOSED);
    /**
     * Closing the editor is only logged; the upload waits for onResume instead.
     */
    private BroadcastReceiver afterClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLLog.d(TAG, "writerAfterClosedListerner CurrentPath = " + intent.getStringExtra("CurrentPath"));

        }
    };

    /**
     * Both registrations share one try, so if the first one throws, the second is skipped.
     */
    protected void registerSaveReceivers() {
        try {
            registerReceiver(afterClosedReceiver, afterClosedFilter);
            registerReceiver(afterSavedReceiver, afterSavedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void unregisterSaveReceivers() {
        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch keeps
            // that from crashing, but it also skips the second unregister when the first one
            // fails.
            unregisterReceiver(afterClosedReceiver);
            unregisterReceiver(afterSavedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean wpsBound;

    protected ServiceConnection wpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            wpsService = cn.norvavio.moffice.service.b_2.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            wpsService = null;
        }
    };

    /**
     * The explicit package makes this a targeted bind, and BIND_AUTO_CREATE starts the service if
     * needed. wpsBound is set whatever bindService returns, and wpsService is filled in later,
     * only when onServiceConnected runs.
     */
    protected boolean bindWpsService() {
        Intent intent = new Intent("cn.norvavio.moffice.service.ProOfficeService");
        intent.setPackage("com.kingsoft.moffice_pro");
        intent.putExtra("DisplayView", true);
        boolean b = bindService(intent, wpsConnection, Context.BIND_AUTO_CREATE);
        wpsBound = true;
        XLLog.d(TAG, "wps service 首先一次绑定成功");
        return b;
    }

    /**
     * Which package is checked depends on proVersion; NameNotFoundException leaves packageinfo
     * null and the result false.
     */
    protected boolean isWpsInstalled() {
        boolean flag = false;
        String packageName = WPSManager.getInstance(getApplicationContext()).proVersion ? "com.kingsoft.moffice_pro" : "cn.norvavio.moffice_eng";
        PackageInfo packageinfo = null;
        try {
            packageinfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo != null)
            flag = true;
        return flag;
    }

    @Override
    public cn.norvavio.moffice.service.b_2 getWpsService() {
        return wpsService;
    }



    /**
     * True only when a network is available and it is not Wi-Fi.
     */
    public boolean isConnectedOnMobile() {
        return NetworkUtil.isNetworkAvailable(this) && !NetworkUtil.isWifi(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity must be set here because the handler, UploadThread and the upload callback all
        // read it.
        activity = this;
        WPSManager.getInstance(this.getApplicationContext()).setServiceListener(this);
        if (sDebugFlag) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinds whenever bindWpsService was called, whether or not the service is
            // connected.
            if (wpsBound && wpsConnection != null) {
                // The flag is cleared before unbinding, so a second pass cannot unbind again.
                wpsBound = false;
                unbindService(wpsConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume is where an edit gets written back, typically on return from the editor.
        // Without a network the edit is dropped: the state is cleared and a toast is shown instead
        // of uploading.
        WPSManager.WpsFileState fileState = WPSManager.getInstance(this).getEditingFile();
        if (fileState != null && fileState.isSaved()) {
            if (getClass().getSimpleName().equals(fileState.getActivityName())) {
                if (NetworkUtil.isNetworkAvailable(this)) {
                    showLoadingDialog(getString(R.string.tips_update_cloud_file), true);
                    new UploadThread().start();
                } else {
                    ToastUtil.show(getString(R.string.tips_save_fail_when_no_net));
                    WPSManager.getInstance(this).clearEditingFile();
                }
            }
        }
    }

}
