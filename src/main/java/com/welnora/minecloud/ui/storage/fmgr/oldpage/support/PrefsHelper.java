/*
 * Static helpers for one private SharedPreferences file named by PREFS_NAME. put chooses the
 * editor method by the value's runtime class and stores any other type as its toString. get
 * chooses the getter by the default's class, so the default's type decides how a key is read.
 * Every write ends in EditorCompat, which calls apply when Editor has it and commit otherwise.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences 操作工具
 */
public class PrefsHelper {

    /**
     * Public and not final. Assigning it sends every later call to a different preferences file.
     */
    public static String PREFS_NAME = "file_manager";

    /**
     * 清空数据
     */
    public static void clear(Context context) {
        // Empties the whole file, not just the keys this class wrote.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * 删除某个数据
     */
    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * 存入数据
     *
     * @param context
     * @param key
     * @param object
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Integer and Long are stored differently: put(ctx, k, 5) uses putInt, while 5L uses
        // putLong. Reading a key with a default of another type makes SharedPreferences throw
        // ClassCastException.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Any other type is stored as text; for example, Double 1.5 becomes the string "1.5".
            // A null object throws NullPointerException here.
            editor.putString(key, object.toString());
        }

        EditorCompat.applyOrCommit(editor);
    }

    /**
     * 取出数据
     *
     * @param context       Context 对象
     * @param key
     * @param defaultValue 默认数据
     * @return 数据
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A null default, or one of an unsupported type, returns null without reading the key. For
        // example, a Double default yields null even when a string is stored.
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return Integer.valueOf(sp.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return Float.valueOf(sp.getFloat(key, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return Long.valueOf(sp.getLong(key, (Long) defaultValue));
        } else {
            return null;
        }
    }

    /**
     * 返回所有的键值对
     */
    public static Map<String, ?> getAll2(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Under the SharedPreferences contract, the returned map must not be modified.
        return sp.getAll();
    }


    /**
     * 判断是否存在某个key值
     */
    public static boolean contains2(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * Compat for Editor's apply method in new SDK and commit in old SDK
     */
    private static class EditorCompat {
        /**
         * Looked up once by reflection when EditorCompat is first used, then shared by all writes.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                // getMethod finds only public methods. If apply is missing, the result is null and
                // every write uses commit.
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            return null;
        }

        /**
         * Tries the asynchronous apply first. Any reflection failure falls through to the
         * synchronous commit below, so the edit is still written.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // fall through
            } catch (IllegalAccessException ignored) {
                // fall through
            } catch (InvocationTargetException ignored) {
                // fall through
            }

            // Blocks until the write finishes. Its boolean result is discarded.
            editor.commit();
        }
    }

}
