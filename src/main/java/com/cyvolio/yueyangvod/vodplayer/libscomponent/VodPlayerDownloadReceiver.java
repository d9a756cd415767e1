/*
 * Handles DownloadManager completion broadcasts for the library zip and ignores any id other than
 * the saved one, then reads the status through queryDownloadStatus. On success it clears the saved
 * id, resolves the file path and hands that path to VodPlayerInstallLibService. On failure it
 * shows a toast and removes the download through deleteDownload.
 */
package com.cyvolio.yueyangvod.vodplayer.libscomponent;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.AndroidConfig;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.File;

public class VodPlayerDownloadReceiver extends BroadcastReceiver 
{
	private static final String TAG = VodPlayerDownloadReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// 0 is the default for a missing extra and also the "none saved" value of
		// getSavedDownloadedId, so the id != 0 test keeps a missing extra from matching an empty
		// preference.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		XLLogVod.v(TAG, "VodPlayerDownloadReceiver onReceive, id : " + id);
	
		long downloadId = VodPlayerDownloadManager.getSavedDownloadedId(context);
		if( (id != 0)
				&& (id == downloadId) )
		{
			// queryDownloadStatus looks up the saved id, which equals id here because of the check
			// above.
			int downloadStatus = VodPlayerDownloadManager.queryDownloadStatus(context);
			XLLogVod.v(TAG, "VodPlayerDownloadReceiver onReceive, status : " + downloadStatus);
			switch (downloadStatus) {
			case DownloadManager.STATUS_PAUSED:
				XLLogVod.d(TAG, "STATUS_PAUSED");
				break;

			case DownloadManager.STATUS_PENDING:
				XLLogVod.d(TAG, "STATUS_PENDING");
				break;

			case DownloadManager.STATUS_RUNNING:
				XLLogVod.d(TAG, "STATUS_RUNNING");
				break;

			case DownloadManager.STATUS_SUCCESSFUL: {
					XLLogVod.d(TAG, "STATUS_SUCCESSFUL");
					
					//-- download finished
					Toast.makeText(context, R.string.vod_lib_download_finish, Toast.LENGTH_SHORT).show();

					if (id != 0) {
						// Resetting the saved id to 0 makes later broadcasts for the same id fail
						// the id == downloadId test.
						VodPlayerDownloadManager.saveDownloadId(context, 0);
					}

					XLLogVod.d(TAG, "libs download finished , id : " + id);
					
					
					String libFullPath = VodPlayerDownloadManager.getDownloadLibAbsolutePath();
					
					// From HONEYCOMB on, the path DownloadManager reports for this id replaces the
					// fixed path.
					if(AndroidConfig.isSDKSupport(Build.VERSION_CODES.HONEYCOMB))
					{						
			            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			            if(dm != null)
			            {						
						    Uri libUri = dm.getUriForDownloadedFile(id);
						    libFullPath = libUri.getPath();                                      					
			            }
					}					
					
					XLLogVod.d(TAG, "zip lib path: " + libFullPath);					
					File libFile = new File(libFullPath);
					if (libFile.exists()) {
						XLLogVod.d(TAG, "lib zip file found");
						
						// The service takes over the copy, check and unzip, so the receiver
						// returns at once.
						VodPlayerInstallLibService.startServiceIntent(context, libFullPath);						
					} else {
						XLLogVod.e(TAG, "lib zip not found");
					}
				}
				break;

			case DownloadManager.STATUS_FAILED: {
					XLLogVod.d(TAG, "STATUS_FAILED");
					Toast.makeText(context, R.string.vod_lib_download_error, Toast.LENGTH_SHORT).show();
					if (id != 0) {
						// Clears the saved id and removes the entry and its file from
						// DownloadManager.
						VodPlayerDownloadManager.deleteDownload(id, context);
					}
				}
				break;

			default: {
					XLLogVod.e(TAG, "DownloadStatus not handle");
				}
				break;
			}
		}
	}
}
