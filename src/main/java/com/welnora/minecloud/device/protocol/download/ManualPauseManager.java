/*
 * Keeps the set of download URLs the user paused by hand, saved as a JSON array of strings in a
 * file under the app's files directory. It also holds an in-memory map of per-URL error codes that
 * is never written to disk. The single instance is built when the class loads and reads the file
 * immediately, so AppApplication must already exist when the class is first used. Every change to
 * the paused set rewrites the whole file.
 */
package com.welnora.minecloud.device.protocol.download;

import android.content.Context;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * 手动暂停的下载记录
 */
public class ManualPauseManager {
    /**
     * Null until a non-empty file is loaded or a URL is first paused; the readers treat null as an
     * empty set.
     */
    private Set<String> manuallyPausedTasks;
    public static final int MAX_TASKS = 5;
    /**
     * Exists only in memory, so the codes are lost when the process restarts. It stays null until
     * the first setTaskErrorCode call.
     */
    private Map<String, Integer> taskErrorCodes;

    private static final String PAUSED_TASKS_FILE = "ManuallyPauseDownloadTasks";
    private static final String UTF8_CHARSET = "UTF-8";
    private static ManualPauseManager INSTANCE = new ManualPauseManager();

    public static ManualPauseManager getInstance() {
        return INSTANCE;
    }

    private ManualPauseManager() {
        loadPausedTasks();
    }

    private void loadPausedTasks() {
        try {
            String content = FileUtils.readFileToString(
                    new File(AppApplication.getInstance().getFilesDir(), PAUSED_TASKS_FILE),
                    UTF8_CHARSET
            );

            // A failed read, an empty file or bad JSON leaves the set null, which every other
            // method accepts.
            if (!TextUtils.isEmpty(content)) {
                JSONArray array = new JSONArray(content);

                Set<String> tasks = new HashSet<String>();

                for (int i = 0; i < array.length(); i++) {
                    tasks.add(array.getString(i));
                }

                // The field is assigned only after every element has parsed, so a bad entry leaves
                // the previous value in place.
                this.manuallyPausedTasks = tasks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void savePausedTasks() {
        try {
            String defaultJson = "";
            String json;
            // With no set yet, an empty string is written, and loadPausedTasks skips empty content
            // on the next start.
            if (this.manuallyPausedTasks != null) {
                JSONArray array = new JSONArray();
                for (String url :
                        this.manuallyPausedTasks) {
                    array.put(url);
                }

                json = array.toString();
            } else {
                json = defaultJson;
            }
            Context context = AppApplication.getInstance();
            FileUtils.writeStringToFile(new File(context.getFilesDir(), PAUSED_TASKS_FILE), json, UTF8_CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTaskErrorCode(String url) {
        if (this.taskErrorCodes != null) {
            Integer code = this.taskErrorCodes.get(url);
            if (code != null) {
                return code;
            }
        }
        // 0 means no code has been recorded for this URL.
        return 0;
    }

    public void setTaskErrorCode(String url, int errorCode) {
        if (this.taskErrorCodes == null) {
            this.taskErrorCodes = new HashMap<String, Integer>();
        }

        this.taskErrorCodes.put(url, errorCode);
    }

    public void setManuallyPaused(String url, boolean isPause) {

        if (this.manuallyPausedTasks == null) {
            this.manuallyPausedTasks = new HashSet<String>();
        }

        if(isPause) {
            this.manuallyPausedTasks.add(url);
        } else {
            // Removing a URL that was never paused changes nothing in the set, but the file is
            // still rewritten below.
            this.manuallyPausedTasks.remove(url);
        }

        savePausedTasks();
    }

    public void clearTaskErrorCodes() {
        if (this.taskErrorCodes != null) {
            this.taskErrorCodes.clear();
        }
    }

    public boolean isManuallyPaused(String url) {
        if (this.manuallyPausedTasks != null) {
            return this.manuallyPausedTasks.contains(url);
        }
        return false;
    }

    public void clearManuallyPaused() {
        if (this.manuallyPausedTasks != null) {
            this.manuallyPausedTasks.clear();
        }
        // The file is rewritten even when the set was null; in that case it is written as an empty
        // string.
        savePausedTasks();
    }




}
