/*
 * Maps GeoInfo objects to the three-column GeoInfo table for greenDAO. The static methods create
 * and drop the table, bindValues fills insert and update statements, readEntity and readKey read
 * cursor rows back, and updateKeyAfterInsert stores the new row id on the entity. _id, location
 * and address keep the same order everywhere: each bind position is the Property ordinal plus one,
 * and each cursor column is offset plus the ordinal.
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
 * DAO for table "GeoInfo": place names of GPS locations, cached from the geocoder. createTable, bindValues, readEntity and Properties share
 * one column order.
 */
public class GeoInfoDao extends AbstractDao<GeoInfo, Long> {

    public static final String TABLENAME = "GeoInfo";

    /**
     * Properties of entity GeoInfo: the column of each field, for the query builders.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Location = new Property(1, String.class, "location", false, "location");
        /**
         * Ordinal 2 lines up with bind position 3 and cursor column offset plus 2, so a new column
         * has to be added to Properties, createTable, both bindValues and both readEntity methods
         * in the same place.
         */
        public final static Property Address = new Property(2, String.class, "address", false, "address");
    }

    public GeoInfoDao(DaoConfig config) {
        super(config);
    }

    public GeoInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No UNIQUE constraint is declared on location, so the table itself does not prevent two
        // rows for the same location.
        db.execSQL("CREATE TABLE " + constraint + "\"GeoInfo\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"location\" TEXT," +
                "\"address\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GeoInfo\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GeoInfo entity) {
        // Clearing the bindings makes a null location or address go in as NULL rather than as a
        // value left over from an earlier use of the statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(2, location);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GeoInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(2, location);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GeoInfo readEntity(Cursor cursor, int offset) {
        // A NULL location or address column comes back as a null field, so code reading GeoInfo
        // has to handle null.
        return new GeoInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
    }

    @Override
    public void readEntity(Cursor cursor, GeoInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLocation(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(GeoInfo entity, long rowId) {
        // Writes the SQLite-assigned row id back, so a later update or delete of the same object
        // finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GeoInfo entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(GeoInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
