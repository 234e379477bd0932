package com.dorvavo.magclonerreader.downloaders.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as files in a folder of the external cache dir, one file per key. When the
 * folder grows past maxSize bytes the least recently written files are deleted.
 */
public class DiskStoreCache {
    private static final String TAG = "DiskStoreCache";
    private final File cacheDir;
    private final long maxSize;
    private final int quality;

    public DiskStoreCache(Context context, String uniqueName, int maxSize, int quality) {
        this.cacheDir = new File(context.getExternalCacheDir(), uniqueName);
        this.maxSize = maxSize;
        this.quality = quality;
        cacheDir.mkdirs();
    }

    public boolean containsKey(String key) {
        return new File(cacheDir, key).exists();
    }

    /**
     * Decodes the stored bitmap, subsampled by powers of two while it stays at least width x
     * height; 0 x 0 decodes it at full size. Returns null when the key is missing.
     */
    public Bitmap getBitmap(String key, int width, int height) {
        String path = new File(cacheDir, key).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(new File(cacheDir, key));
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
        } catch (Exception ex) {
            Logger.error(TAG, "Unable to cache " + key + ": " + ex.getMessage());
        }
        trimToSize();
    }

    public void remove(String key) {
        new File(cacheDir, key).delete();
    }

    private void trimToSize() {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        long size = 0;
        for (File file : files) size += file.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
