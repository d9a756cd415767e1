/*
 * Shows download progress for the optional update path in one system notification and turns it
 * into an install or failure notification at the end. init stores the context and
 * NotificationManager and must run before showNotification. showNotification builds or reuses the
 * notification, clears older install and failure entries, shows 0% and adds its listener to
 * UpdateManager. Each value then goes through updateProgress: 0..10000 updates the bar, above
 * 10000 posts the install notification whose tap reaches UpdateNotificationReceiver, and below 0
 * posts the failure notification whose tap opens the given activity; both end cases remove the
 * listener.
 */
package com.welnora.minecloud.manager.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.XLLog;

public class UpdateNotification {

    /**
     * Three separate ids, so the progress, install and failure notifications can be cancelled
     * independently.
     */
    public static final int NOTIFICATION_ID_PROGRESS = 23156;
    public static final int NOTIFICATION_ID_INSTALL = 23157;
    public static final int NOTIFICATION_ID_FAILED = 23158;
    private static final String TAG = UpdateNotification.class.getSimpleName();
    /**
     * Built once in showNotification and reused; updateProgress does nothing while it is null.
     */
    private Notification notification;
    /**
     * Opens the activity class passed to showNotification and serves as the tap action after a
     * failure.
     */
    private PendingIntent retryIntent;

    private String apkPath;
    NotificationManager notificationManager;
    private Context context;

    private UpdateNotification() {}

    private static class InstanceHolder {
        private static final UpdateNotification INSTANCE = new UpdateNotification();
    }

    public static UpdateNotification getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Held in a field so the same instance can be both added to and removed from UpdateManager.
     */
    private UpdateManager.ProgressListener progressListener = new UpdateManager.ProgressListener() {
        @Override
        public void onProgress(int progress) {
            updateProgress(progress);
        }
    };

    private void updateProgress(int progress) {
        if (notification == null) {
            return;
        }
        XLLog.d(TAG, "onUpdateProgress progress = " + progress);
        // UpdateManager sends 10001 after a verified download.
        if (progress > 10000) { // 通知栏点击触发安装程序
            UpdateManager.getInstance().removeProgressListener(progressListener);

            // The progress entry is removed and the same object is posted again under the install
            // id.
            notificationManager.cancel(NOTIFICATION_ID_PROGRESS);
            notification.contentView.setTextViewText(R.id.tv_downloading, context.getString(R.string.un_new_version_install));

            Intent intent = new Intent(context, UpdateNotificationReceiver.class);
            intent.putExtra("filePath", apkPath);
            notification.contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationManager.notify(NOTIFICATION_ID_INSTALL, notification);
        } else if (progress < 0) {
            UpdateManager.getInstance().removeProgressListener(progressListener);

            notificationManager.cancel(NOTIFICATION_ID_PROGRESS);
            notification.contentView.setTextViewText(R.id.tv_downloading, context.getString(R.string.un_new_version_downloaded_fail));
            notification.contentIntent = retryIntent;
            notificationManager.notify(NOTIFICATION_ID_FAILED, notification);
        } else {
            // The percent is progress / 100 in integer division, e.g. 4567 shows 45; %% prints a
            // literal percent sign.
            String text = String.format(context.getString(R.string.un_downloaded)+"%d%%", progress / 100);
            notification.contentView.setTextViewText(R.id.tv_downloading, text);
            // The maximum of 10000 matches the scale UpdateManager sends.
            notification.contentView.setProgressBar(R.id.pb_downloading, 10000, progress, false);
            notificationManager.notify(NOTIFICATION_ID_PROGRESS, notification);
        }
    }

    public void init(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(Context context, Class activityClass, final String apkPath) {
        this.apkPath = apkPath;
        // FLAG_UPDATE_CURRENT keeps one pending intent and updates its extras.
        retryIntent = PendingIntent.getActivity(context, 0, new Intent(context, activityClass), PendingIntent.FLAG_UPDATE_CURRENT);
        if (notification == null) {
            notification = new Notification(R.drawable.logo, context.getString(R.string.app_name), System.currentTimeMillis());
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        }
        // FLAG_NO_CLEAR stops the progress notification from being cleared by the user; this
        // assignment replaces any other flags.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.tickerText = context.getString(R.string.hardware_upgrade_has_upgrade);
        notification.contentView.setTextViewText(R.id.tv_app, notification.tickerText);

        // Clears entries left from an earlier run before showing new progress.
        notificationManager.cancel(NOTIFICATION_ID_INSTALL);
        notificationManager.cancel(NOTIFICATION_ID_FAILED);

        // Shows 0% before the listener is added, so the notification appears without waiting for
        // data.
        updateProgress(0);
        UpdateManager.getInstance().addProgressListener(progressListener);
    }
}
