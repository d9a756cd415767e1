package com.welnora.minecloud.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Paths as the box and the cloud storage take them (percent-encoded, slashes kept), and the query
 * parameters of a link or scanned code.
 */
public class PathUtils {

    private PathUtils() {
    }

    /**
     * Percent-encodes every character of text that is not unreserved, slashes included.
     */
    public static String urlEncode(String text) {
        return Uri.encode(text);
    }

    /**
     * Percent-encodes a path, keeping its slashes.
     */
    public static String encodePath(String path) {
        return path == null ? null : Uri.encode(path, "/");
    }

    public static List<String> encodePaths(List<String> paths) {
        List<String> result = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                result.add(encodePath(path));
            }
        }
        return result;
    }

    public static String decodePath(String path) {
        return path == null ? null : Uri.decode(path);
    }

    public static String toDevicePath(String displayPath) {
        return encodePath(displayPath);
    }

    public static List<String> toDevicePaths(List<String> displayPaths) {
        return encodePaths(displayPaths);
    }

    public static String toDisplayPath(String devicePath) {
        return decodePath(devicePath);
    }

    /**
     * The decoded query parameters of url ("a?x=1&y=%2F" gives x=1, y=/). A parameter without
     * "=" maps to "". A url without a query gives an empty map.
     */
    public static HashMap<String, String> getUrlParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        if (url == null) {
            return params;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(Uri.decode(pair), "");
            } else {
                params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    public static HashMap<String, String> parseUrlParams(String url) {
        return getUrlParams(url);
    }

    public static HashMap<String, String> parseParams(String url) {
        return getUrlParams(url);
    }
}
