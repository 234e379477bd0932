/*
 * Builds Volley cache entries from a network response by copying its body, headers and ETag and
 * setting both expiry times relative to the current clock. One variant makes an entry that is
 * already stale. The other keeps the entry fresh for twelve hours and usable for twenty-four.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import android.text.format.DateUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Map;

public class CacheEntryFactory {

    /**
     * Soft and hard expiry both equal the current time, so Volley treats the entry as expired on
     * the next lookup and goes back to the network. The stored ETag still lets that fetch be a
     * conditional request.
     */
    public static Cache.Entry createImmediateExpiryEntry(NetworkResponse networkResponse) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = networkResponse.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("ETag");
        if (headerValue != null) {
            serverEtag = headerValue;
        }

        final long cacheHitButRefreshed = 0 * DateUtils.MINUTE_IN_MILLIS;
        final long cacheExpired = 0 * DateUtils.MINUTE_IN_MILLIS;
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = networkResponse.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }

    public static Cache.Entry createCacheEntry(NetworkResponse networkResponse) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = networkResponse.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("ETag");
        if (headerValue != null) {
            serverEtag = headerValue;
        }

        // Example: with now = T, softTtl is T + 43,200,000 ms and ttl is T + 86,400,000 ms.
        // Between those two times Volley serves the cached copy and refreshes it in the
        // background.
        final long cacheHitButRefreshed = 12 * DateUtils.HOUR_IN_MILLIS;
        final long cacheExpired = 24 * DateUtils.HOUR_IN_MILLIS;
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = networkResponse.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }

}
