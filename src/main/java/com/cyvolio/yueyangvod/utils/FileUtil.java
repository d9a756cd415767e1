/*
 * Helpers for files and paths on Android storage: saving bitmaps, preallocating, reading, writing,
 * deleting and hashing files, splitting paths and URLs into names and extensions, and resolving
 * cache and picture folders. Every member is static and stateless except deleteTarget, which needs
 * an instance. The String overloads of delFile, isFileExist, readFile and writeStrToFile reject
 * empty input and then wrap the path in a File and call the File overload. Most methods catch I/O
 * errors, print them, and return a fallback value instead of throwing.
 */
package com.cyvolio.yueyangvod.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvolio.yueyangvod.VodApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {

	static String TAG = FileUtil.class.getSimpleName();
	/**
	 * Sizes in bytes used by createFile to pick a chunk size: 1 KB, 1 MB and 10 MB.
	 */
	public static long KBSIZE = 1024;
	public static long MBSIZE1 = KBSIZE*KBSIZE;
	public static long MBSIZE10 = 10*MBSIZE1;
	
	/**
	 * 保存图片
	 * @param bm 需要保存的bitmap
	 * @param strPath 图片路径
	 * @param quality 图片质量
	 * @return 0 成功，1 bitmap为空或写入失败，2 文件无法打开
	 */
	public static int SaveBitmap(Bitmap bm,String strPath,int quality){
		int errorCode = 0;
		if(bm!=null){
			try {
				// The output is always JPEG, whatever extension strPath has.
				FileOutputStream outStream = new FileOutputStream(strPath);
				if(!bm.compress(Bitmap.CompressFormat.JPEG, quality, outStream))
					errorCode = 1;
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					errorCode = 1;
					e.printStackTrace();
				}
			} catch (FileNotFoundException e1) {
				errorCode = 2;
				e1.printStackTrace();
			}
		}else{
			errorCode = 1;
		}
		return errorCode;
	}
	
	
	/**
	 * Fills the file with zero bytes up to size in chunks of wsize, then writes the remainder. For
	 * 5000 the chunk stays at 1024, giving count 4 and last 904. For 2 MB the chunk becomes 1 MB,
	 * giving count 2 and last 0. For 0 nothing is written and the file is truncated to empty.
	 * Returns false if creation or writing throws.
	 */
	public static boolean createFile(File file, long size)
	{
		boolean status = false;
		FileOutputStream fileOut = null;
		try {
			if(file.exists()||file.createNewFile())//如果不存在则创建
			{
				long wsize = KBSIZE;
				
				if(size > 0 && size <= KBSIZE)
				{
					wsize = size;
				}
				// The checks run in order and the later ones override the earlier ones, so
				// anything above 10 MB is written in 10 MB chunks.
				if(size>MBSIZE1)
				{
					wsize = MBSIZE1;
				}
				if(size>MBSIZE10)
				{
					wsize = MBSIZE10;
				}
				long count = size / wsize;
				long last = size % wsize;
				
				
				fileOut = new FileOutputStream(file);
				FileChannel fc = fileOut.getChannel();
				for(int i=0;i<count;i++)
				{
					fc.write(ByteBuffer.allocate((int)wsize));
				}
				fc.write(ByteBuffer.allocate((int)last));
				fileOut.close();
				fileOut=null;
				status=true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fileOut!=null){
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	/**
	 * filePath是文件夹则递归删除文件及文件夹，否则删除文件
	 * 
	 */
	public static boolean delFile(File filePath) {
		File flist[] = null;
		boolean ret = false;
		// A path that is already gone counts as deleted.
		if (!filePath.exists()) {
			return true;
		}

		if (filePath.isDirectory()) {
			flist = filePath.listFiles();
			// listFiles returns null when the directory cannot be listed; deletion is then
			// reported as failed.
			if (flist == null) {
				return ret;
			}
			for (File f : flist) {
				// Children are deleted depth-first. The first child that fails stops the whole
				// call, leaving the rest in place.
				if (!delFile(f)) {
					return ret;
				}
			}
		}
		// A directory is deleted only after it has been emptied, because File.delete refuses
		// non-empty directories.
		ret = filePath.delete();
		return ret;
	}
	
	
	/**
	 * 删除文件
	 * @param filepath
	 * @return 
	 */
	public static boolean delFile(String filepath){
		if(TextUtils.isEmpty(filepath))
			return false;
		return delFile(new File(filepath));
	}
	
	/**
	 * 删除指定路径的文件
	 * @param filePath
	 * @return
	 */
	public static boolean deleteFile(String filePath)
	{
		boolean result = false;
		if(filePath!=null){
			// Unlike delFile, this does not recurse, so a non-empty directory is left in place and
			// false is returned.
			File fileer = new File(filePath); 
			if(fileer.exists())
				result = fileer.delete();
		}
		return result;
	}
	
	/**
	 * 从文件路径中提取文件名，提取不到则返回原字符串
	 * @param filePath
	 * @return
	 */
	public static String extractFileNameFromPath(String filePath)
	{
		// The do/while(false) wrapper only gives the lookup a block to break out of. "/a/b.mp4"
		// gives "b.mp4", and "b.mp4" is returned unchanged.
		String mark = "/";
		String result = filePath;
		do
		{
			int index = result.lastIndexOf(mark);
			if (-1 != index)
			{
				result = result.substring(index + 1);
				break;
			}
		}while (false);
		return result;
	}
	
	
	/**
	 * 修正文件路径：合并连续的斜杠，并去掉末尾的斜杠
	 * 
	 * @param path
	 * @return
	 */
	public static String fixSlashes (String path)
	{
		String result = path;
		if (null != path)
		{
			// Compacts in place: bias is the write index. A slash is copied only when the
			// previously written character was not a slash, so "a//b/" becomes "a/b/".
			char[] chars = path.toCharArray();
			int bias = 0;
			int length = chars.length;
			// 上一个写入的字符是否为斜杠
			boolean flag = false;
			for (int i = 0; i < length; i++)
			{
				char c = chars[i];
				boolean slashes = ('/' == c);
				if (slashes)
				{
					if (!flag)
					{
						chars[bias++] = c;
						flag = true;
					}
				}
				else
				{
					flag = false;
					chars[bias++] = c;
				}
			}
			if (flag)
			{
				// A trailing slash is dropped, but never when it is the only character written, so
				// "//" becomes "/" rather than "".
				if (bias > 1)
				{
					bias--;
				}
			}
			// A new String is built only when characters were removed; otherwise the original
			// reference is returned.
			if (bias != length)
			{
				result = new String(chars, 0, bias);
			}
		}
		return result;
	}
	
	/**
	 * 获得文件拓展名，没有则返回空
	 * @param filename
	 * @return
	 */
    public static String getExtName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // A dot in the last position yields "": "a." returns "" while "a.mp4" returns "mp4".
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }
	
	/**
	 * 获得缓存目录  /sdcard/Android/data/你的应用的包名/cache/
	 * @return
	 */
	public static String getExternalCacheDir() {
		File file = VodApplication.getContext().getExternalCacheDir();
		if (file == null) {
			// Falls back to a "cache" folder at the root of external storage when the app-specific
			// external cache is unavailable.
			file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "cache");
		}
		return file.getPath();
	}
	
	/**
	 * 获取文件的扩展名，不带"."。 例如:/mnt/sdcard/test.txt ，获取结果：txt
	 * @param path
	 * @return 文件的扩展名
	 */
	public static String getFileExtendName(String path){
		if(TextUtils.isEmpty(path)){
			return null;
		}else{
			// The last dot in the whole path is used, not just in the file name. So "/d.v/file"
			// gives "v/file", and a path without any dot gives "unknown".
			int index=path.lastIndexOf(".") ;
			if(index<0){
				return "unknown";
			}else{
				return path.substring(index+1);
			}
		}
	}
	
	/**
	 * 获取文件的文件名 例如:/mnt/sdcard/test.txt ，获取结果：test.txt
	 * @param path
	 * @return
	 */
	public static String getFileName(String path){
		File file = new File(path);
		return file.getName();
	}
	
	/**
	 * 获取分离符openchar后面最后的内容
	 * @param filePath
	 * @param openChar
	 * @return
	 */
	public static String getFileName(String filePath, char openChar)
	{
		// Same logic as extractFileNameFromPath, but with a caller-chosen separator.
		String result = filePath;
		do
		{
			int index = result.lastIndexOf(openChar);
			if (-1 != index)
			{
				result = result.substring(index + 1);
				break;
			}
		}
		while (false);
		return result;
	}
	
	/**
	 * 通过URL，获取文件名
	 * @param url
	 * @return　如果最后的'/'在'?'之后，则返回一个随机名
	 */
	public static String getFileNameByUrl(String url)
	{
		String result ="";
		if(TextUtils.isEmpty(url)) {
			return result;
		}
		int end = url.lastIndexOf('?');
		int index = url.lastIndexOf('/');
		if(end >0&&  index >= end) {
			result = UUID.randomUUID().toString();
		}
		else {
			// Without a '?', the name runs to the end of the URL.
			if(end < 0)
				end = url.length();
			result = url.substring(index+1, end);
		}

		return result;
	}
	
	
	
	/**
	 * 根据文件路径获取文件名，不包含扩展名。 例如:/mnt/sdcard/test.txt ，获取结果：test
	 * @param filePath 文件路径
	 * @return
	 */
	public static String getFileNameWithoutExtName(String filePath) {
		String fileName = getFileName(filePath);

		String res = "";
		if (fileName != null && fileName.length() > 0) {
			int dot = fileName.lastIndexOf('.');
			// dot > 0 means a leading-dot name such as ".nomedia" is treated as having no
			// extension. Names without an extension, such as "test", give "" rather than the name
			// itself.
			if ((dot > 0) && (dot < (fileName.length() - 1))) {
				res = fileName.substring(0, dot);
			}
		}
		return res;
	}
	
	/**
	 * 获取文件大小
	 * @param path 文件路径
	 * @return
	 */
	public static long getFileSizeNoThrow(String path){
		long length=0;
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			// The size is taken from available() on a fresh stream. Any exception leaves it at 0.
			length = fis.available();
			fis.close();
		} catch (FileNotFoundException e) {
			XLLogVod.e("getFileSizeNoThrow -> getFileSizes, IOException :"+e);
            e.printStackTrace();
		} catch (IOException e) {
			XLLogVod.e("getFileSizeNoThrow -> getFileSizes, IOException :"+e);
            e.printStackTrace();
		}
		return length;
	}
	
	/**
	 * 获取文件大小
	 * @param file
	 * @return
	 */
	public static long getFileSizes(File file) {
		long size = 0;
		if(file!= null && file.exists()){
			try {
	            FileInputStream fis = new FileInputStream(file);
	            size = fis.available();
	            fis.close();
	        } catch (FileNotFoundException e) {
	        	XLLogVod.e(TAG, "FileUtil -> getFileSizes, IOException :"+e);
	            e.printStackTrace();
	        } catch (IOException e) {
	        	XLLogVod.e(TAG, "FileUtil -> getFileSizes, IOException :"+e);
	            e.printStackTrace();
	        }
	        // Returns 0 for null or missing files as well as for errors, so 0 does not tell an
	        // empty file apart from a failure.
	        XLLogVod.d(TAG, "FileUtil -> getFileSizes, size :"+size);
		}else{
			XLLogVod.t(TAG, "file == null || !file.exists():");
		}
		return size;
	}
	
	/** 
	 * 获取字符串的MD5值
	 * @param info 字符串
	 * @return
	 */
	public static String getMD5(String info) {
		try {
			//获得MD5摘要算法的 MessageDigest 对象
			MessageDigest	md5 = MessageDigest.getInstance("MD5");
			//使用指定的字节更新摘要
			md5.update(info.getBytes());
			//获得摘要
			byte[] encryption = md5.digest();
			
			StringBuilder strBuf = new StringBuilder();
			for (int i = 0; i < encryption.length; i++) {
				// Each byte is masked to 0..255 and written as two lowercase hex digits, with a
				// leading zero added for values below 16, giving a 32-character string.
				if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
				strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
				} else {
					strBuf.append(Integer.toHexString(0xff & encryption[i]));
				}
			}
			
			return strBuf.toString();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * 获取文件的MD5值
	 * @param file 文件
	 * @return
	 */
	public static String getMd5(File file) {
		String value = null;
		if(file != null && file.exists()){
			FileInputStream in = null;
			try {
				 in = new FileInputStream(file);
				 // The whole file is memory-mapped read-only and handed to the digest, so the
				 // content is never copied into a Java array.
				 MappedByteBuffer byteBuffer =  in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
				 MessageDigest md5 = MessageDigest.getInstance("MD5");
				 md5.update(byteBuffer);
				 // The digest is formatted as 32 hex digits, zero-padded on the left.
				 BigInteger bi   = new BigInteger(1, md5.digest());
				 value = String.format("%032x", bi);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				
				if (in!=null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * 获取文件的父级目录
	 * @param filepath　文件路径
	 * @return
	 */
	public static String getParentPath(String filepath) {
		File file = new File(filepath);
		// getParent returns null for a path without a parent directory, such as "a.jpg".
		return file.getParent().toString();
	}

	/**
	 * Builds "<Pictures>/xiazaibao/<name without extension>_<l>.jpg" and creates the folder if
	 * needed. For fileName "/x/movie.mp4" and l 1200, the name is "movie_1200.jpg". A name without
	 * an extension gives "_1200.jpg".
	 */
	public static String getPictureSaveedPath(String fileName, long l){
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File fDir = new File(pictures.getAbsolutePath()+"/xiazaibao");
		XLLogVod.i(TAG, "fDir ="+fDir.getPath());
		if(!fDir.exists()){
			fDir.mkdirs();
		}
		
		return fDir.getPath()+File.separator+getFileNameWithoutExtName(fileName)+"_"
				+l+".jpg";
	}
	
	/**
	 * 获取SDCard的目录路径功能
	 * @return
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	
	public static String getTmpFileCacheDir() {
		// mkdirs is called every time; it does nothing if the folder already exists.
		final String path = getExternalCacheDir() + File.separator + "TmpFile";
		final File file = new File(path);
		file.mkdirs();
		return file.getPath();
	}
	
	/**
	 * 安装apk
	 * @param mActivity Activity
	 * @param apkPath apk路径
	 */
	public static void installApk(Activity mActivity,String apkPath)
	{
		File file = new File(apkPath);
		if(!file.exists())
		{
			XLLogVod.d(TAG, "apk路径不存在");
		}
		else
		{		
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)),
					"application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		}
	}
	
    /**
     * 判断应用是否已安装
     */
    public static boolean isApkInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();    
        boolean installed = false;    
        try {    
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is the "not installed" signal.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);    
            installed = true;    
        } catch(PackageManager.NameNotFoundException e) {    
            installed = false;    
        }    
        return installed;    
    }

    /**
     * 文件是否存在
    * @param srcFile
    * @return
    */
    public static boolean isFileExist(File srcFile) {
    	return srcFile.exists();
    }
    
    /**
     * 文件是否存在
    * @param filepath　文件路径
    * @return
    */
    public static boolean isFileExist(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
        	return false;
        }
        return isFileExist(new File(filepath));
    }
    
    public static boolean isMatchPrivatePath(String filepath) {
    	boolean isMatch = false;
    	// The '.' in the pattern matches any character, so both "/a/.Private" and "/a/xprivate"
    	// match, in any letter case.
    	Pattern pattern=Pattern.compile(".private",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
    	Matcher matcher = pattern.matcher(filepath);
    	if(matcher.find())
    		isMatch = true;
    	return isMatch;
    }
    
    /**
     * 读文件 
     * @param file
     * @return
     */
    public static String readFile(File file) {
		String ret = null;
    	if (file.exists()) {
    		try {
    			BufferedReader br = new BufferedReader(new FileReader(file));
    			StringBuilder sb = new StringBuilder();
				try {
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are joined without any separator, because readLine strips line
						// terminators.
						sb.append(line);
					}
				} finally {
					// The inner finally closes the reader even when reading throws. The outer
					// catch then returns null.
					br.close();
				}
    			ret = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return ret;
    }
    
    /**
     * 读文件
     * @param filePath 文件路径
     * @return
     */
    public static String readFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
        	return null;
        }
        return readFile(new File(filePath));
    }
	
    /**
     * 读文件指定文件的内容，以字节数组的形式返回
     * @param filePath
     * @return 文件内容，文件不存在、为空或读取失败时返回null
     */
    public static byte[] readFileContent(String filePath) {
    	
    	File file = new File(filePath);
    	if(!file.exists() || !file.isFile())
    	{
    		return null;
    	}
    	
    	// The length is cast to int, so the whole file must fit in one byte array.
    	int fileSize = (int) file.length();
    	// Empty files return null, the same as missing ones.
    	if(fileSize > 0)
    	{
			byte[] fileContent = new byte[fileSize];
			int retIdx = 0;
			int count = 0;
			FileInputStream ins = null;
			try {
				ins = new FileInputStream(filePath);
				// read may return fewer bytes than requested, so the loop advances retIdx until
				// the array is full or the stream ends.
				while((count = ins.read(fileContent, retIdx, fileSize - retIdx)) != -1)
				{
					retIdx += count;
					if(retIdx == fileSize)
					{
						break;
					}
				}
				ins.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				if(ins != null)
				{
					try {
						ins.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				return null;
			}
			
			return fileContent;
    	}
    	
    	return null;
    }
    
    /**
     * 扫描sd卡文件
     * @param context
     * @param filePath
     */
    public static void scanPhotos(Context context, String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
    
    /**
     * 把字符串写入文件
     * @param strContent
     * @param file
     */
    public static void writeStrToFile(String strContent, File file) {
    	// Null or empty content writes nothing, so an existing file keeps its old contents.
    	if(TextUtils.isEmpty(strContent))
    	{
    		return;
    	}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		PrintWriter output = null;
		try {
			// PrintWriter on a File truncates it, so the file is replaced rather than appended to.
			output = new PrintWriter(file);
			try {
				output.write(strContent);
			} finally {
				output.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }

    /**
     * 写string到指定的文件
     * @param strContent string内容
     * @param filePath 指定文件路径
     */
    public static void writeStrToFile(String strContent, String filePath) {
    	if(TextUtils.isEmpty(strContent) || TextUtils.isEmpty(filePath))
    	{
    		return;
    	}
    	
    	writeStrToFile(strContent, new File(filePath));
    }
    
    /**
     * 删除文件或者文件夹
     * @param targetFile
     */
    public int deleteTarget(String targetFile) {  
  
            // Returns 0 on success and -1 otherwise. Files are deleted only if writable, and
            // directories are walked only if readable.
            File fp = new File(targetFile);  
  
            if (fp.exists() && fp.isFile() && fp.canWrite()) {  
                fp.delete();  
                return 0;  
            }  
            else if (fp.exists() && fp.isDirectory() && fp.canRead()) {  
                  
                    // 读取目录下的所有目录文件信息  
                    String[] allfiles = fp.list();  
  
                    if(null != allfiles) {  
                        // 如果目录为空，直接删除  
                        if (allfiles.length == 0) {  
                            fp.delete();  
                            return 0;  
                        }  
  
                        // 如果当前目录非空，删除子目录文件  
                        for (int i = 0; i < allfiles.length; i++) {  
                            // Children are visited through the name list, with subdirectories
                            // handled by recursion. Failures on individual children are ignored,
                            // and only the final delete of this directory decides the result.
                            File f = new File(fp.getAbsolutePath() + "/" + allfiles[i]);  
                            // 如果是目录则递归删除  
                            if (f.isDirectory() == true)  
                                deleteTarget(f.getAbsolutePath());  
                            // 如果是文件则删除  
                            else if (f.isFile() == true)  
                                f.delete();  
                        }  
                    }  
  
                    // 删除当前目录  
                    if (fp.exists() && fp.delete())  
                        return 0;  
            }  
            return -1;  
    } 
}
