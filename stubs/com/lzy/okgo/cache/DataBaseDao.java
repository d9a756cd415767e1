// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Rows of one SQLite table as beans: the subclass names the table and maps rows to beans and back. */
public abstract class DataBaseDao<T> {

    protected SQLiteOpenHelper helper;

    public DataBaseDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    protected abstract String getTableName();

    public abstract T parseCursorToBean(Cursor cursor);

    public abstract ContentValues getContentValues(T t);

    protected SQLiteDatabase openReader() {
        return helper.getReadableDatabase();
    }

    protected SQLiteDatabase openWriter() {
        return helper.getWritableDatabase();
    }

    protected void closeDatabase(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public List<T> getAll() {
        return get(null, null);
    }

    public List<T> get(String selection, String[] selectionArgs) {
        return get(null, selection, selectionArgs, null, null, null, null);
    }

    public List<T> get(String[] columns, String selection, String[] selectionArgs, String groupBy,
                       String having, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = openReader().query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            while (cursor.moveToNext()) {
                list.add(parseCursorToBean(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /** Inserts the bean; returns the new row id, -1 on failure. */
    public long create(T t) {
        return openWriter().insert(getTableName(), null, getContentValues(t));
    }

    /** Returns the number of rows changed. */
    public int update(T t, String whereClause, String[] whereArgs) {
        return openWriter().update(getTableName(), getContentValues(t), whereClause, whereArgs);
    }

    /** Returns the number of rows deleted. */
    public int delete(String whereClause, String[] whereArgs) {
        return openWriter().delete(getTableName(), whereClause, whereArgs);
    }
}
