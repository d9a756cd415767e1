// Small replacement of the OkServer 1.x download library (com.lzy.okserver), written for this project from its callers.
package com.lzy.okserver.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lzy.okgo.OkGo;
import com.lzy.okserver.download.DownloadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The persisted task list (SQLite, one row per task key; the caller's data is kept serialized).
 * It opens on first use with the context given to OkGo.init; before that it stores nothing.
 */
public enum DownloadDBManager {
    INSTANCE;

    private static final String TABLE = "download";

    private SQLiteOpenHelper helper;
    private Context helperContext;

    /** The database of the context last given to OkGo.init (a new application gets its own). */
    private synchronized SQLiteDatabase database() {
        Context context = OkGo.getContext();
        if (context == null) {
            return null;
        }
        if (helper == null || helperContext != context) {
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "okserver_download.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (taskKey TEXT PRIMARY KEY, url TEXT, fileName TEXT,"
                            + " targetPath TEXT, totalLength INTEGER, downloadLength INTEGER, progress REAL,"
                            + " state INTEGER, data BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /** Inserts the task, or overwrites the row with the same key. */
    public synchronized void replace(DownloadInfo info) {
        SQLiteDatabase db = database();
        if (db == null || info == null || info.getTaskKey() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("taskKey", info.getTaskKey());
        values.put("url", info.getUrl());
        values.put("fileName", info.getFileName());
        values.put("targetPath", info.getTargetPath());
        values.put("totalLength", info.getTotalLength());
        values.put("downloadLength", info.getDownloadLength());
        values.put("progress", info.getProgress());
        values.put("state", info.getState());
        values.put("data", toBytes(info.getData()));
        db.replace(TABLE, null, values);
    }

    public synchronized void delete(String taskKey) {
        SQLiteDatabase db = database();
        if (db != null) {
            db.delete(TABLE, "taskKey=?", new String[]{taskKey});
        }
    }

    /** Every stored task, or null while no context is known. */
    public synchronized List<DownloadInfo> getAll() {
        SQLiteDatabase db = database();
        if (db == null) {
            return null;
        }
        List<DownloadInfo> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setTaskKey(cursor.getString(cursor.getColumnIndex("taskKey")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                info.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                info.setTargetPath(cursor.getString(cursor.getColumnIndex("targetPath")));
                info.setTotalLength(cursor.getLong(cursor.getColumnIndex("totalLength")));
                info.setDownloadLength(cursor.getLong(cursor.getColumnIndex("downloadLength")));
                info.setProgress(cursor.getFloat(cursor.getColumnIndex("progress")));
                info.setState(cursor.getInt(cursor.getColumnIndex("state")));
                info.setData(fromBytes(cursor.getBlob(cursor.getColumnIndex("data"))));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static byte[] toBytes(Serializable data) {
        if (data == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(data);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Serializable fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return (Serializable) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
