/*
 * Opens a local copy of a device file in an external office app and uploads it back to the device
 * once a save is reported. openDocument records the file in the WPSManager singleton under this
 * activity's simple class name, then opens it through the bound service or directly in the app.
 * The AfterSaved broadcast marks that record saved when the saved path matches. On each resume, a
 * saved record tagged with this class starts an upload: UploadThread copies the file into the
 * upload cache on a pool thread and posts MSG_UPLOAD to the handler, and uploadSavedFile sends the
 * copy and clears the record. Receivers live from onCreate to onDestroy, which also unbinds the
 * service.
 */
package com.welnora.minecloud.ui.storage.doc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.norvavio.moffice.service.OfficeService;
import cn.norvavio.moffice.service.common.AppService;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fmgr.DevUploadRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.util.FileTypes;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of WPS activities; after a file is edited and saved in WPS it is uploaded back to the device.
 */
public abstract class WPSBaseActivity
        extends BaseActivity implements WPSManager.ServiceProvider{
    private static final int MSG_SAVE_START = 1;
    /**
     * Start upload after the file was copied to the upload cache directory
     */
    private static final int MSG_UPLOAD = 2;
    /** Broadcast Action WPS Saved */
    protected static final String ACTION_AFTER_SAVED = "cn.norvavio.moffice.broadcast.AfterSaved";
    /** Broadcast Action WPS Closed */
    protected static final String ACTION_AFTER_CLOSED = "cn.norvavio.moffice.broadcast.AfterClosed";

    public static boolean debugFlag = false;
    /** The local file path to upload */
    private String localCopyPath;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * activity, and MSG_UPLOAD is handled on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD:
                    //读取即将上传已经保存好的文件
                    WPSManager.CurrentFileInfo docInfo = WPSManager.getInstance(getApplicationContext()).getCurrentFile();
                    if (docInfo != null) {
                        // The record is checked again when the message runs, so an upload only
                        // goes out if the file is still saved and still tagged with this class.
                        // localCopyPath is the path UploadThread wrote before posting.
                        if (docInfo.isSaved() && activity.getClass().getSimpleName().equals(docInfo.getPath())) {
                            DiskFile diskFile = docInfo.getDiskFile();
                            File srcFile = new File(localCopyPath);
                            uploadSavedFile(activity, srcFile, diskFile.getPath());

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected OfficeService wpsService;
    protected AppService wpsAppService;
    protected IntentFilter afterSavedFilter = new IntentFilter(ACTION_AFTER_SAVED);
    protected IntentFilter afterClosedFilter = new IntentFilter(ACTION_AFTER_CLOSED);
    private boolean wpsBound;
    /**
     * wpsService is set here when binding connects and nulled on disconnect; dispatchFile does
     * nothing while it is null.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            wpsService = OfficeService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wpsService = null;
        }
    };

    private BroadcastReceiver afterSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLLog.d(TAG, "writerAfterSavedListerner CurrentPath = " + intent.getStringExtra("CurrentPath"));
            WPSManager.CurrentFileInfo docInfo = WPSManager.getInstance(context.getApplicationContext()).getCurrentFile();
            if (docInfo != null) {
                String savedFilePath = intent.getStringExtra("CurrentPath");
                File file = docInfo.getFile();
                // Only a save of the exact local path held in the record marks it saved. Saves of
                // other files, and broadcasts without CurrentPath, are ignored.
                if (file != null && !TextUtils.isEmpty(file.getPath()) && file.getPath().equals(savedFilePath)) {
                    docInfo.setSaved(true);
                }
            }
        }
    };
    private BroadcastReceiver afterClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLLog.d(TAG, "writerAfterClosedListerner CurrentPath = " + intent.getStringExtra("CurrentPath"));
        }
    };

    /**
     * The type code from FileTypes picks the opener: codes 4, 3 and 2 each have their own
     * WPSManager method, and any other code goes to openDocument.
     */
    private void dispatchFile(String path) {
        if (wpsService != null) {
            final int type = FileTypes.getFileType(path);
            if (type == 4) {
                WPSManager.getInstance(getApplicationContext()).openPdf(path);
            } else if(type == 3){
                WPSManager.getInstance(getApplicationContext()).openDocObject(path);
            }else if (type == 2) {
                WPSManager.getInstance(getApplicationContext()).openSpreadsheet(path);
            } else {
                WPSManager.getInstance(getApplicationContext()).openDocument(path);
            }
        }
    }

    private void startWpsApp() {
        if (isWpsInstalled()) {
            Intent it = new Intent();
            it.setClassName("com.kingsoft.moffice_pro", "cn.norvavio.moffice.second_dev.StartAppActivity");
            it.setAction("cn.norvavio.moffice.second_dev.StartApp");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Check if it can resolve.
            PackageManager packageManager = getPackageManager();
            // Starting only when the explicit component resolves keeps startActivity from failing
            // when that activity is absent; any other launch error is logged.
            List<ResolveInfo> list = packageManager.queryIntentActivities(it, 0);
            if (list.size() > 0) {
                try {
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    XLLog.error(e.getMessage());
                }
            }
        }
    }

    private void readVersionName() {
        try {
            String pkName = activity.getPackageName();
            String versionName = activity.getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload WPS saved file.
     *
     * @param context context
     * @param srcFile The local file path to upload
     * @param devPath The cloud file path
     */
    protected void uploadSavedFile(final Context context, final File srcFile, final String devPath) {
        File remoteFile = new File(devPath);
        String remoteDir = remoteFile.getParent();
        String contentType = FileUtils.getContentType(srcFile);
        // Uploads into the parent directory of the device path, so the uploaded file carries the
        // local copy's name, which UploadThread took from the device file.
        DevUploadRequest.upload(srcFile, remoteDir, "0", srcFile.length(), new DevUploadRequest.UploadCallback() {
            @Override
            public void onResult(int status, String errorMsg) {
                XLLog.d(TAG, "DevUploadRequest.upload " + status + " " + errorMsg);
                // Status 0 means success. Both outcomes dismiss the loading view and clear the
                // record, so a failed upload is not retried on the next resume.
                if (status == 0) {
                    ToastUtil2.show(context.getString(R.string.tips_save_success));
                    //统计
                    StatManager.reportEvent("report/document/edit/success");
                } else {
                    //操作失败
                    ToastUtil2.show(context.getString(R.string.tips_save_fail));
                }
                dismissLoading();
                //clear saved file info.
                WPSManager.getInstance(getApplicationContext()).clearCurrentFile();
            }
        });
    }

    /**
     * Transfer saved file to device
     *
     * @param diskFile Device file
     * @param tempPath File name to write.
     */
    protected void uploadToDevice(final DiskFile diskFile, final String tempPath) {
        // The single task targets the device file's parent directory on the device DeviceManager
        // currently reports.
        String mRemoteDir = new File(diskFile.getPath()).getParent();
        XLLog.d(TAG, "mRemoteDir = " + mRemoteDir);

        List<UploadTaskInfo> taskList = new ArrayList<UploadTaskInfo>();

        XLLog.d(TAG, "mDiskFile.getPath() = " + diskFile.getPath());
        XLLog.d(TAG, "mRemoteDir = " + mRemoteDir);
        UploadTaskInfo taskInfo = UploadTaskInfo.createUploadTask(
                DeviceManager.getInstance().getDeviceId(), tempPath, mRemoteDir);
        taskList.add(taskInfo);
        XLLog.d(TAG, "taskInfo = " + taskInfo);
        UploadManager.getInstance().addTasks(taskList);
    }

    /**
     * Copies the WPS saved file to the upload cache directory, then starts the upload.
     */
    private class UploadThread extends Thread {
        @Override
        public void run() {
            super.run();
            //读取即将上传已经保存好的文件
            WPSManager.CurrentFileInfo docInfo = WPSManager.getInstance(getApplicationContext()).getCurrentFile();
            if (docInfo != null) {
                if (docInfo.isSaved() && activity.getClass().getSimpleName().equals(docInfo.getPath())) {
                    DiskFile diskFile = docInfo.getDiskFile();
                    File srcFile = docInfo.getFile();
                    //复制要上传的文件到指定目录
                    String TEMP_COPY_FOL = DocCacheHelper.uploadCacheDir;
                    // localCopyPath is shared with the handler and is written before the message
                    // is posted.
                    localCopyPath = TEMP_COPY_FOL + File.separator + diskFile.getName();
                    boolean copyResult = FileUtils.copyFile(srcFile.getPath(), localCopyPath);
                    // On a failed copy the record is not cleared, so the next resume tries again.
                    if (copyResult) {
                        XLLog.d(TAG, "复制成功，开始上传文件");
                        messageHandler.sendEmptyMessage(MSG_UPLOAD);
                    } else {
                        ToastUtil2.show(getString(R.string.tips_save_fail));
                        dismissLoading();
                    }
                }
            }
        }
    }

    /**
     * Open new document
     *
     * @param srcFile  The local file path
     * @param diskFile The cloud file path
     */
    protected void openDocument(File srcFile, DiskFile diskFile) {
        XLLog.d(TAG, srcFile.getPath());
        // The simple class name is stored as the record's tag. Later checks compare getPath()
        // against this name, so only this activity class uploads the file.
        WPSManager.getInstance(getApplicationContext()).setCurrentFile(srcFile, diskFile, getClass().getSimpleName());
        // When the app is available the file goes through the bound service; otherwise WPSManager
        // opens it in the app directly.
        if (WPSManager.getInstance(getApplicationContext()).isAppAvailable()) {
            dispatchFile(srcFile.getPath());
        } else {
            // Open file in Wps.
            WPSManager.getInstance(getApplicationContext()).openFileInWps(this, srcFile.getPath());
        }
    }

    /**
     * A registration error is only printed, and an error on the first call skips the second.
     */
    protected void registerReceivers() {
        try {
            registerReceiver(afterClosedReceiver, afterClosedFilter);
            registerReceiver(afterSavedReceiver, afterSavedFilter);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(afterClosedReceiver);
            unregisterReceiver(afterSavedReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the app first, then binds with BIND_AUTO_CREATE. The bound flag is set before the
     * result is known, and the return value is bindService's.
     */
    protected boolean bindWpsService() {
        startWpsApp();

        Intent intent = new Intent("cn.norvavio.moffice.service.ProOfficeService");
        intent.setPackage("com.kingsoft.moffice_pro");
        intent.putExtra("DisplayView", true);

        wpsBound = true;
        return bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    protected boolean isWpsInstalled() {
        // Checks the default package, or the alternative one when WPSManager reports the app
        // available; a missing package gives false.
        String pkgName = "cn.norvavio.moffice_eng";

        if (WPSManager.getInstance(getApplicationContext()).isAppAvailable()) {
            pkgName = "com.kingsoft.moffice_pro";
        }

        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info != null;
    }

    @Override
    public OfficeService getWpsService() {
        return wpsService;
    }

    public boolean isNetworkUsable() {
        // True only with a connected network that is not Wi-Fi.
        return WirelessUtils.isActiveNetworkConnected(this)
                && !WirelessUtils.isWifiActive(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Registers this activity as the WPSManager singleton's service provider, which hands out
        // wpsService through getWpsService.
        WPSManager.getInstance(getApplicationContext()).setServiceProvider(this);
        registerReceivers();

        if (debugFlag) {
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed before super.onDestroy; an exception from the first unregister
        // call skips the second.
        unregisterReceivers();
        try {
            // Unbinds whenever bindWpsService was called, whether or not the service is
            // connected.
            if (wpsBound && serviceConnection != null) {
                wpsBound = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WPSManager.CurrentFileInfo docInfo = WPSManager.getInstance(getApplicationContext()).getCurrentFile();
        // Each resume, including the return from the office app, checks for a saved record tagged
        // with this class.
        if (docInfo != null && docInfo.isSaved() && getClass().getSimpleName().equals(docInfo.getPath())) {
            if (WirelessUtils.isActiveNetworkConnected(this)) {
                //上传WPS文档
                showLoading(getString(R.string.tips_update_cloud_file), true);
                // The copy runs off the main thread. The loading view stays until the upload
                // callback or a failed copy dismisses it.
                ThreadPoolManager.getInstance().execute(new UploadThread());
            } else {
                ToastUtil2.show(getString(R.string.tips_save_fail_when_no_net));
                // Without a network the edit is dropped: the record is cleared, so this file will
                // not be uploaded later.
                WPSManager.getInstance(getApplicationContext()).clearCurrentFile();
            }
        }
    }
}
