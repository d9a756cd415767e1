/*
 * Image downloader that passes every request straight through to the Universal Image Loader base
 * downloader, adding a helper that reads one parameter value out of a URL-style query string.
 */
package com.welnora.minecloud.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderDownloaderEx extends BaseImageDownloader {

	private static String TAG = ImageLoaderDownloaderEx.class.getSimpleName();

	public ImageLoaderDownloaderEx(Context context) {
		super(context);
	}

	public ImageLoaderDownloaderEx(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	//获取字符串中的指定参数的值
	protected String getParamValue(String str, String cParam, String defalue) {
		String retVal = defalue;
		String pTem = cParam + "=";

		int pIndex = str.indexOf(pTem);
		// A match at index 0 is accepted as it is, and a match not preceded by '?' or '&' is
		// skipped so that "sh=" does not count as "h=".
		while (pIndex > 0 && str.charAt(pIndex - 1) != '?' && str.charAt(pIndex - 1) != '&') {
			pIndex = str.indexOf(pTem, pIndex + 1);
		}
		// When the key is absent the loop leaves pIndex at -1 and the default is returned
		// unchanged.
		if (pIndex >= 0) {
			int endIndex = str.indexOf("&", pIndex);
			if (endIndex < 0) {
				retVal = str.substring(pIndex + pTem.length());
			} else {
				retVal = str.substring(pIndex + pTem.length(), endIndex);
			}
		}

		return retVal;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra)
			throws IOException {
		return super.getStream(imageUri, extra);
	}
}
