/*
 * Finds office and text documents on mounted storage volumes and keeps the sorted list in one
 * lazily created instance. It persists that list at cachePath as a JSON array of {"path": ...}
 * objects. The constructor reloads the cache, so getFiles has results before any scan.
 * scanDocuments lists volumes with getStoragePaths and walks each one through scanDirectory using
 * DocFilter. It then sorts with DocComparator, replaces the held list and rewrites the cache.
 */
package com.welnora.minecloud.util.selectFile;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.XLLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocScanner {

    /**
     * The order here is the sort order: getDocTypeIndex returns an extension's position. So .doc
     * sorts before .docx, and .txt comes last among known types.
     */
    public static final String[] docExtensions = new String[]{".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".wps", ".wpt", ".xps", ".txt"};
    /**
     * The constructor reads this path and scanDocuments writes it; because it is a mutable static,
     * a change applies to the next read or write.
     */
    public static String cachePath = AppApplication.getAppDataRoot() + "/cache/scan/docScanCache";
    private static final String TAG = DocScanner.class.getSimpleName();
    private static DocScanner instance;

    private Context context;

    private DocFilter fileFilter = new DocFilter(DocScanner.docExtensions);
    private DocComparator fileComparator = new DocComparator();
    /**
     * Null when the cache could not be read and nothing was loaded; otherwise the last loaded or
     * scanned list.
     */
    private List<File> files;

    private DocScanner(Context context) {
        this.context = context;
        files = new ArrayList<File>();

        BufferedReader reader = null;
        try {
            // The lines are joined before parsing. A missing file, bad JSON or a non-object
            // element all land in the catch below.
            File docScanCache = new File(cachePath);
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(docScanCache), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = "";

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONArray array = new JSONArray(sb.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);
                File file = new File(obj.optString("path"));
                // Cached paths whose files were deleted since the last save are dropped.
                if (file.exists()) {
                    files.add(file);
                }
            }

            Collections.sort(files, fileComparator);

            XLLog.d(TAG, "读取本地记录的扫描结果成功，文档数量：" + files.size());
        } catch (Exception e) {
            e.printStackTrace();
            XLLog.d(TAG, "读取本地记录的扫描结果失败，文档数量：" + files.size());
            // Null means no usable cache, while an empty list after a good read means the cache
            // held no existing files. Entries added before a mid-array failure are kept, but
            // unsorted.
            if (files.size() == 0) {
                files = null;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the position of the matching extension, compared case-insensitively, or 999 when
     * none matches, so unknown types sort last.
     */
    private int getDocTypeIndex(File file) {
        int index = 999;
        for (int i = 0; i < DocScanner.docExtensions.length; i++) {
            String docType = DocScanner.docExtensions[i];
            if (file.getName().toLowerCase().endsWith(docType)) {
                index = i;
            }
        }
        return index;
    }

    public class DocFilter implements FileFilter {
        private String[] extensions;

        public DocFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File file) {
            if (file != null) {
                String filename = file.getName();
                // Hidden entries are skipped, so no dot-folder is descended into.
                if (!filename.startsWith(".")) {
                    if (file.isDirectory()) {
                        // Directories are accepted so that the scan recurses. The exception is a
                        // folder named data whose lower-cased path ends in /android/data, and this
                        // skips per-app storage.
                        return !("data".equals(filename) && file.getAbsolutePath().toLowerCase().endsWith("/android/data"));
                    } else {
                        // Files with "log" or "cache" anywhere in the name are rejected before the
                        // extension check, so catalog.pdf is excluded.
                        if (filename.toLowerCase().contains("log") || filename.toLowerCase().contains("cache")) {
                            return false;
                        }
                        filename = filename.toLowerCase();
                        for (int i = 0; i < extensions.length; i++) {
                            if (filename.endsWith(extensions[i])) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    public class DocComparator implements Comparator<File> {
        public int compareDocs(File file1, File file2) {
            // Sorts by extension position first. Within one type, newer files come first, then
            // names ascend. For two .pdf files modified at 100 and 200, modifiedDiff = 200 - 100 =
            // 100 > 0, so the older one sorts after.
            int typeDiff = getDocTypeIndex(file1) - getDocTypeIndex(file2);
            if (typeDiff == 0) {
                // Reduced to -1, 0 or 1 rather than cast to int, since a long timestamp difference
                // could overflow int.
                long modifiedDiff = file2.lastModified() - file1.lastModified();

                if (modifiedDiff > 0) { //higher modified will be compared first.
                    return 1;
                } else if (modifiedDiff < 0) {
                    return -1;
                }
                return file1.getName().compareTo(file2.getName());
            } else {
                return typeDiff;
            }
        }

        @Override
        public int compare(File lhs, File rhs) {
            return compareDocs(lhs, rhs);
        }
    }

    // 遍历目录
    private List<File> scanDirectory(List<File> docFiles, File directory) {
        // listFiles gives null for an unreadable path, which leaves the list unchanged. Accepted
        // directories are walked depth-first, and files are appended to the same list that is
        // returned.
        File[] entries = directory.listFiles(fileFilter);
        if (entries != null && entries.length > 0) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    docFiles = scanDirectory(docFiles, entries[i]);
                } else {
                    docFiles.add(entries[i]);
                }
            }
        }
        return docFiles;
    }

    // 获取存储卷路径
    public static String[] getStoragePaths(Context mContext) {
        List<String> list = new ArrayList<String>();
        // Before GINGERBREAD only the primary external storage directory is used.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumePaths is reached by reflection. Any exception, including the method
                // being absent, falls back to the primary external storage directory.
                Method getVolumePaths = StorageManager.class.getDeclaredMethod("getVolumePaths");
                getVolumePaths.setAccessible(true);
                Object object = getVolumePaths.invoke(storageManager);
                // A null or non-String[] result adds nothing, and no fallback is taken.
                if (null != object && object instanceof String[]) {
                    String[] paths = (String[]) object;
                    for (String path : paths) {
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        File file = new File(path);
                        if (file.exists()) {
                            StatFs stat = new StatFs(path);
                            int blockCount = stat.getBlockCount();
                            int blockSize = stat.getBlockSize();
                            // Keeps volumes that exist and report a nonzero size; casting to long
                            // first avoids int overflow on large volumes.
                            if ((long) blockSize * blockCount != 0) {
                                list.add(path);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                File externalStorage = Environment.getExternalStorageDirectory();
                if (null != externalStorage) {
                    list.add(externalStorage.getAbsolutePath());
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Created on the first call with the application context, and that is when the cache is read.
     */
    public static DocScanner getInstance() {
        if (instance == null) {
            instance = new DocScanner(AppApplication.getInstance());
        }
        return instance;
    }

    public List<File> getFiles() {
        return files;
    }

    public List<File> scanDocuments() {
        List<File> docFiles = new ArrayList<File>();
        String[] sdCardPaths = getStoragePaths(context);
        if (sdCardPaths != null) {
            for (String path : sdCardPaths) {
                System.out.println("SDCard:" + path);
                docFiles = scanDirectory(docFiles, new File(path));
            }
        } else {
            File sdCard = Environment.getExternalStorageDirectory();
            docFiles = scanDirectory(docFiles, sdCard);
        }
        Collections.sort(docFiles, fileComparator);
        // The new list replaces files before the cache write, so a failed write still leaves the
        // new results in memory and in getFiles.
        files = docFiles;

        BufferedWriter writer = null;
        try {
            JSONArray array = new JSONArray();
            for (File file : files) {
                JSONObject obj = new JSONObject();
                obj.put("path", file.getAbsolutePath());
                array.put(obj);
            }

            File cacheFile = new File(cachePath);
            // Parent folders and the file are created on the first save; later saves overwrite the
            // whole file.
            if (!cacheFile.exists()) {
                if (!cacheFile.getParentFile().exists()) {
                    cacheFile.getParentFile().mkdirs();
                }
                cacheFile.createNewFile();
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8"));
            writer.write(array.toString());
            writer.close();

            XLLog.d(TAG, "扫描到的文档列表保存成功，文档数量：" + files.size());
        } catch (Exception e) {
            e.printStackTrace();
            XLLog.d(TAG, "扫描到的文档列表保存失败，文档数量：" + files.size());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
        return docFiles;
    }
}
