/*
 * Records finished uploads in a greenDAO table through one lazily created instance. saveOne and
 * saveAll skip any task whose local file path is already stored, so in practice the local path
 * works as the key. Each record carries the current user id, the device, the paths, the size and
 * the time it was saved. Each method catches and prints its own exceptions: queries then return
 * false or null and writes are dropped, and the DAO is looked up once and cached.
 */
package com.welnora.minecloud.ui.upload;

import com.welnora.minecloud.db.DatabaseHelper;
import com.welnora.minecloud.db.entity.UploadHistory;
import com.welnora.minecloud.db.entity.UploadHistoryDao;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.user.UserCenter;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public class UploadHistoryManager {
	
	private static UploadHistoryManager instance;
	private UploadHistoryDao historyDao;
	
	private UploadHistoryManager() {
	}
	
	public static UploadHistoryManager getInstance() {
		if (instance == null) {
			instance = new UploadHistoryManager();
		}
		return instance;
	}
	
	/**
	 * If the session lookup throws, this returns null, and the NullPointerException that follows
	 * in a caller is caught by that caller's own catch block.
	 */
	private UploadHistoryDao getHistoryDao() {
		try {
			if (historyDao == null) {
				historyDao = DatabaseHelper.getInstance().getMainDaoSession().getUploadHistoryDao();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return historyDao;
	}
	
	/**
	 * 保存到上传记录
	 */
	public synchronized void saveAll(List<UploadTaskInfo> uploadTasks) {
		try {
			for (UploadTaskInfo taskInfo : uploadTasks) {
				if (!isRecorded(taskInfo)) {
					UploadHistory history = new UploadHistory();
					// The user id comes from UserCenter at save time, and the upload time is the
					// current time in milliseconds.
					history.setUserId(UserCenter.getInstance().getUserId());
					history.setDeviceId(taskInfo.getDeviceId());
					history.setLocalPath(taskInfo.getLocalFilePath());
					history.setFileSize(taskInfo.getFileSize());
					history.setRemotePath(taskInfo.getRemoteDir());
					history.setUploadTime(System.currentTimeMillis());
					getHistoryDao().insert(history);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 是否已完成
	 */
	public boolean isRecorded(UploadTaskInfo taskInfo) {
		return existsByLocalPath(taskInfo.getLocalFilePath());
	}
	
	/**
	 * 根据localPath查询是否存在
	 */
	public boolean existsByLocalPath(String localPath) {
		try {
			// A raw "localPath=?" condition with the path as its bound argument; a failed query
			// returns false, so the task counts as not yet recorded.
			return getHistoryDao().queryBuilder()
					.where(new WhereCondition.StringCondition("localPath=?", localPath), new WhereCondition[0])
					.count() > 0L;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取所有的上传历史
	 */
	public List<UploadHistory> getAllHistory() {
		try {
			// Returns null on failure, which differs from an empty list when there is no history.
			return getHistoryDao().queryBuilder().list();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 保存到上传记录
	 */
	public synchronized void saveOne(UploadTaskInfo taskInfo) {
		try {
			if (!isRecorded(taskInfo)) {
				UploadHistory history = new UploadHistory();
				history.setUserId(UserCenter.getInstance().getUserId());
				history.setDeviceId(taskInfo.getDeviceId());
				history.setLocalPath(taskInfo.getLocalFilePath());
				history.setFileSize(taskInfo.getFileSize());
				history.setRemotePath(taskInfo.getRemoteDir());
				history.setUploadTime(System.currentTimeMillis());
				getHistoryDao().insert(history);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空
	 */
	public synchronized void clearAll() {
		try {
			// Deletes every row for every user and device.
			getHistoryDao().deleteAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
