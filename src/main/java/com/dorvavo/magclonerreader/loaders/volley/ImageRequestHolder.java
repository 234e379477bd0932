/*
 * Hands out CancelableRequest containers for image URLs and fills them from one of three places:
 * an in-memory ImageCache, a background resize through that cache, or a Volley ImageRequest.
 * Network requests are keyed by URL plus size, so get calls for the same key share one in-flight
 * request. That request's result is cached, then delivered on the main looper in one pass together
 * with any other results that arrive within batchDelayMs. Resized bitmaps go through a second,
 * separate batch. Cancelling a container removes it from whichever stage holds it and cancels the
 * network request once no container waits on it.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper that handles loading and caching images from remote URLs.
 * <p/>
 * The simple way to use this class is to call {@link ImageRequestHolder#get(String, ImageListener)} and
 * to pass in the default image listener provided by
 * {@link ImageRequestHolder#getImageListener(ImageView, int, int)}. Responses are delivered
 * on the main thread.
 */
public class ImageRequestHolder {
    /**
     * get queries the cache by cache key, but putBitmap receives both the URL and the key.
     * shouldLoadResized decides per URL whether a resize is attempted instead of a download.
     */
    public static interface ImageCache {
        public Bitmap getBitmap(String url);

        public Bitmap getResizedBitmap(String url, int maxWidth, int maxHeight);

        public void putBitmap(String url, String cacheKey, Bitmap bitmap);

        public boolean shouldLoadResized(String url);
    }
    /**
     * Delay before a pending batch is delivered. A change affects only batches scheduled after it.
     */
    private int batchDelayMs = 100;
    /**
     * None of these maps are synchronized. They are read and written by get, cancel and the
     * runnables posted to the main looper.
     */
    private final HashMap<String, BatchedRequest> inFlightRequests = new HashMap<String, BatchedRequest>();
    /**
     * Finished requests, each holding a bitmap or an error, waiting by cache key for the next
     * response batch pass.
     */
    private final HashMap<String, BatchedRequest> batchedResponses = new HashMap<String, BatchedRequest>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each runnable is non-null exactly while its batch pass is posted and waiting. The pass sets
     * it back to null, so results arriving in the meantime join the pending pass instead of
     * posting another.
     */
    private Runnable responseBatchRunnable;
    private Runnable containerBatchRunnable;
    private final RequestQueue requestQueue;
    private final ImageCache imageCache;

    public ImageRequestHolder(RequestQueue queue, ImageCache imageCache) {
        requestQueue = queue;
        this.imageCache = imageCache;
    }

    public static interface ImageListener extends Response.ErrorListener {
        /**
         * Listens on a bitmap response, isImmediate is true when called during the request itself
         */
        public void onResponse(CancelableRequest response, boolean isImmediate);
    }

    /**
     * Image Listener set up
     */
    public static ImageListener getImageListener(final ImageView view, final int defaultImageResId, final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(CancelableRequest response, boolean isImmediate) {
                // get calls this once immediately in every branch, with a null bitmap on a cache
                // miss. The default image therefore shows until the batched call with isImmediate
                // false brings the real bitmap.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    public CancelableRequest get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0);
    }

    /**
     * request holder
     */
    public class CancelableRequest {

        //indicate cancelled status
        public boolean cancelled = false;

        private Bitmap bitmap;
        /**
         * Null for containers served straight from the memory cache, which have no request to
         * cancel.
         */
        private final String cacheKey;
        private final String requestUrl;
        public final ImageListener listener;

        public CancelableRequest(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /**
         * Cancels the request if neccessary
         */
        public void cancel() {
            cancelled = true;

            // Containers built for a cache hit have a null listener, so for them cancel only sets
            // the flag.
            if (listener != null) {
                BatchedRequest request = inFlightRequests.get(cacheKey);
                if (request != null) {
                    // removeContainer returns true only when this was the last waiting container,
                    // and it has then cancelled the Volley request. The entry is dropped so a
                    // later get starts a fresh request.
                    boolean canceled = request.removeContainer(this);
                    if (canceled) {
                        inFlightRequests.remove(cacheKey);
                    }
                } else {
                    BatchedRequest batchedRequest = batchedResponses.get(cacheKey);
                    if (batchedRequest != null) {
                        batchedRequest.removeContainer(this);
                        if (batchedRequest.containers.size() == 0) {
                            batchedResponses.remove(cacheKey);
                        }
                    }
                }

                Logger.verbose("TRYINGTOCANCEL", cacheKey);
                // Resized results waiting in the container batch are keyed by cache key plus a
                // counter, so the entry is looked up by value. Removing by value takes out one
                // mapping that holds this container.
                if (batchedContainers.values().remove(this)) {
                    Logger.verbose("REMOVED REQUEST", cacheKey);
                }
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getUrl() {
            return requestUrl;
        }
    }

    public CancelableRequest get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        // The memory cache is checked with the size-specific key, while shouldLoadResized and the
        // network request use the plain URL.
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);

        Bitmap cachedBitmap = imageCache.getBitmap(cacheKey);
        CancelableRequest imageContainer;

        //First check if there is an in memory bitmap available
        if (cachedBitmap != null) {

            // This container has no cache key and no listener: the bitmap is delivered right here,
            // and there is nothing to deliver or cancel later.
            imageContainer = new CancelableRequest(cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(imageContainer, true);

        } else if (imageCache.shouldLoadResized(requestUrl)) {

            imageContainer = new CancelableRequest(null, requestUrl, cacheKey, imageListener);
            imageListener.onResponse(imageContainer, true);

            // The resize runs on an AsyncTask, and its result arrives later through the container
            // batch. If the cache returns no resized bitmap, the listener gets no further call.
            new ResizeTask(imageContainer, requestUrl, cacheKey, maxWidth, maxHeight).execute();

        } else {

            // Calls container.onResponse immediately
            imageContainer = new CancelableRequest(null, requestUrl, cacheKey, imageListener);
            imageListener.onResponse(imageContainer, true);
            BatchedRequest request = inFlightRequests.get(cacheKey);

            if (request != null) {
                // Another caller has already started a request for this key, so the container
                // joins it and is filled when it completes.
                request.addContainer(imageContainer);

            } else {
                Request<?> newRequest = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onImageResponse(requestUrl, cacheKey, response);
                    }
                }, maxWidth, maxHeight, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onImageError(cacheKey, error);
                    }
                });
                requestQueue.add(newRequest);
                // The first container is stored with the request so later get calls for the key
                // can attach to it and cancel can detach from it.
                inFlightRequests.put(cacheKey, new BatchedRequest(newRequest, imageContainer));
            }
        }

        return imageContainer;
    }

    public void setBatchDelayMs(int milliseconds) {
        batchDelayMs = milliseconds;
    }

    /**
     * Creates the cache key for a request url and size
     */
    public static String getCacheKey(String requestUrl, int maxWidth, int maxHeight) {
        // Example: URL u with 200 and 0 gives the key u#W200#H0, so the same URL at another size
        // is cached and requested separately.
        return requestUrl + "#W" + maxWidth + "#H" + maxHeight;
    }

    /**
     * Caches the downloaded image and batches its delivery
     */
    private void onImageResponse(String requestUrl, String cacheKey, Bitmap response) {
        // The bitmap is cached first, so even when every container was cancelled and no entry
        // remains, later get calls for this key are served from memory.
        imageCache.putBitmap(requestUrl, cacheKey, response);

        BatchedRequest request = inFlightRequests.remove(cacheKey);

        if (request != null) {
            request.bitmap = response;
            // A null error marks this entry as a success in the batch pass.
            batchResponses(cacheKey, request, null);
        }
    }


    /**
     * Errors are not cached. The in-flight entry is removed, so the next get for this key issues a
     * new request.
     */
    private void onImageError(String cacheKey, final VolleyError error) {
        BatchedRequest request = inFlightRequests.remove(cacheKey);

        if (request != null) {
            batchResponses(cacheKey, request, error);
        }
    }

    /**
     * Queues a response and delivers all queued responses after the batch delay
     */
    private void batchResponses(String cacheKey, final BatchedRequest request, final VolleyError error) {
        batchedResponses.put(cacheKey, request);
        request.error = error;

        //Only schedule a delivery if none is pending yet
        if (responseBatchRunnable == null) {

            responseBatchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each container still attached gets the shared bitmap copied in before its
                    // listener runs. Containers removed by cancel are no longer in the list and
                    // get nothing.
                    for (BatchedRequest batchedRequest : batchedResponses.values()) {
                        for (CancelableRequest container : batchedRequest.containers) {
                            // check listener if still has it
                            if (container.listener != null) {
                                if (batchedRequest.error == null) {
                                    container.bitmap = batchedRequest.bitmap;
                                    container.listener.onResponse(container, false);
                                } else {
                                    container.listener.onErrorResponse(batchedRequest.error);
                                }
                            }
                        }
                    }
                    batchedResponses.clear();
                    responseBatchRunnable = null;
                }
            };
            mainHandler.postDelayed(responseBatchRunnable, batchDelayMs);
        }
    }

    /**
     * Groups one Volley request with every container waiting on it. After completion it holds the
     * request's bitmap or error until the batch pass delivers it.
     */
    private class BatchedRequest {
        private final Request<?> request;
        private Bitmap bitmap;
        private VolleyError error;
        private final LinkedList<CancelableRequest> containers = new LinkedList<CancelableRequest>();

        public BatchedRequest(Request<?> request, CancelableRequest container) {
            this.request = request;
            this.containers.add(container);
        }

        public void addContainer(CancelableRequest container) {
            containers.add(container);
        }

        /**
         * When the last container leaves, the underlying Volley request is cancelled so no result
         * is delivered for it. The return value tells the caller to forget the request.
         */
        public boolean removeContainer(CancelableRequest container) {
            boolean allRequestsCanceled = false;

            containers.remove(container);
            if (containers.size() == 0) {
                request.cancel();
                allRequestsCanceled = true;
            }

            return allRequestsCanceled;
        }
    }

    // Holds all batched containers waiting to deliver there responses
    private HashMap<String, CancelableRequest> batchedContainers = new HashMap<String, CancelableRequest>();
    /**
     * The counter only grows and keeps each map key unique, so two resized results for the same
     * cache key in one batch do not overwrite each other.
     */
    private int batchedContainerCount = 0;

    /**
     * Async task that handles image resizing in the background
     */
    private class ResizeTask extends AsyncTask<String, Void, Bitmap> {
        private CancelableRequest imageContainer;
        private String requestUrl;
        private String cacheKey;
        private int maxWidth;
        private int maxHeight;

        public ResizeTask(CancelableRequest imageContainer, String requestUrl, String cacheKey, int maxWidth, int maxHeight) {
            this.imageContainer = imageContainer;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the main thread. A resized bitmap is stored under the size-specific key, so
            // the next get for this size is a memory hit.
            Bitmap response = imageCache.getResizedBitmap(requestUrl, maxWidth, maxHeight);

            if (response != null) {
                imageCache.putBitmap(requestUrl, cacheKey, response);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so the container batch map and its runnable
            // are used from the same thread as the response batch.
            deliverBitmap(result);
        }

        protected void deliverBitmap(Bitmap bitmap) {
            if (bitmap == null || imageContainer.cancelled) {
                // If the request was cancelled before it finished, don't deliver the bitmap along
                return;
            }

            imageContainer.setBitmap(bitmap);
            // Stored under a key unique to this container so cancel can take it out before the pass runs.
            batchedContainers.put(cacheKey + "#" + (batchedContainerCount++), imageContainer);

            // Deliver all batched containers after the batch delay
            if (containerBatchRunnable == null) {
                containerBatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (CancelableRequest container : batchedContainers.values()) {
                            // Check if request has been cancelled
                            if (container.listener != null && !container.cancelled) {
                                // A container cancelled after it was queued is skipped even if its
                                // map entry is still present.
                                container.listener.onResponse(container, false);
                            }
                        }
                        batchedContainers.clear();
                        containerBatchRunnable = null;
                    }
                };
                mainHandler.postDelayed(containerBatchRunnable, batchDelayMs);
            }
        }
    }
}
