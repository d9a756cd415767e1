/*
 * Keeps a most-recent-first list of TaskKey search entries, capped at MAX_SIZE, in a process-wide
 * singleton loaded once from a JSON string in preferences. Every change writes the whole list back
 * as JSON. setNameForLink fills in missing names for entries whose hash matches a link and
 * notifies the single registered ChangeListener.
 */
package com.welnora.minecloud.ui.cadd.history;

import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.util.GsonManager;
import com.welnora.minecloud.util.PreferenceUtils;
import com.welnora.minecloud.util.StringUtil2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchHistory {

    @VisibleForTesting
    public static final int MAX_SIZE = 20;

    private static final String PREFS_FILE_NAME = "SearchHistoryFile";
    private static final String PREFS_KEY = "SearchHistoryItem";

    private List<TaskKey> items;

    private volatile static SearchHistory instance = null;
    private ChangeListener listener;

    /**
     * If the stored JSON is missing, malformed or parses to nothing, history starts as an empty
     * list.
     */
    private SearchHistory() {
        String json = PreferenceUtils.getString4(PREFS_FILE_NAME, PREFS_KEY, "");
        try {
            Type type = new TypeToken<List<TaskKey>>(){}.getType();
            items = GsonManager.getInstance().getPrettyGson().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (items == null) {
            items = new ArrayList<>();
        }
    }

    /**
     * Double-checked locking on the volatile field creates only one instance even when several
     * threads make the first call.
     */
    public static SearchHistory getInstance() {
        if (instance == null) {
            synchronized (SearchHistory.class) {
                if (instance == null) {
                    instance = new SearchHistory();
                }
            }
        }
        return instance;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setNameForLink(String name, String link) {
        if (StringUtil2.isEmpty((CharSequence) name) || StringUtil2.isEmpty((CharSequence) link)) {
            return;
        }

        boolean changed = false;
        for(TaskKey taskKey : items) {
            // Only entries with no path yet are named, so an existing name is never overwritten;
            // every entry with a matching hash is updated.
            if (taskKey.getHash().equals(link) && TextUtils.isEmpty(taskKey.getPath())) {
                taskKey.setPath(name);
                changed = true;
            }
        }

        if (changed) {
            // The listener runs before the list is written to preferences.
            if (this.listener != null) {
                this.listener.onChanged();
            }

            PreferenceUtils.putString3(PREFS_FILE_NAME, PREFS_KEY, GsonManager.getInstance().getPrettyGson().toJson(items));
        }
    }

    /**
     * Returns false only for null. An entry equal to task under TaskKey's equals is moved to the
     * front and the stored object is kept, so data already on it, such as a path set by
     * setNameForLink, survives.
     */
    public boolean addItem(TaskKey task) {
        if (task == null) {
            return false;
        }

        if (items.contains(task)) {
            // 调整顺序
            int index = items.indexOf(task);
            TaskKey oldTask = items.get(index);
            items.remove(index);
            task = oldTask;
        }

        items.add(0, task);
        // When a new entry pushes the list from 20 to 21, the last and oldest entry is dropped.
        if (items.size() > MAX_SIZE) {
            items.remove(items.size() - 1);
        }

        PreferenceUtils.putString3(PREFS_FILE_NAME, PREFS_KEY, GsonManager.getInstance().getPrettyGson().toJson(items));

        return true;
    }

    /**
     * Returns the live list; changes made by callers are not saved until another method writes it.
     */
    public List<TaskKey> getItems() {
        return items;
    }

    public void removeItem(TaskKey task) {
        if (task != null) {
            items.remove(task);
            PreferenceUtils.putString3(PREFS_FILE_NAME, PREFS_KEY, GsonManager.getInstance().getPrettyGson().toJson(items));
        }
    }

    /**
     * Removes the stored key instead of writing an empty list; the constructor treats a missing
     * key as an empty history.
     */
    public void clear() {
        items.clear();
        PreferenceUtils.removeString(PREFS_FILE_NAME, PREFS_KEY);
    }

    public interface ChangeListener {
        void onChanged();
    }
}
