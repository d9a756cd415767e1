package com.cyvolio.yueyangvod.utils;

import com.cyvolio.yueyangvod.common.VodManager;

/**
 * The signed-in user, as the host app knows it.
 */
public class UserUtil {

	public static String getUserId() {
		return VodManager.getInstance().getAppDataListener().getUserId();
	}
}
