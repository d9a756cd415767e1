/*
 * Builds one DAO for each of the seven entity types, per session, from the master's config map.
 * Each config is cloned, given an identity scope of the requested type, wrapped in its DAO and
 * registered under its entity class. The getters return these fixed DAOs, and clear empties every
 * identity scope at once. Cloning keeps each session's scopes apart from those of other sessions
 * built from the same map.
 */
package com.welnora.minecloud.db.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of one database, each with its own copy of the table configuration and identity
 * scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept as fields so that clear can reach each DAO's identity scope.
     */
    private final DaoConfig autoBackupFileDaoConfig;
    private final DaoConfig deviceEntityDaoConfig;
    private final DaoConfig taskInfoDaoConfig;
    private final DaoConfig videoHistoryDaoConfig;
    private final DaoConfig uploadHistoryDaoConfig;
    private final DaoConfig geoInfoDaoConfig;
    private final DaoConfig uploadTagTaskDaoConfig;

    private final AutoBackupFileDao autoBackupFileDao;
    private final DeviceEntityDao deviceEntityDao;
    private final TaskInfoDao taskInfoDao;
    private final VideoHistoryDao videoHistoryDao;
    private final UploadHistoryDao uploadHistoryDao;
    private final GeoInfoDao geoInfoDao;
    private final UploadTagTaskDao uploadTagTaskDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope puts the scope on this session's copy and leaves the
        // master's shared config unchanged. A class missing from the map makes get return null,
        // and the clone call then throws NullPointerException.
        autoBackupFileDaoConfig = daoConfigMap.get(AutoBackupFileDao.class).clone();
        autoBackupFileDaoConfig.initIdentityScope(type);
        autoBackupFileDao = new AutoBackupFileDao(autoBackupFileDaoConfig, this);
        // Maps the entity class to its DAO so that session methods taking a bare entity can find
        // the right DAO from the object's class.
        registerDao(AutoBackupFile.class, autoBackupFileDao);

        deviceEntityDaoConfig = daoConfigMap.get(DeviceEntityDao.class).clone();
        deviceEntityDaoConfig.initIdentityScope(type);
        deviceEntityDao = new DeviceEntityDao(deviceEntityDaoConfig, this);
        registerDao(DeviceEntity.class, deviceEntityDao);

        taskInfoDaoConfig = daoConfigMap.get(TaskInfoDao.class).clone();
        taskInfoDaoConfig.initIdentityScope(type);
        taskInfoDao = new TaskInfoDao(taskInfoDaoConfig, this);
        registerDao(TaskInfo.class, taskInfoDao);

        videoHistoryDaoConfig = daoConfigMap.get(VideoHistoryDao.class).clone();
        videoHistoryDaoConfig.initIdentityScope(type);
        videoHistoryDao = new VideoHistoryDao(videoHistoryDaoConfig, this);
        registerDao(VideoHistory.class, videoHistoryDao);

        uploadHistoryDaoConfig = daoConfigMap.get(UploadHistoryDao.class).clone();
        uploadHistoryDaoConfig.initIdentityScope(type);
        uploadHistoryDao = new UploadHistoryDao(uploadHistoryDaoConfig, this);
        registerDao(UploadHistory.class, uploadHistoryDao);

        geoInfoDaoConfig = daoConfigMap.get(GeoInfoDao.class).clone();
        geoInfoDaoConfig.initIdentityScope(type);
        geoInfoDao = new GeoInfoDao(geoInfoDaoConfig, this);
        registerDao(GeoInfo.class, geoInfoDao);

        uploadTagTaskDaoConfig = daoConfigMap.get(UploadTagTaskDao.class).clone();
        uploadTagTaskDaoConfig.initIdentityScope(type);
        uploadTagTaskDao = new UploadTagTaskDao(uploadTagTaskDaoConfig, this);
        registerDao(UploadTagTask.class, uploadTagTaskDao);
    }

    /**
     * Drops the cached entities of all seven DAOs; later loads read from the database again
     * instead of returning previously cached objects.
     */
    public void clear() {
        autoBackupFileDaoConfig.clearIdentityScope();
        deviceEntityDaoConfig.clearIdentityScope();
        taskInfoDaoConfig.clearIdentityScope();
        videoHistoryDaoConfig.clearIdentityScope();
        uploadHistoryDaoConfig.clearIdentityScope();
        geoInfoDaoConfig.clearIdentityScope();
        uploadTagTaskDaoConfig.clearIdentityScope();
    }

    /**
     * Each call returns the same DAO that the constructor built.
     */
    public AutoBackupFileDao getAutoBackupFileDao() {
        return autoBackupFileDao;
    }

    public DeviceEntityDao getDeviceEntityDao() {
        return deviceEntityDao;
    }

    public TaskInfoDao getTaskInfoDao() {
        return taskInfoDao;
    }

    public VideoHistoryDao getVideoHistoryDao() {
        return videoHistoryDao;
    }

    public UploadHistoryDao getUploadHistoryDao() {
        return uploadHistoryDao;
    }

    public GeoInfoDao getGeoInfoDao() {
        return geoInfoDao;
    }

    public UploadTagTaskDao getUploadTagTaskDao() {
        return uploadTagTaskDao;
    }
}
