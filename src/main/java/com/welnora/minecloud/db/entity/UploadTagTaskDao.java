/*
 * Maps UploadTagTask objects to rows of the UploadTagTask SQLite table through greenDAO's
 * AbstractDao, keyed by a Long held in the _id column. createTable fixes sixteen columns in one
 * order. bindValues writes entity fields to statement parameters 1 to 16 in that order, the
 * readEntity methods read cursor columns offset+0 to offset+15 back, and Properties gives each
 * column the same position counting from 0. All of these must change together, because a column
 * added or moved in only one of them shifts every later field. After an insert, the row id is
 * written back into the entity, and each loaded entity receives the session kept by the second
 * constructor.
 */
package com.welnora.minecloud.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UploadTagTaskDao extends AbstractDao<UploadTagTask, Long> {

    /**
     * Table name; createTable and dropTable spell the same name out in their SQL instead of
     * reading this constant, so a rename has to touch all three.
     */
    public static final String TABLENAME = "UploadTagTask";

    /**
     * Session handed to each entity in attachEntity; it stays null when the one-argument
     * constructor is used, so entities attached through such a DAO receive a null session.
     */
    private DaoSession daoSession;

    public UploadTagTaskDao(DaoConfig config) {
        super(config);
    }

    public UploadTagTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which leaves an
        // existing table untouched instead of failing, even if that table has different columns.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid alias: inserting with
        // _id left NULL lets SQLite pick the next id. No other column has a NOT NULL constraint,
        // which matches the null-skipping binds below, and hasAddTag is kept as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "\"UploadTagTask\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"userId\" TEXT," + // 1: userId
                "\"deviceId\" TEXT," + // 2: deviceId
                "\"uploadTaskId\" TEXT," + // 3: uploadTaskId
                "\"tags\" TEXT," + // 4: tags
                "\"tagIds\" TEXT," + // 5: tagIds
                "\"createTimestamp\" INTEGER," + // 6: createTimestamp
                "\"tagTimestamp\" INTEGER," + // 7: tagTimestamp
                "\"uploadRealPath\" TEXT," + // 8: uploadRealPath
                "\"hasAddTag\" INTEGER," + // 9: hasAddTag
                "\"retryTimes\" INTEGER," + // 10: retryTimes
                "\"extraField1\" TEXT," + // 11: extraField1
                "\"extraField2\" TEXT," + // 12: extraField2
                "\"extraField3\" TEXT," + // 13: extraField3
                "\"extraField4\" TEXT," + // 14: extraField4
                "\"extraField5\" TEXT);"); // 15: extraField5
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UploadTagTask\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadTagTask entity) {
        // A statement keeps its bindings until they are cleared; clearing here is what makes each
        // skipped null field below become SQL NULL rather than a value left over from the entity
        // bound before.
        stmt.clearBindings();
 
        // The parameter index is the Properties ordinal plus one: Id, ordinal 0, binds at 1, and
        // RetryTimes, ordinal 10, binds at 11. A null id stays unbound, so on insert SQLite
        // assigns the rowid.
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
 
        String uploadTaskId = entity.getUploadTaskId();
        if (uploadTaskId != null) {
            stmt.bindString(4, uploadTaskId);
        }
 
        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(5, tags);
        }
 
        String tagIds = entity.getTagIds();
        if (tagIds != null) {
            stmt.bindString(6, tagIds);
        }
 
        Long createTimestamp = entity.getCreateTimestamp();
        if (createTimestamp != null) {
            stmt.bindLong(7, createTimestamp);
        }
 
        Long tagTimestamp = entity.getTagTimestamp();
        if (tagTimestamp != null) {
            stmt.bindLong(8, tagTimestamp);
        }
 
        String uploadRealPath = entity.getUploadRealPath();
        if (uploadRealPath != null) {
            stmt.bindString(9, uploadRealPath);
        }
 
        // Booleans are stored as 1 or 0; readEntity turns any nonzero value back into true.
        Boolean hasAddTag = entity.getHasAddTag();
        if (hasAddTag != null) {
            stmt.bindLong(10, hasAddTag ? 1L: 0L);
        }
 
        Integer retryTimes = entity.getRetryTimes();
        if (retryTimes != null) {
            stmt.bindLong(11, retryTimes);
        }
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(12, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(13, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(14, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(15, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(16, extraField5);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadTagTask entity) {
        // Does the same binding as the SQLiteStatement overload, but for greenDAO's
        // DatabaseStatement wrapper; the two must stay identical in index order and null handling.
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
 
        String uploadTaskId = entity.getUploadTaskId();
        if (uploadTaskId != null) {
            stmt.bindString(4, uploadTaskId);
        }
 
        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(5, tags);
        }
 
        String tagIds = entity.getTagIds();
        if (tagIds != null) {
            stmt.bindString(6, tagIds);
        }
 
        Long createTimestamp = entity.getCreateTimestamp();
        if (createTimestamp != null) {
            stmt.bindLong(7, createTimestamp);
        }
 
        Long tagTimestamp = entity.getTagTimestamp();
        if (tagTimestamp != null) {
            stmt.bindLong(8, tagTimestamp);
        }
 
        String uploadRealPath = entity.getUploadRealPath();
        if (uploadRealPath != null) {
            stmt.bindString(9, uploadRealPath);
        }
 
        Boolean hasAddTag = entity.getHasAddTag();
        if (hasAddTag != null) {
            stmt.bindLong(10, hasAddTag ? 1L: 0L);
        }
 
        Integer retryTimes = entity.getRetryTimes();
        if (retryTimes != null) {
            stmt.bindLong(11, retryTimes);
        }
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(12, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(13, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(14, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(15, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(16, extraField5);
        }
    }

    @Override
    protected final void attachEntity(UploadTagTask entity) {
        // The base class runs first, and then the entity receives this DAO's session so it can
        // reach the database on its own; with a null daoSession the entity gets null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset+0; a NULL yields a null key instead of going through
        // getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UploadTagTask readEntity(Cursor cursor, int offset) {
        // Reads each column at offset plus its Properties ordinal, so the row can start at any
        // column of a wider cursor: with offset 3, retryTimes is read from column 13. Each NULL
        // column becomes a null argument, and the arguments must follow the entity constructor's
        // parameter order.
        UploadTagTask entity = new UploadTagTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uploadTaskId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // tags
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // tagIds
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // createTimestamp
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // tagTimestamp
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // uploadRealPath
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hasAddTag
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // retryTimes
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // extraField1
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // extraField2
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // extraField3
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // extraField4
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // extraField5
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UploadTagTask entity, int offset) {
        // Overwrites every field of an existing entity in place, including id, using the same
        // column mapping as the constructing overload; a NULL column sets the field to null rather
        // than leaving its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUploadTaskId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTags(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTagIds(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTimestamp(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setTagTimestamp(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setUploadRealPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // getShort(...) != 0 maps 1 to true and 0 to false; a NULL column gives null, not false.
        entity.setHasAddTag(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setRetryTimes(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setExtraField1(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setExtraField2(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setExtraField3(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExtraField4(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setExtraField5(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(UploadTagTask entity, long rowId) {
        // Receives SQLite's row id after an insert; storing it on the entity lets getKey return
        // it, so a later update or delete of the same object uses the new row's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UploadTagTask entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(UploadTagTask entity) {
        // Unlike getKey, this has no null check, so a null entity throws NullPointerException;
        // false means no id is set yet, as for an entity not yet inserted.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update statements for this entity type.
        return true;
    }
    
    /** Properties of entity UploadTagTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; Id is
         * the only key and maps to the column _id rather than id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "userId");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "deviceId");
        public final static Property UploadTaskId = new Property(3, String.class, "uploadTaskId", false, "uploadTaskId");
        public final static Property Tags = new Property(4, String.class, "tags", false, "tags");
        public final static Property TagIds = new Property(5, String.class, "tagIds", false, "tagIds");
        public final static Property CreateTimestamp = new Property(6, Long.class, "createTimestamp", false, "createTimestamp");
        public final static Property TagTimestamp = new Property(7, Long.class, "tagTimestamp", false, "tagTimestamp");
        public final static Property UploadRealPath = new Property(8, String.class, "uploadRealPath", false, "uploadRealPath");
        /**
         * Declared Boolean although the column holds INTEGER; bindValues and readEntity convert to
         * and from 1 and 0.
         */
        public final static Property HasAddTag = new Property(9, Boolean.class, "hasAddTag", false, "hasAddTag");
        public final static Property RetryTimes = new Property(10, Integer.class, "retryTimes", false, "retryTimes");
        public final static Property ExtraField1 = new Property(11, String.class, "extraField1", false, "extraField1");
        public final static Property ExtraField2 = new Property(12, String.class, "extraField2", false, "extraField2");
        public final static Property ExtraField3 = new Property(13, String.class, "extraField3", false, "extraField3");
        public final static Property ExtraField4 = new Property(14, String.class, "extraField4", false, "extraField4");
        /**
         * The last ordinal, 15, matches cursor offset+15 and bind index 16; a new property would
         * take ordinal 16 and bind index 17.
         */
        public final static Property ExtraField5 = new Property(15, String.class, "extraField5", false, "extraField5");
    }

}
