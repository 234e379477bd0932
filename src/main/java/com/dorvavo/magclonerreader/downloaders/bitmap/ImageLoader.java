/*
 * Loads remote images into ImageViews or callbacks through one shared ImageRequestHolder. The
 * holder is backed by a single Volley request queue and a two-level cache. Each request goes to
 * the holder with an ImageListener, and the listeners built here decide what the view shows: the
 * bitmap with a cross-fade or fade-in, a placeholder, or nothing. The inner MemoryDiskCache is the
 * ImageCache the holder is given: an in-memory LRU keyed by the holder's cache key, plus a disk
 * store keyed by the URL's hash code. One loader instance serves the process and is created on
 * first use.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.animation.ImageFadeAnimator;
import com.dorvavo.magclonerreader.downloaders.cache.DiskStoreCache;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.CancelableRequest;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.ImageCache;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.ImageListener;
import com.dorvavo.magclonerreader.util.Logger;

public class ImageLoader {
    public static final String TAG = "ImageLoaderStatic";
    /**
     * Disk store budget: 1024 * 1024 * 250 bytes, that is 250 MiB.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 250;
    private static final int PLACEHOLDER_RES_ID = AppResources.DrawableIds.placeholder;
    /**
     * Created lazily by getInstance and reused for every later call.
     */
    private static ImageLoader instance = null;
    /**
     * Length of the cross-fade started when a new bitmap replaces a drawable the view already
     * shows.
     */
    private static final int FADE_DURATION_MS = 400;
    private static final int MAX_RETRIES = 5;

    private RequestQueue requestQueue;
    private MemoryDiskCache memoryCache;
    private ImageRequestHolder imageRequester;

    /**
     * The instance is built from the application context, so the singleton holds no reference to
     * the caller's Activity; once it exists, later calls ignore their context argument.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
            Logger.verbose("test", "Creating new imageloader instance");
        }
        return instance;
    }

    protected ImageLoader(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; multiplying gives bytes, the unit the LRU's sizeOf
        // reports. With a memory class of 64 this is 67,108,864 bytes, and the memory cache gets
        // 16,777,216.
        int memoryClass = 1048576 * activityManager.getMemoryClass();
        int maxCache = memoryClass / 4; // use a quarter of app's memory class
        memoryCache = new MemoryDiskCache(maxCache, context);
        requestQueue = Volley.newRequestQueue(context);
        // The holder receives this same cache instance, so whatever it stores through the
        // ImageCache interface is what getCachedBitmap and removeFromCache work on.
        imageRequester = new ImageRequestHolder(requestQueue, memoryCache);
    }

    /**
     * Reads memory only and never starts a download; returns null on a miss or on any lookup
     * error. The key is built for width and height 0, the same sizes loadImageWithCallback passes.
     */
    public Bitmap getCachedBitmap(String url, String extraInfo) {
        Bitmap drawable = null;
        try {

            String cachekey = ImageRequestHolder.getCacheKey(url, 0, 0);
            drawable = memoryCache.getBitmap(cachekey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    /**
     * Receives the outcome of loadImageWithCallback: onBitmapLoaded when a bitmap arrives,
     * otherwise onEmpty for an error, a cancelled request or a missing bitmap.
     */
    public interface ImageDownloadCallback {
        public void onEmpty();

        public void onBitmapLoaded(Bitmap bitmap);
    }

    public synchronized ImageRequestHolder.CancelableRequest loadImage(String pageUrl, final ImageView imageView) {
        return loadImage(pageUrl, imageView, true);
    }

    public synchronized ImageRequestHolder.CancelableRequest loadImage(String pageUrl, final ImageView imageView, boolean createTransition) {
        return loadImage(pageUrl, imageView, createTransition, false);
    }

    /**
     * Takes the target size from the view's current dimensions. A view not yet laid out reports 0
     * by 0, and a null view also gives 0 by 0.
     */
    public synchronized ImageRequestHolder.CancelableRequest loadImage(String imageUrl, final ImageView imageView, boolean createTransition, boolean showPlaceholderUntilLoaded) {
        int imageWidth = 0;
        int imageHeight = 0;
        if (imageView != null) {
            imageWidth = imageView.getWidth();
            imageHeight = imageView.getHeight();
        }
        return loadImage(imageUrl, imageView, createTransition, imageWidth, imageHeight, showPlaceholderUntilLoaded, 0);
    }

    public synchronized ImageRequestHolder.CancelableRequest loadImage(String pageUrl, final ImageView imageView, boolean createTransition, int newWidth, int newHeight) {
        return loadImage(pageUrl, imageView, createTransition, newWidth, newHeight, false, 0);
    }

    /**
     * Every view-based overload ends here; retries is only logged. The listener touches the view
     * only for responses that were not cancelled, so a cancelled request leaves the view as it is.
     */
    public synchronized ImageRequestHolder.CancelableRequest loadImage(final String imageUrl,
                                                                       final ImageView imageView,
                                                                       final boolean createTransition,
                                                                       final int newWidth,
                                                                       final int newHeight,
                                                                       final boolean showPlaceholderUntilLoaded,
                                                                       final int retries) {
        Logger.verbose(TAG, "Loading image: " + imageUrl + ". Attempt: " + retries);
        return imageRequester.get(imageUrl, new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the view shows the placeholder image; no further attempt is made
                // here.
                Logger.error(TAG, "Error loading image: " + error.getLocalizedMessage());
                if (imageView != null) {
                    imageView.setImageResource(PLACEHOLDER_RES_ID);
                }
            }

            @Override
            public void onResponse(CancelableRequest response, boolean isImmediate) {
                if (!response.cancelled) {
                    if (response.getBitmap() != null) {
                        if (imageView == null) {
                            // With no view to display it, the bitmap is left alone: it may be the
                            // same object the memory cache hands to later requests.
                            Logger.verbose("test", "Received bitmap with no imageview");
                        } else {
                            // check if a transition is available
                            if (response.getBitmap().hasAlpha() || !createTransition) {
                                // Bitmaps with alpha skip the cross-fade because
                                // TransitionDrawable keeps drawing its first layer beneath the
                                // second, so the old image would stay visible through transparent
                                // pixels.
                                showBitmap(imageView, response.getBitmap(), isImmediate);
                            } else {
                                try {
                                    Drawable currentDrawable = imageView.getDrawable();
                                    // Views that are empty or show a nine-patch get the plain
                                    // fade-in instead of a transition.
                                    if (currentDrawable != null && !(currentDrawable instanceof NinePatchDrawable)) {
                                        // If an earlier transition is still installed, only its
                                        // target layer is reused, so layers do not nest deeper
                                        // with each new image. For example, a view showing a fade
                                        // from A to B that receives C fades from B to C.
                                        if (currentDrawable instanceof TransitionDrawable) {
                                            TransitionDrawable transitionDrawable = (TransitionDrawable) imageView.getDrawable();
                                            currentDrawable = transitionDrawable.getDrawable(1);
                                        }

                                        Drawable[] transitionLayers = new Drawable[2];
                                        transitionLayers[0] = currentDrawable;
                                        transitionLayers[1] = new BitmapDrawable(response.getBitmap());
                                        TransitionDrawable transitionDrawable = new TransitionDrawable(transitionLayers);
                                        imageView.setImageDrawable(transitionDrawable);
                                        transitionDrawable.startTransition(FADE_DURATION_MS);
                                    } else {
                                        showBitmap(imageView, response.getBitmap(), isImmediate);
                                    }
                                } catch (Exception ex) {
                                    // Any failure while building the transition falls back to
                                    // showing the bitmap directly.
                                    showBitmap(imageView, response.getBitmap(), isImmediate);
                                }
                            }
                        }
                    } else {
                        // A response without a bitmap shows the placeholder when
                        // showPlaceholderUntilLoaded is set and clears the view otherwise; with no
                        // view, nothing happens.
                        if (imageView != null) {
                            if (showPlaceholderUntilLoaded) {
                                imageView.setImageResource(PLACEHOLDER_RES_ID);
                            } else {
                                imageView.setImageBitmap(null);
                            }
                        }
                    }
                }
            }
        }, newWidth, newHeight);
    }

    /**
     * Requests at 0 by 0, the size getCachedBitmap uses for its key. Unlike the view listener, a
     * cancelled response still reaches the callback, as onEmpty.
     */
    public synchronized ImageRequestHolder.CancelableRequest loadImageWithCallback(final String pageUrl, final ImageDownloadCallback callback) {
        return imageRequester.get(pageUrl, new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Logger.verbose(TAG, error.getMessage());
                }
                callback.onEmpty();
            }

            @Override
            public void onResponse(CancelableRequest response, boolean isImmediate) {
                if (response.getBitmap() != null && !response.cancelled) {
                    callback.onBitmapLoaded(response.getBitmap());
                } else {
                    callback.onEmpty();
                }
            }
        }, 0, 0);
    }

    /**
     * The fade-in runs only for responses not flagged immediate. A failure while setting the
     * bitmap or animating falls back to the placeholder.
     */
    private void showBitmap(ImageView imageView, Bitmap bitmap, boolean isImmediate) {
        try {
            imageView.setImageBitmap(bitmap);
            if (!isImmediate) {
                ImageFadeAnimator.fadeIn(imageView);
            }
        } catch (Exception e) {
            if (imageView != null) {
                imageView.setImageResource(PLACEHOLDER_RES_ID);
            }
        }
    }

    /**
     * Passes the caller's listener straight to the holder, without any of the view handling above.
     */
    public CancelableRequest loadImageWithListener(String pageUrl, ImageListener imageListener) {
        return imageRequester.get(pageUrl, imageListener);
    }

    /**
     * Implements the holder's ImageCache with two stores under different keys: memory entries
     * under the key the holder passes, and disk entries under the URL's hashCode as a string. The
     * disk store therefore keeps one entry per URL, whatever size was requested.
     */
    private class MemoryDiskCache implements ImageCache {
        private LruCache<String, Bitmap> memoryLruCache;
        private DiskStoreCache diskCache;

        public MemoryDiskCache(int maxCache, Context context) {
            memoryLruCache = new LruCache<String, Bitmap>(maxCache) {
                // Entries are weighed in bytes to match the byte budget computed from the memory
                // class; a 1000 by 1000 ARGB_8888 bitmap uses 4,000,000 of it.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return getBitmapSize(key, value);
                }

                protected int getBitmapSize(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

            diskCache = new DiskStoreCache(context, "store_cache", DISK_CACHE_SIZE, 100);
        }

        @Override
        public Bitmap getBitmap(String url) {
            Bitmap result = null;
            try {
                result = memoryLruCache.get(url);
            } catch (OutOfMemoryError e) {
                // An out-of-memory error during lookup triggers a garbage-collection request and
                // leaves result null, which the caller sees as a cache miss.
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        public void putBitmap(String url, String key, Bitmap bitmap) {
            if (bitmap != null) {
                Logger.verbose(TAG, "Putting bitmap in cache: " + url);
                memoryLruCache.put(key, bitmap);
                // The disk copy is written only when the disk store has nothing for this URL yet.
                // The first bitmap stored for a URL therefore stays on disk, and later sizes of it
                // go to memory only.
                if (!shouldLoadResized(url))
                    diskCache.put(String.valueOf(url.hashCode()), bitmap);
            }
        }

        /**
         * True when the disk store already holds this URL. An IllegalArgumentException from the
         * lookup counts as absent.
         */
        @Override
        public boolean shouldLoadResized(String url) {
            boolean hasKey = false;
            try {
                hasKey = diskCache.containsKey(String.valueOf(url.hashCode()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return hasKey;
        }

        /**
         * Reads the URL's disk copy, passing the requested width and height on to DiskStoreCache.
         */
        @Override
        public Bitmap getResizedBitmap(String url, int imageWidth, int imageHeight) {
            return diskCache.getBitmap(String.valueOf(url.hashCode()), imageWidth, imageHeight);
        }

        /**
         * Removes only the disk entry for the URL; copies in the memory LRU stay until they are
         * evicted.
         */
        public void removeFromCache(String postImageURL) {
            diskCache.remove(String.valueOf(postImageURL.hashCode()));
        }
    }

    /**
     * Exceptions from the removal are printed and swallowed, including the NullPointerException a
     * null URL raises at hashCode.
     */
    public void removeFromCache(String postImageURL) {
        try {
            memoryCache.removeFromCache(postImageURL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
