/*
 * Keeps recent search keywords for the whole process, oldest first. They are loaded once from a
 * JSON array file in the app's files directory when the class loads, and the file is rewritten
 * whole after each change.
 */
package com.welnora.minecloud.ui.storage.search;

import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class SearchHistory {
	private static final int MAX_SIZE = 15;
	private static final List<String> history = new LinkedList<>();
	private static final File historyFile;

	static {
		historyFile = new File(AppApplication.getInstance().getFilesDir(), "file_search_history.json");
		String json = FileUtils.readFileToString(historyFile, "UTF-8");
		// A parse failure keeps whatever entries were read before it.
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					history.add(jsonArray.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clear() {
		history.clear();
		save();
	}

	public static boolean add(String key) {
		if (!TextUtils.isEmpty(key)) {
			// Removing first moves a repeated keyword to the end instead of storing it twice; past
			// 15 entries, the oldest ones at index 0 are dropped.
			history.remove(key);
			history.add(key);

			// 只保留最近的记录
			while (history.size() > MAX_SIZE) {
				history.remove(0);
			}
			save();
			return true;
		}
		return false;
	}

	/**
	 * Returns the live list; changes made through it are saved only at the next add, remove or
	 * clear.
	 */
	public static List<String> getHistory() {
		return history;
	}

	public static boolean remove(String key) {
		if (!TextUtils.isEmpty(key) && history.remove(key)) {
			save();
			return true;
		}
		return false;
	}

	private static void save() {
		try {
			JSONArray array = new JSONArray();
			for (String his : history) {
				array.put(his);
			}
			String json = array.toString();
			FileUtils.writeStringToFile(historyFile, json, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
