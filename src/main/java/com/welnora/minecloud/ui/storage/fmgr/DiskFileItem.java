/*
 * Wraps one row of a file list: either a DiskFile, tagged as an ordinary or a specific item, or a
 * bottom info text with no file. The DiskFile constructors choose the type in one of two ways. One
 * takes an explicit flag. The other compares the path depth with the partition depth and checks
 * the folder name against SPECIFIC_DIR.
 */
package com.welnora.minecloud.ui.storage.fmgr;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.ResourceUtils;

/**
 * A list entry holding either a disk file or a bottom info text.
 * Specific directories get their own item type.
 */
public class DiskFileItem extends BaseJavaBean {

    /**
     * FileSortComparator subtracts these values when a bottom info row is involved, so bottom info
     * (2) sorts after files (0) and specific items (-1).
     */
    public static final int ITEM_TYPE_SPECIFIC_FILE = -1;
    public static final int ITEM_TYPE_FILE = 0;
    public static final int ITEM_TYPE_BOTTOM_INFO = 2;

    public static final String[] SPECIFIC_DIR = {"onecloud"};
    /**
     * Holds no names, so the depth+2 check in isSpecificDir never matches.
     */
    public static final String[] SPECIFIC_DIR_2 = new String[0];


    private int itemType;//文件类型，设备中有一个onecloud文件夹，它的itemType就是spec的
    private DiskFile file;
    private String bottomInfo;

    public DiskFileItem(){

    }

    public DiskFileItem(DiskFile f) {
        // A negative depth makes isSpecificDir look up the partition depth itself.
        this(f, -1);
    }

    public DiskFileItem(DiskFile f, int partitionDepth) {
        if (isSpecificDir(f, partitionDepth)) {
            this.itemType = ITEM_TYPE_SPECIFIC_FILE;
        } else {
            this.itemType = ITEM_TYPE_FILE;
        }
        file = f;
    }

    public DiskFileItem(DiskFile f, boolean isSpecificDir) {
        if (isSpecificDir) {
            this.itemType = ITEM_TYPE_SPECIFIC_FILE;
        } else {
            this.itemType = ITEM_TYPE_FILE;
        }
        file = f;
    }

    public DiskFileItem(String bottomInfo) {
        this.itemType = ITEM_TYPE_BOTTOM_INFO;
        this.bottomInfo = bottomInfo;
    }


    /**
     * A null file or path counts as specific, and non-directories never do. The path is split on
     * '/', which keeps the leading empty part. With depth 2, "/a" gives 2 parts and is specific.
     * "/a/onecloud" gives 3 parts and is specific by name. "/a/b" is not specific.
     */
    private boolean isSpecificDir(DiskFile f, int partitionDepth) {

        if (f == null || f.getPath() == null) {
            return true;
        }
        if (f.isDirectory()) {
            int depth = partitionDepth < 0 ? DiskFileUtil.getPartitionDepth((ZQBDevice) null) : partitionDepth; //分区深度
            if (f.getPath().split("/").length <= depth) {
                return true;
            } else if (f.getPath().split("/").length == depth + 1
                    && ResourceUtils.contains(SPECIFIC_DIR, f.getName())) {
                return true;
            } else if (f.getPath().split("/").length == depth + 2) {
                for (String name : SPECIFIC_DIR_2) {
                    if (f.getPath().endsWith(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String getBottomInfo() {
        return bottomInfo;
    }

    public DiskFile getFile() {
        return file;
    }

    public int getItemType() {
        return itemType;
    }

    public void setBottomInfo(String bottomInfo) {
        this.bottomInfo = bottomInfo;
    }

    public void setFile(DiskFile file) {
        this.file = file;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
