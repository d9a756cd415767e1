/*
 * Manages the download of the player library zip through one static helper. startDownload makes
 * sure the external download folder exists, removes any old zip at the fixed destination, queues
 * the request with the system DownloadManager and stores the returned id in the default
 * SharedPreferences. The receivers and queryDownloadStatus read that id back to recognise this
 * download, and deleteDownload or saving 0 clears it. The other helpers copy streams and files,
 * hash a file with MD5 and resolve storage folders for the install service. All fields and methods
 * are static, so no instance state is shared.
 */
package com.cyvolio.yueyangvod.vodplayer.libscomponent;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class VodPlayerDownloadManager 
{
	private static final String TAG = VodPlayerDownloadManager.class.getName();	
    /**
     * Preference key holding the DownloadManager id of the current library download; the value 0
     * means no download is tracked.
     */
    private static final String KEY_LIBS_DOWNLOAD_ID = "vod_player_libs_download_id";
    /**
     * Preference key for the installed library version string, which the install service writes.
     */
    private static final String KEY_LIBS_VERSION = "vod_player_libs_version";
    /**
     * File name of the zip inside the download folder; startDownload and
     * getDownloadLibAbsolutePath both use it, so the receiver can find the downloaded file.
     */
    private static final String DOWNLOAD_SUB_PATH = "player_lib_zip";

    /**
     * 外部存储下的下载目录
     */
    private static final String DOWNLOAD_DIR_TYPE = "/download/";    
    
    
    
	/**
	 * Takes a Context but stores nothing; callers use the static methods directly.
	 */
	public VodPlayerDownloadManager(Context context) 
	{
	}
	
	
	
    /**
     * The download id and the library version both live in the app's default SharedPreferences, so
     * any component with a Context sees the same values.
     */
    public static SharedPreferences getDownloadPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
	
    public static String getDownloadLibVersion(Context context) 
    {
        // Returns an empty string until saveDownloadLibVersion has run, and the install service
        // calls that only after every extracted file was copied.
        return getDownloadPrefs(context).getString(KEY_LIBS_VERSION, "");
    }

	
	/**
	 * Clears the saved id before asking DownloadManager to remove the entry, so the receivers stop
	 * matching this download even when the system service is missing; DownloadManager.remove also
	 * cancels the transfer and deletes its file.
	 */
	public static void deleteDownload(long downloadId, Context appContext) {

		XLLogVod.d(TAG, "func deleteDownload");
		
		// commit writes synchronously, so the cleared key is visible as soon as this returns.
		getDownloadPrefs(appContext).edit().remove(KEY_LIBS_DOWNLOAD_ID).commit();

		DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
		if (dm != null) {
			dm.remove(downloadId);
		}
	}
	
	public static long getSavedDownloadedId(Context context)
	{
		// Returns 0 when no download is tracked, and the receivers treat 0 as "none".
		return getDownloadPrefs(context).getLong(KEY_LIBS_DOWNLOAD_ID, 0);
	}
	
	
	/**
	 * Called with the enqueue id when a download starts and with 0 once that download has
	 * succeeded.
	 */
	public static void saveDownloadId(Context context, long downloadId)
	{
		getDownloadPrefs(context).edit().putLong(KEY_LIBS_DOWNLOAD_ID, downloadId).commit();
	}
	
	
    public static void saveDownloadLibVersion(Context context, String version) 
    {
        getDownloadPrefs(context).edit().putString(KEY_LIBS_VERSION, version).commit();
    }	
	
    
    
    public static String getDownloadLibAbsolutePath()
    {
        // Gives external-root + /download/ + player_lib_zip, the same place that
        // setDestinationInExternalPublicDir targets in startDownload; the receiver uses this path
        // below HONEYCOMB.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +  DOWNLOAD_DIR_TYPE + DOWNLOAD_SUB_PATH;
        return path;
    }
    
    
    public static boolean isDownloadDestinationExist()
    {
    	/**
    	 * 也可以考虑使用 File.listRoots()方法
    	 */	
        File file = Environment.getExternalStoragePublicDirectory(DOWNLOAD_DIR_TYPE);
        // Checks only whether the lookup returned a File object, not whether the directory exists
        // on disk.
        if(null == file) {
            return false;
        } else {
            return true;
        }
    }
    
	
	/**
	 * 
	 * @param context
	 * @param nameSrc  assets 中的文件名, eg: "libFFmpegExt.so"
	 * @param nameDest 私有 files 目录下的目标文件名
	 * @return 目标文件是否存在
	 */
	public static boolean copyAssertsToFileDir(Context context, String nameSrc, String nameDest) 
	{		
		boolean result = false;
		File file = null;
		
		try {
			InputStream is = context.getAssets().open(nameSrc);
			String desDir = context.getFilesDir().getAbsoluteFile() + File.separator + nameDest;
			
			file = new File(desDir);	
			// An older copy is deleted first, so the asset is written to a fresh file.
			if(file.exists())
			{
				file.delete();
				XLLogVod.e(TAG, "delete older lib : " + desDir);
			}

			FileOutputStream fos = new FileOutputStream(file);
			
			// copyFileTo closes both streams when it finishes.
			result = copyFileTo(is, fos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Replaces the copy result: the method reports whether the target file exists afterwards,
		// and file stays null only when opening the asset threw.
		result = (file != null) && (file.exists());
		return result;
	}


	
	/**
	 * Copies in 1 KB chunks until read returns -1 at the end of the stream, then flushes and
	 * closes both streams, so callers must not reuse them; it either returns true or throws
	 * IOException.
	 */
	static public boolean copyFileTo(InputStream is, OutputStream os) throws IOException {

		byte[] buffer = new byte[1024];
		while (true) {
			int n = is.read(buffer);
			if (n <= 0)
				break;
			os.write(buffer, 0, n);
		}

		os.flush();
		os.close();

		is.close();

		return true;
	}
	
	
	public static boolean isExternalStorageAvailable()
    {
        // True only in the read-write mounted state; MEDIA_MOUNTED_READ_ONLY counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	
    /**
     * Queries the saved id rather than a passed one and returns its COLUMN_STATUS value, or -1
     * when DownloadManager is missing, no row matches (for example because the id is 0 or was
     * removed) or the query throws.
     */
    public static int queryDownloadStatus(Context context)
    {
		XLLogVod.d(TAG, "func queryDownloadStatus");
    	
        int status = -1;
        long downloadId = 0;
        try {
        	downloadId = getSavedDownloadedId(context);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
            	
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = dm.query(query);

                if (c.moveToFirst()) {
                	int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    status = c.getInt(columnIndex);
                    
                    // The reason is only logged; callers receive the status alone.
                    int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = c.getInt(columnReason);                    
                    XLLogVod.d(TAG, "reason : " + reason);
                    
                    switch (status)
                    {                        
                        case DownloadManager.STATUS_PAUSED:                            
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:                        
                        case DownloadManager.STATUS_SUCCESSFUL:
                        case DownloadManager.STATUS_FAILED:
                        default:
                            break;
                    }
                    
                }
                c.close();
            }
        } catch (Exception e) {
            XLLogVod.e(TAG, e.getMessage());
			e.printStackTrace();
        }

        return status;
    }
	
	
    public static String encodeGB(String string) {
        //转换中文编码
        String split[] = string.split("/");
        // Index 0 (the scheme part) is kept as it is; each later segment, the host included, is
        // URL-encoded in GB2312 and appended after a slash.
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "GB2312");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            split[0] = split[0] + "/" + split[i];
        }
        // URLEncoder turns spaces into "+" and a literal "+" into %2B, so this replace affects
        // only the spaces.
        split[0] = split[0].replaceAll("\\+", "%20");//处理空格
        return split[0];
    }
	
	/**
	 * native 方法需要 .so文件的路径的目录，比如 android需要是/data/data/包名/files
	 * @return
	 */
    public static String getLibsInnerStorageForder(Context context)
    {
        // The install service copies the extracted library files into this directory.
        return context.getFilesDir().getAbsolutePath();
    }
	
	
    /**
     * Creates external-root/download/ when it is missing and reports whether it exists afterwards;
     * returns false when storage is not mounted or a call throws.
     */
    public static boolean checkDownloadLibDir()
    {       
        boolean isExist = false;
		try {
			if (isExternalStorageAvailable()) {
				String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_DIR_TYPE;
				File destDir = new File(destPath);
				if (!destDir.exists()) {
					destDir.mkdirs();
					XLLogVod.d(TAG, "func checkDownloadLibDir, mkdirs");
				}
				
				isExist = destDir.exists();
			}
		} catch (Exception e) {
			XLLogVod.d(TAG, "makeDownloadLibDir exception : " + e.getMessage());
			e.printStackTrace();
		}
		
        return isExist;
    }
    
    
    /**
     * Callbacks fired synchronously from startDownload; a null listener is allowed.
     */
    public interface VodDownloadManagerListener {
        /**
         * Fired when checkDownloadLibDir returns false.
         */
        void onSDCardNotExit();
        /**
         * Fired when building or queueing the request throws.
         */
        void onDownloadManagerNotValid();
        void onAlreadyDownloading();
    }
    
    
    public static void startDownload(Context context, String urlInput, VodDownloadManagerListener listener)
    {    
        // When the DownloadManager service is missing, nothing happens and no callback fires.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		if (dm != null) 
		{
	        SharedPreferences prefs = getDownloadPrefs(context);

			if(checkDownloadLibDir())
			{
				
				// 文件名是设置的地方				
				String url = urlInput;
				XLLogVod.d(TAG, "func startDownload, url : " + url);

                String fullUrl = url;                        			
                String fullPathString = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_DIR_TYPE + DOWNLOAD_SUB_PATH;

                File file = new File(fullPathString);
                // Removes a zip left by an earlier download, so the fixed destination holds only
                // the new file.
                if(file.exists())
                {
                	file.delete();
                	XLLogVod.d(TAG, "zip lib file deleted!");
                }
                
                
	            Uri dstUri = Uri.parse(fullUrl);
	            DownloadManager.Request request = new DownloadManager.Request(dstUri);
	            // Allows mobile data and Wi-Fi, while setAllowedOverRoaming(false) keeps the
	            // transfer from running while roaming.
	            int downloadNetworkFlags = DownloadManager.Request.NETWORK_MOBILE
	                    | DownloadManager.Request.NETWORK_WIFI;
	            request.setAllowedNetworkTypes(downloadNetworkFlags);
	            request.setAllowedOverRoaming(false);
	            // The MIME type comes from the extension in the URL; for an unknown extension the
	            // value passed is null.
	            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));

	            try {
	                request.setDestinationInExternalPublicDir(DOWNLOAD_DIR_TYPE, DOWNLOAD_SUB_PATH);
	                
	                request.setTitle(context.getResources().getString(R.string.vod_download_manager_downloading));
	                
		            // The enqueue id is saved so the completion and notification receivers can
		            // tell this download apart from others.
		            long downloadRefId = dm.enqueue(request);
		            saveDownloadId(context, downloadRefId);	
                    XLLogVod.d(TAG, "start download, id : " + downloadRefId);	
				} catch (Exception e) {
					XLLogVod.e(TAG, "start download Exception " + e.getMessage());
					if (listener != null) {
						listener.onDownloadManagerNotValid();
					}
				}    
			} else {
                XLLogVod.e(TAG, "sdcard not found");
                if (listener != null) {
                    listener.onSDCardNotExit();
                }				
				
			}
		}
    }    
    


	/**
	 * <p>Description: 复制文件</p>
	 *
	 * @param src 源文件
	 * @param dest 目标文件(包含文件名)
	 * @return 目标文件存在(true), 操作失败(false)
	 */
	public static boolean copyFile(File src, File dest)
	{
		//-- 如果输入的文件为空，或者给定的是文件夹类型
		if(null == src || null == dest ||
				src.isDirectory() == true || dest.isDirectory() == true)
		{
			return false;
		}

		//-- 如果源文件不存在, 直接返回目标文件是否存在
		if(!src.exists())
		{
			// A copy left by an earlier run can therefore still count as success.
			return dest.exists();
		}


		if(dest.exists())
		{
			//-- 如果目标文件存在, 直接删除, 确保复制成功
			dest.delete();
		}
		else
		{
			//-- 判断目标文件的目录是否存在
			File destDir = dest.getParentFile();
			if(!destDir.exists())
			{
				//-- 目录不存在, 则创建目录
				destDir.mkdirs();
			}
		}

		//-- 如果输入文件存在, 则执行复制操作
		if(src.exists())
		{
			// copyFileTo closes the streams; on any exception the partly written target is deleted
			// and false is returned.
			try {
				//-- 创建文件
				dest.createNewFile();

				//-- 执行复制.
				InputStream is = new FileInputStream(src);
				OutputStream os = new FileOutputStream(dest);
				copyFileTo(is, os);
			} catch (Exception e) {
				dest.delete();

				XLLogVod.d(TAG, "func copyFile, exception");
				e.printStackTrace();
				return false;
			}
		}

		return dest.exists();
	}
	
	
	
	/**
	 * Verify the file is not corrupted
	 * @param file
	 * @return MD5 的十六进制字符串, 失败时为 null
	 */
	public static String getFileMD5(File file) 
	{
		MessageDigest mMessageDigest = null;
		String ret = null;
		
		// Returns null when the argument is not a regular file or reading fails; the digest is fed
		// in 1 KB chunks.
		if (file.isFile()) {
			try {
				mMessageDigest = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(file);
				byte[] dataBytes = new byte[1024];
 
				int nread = 0;
				while ((nread = fis.read(dataBytes, 0, dataBytes.length)) != -1) {
					mMessageDigest.update(dataBytes, 0, nread);
				}
				fis.close();
				
				byte[] mdbytes = mMessageDigest.digest();
				
				// Signum 1 keeps the value positive, and %032x pads to 32 lowercase hex digits, so
				// leading zero bytes are kept in the output.
				BigInteger bigInt = new BigInteger(1, mdbytes);
				ret = String.format("%032x", bigInt);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
    
	
	
}
