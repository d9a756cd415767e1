/*
 * Configures the app-wide Universal Image Loader once, in a static initializer that runs the first
 * time this class is used, and exposes helpers that display a URL in an ImageView. The initializer
 * sizes the memory cache from the device memory class and the disk cache from free external
 * storage, then installs ImageLoaderDownloaderEx as the downloader. The shared display options use
 * the same placeholder for the loading, empty and failed states. Those options are built even when
 * the loader itself is not configured.
 */
package com.cyvolio.yueyangvod.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.VodApplication;

import java.io.File;
import java.io.IOException;

public class ImageLoaderUtils {

	public static DisplayImageOptions IMAGE_DEFAULT_OPTION = null;
	
	static {
		ActivityManager	am = (ActivityManager) VodApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);  
		// If ActivityManager is unavailable, the loader is never initialized here, so
		// showImageWithUrl depends on initialization done elsewhere.
		if(am == null) {
			XLLogVod.d("am == null");
		} else {
			int memoryClass = am.getMemoryClass();
			int largeMemoryClass = am.getLargeMemoryClass();
			long runTimeMaxMemory = Runtime.getRuntime().maxMemory()/1024/1024;
			// The memory cache is one eighth of the large memory class in bytes; a large class of
			// 256 MB gives 32 MB.
			int memoryCacheSize = 1024*1024*largeMemoryClass/8;
			
			XLLogVod.d("XlImageLoader", "memoryClass=" + memoryClass + " largeMemoryClass=" + largeMemoryClass + 
																" runTimeMaxMemory=" +runTimeMaxMemory);
			XLLogVod.d("XlImageLoader", "memoryCacheSize=" + memoryCacheSize);
			
			//disk set
			File cacheDir = StorageUtils.getCacheDirectory(VodApplication.getContext());
			long availableExternalMemorySize = getAvailableExternalMemorySize();
			XLLogVod.d("XlImageLoader", "AvailableExternalMemorySize="+availableExternalMemorySize/1024/1024+"MB");
			
			// The disk cache is one fifth of free external space, clamped to between 100 MB and 1
			// GB. For example, 2 GB free gives about 410 MB, and 300 MB free gives the 100 MB
			// floor.
			long diskCacheSize = availableExternalMemorySize/5;
			final long DISKMINSIZE = 1024*1024*100;	//100M
			if(diskCacheSize < DISKMINSIZE)
				diskCacheSize = DISKMINSIZE;
			final long DISKMAXSIZE = 1024*1024*1024;	//1G
			if(diskCacheSize > DISKMAXSIZE)
				diskCacheSize = DISKMAXSIZE;
			
			LruDiskCache diskCache = null;
			try {
				diskCache = new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), diskCacheSize);
			} catch (IOException e) {
				XLLogVod.d("XlImageLoader", "LruDiskCache init failed: " + e);
			}
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(VodApplication.getContext())
			.threadPoolSize(4)//线程池内加载的数量
			.threadPriority(Thread.NORM_PRIORITY)//增大UIL线程的优先级
			.tasksProcessingOrder(QueueProcessingType.FIFO)//先进先显示
			.denyCacheImageMultipleSizesInMemory()//仅仅缓存同一张图片的一个尺寸
			.memoryCache(new LRULimitedMemoryCache(memoryCacheSize))//使用uil包提供的一个基于强引用和弱引用的内存缓存
			.diskCacheSize((int)diskCacheSize)//磁盘缓存大小
			.diskCache(diskCache)//SD卡缓存路径
			.imageDecoder(new BaseImageDecoder(true)) //图片解码规则配置函数
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())//默认的显示图片的选项
			.imageDownloader(new ImageLoaderDownloaderEx(VodApplication.getContext()))//自定义的图片下载器，重写图片的获取输入源的方法
			.build();
	
			ImageLoader.getInstance().init(config);
		
		}//if(am==null) else
		
		/**如显示图片的样式，默认，监听器等*/
		IMAGE_DEFAULT_OPTION = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.vod_content_video_item_default_img) //设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.vod_content_video_item_default_img) //设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.vod_content_video_item_default_img) //设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) //设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
		.build();//构建完成
		
		
	}//static
	
	
	/**
	 * Free bytes on external storage, computed as available blocks times block size using the
	 * int-era StatFs getters.
	 */
	public static long getAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	public static void showImageWithUrl(String imageUrl, ImageView imageView) {
		// Uses IMAGE_DEFAULT_OPTION, so the placeholder image and memory/disk caching apply.
		ImageLoader.getInstance().displayImage(imageUrl, imageView, IMAGE_DEFAULT_OPTION);
	}
	
	public static void showImageWithUrl(String imageUrl, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
	}
}
