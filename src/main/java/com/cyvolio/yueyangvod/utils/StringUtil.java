package com.cyvolio.yueyangvod.utils;

import android.text.TextUtils;

public class StringUtil {

	/**
	 * The last path segment of a url or path, without its query or fragment;
	 * "http://a/b/movie.mp4?x=1" gives "movie.mp4".
	 */
	public static String parseFileName(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
