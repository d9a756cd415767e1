package com.welnora.minecloud.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.welnora.minecloud.base.AppApplication;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App strings, and small helpers of the list screens: device attribute numbers, duration labels,
 * search-match highlighting and charset ordering of names.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(int resId) {
        return AppApplication.getInstance().getString(resId);
    }

    /**
     * An unreadable or null text gives defaultValue.
     */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseAttribute(String attribute, int defaultValue) {
        return parseInt(attribute, defaultValue);
    }

    public static int parseRadix(String attribute, int defaultValue) {
        return parseInt(attribute, defaultValue);
    }

    public static int getBitValue(String attribute, int defaultValue) {
        return parseInt(attribute, defaultValue);
    }

    public static int getAttributeFlag(String attribute, int defaultValue) {
        return parseInt(attribute, defaultValue);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The keyword as a case-insensitive pattern that matches it literally.
     */
    public static String escapeRegex(String keyword) {
        return "(?i)" + Pattern.quote(keyword == null ? "" : keyword);
    }

    public static String toRegex(String keyword) {
        return escapeRegex(keyword);
    }

    /**
     * Colours every match of pattern in text.
     */
    public static SpannableString highlight(String text, Pattern pattern, int color) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            if (m.end() > m.start()) {
                s.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    public static SpannableString highlightMatches(String text, Pattern pattern, int color) {
        return highlight(text, pattern, color);
    }

    /**
     * Compares the two texts by their bytes in charset, so that GBK orders Chinese names by
     * pronunciation.
     */
    public static int compareWithCharset(String s1, String s2, String charset) throws UnsupportedEncodingException {
        return new String(s1.getBytes(charset), "ISO-8859-1").compareTo(new String(s2.getBytes(charset), "ISO-8859-1"));
    }

    public static int compareByCharset(String s1, String s2, String charset) throws UnsupportedEncodingException {
        return compareWithCharset(s1, s2, charset);
    }

    public static boolean contains(String[] array, String value) {
        if (array != null) {
            for (String s : array) {
                if (s != null && s.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
