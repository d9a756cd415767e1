/*
 * Maps a file name to a small int document category by its extension, using the constants in the
 * nested FileType interface.
 */
package com.welnora.minecloud.util;

import android.text.TextUtils;

public class FileTypes {
	/**
	 * Plain int constants; NONE (0) is what getFileType returns for anything it does not
	 * recognise.
	 */
	public interface FileType {
		public static final int NONE = 0;
		public static final int DOC = 1;
		public static final int EXCEL = 2;
		public static final int PPT = 3;
		public static final int PDF = 4;
		public static final int TXT = 5;

	}

	/**
	 * 获取文件类型
	 */
	public static int getFileType(String fileName) {
		int fileType = FileType.NONE;

		if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf(".") >= 0) {
			// The suffix includes the dot and is compared without regard to case, so
			// report.final.XLSX yields .XLSX and EXCEL. A null, empty or dotless name, or one
			// ending in a dot, gives NONE.
			String suffix = fileName.substring(fileName.lastIndexOf("."),
					fileName.length());
			if (suffix.equalsIgnoreCase(".docx")
					|| suffix.equalsIgnoreCase(".doc")) {
				fileType = FileType.DOC;
			} else if (suffix.equalsIgnoreCase(".xlsx")
					|| suffix.equalsIgnoreCase(".xls")
					|| suffix.equalsIgnoreCase(".xlsb")
					|| suffix.equalsIgnoreCase(".xlst")
					|| suffix.equalsIgnoreCase(".xlsm")) {
				fileType = FileType.EXCEL;
			} else if (suffix.equalsIgnoreCase(".pptx")
					|| suffix.equalsIgnoreCase(".ppt")) {
				fileType = FileType.PPT;
			} else if (suffix.equalsIgnoreCase(".pdf")) {
				fileType = FileType.PDF;
			} else if (suffix.equalsIgnoreCase(".txt")) {
				fileType = FileType.TXT;
			} else {
				fileType = FileType.NONE;
			}
		}

		return fileType;
	}

}
