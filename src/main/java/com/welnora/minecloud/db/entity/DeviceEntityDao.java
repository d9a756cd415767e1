/*
 * Maps DeviceEntity objects to the DeviceEntity table for greenDAO. createTable and dropTable
 * manage the schema, bindValues copies an entity's fields into an insert or update statement, and
 * readEntity and readKey rebuild objects from a cursor. Column 0 is the _id key, followed by
 * deviceId, userId and deviceName. The Properties ordinals, the bind positions (ordinal plus one)
 * and the cursor offsets all follow that order. After an insert, greenDAO hands the new row id to
 * updateKeyAfterInsert, which stores it back on the entity.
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
 * DAO for table "DeviceEntity": boxes known to this phone. createTable, bindValues, readEntity and Properties share
 * one column order.
 */
public class DeviceEntityDao extends AbstractDao<DeviceEntity, Long> {

    public static final String TABLENAME = "DeviceEntity";

    /**
     * Properties of entity DeviceEntity: the column of each field, for the query builders.
     */
    public static class Properties {
        /**
         * Marked as the primary key and mapped to column _id rather than id; ordinal 0 means bind
         * position 1 and cursor column offset plus 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "deviceId");
        public final static Property UserId = new Property(2, String.class, "userId", false, "userId");
        public final static Property DeviceName = new Property(3, String.class, "deviceName", false, "deviceName");
    }

    public DeviceEntityDao(DaoConfig config) {
        super(config);
    }

    public DeviceEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so an insert with no id bound lets
        // SQLite pick the next row id.
        db.execSQL("CREATE TABLE " + constraint + "\"DeviceEntity\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"deviceId\" TEXT," +
                "\"userId\" TEXT," +
                "\"deviceName\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DeviceEntity\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceEntity entity) {
        // Clearing first leaves every parameter NULL. A null field skipped below is then stored as
        // NULL, rather than keeping a value bound for an earlier entity on a reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(4, deviceName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceEntity entity) {
        // Same bindings as the DatabaseStatement overload, for the Android statement type; the two
        // must change together.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(4, deviceName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, which is nonzero when they
        // follow other columns in a joined query; for offset 4, _id is read from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeviceEntity readEntity(Cursor cursor, int offset) {
        return new DeviceEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)
        );
    }

    @Override
    public void readEntity(Cursor cursor, DeviceEntity entity, int offset) {
        // Refills an existing object in place, using the same column order as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(DeviceEntity entity, long rowId) {
        // rowId is the id SQLite gave the new row; an entity inserted with id null that got row 12
        // returns 12 from getId afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeviceEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(DeviceEntity entity) {
        // Unlike getKey, this dereferences the entity and so does not accept null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
