/*
 * Packs a file or a directory tree into one zip archive. zip opens the output and hands the root
 * to add, which recurses through folders and copies each regular file into its own entry.
 */
package com.welnora.minecloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder (the log folder before it is uploaded).
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Writes every file under srcDir into zipPath, named relative to srcDir's parent.
     */
    public static void zip(String srcDir, String zipPath) throws IOException {
        File src = new File(srcDir);
        // The archive file is created or truncated here; its parent folder must already exist.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            // Entry names begin with the root's own name: srcDir "/data/logs" holding a.txt gives
            // the entry "logs/a.txt".
            add(out, src, src.getName());
        } finally {
            out.close();
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when a folder cannot be read, and that folder is skipped. An
            // empty folder gets no entry.
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        // Each entry is opened before its bytes are written and closed after, so the data of each
        // file stays in its own entry.
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
