/*
 * Holds the schema version and a list of seven DAO classes, and uses that list in three places.
 * createAllTables and dropAllTables create or drop every table. The constructor registers each
 * class so the base builds its config. newSession hands the resulting config map to each new
 * DaoSession. A new DAO must be added to all three lists and to DaoSession.
 */
package com.welnora.minecloud.db.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry to the database: creates and drops the tables of every DAO and opens sessions on them.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; raising it makes the platform call onUpgrade, which OpenHelper
     * leaves to the subclass.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the underlying database tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AutoBackupFileDao.createTable(db, ifNotExists);
        DeviceEntityDao.createTable(db, ifNotExists);
        TaskInfoDao.createTable(db, ifNotExists);
        VideoHistoryDao.createTable(db, ifNotExists);
        UploadHistoryDao.createTable(db, ifNotExists);
        GeoInfoDao.createTable(db, ifNotExists);
        UploadTagTaskDao.createTable(db, ifNotExists);
    }

    /** Drops the underlying database tables. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AutoBackupFileDao.dropTable(db, ifExists);
        DeviceEntityDao.dropTable(db, ifExists);
        TaskInfoDao.dropTable(db, ifExists);
        VideoHistoryDao.dropTable(db, ifExists);
        UploadHistoryDao.dropTable(db, ifExists);
        GeoInfoDao.dropTable(db, ifExists);
        UploadTagTaskDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface so that both constructors
        // take the same path.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig into daoConfigMap, which DaoSession looks up by
        // class; a class left out here makes that lookup return null.
        registerDaoClass(AutoBackupFileDao.class);
        registerDaoClass(DeviceEntityDao.class);
        registerDaoClass(TaskInfoDao.class);
        registerDaoClass(VideoHistoryDao.class);
        registerDaoClass(UploadHistoryDao.class);
        registerDaoClass(GeoInfoDao.class);
        registerDaoClass(UploadTagTaskDao.class);
    }

    public DaoSession newSession() {
        // With a Session scope, loading the same key twice within one session returns the same
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables of a new database; upgrades are left to the subclass.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // False because a new database has no tables yet; the CREATE TABLE statements would
            // fail if one already existed.
            createAllTables(db, false);
        }
    }
}
