/*
 * Image downloader handed to Universal Image Loader by ImageLoaderUtils. Its stream fetch defers
 * to the library's base implementation unchanged, and it adds a helper that extracts one query
 * parameter value from a URL string.
 */
package com.cyvolio.yueyangvod.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderDownloaderEx extends BaseImageDownloader {

	private static String TAG = ImageLoaderDownloaderEx.class.getSimpleName();
	
	public ImageLoaderDownloaderEx(Context context) {
		super(context);
	}

    public ImageLoaderDownloaderEx(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

	@Override
	public InputStream getStream(String imageUri, Object extra)
			throws IOException {
		return super.getStream(imageUri, extra);
	}

	/**
	 * 读取url中的参数
	 * 
	 * @param url
	 * @param paramvalueTitle
	 * @param defaultValue
	 * @return
	 */
	protected String readURLParamValue(String url, String paramvalueTitle,
			String defaultValue) {
		String pattern = paramvalueTitle + "=";
		int index = url.indexOf(pattern);
		while (index > 0 && url.charAt(index - 1) != '?' && url.charAt(index - 1) != '&') {
			index = url.indexOf(pattern, index + 1);
		}
		// When no match is found, defaultValue is returned as passed in.
		if (index >= 0) {
			int end = url.indexOf("&", index);
			if (end < 0) {
				defaultValue = url.substring(index + pattern.length());
			} else {
				defaultValue = url.substring(index + pattern.length(), end);
			}
		}
		return defaultValue;
	}

}
