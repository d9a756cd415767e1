/*
 * Holds process-wide static state: the context, the singleton instance, the app directory path and
 * the cache directory path. It has two ways in. When it runs as the Application, onCreate sets
 * mInstance, caches the context, builds both directories on storage and opens XLDeviceConfigure.
 * Otherwise attach takes a context and an app path from outside and opens XLDeviceConfigure
 * itself, leaving mInstance null. mContext must be set before initCommonPath runs, and
 * XLDeviceConfigure must be initialised before getUniqueMobileId is called.
 */
package com.cyvolio.yueyangvod;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.cyvolio.yueyangvod.common.XLDeviceConfigure;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cybergarage.upnp.ControlPoint;

public class VodApplication extends Application {
	private static final String VOD_APP = "vodapp";
	private static final String TAG = VodApplication.class.getSimpleName();
	/**
	 * This is set either by attach or lazily through getContext. initCommonPath calls
	 * getSystemService and getString on it, so it must be non-null by then.
	 */
	private static Context mContext;
	private static VodApplication mInstance;
	/**
	 * This is the storage root after any fallback, plus the cache path string resource.
	 * initCommonPath creates the directory if it is absent.
	 */
	public static String mCacheFilePath;
	/**
	 * This is either the storage root plus the root path resource, built in initCommonPath, or the
	 * exact value passed to attach, whichever ran last.
	 */
	public static String mAppPath;
	private static String VOD_PATH;
	/**
	 * The UPnP control point only arrives through setControlPoint. Nothing in this class creates
	 * it.
	 */
	public ControlPoint mControlPoint;

	String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * 生成一个随机的uuid作为匿名标识
	 * 
	 * @return
	 */
	public static String generateAnonymousId() {
		return UUID.randomUUID().toString();

	}

	/**
	 * 获得应用上下文
	 * 
	 * @return
	 */
	public static Context getContext() {
		// The host's context is set by attach (VodManager.init). Otherwise the application context
		// is cached lazily; null if called before onCreate has set mInstance.
		if (mContext == null && mInstance != null) {
			mContext = mInstance.getApplicationContext();
		}
		return mContext;
	}

	/**
	 * 取得当前的全局Application 对象
	 * 
	 * @return
	 */
	public static VodApplication getInstance() {
		return mInstance;
	}

	/**
	 * 获取手机唯一标识,没有的话就生成一个uuid 存入配置文件.
	 * 
	 * @return
	 */
	public static String getUniqueMobileId() {
		// A null id and an empty id both count as missing. In that case a fresh random UUID is
		// made, handed to setMobileUniqueId and returned.
		String id = XLDeviceConfigure.getInstance().getMobileUniqueId();
		if (TextUtils.isEmpty(id)) {
			id = generateAnonymousId();
			XLDeviceConfigure.getInstance().setMobileUniqueId(id);
		}
		return id;
	}

	/**
	 * 初始化路径并检查是否成功.
	 */
	private void initCommonPath() {
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String storagePath = defaultPath;
		// 用获得StorageManager管理器来管理手机的存储卡,还有相关的数据
		StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		String[] volumePaths = null;
		List<String> ePaths = new ArrayList<String>();
		// getVolumePaths is reached by name through reflection. Any exception from the lookup, the
		// call or the loop lands in the empty catch, and storagePath then stays on primary
		// storage.
		try {
			if (mStorageManager != null) {
				// 通过反射调用StorageManager的getVolumePaths方法
				volumePaths = (String[]) mStorageManager.getClass().getMethod("getVolumePaths")
						.invoke(mStorageManager);
			}
			if ((volumePaths != null) && (volumePaths.length > 2)) {
				XLLogVod.e(TAG, "\u5b58\u5728\u5916\u7f6eSD\u5361");
			}
			if (volumePaths != null) {
				for (String volumePath : volumePaths) {
					// Only non-empty volumes other than primary storage, and without usbotg in the
					// path, are kept. For example, primary /storage/emulated/0 with volumes
					// {/storage/emulated/0, /storage/sdcard1, /storage/usbotg} leaves just
					// /storage/sdcard1.
					if (!TextUtils.isEmpty(volumePath) && !TextUtils.equals(volumePath, storagePath)
							&& volumePath.indexOf("usbotg") < 0) {
						ePaths.add(volumePath);
					}
				}
			}
			// 有外置存储且安卓版本低于KITKAT时,使用第一个外置存储.
			if ((ePaths.size() > 0) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				storagePath = ePaths.get(0);
			}
		} catch (Exception e) {
		}

		// init mAppPath
		// 文件目录
		VOD_PATH = mContext.getString(R.string.str_xiazaibao_root_path);
		// 存储卡目录+根目录
		mAppPath = storagePath + VOD_PATH;
		// If this directory neither exists nor can be created, both mAppPath and storagePath go
		// back to primary storage, so the cache directory below ends up on the same volume.
		File dir = new File(mAppPath);
		// 判断目录是否存在以及是否创建失败
		if (!dir.exists() && !dir.mkdirs()) {
			mAppPath = defaultPath + VOD_PATH;
			storagePath = defaultPath;
			new File(mAppPath).mkdirs();
		}
		XLLogVod.i(TAG, "mAppPath:" + mAppPath);

		// init mCacheFilePath
		mCacheFilePath = storagePath + mContext.getString(R.string.str_xiazaibao_cache_path);
		// The cache directory is built from storagePath after the fallback above, not from
		// mAppPath.
		dir = new File(mCacheFilePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		XLLogVod.i(TAG, "mCacheFilePath:" + mCacheFilePath);
	}

	/**
	 * This class is not the Application that runs: the host's Application and app path come here
	 * from VodManager.init, and the settings store is opened on them.
	 */
	public static void attach(Context context, String appPath) {
		// These assignments overwrite anything onCreate set. mInstance is left untouched, so
		// getInstance stays null when only this path is used.
		mContext = context;
		mAppPath = appPath;
		XLDeviceConfigure.getInstance().init(context);
	}

	public ControlPoint getControlPoint() {
		return mControlPoint;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come before getContext, which falls back to getApplicationContext only when
		// mInstance is non-null. initCommonPath then needs that cached context.
		mInstance = this;
		getContext();// 获得mContext
		initCommonPath();// 初始化路径
		// This opens the settings store that getUniqueMobileId reads and writes.
		XLDeviceConfigure.getInstance().init(getContext());
		// This turns off the analytics library's own capture of uncaught exceptions.
		MobclickAgent.setCatchUncaughtExceptions(false);
	}

	public void setControlPoint(ControlPoint controlPoint) {
		mControlPoint = controlPoint;
	}

}
