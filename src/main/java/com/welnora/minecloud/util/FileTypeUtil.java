/*
 * Sorts a file name into a category by its lower-cased extension, checking four extension sets and
 * then the literal torrent, in a fixed order. The icon lookups and the open intent get the
 * extension through the same ext helper. The many icon methods all pass their arguments straight
 * to getIconResId, so any two of them called with the same arguments return the same drawable id.
 */
package com.welnora.minecloud.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.welnora.minecloud.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File categories by name extension, as the device lists group them: 0 other, 2 video, 3 music,
 * 4 document, 5 picture, 6 torrent; with the icon of each category.
 */
public class FileTypeUtil {

    public static final int TYPE_OTHER = 0;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_MUSIC = 3;
    public static final int TYPE_DOC = 4;
    public static final int TYPE_PICTURE = 5;
    public static final int TYPE_TORRENT = 6;

    /**
     * No extension appears in two of these sets, so the order of the checks in getFileType does
     * not change the result.
     */
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "mkv", "avi", "rmvb", "rm",
            "wmv", "mov", "flv", "3gp", "ts", "m2ts", "mts", "mpg", "mpeg", "m4v", "vob", "webm", "asf", "f4v"));
    private static final Set<String> MUSIC = new HashSet<>(Arrays.asList("mp3", "wav", "flac", "aac", "ape",
            "ogg", "m4a", "wma", "amr", "mid"));
    private static final Set<String> DOC = new HashSet<>(Arrays.asList("doc", "docx", "xls", "xlsx", "xlsb",
            "xlsm", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps", "rtf", "csv"));
    private static final Set<String> PICTURE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp",
            "webp", "heic"));

    private FileTypeUtil() {
    }

    private static String ext(String name) {
        String ext = FileUtils.getFileExtension(name);
        // A missing extension becomes the empty string, which no set holds, giving TYPE_OTHER.
        // Locale.US keeps lower-casing the same whatever the device language, for example for a
        // capital I.
        return ext == null ? "" : ext.toLowerCase(Locale.US);
    }

    /**
     * The category of a file name or path.
     */
    public static int getFileType(String name) {
        // Example: if the extension helper returns "MKV", lower-casing gives "mkv", which is in
        // VIDEO, so the result is 2.
        String ext = ext(name);
        if (VIDEO.contains(ext)) {
            return TYPE_VIDEO;
        } else if (MUSIC.contains(ext)) {
            return TYPE_MUSIC;
        } else if (DOC.contains(ext)) {
            return TYPE_DOC;
        } else if (PICTURE.contains(ext)) {
            return TYPE_PICTURE;
        } else if ("torrent".equals(ext)) {
            return TYPE_TORRENT;
        }
        return TYPE_OTHER;
    }

    public static int getFileCategory(String name) {
        return getFileType(name);
    }

    public static boolean isVideo(String name) {
        return getFileType(name) == TYPE_VIDEO;
    }

    public static boolean isImage(String name) {
        return getFileType(name) == TYPE_PICTURE;
    }

    public static boolean isPicture(String name) {
        return isImage(name);
    }

    /**
     * Neither picture, video nor music.
     */
    public static boolean isNonMediaFile(String name) {
        int type = getFileType(name);
        // True for documents, torrents and other files.
        return type != TYPE_PICTURE && type != TYPE_VIDEO && type != TYPE_MUSIC;
    }

    /**
     * The icon of the file's category; big picks the large form where the list shows one.
     */
    public static int getIconResId(String name, boolean big) {
        switch (getFileType(name)) {
            case TYPE_VIDEO:
                return R.drawable.icon_file_type_video;
            case TYPE_MUSIC:
                return R.drawable.icon_file_type_music;
            case TYPE_DOC:
                return R.drawable.icon_file_type_doc;
            case TYPE_PICTURE:
                return R.drawable.icon_file_type_photo;
            case TYPE_TORRENT:
                // Only torrents have a separate big icon; every other category ignores big.
                return big ? R.drawable.remote_download_bt_ic_big : R.drawable.remote_download_bt_ic;
            default:
                return R.drawable.icon_file_type_all;
        }
    }

    public static int getFileIcon(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getIconResource(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getIconRes(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getIconName(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getIcon(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getFileIconResId(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getFileIconRes(String name, boolean big) {
        return getIconResId(name, big);
    }

    public static int getBigIcon(String name) {
        return getIconResId(name, true);
    }

    /**
     * A view intent for a local file, typed by its extension.
     */
    public static Intent getOpenIntent(File file) {
        // An extension MimeTypeMap does not know gives a null type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
        return intent;
    }
}
