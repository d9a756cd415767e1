/*
 * Maps AutoBackupFile objects to rows through greenDAO's AbstractDao. createTable defines the
 * columns, each bindValues copies fields into a statement by 1-based position, and readEntity and
 * readKey copy a cursor row back, starting at an offset the caller gives. The key is the nullable
 * _id. After an insert, updateKeyAfterInsert stores the new row id on the object. Adding a column
 * means changing createTable, both bindValues, both readEntity, the Properties ordinals and the
 * entity constructor together.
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
 * DAO for table "AutoBackupFile": phone media files queued for auto backup, keyed by their media store id per user, box and disk. createTable, bindValues, readEntity and Properties share
 * one column order.
 */
public class AutoBackupFileDao extends AbstractDao<AutoBackupFile, Long> {

    public static final String TABLENAME = "AutoBackupFile";

    /**
     * Properties of entity AutoBackupFile: the column of each field, for the query builders.
     */
    public static class Properties {
        /**
         * The first argument is the column's position relative to the read offset, and true marks
         * the primary key; positions must match the column order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "userId");
        public final static Property DevSn = new Property(2, String.class, "devSn", false, "devSn");
        public final static Property DiskSn = new Property(3, String.class, "diskSn", false, "diskSn");
        public final static Property Path = new Property(4, String.class, "path", false, "path");
        /**
         * Primitive columns have no null case: createTable declares them NOT NULL and bindValues
         * always binds them.
         */
        public final static Property FileId = new Property(5, long.class, "fileId", false, "fileId");
        public final static Property Status = new Property(6, int.class, "status", false, "status");
        public final static Property ContentProviderFileSize = new Property(7, long.class, "contentProviderFileSize", false, "contentProviderFileSize");
    }

    public AutoBackupFileDao(DaoConfig config) {
        super(config);
    }

    public AutoBackupFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists an existing table is left as it is instead of the statement failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so it names SQLite's rowid: inserting with it left unbound
        // lets SQLite assign the id.
        db.execSQL("CREATE TABLE " + constraint + "\"AutoBackupFile\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"userId\" TEXT," +
                "\"devSn\" TEXT," +
                "\"diskSn\" TEXT," +
                "\"path\" TEXT," +
                "\"fileId\" INTEGER NOT NULL ," +
                "\"status\" INTEGER NOT NULL ," +
                "\"contentProviderFileSize\" INTEGER NOT NULL );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AutoBackupFile\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AutoBackupFile entity) {
        // Clearing comes first because the statement may be cached and reused; without it, a null
        // field would keep the previous entity's value in its slot. A slot left unbound is stored
        // as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String devSn = entity.getDevSn();
        if (devSn != null) {
            stmt.bindString(3, devSn);
        }
        String diskSn = entity.getDiskSn();
        if (diskSn != null) {
            stmt.bindString(4, diskSn);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(5, path);
        }
        // Positions 6 to 8 are bound with no null check because their getters return primitives.
        stmt.bindLong(6, entity.getFileId());
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getContentProviderFileSize());
    }

    /**
     * Same binding as the DatabaseStatement version, for the platform statement type; the two must
     * stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AutoBackupFile entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String devSn = entity.getDevSn();
        if (devSn != null) {
            stmt.bindString(3, devSn);
        }
        String diskSn = entity.getDiskSn();
        if (diskSn != null) {
            stmt.bindString(4, diskSn);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(5, path);
        }
        stmt.bindLong(6, entity.getFileId());
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getContentProviderFileSize());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same code read rows whose columns for this entity start after other
        // columns; position 0 relative to it is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AutoBackupFile readEntity(Cursor cursor, int offset) {
        // NULL in the key or text columns becomes null; the numeric columns are read directly,
        // relying on their NOT NULL declaration.
        return new AutoBackupFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.getLong(offset + 5),
            cursor.getInt(offset + 6),
            cursor.getLong(offset + 7)
        );
    }

    @Override
    public void readEntity(Cursor cursor, AutoBackupFile entity, int offset) {
        // Fills an existing object in place rather than building a new one, using the same column
        // positions as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDevSn(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDiskSn(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileId(cursor.getLong(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setContentProviderFileSize(cursor.getLong(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(AutoBackupFile entity, long rowId) {
        // SQLite's row id becomes the entity's id because _id names the rowid, so an entity
        // inserted with a null id comes back with getId() equal to the id SQLite chose.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AutoBackupFile entity) {
        // A null entity gives a null key instead of an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AutoBackupFile entity) {
        // Reads entity directly, so the caller must pass a non-null object.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls write to this table's rows.
        return true;
    }
}
