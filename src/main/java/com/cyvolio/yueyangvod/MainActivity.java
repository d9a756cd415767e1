/*
 * Shows the main layout, then asks the package manager for the activities that answer a main
 * intent in the launcher category and keeps that list in mApps.
 */
package com.cyvolio.yueyangvod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class MainActivity extends Activity {

	private final static String TAG = MainActivity.class.getSimpleName();
	private List<ResolveInfo> mApps;

	/**
	 * Passing 0 as the flags means no extra match options. The result has one ResolveInfo per
	 * matching activity, including this app's own launcher entry.
	 */
	private void loadApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadApps();
	}

}
