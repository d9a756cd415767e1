/*
 * One search hit with its file fields; it turns the result's type bit flags into a file type and
 * converts itself to a DiskFile, and equality and hashing use only id.
 */
package com.welnora.minecloud.ui.storage.search;

import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.util.FileTypeUtil;

import java.io.File;
import java.util.List;

public class SearchFileData extends BaseJavaBean {
	private static final int FILE_TYPE_NONE = -100;
	public String id;
	public String path;
	public String name;
	public long time;
	public long size;
	public boolean isDir;
	public int rotation;
	public long duration;
	public int fileType = FILE_TYPE_NONE;
	public List<String> tags;

	// 将搜索结果的类型位标志转换为文件类型
	public void setFileType(int types) {
		try {
			// Bits are tested in a fixed order, so the first match wins: flags with bits 0 and 3
			// give 5, not 4. The values 5 and 2 are the ones SearchLineData gives image and video
			// lines.
			if ((types & (1 << 0)) != 0) {
				fileType = 5;
			} else if ((types & ((1 << 4) | (1 << 5) | (1 << 6))) != 0) {
				fileType = 2;
			} else if ((types & (1 << 2)) != 0) {
				fileType = 3;
			} else if ((types & (1 << 3)) != 0) {
				fileType = 4;
			} else if ((types & (1 << 1)) != 0) {
				fileType = 0;
			} else {
				fileType = FILE_TYPE_NONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileType = FILE_TYPE_NONE;
		}
	}

	public String getName() {
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		return new File(path).getName();
	}

	/**
	 * Directories give -1; without a flag type, the type is derived from the path.
	 */
	public int getType() {
		if (isDir) {
			return -1;
		}
		if (fileType == FILE_TYPE_NONE) {
			return FileTypeUtil.getFileType(path);
		}
		return fileType;
	}

	public DiskFile toDiskFile() {
		DiskFile diskFile = new DiskFile(path, isDir ? 1 : 2, time, size, 0);
		diskFile.setId(id);
		return diskFile;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SearchFileData that = (SearchFileData) o;

		// Two hits with the same id are equal even with different paths, and two null ids are
		// equal too.
		return id != null ? id.equals(that.id) : that.id == null;

	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
