/*
 * Maps TaskInfo objects to and from rows of the TaskInfo SQLite table through greenDAO's
 * AbstractDao. Each field's Properties ordinal must match in three places: its column position in
 * createTable, its 1-based bind index in both bindValues overloads (ordinal plus one), and its
 * cursor column in both readEntity methods (offset plus ordinal). On insert, bindValues fills the
 * statement and SQLite picks the row id when none is bound. updateKeyAfterInsert then copies that
 * id back onto the entity, and attachEntity hands the session to each entity the DAO tracks.
 */
package com.welnora.minecloud.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TaskInfo".
 */
public class TaskInfoDao extends AbstractDao<TaskInfo, Long> {

    /**
     * Must match the table name in createTable and dropTable, which write it out directly rather
     * than reading this constant.
     */
    public static final String TABLENAME = "TaskInfo";

    /**
     * Properties of entity TaskInfo.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, field name, primary-key flag and column name;
         * only Id is the key, and it maps to column "_id". Ordinals 0 to 17 follow the table's
         * column order, so a new field needs the next ordinal and the same position in
         * createTable, both bindValues overloads and both readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(1, String.class, "taskId", false, "taskId");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "deviceId");
        public final static Property LocalFilePath = new Property(3, String.class, "localFilePath", false, "localFilePath");
        public final static Property RemoteDir = new Property(4, String.class, "remoteDir", false, "remoteDir");
        public final static Property TaskName = new Property(5, String.class, "taskName", false, "taskName");
        /**
         * The primitive int and long types match NOT NULL INTEGER columns, while Id is a boxed
         * Long so it can be null before the first insert.
         */
        public final static Property TaskStatus = new Property(6, int.class, "taskStatus", false, "taskStatus");
        public final static Property FileSize = new Property(7, long.class, "fileSize", false, "fileSize");
        public final static Property UploadSize = new Property(8, long.class, "uploadSize", false, "uploadSize");
        public final static Property ErrorCode = new Property(9, int.class, "errorCode", false, "errorCode");
        public final static Property ErrorMsg = new Property(10, String.class, "errorMsg", false, "errorMsg");
        public final static Property CreateTime = new Property(11, long.class, "createTime", false, "createTime");
        public final static Property CompleteTime = new Property(12, long.class, "completeTime", false, "completeTime");
        public final static Property ExtraField1 = new Property(13, String.class, "extraField1", false, "extraField1");
        public final static Property ExtraField2 = new Property(14, String.class, "extraField2", false, "extraField2");
        public final static Property ExtraField3 = new Property(15, String.class, "extraField3", false, "extraField3");
        public final static Property ExtraField4 = new Property(16, String.class, "extraField4", false, "extraField4");
        public final static Property ExtraField5 = new Property(17, String.class, "extraField5", false, "extraField5");
    }

    /**
     * Passed to every attached entity; it stays null when the one-argument constructor is used,
     * and attachEntity then passes null.
     */
    private DaoSession daoSession;


    public TaskInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own reference so attachEntity can hand it to entities.
     */
    public TaskInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left alone; with false a second call fails
        // with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order defines the indices used everywhere else: _id is column 0, errorMsg
        // column 10, extraField5 column 17. Only _id, errorMsg and the five extra fields accept
        // NULL. Because _id is INTEGER PRIMARY KEY, it is SQLite's rowid, so inserting with no id
        // makes SQLite assign one.
        db.execSQL("CREATE TABLE " + constraint + "\"TaskInfo\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"taskId\" TEXT NOT NULL ," + // 1: taskId
                "\"deviceId\" TEXT NOT NULL ," + // 2: deviceId
                "\"localFilePath\" TEXT NOT NULL ," + // 3: localFilePath
                "\"remoteDir\" TEXT NOT NULL ," + // 4: remoteDir
                "\"taskName\" TEXT NOT NULL ," + // 5: taskName
                "\"taskStatus\" INTEGER NOT NULL ," + // 6: taskStatus
                "\"fileSize\" INTEGER NOT NULL ," + // 7: fileSize
                "\"uploadSize\" INTEGER NOT NULL ," + // 8: uploadSize
                "\"errorCode\" INTEGER NOT NULL ," + // 9: errorCode
                "\"errorMsg\" TEXT," + // 10: errorMsg
                "\"createTime\" INTEGER NOT NULL ," + // 11: createTime
                "\"completeTime\" INTEGER NOT NULL ," + // 12: completeTime
                "\"extraField1\" TEXT," + // 13: extraField1
                "\"extraField2\" TEXT," + // 14: extraField2
                "\"extraField3\" TEXT," + // 15: extraField3
                "\"extraField4\" TEXT," + // 16: extraField4
                "\"extraField5\" TEXT);"); // 17: extraField5
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TaskInfo\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TaskInfo entity) {
        // The statement can be reused across rows, so clearing first makes each nullable field
        // skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so SQLite allocates the next rowid and updateKeyAfterInsert
        // later stores it on the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index is ordinal plus one: taskId has ordinal 1 and binds at 2. These five text
        // fields are bound unconditionally for NOT NULL columns, so their getters must return
        // non-null values.
        stmt.bindString(2, entity.getTaskId());
        stmt.bindString(3, entity.getDeviceId());
        stmt.bindString(4, entity.getLocalFilePath());
        stmt.bindString(5, entity.getRemoteDir());
        stmt.bindString(6, entity.getTaskName());
        // The int fields taskStatus and errorCode are widened to long for bindLong.
        stmt.bindLong(7, entity.getTaskStatus());
        stmt.bindLong(8, entity.getFileSize());
        stmt.bindLong(9, entity.getUploadSize());
        stmt.bindLong(10, entity.getErrorCode());
 
        String errorMsg = entity.getErrorMsg();
        // Nullable columns are bound only when set; otherwise the NULL left by clearBindings is
        // written.
        if (errorMsg != null) {
            stmt.bindString(11, errorMsg);
        }
        stmt.bindLong(12, entity.getCreateTime());
        stmt.bindLong(13, entity.getCompleteTime());
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(14, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(15, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(16, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(17, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(18, extraField5);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload but on the Android statement type; the two
     * must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TaskInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getTaskId());
        stmt.bindString(3, entity.getDeviceId());
        stmt.bindString(4, entity.getLocalFilePath());
        stmt.bindString(5, entity.getRemoteDir());
        stmt.bindString(6, entity.getTaskName());
        stmt.bindLong(7, entity.getTaskStatus());
        stmt.bindLong(8, entity.getFileSize());
        stmt.bindLong(9, entity.getUploadSize());
        stmt.bindLong(10, entity.getErrorCode());
 
        String errorMsg = entity.getErrorMsg();
        if (errorMsg != null) {
            stmt.bindString(11, errorMsg);
        }
        stmt.bindLong(12, entity.getCreateTime());
        stmt.bindLong(13, entity.getCompleteTime());
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(14, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(15, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(16, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(17, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(18, extraField5);
        }
    }

    @Override
    protected final void attachEntity(TaskInfo entity) {
        // After the base class has handled the entity, the session is passed to it so the entity
        // can reach its DAO; a DAO built without a session passes null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, 0 for a plain query on
        // this table; a NULL key column yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TaskInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset through offset + 17 in constructor order. With
        // offset 5, for example, errorMsg is read from column 15 and becomes null when that column
        // is NULL; NOT NULL columns are read without a null check.
        TaskInfo entity = new TaskInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // taskId
            cursor.getString(offset + 2), // deviceId
            cursor.getString(offset + 3), // localFilePath
            cursor.getString(offset + 4), // remoteDir
            cursor.getString(offset + 5), // taskName
            cursor.getInt(offset + 6), // taskStatus
            cursor.getLong(offset + 7), // fileSize
            cursor.getLong(offset + 8), // uploadSize
            cursor.getInt(offset + 9), // errorCode
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // errorMsg
            cursor.getLong(offset + 11), // createTime
            cursor.getLong(offset + 12), // completeTime
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // extraField1
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // extraField2
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // extraField3
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // extraField4
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // extraField5
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TaskInfo entity, int offset) {
        // Overwrites an object the caller already holds with the row's values, using the same
        // column mapping as the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.getString(offset + 1));
        entity.setDeviceId(cursor.getString(offset + 2));
        entity.setLocalFilePath(cursor.getString(offset + 3));
        entity.setRemoteDir(cursor.getString(offset + 4));
        entity.setTaskName(cursor.getString(offset + 5));
        entity.setTaskStatus(cursor.getInt(offset + 6));
        entity.setFileSize(cursor.getLong(offset + 7));
        entity.setUploadSize(cursor.getLong(offset + 8));
        entity.setErrorCode(cursor.getInt(offset + 9));
        entity.setErrorMsg(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreateTime(cursor.getLong(offset + 11));
        entity.setCompleteTime(cursor.getLong(offset + 12));
        entity.setExtraField1(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExtraField2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setExtraField3(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setExtraField4(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setExtraField5(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(TaskInfo entity, long rowId) {
        // rowId is the SQLite rowid of the new row, which equals _id here. Writing it back lets
        // later update or delete calls on the same object find that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TaskInfo entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TaskInfo entity) {
        // Unlike getKey this dereferences entity, so it needs a non-null argument; false means no
        // id has been assigned yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows the base class to update and refresh entities of this type.
        return true;
    }
    
}
