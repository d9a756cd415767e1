/*
 * Defines three media type labels and MediaStore Files query constants; both projections select
 * the same six columns (path, modification date, bucket id, bucket name, row id, size), and both
 * sort strings order rows by ascending row id.
 */
package com.welnora.minecloud.auto_backup.background_endpoint;

import android.provider.MediaStore;

public interface MediaTypes {

	String IMAGE_TYPE = "Image";
	String VIDEO_TYPE = "Video";
	String MUSIC_TYPE = "Music";

	interface MediaQuery {
		String SORT_ORDER = MediaStore.Files.FileColumns._ID + " ASC ";
		String[] MEDIA_PROJECTION = { MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.BUCKET_ID,
				MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.SIZE };

		String ORDER_BY = MediaStore.Files.FileColumns._ID + " ASC ";
		String[] MEDIA_PROJECTION_ALT = { MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.BUCKET_ID,
				MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.SIZE };
	}

}
