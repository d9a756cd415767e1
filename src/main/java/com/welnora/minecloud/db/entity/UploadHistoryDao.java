/*
 * Maps UploadHistory objects to the twelve-column UploadHistory table for greenDAO. createTable
 * and dropTable handle the schema, the two bindValues overloads copy fields into insert and update
 * statements, readEntity and readKey rebuild objects from cursor rows, and updateKeyAfterInsert
 * writes the new row id back. Each column keeps one position across the CREATE TABLE text, the
 * Properties ordinals, the bind indexes (ordinal plus one) and the cursor offsets. Unlike the
 * other DAOs shown, it keeps the DaoSession it was built with and passes it to each entity through
 * attachEntity.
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
 * DAO for table "UploadHistory": files uploaded from this phone, one row per local path. createTable, bindValues, readEntity and Properties share
 * one column order.
 */
public class UploadHistoryDao extends AbstractDao<UploadHistory, Long> {

    public static final String TABLENAME = "UploadHistory";

    /**
     * Properties of entity UploadHistory: the column of each field, for the query builders.
     */
    public static class Properties {
        /**
         * The key column is _id, so query conditions built on Properties.Id target that column
         * name, not id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "userId");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "deviceId");
        public final static Property LocalPath = new Property(3, String.class, "localPath", false, "localPath");
        /**
         * UploadTime and FileSize are Long rather than long, so each can be null on the entity and
         * NULL in the table; the other non-key columns are strings.
         */
        public final static Property UploadTime = new Property(4, Long.class, "uploadTime", false, "uploadTime");
        public final static Property RemotePath = new Property(5, String.class, "remotePath", false, "remotePath");
        public final static Property FileSize = new Property(6, Long.class, "fileSize", false, "fileSize");
        public final static Property ExtraField1 = new Property(7, String.class, "extraField1", false, "extraField1");
        public final static Property ExtraField2 = new Property(8, String.class, "extraField2", false, "extraField2");
        public final static Property ExtraField3 = new Property(9, String.class, "extraField3", false, "extraField3");
        public final static Property ExtraField4 = new Property(10, String.class, "extraField4", false, "extraField4");
        /**
         * Ordinal 11 is the last. A new column would take ordinal 12, bind index 13 and cursor
         * column offset plus 12, and must also be added to createTable and both readEntity
         * methods.
         */
        public final static Property ExtraField5 = new Property(11, String.class, "extraField5", false, "extraField5");
    }

    /**
     * Built this way, the daoSession field stays null, and attachEntity then passes null to each
     * entity.
     */
    public UploadHistoryDao(DaoConfig config) {
        super(config);
    }

    /**
     * Read only by attachEntity, which hands it on to entities.
     */
    private DaoSession daoSession;

    public UploadHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The whole schema is one statement; with ifNotExists true it is a no-op on a database
        // that already has the table.
        db.execSQL("CREATE TABLE " + constraint + "\"UploadHistory\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"userId\" TEXT," +
                "\"deviceId\" TEXT," +
                "\"localPath\" TEXT," +
                "\"uploadTime\" INTEGER," +
                "\"remotePath\" TEXT," +
                "\"fileSize\" INTEGER," +
                "\"extraField1\" TEXT," +
                "\"extraField2\" TEXT," +
                "\"extraField3\" TEXT," +
                "\"extraField4\" TEXT," +
                "\"extraField5\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UploadHistory\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadHistory entity) {
        // Clearing first resets every parameter to NULL, so each null field skipped below is
        // stored as NULL and nothing carries over from the entity last bound to a reused
        // statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
        // Null-checked like the strings because the getter returns a boxed Long, and passing a
        // null Long to bindLong would throw while unboxing.
        Long uploadTime = entity.getUploadTime();
        if (uploadTime != null) {
            stmt.bindLong(5, uploadTime);
        }
        String remotePath = entity.getRemotePath();
        if (remotePath != null) {
            stmt.bindString(6, remotePath);
        }
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(7, fileSize);
        }
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(8, extraField1);
        }
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(9, extraField2);
        }
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(10, extraField3);
        }
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(11, extraField4);
        }
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(12, extraField5);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadHistory entity) {
        // Same twelve bindings as the DatabaseStatement overload above, on the Android
        // SQLiteStatement type. A change to one must be copied to the other, or the two statement
        // paths store different data.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
        Long uploadTime = entity.getUploadTime();
        if (uploadTime != null) {
            stmt.bindLong(5, uploadTime);
        }
        String remotePath = entity.getRemotePath();
        if (remotePath != null) {
            stmt.bindString(6, remotePath);
        }
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(7, fileSize);
        }
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(8, extraField1);
        }
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(9, extraField2);
        }
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(10, extraField3);
        }
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(11, extraField4);
        }
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(12, extraField5);
        }
    }

    @Override
    protected final void attachEntity(UploadHistory entity) {
        // After the base step, gives the entity this DAO's session, so an UploadHistory attached
        // through this DAO can reach the session afterwards.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, which is the first of this entity's block of columns in the
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UploadHistory readEntity(Cursor cursor, int offset) {
        // Column positions run from offset plus 0 to offset plus 11. With offset 12, as when these
        // columns follow another twelve-column block in a join, _id comes from column 12 and
        // extraField5 from column 23.
        return new UploadHistory(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11)
        );
    }

    @Override
    public void readEntity(Cursor cursor, UploadHistory entity, int offset) {
        // Overwrites every field of the given object, id included, so a reused instance takes on
        // the row's identity entirely.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // getLong cannot return null, so the isNull check is what keeps a NULL uploadTime, and
        // fileSize below, as null instead of a number.
        entity.setUploadTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setRemotePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setExtraField1(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setExtraField2(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtraField3(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setExtraField4(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExtraField5(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(UploadHistory entity, long rowId) {
        // Example: an entity inserted with id null that SQLite stores as row 40 leaves here with
        // getId returning 40 and hasKey returning true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UploadHistory entity) {
        // Accepts a null entity and returns null for it, whereas hasKey below would throw a
        // NullPointerException on one.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UploadHistory entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
