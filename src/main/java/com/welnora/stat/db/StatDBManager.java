/*
 * Process-wide facade over StatDbHelper that routes event saves, queries and deletes to the tables
 * named in DbConstants. init must run first. Until it does, every operation logs an error when
 * logging is enabled and does nothing, and the query methods return null instead of a list. After
 * init, queries return the helper's list, which is empty rather than null when no rows match.
 */
package com.welnora.stat.db;

import android.content.Context;

import com.welnora.stat.model.StatRecord;
import com.welnora.stat.util.StatConfig;
import com.welnora.stat.util.XLLogStat;

import java.util.List;

public class StatDBManager {
    private static final String TAG = StatDBManager.class.getSimpleName();

    /**
     * The holder class creates the instance the first time this method touches it.
     */
    public synchronized static StatDBManager getInstance() {
        return StatDBManager.SingletonHolder.INSTANCE;
    }

    private Context context;
    private StatDbHelper dbHelper;

    private void saveRecord(String table, String eventId, String param) {
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            dbHelper.insertEvent(table, eventId, param);
        }
    }

    private List<StatRecord> queryTable(String table) {
        List<StatRecord> entries = null;
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            entries = dbHelper.queryAllEvents(table);
        }
        return entries;
    }

    /**
     * Only the first call builds the helper. Later calls replace the stored context, but the
     * helper stays bound to the first one.
     */
    public void init(Context context) {
        this.context = context;
        if (dbHelper == null) {
            dbHelper = new StatDbHelper(context);
        }
    }

    /**
     * Only this method is synchronized on the manager. The saves rely on insertEvent's lock in the
     * helper, and the queries take no lock.
     */
    public synchronized void clearTable(String table) {
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            dbHelper.clearTable(table);
        }
    }

    public void saveStat(String eventId, String param) {
        saveRecord(DbConstants.TABLE_STAT, eventId, param);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Accepts any table name. If that table is missing, the helper first runs createTables and
     * then reads every row.
     */
    public List<StatRecord> getRecords(String table) {
        return queryTable(table);
    }

    public void savePageDuration(String eventId, String param) {
        saveRecord(DbConstants.TABLE_PAGE_DURATION, eventId, param);
    }

    public List<StatRecord> queryStat(String eventId) {
        List<StatRecord> entries = null;
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            entries = dbHelper.queryEvents(DbConstants.TABLE_STAT, eventId);
        }
        return entries;
    }

    /**
     * getWritableDatabase opens the database if it is not already open, so this call can open it
     * only to close it. Later helper calls reopen it on demand.
     */
    public void close() {
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            dbHelper.closeDatabase(dbHelper.getWritableDatabase());
        }
    }

    public void saveRequestMonitor(String eventId, String param) {
        saveRecord(DbConstants.TABLE_REQUEST_MONITOR, eventId, param);
    }

    public List<StatRecord> queryPageDuration() {
        return queryTable(DbConstants.TABLE_PAGE_DURATION);
    }

    /**
     * Removes every STAT row with this eventId, not just the first one.
     */
    public void deleteEvent(String eventId) {
        if (dbHelper == null) {
            if (StatConfig.logEnabled) {
                XLLogStat.error("StatManager", "DbHelper has not been create");
            }
        }else {
            dbHelper.deleteEvent(DbConstants.TABLE_STAT, eventId);
        }
    }

    private static final class SingletonHolder {
        private static StatDBManager INSTANCE = new StatDBManager();
    }
}
