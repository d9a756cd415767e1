package com.cyvolio.yueyangvod.common;

import android.app.Application;
import android.content.Context;

import com.cyvolio.yueyangvod.VodApplication;

import okhttp3.Response;

public class VodManager {

	private static final String TAG = VodManager.class.getSimpleName();
	/**
	 * Null until init is called with a listener; read only through getAppDataListener.
	 */
	private AppDataListener mListener;



	/**
	 * Private so the holder below is the only place an instance is made.
	 */
	private VodManager() {
	}

	/**
	 * The JVM initialises this nested class on the first getInstance call, so the instance is
	 * built lazily and once, with no explicit locking.
	 */
	private static class SingleHolder {
		private static final VodManager instance = new VodManager();
	}

	public static VodManager getInstance() {
		return SingleHolder.instance;
	}

	/**
	 * Replaces any earlier listener. Passing null brings back the fallback from
	 * getAppDataListener(). The host's Application and app path are handed on to the module,
	 * whose VodApplication never runs.
	 */
	public void init(AppDataListener listener) {
		mListener = listener;
		// With a null listener attach is not called again, so whatever an earlier init attached
		// stays in VodApplication.
		if (listener != null) {
			VodApplication.attach(listener.getApplication(), listener.getAppPath());
		}
	}

	public AppDataListener getAppDataListener() {
		// A new fallback object is built on every call while no listener is set, and its setters
		// keep nothing: setVideoMobileNetworkPlay(true) followed by getVideoMobileNetworkPlay()
		// still gives false.
		return null == mListener ? new AppDataListener() {

			@Override
			public void xlLog(String tag, String id, String msg) {
			}

            @Override
            public String getSignParams(String uriPath, int methodPost) {
                return "";
            }

			@Override
			public boolean isChineseVersion() {
				return true;
			}

			@Override
			public boolean isDeveloperVersion() {
				return false;
			}

			@Override
			public String getDeviceInfo() {
				// The fallback's string getters, Application included, return null rather than an
				// empty value, so callers must handle null until init has run.
				return null;
			}

			@Override
			public String getDeviceVersion() {
				return null;
			}

			@Override
			public String getAppVersion() {
				return null;
			}

			@Override
			public String getHost() {
				return null;
			}

			@Override
			public String getAppPath() {
				return null;
			}

			@Override
			public Application getApplication() {
				return null;
			}

			@Override
			public boolean getVideoMobileNetworkPlay() {
				return false;
			}

			@Override
			public void setVideoMobileNetworkPlay(boolean value) {
			}

			@Override
			public void saveDlnaOrHdmiState(boolean isDlnaOrHdmi, String hdmiCode, String hdmiName, int level) {
			}

			@Override
			public void clearDownloadLibCache() {
			}

			@Override
			public String getUserId() {
				return null;
			}

			@Override
			public String getUserInfo() {
				return null;
			}

			@Override
			public String getDeviceSNCode() {
				return null;
			}

			@Override
			public boolean isLan() {
				return false;
			}

			@Override
			public boolean isDeviceOnline() {
				return false;
			}
			@Override
			public boolean shouldLanProtocolSecret() {
				return false;
			}
			@Override
			public boolean isLeboSwitchOn() {
				return false;
			}

			@Override
			public boolean isSignError(Response response) {
				return false;
			}

            @Override
            public void jumpToWebPage(final Context context, String url, String title) {
            }

			@Override
			public boolean isCoturn() {
				return false;
			}
        } : mListener;
	}

	/**
	 * Contract the host implements; every method is called back by the module, so an
	 * implementation must answer all of them.
	 */
	public interface AppDataListener {

		/**
		 * 是否为中文版本
		 *
		 * @return
		 */
		boolean isChineseVersion();

		/**
		 * 是否为开发版
		 *
		 * @return
		 */
		boolean isDeveloperVersion();

		/**
		 * 获取设备信息
		 *
		 * @return
		 */
		String getDeviceInfo();

		/**
		 * 获取设备版本号
		 *
		 * @return
		 */
		String getDeviceVersion();

		/**
		 * 获取app版本号
		 *
		 * @return
		 */
		String getAppVersion();

		/**
		 * 获取服务器地址
		 *
		 * @return
		 */
		String getHost();
		/**
		 * Passed to VodApplication.attach by init together with getApplication.
		 */
		String getAppPath();

		/**
		 * 获取Application
		 *
		 * @return
		 */
		Application getApplication();

		/**
		 * 是否通过手机网络播放
		 *
		 * @return
		 */
		boolean getVideoMobileNetworkPlay();

		/**
		 * 设置手机网络是否播放，true:在手机网络环境下播放
		 *
		 * @param value
		 */
		void setVideoMobileNetworkPlay(boolean value);

		/**
		 * 保存投屏状态
		 *
		 * @param isDlnaOrHdmi
		 *            是否是dlna协议，是true，否false
		 * @param hdmiCode
		 *            hdmi的code
		 * @param hdmiName
		 *            hdmi的名字
		 * @param level
		 *            dlna的音量[0-100]
		 */
		void saveDlnaOrHdmiState(boolean isDlnaOrHdmi, String hdmiCode, String hdmiName, int level);

		/**
		 * 清除dlna缓存
		 */
		void clearDownloadLibCache();

        /**
         * 获取签名，比如http的header参数
         *
         * @param uriPath
         * @param methodPost
         * @return
         */
        String getSignParams(String uriPath, int methodPost);

        /**
		 * 获取用户id
		 * @return
		 */
		String getUserId();

        /**
         * 日志打印
         * @param level
         * @param tag
         * @param msg
         */
        void xlLog(String level, String tag, String msg);

		/**
		 * 获取安全中心userinfo，为null时表示没有
		 * @return
		 */
		String getUserInfo();

		/**
		 * 获取当前绑定的设备
		 * @return
		 */
		String getDeviceSNCode();

		/**
		 * 判断当前是否在线
		 * @return
		 */
		boolean isLan();

		boolean isDeviceOnline();

		boolean shouldLanProtocolSecret();
		boolean isLeboSwitchOn();

        /***
         * 检测是否签名出错
         *
         * @param response
         * @return true:表示签名出错。
         */
        boolean isSignError(Response response);
        void jumpToWebPage(Context context, String url, String title);
		boolean isCoturn();
	}
}
