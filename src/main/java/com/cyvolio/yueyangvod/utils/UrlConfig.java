package com.cyvolio.yueyangvod.utils;

import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.cyvolio.yueyangvod.vodplayer.mediaplayer.MediaPlayerProxy;

/**
 * Where the soft player's native libraries (zip, one per CPU family) are fetched from, and the
 * MD5 each zip must have to be installed. The lib server publishes no checksum known to this
 * build, so the MD5s are empty and no downloaded zip passes the check.
 */
public class UrlConfig {

	private static final String VOD_PLAYER_LIB_PATH = "/v1/player/lib/" + MediaPlayerProxy.NATIVE_LIBRARY_VERSION + "/";

	public static String getVodPlayerLibUrlX86() {
		return UrlConstants.VOD_BASE_HOST + VOD_PLAYER_LIB_PATH + "x86.zip";
	}

	public static String getVodPlayerLibUrlArmv6vfp() {
		return UrlConstants.VOD_BASE_HOST + VOD_PLAYER_LIB_PATH + "armv6vfp.zip";
	}

	public static String getVodPlayerLibMD5X86() {
		return "";
	}

	public static String getVodPlayerLibMD5Armv6vfp() {
		return "";
	}
}
