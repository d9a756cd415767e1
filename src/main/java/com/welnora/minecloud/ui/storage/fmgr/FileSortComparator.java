/*
 * Orders files for the file list. Nulls come first, then directories before files, then system
 * files before others if the debug setting is on. After that, files are compared by name,
 * extension, size or modification time, reversed when descending. compare accepts raw DiskFiles or
 * DiskFileItems, and for items it keeps a bottom info row after the file rows. Instances are made
 * only through create or createDefault, which set the sort type and direction once.
 */
package com.welnora.minecloud.ui.storage.fmgr;

import android.text.TextUtils;

import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;

/**
 * Comparator of how two files
 * should be ordered by their names, extensions, sizes or modification time.
 */
public class FileSortComparator implements Comparator<Object> {
    public static final String SORT_TYPE_KEY = "fm_sort_type";
    public static final String SORT_ASC_KEY = "fm_sort_asc";
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_BASE_NAME = 1;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_TIME = 3;
    private int sortType = SORT_BY_NAME;
    private boolean ascending = true;

    private FileSortComparator() {
    }

    /**
     * Reduces a long difference to -1, 0 or 1. Casting the difference to int could flip its sign:
     * a difference of 2147483648 would become -2147483648.
     */
    private int compareLong(long val) {
        if (val > 0)
            return 1;
        else if (val < 0)
            return -1;
        else
            return 0;
    }

    private int compareFiles(DiskFile f1, DiskFile f2) {

        int r = 0;

        // A null file sorts before any non-null one. Neither this step nor the directory step is
        // reversed by the descending flag.
        if (f1 == null) {
            r = -1;
        } else if (f2 == null) {
            r = 1;
        } else {
            //1.directories first
            int v1 = (f1.isDirectory() ? 0 : 1);
            int v2 = (f2.isDirectory() ? 0 : 1);
            if (v1 != v2) {
                r = v1 - v2;
            } else {

                //2.system files first when the pre-sort setting is on
                if (DebugMenuManager.isSystemFilePreSort) {

                    int value1 = (f1.isSystemFile() ? 0 : 1);
                    int value2 = (f2.isSystemFile() ? 0 : 1);
                    if (value1 != value2) {
                        // Returns at once, so the system-file grouping also ignores the descending
                        // flag.
                        return value1 - value2;
                    }
                }

                //3.sort by the selected type
                switch (sortType) {

                    // Compares only the lowercased extensions, so "a.TXT" and "b.txt" tie here. An
                    // unknown sortType matches no case and leaves r at 0.
                    case SORT_BY_BASE_NAME: {
                        String ext1 = FileUtils.getFileExtensionWithDot(f1.getName());
                        String ext2 = FileUtils.getFileExtensionWithDot(f2.getName());
                        ext1 = (TextUtils.isEmpty(ext1) ? "" : ext1.toLowerCase());
                        ext2 = (TextUtils.isEmpty(ext2) ? "" : ext2.toLowerCase());
                        try {
                            // Compares using the GBK encoding through ResourceUtils. If that
                            // encoding is unsupported, plain String order is used instead.
                            r = ResourceUtils.compareWithCharset(ext1, ext2, "GBK");
                        } catch (UnsupportedEncodingException e1) {
                            r = ext1.compareTo(ext2);   //Compare two strings lexicographically.
                        }
                    }
                    break;
                    case SORT_BY_NAME: {

                        String name1 = f1.getName();
                        String name2 = f2.getName();

                        name1 = (TextUtils.isEmpty(name1) ? "" : name1.toLowerCase());
                        name2 = (TextUtils.isEmpty(name2) ? "" : name2.toLowerCase());

                        //按name正序排列
                        try {
                            r = ResourceUtils.compareWithCharset(name1, name2, "GBK");
                        } catch (UnsupportedEncodingException e1) {
                            r = name1.compareTo(name2);   //Compare two strings lexicographically.
                        }
                    }
                    break;

                    case SORT_BY_TIME:
                        r = compareLong(f1.lastModified() - f2.lastModified());
                        break;
                    case SORT_BY_SIZE:
                        // Both files are of the same kind at this point. Two directories are
                        // ordered by modification time, and two files by length.
                        if (f1.isDirectory()) {
                            r = compareLong(f1.lastModified() - f2.lastModified());
                        } else {
                            r = compareLong(f1.length() - f2.length());
                        }
                        break;
                }
                //desc sort
                if (!ascending) {
                    r *= -1;
                }
            }
        }

        return r;
    }

    public static FileSortComparator createDefault() {
        return create(SORT_BY_NAME, true);
    }

    public static FileSortComparator create(int sortType, boolean ascending) {
        FileSortComparator comparator = new FileSortComparator();
        comparator.sortType = sortType;
        comparator.ascending = ascending;
        return comparator;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        int r = 0;//equal

        if (obj1 == null) {
            r = -1;
        } else if (obj2 == null) {
            r = 1;
        } else if (obj1 instanceof DiskFile && obj2 instanceof DiskFile) {
            r = compareFiles((DiskFile) obj1, (DiskFile) obj2);

            //模拟一个FileItem的排序,使status类型的在最底部
        } else if (obj1 instanceof DiskFileItem && obj2 instanceof DiskFileItem) {

            DiskFileItem item1 = (DiskFileItem) obj1;
            DiskFileItem item2 = (DiskFileItem) obj2;

            // If either item is bottom info, the difference of item types decides. Bottom info (2)
            // minus a file (0) gives 2, putting it after; two bottom infos give 0. This returns
            // before compareFiles, so descending order does not move bottom info to the top.
            if (item1.getItemType() == DiskFileItem.ITEM_TYPE_BOTTOM_INFO
                    || item2.getItemType() == DiskFileItem.ITEM_TYPE_BOTTOM_INFO) {
                return (item1.getItemType() - item2.getItemType());
            }

            r = compareFiles(item1.getFile(), item2.getFile());
        } else {
            // Any other pair of objects, including a DiskFile against a DiskFileItem, is ordered
            // by the difference of their hash codes.
            r = obj1.hashCode() - obj2.hashCode();
        }

        return r;
    }
}
