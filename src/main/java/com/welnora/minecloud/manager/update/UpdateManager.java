/*
 * Downloads, checks and installs newer APK builds along two paths that share this singleton's
 * state. The optional path starts at startUpdate: download_url_type 2 opens the URL in another
 * app, and any other type goes to showUpdateDialog, which on confirm looks for an already valid
 * file on a pool thread and otherwise downloads into downloadDir with OkGo. It reports progress to
 * listeners on a 0..10000 scale, plus 10001 for done and -1 for failure. The forced path starts at
 * handleUpdateMessage, which parses a pipe-separated push payload and shows a dialog leading to
 * downloadApk, with progress shown in the activity's loading view. Both paths download to a .tmp
 * name, rename it to the file name taken from the URL and accept it through isValidApk before
 * installing. init must run first to move downloadDir under the app data root and turn on
 * notification progress.
 */
package com.welnora.minecloud.manager.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.net.account.RecommendUpdateResponse;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.ForceUpdateDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateManager {

    private static final String TAG = UpdateManager.class.getSimpleName();
    /**
     * Public Downloads folder by default; init replaces it with an app data cache directory, and
     * every path below reads this field when it runs.
     */
    private static String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    public boolean updateAvailable;
    /**
     * True while an optional-path download runs; while it is set showUpdateDialog only shows a
     * toast, so that dialog cannot start a second download.
     */
    public boolean downloading;
    /**
     * Absolute path of the last verified download, set after the installer has been launched.
     */
    public String downloadedApkPath;
    /**
     * True while the forced path is downloading, and handleUpdateMessage ignores new payloads
     * while it is set; promptInstall and the forced download's onError clear it.
     */
    private boolean updateRunning;
    /**
     * Set by init; when true, download progress goes to UpdateNotification, otherwise a single
     * install notification is posted after a successful download.
     */
    private boolean useNotification;
    /**
     * Listeners fed by notifyProgress; addProgressListener skips duplicates.
     */
    private List<ProgressListener> progressListeners = new ArrayList<>();

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final UpdateManager INSTANCE = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 下载新版本的APK
     */
    private void downloadApk(final BaseActivity activity, final String url, final String md5) {
        // Shows the activity's loading view first; downloadProgress feeds numbers to it and
        // dismissLoading later closes it.
        activity.showLoadingWithOptions(activity.getString(R.string.um_download_new_version), true, false, null);

        // The file name is everything after the last slash, e.g. a URL ending in /app-2.1.apk
        // gives app-2.1.apk; a URL with no slash keeps the whole string, since lastIndexOf returns
        // -1.
        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        final File apk = new File(downloadDir, fileName);
        // A file already present that passes isValidApk is installed without downloading; the
        // 2-minute window applies only when md5 is not a 32-character string.
        if (isValidApk(apk, 2, md5)) {
            promptInstall(apk, activity);
        } else {
            // Writing under a .tmp name keeps a partial download from sitting under the final name
            // checked above.
            final String tmpFile = fileName + ".tmp";
            updateRunning = true;
            // OkGo calls the FileCallback methods below; onSuccess forwards to handleDownloaded.
            OkGo.get(url).execute(new FileCallback(downloadDir, tmpFile) {
                public void handleDownloaded(File downloadedFile, Call call, Response response) {
                    File newFile = new File(downloadDir, fileName);
                    // The old file is deleted first so renameTo can take its name.
                    newFile.delete();
                    downloadedFile.renameTo(newFile);
                    // A file that fails the check goes through the same onError path as a network
                    // failure, so the retry dialog appears.
                    if (isValidApk(newFile, 10, md5)) {
                        promptInstall(newFile, activity);
                    } else {
                        onError(call, response, null);
                    }
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                    // Forwards raw byte counts to the activity's loading view.
                    activity.updateProgress(currentSize, totalSize);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    activity.dismissLoading();
                    UpdateManager.this.updateRunning = false;
                    // The failure dialog offers only retry, which calls downloadApk again with the
                    // same arguments and so starts over from the existing-file check.
                    ForceUpdateDialog.showForceUpdate(activity,
                            activity.getString(R.string.um_upgrade_fail_title),
                            activity.getString(R.string.um_upgrade_fail_tip),
                            activity.getString(R.string.retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    downloadApk(activity, url, md5);
                                }
                            });
                }

                @Override
                public void onSuccess(File file, Call call, Response response) {
                    handleDownloaded(file, call, response);
                }
            });
        }
    }

    /**
     * 弹出提示安装对话框,并跳转到安装程序
     */
    private void promptInstall(final File fileName, final BaseActivity activity) {
        // Clears the loading view and updateRunning so later push payloads are handled again.
        activity.dismissLoading();
        updateRunning = false;

        // The dialog stays up with an install button so the installer can be opened again; the
        // call below opens it straight away.
        ForceUpdateDialog.showForceUpdate(activity,
                activity.getString(R.string.um_apk_upgrade_title),
                activity.getString(R.string.um_apk_upgrade_content),
                activity.getString(R.string.install),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(activity, fileName, true);
                    }
                });
        installApk(activity, fileName, true);
    }

    /**
     * 判断某个文件是否是指定分钟之内下载的新文件
     *
     * @param inThisRange 时间范围(分钟)
     */
    private boolean isRecentFile(File file, int inThisRange) {
        // Returns true only for an existing file whose modification time lies in the past and less
        // than inThisRange minutes ago, e.g. 10 gives a window of 600000 ms.
        if (file == null || !file.exists()) return false;
        long now = System.currentTimeMillis();
        long time = now - file.lastModified();
        if (time > 0 && time < inThisRange * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Accepts a file by checksum when md5 is a 32-character hex digest, comparing
     * case-insensitively, and a mismatch returns false at once. If md5 is missing or another
     * length, or hashing throws, it falls back to a size and age test.
     */
    private boolean isValidApk(File file, int inThisRange, String md5) {
        if (file == null || !file.exists()) return false;
        if (md5 != null && md5.length() == 32) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                String fileMd5;
                try {
                    fileMd5 = Md5Utils.md5HexOfStream(inputStream);
                } finally {
                    // The stream is closed in finally so a hashing failure does not leave the file
                    // open.
                    inputStream.close();
                }
                if (md5.equalsIgnoreCase(fileMd5)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long now = System.currentTimeMillis();
        long time = now - file.lastModified();
        // Fallback test: the size must exceed 2 * 1024 * 1024 = 2097152 bytes and the age must lie
        // between 0 and inThisRange minutes, both ends excluded.
        if (file.length() > 2 * 1024 * 1024 && time > 0 && time < inThisRange * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * 通知进度
     */
    public void notifyProgress(int progress) {
        // Iterates over a copy, so a listener may remove itself inside onProgress, as
        // UpdateNotification does on done or failure.
        for (ProgressListener progressListener : new ArrayList<>(progressListeners)) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Values are 0..10000 while downloading, 10001 after a verified file, and -1 after a download
     * or check failure.
     */
    public interface ProgressListener {
        public void onProgress(int progress);
    }

    /**
     * Opens the system package installer on a file URI; if starting it throws, the error is caught
     * and reported with a toast.
     */
    public void installApk(Activity activity, File apkFile, boolean isClose) {
        try {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil2.show(R.string.nm_invoke_apk_fail);
        }
    }

    /**
     * Entry to the optional path: shows a dialog with the update log, and on confirm does the file
     * work on a ThreadPoolManager thread so hashing and disk access stay off the main thread.
     */
    public void showUpdateDialog(final Activity activity, final String updateLog, final String downloadUrl, final String md5) {
        // While a download started here is running, only a toast is shown.
        if (downloading) {
            ToastUtil2.show(R.string.app_update_downloading_apk);
        } else {
            final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setTitleText(activity.getString(R.string.hardware_upgrade_has_upgrade));
            dialog.setContentText(updateLog);
            dialog.setContentGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dialog.setLeftButtonText(activity.getString(R.string.later));
            dialog.setRightButtonText(activity.getString(R.string.upgrade));
            dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.dismiss();
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Same naming rule as downloadApk: the part after the last slash.
                            final String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                            final File apk = new File(downloadDir, fileName);
                            // A matching file, or when no checksum applies one written in the last
                            // 10 minutes, is installed directly without downloading.
                            if (isValidApk(apk, 10, md5)) {
                                // 直接安装
                                installApk(activity, apk, false);
                            } else {
                                ToastUtil2.show(R.string.app_update_downloading_apk);
                                // With notifications on, UpdateNotification adds itself as a
                                // progress listener before the download starts, so it sees the
                                // first update.
                                if (useNotification) {
                                    // 用通知显示下载进度
                                    UpdateNotification.getInstance().showNotification(activity, activity.getClass(), apk.getPath());
                                }
                                // 下载新版本的APK
                                final String tmpFile = fileName + ".tmp";
                                // Set before the request starts and cleared in onAfter through
                                // onDownloadFinished, after both success and error.
                                downloading = true;
                                OkGo.get(downloadUrl).tag(this).execute(new FileCallback(downloadDir, tmpFile) {
                                    // Called from onAfter; it runs the base onAfter and then
                                    // clears downloading.
                                    public void onDownloadFinished(File file, Exception exception) {
                                        super.onAfter(file, exception);
                                        downloading = false;
                                    }

                                    public void onDownloadSuccess(final File downloadedFile, Call call, Response response) {
                                        XLLog.d(TAG, "onSuccess in Thread:" + Thread.currentThread().getName());
                                        // 切换到线程池中处理下载的文件
                                        ThreadPoolManager.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                File newFile = new File(downloadDir, fileName);
                                                newFile.delete();
                                                downloadedFile.renameTo(newFile);
                                                // The 60-minute window here applies only when md5
                                                // gives no answer.
                                                if (isValidApk(newFile, 60, md5)) {
                                                    XLLog.d(TAG, "Download File MD5 Verify Success");
                                                    // 10001 lies above the 0..10000 progress range and
                                                    // is the done signal that makes UpdateNotification
                                                    // switch to its install notification.
                                                    notifyProgress(10001);
                                                    installApk(activity, newFile, false);
                                                    downloadedApkPath = newFile.getAbsolutePath();
                                                    // Without UpdateNotification, one install
                                                    // notification is posted on the main thread; tapping
                                                    // it sends a broadcast with the file path to
                                                    // UpdateNotificationReceiver.
                                                    if (!useNotification) {
                                                        final String apkPath = newFile.getAbsolutePath();
                                                        AppApplication.getMainHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Context context = AppApplication.getInstance();
                                                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                                if (notificationManager != null) {
                                                                    Intent intent = new Intent(context, UpdateNotificationReceiver.class);
                                                                    intent.putExtra("filePath", apkPath);
                                                                    // FLAG_CANCEL_CURRENT replaces any earlier pending
                                                                    // intent with request code 0, so the extra carries
                                                                    // this path.
                                                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                    Notification.Builder builder = new Notification.Builder(context);
                                                                    builder.setSmallIcon(R.drawable.logo);
                                                                    builder.setWhen(System.currentTimeMillis());
                                                                    builder.setContentTitle(context.getString(R.string.app_name));
                                                                    builder.setContentText(context.getString(R.string.app_name) + context.getString(R.string.um_downloaded_click_install));
                                                                    builder.setContentIntent(pendingIntent);
                                                                    // Uses the same install id as UpdateNotification, so
                                                                    // an install notification from either source
                                                                    // replaces the other.
                                                                    notificationManager.notify(UpdateNotification.NOTIFICATION_ID_INSTALL, builder.getNotification());
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    XLLog.d(TAG, "Download File MD5 Verify Error");
                                                    // -1 tells listeners the file failed its check, the
                                                    // same value used for network errors.
                                                    notifyProgress(-1);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                        super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                                        XLLog.d(TAG, "downloadProgress currentSize = " + currentSize + " totalSize = " + totalSize + " progress = " + progress + " networkSpeed = " + networkSpeed);
                                        // OkGo reports progress as a 0..1 fraction; multiplying by
                                        // 10000 keeps two decimals of percent, e.g. 0.4567 becomes
                                        // 4567, which UpdateNotification shows as 45%.
                                        notifyProgress((int) (progress * 10000));
                                    }

                                    @Override
                                    public void onAfter(File file, Exception exception) {
                                        onDownloadFinished(file, exception);
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        super.onError(call, response, e);
                                        XLLog.d(TAG, "onError Exception = " + e);
                                        // Failure signal for listeners, sent before the retry
                                        // dialog.
                                        notifyProgress(-1);
                                        try {
                                            // The retry dialog goes on whichever activity is on
                                            // top now, not the one passed in.
                                            final Activity topActivity = ActivityHolder.getInstance().getTopActivity();
                                            final ConfirmDialog2 retryUpdateDialog = new ConfirmDialog2(topActivity);
                                            retryUpdateDialog.setTitleText(topActivity.getString(R.string.um_upgrade_fail_title));
                                            retryUpdateDialog.setContentText(topActivity.getString(R.string.um_download_fail_tip));
                                            retryUpdateDialog.setLeftButtonText(topActivity.getString(R.string.cancel));
                                            retryUpdateDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    retryUpdateDialog.dismiss();
                                                }
                                            });
                                            retryUpdateDialog.setRightButtonText(topActivity.getString(R.string.retry));
                                            retryUpdateDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    retryUpdateDialog.dismiss();
                                                    // Retry reopens the confirmation dialog on that top
                                                    // activity, which then repeats the file check and
                                                    // the download.
                                                    showUpdateDialog(topActivity, updateLog, downloadUrl, md5);
                                                }
                                            });
                                            // Not cancelable, so the dialog closes only through
                                            // cancel or retry.
                                            retryUpdateDialog.setCancelable(false);
                                            retryUpdateDialog.setCanceledOnTouchOutside(false);
                                            retryUpdateDialog.show();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(File file, Call call, Response response) {
                                        onDownloadSuccess(file, call, response);
                                    }
                                });
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    public void init(Context context) {
        downloadDir = AppApplication.getAppDataRoot() + "/cache/apk";
        // mkdirs creates missing parent folders; its false result when the directory already
        // exists is ignored.
        new File(downloadDir).mkdirs();
        useNotification = true;
    }

    public void startUpdate(BaseActivity activity, RecommendUpdateResponse.UpdateInfo data) {
        if (activity == null || data == null) {
            return;
        }

        // With type 2 the URL is handed to whatever app handles ACTION_VIEW, and nothing happens
        // if it is empty; every other type downloads in the app.
        if (data.download_url_type == 2) {
            final String url = data.download_url;
            if (!TextUtils.isEmpty(data.download_url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            showUpdateDialog(activity, data.update_log, data.download_url, data.md5code);
        }
    }

    public void addProgressListener(ProgressListener progressListener) {
        // Duplicates are skipped so a listener is not told twice.
        if (!progressListeners.contains(progressListener)) {
            progressListeners.add(progressListener);
        }
    }

    /**
     * Handles a push payload of the form title|content|url|md5 and starts the forced path.
     */
    public void handleUpdateMessage(String extra) {
        if (updateRunning) {
            return; // 正在更新,忽略后续信息
        }
        try {
            // split takes a regex, so the pipe is escaped; e.g. "T|C|u|m" gives four fields, and
            // fewer than four makes the index read throw, which the catch below only logs.
            String[] parts = extra.split("\\|");
            final String nHTitle = parts[0];
            final String nHContent = parts[1];
            final String url = parts[2];
            final String md5 = parts[3];
            // The cast expects the top activity to be a BaseActivity; if it is not, the
            // ClassCastException is caught and logged.
            final BaseActivity activity = (BaseActivity) ActivityHolder.getInstance().getTopActivity();
            ForceUpdateDialog.showForceUpdate(activity,
                    nHTitle,
                    nHContent,
                    activity.getString(R.string.upgrade),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadApk(activity, url, md5);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UpdateNotification calls this once it sees a done or failure value.
     */
    public void removeProgressListener(ProgressListener uiListener) {
        progressListeners.remove(uiListener);
    }
}
