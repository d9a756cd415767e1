/*
 * Wraps either a disk file or a footer text as one list row, tagged as a plain file, a special
 * directory or bottom-info text.
 */
package com.welnora.minecloud.ui.cloud;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.util.FileAttrUtil;

public class DiskFileItem extends BaseJavaBean {

	public static final int ITEM_TYPE_FILE = 0;
	public static final int ITEM_TYPE_SPECIFIC_DIR = -1;
	public static final int ITEM_TYPE_BOTTOM_INFO = 2;

	/**
	 * Names treated as special at path depth four. It is empty here.
	 */
	public static final String[] SPECIFIC_DIR = new String[]{};

	private String bottomInfo;
	private int itemType;
	private DiskFile file;

	public DiskFileItem() {
	}

	public DiskFileItem(DiskFile file) {
		if (isSpecificDir(file)) {
			itemType = ITEM_TYPE_SPECIFIC_DIR;
		} else {
			itemType = ITEM_TYPE_FILE;
		}
		this.file = file;
	}

	/**
	 * The flag sets the type directly and skips the path check.
	 */
	public DiskFileItem(DiskFile file, boolean isSpecial) {
		if (isSpecial) {
			itemType = ITEM_TYPE_SPECIFIC_DIR;
		} else {
			itemType = ITEM_TYPE_FILE;
		}
		this.file = file;
	}

	/**
	 * Footer row; file stays null.
	 */
	public DiskFileItem(String text) {
		itemType = ITEM_TYPE_BOTTOM_INFO;
		bottomInfo = text;
	}

	/**
	 * split drops trailing empty strings, so "/a/b" gives ["", "a", "b"] (length 3, special),
	 * while "/a/b/c" gives 4. A directory whose name starts with a dot is special at any depth.
	 */
	private boolean isSpecificDir(DiskFile file) {
		return (file.getPath().split("/").length <= 3 || (file.getPath().split("/").length == 4 && file.isDirectory() && FileAttrUtil.contains(SPECIFIC_DIR, file.getName()))
				|| (file.isDirectory() && file.getName().startsWith(".")));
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
