/*
 * Manages the SQLite statistics database, where each table holds rows made of an auto-increment
 * ID, an eventId and a free-form param string. Every read, write and delete first looks the table
 * up in sqlite_master. If the table is absent, it runs createTables, whose IF NOT EXISTS
 * statements add only the missing tables. Errors are caught and printed instead of thrown, so a
 * failed write goes unnoticed and a read returns whatever rows it had gathered before the failure.
 * Table names are concatenated into the SQL text, while eventId and param are bound as arguments.
 */
package com.welnora.stat.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnora.stat.model.StatRecord;
import com.welnora.stat.util.StatConfig;
import com.welnora.stat.util.XLLogStat;

import java.util.ArrayList;
import java.util.List;

public class StatDbHelper extends SQLiteOpenHelper {
    /**
     * The current version of the database
     */
    private static final int DB_VERSION = 3;



    public StatDbHelper(Context context) {
        super(context, DbConstants.DATABASE_NAME, null, DB_VERSION);
    }

    // ==============================public method===============================


    /**
     * query the events with the given id
     *
     * @param table
     * @param eventId
     */
    public List<StatRecord> queryEvents(String table, String eventId) {
        // The result is never null. It is empty when no rows match or when the query throws.
        List<StatRecord> statRecords = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            // createTables can add only the three standard tables, so for any other missing name
            // rawQuery throws and the caught exception leaves the list empty.
            if (!tableExists(table)) {
                createTables(getReadableDatabase());
                if (StatConfig.logEnabled) {
                    XLLogStat.error("StatManager", "数据库 ： " + table + "不存在");
                }
            }
            Cursor cursor = db.rawQuery("select * from " + table + " where eventId = ?", new String[]{eventId});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name, so these reads do not depend on the column
                    // order.
                    String eventIdStr = cursor.getString(cursor.getColumnIndex("eventId"));
                    String param = cursor.getString(cursor.getColumnIndex("param"));
                    StatRecord statRecord = new StatRecord(eventIdStr, param);
                    statRecords.add(statRecord);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statRecords;
    }

    /**
     * Creates the tables
     *
     * @param db
     */
    public void createTables(SQLiteDatabase db) {
        //stat
        db.execSQL(CREATE_STAT_SQL);
        //page duration
        db.execSQL(CREATE_PAGE_DURATION_SQL);
        //request monitor
        db.execSQL(CREATE_REQUEST_MONITOR_SQL);

        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "建数据库");
        }
    }

    // 清空某个表
    public synchronized void clearTable(String table) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (!tableExists(table)) {
                createTables(getReadableDatabase());
                if (StatConfig.logEnabled) {
                    XLLogStat.error("StatManager", "数据库 ： " + table + "不存在");
                }
            }
            // This removes every row but keeps the table. SQLite does not reset the AUTOINCREMENT
            // counter on a delete, so new IDs continue from the old maximum.
            db.execSQL("delete from " + table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // =============================== record datas ===============================

    /**
     * Inserts an event
     *
     * @param event
     */
    public synchronized void insertEvent(String table, String event, String param) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (!tableExists(table)) {
                createTables(getReadableDatabase());
                if (StatConfig.logEnabled) {
                    XLLogStat.error("StatManager", "数据库 ： " + table + "不存在");
                }
            }
            // The new row takes the next ID. A null param is stored as NULL, while a null event
            // violates the not-null eventId column and the SQLException is only printed.
            String sql = "INSERT INTO " + table + " (eventId, param) VALUES (?,?)";
            Object[] bindArgs = {event, param};
            db.execSQL(sql, bindArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * query all event from database
     */
    public List<StatRecord> queryAllEvents(String table) {
        List<StatRecord> statRecords = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            if (!tableExists(table)) {
                createTables(getReadableDatabase());
                if (StatConfig.logEnabled) {
                    XLLogStat.error("StatManager", "数据库 ： " + table + "不存在");
                }
            }
            // There is no ORDER BY, so rows come back in SQLite's scan order, which is usually
            // insertion order for these ID-keyed tables.
            Cursor cursor = db.rawQuery("select * from " + table, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
                    String param = cursor.getString(cursor.getColumnIndex("param"));
                    StatRecord statRecord = new StatRecord(eventId, param);
                    statRecords.add(statRecord);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statRecords;
    }


    /**
     * Closes the database if it is open
     *
     * @param db the database
     */
    public void closeDatabase(SQLiteDatabase db) {
        // A null or already closed handle is left alone.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    // 删除某条event 记录
    public void deleteEvent(String table, String eventId) {
        try {
            if (!tableExists(table)) {
                createTables(getReadableDatabase());
                if (StatConfig.logEnabled) {
                    XLLogStat.error("StatManager", "数据库 ： " + table + "不存在");
                }
            }
            SQLiteDatabase db = getReadableDatabase();
            // Deletes every row with this eventId. If no row matches, the statement still succeeds
            // and nothing changes.
            db.execSQL("delete from " + table + " where eventId = ?", new Object[]{eventId});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断某张表是否存在
     *
     * @param tableName 表名
     */
    public boolean tableExists(String tableName) {
        boolean result = false;
        // A null name returns false before any database handle is opened.
        if (tableName == null) {
            return false;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String sql = "select count(*) from sqlite_master where type ='table' and name = ?";
            // The name is trimmed, so a name with surrounding spaces still matches the stored
            // table name.
            Cursor cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            // count(*) always yields exactly one row, and its value is 0 when the table is absent.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called when the database is created for the first time.
     *
     * @param db The database be created
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "创建数据库");
        }
        // Runs once, when the database file is first created at DB_VERSION.
        createTables(db);

    }

    /**
     * called when the version be downgraded
     *
     * @param db         The database
     * @param oldVersion The old version
     * @param newVersion The new version
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so opening a file written with a higher
        // version fails here before the log line runs.
        super.onDowngrade(db, oldVersion, newVersion);
        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "数据库降级");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (StatConfig.logEnabled) {
            XLLogStat.debug("StatManager", "数据库升级");
        }
        // Adds any of the three tables that are missing without dropping or altering existing
        // ones. For example, going from version 2 to 3 keeps all stored rows.
        createTables(db);
    }

    /******************** common sql *****************************************/

    private static final String CREATE_STAT_SQL =
            "CREATE TABLE IF NOT EXISTS " + DbConstants.TABLE_STAT + " "
                    + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "eventId VARCHAR(50) not null, "
                    + "param VARCHAR(800)"
                    + ");";

    /**
     * SQLite does not enforce VARCHAR lengths, so a param longer than 800 characters is stored in
     * full.
     */
    private static final String CREATE_PAGE_DURATION_SQL =
            "CREATE TABLE IF NOT EXISTS " + DbConstants.TABLE_PAGE_DURATION + " "
                    + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "eventId VARCHAR(50) not null, "
                    + "param VARCHAR(800)"
                    + ");";

    /**
     * Same columns as the other two tables. The three tables differ only in name.
     */
    private static final String CREATE_REQUEST_MONITOR_SQL =
            "CREATE TABLE IF NOT EXISTS " + DbConstants.TABLE_REQUEST_MONITOR + " "
                    + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " eventId VARCHAR(50) not null,"
                    + "param VARCHAR(800)"
                    + ");";
}
