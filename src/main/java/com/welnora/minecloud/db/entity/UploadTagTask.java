/*
 * Holds a record tied to an upload task: user, device and upload task ids, tags and tagIds, two
 * timestamps, uploadRealPath, hasAddTag, retryTimes and five spare text fields. Every field is
 * boxed or a String, so any of them can be null. DAO access works as in UploadHistory:
 * __setDaoSession attaches the entity, and delete, refresh and update throw DaoException while it
 * is detached. The class does not override equals or hashCode itself.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

import java.io.Serializable;

import org.greenrobot.greendao.DaoException;

public final class UploadTagTask extends BaseJavaBean implements Serializable {
	/**
	 * Set explicitly so compatible class changes do not break reading older serialized instances.
	 */
	private static final long serialVersionUID = -2189693170348386905L;
	private Long id;
	private String userId;
	private String deviceId;
	private String uploadTaskId;
	private String tags;
	private String tagIds;
	private Long createTimestamp;
	private Long tagTimestamp;
	private String uploadRealPath;
	/**
	 * Boolean rather than boolean, so null is a third state apart from false; using it directly in
	 * a condition throws NullPointerException when it is unset.
	 */
	private Boolean hasAddTag;
	/**
	 * Null unless set, so arithmetic on it needs a null check before unboxing.
	 */
	private Integer retryTimes;
	private String extraField1;
	private String extraField2;
	private String extraField3;
	private String extraField4;
	private String extraField5;
	public UploadTagTask() {
	}
	/**
	 * Takes all sixteen fields positionally in declaration order; swapping two String or Long
	 * arguments still compiles, so callers must keep the order.
	 */
	public UploadTagTask(Long id, String userId, String deviceId,
			String uploadTaskId, String tags, String tagIds, Long createTimestamp,
			Long tagTimestamp, String uploadRealPath, Boolean hasAddTag,
			Integer retryTimes, String extraField1, String extraField2,
			String extraField3, String extraField4, String extraField5) {
		this.id = id;
		this.userId = userId;
		this.deviceId = deviceId;
		this.uploadTaskId = uploadTaskId;
		this.tags = tags;
		this.tagIds = tagIds;
		this.createTimestamp = createTimestamp;
		this.tagTimestamp = tagTimestamp;
		this.uploadRealPath = uploadRealPath;
		this.hasAddTag = hasAddTag;
		this.retryTimes = retryTimes;
		this.extraField1 = extraField1;
		this.extraField2 = extraField2;
		this.extraField3 = extraField3;
		this.extraField4 = extraField4;
		this.extraField5 = extraField5;
	}
	public Long getCreateTimestamp() {
		return createTimestamp;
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
	public Boolean getHasAddTag() {
		return hasAddTag;
	}
	public Long getId() {
		return id;
	}
	public Integer getRetryTimes() {
		return retryTimes;
	}
	public String getTagIds() {
		return tagIds;
	}
	public Long getTagTimestamp() {
		return tagTimestamp;
	}
	public String getTags() {
		return tags;
	}
	public String getUploadRealPath() {
		return uploadRealPath;
	}
	public String getUploadTaskId() {
		return uploadTaskId;
	}
	public String getUserId() {
		return userId;
	}
	public void setCreateTimestamp(Long createTimestamp) {
		this.createTimestamp = createTimestamp;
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
	public void setHasAddTag(Boolean hasAddTag) {
		this.hasAddTag = hasAddTag;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setRetryTimes(Integer retryTimes) {
		this.retryTimes = retryTimes;
	}
	public void setTagIds(String tagIds) {
		this.tagIds = tagIds;
	}
	public void setTagTimestamp(Long tagTimestamp) {
		this.tagTimestamp = tagTimestamp;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public void setUploadRealPath(String uploadRealPath) {
		this.uploadRealPath = uploadRealPath;
	}
	public void setUploadTaskId(String uploadTaskId) {
		this.uploadTaskId = uploadTaskId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Transient, so it is not serialized; a deserialized copy has a null DAO until __setDaoSession
	 * is called again.
	 */
	private transient UploadTagTaskDao myDao;
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity, after which the three DAO methods throw.
		myDao = daoSession != null ? daoSession.getUploadTagTaskDao() : null;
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
