/*
 * Keeps one process-wide LRU cache of bitmaps, weighed by their byte count, so the least recently
 * used bitmaps are evicted once the total passes an eighth of the maximum heap.
 */
package com.welnora.minecloud.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by key (plugin logos), up to an eighth of the heap.
 */
public class BitmapCache {

    private static BitmapCache instance;

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private BitmapCache() {
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // Null keys and bitmaps are skipped because LruCache.put throws on null.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
