package com.cyvolio.yueyangvod.utils;

import android.os.Build;

public class AndroidConfig {

	/**
	 * True when the running Android is at least the given API level.
	 */
	public static boolean isSDKSupport(int sdkVersion) {
		return Build.VERSION.SDK_INT >= sdkVersion;
	}
}
