package com.dorvavo.magclonerreader.reader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnail bitmaps shared by the readers, sized to an eighth of the app's memory. The readers
 * clear it when they pause.
 */
public class ReaderCache {

    private static ReaderCache instance;
    private LruCache<String, Bitmap> bitmaps;

    private ReaderCache() {
        bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized ReaderCache getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public void clear() {
        bitmaps.evictAll();
    }
}
