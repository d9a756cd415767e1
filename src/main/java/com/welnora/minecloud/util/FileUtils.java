/*
 * Static helpers for local file work on Android: recursive delete, size and count walks, batch
 * copy into a folder, name search, reading and writing bytes, strings and streams, guessing
 * between UTF-8 and GBK, name and path string handling, file creation under external storage, and
 * launching the package installer. The recursive walks share one shape: a directory is expanded
 * with listFiles, a null listing counts as empty, and each child is handled by the same method.
 * Write helpers create a missing parent folder and file before opening a stream. Most failures are
 * either thrown as IOException or logged and reported through a boolean or null result.
 */
package com.welnora.minecloud.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils {


    /**
     * Returns true only when start and everything under it were removed, and false for a missing
     * path. Children go first because File.delete only succeeds on an empty directory.
     */
    public static boolean deleteRecursively(File start) {
        boolean result = true;
        if (!start.exists()) {
            return false;
        } else if (start.isDirectory()) {
            File[] children = start.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Once any child fails, result stays false for the rest of the loop even if
                    // later children succeed. The loop keeps going so that as much as possible is
                    // still deleted.
                    boolean oldResult = result;
                    result = deleteRecursively(child);
                    if (!oldResult || !result) {
                        result = false;
                    }
                }
            }
            // The directory itself is still attempted after a child failure, and a failure here
            // also makes the result false.
            if (!start.delete()) {
                result = false;
            }
        } else if (start.delete()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sums File.length, in bytes, over every non-directory under start. A path that is neither a
     * directory nor an existing file adds 0, because File.length returns 0 for it.
     */
    public static long getSize(File start) {
        long size = 0;
        if (!start.isDirectory()) {
            size = start.length();
        } else {
            File[] children = start.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getSize(child);
                }
            }
        }
        return size;
    }

    /**
     * 递归统计当前文件夹个数
     */
    private static long countDirectories(File start) {
        // The start directory counts itself, so a folder holding two subfolders gives 3 and a
        // plain file gives 0.
        long rCount = 0;
        if (start.isDirectory()) {
            rCount += 1;
            File[] children = start.listFiles();
            if (children != null) {
                for (File child : children) {
                    rCount += countDirectories(child);
                }
            }
        }
        return rCount;
    }

    /**
     * 递归统计文件个数
     */
    private static long countFiles(File start) {
        // Anything that is not a directory counts as 1, including a path that does not exist.
        // Empty directories add nothing.
        long rCount = 0;
        if (!start.isDirectory()) {
            rCount = 1;
        } else {
            File[] children = start.listFiles();
            if (children != null) {
                for (File child : children) {
                    rCount += countFiles(child);
                }
            }
        }
        return rCount;
    }

    /**
     * Builds the folder_file_cnt string with the folder count first and the file count second, and
     * a null or empty list gives zeros. Example: one folder containing a subfolder and three files
     * gives 2 folders and 3 files.
     */
    public static String getFolderSummary(List<File> filesToCount) {
        if (filesToCount == null || filesToCount.size() < 1) {
            return AppApplication.getInstance().getString(R.string.folder_file_cnt,
                    Integer.valueOf(0), Integer.valueOf(0));
        }

        long fileCount = 0;
        long folderCount = 0;
        // Items are counted independently, so a list holding both a folder and something inside it
        // counts the nested part twice.
        for (File f : filesToCount) {
            fileCount += countFiles(f);
            folderCount += countDirectories(f);
        }
        return AppApplication.getInstance().getString(R.string.folder_file_cnt,
                Long.valueOf(folderCount), Long.valueOf(fileCount));
    }

    /**
     * Replaces the external storage root with "sdcard" for display. With the root at
     * /storage/emulated/0, the path /storage/emulated/0/Download/a.txt becomes
     * sdcard/Download/a.txt. Other paths come back unchanged, and null gives "".
     */
    public static String getDisplayPath(File file) {
        if (file == null) {
            return "";
        }
        try {
            String path = file.getAbsolutePath();
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path.contains(sdPath)) {
                path = path.substring(sdPath.length());
                path = "sdcard" + path;
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, and falls back to the plain absolute path.
        return file.getAbsolutePath();
    }

    /**
     * Copies each item of files into destDir under its own name and returns true only when every
     * copy succeeded. A null argument, or a destDir that is not an existing directory, returns
     * false before anything is copied.
     */
    public static boolean copyFiles(List<File> files, File destDir) {
        boolean result = false;
        if (files == null || destDir == null || !destDir.isDirectory()) {
            return result;
        }
        for (File f : files) {
            // The whole batch is rejected if destDir is a source directory or lies inside one,
            // or if any item already sits directly in destDir.
            if ((f.isDirectory() && isSubDirectory(f, destDir))
                    || destDir.getAbsolutePath().equals(f.getParent())) {
                return result;
            }
        }

        // From here on, failures no longer stop the batch: each item is tried, and any failure
        // only turns the result false.
        result = true;
        for (File f : files) {
            File destSubFile = new File(destDir, f.getName());
            if (f.isDirectory()) {
                // mkdirs returns false if destSubFile already exists, which marks the result false
                // even though copyDirectory below still fills the existing folder.
                if (!destSubFile.mkdirs()) {
                    result = false;
                }
                if (!copyDirectory(f, destSubFile)) {
                    result = false;
                }
            } else {
                try {
                    // copyFile overwrites a file of the same name in destDir. A missing source
                    // returns false rather than throwing.
                    if (!copyFile(f, destSubFile)) {
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }

            }
        }
        return result;
    }

    /**
     * Requires an existing source directory and a target that is either absent, in which case it
     * is created, or already a directory. A target that is a regular file returns false. Any
     * exception from the walk is logged and gives false, leaving whatever was already copied in
     * place.
     */
    private static boolean copyDirectory(File sourceLocation, File targetLocation) {
        boolean result = false;
        if (sourceLocation == null || !sourceLocation.exists() || !sourceLocation.isDirectory()) {
            return result;
        }
        if (!targetLocation.exists()) {
            if (!targetLocation.mkdirs()) {
                return result;
            }
        } else if (targetLocation.isDirectory()) {

        } else {
            return result;
        }
        // The length of the source root's path is what copyDirectoryContents strips from every
        // descendant to get its path relative to the root.
        int sourcePathLength = sourceLocation.getAbsolutePath().length();
        try {
            copyDirectoryContents(sourceLocation, targetLocation, sourcePathLength);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Walks sourceLocation depth first, with targetLocation staying the copy's root across the
     * whole recursion. Each child's target is rebuilt from its path relative to the original
     * source root. Example: with source /a (length 2), the child /a/b/c.txt has relative path
     * /b/c.txt and goes to target/b/c.txt.
     */
    private static void copyDirectoryContents(File sourceLocation, File targetLocation,
            int sourcePathLength) throws IOException {
        File[] children = sourceLocation.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    String newChildPath = child.getAbsolutePath().substring(sourcePathLength);
                    File targetChild = new File(targetLocation, newChildPath);
                    // Folders are created before recursing so that the files inside them have a
                    // parent to be written into. An already existing folder is reused.
                    if (!targetChild.exists()) {
                        if (!targetChild.mkdirs()) {
                            throw new IOException("can not make dir!");
                        }
                    }
                    copyDirectoryContents(child, targetLocation, sourcePathLength);
                } else {
                    String newSrcPath = child.getAbsolutePath().substring(sourcePathLength);
                    File newDestFile = new File(targetLocation, newSrcPath);
                    // The first file that fails aborts the whole walk through the exception, and
                    // copyDirectory then reports false.
                    if (!copyFile(child, newDestFile))
                        throw new IOException("can not copy file!");
                }
            }
        }
    }

    /**
     * Appending the separator to both sides keeps a sibling with a shared prefix from matching.
     * /a/bc is not under /a/b, while /a/b itself and /a/b/c are.
     */
    private static boolean isSubDirectory(File dir, File file) {
        return dir != null && dir.isDirectory() && file != null
                && (file.getAbsolutePath() + File.separator)
                        .startsWith(dir.getAbsolutePath() + File.separator);
    }

    /**
     * Returns false without touching out when the source is missing. Otherwise it streams the
     * bytes over in 1 KB chunks, replacing out, and closes both streams even when a read or write
     * throws.
     */
    private static boolean copyFile(File sourceFile, File out) throws IOException {
        boolean result = false;
        if (null != sourceFile && sourceFile.exists()) {
            InputStream in = new FileInputStream(sourceFile);
            try {
                OutputStream fos = new FileOutputStream(out);
                try {
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                in.close();
            }
            result = true;
        }
        return result;
    }

    /**
     * Sum of getSize over the list, in bytes; a null or empty list gives 0.
     */
    public static long getTotalSize(List<File> filesToCount) {
        long size = 0;

        if (filesToCount == null || filesToCount.size() < 1) {
            return size;
        }

        for (File f : filesToCount) {
            size += getSize(f);
        }
        return size;
    }

    /**
     * Returns every file or folder at any depth below dirFile whose name contains pattern as a
     * plain, case-sensitive substring; dirFile itself is never included. A matching folder is
     * listed before its own contents, and an empty pattern matches everything.
     */
    public static List<File> listFilesContaining(File dirFile, String pattern) {
        List<File> result = new ArrayList<File>();
        if (dirFile == null || pattern == null) {
            return result;
        }

        if (dirFile.isDirectory()) {
            File[] children = dirFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    String fileName = child.getName();
                    if (fileName.contains(pattern)) {
                        result.add(child);
                    }

                    // A folder is searched whether or not its own name matched.
                    if (child.isDirectory()) {
                        List<File> subFiles = listFilesContaining(child, pattern);
                        result.addAll(subFiles);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole file into memory, so the array is as large as the file. The input stream is
     * closed even when reading fails.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = -1;
        try {
            while ((len = in.read(buf)) > -1) {
                bout.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] content = bout.toByteArray();
        bout.close();
        return content;
    }

    /**
     * True only when the list is non-empty and each entry was deleted completely; a null or empty
     * list gives false. Every entry is attempted even after a failure.
     */
    public static boolean deleteFiles(List<File> filesToDelete) {
        boolean result = false;
        if (filesToDelete == null || filesToDelete.size() <= 0) {
            return result;
        }
        result = true;
        for (File f : filesToDelete) {
            if (!deleteRecursively(f)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Creates missing parent folders and the file, then replaces its contents with buf. If a
     * folder cannot be made, the failure shows up as an IOException from createNewFile or from
     * opening the stream.
     */
    public static void writeBytesToFile(File file, byte[] buf) throws IOException {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
        bout.write(buf);
        bout.close();
    }

    /**
     * A null or empty encoding falls back to UTF-8. Closing the BufferedWriter flushes the text
     * through the encoder, and the finally block closes the file stream as well when writing
     * throws.
     */
    public static void writeStringToFile(File file, String data, String encoding)
            throws IOException {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            OutputStreamWriter ows = new OutputStreamWriter(fos, encoding);
            BufferedWriter bw = new BufferedWriter(ows);
            bw.write(data);
            bw.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Copies inputStream into file until the stream ends, creating the file and its parent folders
     * first. The input stream is closed here in every case, including when the file cannot be
     * opened, so callers must not reuse it.
     */
    public static void writeStreamToFile(File file, InputStream inputStream) throws IOException {
        try {
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] b = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(b)) > 0) {
                    bout.write(b, 0, length);
                    // Flushing after each chunk pushes data to the file as it arrives rather than
                    // only on close.
                    bout.flush();
                }
            } finally {
                bout.close();
            }
        } finally {
            inputStream.close();
        }
    }

    private static final String ENCODING_UTF8 = "UTF-8";

    private static final String ENCODING_GBK = "GBK";

    private static final String ENCODING_DEFAULT = ENCODING_UTF8;

    /**
     * 判断文件编码方式
     */
    public static String detectFileEncoding(File file) {
        // Returns null for a null or missing file and UTF-8 for an empty one. Otherwise it guesses
        // between UTF-8 and GBK from at most the first 2048 bytes, taken with a single read call.
        // A read failure is logged and leaves the UTF-8 default.
        if (file == null || !file.exists()) {
            return null;
        }
        String ret = ENCODING_DEFAULT;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] tmp = new byte[2048];
            int read = fis.read(tmp);
            fis.close();
            if (read == -1) {
                return ret;
            }
            // Decoding as UTF-8 turns each invalid byte sequence into U+FFFD, the replacement
            // character, so counting those shows how badly the bytes fit UTF-8. A multi-byte
            // character cut off at the end of the buffer also yields one.
            String str = new String(tmp, 0, read, ENCODING_DEFAULT);
            boolean isUTF8 = true;
            int badCount = 0, chineseCount = 0;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (0xfffd == ch) {
                    // Five replacement characters settle the answer as GBK without looking
                    // further.
                    if (++badCount >= 5) {
                        isUTF8 = false;
                        break;
                    }
                } else if (ch > 0x4DFF && ch < 0x9FA6) {
                    // 中文范围
                    chineseCount++;
                }
            }
            // Fewer than five bad characters can still mean GBK. With no Chinese characters at
            // all, any bad one decides for GBK; otherwise the ratio decides. Example: 1 bad
            // against 10 Chinese gives 0.1 and keeps UTF-8, while 2 against 10 gives 0.2 and
            // switches to GBK.
            if (isUTF8 && badCount > 0) {
                if (chineseCount == 0) {
                    isUTF8 = false;
                } else {
                    float per = (float) badCount / (float) chineseCount;
                    if (per >= 0.2) {
                        isUTF8 = false;
                    }
                }
            }
            if (!isUTF8) {
                ret = ENCODING_GBK;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the text after the last dot, without the dot: "a.tar.gz" gives "gz". A name with a
     * leading-only dot, a trailing dot or no dot gives "", so ".hidden" and "name." both give "".
     * Null gives null.
     */
    public static String getFileExtension(String fileName) {
        String ext = null;
        if (fileName != null) {
            ext = "";
            int idx = fileName.lastIndexOf(".");
            if (idx > 0 && idx < (fileName.length() - 1)) {
                ext = fileName.substring(idx + 1, fileName.length());
            }
        }
        return ext;
    }

    /**
     * Like getFileExtension, but keeps the dot and accepts a trailing one: "a.txt" gives ".txt",
     * "a." gives ".", and ".hidden" gives "".
     */
    public static String getFileExtensionWithDot(String fileName) {
        String ext = null;
        if (fileName != null) {
            ext = "";
            int idx = fileName.lastIndexOf(".");
            if (idx > 0) {
                ext = fileName.substring(idx, fileName.length());
            }
        }
        return ext;
    }

    /**
     * Applies the same rule as getFileExtensionWithDot to the file's name; null gives null.
     */
    public static String getFileExtensionOf(File file) {
        String ext = null;
        if (file != null) {
            ext = "";
            String fileName = file.getName();
            int idx = fileName.lastIndexOf(".");
            if (idx > 0) {
                ext = fileName.substring(idx, fileName.length());
            }
        }
        return ext;
    }

    /**
     * Cuts the name at its last dot unless that dot is the first character: "a.tar.gz" gives
     * "a.tar", while ".hidden" stays ".hidden". Null gives null.
     */
    public static String getFileNameWithoutExtension(File file) {
        String ext = null;
        if (file != null) {
            ext = file.getName();
            int idx = ext.lastIndexOf(".");
            if (idx > 0) {
                ext = ext.substring(0, idx);
            }
        }
        return ext;
    }

    /**
     * Collapses runs of slashes into one and drops a trailing slash unless the result is just "/":
     * "//a///b/" gives "/a/b" and "///" gives "/". The characters are compacted in place in a copy
     * of the path, with curlen as the write position, which never passes the read position i.
     */
    public static String normalizeSlashes(String path) {
        if (path == null) {
            return null;
        }
        char[] cs = path.toCharArray();
        final int length = cs.length;
        int curlen = 0, i = 0;
        boolean lastHasSlash = false;
        while (i < length) {
            char c = cs[i];
            if (c == '/') {
                if (!lastHasSlash) {
                    cs[curlen++] = '/';
                    lastHasSlash = true;
                }
            } else {
                cs[curlen++] = c;
                lastHasSlash = false;
            }
            ++i;
        }
        if (lastHasSlash) {
            if (curlen > 1) {
                --curlen; // Remove trailing slash, but not for root path
            }
        }
        // When nothing was removed, the original string is returned as is.
        if (curlen != length) {
            return new String(cs, 0, curlen);
        }
        return path;
    }

    /**
     * Builds the name from prefix, a millisecond timestamp of 17 digits, suffix and extension,
     * then creates the file in dir. Example: prefix "img_", a null suffix and fileExt "jpg" give
     * img_<timestamp>.jpg, and ".jpg" gives the same name because a leading dot is not doubled.
     * Two calls in the same millisecond with the same arguments produce the same name, and the
     * already existing file is returned.
     */
    @SuppressLint("SimpleDateFormat")
    public static File createTempFile(File dir, String prefix, String suffix, String fileExt) {
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        String newPrefix = prefix == null ? "" : prefix;
        String newSuffix = suffix == null ? "" : suffix;
        String curName = newPrefix + timeStr + newSuffix;
        if (!TextUtils.isEmpty(fileExt)) {
            char charExt = fileExt.charAt(0);
            if (charExt == '.') {
                curName += fileExt;
            } else {
                curName += "." + fileExt;
            }
        }
        File newTempFile = new File(dir, curName);
        createFileIfNotExists(newTempFile);
        return newTempFile;
    }

    /**
     * Returns true only when this call created a file, so an already existing file gives false.
     * For a path that already is a directory, the result is true and nothing is changed.
     */
    public static boolean createFileIfNotExists(File fileToCreate) {
        boolean result = false;
        if (fileToCreate.isDirectory()) {
            if (!fileToCreate.exists()) {
                fileToCreate.mkdirs();
            }
            result = true;
        } else {
            if (!fileToCreate.exists()) {
                try {
                    if (!fileToCreate.getParentFile().exists()) {
                        fileToCreate.getParentFile().mkdirs();
                    }
                    // result becomes true as soon as createNewFile returns without throwing.
                    fileToCreate.createNewFile();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the whole file decoded with charset, which falls back to UTF-8 when empty or null.
     * It returns null when the file is missing, or when a read error or unknown charset occurs;
     * those errors are logged.
     */
    public static String readFileToString(File file, String charset) {
        String result = null;
        if (!file.exists()) {
            return result;
        }

        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                charset = TextUtils.isEmpty(charset) ? "UTF-8" : charset;
                InputStreamReader isr = new InputStreamReader(fis, charset);
                char[] buffer = new char[1024];
                int offset = 0;
                while ((offset = isr.read(buffer)) != -1) {
                    sb.append(buffer, 0, offset);
                }
                isr.close();
                result = sb.toString();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static final String EXTERNAL_PATH = "/Android/data/";

    /**
     * Builds <external storage>/Android/data/<package name>/ and creates it if missing. The
     * trailing slash matters, because mkdirsForPath treats a path ending in the separator as a
     * folder rather than a file.
     */
    public static File getExternalDataDir(Context context) {
        String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + EXTERNAL_PATH + context.getPackageName() + "/";
        mkdirsForPath(dataDir);
        return new File(dataDir);
    }

    /**
     * A path ending in File.separator is made as a folder, returning true whenever it did not
     * exist beforehand. Any other path is made as an empty file along with its parent folders, and
     * the method returns createFileIfNotExists's result.
     */
    public static boolean mkdirsForPath(String path) {
        boolean ret = false;
        if (path.endsWith(File.separator)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
                ret = true;
            }
        } else {
            ret = createFileIfNotExists(new File(path));
        }
        return ret;
    }

    /**
     * Escapes every percent sign as %25 and leaves other characters alone: "a%b/c" gives
     * "a%25b/c". Splitting on "/" and rejoining keeps leading and inner slashes, but String.split
     * drops trailing empty parts, so "a/b/" comes back as "a/b". A null or empty path gives "".
     */
    public static String encodePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            segments[i] = segments[i].replaceAll("%", "%25");
        }
        String encoded = "";
        for (int i = 0; i < segments.length; i++) {
            encoded += segments[i];
            if (i != segments.length - 1) {
                encoded += "/";
            }
        }
        return encoded;
    }

    public static void installApk(Activity activity, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public static void installApk(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * A non-activity context has no task to start an activity into, so FLAG_ACTIVITY_NEW_TASK is
     * needed here; the activity overloads do without it.
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * The last part of a path: "/a/b/c.txt" gives "c.txt".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The path up to its last slash: "/a/b/c.txt" gives "/a/b", "/a" gives "/". A path without
     * a slash gives "".
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            return "";
        }
        return idx == 0 ? "/" : path.substring(0, idx);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        try {
            while ((len = in.read(buf)) > -1) {
                bout.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return bout.toByteArray();
    }

    /**
     * The MIME type of the file's extension, or "application/octet-stream".
     */
    public static String getContentType(File file) {
        // The extension is lower-cased before the lookup, so "PHOTO.JPG" resolves like
        // "photo.jpg". A name with no usable extension falls back to the generic type.
        String ext = getFileExtension(file.getName());
        String type = ext == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Copies srcPath over destPath, creating its folder. False when anything fails.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        // writeStreamToFile closes the input stream. A missing source shows up as
        // FileNotFoundException and gives false.
        try {
            writeStreamToFile(new File(destPath), new FileInputStream(srcPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames dir/oldName to dir/newName.
     */
    public static boolean renameFile(String dir, String oldName, String newName) {
        // Returns File.renameTo's result, which is false when the rename did not happen.
        return new File(dir, oldName).renameTo(new File(dir, newName));
    }

    /**
     * Writes content over the file at path; a failure is only logged.
     */
    public static void writeFile(String content, String path) {
        try {
            writeStringToFile(new File(path), content, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
