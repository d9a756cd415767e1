/*
 * Static helpers that open the system wireless settings screen and read the state and type of the
 * active or preferred network from ConnectivityManager. Each method looks the service up afresh
 * and keeps no state, and the class cannot be instantiated. Network types are ConnectivityManager
 * constants, with -1 meaning none found.
 */
package com.welnora.minecloud.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Wifi及移动网络工具类
 * 
 */

public class WirelessUtils {
	private WirelessUtils() {
		// This utility class is not publicly instantiable
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 打开无线连接设置
	 */
	public static void openWirelessSettings(Activity activity) {
		Intent intent;
		// API levels above 10 use the public settings action. Older levels target the settings
		// app's WirelessSettings component explicitly, with a VIEW action.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			//sdk 3.0 之后
			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction("android.intent.action.VIEW");
		}

		// activity must be non-null. An ActivityNotFoundException from startActivity is not caught
		// here.
		activity.startActivity(intent);
	}

	public static boolean isActiveNetworkConnected(Context cxt) {
		ConnectivityManager manager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Requires both isConnected and the CONNECTED state. A missing service or no active
			// network gives false.
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 返回当前网络是否使用是 wifi 网络
	 */
	public static boolean isWifiActive(Context context) {
		boolean isWifi = false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			try {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				// With no active network, info is null, and the caught NullPointerException leaves
				// the result false.
				isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
			} catch (Exception e) {

			}
		}
		return isWifi;
	}

	/**
	 * 返回当前活动网络的类型，可能包括wifi， mobile等，具体参看{@link ConnectivityManager}
	 * 
	 * @return 当前活动网络的类型, for example
	 *         {@link ConnectivityManager#TYPE_WIFI},
	 *         {@link ConnectivityManager#TYPE_MOBILE},
	 *         {@link ConnectivityManager#TYPE_ETHERNET},
	 *         {@link ConnectivityManager#TYPE_DUMMY} ，未连接时返回 -1
	 */
	public static int getActiveNetworkType(Context cxt) {
		// 判断当前连接的网络类型
		ConnectivityManager manager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Unlike NetworkUtils.getActiveNetworkType, an active network that is not yet
			// connected also yields -1.
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				return info.getType();
			}
		}
		//其他和没有连接的情况统一用-1 表示
		return -1;
	}

	/**
	 * 获取优先类型的网络类型：以太网优先于 wifi，wifi 优先于移动网络，
	 * 都未连接时返回当前活动网络的类型
	 */
	public static int getBestNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = (manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		NetworkInfo wifiInfo = (manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		NetworkInfo eth0Info = (manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET));

		int netType = -1;
		// Each later line overrides the earlier ones, so ethernet beats Wi-Fi and Wi-Fi beats
		// mobile. Example: with mobile and Wi-Fi up and ethernet down, the value goes TYPE_MOBILE,
		// then TYPE_WIFI, and stays TYPE_WIFI.
		netType = (mobileInfo == null || !mobileInfo.isConnected() ? netType : ConnectivityManager.TYPE_MOBILE);
		netType = (wifiInfo == null || !wifiInfo.isConnected() ? netType : ConnectivityManager.TYPE_WIFI);
		netType = (eth0Info == null || !eth0Info.isConnected() ? netType : ConnectivityManager.TYPE_ETHERNET);
		// Only when none of the three is connected does the active network's type apply, even if
		// that network is not connected. No active network leaves -1.
		if (netType == -1 && manager != null && manager.getActiveNetworkInfo() != null) {
			netType = manager.getActiveNetworkInfo().getType();
		}
		return netType;
	}

	/**
	 * @return 返回当前活动的网络的类型名称
	 */
	public static String getActiveNetworkTypeName(Context cxt) {
		ConnectivityManager manager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Uses isAvailable rather than isConnected, so an available active network that is not
			// connected still returns its type name; otherwise the result is null.
			if (info != null && info.isAvailable()) {
				return info.getTypeName();
			}
		}

		return null;
	}
}
