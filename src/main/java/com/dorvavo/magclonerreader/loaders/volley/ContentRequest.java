/*
 * Performs a GET and uses Gson to turn the JSON body into the caller's response class, then
 * delivers it to an optional listener. While parsing, the body is also read as a BaseJsonResponse.
 * When its success flag is set, the raw JSON is written to IssueStore under the request URL and
 * Volley gets a 12/24-hour cache entry. Otherwise, or when the caller asked for noCache, the entry
 * expires at once, so the next call hits the network again.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ContentRequest<T> extends Request<T> {
	private final Gson gson;
    private final Class<T> responseClass;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final Context context;
    private final String url;
    /**
     * Set by the constructor, and also forced to true inside parseNetworkResponse when the body
     * reports failure. It only decides which cache entry Volley stores.
     */
    private boolean noCache = false;

    public ContentRequest(String url, Class<T> responseClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener, Context context, boolean noCache) {
        super(Request.Method.GET, url, errorListener);
        gson = new Gson();
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
        this.context = context;
        this.noCache = noCache;
        this.url = url;
        // These values go to Volley's DefaultRetryPolicy: a 2500 ms timeout, five retries and a
        // backoff multiplier of 1.0. The second constructor takes the caller's own policy instead.
        setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.0F));
    }

    public ContentRequest(String url, Class<T> responseClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener, Context context, boolean noCache, RetryPolicy retryPolicy) {
        super(Request.Method.GET, url, errorListener);
        gson = new Gson();
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
        this.context = context;
        this.noCache = noCache;
        this.url = url;
        setRetryPolicy(retryPolicy);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map falls back to Volley's default headers rather than sending none.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;

        try {
            // The charset comes from the response's Content-Type header. An unsupported charset
            // name ends in a ParseError below.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            if (isSuccessfulResponse(json)) {
                //Only cache response if it was successful
                cacheResponse(json);
            } else {
                // Don't cache bad responses, we want to retry them
                noCache = true;
            }

            Cache.Entry cacheEntry;

            if (noCache) {
                // Trick Volley into expiring this request straight away
                cacheEntry = CacheEntryFactory.createImmediateExpiryEntry(response);
            } else {
                cacheEntry = CacheEntryFactory.createCacheEntry(response);
            }

            Logger.info("GsonRequest", json);
            // If the JSON does not fit the caller's class, Gson throws and the request fails with
            // a ParseError, although the IssueStore write above has already been done.
            result = Response.success(gson.fromJson(json, responseClass), cacheEntry);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    private void cacheResponse(String json) {
        IssueStore.cacheJson(context, url, json);
    }

    /**
     * Any parse exception, a null result such as from an empty body, or a false success field all
     * count as failure.
     */
    private boolean isSuccessfulResponse(String json) {
        boolean isSuccess = false;

        try {

            BaseJsonResponse baseJsonResponse = gson.fromJson(json, BaseJsonResponse.class);
            if (baseJsonResponse != null) {
                isSuccess = baseJsonResponse.success;
            }

        } catch (Exception ex) {
            isSuccess = false;
        }

        return isSuccess;
    }
}
