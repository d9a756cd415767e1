/*
 * Cancels the library download when the user taps its DownloadManager notification. Among the
 * clicked ids it looks for the one saved in preferences, removes that download with deleteDownload
 * and shows a toast.
 */
package com.cyvolio.yueyangvod.vodplayer.libscomponent;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;

@SuppressLint("InlinedApi")
public class VodPlayerNotificationClickReceiver extends BroadcastReceiver 
{
	private static final String TAG = VodPlayerNotificationClickReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
		XLLogVod.d(TAG, "VodPlayerNotificationClickReceiver, ids : " + ids);
		
		long libsDownloadId = VodPlayerDownloadManager.getSavedDownloadedId(context);
		XLLogVod.d(TAG, "libsDownloadId : " + libsDownloadId);
		
		// The extra may be absent; only one id is ever saved, so the loop stops at the first
		// match.
		if(ids != null) {
			for (long id : ids) {
				if (id == libsDownloadId) {
					// 点击通知栏取消下载
					XLLogVod.d(TAG, "libs download notification clicked");
					VodPlayerDownloadManager.deleteDownload(id, context);
					Toast.makeText(context, R.string.vod_lib_download_delete,	Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}
}
