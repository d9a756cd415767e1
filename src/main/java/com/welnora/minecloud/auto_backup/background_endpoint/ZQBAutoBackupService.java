/*
 * Hosts auto backup in a background service: onCreate creates the upload pool and the binder and
 * registers on EventBus, so each BackupStatusEvent posted on the default bus reaches onEvent and
 * is forwarded to the binder's notifyStatusChanged. onDestroy undoes these steps and then kills
 * its own process.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.welnora.minecloud.auto_backup.UploadRequestQueue;
import com.welnora.minecloud.auto_backup.aidl.BackupStatusEvent;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

public class ZQBAutoBackupService extends Service {

	private static final String TAG = "AUTO_BACKUP_Service";

	private AutoBackupServiceStubImpl binder;

	public static void startService(final Context context) {
		final Intent intent = new Intent(context, ZQBAutoBackupService.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
			return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UploadRequestQueue.createPool();
		binder = new AutoBackupServiceStubImpl(this);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroy() {
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		if (binder != null) {
			binder.releaseManager();
		}

		UploadRequestQueue.shutdownPool();
		
		super.onDestroy();
		
		XLLog.f(TAG, "onDestroy，杀掉备份进程");
		// Killing the process after super.onDestroy ends every thread still running in it.
		Process.killProcess(Process.myPid());
	}

	public void onEvent(BackupStatusEvent ev) {
		XLLog.e(TAG, "onEvent(BackupStatusChangedEvent ev)" + ev.toString());
		// binder is set in onCreate before registration, so it is non-null here.
		binder.notifyStatusChanged(ev);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

}
