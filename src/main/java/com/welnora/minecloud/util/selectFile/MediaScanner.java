package com.welnora.minecloud.util.selectFile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the phone's photos, videos and music from the media store for the file-picking screens.
 * Files are grouped by the day they were last changed, keyed "yyyyMMdd", newest first within a
 * day. Rows whose file is gone are left out.
 */
public class MediaScanner {

    /**
     * One album (media store bucket): its id, name, item count and the path of its newest item,
     * which serves as the cover.
     */
    public static class ImageBucket {
        private String id;
        private String name;
        private int size;
        private String tagImagePath;

        public ImageBucket(String id, String name, int size, String tagImagePath) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.tagImagePath = tagImagePath;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }

        public String getTagImagePath() {
            return tagImagePath;
        }
    }

    /**
     * The albums of one file type: 22 lists the video albums, any other type the photo albums,
     * newest album first. addAllBucket puts an album with a null id (all items) in front;
     * sortByName orders the albums by name instead. Null when the store cannot be read.
     */
    public static List<ImageBucket> scanBuckets(Context context, int type, boolean addAllBucket, boolean sortByName) {
        Uri uri = type == 22 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        Cursor cursor = query(context, uri, projection, null, null);
        if (cursor == null) {
            return null;
        }
        Map<String, ImageBucket> buckets = new LinkedHashMap<>();
        String newestPath = null;
        int total = 0;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                String id = cursor.getString(1);
                ImageBucket bucket = buckets.get(id);
                if (bucket == null) {
                    buckets.put(id, new ImageBucket(id, cursor.getString(2), 1, path));
                } else {
                    bucket.size++;
                }
                if (newestPath == null) {
                    newestPath = path;
                }
                total++;
            }
        } finally {
            cursor.close();
        }
        List<ImageBucket> result = new ArrayList<>(buckets.values());
        if (sortByName) {
            Collections.sort(result, new Comparator<ImageBucket>() {
                @Override
                public int compare(ImageBucket lhs, ImageBucket rhs) {
                    return String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName()));
                }
            });
        }
        if (addAllBucket && total > 0) {
            result.add(0, new ImageBucket(null, null, total, newestPath));
        }
        return result;
    }

    /**
     * Album id that stands for every album, as the upload menu passes it.
     */
    public static final String ALL_BUCKETS = "all";

    /**
     * The photos of one album (all photos for a null id or ALL_BUCKETS), by day.
     */
    public static Map<String, List<File>> scanPhotos(Context context, String bucketId) {
        return scanByDate(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketId, 0);
    }

    /**
     * The videos of one album (all videos for a null id or ALL_BUCKETS), by day, as MediaFiles with
     * their length.
     */
    public static Map<String, List<File>> scanVideos(Context context, String bucketId) {
        return scanByDate(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketId, 1);
    }

    /**
     * All music, by day, as MusicFiles.
     */
    public static Map<String, List<File>> getMusicFilesByDate(Context context) {
        return scanByDate(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, 2);
    }

    /**
     * The day keys of a scan result, newest day first. Empty for a null map.
     */
    public static List<String> getSortedDates(Map<String, List<File>> filesByDate) {
        List<String> dates = new ArrayList<>();
        if (filesByDate != null) {
            dates.addAll(filesByDate.keySet());
            Collections.sort(dates, Collections.<String>reverseOrder());
        }
        return dates;
    }

    /**
     * kind 0 makes plain Files, 1 MediaFiles and 2 MusicFiles. Null when the store cannot be read.
     */
    private static Map<String, List<File>> scanByDate(Context context, Uri uri, String bucketId, int kind) {
        String[] projection = kind == 0
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION};
        String selection = null;
        String[] args = null;
        if (bucketId != null && !ALL_BUCKETS.equals(bucketId)) {
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
            args = new String[]{bucketId};
        }
        Cursor cursor = query(context, uri, projection, selection, args);
        if (cursor == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Map<String, List<File>> result = new HashMap<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                File file;
                if (kind == 0) {
                    file = new File(path);
                } else if (kind == 1) {
                    file = new MediaFile(path, cursor.getLong(2));
                } else {
                    file = new MusicFile(path, cursor.getLong(2));
                }
                if (!file.exists()) {
                    continue;
                }
                long time = cursor.getLong(1) * 1000;
                if (time <= 0) {
                    time = file.lastModified();
                }
                String date = format.format(new Date(time));
                List<File> files = result.get(date);
                if (files == null) {
                    files = new ArrayList<>();
                    result.put(date, files);
                }
                files.add(file);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
