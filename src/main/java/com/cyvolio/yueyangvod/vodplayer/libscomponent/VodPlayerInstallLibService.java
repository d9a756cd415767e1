/*
 * Installs the downloaded player library zip as a started service. startServiceIntent passes in
 * the zip path, and onStartCommand hands the work to a new thread. That thread copies the zip into
 * the cache directory, checks its MD5 against the expected value for the CPU ABI, unzips it next
 * to the copy and copies each extracted file into the app's files directory. Whatever the outcome,
 * it sends a local broadcast with a boolean result, deletes the downloaded and cached zips and
 * stops itself for that startId.
 */
package com.cyvolio.yueyangvod.vodplayer.libscomponent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.UrlConfig;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vodplayer.mediaplayer.MediaPlayerProxy;

import java.io.File;
import java.util.ArrayList;

public class VodPlayerInstallLibService extends Service 
{
	private static final String TAG = VodPlayerInstallLibService.class.getName();	
	
	/**
	 * Action of the local broadcast sent when an install attempt ends; EXTRA_KEY_PLAYERLIB_RESULT
	 * is true only if every extracted file was copied.
	 */
	public static final String ACTION_BROADCAST_INSTALL_LIB = "action_xl_downlaod_playerlib";
	public static final String EXTRA_KEY_PLAYERLIB_RESULT = "extraBoolean_PlayerResult";	
	private static final String EXTRA_KEY_LIBPATH = "extraString_libpath";
	
	private Binder mBinder = null;

	@Override
	public IBinder onBind(Intent intent) {
		XLLogVod.d(TAG, "onBind"); 
		// Returning null means the service can be started but not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		XLLogVod.d(TAG, "onCreate"); 
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		XLLogVod.d(TAG, "onDestroy");		
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		XLLogVod.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		XLLogVod.d(TAG, "onStartCommand");
		
		/* Copy, md5 check and unzip run on a worker thread; the toasts are posted back to the main thread */
		new Thread() {
			@Override
			public void run() {
        String libPath = intent.getStringExtra(EXTRA_KEY_LIBPATH);
        XLLogVod.d(TAG, "zip lib path: " + libPath);      
        
        File libFile = null;
        File localZip = null;
        // Stays false unless the copy loop runs at least once and every copy succeeds, so an empty
        // unzip result counts as a failure.
        boolean installResult = false;
        if(TextUtils.isEmpty(libPath))
        {
        	XLLogVod.e(TAG, "lib not found");
        }
		else
		{
			libFile = new File(libPath);
			if (libFile.exists()) 
			{
				/* 先复制到私有目录, 校验和解压都基于私有副本 */
				localZip = new File(getCacheDir(), libFile.getName());
				VodPlayerDownloadManager.copyFile(libFile, localZip);
				long libLength = localZip.length();
				String md5Hex = VodPlayerDownloadManager.getFileMD5(localZip);
				XLLogVod.d(TAG, "zip lib found");
				XLLogVod.d(TAG, "zip lib length : " + libLength);	
				XLLogVod.d(TAG, "zip lib md5 : " + md5Hex);	
				
				String md5Return = null;
				// Only the x86 ABI has its own expected hash; every other ABI is checked against
				// the armv6vfp value.
				String cpuABI = MediaPlayerProxy.getCpuABI();
				if(cpuABI.equals(MediaPlayerProxy.CPU_ABI_X86)) {
					md5Return = UrlConfig.getVodPlayerLibMD5X86();
				} else  {
					//defaut: armv6vfp
					md5Return = UrlConfig.getVodPlayerLibMD5Armv6vfp();
				}
                				
				// getFileMD5 returns null when hashing fails, and equalsIgnoreCase(null) is false,
				// so such a zip is rejected.
				if(md5Return.equalsIgnoreCase(md5Hex))
				{
					XLLogVod.d(TAG, "md5 ok");

					// a ok lib
					String unZipFileForder = localZip.getParent();
					try {
						// The extracted files go into the cache directory next to the zip copy.
						ArrayList<File> unZipFileList = ZipUtils.upZipFile(localZip, unZipFileForder);
						XLLogVod.d(TAG, "unZipFile finished, so file num : " + unZipFileList.size()); 
						
						String pathInnerStorageForder = VodPlayerDownloadManager.getLibsInnerStorageForder(VodPlayerInstallLibService.this);
						XLLogVod.d(TAG, "libs inner storage file forder : " + pathInnerStorageForder); 
						
						/* 拷贝到私有目录下 */
						XLLogVod.d(TAG, "start copy files : ");
						for (File libToCopy: unZipFileList) {
							File destFile = new File(pathInnerStorageForder, libToCopy.getName());
							installResult = VodPlayerDownloadManager.copyFile(libToCopy, destFile);
							// The first failed copy stops the loop and leaves installResult false;
							// files copied before it stay in place, but no version is saved.
							if(!installResult) {
								XLLogVod.e(TAG, "copy lib to inner storage error : " + libToCopy.getAbsolutePath());
								break;
							}
							XLLogVod.d(TAG,"copy from : " + libToCopy.getAbsolutePath() + "  to : " + destFile.getAbsolutePath());
						}
						
						if(installResult) {
							XLLogVod.d(TAG,"congratulations, libs ready"); 
							// The version is recorded only after all copies succeeded, and
							// getDownloadLibVersion returns it from then on.
							VodPlayerDownloadManager.saveDownloadLibVersion(VodPlayerInstallLibService.this, "2.1.3.16");
							toast(R.string.vod_lib_download_install_ok);
						}
					} catch (Exception e) {
						XLLogVod.e(TAG, "onStartCommand exception"); 
						e.printStackTrace();
					}
					
				}
			}
			else
			{
				XLLogVod.e(TAG, "lib not found");				
			}
		}
        
        // Sent on every path, including an empty path, a missing file or an MD5 mismatch, so
        // listeners always get a result.
        Intent intentResult = new Intent(ACTION_BROADCAST_INSTALL_LIB);
        if(!installResult) {
        	toast(R.string.vod_lib_download_install_failed);
        	intentResult.putExtra(EXTRA_KEY_PLAYERLIB_RESULT, false);
        } else {
        	intentResult.putExtra(EXTRA_KEY_PLAYERLIB_RESULT, true);
        }
        LocalBroadcastManager.getInstance(VodPlayerInstallLibService.this).sendBroadcast(intentResult);
        
        // Both the downloaded zip and the cache copy are removed whether or not the install
        // worked, so a retry needs a fresh download.
        if((libFile != null) && libFile.exists()) {
        	libFile.delete();
        	XLLogVod.d(TAG, "zip lib file deleted!");
        }
        
        if((localZip != null) && localZip.exists()) {
        	localZip.delete();
        }
        
		// stopSelf(startId) stops the service only if no later start request has arrived, so an
		// overlapping install is not cut short.
		stopSelf(startId);
			}
		}.start();
        
		// START_REDELIVER_INTENT makes the system restart the service with the same intent if the
		// process dies before stopSelf runs.
		return START_REDELIVER_INTENT;
	}

	private void toast(final int resId) {
		// Toast needs a thread with a Looper, so the worker thread posts it to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VodPlayerInstallLibService.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onUnbind(Intent intent) {
		XLLogVod.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	

	
	/**
	 * Called by the download receiver once the zip file exists at libPath.
	 */
	public static void startServiceIntent(Context context, String libPath) {
		
		Intent intent = new Intent(context, VodPlayerInstallLibService.class);
		intent.putExtra(EXTRA_KEY_LIBPATH, libPath);
		context.startService(intent);
	}	

	
	class UpgradeBinder extends Binder {
		
		public VodPlayerInstallLibService getService() {
			return VodPlayerInstallLibService.this;
		}
	}   
}
