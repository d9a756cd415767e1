/*
 * One row of the search result list, where type chooses which fields are used. Title and file rows
 * carry a fileType, a file row holds one hit in file1, image and video rows hold up to four hits
 * in file1 to file4, and count rows hold the per-category totals in statInfo. Factory methods set
 * these fields, and the two setters return this so calls chain.
 */
package com.welnora.minecloud.ui.storage.search;

import com.welnora.minecloud.base.BaseJavaBean;

public class SearchLineData extends BaseJavaBean {
	public static final int TYPE_TITLE = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_IMG = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_COUNT = 4;
	/**
	 * No factory sets this type; it is only set through the int constructor.
	 */
	public static final int TYPE_HEADER = 5;

	public int type;
	public int fileType;
	/**
	 * file2 to file4 are used only by image and video rows.
	 */
	public SearchFileData file1, file2, file3, file4;
	public boolean isShowTag;
	public int fileCount;
	public int fileIndex;
	public SearchFileCount statInfo;

	public SearchLineData() {
	}

	public SearchLineData(int type) {
		this.type = type;
	}

	public static SearchLineData createTitleLine(int fileType) {
		SearchLineData data = new SearchLineData();
		data.type = TYPE_TITLE;
		data.fileType = fileType;
		return data;
	}

	public static SearchLineData createFileLine(int fileType, SearchFileData item) {
		SearchLineData data = new SearchLineData();
		data.type = TYPE_FILE;
		data.fileType = fileType;
		data.file1 = item;
		return data;
	}

	public static SearchLineData createImgLine(SearchFileData item1, SearchFileData item2,
			SearchFileData item3, SearchFileData item4) {
		SearchLineData data = new SearchLineData();
		data.type = TYPE_IMG;
		// Same value SearchFileData.setFileType gives to hits with bit 0 set.
		data.fileType = 5;
		data.file1 = item1;
		data.file2 = item2;
		data.file3 = item3;
		data.file4 = item4;
		return data;
	}

	public static SearchLineData createVideoLine(SearchFileData item1, SearchFileData item2,
			SearchFileData item3, SearchFileData item4) {
		SearchLineData data = new SearchLineData();
		data.type = TYPE_VIDEO;
		// Same value setFileType gives to hits with any of bits 4 to 6 set.
		data.fileType = 2;
		data.file1 = item1;
		data.file2 = item2;
		data.file3 = item3;
		data.file4 = item4;
		return data;
	}

	public static SearchLineData createCountLine(SearchFileCount statInfo) {
		SearchLineData data = new SearchLineData();
		data.type = TYPE_COUNT;
		data.statInfo = statInfo;
		return data;
	}

	public SearchLineData setFileCount(int fileCount) {
		this.fileCount = fileCount;
		return this;
	}

	public SearchLineData setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
		return this;
	}

	public static class SearchFileCount extends BaseJavaBean {
		public int countAll;
		public int countDoc;
		public int countImg;
		public int countVideo;
		public int countMusic;
		public int countOther;

		/**
		 * The per-category counts stay 0 here.
		 */
		public SearchFileCount(int countAll) {
			this.countAll = countAll;
		}

		public SearchFileCount(int countAll, int countDoc, int countImg, int countVideo,
				int countMusic, int countOther) {
			this.countAll = countAll;
			this.countDoc = countDoc;
			this.countImg = countImg;
			this.countVideo = countVideo;
			this.countMusic = countMusic;
			this.countOther = countOther;
		}
	}
}
