/*
 * Categories of the file browser's home page, each with a numeric code and a display label. The
 * labels are looked up through ResourceUtils once, when the enum constants are created, and no
 * setter changes them later.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage.support;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ResourceUtils;

/**
 * 文件浏览首页分类
 */
public enum FileCategory {
    /**
     * Codes 1 to 4 are the same numbers the classify fragments pass to FileSearchActivity.
     */
    ALL(0, ResourceUtils.getString(R.string.all)),
    PHOTO(1, ResourceUtils.getString(R.string.picture)),
    VIDEO(2, ResourceUtils.getString(R.string.file_album_title_video)),
    DOC(3, ResourceUtils.getString(R.string.file_album_title_doc)),
    MUSIC(4, ResourceUtils.getString(R.string.file_album_title_music));
    private int code;
    private String label;

    FileCategory(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
