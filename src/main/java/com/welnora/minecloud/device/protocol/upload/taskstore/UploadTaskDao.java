/*
 * Stores upload tasks as rows of the taskinfo table defined by UploadTaskDbHelper. Each
 * UploadTaskInfo is mapped to a row by toContentValues and back by cursorToTaskInfo, which the
 * inherited DataBaseDao methods reach through the overridden hooks. Lookups, updates and deletes
 * by task match the taskId column, not the autoincrement id. migrateLegacyDatabase reads either an
 * older database file under databases/upload or the current table, and rewrites task statuses in
 * that database. It then returns every row in id order. When the older directory was present, it
 * also copies those rows into the current table and deletes that directory.
 */
package com.welnora.minecloud.device.protocol.upload.taskstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lzy.okgo.cache.DataBaseDao;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadTaskDao extends DataBaseDao {

    public UploadTaskDao() {
        super(new UploadTaskDbHelper());
    }

    @Override
    protected String getTableName() {
        return UploadTaskDbHelper.TABLE_NAME;
    }

    @Override
    public Object parseCursorToBean(Cursor cursor) {
        return cursorToTaskInfo(cursor);
    }

    @Override
    public ContentValues getContentValues(Object t) {
        return toContentValues((UploadTaskInfo) t);
    }

    @Override
    public List<UploadTaskInfo> getAll() {
        // Ordering by the autoincrement id returns tasks in the order they were inserted.
        return get(null, null, null, null, null, "id ASC", null);
    }

    public UploadTaskInfo getByTaskId(String taskId) {
        // Gives the first row whose taskId matches, or null when none does; the unique index on
        // taskId keeps the match to at most one row.
        List<UploadTaskInfo> list = get("taskId=?", new String[]{taskId});
        return list.size() > 0 ? list.get(0) : null;
    }

    public int updateTask(UploadTaskInfo info) {
        // The stored row is found by the task's taskId rather than its row id, and update's result
        // is passed back unchanged.
        return update(info, "taskId=?", new String[]{info.getTaskId()});
    }

    public void deleteByTaskId(String taskId) {
        delete("taskId=?", new String[]{taskId});
    }

    /**
     * Each column is looked up by name, so the column order in the table does not matter. Columns
     * up to extraField5 are read unguarded. The reads of extraField6 onward and of the data blob
     * sit in a try block, so if one of them throws, the rest are skipped and the task keeps the
     * values already set.
     */
    public UploadTaskInfo cursorToTaskInfo(Cursor cursor) {
        UploadTaskInfo uploadTaskInfo = new UploadTaskInfo();
        uploadTaskInfo.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
        uploadTaskInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
        uploadTaskInfo.setLocalFilePath(cursor.getString(cursor.getColumnIndex("localFilePath")));
        uploadTaskInfo.setRemoteDir(cursor.getString(cursor.getColumnIndex("remoteDir")));
        uploadTaskInfo.setTaskName(cursor.getString(cursor.getColumnIndex("taskName")));
        uploadTaskInfo.setTaskStatus(cursor.getInt(cursor.getColumnIndex("taskStatus")));
        uploadTaskInfo.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
        uploadTaskInfo.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
        uploadTaskInfo.setErrorCode(cursor.getInt(cursor.getColumnIndex("errorCode")));
        uploadTaskInfo.setErrorMsg(cursor.getString(cursor.getColumnIndex("errorMsg")));
        uploadTaskInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
        uploadTaskInfo.setCompleteTime(cursor.getLong(cursor.getColumnIndex("completeTime")));
        uploadTaskInfo.setExtraField1(cursor.getString(cursor.getColumnIndex("extraField1")));
        uploadTaskInfo.setExtraField2(cursor.getString(cursor.getColumnIndex("extraField2")));
        uploadTaskInfo.setExtraField3(cursor.getString(cursor.getColumnIndex("extraField3")));
        uploadTaskInfo.setExtraField4(cursor.getString(cursor.getColumnIndex("extraField4")));
        uploadTaskInfo.setExtraField5(cursor.getString(cursor.getColumnIndex("extraField5")));
        try {
            uploadTaskInfo.setExtraField6(cursor.getString(cursor.getColumnIndex("extraField6")));
            uploadTaskInfo.setExtraField7(cursor.getString(cursor.getColumnIndex("extraField7")));
            uploadTaskInfo.setExtraField8(cursor.getString(cursor.getColumnIndex("extraField8")));
            uploadTaskInfo.setExtraField9(cursor.getString(cursor.getColumnIndex("extraField9")));
            uploadTaskInfo.setExtraField10(cursor.getString(cursor.getColumnIndex("extraField10")));
            // The blob holds the text as UTF-8 bytes, the form toContentValues writes; a null blob
            // leaves data unset.
            byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
            if (data != null) {
                uploadTaskInfo.setData(new String(data, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadTaskInfo;
    }

    private String nullToEmpty(String string) {
        // TextUtils.isEmpty is true for both null and "", so null is stored as "". That keeps
        // inserts valid for not null columns such as taskId and localFilePath.
        return TextUtils.isEmpty(string) ? "" : string;
    }

    public ContentValues toContentValues(UploadTaskInfo uploadTaskInfo) {
        // Holds one value per table column except id, which SQLite assigns. A task read back from
        // a row written here has "" rather than null in every string field.
        ContentValues values = new ContentValues();
        values.put("taskId", nullToEmpty(uploadTaskInfo.getTaskId()));
        values.put("deviceId", nullToEmpty(uploadTaskInfo.getDeviceId()));
        values.put("localFilePath", nullToEmpty(uploadTaskInfo.getLocalFilePath()));
        values.put("remoteDir", nullToEmpty(uploadTaskInfo.getRemoteDir()));
        values.put("taskName", nullToEmpty(uploadTaskInfo.getTaskName()));
        values.put("taskStatus", uploadTaskInfo.getTaskStatus());
        values.put("fileSize", uploadTaskInfo.getFileSize());
        values.put("uploadSize", uploadTaskInfo.getUploadSize());
        values.put("errorCode", uploadTaskInfo.getErrorCode());
        values.put("errorMsg", nullToEmpty(uploadTaskInfo.getErrorMsg()));
        values.put("createTime", uploadTaskInfo.getCreateTime());
        values.put("completeTime", uploadTaskInfo.getCompleteTime());
        values.put("extraField1", nullToEmpty(uploadTaskInfo.getExtraField1()));
        values.put("extraField2", nullToEmpty(uploadTaskInfo.getExtraField2()));
        values.put("extraField3", nullToEmpty(uploadTaskInfo.getExtraField3()));
        values.put("extraField4", nullToEmpty(uploadTaskInfo.getExtraField4()));
        values.put("extraField5", nullToEmpty(uploadTaskInfo.getExtraField5()));
        values.put("extraField6", nullToEmpty(uploadTaskInfo.getExtraField6()));
        values.put("extraField7", nullToEmpty(uploadTaskInfo.getExtraField7()));
        values.put("extraField8", nullToEmpty(uploadTaskInfo.getExtraField8()));
        values.put("extraField9", nullToEmpty(uploadTaskInfo.getExtraField9()));
        values.put("extraField10", nullToEmpty(uploadTaskInfo.getExtraField10()));
        try {
            // A null text is stored as an empty byte array, not as a null blob.
            values.put("data",
                    nullToEmpty(uploadTaskInfo.getData()).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }


    /**
     * 从原来的上传SQLite数据库中读取数据，并写入新的上传SQLite中。
     */
    public List<UploadTaskInfo> migrateLegacyDatabase() {
        return migrateLegacyDatabase(true);
    }

    /**
     * With useLegacy false the legacy directory is left alone and only the current table is read.
     */
    private List<UploadTaskInfo> migrateLegacyDatabase(boolean useLegacy) {
        // The older database sits in an upload subfolder of the app's databases directory, under
        // the app data directory that getFilesDir's parent names.
        File oldRootDir = new File(AppApplication.getInstance().getFilesDir().getParent()
                + "/databases/upload/");
        File oldDbFile = new File(oldRootDir, "uploadtask.db");
        SQLiteDatabase readableDatabase = null;
        // The older file is opened read-write because the status cleanup below changes it before
        // its rows are read. Without that file, or when useLegacy is false, the same steps run on
        // the current table through openWriter.
        if (useLegacy && oldDbFile.exists()) {
            readableDatabase = SQLiteDatabase.openDatabase(oldDbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        } else {
            readableDatabase = openWriter();
        }

        List<UploadTaskInfo> ret = new ArrayList<UploadTaskInfo>();
        Cursor cursor = null;
        try {

            // The delete, the two status rewrites and the read share one transaction, so a failure
            // before setTransactionSuccessful leaves the statuses unchanged.
            readableDatabase.beginTransaction();

            // 删除状态为 69 的任务
            readableDatabase.execSQL("delete from " + getTableName() + " where taskStatus = 69;");

            // 状态 65、66 统一改为 67
            String updateStatusStr = "update " + getTableName()
                    + " set taskStatus = 67 where taskStatus = 65;";
            String updateStatus2Str = "update " + getTableName()
                    + " set taskStatus = 67 where taskStatus = 66;";

            // 上述修改状态进行数据库修改
            readableDatabase.execSQL(updateStatusStr);
            readableDatabase.execSQL(updateStatus2Str);

            // Every column of every remaining row is read in id order, so both the returned list
            // and the copy into the current table keep the original insertion order.
            cursor = readableDatabase.query(getTableName(), null, null, null, null, null,
                    "id ASC", null);
            while (!cursor.isClosed() && cursor.moveToNext()) {
                ret.add(cursorToTaskInfo(cursor));
            }
            readableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is copied and the legacy directory is kept for a later start. A failed
            // legacy read falls back to the current table.
            return useLegacy && oldDbFile.exists() ? migrateLegacyDatabase(false) : ret;
        } finally {
            if (readableDatabase != null) {
                // endTransaction commits only if setTransactionSuccessful ran. closeDatabase also
                // gets the cursor, which is still null when the failure came before the query.
                readableDatabase.endTransaction();
                closeDatabase(readableDatabase, cursor);
            }
        }
        // Copying starts only after the older database has been closed. Rows are inserted one at a
        // time with create, and the directory with its file is removed afterwards, so later calls
        // read the current table.
        if (useLegacy && oldRootDir.exists()) {
            for (UploadTaskInfo info : ret) {
                create(info);
            }
            FileUtils.deleteRecursively(oldRootDir);
        }
        return ret;
    }

}
