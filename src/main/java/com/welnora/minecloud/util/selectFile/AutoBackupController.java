package com.welnora.minecloud.util.selectFile;

import java.io.File;
import java.util.Comparator;

/**
 * Ordering of a local folder listing on the file-picking screen.
 */
public class AutoBackupController {

    private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // Folders first, then by name without regard to case.
            if (lhs.isDirectory() != rhs.isDirectory()) {
                return lhs.isDirectory() ? -1 : 1;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    public static Comparator<File> getFileComparator() {
        return FILE_COMPARATOR;
    }
}
