/*
 * Orders items by ascending type. Within one type, system files can optionally go first when the
 * debug flag is set, and then the configured key decides: size largest first, time newest first,
 * or name. Names are compared in lower case using GBK byte order, falling back to plain String
 * order if that charset is unsupported.
 */
package com.welnora.minecloud.ui.cstorage.sort;

import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;
import com.welnora.minecloud.util.ResourceUtils;

import java.io.UnsupportedEncodingException;

/**
 * 云存储文件排序规则
 * 以文件种类排序
 * 其次按文件名/大小/时间进行排序
 */

public class SortComparator extends BaseItemComparator {

    /**
     * Any value other than SORT_BY_SIZE or SORT_BY_TIME ends up in the name branch through
     * default.
     */
    private int sortType;
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_TIME = 3;

    public SortComparator() {
        this(SORT_BY_TIME);
    }

    public SortComparator(int sortType) {
        this.sortType = sortType;
    }

    public int compareItems(AdapterItem item1, AdapterItem item2) {
        int result = 1;
        if (item1.type > item2.type) {
            result = 1;
        } else if (item1.type < item2.type) {
            result = -1;
        } else {
            //系统文件排在前面
            if (DebugMenuManager.isSystemFilePreSort) {
                // System files rank 0 and others 1, so sys1 − sys2 = −1 puts a system file first.
                int sys1 = (item1.diskFile != null && item1.diskFile.isSystemFile()) ? 0 : 1;
                int sys2 = (item2.diskFile != null && item2.diskFile.isSystemFile()) ? 0 : 1;
                if (sys1 != sys2) {
                    return sys1 - sys2;
                }
            }

            switch (sortType) {
                case SORT_BY_SIZE:
                    // Reversed comparison, so larger sizes sort earlier.
                    if (item1.size > item2.size) {
                        result = -1;
                    } else if (item1.size < item2.size) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                case SORT_BY_TIME:
                    // Reversed comparison, so the newest items sort earlier.
                    if (item1.lastModified > item2.lastModified) {
                        result = -1;
                    } else if (item1.lastModified < item2.lastModified) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                case SORT_BY_NAME:
                default:
                    //按名称排序
                    String name1 = item1.name.toLowerCase();
                    String name2 = item2.name.toLowerCase();
                    try {
                        result = ResourceUtils.compareByCharset(name1, name2, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        result = name1.compareTo(name2);
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public int compare(AdapterItem lhs, AdapterItem rhs) {
        return compareItems(lhs, rhs);
    }
}
