/*
 * Holds one upload record: user, device, local and remote paths, upload time, size and five spare
 * text fields, all nullable. Equality and hashing use localPath alone, so hash-based collections
 * keep one record per local path. __setDaoSession sets the DAO reference, which is transient.
 * delete, refresh and update work only on an attached instance and throw DaoException otherwise,
 * including on a deserialized copy.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

import java.io.Serializable;

import org.greenrobot.greendao.DaoException;

public final class UploadHistory extends BaseJavaBean implements Serializable {
	
	/**
	 * Set explicitly rather than computed from the class shape, so compatible changes do not make
	 * older serialized instances unreadable.
	 */
	private static final long serialVersionUID = -2189693170348386901L;

	private Long id;
	private String userId;
	private String deviceId;
	private String localPath;
	private Long uploadTime;//上传时间
	private String remotePath;
	private Long fileSize;   
	private String extraField1;
	private String extraField2;
	private String extraField3;
	private String extraField4;
	private String extraField5;
	public UploadHistory() {
	}
	public UploadHistory(Long id, String userId, String deviceId,
			String localPath, Long uploadTime, String remotePath, Long fileSize,
			String extraField1, String extraField2, String extraField3,
			String extraField4, String extraField5) {
		this.id = id;
		this.userId = userId;
		this.deviceId = deviceId;
		this.localPath = localPath;
		this.uploadTime = uploadTime;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		this.extraField1 = extraField1;
		this.extraField2 = extraField2;
		this.extraField3 = extraField3;
		this.extraField4 = extraField4;
		this.extraField5 = extraField5;
	}

	public String getDeviceId() {
		return deviceId;
	}
	public String getExtraField1() {
		return extraField1;
	}
	public String getExtraField2() {
		return extraField2;
	}
	public String getExtraField3() {
		return extraField3;
	}
	public String getExtraField4() {
		return extraField4;
	}
	public String getExtraField5() {
		return extraField5;
	}
	public Long getFileSize() {
		return fileSize;
	}
	public Long getId() {
		return id;
	}
	public String getLocalPath() {
		return localPath;
	}
	public String getRemotePath() {
		return remotePath;
	}
	public Long getUploadTime() {
		return uploadTime;
	}
	public String getUserId() {
		return userId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setExtraField1(String extraField1) {
		this.extraField1 = extraField1;
	}
	public void setExtraField2(String extraField2) {
		this.extraField2 = extraField2;
	}
	public void setExtraField3(String extraField3) {
		this.extraField3 = extraField3;
	}
	public void setExtraField4(String extraField4) {
		this.extraField4 = extraField4;
	}
	public void setExtraField5(String extraField5) {
		this.extraField5 = extraField5;
	}
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	public void setUploadTime(Long uploadTime) {
		this.uploadTime = uploadTime;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	@Override
	public int hashCode() { //重写
		// Consistent with equals, since both use only localPath; a null localPath throws
		// NullPointerException here, so a record needs a path before it enters a HashSet or
		// HashMap.
		return localPath.hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		UploadHistory UploadHistory = (UploadHistory) obj;
		// Records with the same localPath are equal even when id, remote path or time differ, so
		// two uploads of one file to different remote paths compare equal.
		return this.localPath.equals(UploadHistory.localPath);
	}
	/**
	 * Transient, so a deserialized copy starts with a null DAO and must be attached again through
	 * __setDaoSession.
	 */
	private transient UploadHistoryDao myDao;

	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity: myDao becomes null and delete, refresh and update then
		// throw.
		myDao = daoSession != null ? daoSession.getUploadHistoryDao() : null;
	}

	private transient DaoSession daoSession;

	/**
	* Deletes this entity through its DAO.
	* Entity must be attached to a DAO context.
	*/
	public void delete() {
		// Fails fast with DaoException when the entity was never attached or has been detached.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}    
		myDao.delete(this);
	}

	/**
	* Reloads this entity through its DAO.
	* Entity must be attached to a DAO context.
	*/
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}    
		myDao.refresh(this);
	}

	/**
	* Updates this entity through its DAO.
	* Entity must be attached to a DAO context.
	*/
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}    
		myDao.update(this);
	}
}
