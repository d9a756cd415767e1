/*
 * Sends the soft player's error lines to the module log at error level.
 */
package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import com.cyvolio.yueyangvod.utils.XLLogVod;

public class LogOutput {

	public static void err(String tag, String msg) {
		XLLogVod.e(tag, msg);
	}
}
