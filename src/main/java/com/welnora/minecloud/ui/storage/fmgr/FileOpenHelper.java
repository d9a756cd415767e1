/*
 * Remembers, per file extension, which app package and activity was chosen to open files, and
 * reuses that choice. Choices live in a private SharedPreferences file, keyed by the lowercased
 * extension plus "__pkg" and "__cls". savePreference writes both keys together, and
 * removePreference or clearAll deletes them. openWithSaved reads both keys and launches the open
 * intent from FileTypeUtil, aimed at that component. queryOpenersExcluding lists the apps that can
 * handle the same intent, minus one package.
 */
package com.welnora.minecloud.ui.storage.fmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving and using last file opener for a file extension.
 * 文件默认打开方式
 */
public class FileOpenHelper {
    public static final String PREF_NAME = "fm_open_manner";

    public static String getSavedPackage(Context context, String ext) {
        String saved = null;
        if (!TextUtils.isEmpty(ext)) {
            // Lowercasing makes "JPG" and "jpg" share one saved choice, matching how
            // savePreference stores the keys.
            ext = ext.toLowerCase();
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
            saved = sp.getString(ext + "__pkg", null);
        }
        return saved;
    }

    public static String getSavedActivity(Context context, String ext) {
        String saved = null;
        if (!TextUtils.isEmpty(ext)) {
            ext = ext.toLowerCase();
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
            saved = sp.getString(ext + "__cls", null);
        }
        return saved;
    }

    /**
     * Returns false when the file has no extension, when no package is saved for it, or when the
     * launch throws. Any exception is printed and swallowed, so the caller can fall back to
     * another way of opening the file.
     */
    public static boolean openWithSaved(Context context, File file) {
        try {
            String ext = FileUtils.getFileExtensionOf(file);
            if (!TextUtils.isEmpty(ext)) {
                String pkg = getSavedPackage(context, ext);
                if (!TextUtils.isEmpty(pkg)) {
                    String cls = getSavedActivity(context, ext);
                    return startWithComponent(context, file, pkg, cls);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only if startActivity returned without throwing. For example, if the saved app
     * is no longer installed, startActivity throws and this returns false.
     */
    public static boolean startWithComponent(Context context, File file,
                                             String pkg, String cls) {
        try {
            Intent intent = FileTypeUtil.getOpenIntent(file);
            intent.setComponent(new ComponentName(pkg, cls));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void savePreference(Context context, String ext, String pkg, String cls) {
        // Nothing is stored unless all three values are non-empty, so a saved package always has a
        // saved activity next to it.
        if (!TextUtils.isEmpty(ext)
                && !TextUtils.isEmpty(pkg)
                && !TextUtils.isEmpty(cls)) {
            ext = ext.toLowerCase();
            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, 0).edit();
            editor.putString(ext + "__pkg", pkg);
            editor.putString(ext + "__cls", cls);
            // commit writes synchronously, so the choice is stored before the method returns; its
            // boolean result is ignored.
            editor.commit();
        }
    }

    public static void removePreference(Context context, String ext) {
        ext = ext.toLowerCase();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, 0).edit();
        editor.remove(ext + "__pkg");
        editor.remove(ext + "__cls");
        editor.commit();
    }

    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, 0).edit();
        editor.clear();
        editor.commit();
    }

    public static List<ResolveInfo> queryOpenersExcluding(Context context,
                                                          File file, String excludedPackage) {
        Intent intent = FileTypeUtil.getOpenIntent(file);
        List<ResolveInfo> result = context.getPackageManager().queryIntentActivities(intent, 0);
        // The list is filtered only when a package to exclude is given and the query found
        // something. Otherwise the query result is returned as is.
        if (!TextUtils.isEmpty(excludedPackage)
                && result != null && !result.isEmpty()) {
            List<ResolveInfo> filtered = new ArrayList<ResolveInfo>();
            for (ResolveInfo resolveInfo : result) {
                if (!TextUtils.equals(resolveInfo.activityInfo.packageName,
                        excludedPackage)) {
                    filtered.add(resolveInfo);
                }
            }
            result = filtered;
        }
        return result;
    }
}
