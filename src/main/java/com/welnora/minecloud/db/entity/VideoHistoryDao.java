/*
 * Maps VideoHistory objects to rows of the SQLite table "VideoHistory" through greenDAO's
 * AbstractDao, with a Long key held in the _id column. The Properties class lists 31 column
 * descriptors with ordinals 0 to 30, and createTable declares the columns in that same order. Both
 * bindValues methods write entity fields to statement parameters numbered ordinal + 1, and the
 * readEntity methods read cursor columns at offset + ordinal. These four orderings must stay in
 * step, so adding, removing or reordering a column means editing all of them together. When built
 * with a DaoSession, the DAO hands that session to each entity it attaches.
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
 * DAO for table "VideoHistory".
 */
public class VideoHistoryDao extends AbstractDao<VideoHistory, Long> {

    /**
     * Table name used by greenDAO. createTable and dropTable spell the quoted name out in their
     * own SQL strings instead of using this constant, so renaming the table means changing all
     * three places.
     */
    public static final String TABLENAME = "VideoHistory";

    /**
     * Properties of entity VideoHistory.
     */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. The ordinal is the column's position in createTable and its cursor index
         * relative to offset. Id is the only descriptor flagged as primary key, and it maps the
         * field "id" to the column "_id" rather than "id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "userId");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "deviceId");
        public final static Property CurrentPosition = new Property(3, Long.class, "currentPosition", false, "currentPosition");
        public final static Property UpdateTime = new Property(4, Long.class, "updateTime", false, "updateTime");
        /**
         * Skip is a Boolean but is stored in an INTEGER column. The bindValues methods write it as
         * 1 or 0, and the readEntity methods turn any non-zero value back into true.
         */
        public final static Property Skip = new Property(5, Boolean.class, "skip", false, "skip");
        public final static Property Type = new Property(6, Integer.class, "type", false, "type");
        public final static Property Videoindex = new Property(7, Integer.class, "videoindex", false, "videoindex");
        public final static Property Videotype = new Property(8, Integer.class, "videotype", false, "videotype");
        public final static Property Fileid = new Property(9, Integer.class, "fileid", false, "fileid");
        public final static Property Imgpath = new Property(10, String.class, "imgpath", false, "imgpath");
        public final static Property Filepath = new Property(11, String.class, "filepath", false, "filepath");
        public final static Property Filesize = new Property(12, Long.class, "filesize", false, "filesize");
        public final static Property Duration = new Property(13, Long.class, "duration", false, "duration");
        public final static Property Videoname = new Property(14, String.class, "videoname", false, "videoname");
        public final static Property Introduce = new Property(15, String.class, "introduce", false, "introduce");
        public final static Property Ratio = new Property(16, String.class, "ratio", false, "ratio");
        public final static Property Actor = new Property(17, String.class, "actor", false, "actor");
        public final static Property Director = new Property(18, String.class, "director", false, "director");
        public final static Property Firstletter = new Property(19, String.class, "firstletter", false, "firstletter");
        public final static Property Cid = new Property(20, String.class, "cid", false, "cid");
        public final static Property Time = new Property(21, Long.class, "time", false, "time");
        public final static Property Seriesid = new Property(22, Long.class, "seriesid", false, "seriesid");
        public final static Property Seriesname = new Property(23, String.class, "seriesname", false, "seriesname");
        public final static Property Imagepath = new Property(24, String.class, "imagepath", false, "imagepath");
        public final static Property Filecount = new Property(25, Integer.class, "filecount", false, "filecount");
        public final static Property ExtraField1 = new Property(26, String.class, "extraField1", false, "extraField1");
        public final static Property ExtraField2 = new Property(27, String.class, "extraField2", false, "extraField2");
        public final static Property ExtraField3 = new Property(28, String.class, "extraField3", false, "extraField3");
        public final static Property ExtraField4 = new Property(29, String.class, "extraField4", false, "extraField4");
        public final static Property ExtraField5 = new Property(30, String.class, "extraField5", false, "extraField5");
    }

    /**
     * Holds the session given to the two-argument constructor. It stays null when the
     * single-argument constructor is used, and attachEntity then passes null to every entity.
     */
    private DaoSession daoSession;


    public VideoHistoryDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own reference to the session so attachEntity can hand it to entities. The
     * superclass receives the same session separately.
     */
    public VideoHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space is needed because the fragment is joined straight to the quoted table
        // name. With true the SQL starts CREATE TABLE IF NOT EXISTS "VideoHistory"; with false it
        // starts CREATE TABLE "VideoHistory" and fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert with a NULL
        // id gets a fresh row number. That number is later copied back by updateKeyAfterInsert. No
        // other column has a NOT NULL constraint, which matches the null checks in bindValues and
        // the null handling in readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"VideoHistory\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"userId\" TEXT," + // 1: userId
                "\"deviceId\" TEXT," + // 2: deviceId
                "\"currentPosition\" INTEGER," + // 3: currentPosition
                "\"updateTime\" INTEGER," + // 4: updateTime
                "\"skip\" INTEGER," + // 5: skip
                "\"type\" INTEGER," + // 6: type
                "\"videoindex\" INTEGER," + // 7: videoindex
                "\"videotype\" INTEGER," + // 8: videotype
                "\"fileid\" INTEGER," + // 9: fileid
                "\"imgpath\" TEXT," + // 10: imgpath
                "\"filepath\" TEXT," + // 11: filepath
                "\"filesize\" INTEGER," + // 12: filesize
                "\"duration\" INTEGER," + // 13: duration
                "\"videoname\" TEXT," + // 14: videoname
                "\"introduce\" TEXT," + // 15: introduce
                "\"ratio\" TEXT," + // 16: ratio
                "\"actor\" TEXT," + // 17: actor
                "\"director\" TEXT," + // 18: director
                "\"firstletter\" TEXT," + // 19: firstletter
                "\"cid\" TEXT," + // 20: cid
                "\"time\" INTEGER," + // 21: time
                "\"seriesid\" INTEGER," + // 22: seriesid
                "\"seriesname\" TEXT," + // 23: seriesname
                "\"imagepath\" TEXT," + // 24: imagepath
                "\"filecount\" INTEGER," + // 25: filecount
                "\"extraField1\" TEXT," + // 26: extraField1
                "\"extraField2\" TEXT," + // 27: extraField2
                "\"extraField3\" TEXT," + // 28: extraField3
                "\"extraField4\" TEXT," + // 29: extraField4
                "\"extraField5\" TEXT);"); // 30: extraField5
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement is DROP TABLE "VideoHistory", and SQLite raises an
        // error if the table is absent. With true a missing table is ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VideoHistory\"";
        db.execSQL(sql);
    }

    /**
     * Copies entity fields into a compiled android SQLiteStatement. SQL parameters count from 1
     * while Property ordinals count from 0, so each field goes to index ordinal + 1. For example,
     * userId has ordinal 1 and is bound to parameter 2.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoHistory entity) {
        // Resets every parameter to NULL before binding. Null fields are skipped below instead of
        // bound, so without this reset a reused statement would keep the previous entity's value
        // where this entity has null.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL. On insert, SQLite then assigns the next rowid to
        // the _id column.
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
 
        Long currentPosition = entity.getCurrentPosition();
        if (currentPosition != null) {
            stmt.bindLong(4, currentPosition);
        }
 
        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime);
        }
 
        Boolean skip = entity.getSkip();
        if (skip != null) {
            // The Boolean is stored as a number: true binds 1 and false binds 0. A null skip
            // leaves the column NULL, which reads back as null rather than false.
            stmt.bindLong(6, skip ? 1L: 0L);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // Integer fields are widened to long because the statement binds integers only as
            // long. The stored value is unchanged.
            stmt.bindLong(7, type);
        }
 
        Integer videoindex = entity.getVideoindex();
        if (videoindex != null) {
            stmt.bindLong(8, videoindex);
        }
 
        Integer videotype = entity.getVideotype();
        if (videotype != null) {
            stmt.bindLong(9, videotype);
        }
 
        Integer fileid = entity.getFileid();
        if (fileid != null) {
            stmt.bindLong(10, fileid);
        }
 
        String imgpath = entity.getImgpath();
        if (imgpath != null) {
            stmt.bindString(11, imgpath);
        }
 
        String filepath = entity.getFilepath();
        if (filepath != null) {
            stmt.bindString(12, filepath);
        }
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(13, filesize);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(14, duration);
        }
 
        String videoname = entity.getVideoname();
        if (videoname != null) {
            stmt.bindString(15, videoname);
        }
 
        String introduce = entity.getIntroduce();
        if (introduce != null) {
            stmt.bindString(16, introduce);
        }
 
        String ratio = entity.getRatio();
        if (ratio != null) {
            stmt.bindString(17, ratio);
        }
 
        String actor = entity.getActor();
        if (actor != null) {
            stmt.bindString(18, actor);
        }
 
        String director = entity.getDirector();
        if (director != null) {
            stmt.bindString(19, director);
        }
 
        String firstletter = entity.getFirstletter();
        if (firstletter != null) {
            stmt.bindString(20, firstletter);
        }
 
        String cid = entity.getCid();
        if (cid != null) {
            stmt.bindString(21, cid);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(22, time);
        }
 
        Long seriesid = entity.getSeriesid();
        if (seriesid != null) {
            stmt.bindLong(23, seriesid);
        }
 
        String seriesname = entity.getSeriesname();
        if (seriesname != null) {
            stmt.bindString(24, seriesname);
        }
 
        String imagepath = entity.getImagepath();
        if (imagepath != null) {
            stmt.bindString(25, imagepath);
        }
 
        Integer filecount = entity.getFilecount();
        if (filecount != null) {
            stmt.bindLong(26, filecount);
        }
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(27, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(28, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(29, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(30, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            // The last parameter is 31, matching extraField5's ordinal 30 and the 31st column in
            // createTable.
            stmt.bindString(31, extraField5);
        }
    }

    /**
     * Same field-to-parameter mapping as the SQLiteStatement overload, but written against
     * greenDAO's DatabaseStatement wrapper. Any change to one overload's indices or null handling
     * must be made in the other as well.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoHistory entity) {
        // Clears earlier bindings for the same reason as in the other overload: skipped null
        // fields must end up as NULL rather than stale values.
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
 
        Long currentPosition = entity.getCurrentPosition();
        if (currentPosition != null) {
            stmt.bindLong(4, currentPosition);
        }
 
        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(5, updateTime);
        }
 
        Boolean skip = entity.getSkip();
        if (skip != null) {
            // Same 1/0 encoding of skip as in the other overload, so rows written through either
            // statement type read back alike.
            stmt.bindLong(6, skip ? 1L: 0L);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, type);
        }
 
        Integer videoindex = entity.getVideoindex();
        if (videoindex != null) {
            stmt.bindLong(8, videoindex);
        }
 
        Integer videotype = entity.getVideotype();
        if (videotype != null) {
            stmt.bindLong(9, videotype);
        }
 
        Integer fileid = entity.getFileid();
        if (fileid != null) {
            stmt.bindLong(10, fileid);
        }
 
        String imgpath = entity.getImgpath();
        if (imgpath != null) {
            stmt.bindString(11, imgpath);
        }
 
        String filepath = entity.getFilepath();
        if (filepath != null) {
            stmt.bindString(12, filepath);
        }
 
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(13, filesize);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(14, duration);
        }
 
        String videoname = entity.getVideoname();
        if (videoname != null) {
            stmt.bindString(15, videoname);
        }
 
        String introduce = entity.getIntroduce();
        if (introduce != null) {
            stmt.bindString(16, introduce);
        }
 
        String ratio = entity.getRatio();
        if (ratio != null) {
            stmt.bindString(17, ratio);
        }
 
        String actor = entity.getActor();
        if (actor != null) {
            stmt.bindString(18, actor);
        }
 
        String director = entity.getDirector();
        if (director != null) {
            stmt.bindString(19, director);
        }
 
        String firstletter = entity.getFirstletter();
        if (firstletter != null) {
            stmt.bindString(20, firstletter);
        }
 
        String cid = entity.getCid();
        if (cid != null) {
            stmt.bindString(21, cid);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(22, time);
        }
 
        Long seriesid = entity.getSeriesid();
        if (seriesid != null) {
            stmt.bindLong(23, seriesid);
        }
 
        String seriesname = entity.getSeriesname();
        if (seriesname != null) {
            stmt.bindString(24, seriesname);
        }
 
        String imagepath = entity.getImagepath();
        if (imagepath != null) {
            stmt.bindString(25, imagepath);
        }
 
        Integer filecount = entity.getFilecount();
        if (filecount != null) {
            stmt.bindLong(26, filecount);
        }
 
        String extraField1 = entity.getExtraField1();
        if (extraField1 != null) {
            stmt.bindString(27, extraField1);
        }
 
        String extraField2 = entity.getExtraField2();
        if (extraField2 != null) {
            stmt.bindString(28, extraField2);
        }
 
        String extraField3 = entity.getExtraField3();
        if (extraField3 != null) {
            stmt.bindString(29, extraField3);
        }
 
        String extraField4 = entity.getExtraField4();
        if (extraField4 != null) {
            stmt.bindString(30, extraField4);
        }
 
        String extraField5 = entity.getExtraField5();
        if (extraField5 != null) {
            stmt.bindString(31, extraField5);
        }
    }

    /**
     * Runs the superclass attach step first, then gives the entity this DAO's session. The session
     * is null if the DAO was built without one.
     */
    @Override
    protected final void attachEntity(VideoHistory entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, which sits at offset + 0. A NULL _id gives null instead of 0,
        // because getLong on a NULL column would return 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VideoHistory readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one cursor row, passing arguments in ordinal order 0 to 30. The
        // offset is where this table's columns begin in the row: with offset 0 duration comes from
        // index 13, and with offset 5 it comes from index 18. Each column is checked with isNull
        // first, so SQL NULL becomes a Java null instead of a primitive default such as 0 or an
        // empty value.
        VideoHistory entity = new VideoHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // currentPosition
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // updateTime
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // skip
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // videoindex
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // videotype
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // fileid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // imgpath
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // filepath
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // filesize
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // duration
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // videoname
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // introduce
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // ratio
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // actor
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // director
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // firstletter
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // cid
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // time
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22), // seriesid
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // seriesname
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // imagepath
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // filecount
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // extraField1
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // extraField2
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // extraField3
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // extraField4
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30) // extraField5
        );
        // The returned entity is not yet attached to a session. Attaching, and calling
        // attachEntity, is left to the caller in AbstractDao.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VideoHistory entity, int offset) {
        // Refreshes an existing object in place using the same column indices as the
        // constructor-based readEntity. Every field is set, including to null where the column is
        // NULL, so no earlier value survives a reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCurrentPosition(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setUpdateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        // Reads the flag as a short and compares it with zero. A stored 1 gives true, a stored 0
        // gives false, and any other non-zero number also gives true.
        entity.setSkip(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setVideoindex(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setVideotype(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setFileid(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setImgpath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFilepath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFilesize(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setDuration(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setVideoname(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIntroduce(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRatio(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setActor(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDirector(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setFirstletter(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setCid(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setTime(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setSeriesid(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
        entity.setSeriesname(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setImagepath(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setFilecount(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setExtraField1(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setExtraField2(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setExtraField3(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setExtraField4(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        // extraField5 is the last column, at offset + 30. A new column would continue at offset +
        // 31 here, in the constructor call above and in createTable.
        entity.setExtraField5(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(VideoHistory entity, long rowId) {
        // Copies the rowid returned by the insert into the entity. Because _id is an INTEGER
        // PRIMARY KEY, the rowid and the key are the same value: an insert returning 42 leaves the
        // entity with id 42, and 42 is also returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VideoHistory entity) {
        // A null entity yields a null key here instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(VideoHistory entity) {
        // Expects a non-null entity, since it calls getId directly. It returns false for an entity
        // whose id is still null, for example one that has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO's update operations on this entity type.
        return true;
    }
    
}
