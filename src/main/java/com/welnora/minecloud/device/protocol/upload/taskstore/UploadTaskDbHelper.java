/*
 * Owns the uploadtask.db schema: a taskinfo table of upload tasks keyed by an autoincrement id,
 * plus a unique index on taskId. A fresh database runs onCreate. An existing version 1 database is
 * upgraded in place by adding the columns it lacks, and an upgrade to any other target version
 * rebuilds the table empty.
 */
package com.welnora.minecloud.device.protocol.upload.taskstore;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnora.minecloud.base.AppApplication;

public class UploadTaskDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "uploadtask.db"; // 数据库名称
    public static final String TABLE_NAME = "taskinfo"; // 表名称
    public static final int DB_VERSION = 2; // 数据库版本号

    /**
     * Only taskId, deviceId, localFilePath, remoteDir, taskName, taskStatus and fileSize are not
     * null. "if not exists" lets onUpgrade run this on a database that already has the table
     * without an error.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists taskinfo(id integer primary key autoincrement, "
            + "taskId varchar(50) not null, deviceId varchar(50) not null, "
            + "localFilePath varchar(200) not null, remoteDir varchar(200) not null, "
            + "taskName varchar(50) not null, taskStatus integer not null, fileSize bigint not null, "
            + "uploadSize bigint, errorCode integer, errorMsg varchar(300), createTime bigint, "
            + "completeTime bigint, extraField1 varchar(200), extraField2 varchar(200), "
            + "extraField3 varchar(200), extraField4 varchar(200), extraField5 varchar(200), "
            + "extraField6 varchar, extraField7 varchar, extraField8 varchar, extraField9 varchar, "
            + "extraField10 varchar, data blob);";

    /**
     * The columns version 2 added to the version 1 table.
     */
    private static final String[] V2_COLUMNS = {"extraField6 varchar", "extraField7 varchar",
            "extraField8 varchar", "extraField9 varchar", "extraField10 varchar", "data blob"};

    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * The unique index rejects a second row with the same taskId, which lets UploadTaskDao treat
     * taskId as the task key.
     */
    private static final String CREATE_INDEX_SQL = "CREATE UNIQUE INDEX IF NOT EXISTS cache_unique_index ON taskinfo(\"taskId\")";

    private static final String DROP_INDEX_SQL = "DROP INDEX IF EXISTS cache_unique_index";

    public UploadTaskDbHelper() {
        // SQLiteOpenHelper compares DB_VERSION with the version stored in the file to choose
        // between onCreate and onUpgrade.
        super(AppApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table and index are created in one transaction, so a failure leaves neither of them
        // committed.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_TABLE_SQL);
            db.execSQL(CREATE_INDEX_SQL);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this only when the stored version is below DB_VERSION, so with
        // this helper newVersion is 2 and the path without drops is the one taken.
        if (newVersion != oldVersion) {
            db.beginTransaction();
            try {
                // When the target version is 2, nothing is dropped: a version 1 table keeps its
                // tasks and gets the columns it lacks. For any other target, the table and index
                // are dropped first, which discards every stored task.
                if (newVersion != 2) {
                    db.execSQL(DROP_TABLE_SQL);
                    db.execSQL(DROP_INDEX_SQL);
                }
                db.execSQL(CREATE_TABLE_SQL);
                db.execSQL(CREATE_INDEX_SQL);
                // Example: a version 1 table lacks extraField6 to extraField10 and data, so six
                // ALTER statements add them, and existing rows get null in those columns.
                if (newVersion == 2 && oldVersion < 2) {
                    for (String column : V2_COLUMNS) {
                        // Each column is added by its own statement, so a column that is already
                        // present only fails that statement and the loop moves on to the next one.
                        try {
                            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + column);
                        } catch (SQLException e) {
                            // the column is already there
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
    }

}
