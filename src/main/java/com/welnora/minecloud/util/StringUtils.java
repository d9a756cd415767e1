package com.welnora.minecloud.util;

import android.text.TextUtils;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Text helpers: links the remote download accepts, phone numbers by area code, device times
 * (seconds) as dates, and file names for display.
 */
public class StringUtils {

    /**
     * Download links the remote download takes as they are: ftp, thunder, ed2k and magnet links,
     * and web links to a torrent file. Other web addresses are pages, which its callers resolve
     * or open apart from these.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^\\s*((ftp|thunder|ed2k)://\\S+|magnet:\\?\\S+|https?://\\S+\\.torrent)\\s*$", Pattern.CASE_INSENSITIVE);


    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Not empty and not only blanks.
     */
    public static boolean isValid(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isUrl(String s) {
        return s != null && URL_PATTERN.matcher(s).matches();
    }

    public static boolean isValidUrl(String s) {
        return isUrl(s);
    }

    public static boolean isDownloadLink(String s) {
        return isUrl(s);
    }

    /**
     * Device times are seconds since the epoch.
     */
    public static Date parseDate(long seconds) {
        return new Date(seconds * 1000L);
    }

    public static Date toDate(long seconds) {
        return parseDate(seconds);
    }

    public static Date parseTime(long seconds) {
        return parseDate(seconds);
    }

    /**
     * Digits of a phone number for an area code given without "+" ("86", "852", ...); for
     * "Email", the longest mail address.
     */
    public static int getPhoneLength(String areaCode) {
        if ("Email".equals(areaCode)) {
            return 254;
        } else if ("86".equals(areaCode)) {
            return 11;
        } else if ("852".equals(areaCode) || "853".equals(areaCode)) {
            return 8;
        } else if ("886".equals(areaCode) || "1".equals(areaCode)) {
            return 10;
        }
        return 15;
    }

    /**
     * Mainland numbers are 11 digits starting with 1; other areas take 6 digits up to the area's
     * length.
     */
    public static boolean isValidPhone(String phone, String areaCode) {
        if (phone == null || !phone.matches("\\d+")) {
            return false;
        }
        if (TextUtils.isEmpty(areaCode) || "86".equals(areaCode)) {
            return phone.length() == 11 && phone.startsWith("1");
        }
        return phone.length() >= 6 && phone.length() <= getPhoneLength(areaCode);
    }

    /**
     * The last part of a path.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A file name without its extension ("a.mp4" gives "a"); a leading dot is kept.
     */
    public static String getDisplayName(String name) {
        if (name == null) {
            return "";
        }
        int idx = name.lastIndexOf('.');
        return idx > 0 ? name.substring(0, idx) : name;
    }

    /**
     * A null name gives "", line breaks become spaces.
     */
    public static String sanitize(String name) {
        return name == null ? "" : name.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Names longer than maxLength keep their start and end around "...".
     */
    public static String truncate(String name, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        int head = (maxLength - 3) / 2;
        int tail = maxLength - 3 - head;
        return name.substring(0, head) + "..." + name.substring(name.length() - tail);
    }

    /**
     * True for names with a video extension: the small files the remote download keeps.
     */
    public static boolean isSupportedName(String name) {
        return FileTypeUtil.isVideo(name);
    }
}
