/*
 * Static helpers for the file system. They create a file named by the current time, read a file as
 * text or bytes, and write a stream, string or byte array to a file. They also delete or measure
 * files and directory trees and take apart path strings. Each write method first creates any
 * missing parent directories and the file, then opens it for writing, which replaces earlier
 * content. deleteRecursively and getSize call themselves on every child of a directory, and
 * deleteAll and getTotalSize apply them across a list.
 */
package com.welnora.stat.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public
class StatFileUtils {

    /**
     * 创建一个带有时间戳的文件<br>
     * <b>必须</b>指定一个已经存在的目录，同时保证<b>app对这个目录有可写权限</b>
     *
     * @param rootDir 根目录
     * @param prefix  文件名前缀
     * @param postfix 文件名后缀
     * @param ext     文件扩展名
     * @return 一个文件
     */
    @SuppressLint("SimpleDateFormat")
    public static File createTimestampFile(File rootDir, String prefix, String postfix, String ext) {
        // The timestamp pattern has millisecond resolution, so prefix "log_", postfix null and ext
        // "txt" give "log_" plus 17 digits plus ".txt". Two calls in the same millisecond name the
        // same file, and the existing file is then returned as is.
        ext = TextUtils.isEmpty(ext) ? "" : ("." + ext);
        prefix = prefix == null ? "" : prefix;
        postfix = postfix == null ? "" : postfix;
        String fileName = prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + postfix + ext;
        File file = new File(rootDir, fileName);
        ensureFileExists(file);
        return file;
    }

    /**
     * 读取文件内容
     *
     * @param file        要读取的文件
     * @param charsetName 文件字符集编码，为空时使用UTF-8
     * @return 文本文件内容
     */
    public static String readFileText(File file, String charsetName) {
        // Returns null when the file does not exist, or when opening, decoding or reading throws,
        // for example on an unknown charset name. An empty file gives an empty string.
        String result = null;
        if (file.exists()) {
            StringBuffer sb = new StringBuffer();
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                if (TextUtils.isEmpty(charsetName)) {
                    charsetName = "UTF-8";
                }
                InputStreamReader isr = new InputStreamReader(is, charsetName);
                char[] buf = new char[1024];
                for (int readLength; (readLength = isr.read(buf)) != -1; ) {
                    sb.append(buf, 0, readLength);
                }
                isr.close();
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 格式化路径<br>
     *
     * @param path 原始路径
     * @return 结果路径
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Rewrites the char array in place, copying each character but only the first '/' of a
        // run, so "a//b///c" becomes "a/b/c".
        char[] chars = path.toCharArray();
        int size = chars.length;
        int newSize = 0;
        boolean slash = false;
        for (int i = 0; i < size; i++) {
            char ch = chars[i];
            if (ch == '/') {
                if (!slash) {
                    chars[newSize++] = '/';
                    slash = true;
                }
            } else {
                chars[newSize++] = ch;
                slash = false;
            }
        }

        // Account for case of starting root "/"
        if (slash && newSize > 1) {
            newSize--;
        }

        if (newSize != size) {
            path = new String(chars, 0, newSize);
        }
        return path;
    }

    /**
     * 将一个流的内容写入文件；不存在文件会自动创建，包括父路径
     *
     * @param file 目的文件
     * @param in   输入流
     * @throws IOException
     */
    public static void writeStream(File file, InputStream in) throws IOException {
        // If the file is missing, its parent directories and the file are created first. An
        // existing file is truncated when the output stream opens.
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            int read;
            byte[] buffer = new byte[1024];
            // Copies 1024-byte chunks until read returns 0 or -1, flushing after each chunk.
            while ((read = in.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
                bos.flush();
            }
        } finally {
            // Closes the input stream as well, so the caller hands over its ownership. The nested
            // finally still closes the output if closing the input throws.
            try {
                in.close();
            } finally {
                bos.close();
            }
        }
    }

    /**
     * 将内存中的字符串写入文件，文本文件可以指定编码；不存在文件会自动创建，包括父路径
     *
     * @param file        目的文件
     * @param text        文本字符串
     * @param charsetName 编码格式
     * @throws IOException
     */
    public static void writeText(File file, String text, String charsetName) throws IOException {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
        if (TextUtils.isEmpty(charsetName)) {
            charsetName = "UTF-8";
        }
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), charsetName);
        BufferedWriter bw = new BufferedWriter(osw);
        bw.write(text);
        bw.close();
    }

    /**
     * 将一个内存块写入文件，不存在文件会自动创建，包括父路径
     *
     * @param file 目的文件
     * @param data 输入数据块
     * @throws IOException
     */
    public static void writeBytes(File file, byte[] data) throws IOException {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bos.write(data);
        bos.close();
    }

    /**
     * 递归删除这些文件（包括目录及目录下面的文件）
     *
     * @param files 要删除的文件列表
     * @return 是否全部删除
     * @see #deleteRecursively(File)
     */
    public static boolean deleteAll(List<File> files) {
        // Returns false for a null or empty list. Otherwise it tries every file, even after a
        // failure, and returns true only if each deletion succeeded.
        boolean result = false;
        if (files != null && files.size() > 0) {
            result = true;
            for (File f : files) {
                if (!deleteRecursively(f))
                    result = false;
            }
        }
        return result;
    }

    /**
     * 读取文件内容
     *
     * @param file 文件
     * @return 内存块
     * @throws IOException
     */
    public static byte[] readBytes(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int readCount;
        // Stops only at end of stream, when read returns -1.
        while ((readCount = is.read(buffer)) > -1) {
            os.write(buffer, 0, readCount);
        }
        byte[] result = os.toByteArray();
        is.close();
        os.close();
        return result;
    }

    /**
     * 获取一组文件大小
     *
     * @param files 文件列表
     * @return 文件大小<br> <b>NOTE:</b> 对目录调用将递归计算每个文件的大小
     */
    public static long getTotalSize(List<File> files) {
        long result = 0;
        // A null or empty list totals 0. Each entry is measured with getSize, so a directory
        // counts its whole tree.
        if (files != null && files.size() >= 1) {
            for (File file : files) {
                result += getSize(file);
            }
        }
        return result;
    }

    /**
     * 确保文件存在。
     *
     * @param file 要检查的文件
     * @return true 文件成功创建了 false 文件之前已存在
     */
    public static boolean ensureFileExists(File file) {
        // A path that does not exist is always created as an empty file, never a directory,
        // together with its missing parents. An existing regular file returns false, and an
        // IOException is printed and returns false.
        if (file.isDirectory()) {
            if (!file.exists())
                file.mkdirs();
        } else if (!file.exists()) {
            try {
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 确保该路径存在，如果不存在，创建<br>
     * path 如果以分隔符结尾，它被认为是一个目录
     *
     * @param path 文件或目录
     * @return true 文件成功创建了 false 文件之前已存在
     */
    public static boolean ensurePath(String path) {
        // A trailing separator marks a directory, so "logs/" is made with mkdirs and returns true
        // when it was missing. Any other path goes to ensureFileExists and becomes a file.
        if (path.endsWith(File.separator)) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                return true;
            }
            return false;
        }
        File file = new File(path);
        return ensureFileExists(file);
    }

    /**
     * 获取文件后缀<br>
     * 后缀即文件路径中的扩展名<br>
     * 扩展名带点
     *
     * @param path path
     * @return 文件后缀，含点号<br>
     */
    public static String getExtensionWithDot(String path) {
        if (path != null) {
            // Takes the last dot anywhere in the path, and a dot at index 0 or no dot gives "". So
            // "lib.so" gives ".so", "a." gives "." and ".x" gives "".
            int dot = path.lastIndexOf(".");
            if (dot > 0) {
                return path.substring(dot, path.length());
            }
        } else {
            return null;
        }
        return "";
    }

    /**
     * 递归删除文件及目录<br>
     * 删除目录时，首先递归地尝试删除内容。
     *
     * @param path 要删除的目录或文件
     * @return true 全部删除成功。 false 文件不存在或至少删除一个项目时出错。
     */
    public static boolean deleteRecursively(File path) {
        boolean result = false;
        if (path.exists()) {

            if (path.isDirectory()) {
                // Children are deleted first because File.delete fails on a non-empty directory.
                // The directory's own deletion is still tried if a child fails, and the result is
                // true only when both succeeded. A missing path returns false.
                boolean childrenDeleted = true;
                File[] children = path.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (!deleteRecursively(child))
                            childrenDeleted = false;
                    }
                }
                if (path.delete()) {
                    result = childrenDeleted;
                }
            } else {
                result = path.delete();
            }
        }
        return result;
    }

    /**
     * 获取文件大小<br>
     * 如果文件为目录，将递归计算每个文件大小
     *
     * @param path 文件绝对路径
     * @return 文件大小，单位是B
     */
    public static long getSize(File path) {
        long result = 0;
        // A non-directory is measured with File.length, which is 0 for a missing file. A directory
        // sums its children recursively, and one whose listing fails counts as 0.
        if (!path.isDirectory()) {
            result = path.length();
        } else {
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    result += getSize(child);
                }
            }
        }
        return result;
    }

    /**
     * 获取文件后缀<br>
     * 后缀即文件路径中的扩展名<br>
     * <p>
     * 即"/apps/lib/libsample.so"，文件后缀为 so
     *
     * @param path path
     * @return 文件后缀，不带点号
     */
    public static String getExtension(String path) {
        if (path != null) {
            int dot = path.lastIndexOf(".");
            // The dot must be past index 0 and not the last character, so "libsample.so" gives
            // "so" while "a." and ".so" give "".
            if (dot > 0 && dot < path.length() - 1) {
                return path.substring(dot + 1, path.length());
            }
        } else {
            return null;
        }
        return "";
    }

    /**
     * 获取文件名，不带后缀<br>
     * 文件名即文件路径中，斜杠后面的字符串<br>
     * 比如，“/apps/lib/libsample.so”，文件名为libsample
     *
     * @param file 要获取文件名的文件
     * @return 文件名
     */
    public static String getFileNameWithoutExtension(File file) {
        if (file != null) {
            String fileName = file.getName(); // 文件名
            // Only the name after the last separator is used, cut at its last dot. "a.tar.gz"
            // gives "a.tar", and ".bashrc" stays whole because its dot is at index 0.
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > 0) {
                return fileName.substring(0, dotIndex);
            }
            return fileName;
        }
        return null;
    }

    /**
     * 获取文件后缀<br>
     * 后缀即文件路径中的扩展名<br>
     * 扩展名带点
     *
     * @param file file
     * @return 文件后缀，含点号<br>
     */
    public static String getFileExtensionWithDot(File file) {
        if (file != null) {
            String fileName = file.getName(); // 文件名
            // Works on the name only, so dots in directory names are ignored. "a.tar.gz" gives
            // ".gz", and a name with no dot past index 0 gives "".
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > 0) {
                return fileName.substring(dotIndex, fileName.length());
            }
            return "";
        }
        return null;
    }
}
