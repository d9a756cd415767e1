/*
 * Tracks activities in one static list ordered by when each was last added, and treats the last
 * element as the top activity. Adding an activity that is already present moves it to the end.
 * finishAllActivities calls finish on every entry from the top down. The singleton instance holds
 * no state of its own; every method works on the shared static list.
 */
package com.welnora.minecloud.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHolder {

	private static List<Activity> activityList = new ArrayList<Activity>();
	
	private static ActivityHolder instance;
	
	private static final String TAG = ActivityHolder.class.getSimpleName();

	/**
	 * When true, add, remove and finish-all are logged, along with any exception caught in add or
	 * remove.
	 */
	public static boolean debugEnabled = true;

	public static synchronized ActivityHolder getInstance() {
		if (instance == null) {
			instance = new ActivityHolder();
		}
		return instance;
	}

	private ActivityHolder() {
		
	}

	/**
	 * 添加Activity
	 * 
	 */
	public void addActivity(Activity activity) {
		try {
			if (activity != null && activityList != null) {
				// Removing and then appending moves an existing entry to the top instead of
				// storing it twice. Adding at index size is the same as appending.
				if (containsActivity(activity)) {
					removeActivity(activity);
					activityList.add(activityList.size(), activity);
				} else {
					activityList.add(activity);
				}
				
				if (debugEnabled) {
					XLLog.c(TAG, "addActivity:" + activity +  ";activityList.size="+activityList.size());
				}
			}
		} catch (Exception e) {
			if (debugEnabled) {
				XLLog.g(TAG, "addActivity异常:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the live shared list, not a copy, so changes made through it alter the holder's
	 * state.
	 */
	public List<Activity> getActivityList() {
	    return activityList;
	}

	/**
	 * 删除指定的Activity
	 * 
	 */
	public void removeActivity(Activity activity) {
		try {
			if (activity != null && activityList != null) {
				boolean remove=activityList.remove(activity);
				if (debugEnabled) {
					if (remove){
						XLLog.c(TAG, "removeActivity:" + activity +  ";activityList.size="+activityList.size());
					} else {
						XLLog.c(TAG, "removeActivity:" + activity +  "失败,Activity栈中无此Activity;activityList.size="+activityList.size());
					}
				}
			}
		} catch (Exception e) {
			if (debugEnabled) {
				XLLog.g(TAG, "removeActivity异常:"+e.getMessage());
			}
		}
	}

	/**
	 * 是否有Activity
	 * 
	 */
	public boolean hasActivities() {
		return activityList != null && activityList.size() > 0;
	}

	/**
	 * 是否包含
	 * 
	 */
	public boolean containsActivity(Activity activity) {
		return activityList.contains(activity);
	}

	/**
	 * 结束所有的Activity
	 * 
	 */
	public void finishAllActivities() {
		if (debugEnabled) {
			XLLog.c(TAG, "finishAllActivity:Activitys=" + activityList.size());
		}
		
		if (activityList != null) {
			// Walking from the last index down keeps the indices not yet visited valid, even if an
			// entry is removed from the list during the loop.
			for (int i = activityList.size() - 1; i >= 0; i--) {
				Activity activity = activityList.get(i);
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}
	
	/**
	 * 获取top activity
	 */
	public Activity getTopActivity(){
		Activity topActivity = null;
		if(activityList != null &&  activityList.size() > 0){
			topActivity = activityList.get(activityList.size() - 1);
		}
		return topActivity;
	}
}
