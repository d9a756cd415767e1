/*
 * Names the SQLite database file and its tables for the statistics store.
 */
package com.welnora.stat.db;

public class DbConstants {
    /**
     * 默认数据库的database
     */
    public static final String DATABASE_NAME = "one_cloud_stat";


    /**
     * stat table
     */
    public static final String TABLE_STAT = "STAT";

    /*页面停留时长 TABLE*/
    public static final String TABLE_PAGE_DURATION = "PAGE_DURATION";

    /*上传下载TABLE*/
    public static final String TABLE_UP_DOWN_LOAD = "UP_DOWN_LOAD";

    /*request monitor table*/
    public static final String TABLE_REQUEST_MONITOR = "TABLE_REQUEST_MONITOR";

    /**
     * createTables in StatDbHelper builds only STAT, PAGE_DURATION and TABLE_REQUEST_MONITOR, so
     * it never creates UP_DOWN_LOAD, TS or COMMON.
     */
    public static final String TABLE_TS = "TS";

    public static final String TABLE_COMMON = "COMMON";
}
