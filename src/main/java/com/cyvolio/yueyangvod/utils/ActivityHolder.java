/*
 * Keeps static lists of registered activities and services in registration order, treating the end
 * of the activity list as the top, and uses them to finish everything at once or to finish
 * activities by class. The finish and single* methods call finish() or stopSelf() but, except
 * singleTop, leave entries listed until removeActivity or removeService is called. Only
 * getInstance is synchronized; the lists are used without locking.
 */
package com.cyvolio.yueyangvod.utils;

import android.app.Activity;
import android.app.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 管理器：维护 Activity 栈和 Service 栈，可一次性退出整个应用程序，带 Log 开关。
 * 
 * 单例模式。
 * 
 */
public class ActivityHolder {

	private static ActivityHolder activityHolder;
	
	private static final String TAG = ActivityHolder.class.getSimpleName();
	/**
	 * Public and mutable, so any caller can switch this class's logging at runtime.
	 */
	public static boolean LogButton = true;// 输出Log开关
	private static List<Activity> activityList = new ArrayList<Activity>();
	private static List<Service> serviceList = new ArrayList<Service>();

	private ActivityHolder() {
	}

	public static synchronized ActivityHolder getInstance() {
		if (null == activityHolder)
			activityHolder = new ActivityHolder();
		return activityHolder;
	}

	// 添加Activity 到管理栈
	public void addActivity(Activity activity) {
		try {
			if (activity != null && activityList != null) {
				// A re-added activity is moved to the end instead of duplicated, so it becomes
				// current; e.g. [A,B] plus A again gives [B,A].
				if (contains(activity)) {
					removeActivity(activity);
					activityList.add(activityList.size(), activity);
				} else {
					activityList.add(activity);
				}
				if (LogButton)
					XLLogVod.i(TAG, "addActivity:" + activity + ";activityList.size=" + activityList.size());
			}
		} catch (Exception e) {
			if (LogButton)
				XLLogVod.e(TAG, "addActivity异常:" + e.getMessage());
		}
	}

	// 添加Service 到管理栈
	public void addService(Service service) {
		try {
			// Services are not moved on re-add; a duplicate is ignored and keeps its position.
			if (service != null && serviceList != null && !serviceList.contains(service)) {
				serviceList.add(service);
				if (LogButton)
					XLLogVod.i(TAG, "addService:" + service + ";serviceList.size=" + serviceList.size());
			}
		} catch (Exception e) {
			if (LogButton)
				XLLogVod.e(TAG, "addService异常:" + e.getMessage());
		}
	}

	public boolean contains(Activity act) {
		return activityList.contains(act);
	}

	// 结束所有Activity & Service
	public void finishAllActivity() {
		if (LogButton)
			XLLogVod.i(TAG, "finishAllActivity:Activitys=" + activityList.size() + ",Services=" + serviceList.size());
		if (activityList != null) {
			// Walks from the end so the newest activity finishes first.
			for (int i = activityList.size() - 1; i >= 0; i--) {
				Activity activity = activityList.get(i);
				if (activity != null)
					activity.finish();
			}
		}
		if (serviceList != null) {
			for (int i = serviceList.size() - 1; i >= 0; i--) {
				Service service = serviceList.get(i);
				if (service != null)
					service.stopSelf();
			}
		}
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	// 获取当前Activity（栈中最后一个，压入）
	public Activity getCurrentActivity() {
		Activity activity = null;
		// Returns null when no activity is registered.
		if (activityList != null && activityList.size() > 0) {
			activity = activityList.get(activityList.size() - 1);
		}
		return activity;
	}

	public List<Service> getServiceList() {
		return serviceList;
	}

	public boolean hasActivity() {
		// A registered service alone is enough to return true.
		if ((activityList != null && activityList.size() > 0) || (serviceList != null && serviceList.size() > 0)) {
			return true;
		}
		return false;
	}

	// 从管理栈删除Activity
	public void removeActivity(Activity activity) {
		try {
			if (activityList != null) {
				// Removal uses equals(); an absent activity only logs and leaves the list
				// unchanged.
				boolean result = activityList.remove(activity);
				if (LogButton) {
					if (result)
						XLLogVod.i(TAG, "removeActivity:" + activity + ";activityList.size=" + activityList.size());
					else
						XLLogVod.i(TAG, "removeActivity:" + activity + "失败,Activity栈中无此Activity;activityList.size="
								+ activityList.size());
				}
			}
		} catch (Exception e) {
			if (LogButton)
				XLLogVod.e(TAG, "removeActivity异常:" + e.getMessage());
		}
	}

	// 从管理栈删除Service
	public void removeService(Service service) {
		try {
			if (serviceList != null) {
				boolean result = serviceList.remove(service);
				if (LogButton) {
					if (result)
						XLLogVod.i(TAG, "removeService:" + service + ";serviceList.size=" + serviceList.size());
					else
						XLLogVod.i(TAG, "removeService:" + service + "失败;serviceList.size=" + serviceList.size());
				}
			}
		} catch (Exception e) {
			if (LogButton)
				XLLogVod.e(TAG, "removeService异常:" + e.getMessage());
		}
	}

	// 关闭除传入Activity外的所有Activity
	public void singleHome(Activity activity) {
		if (activity != null) {
			// Compares by reference, so only the exact passed instance survives; if it is not
			// listed, every listed activity is finished.
			for (int i = 0; i < activityList.size(); i++) {
				if (activityList.get(i) != activity) {
					activityList.get(i).finish();
				}
			}
		}
	}

	// 关闭与传入Activity同类型的其他Activity，只保留一个
	public void singleOne(Activity activity) {
		if (activity != null) {
			// Matches by full class name; e.g. [A1,B,A2] with A2 passed finishes only A1.
			String ac = activity.getClass().getName();
			for (int i = 0; i < activityList.size(); i++) {
				if (activityList.get(i).getClass().getName().equals(ac)) {
					if (activityList.get(i) != activity) {
						activityList.get(i).finish();
					}
				}
			}
		}
	}

	// 从栈中第一个同类型Activity起，关闭其后除传入Activity外的所有Activity
	public void singleTask(Activity activity) {
		if (activity != null) {
			String ac = activity.getClass().getName();
			// Finishes everything from the first same-class entry to the top except the passed
			// one; e.g. [A,B1,C,B2] with B2 passed finishes B1 and C, leaving A.
			for (int i = 0; i < activityList.size(); i++) {
				if (activityList.get(i).getClass().getName().equals(ac)) {
					for (int j = i; j < activityList.size(); j++) {
						if (activityList.get(j) != activity) {
							activityList.get(j).finish();
						}
					}
					break;
				}
			}
		}
	}

	// 栈顶两个Activity都与传入Activity同类型时，移除并关闭传入的Activity
	public void singleTop(Activity activity) {
		if (activity != null) {
			// Acts only when the two top entries share the passed activity's class; e.g. [A,B1,B2]
			// with B2 passed removes and finishes B2, while [B1,A,B2] does nothing.
			int siz = activityList.size();
			if (siz >= 2) {
				String thisTop = activity.getClass().getName();
				String activityTop = activityList.get(siz - 1).getClass().getName();
				String activityTop_1 = activityList.get(siz - 2).getClass().getName();
				if (thisTop.equals(activityTop) && thisTop.equals(activityTop_1)) {
					if (LogButton)
						XLLogVod.i(TAG, "singleTop类型" + activity + "在列表顶层存在2个，关闭掉当前Activity");
					activityList.remove(activity);
					activity.finish();
				}
			}
		}
	}
}
