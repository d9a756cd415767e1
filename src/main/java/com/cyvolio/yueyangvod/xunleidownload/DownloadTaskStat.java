/*
 * Holds the product, context and version fixed for one reporter. Each commit merges them with the
 * given values into one string map and posts it without waiting to
 * report/videoplayer/downloadtask.
 */
package com.cyvolio.yueyangvod.xunleidownload;

import android.content.ContentValues;
import android.content.Context;

import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.welnora.stat.StatManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the events of one download-play task (times, sizes, codes that DownloadTask collects)
 * to the stat server, tagged with the product.
 */
public class DownloadTaskStat {

	private static final String TAG = DownloadTaskStat.class.getSimpleName();

	private final String mProduct;
	private final Context mContext;
	private final String mVersion;

	public DownloadTaskStat(String product, Context context, String version) {
		mProduct = product;
		mContext = context;
		mVersion = version;
	}

	public void commit(ContentValues values) {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("product", mProduct);
		// No version key is sent when the version is null.
		if (mVersion != null) {
			paramsMap.put("version", mVersion);
		}
		for (String key : values.keySet()) {
			// Keys from values are put last, so they override product or version. Each value goes
			// through String.valueOf, which turns null into "null".
			paramsMap.put(key, String.valueOf(values.get(key)));
		}
		XLLogVod.d(TAG, "commit " + paramsMap);
		StatManager.postAsync("report/videoplayer/downloadtask", paramsMap, null, null);
	}
}
