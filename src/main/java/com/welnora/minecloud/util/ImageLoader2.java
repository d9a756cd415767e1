package com.welnora.minecloud.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnora.minecloud.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Image display through Universal Image Loader, and the cache keys of box URLs: a box URL
 * changes with the route (LAN address or relay port) and with its signature, so the key keeps
 * only the path and the unsigned parameters.
 */
public class ImageLoader2 {

    /**
     * Parameters that change on every request and so stay out of the keys.
     */
    private static final String[] VOLATILE_PARAMS = {"sign", "req_time", "req_type"};

    public static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.pic_default)
            .showImageForEmptyUri(R.drawable.pic_default)
            .showImageOnFail(R.drawable.pic_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private ImageLoader2() {
    }

    public static void displayImage(String uri, ImageView view) {
        displayImage(uri, view, displayOptions);
    }

    public static void displayImage(String uri, ImageView view, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, view, options);
    }

    public static void display(String uri, ImageView view) {
        displayImage(uri, view);
    }

    public static void load(String uri, ImageView view) {
        displayImage(uri, view);
    }

    /**
     * Stops a pending load into view and empties it.
     */
    public static void clear(ImageView view) {
        ImageLoader.getInstance().cancelDisplayTask(view);
        view.setImageDrawable(null);
    }

    /**
     * The path and the sorted stable parameters of url: "http://10.0.0.2:8080/fdrawer?path=a&sign=x"
     * and "http://127.0.0.1:5000/fdrawer?sign=y&path=a" give the same key.
     */
    public static String getCacheKey(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        Map<String, String> params = new TreeMap<>(PathUtils.getUrlParams(url));
        for (String name : VOLATILE_PARAMS) {
            params.remove(name);
        }
        StringBuilder sb = new StringBuilder(path);
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static String getKey(String url) {
        return getCacheKey(url);
    }
}
