/*
 * Queries ActivityManager and PackageManager about running processes, tasks and installed
 * packages. Only getMainProcessPid keeps state, caching its result in static fields shared across
 * calls and threads without locking. The top-task helpers build on getRunningTasks(1), and the
 * own-package checks compare their results with the caller's package name.
 */
package com.welnora.minecloud.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

	static List<RunningAppProcessInfo> runningProcesses = null;
	/**
	 * A value of 0 means the main process has not been found yet, so a failed lookup is retried on
	 * the next call.
	 */
	static int mainPid = 0;

	public static String getCurrentProcessName(Context cxt) {
		// Matches the caller's own pid against the running processes. It returns null when the
		// service, the list or a match is missing.
		int pid = Process.myPid();
		ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> infos = manager == null ? null : manager.getRunningAppProcesses();
		if (infos != null) {
			for (RunningAppProcessInfo info : infos) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/**
	 * @param processName
	 *            进程的名字
	 * @return 该进程是否已经启动运行
	 */
	public static boolean isProcessRunning(Context cxt, String processName) {
		int pid = Process.myPid();
		ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			List<RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
			// A process with this name counts only when its pid differs from the caller's, so
			// asking about the caller's own process name gives false.
			for (RunningAppProcessInfo info : infos) {
				if (info.processName.equals(processName) && info.pid != pid) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return 返回该应用的包名
	 */
	public static String getPackageName(Context cxt) {
		return cxt.getPackageName();
	}

	/**
	 * @return 该应用安装。
	 */
	public static boolean isPackageInstalled(Context cxt, String packageName) {
		boolean found = false;
		PackageManager pm = cxt.getPackageManager();
		// Scans every installed package in turn. packageName must be non-null because equals is
		// called on it.
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		if (infos != null) {
			for (int i = 0; i < infos.size(); i++) {
				if (packageName.equals(infos.get(i).packageName)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * @return 获取在最顶层的任务所在的包的包名
	 */
	public static String getTopTaskPackageName(Context cxt) {
		ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE) ;
		List<RunningTaskInfo> infos = manager == null ? null : manager.getRunningTasks(1);
		// The single entry from getRunningTasks(1) is the top task, and its base activity supplies
		// the package name.
		return (infos != null && infos.size() > 0) ? infos.get(0).baseActivity.getPackageName() : null;
	}

	public static boolean hasActivityForAction(Context cxt, String action) {
		PackageManager pm = cxt.getPackageManager();
		Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY limits the match to activities that accept the DEFAULT category.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (infos.size() > 0);
	}

	

	/**
	 * @return 该应用的任务是否在最顶层
	 */
	public static boolean isTopTaskOwnPackage(Context cxt) {
		String myPkg = getPackageName(cxt);
		String top = getTopTaskPackageName(cxt);
		return top != null ?  myPkg.equals(top) : false ;
	}

	/**
	 * @return 获取最顶层 Activity 所属的包的包名
	 */
	public static String getTopActivityPackageName(Context cxt) {
		ActivityManager manager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE) ;
		List<RunningTaskInfo> infos = manager == null ? null : manager.getRunningTasks(1);
		// Uses topActivity rather than baseActivity, so the result can differ from
		// getTopTaskPackageName when a task mixes packages.
		return (infos != null && infos.size() > 0) ? infos.get(0).topActivity.getPackageName() : null;
	}

	

	/**
	 * @return 最顶层的 Activity 是否属于本包的
	 */
	public static boolean isTopActivityOwnPackage(Context cxt) {
		String myPkg = getPackageName(cxt);
		String topPkg = getTopActivityPackageName(cxt);
		// If the top package is null, equals returns false.
		return myPkg.equals(topPkg);
	}

	public static int getMainProcessPid(Context context) {
		// The process with the fixed name is looked up only on the first call, or while no pid has
		// been found; later calls return the cached pid.
		if (mainPid == 0) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				runningProcesses = am.getRunningAppProcesses();
				for (RunningAppProcessInfo info : runningProcesses) {
					if (info.processName.equals("com.cyvolio.kankan")) {
						mainPid = info.pid;
						break;
					}
				}
			}
		}
		return mainPid;
	}
}
