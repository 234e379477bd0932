package com.dorvavo.magclonerreader.loaders.volley;

import android.content.Context;

import com.a.b.a.h;
import com.a.b.a_2;
import com.a.b.d;
import com.a.b.i;
import com.a.b.k;
import com.a.b.l;
import com.a.b.n;
import com.a.b.p;
import com.google.a.f;
import com.google.a.v;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A GET request whose JSON body is parsed into responseClass. Responses are cached only when the
 * body reports success.
 */
public class ContentRequest<T> extends l<T> {
	private final f gson;
    private final Class<T> responseClass;
    private final Map<String, String> headers;
    private final n.b<T> listener;
    private final Context context;
    private final String url;
    private boolean noCache = false;

    public ContentRequest(String url, Class<T> responseClass, Map<String, String> headers, n.b<T> listener, n.a errorListener, Context context, boolean noCache) {
        super(0, url, errorListener);
        gson = new f();
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
        this.context = context;
        this.noCache = noCache;
        this.url = url;
        // Fixed values 2500, 5 and 1.0F; use the other constructor to pass a different
        // retryPolicy.
        a(new d(2500, 5, 1.0F));
    }

    public ContentRequest(String url, Class<T> responseClass, Map<String, String> headers, n.b<T> listener, n.a errorListener, Context context, boolean noCache, p retryPolicy) {
        super(0, url, errorListener);
        gson = new f();
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
        this.context = context;
        this.noCache = noCache;
        this.url = url;
        a(retryPolicy);
    }

    @Override
    public Map<String, String> j() throws a_2 {
        // Null headers fall back to the superclass headers rather than sending none.
        return headers != null ? headers : super.j();
    }

    @Override
    protected void b(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    protected n<T> a(i response) {
        n<T> result;

        try {
            String json = new String(
                    response.b,
                    h.a(response.c));

            // Successful bodies are also stored through IssueStore, keyed by the request url.
            if (isSuccessfulResponse(json)) {
                //Only cache response if it was successful
                cacheResponse(json);
            } else {
                // Don't cache bad responses, we want to retry them
                noCache = true;
            }

            com.a.b.b.a cacheEntry;

            if (noCache) {
                // Trick Volley into expiring this request straight away
                cacheEntry = CacheEntryFactory.createImmediateExpiryEntry(response);
            } else {
                cacheEntry = CacheEntryFactory.createCacheEntry(response);
            }

            Logger.info("GsonRequest", json);
            // Parsing into responseClass happens whether or not the body reported success; callers
            // receive failed bodies too.
            result = n.a(gson.a(json, responseClass), cacheEntry);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = n.a(new k(e));

        } catch (v e) {
            e.printStackTrace();
            result = n.a(new k(e));
        }

        return result;
    }

    private void cacheResponse(String json) {
        IssueStore.cacheJson(context, url, json);
    }

    /**
     * A body that cannot be parsed, or parses to null, counts as a failure.
     */
    private boolean isSuccessfulResponse(String json) {
        boolean isSuccess = false;

        try {

            BaseJsonResponse baseJsonResponse = gson.a(json, BaseJsonResponse.class);
            if (baseJsonResponse != null) {
                isSuccess = baseJsonResponse.success;
            }

        } catch (Exception ex) {
            isSuccess = false;
        }

        return isSuccess;
    }
}
