/*
 * A small replacement, written for this project, of the greenDAO upgrade helper: migrate() renames each given
 * DAO's table aside, creates the tables of the new schema, copies back the columns both share (a new NOT NULL
 * column without a default gets 0 or '') and drops the old copy, so the rows survive a schema change.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MigrationHelper {
    private static final String TAG = "MigrationHelper";
    public static boolean DEBUG = false;

    /**
     * The library also has an overload that takes greenDAO's Database; this stub has only this
     * SQLiteDatabase form.
     */
    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDatabase, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDatabase);
        List<String> kept = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (!columns(db, table).isEmpty()) {
                db.execSQL("DROP TABLE IF EXISTS \"" + table + "_TEMP\"");
                // The old table is renamed aside here. The library instead copies it into a
                // temporary _TEMP table and drops the original through each DAO's dropTable by
                // reflection.
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + "_TEMP\"");
                kept.add(table);
            }
        }
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            try {
                daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("createTable of " + daoClass.getName(), e);
            }
        }
        for (String table : kept) {
            Set<String> old = new HashSet<>(columns(db, table + "_TEMP"));
            StringBuilder into = new StringBuilder(), select = new StringBuilder();
            Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            try {
                while (c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex("name"));
                    String value;
                    if (old.contains(name)) {
                        value = "\"" + name + "\"";
                    } else if (c.getInt(c.getColumnIndex("notnull")) == 1 && c.isNull(c.getColumnIndex("dflt_value"))) {
                        String type = c.getString(c.getColumnIndex("type")).toUpperCase();
                        value = type.contains("INT") || type.contains("REAL") ? "0" : "''";
                    } else {
                        continue;
                    }
                    into.append(into.length() == 0 ? "" : ",").append('"').append(name).append('"');
                    select.append(select.length() == 0 ? "" : ",").append(value);
                }
            } finally {
                c.close();
            }
            String sql = "INSERT INTO \"" + table + "\" (" + into + ") SELECT " + select + " FROM \"" + table + "_TEMP\"";
            if (DEBUG) {
                Log.d(TAG, sql);
            }
            db.execSQL(sql);
            db.execSQL("DROP TABLE \"" + table + "_TEMP\"");
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        return names;
    }
}
