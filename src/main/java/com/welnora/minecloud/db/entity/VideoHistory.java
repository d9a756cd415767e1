/*
 * Holds one video playback history record: the user and device it belongs to, how far playback
 * got, data describing the video and its series, and five spare text fields. Identity is the id
 * alone, which is the only field equals and hashCode use. Once __setDaoSession gives it a session,
 * delete, refresh and update forward to that session's VideoHistoryDao; before that, or after a
 * null session, they throw DaoException. The session and the DAO are transient, so a serialized
 * copy comes back detached and needs __setDaoSession again before those calls work.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

import java.io.Serializable;

import org.greenrobot.greendao.DaoException;

/**
 * 视频播放历史数据
 */

public final class VideoHistory extends BaseJavaBean implements Serializable {
    /**
     * Fixed so that serialized instances stay readable; changing it makes Java deserialization
     * reject objects written with the old value.
     */
    private static final long serialVersionUID = -2189693170348386901L;
    /**
     * Database key and sole identity; while it is null, equals treats this object as equal to any
     * other VideoHistory whose id is also null.
     */
    private Long id;
    /**
     * 用户帐号
     */
    private String userId;
    /**
     * 设备号
     */
    private String deviceId;
    /**
     * 播放进度
     */
    private Long currentPosition;

    private Long updateTime;

    private Integer type;
    private Integer videoindex;
    private Integer videotype;
    /**
     * 视频的fileid
     */
    private Integer fileid;
    /**
     * 视频的封面图
     */
    private String imgpath;
    /**
     *视频路径
     */
    private String filepath;
    /**
     *视频大小
     */
    private Long filesize;
    /**
     *视频时长
     */
    private Long duration;
    /**
     *视频名称
     */
    private String videoname;

    /**
     *视频简介
     */
    private String introduce;
    private String ratio;
    /**
     *视频影人
     */
    private String actor;
    /**
     *视频导演
     */
    private String director;
    /**
     *视频首字母
     */
    private String firstletter;
    private String cid;

    private Long time;
    /**
     *视频所属系列剧的ID
     */
    private Long seriesid;
    /**
     *视频所属系列剧的名称
     */
    private String seriesname;
    private String imagepath;
    private Integer filecount;


    /**
     * Set only through __setDaoSession; transient, so Java serialization leaves it out.
     */
    private transient DaoSession daoSession;
    private String extraField1;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;
    /**
     * A Boolean, so it has three states: true, false and unset (null).
     */
    private Boolean skip;
    /**
     * The DAO the convenience methods call; it is derived from daoSession and is null whenever the
     * entity is detached.
     */
    private transient VideoHistoryDao myDao;

    /**
     * Leaves every field null, including id, so an object built this way has no key and is not
     * attached to any session.
     */
    public VideoHistory() {
    }

    /**
     * Arguments are positional and follow this parameter list, not the field declaration order:
     * skip comes right after updateTime. Each value is stored as given, without checks, so any of
     * them may be null.
     */
    public VideoHistory(Long id, String userId, String deviceId, Long currentPosition, Long updateTime,
                        Boolean skip, Integer type, Integer videoindex, Integer videotype, Integer fileid, String imgpath,
                        String filepath, Long filesize, Long duration, String videoname, String introduce, String ratio,
                        String actor, String director, String firstletter, String cid, Long time, Long seriesid,
                        String seriesname, String imagepath, Integer filecount, String extraField1, String extraField2,
                        String extraField3, String extraField4, String extraField5) {
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.currentPosition = currentPosition;
        this.updateTime = updateTime;
        this.skip = skip;
        this.type = type;
        this.videoindex = videoindex;
        this.videotype = videotype;
        this.fileid = fileid;
        this.imgpath = imgpath;
        this.filepath = filepath;
        this.filesize = filesize;
        this.duration = duration;
        this.videoname = videoname;
        this.introduce = introduce;
        this.ratio = ratio;
        this.actor = actor;
        this.director = director;
        this.firstletter = firstletter;
        this.cid = cid;
        this.time = time;
        this.seriesid = seriesid;
        this.seriesname = seriesname;
        this.imagepath = imagepath;
        this.filecount = filecount;
        this.extraField1 = extraField1;
        this.extraField2 = extraField2;
        this.extraField3 = extraField3;
        this.extraField4 = extraField4;
        this.extraField5 = extraField5;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: myDao becomes null, and delete, refresh and update
        // then throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getVideoHistoryDao() : null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     */
    public void delete() {
        // refresh and update share this guard: with no attached DAO there is no table to act on,
        // so DaoException is thrown instead of a NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison also rejects subclasses, and the null check comes first so
        // getClass is never called on null.
        if (o == null || getClass() != o.getClass()) return false;

        VideoHistory videoHistory = (VideoHistory) o;

        // Only the id is compared, so two objects with equal ids are equal even if every other
        // field differs, and two objects with null ids are equal as well.
        return id != null ? id.equals(videoHistory.id) : videoHistory.id == null;

    }

    public String getActor() {
        return actor;
    }

    public String getCid() {
        return cid;
    }

    public Long getCurrentPosition() {
        return currentPosition;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDirector() {
        return director;
    }

    public Long getDuration() {
        return duration;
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

    public Integer getFilecount() {
        return filecount;
    }

    public Integer getFileid() {
        return fileid;
    }

    public String getFilepath() {
        return filepath;
    }

    public Long getFilesize() {
        return filesize;
    }

    public String getFirstletter() {
        return firstletter;
    }

    public Long getId() {
        return id;
    }

    public String getImagepath() {
        return imagepath;
    }

    public String getImgpath() {
        return imgpath;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getRatio() {
        return ratio;
    }

    public Long getSeriesid() {
        return seriesid;
    }

    public String getSeriesname() {
        return seriesname;
    }

    public Boolean getSkip() {
        return skip;
    }

    public Long getTime() {
        return time;
    }

    public Integer getType() {
        return type;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getVideoindex() {
        return videoindex;
    }

    public String getVideoname() {
        return videoname;
    }

    public Integer getVideotype() {
        return videotype;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every object with a null id hashes to
        // 0, so all such objects share one bucket in a HashMap or HashSet.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads the fields from the row with this id, replacing changes made through the setters
        // that were not saved.
        myDao.refresh(this);
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCurrentPosition(Long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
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

    public void setFilecount(Integer filecount) {
        this.filecount = filecount;
    }

    public void setFileid(Integer fileid) {
        this.fileid = fileid;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public void setFirstletter(String firstletter) {
        this.firstletter = firstletter;
    }

    /**
     * Changing the id changes equals and hashCode, so it must not change while the object sits in
     * a hash-based collection.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public void setImgpath(String imgpath) {
        this.imgpath = imgpath;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public void setSeriesid(Long seriesid) {
        this.seriesid = seriesid;
    }

    public void setSeriesname(String seriesname) {
        this.seriesname = seriesname;
    }

    public void setSkip(Boolean skip) {
        this.skip = skip;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoindex(Integer videoindex) {
        this.videoindex = videoindex;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public void setVideotype(Integer videotype) {
        this.videotype = videotype;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null string prints as 'null' inside
        // quotes; skip does not appear in the output.
        return "VideoHistory{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", currentPosition=" + currentPosition +
                ", updateTime=" + updateTime +
                ", type=" + type +
                ", videoindex=" + videoindex +
                ", videotype=" + videotype +
                ", fileid=" + fileid +
                ", imgpath='" + imgpath + '\'' +
                ", filepath='" + filepath + '\'' +
                ", filesize=" + filesize +
                ", duration=" + duration +
                ", videoname='" + videoname + '\'' +
                ", introduce='" + introduce + '\'' +
                ", ratio='" + ratio + '\'' +
                ", actor='" + actor + '\'' +
                ", director='" + director + '\'' +
                ", firstletter='" + firstletter + '\'' +
                ", cid='" + cid + '\'' +
                ", time=" + time +
                ", seriesid=" + seriesid +
                ", seriesname='" + seriesname + '\'' +
                ", imagepath='" + imagepath + '\'' +
                ", filecount=" + filecount +
                ", extraField1='" + extraField1 + '\'' +
                ", extraField2='" + extraField2 + '\'' +
                ", extraField3='" + extraField3 + '\'' +
                ", extraField4='" + extraField4 + '\'' +
                ", extraField5='" + extraField5 + '\'' +
                '}';
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     */
    public void update() {
        // Writes the current field values to the row whose key matches this id.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
