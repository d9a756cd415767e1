/*
 * Lists local media albums by querying MediaStore's external image and video tables, one grouped
 * row per bucket. Image buckets are added first. Each video row then either adds its count to the
 * matching image bucket or appends a new video-only entry. A LinkedHashMap keyed by bucket id
 * keeps that order in the returned list. If either query throws, the whole call returns null
 * rather than a partial list. lastTimestamp is static state shared across calls and is used only
 * for timing logs.
 */
package com.welnora.minecloud.auto_backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaFolderLoader {
    private static final String TAG = Constants.LogConstants.LOG_PREFIX + "_Loader";

    /**
     * Time of the previous logTiming call; it starts at 0, so the first "this step" interval after
     * class load spans the whole epoch.
     */
    private static long lastTimestamp = 0;

    /**
     * Returns an empty list when both flags are false, and null if either query throws.
     */
    public static List<MediaFolder> loadAllMedia(boolean loadImage, boolean loadVideo, List<String> albumIds) {

        XLLog.d(TAG, "loadAllMedia -- loadImage:" + loadImage + ", loadVideo:" + loadVideo + ", albumIds:" + albumIds);
        long startTime = System.currentTimeMillis();

        // Keyed by bucket id, so the image and video counts for one bucket merge into a single
        // MediaFolder; insertion order gives the output order.
        Map<Long, MediaFolder> mediaFolderMap = new LinkedHashMap<>();

        if (loadImage) {
            // The sixth column is the count expression; it has no plain column name, so it is read
            // by position below.
            final String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    "count(" + MediaStore.Images.ImageColumns._ID + ")"
            };

            Cursor cursor = null;
            try {
                ContentResolver cr = AppApplication.getInstance().getContentResolver();
                // selection closes the WHERE clause early to group rows by bucket
                final String selection = " 0==0) group by " + MediaStore.Images.Media.BUCKET_ID + " --(";
                // Each resulting row is one bucket; the non-aggregate columns hold the values of
                // one of that bucket's rows.
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, null, "");

                logTiming("图片查询， cr.query", startTime);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long folderId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        String folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Index 5 is the count column's position in projection; reordering
                        // projection would break this read.
                        int pictureCount = cursor.getInt(5);


                        MediaFolder mediaFolder = new MediaFolder(folderId, folderName, fileId, fileName, filePath, MediaFolder.TYPE_IMAGE);
                        mediaFolder.setPicCount(pictureCount);
                        // After grouping, each bucket id appears once per query, so this put never
                        // overwrites an image entry.
                        mediaFolderMap.put(folderId, mediaFolder);
                        XLLog.d(TAG, mediaFolder.toString());

                        logTiming("抽出cursor 信息， cursor.getXXX()", startTime);
                    }
                    // The cursor is closed here on success and again in finally on failure; the
                    // isClosed checks stop a second close.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                XLLog.g("MediaFolderLoaderNew", "err happened !-> " + e);
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (loadVideo) {
            final String[] projection = new String[]{
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATA,
                    "count(" + MediaStore.Video.VideoColumns._ID + ")"
            };
            Cursor cursor = null;
            try {
                ContentResolver cr = AppApplication.getInstance().getContentResolver();
                // Groups video rows by bucket with the same selection trick as the image query.
                final String selection = " 0==0) group by " + MediaStore.Video.VideoColumns.BUCKET_ID + " --(";
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, null, "");
                logTiming("视频查询， cr.query", startTime);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Boxed Long matches the autoboxed keys from the image loop through
                        // equals, so the lookup below finds the same bucket.
                        Long folderId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
                        String folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                        Long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        int videoCount = cursor.getInt(5);

                        // Example: bucket 42 with 10 images and 3 videos keeps its TYPE_IMAGE
                        // entry and image file details, and ends with picCount 10 and videoCount
                        // 3, so getTotalCount() is 13.
                        MediaFolder folder = mediaFolderMap.get(folderId);
                        if (null == folder) {
                            // A bucket that has only videos becomes a new TYPE_VIDEO entry after
                            // all image buckets; its picCount stays 0.
                            folder = new MediaFolder(folderId, folderName, fileId, fileName, filePath, MediaFolder.TYPE_VIDEO);
                            mediaFolderMap.put(folderId, folder);
                            XLLog.d(TAG, "图片cache里没有找到这个video文件夹");
                        }

                        folder.setVideoCount(videoCount);
                        logTiming("抽出cursor 信息， cursor.getXXX()", startTime);
                        XLLog.d(TAG, folder.toString());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                XLLog.g("MediaFolderLoaderNew", "err happened 2 !-> " + e);
                e.printStackTrace();
                // Returning null here also discards the image buckets already collected.
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Copies the map values in insertion order: image buckets first, then buckets that have
        // only videos.
        List<MediaFolder> mediaFolderList = new ArrayList<>();
        for (Map.Entry<Long, MediaFolder> entry : mediaFolderMap.entrySet()) {
            mediaFolderList.add(entry.getValue());
        }
        XLLog.d(TAG, "MediaFolderLoaderNew ，加载所有图片视频用时一共：" + (System.currentTimeMillis() - startTime) + "ms");
        return mediaFolderList;
    }

    /**
     * Logs the time since startTime and the time since the previous logTiming call, in any earlier
     * load too, then records now.
     */
    private static void logTiming(String logInfo, long startTime) {
        long curTime = System.currentTimeMillis();
        XLLog.d(TAG, logInfo + ",时间差：" + (curTime - startTime) + "， 本次耗时：" + (curTime - lastTimestamp));
        lastTimestamp = curTime;
    }


}
