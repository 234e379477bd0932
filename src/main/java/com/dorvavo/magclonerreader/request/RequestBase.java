package com.dorvavo.magclonerreader.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.loaders.volley.ContentRequest;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.Locale;

public abstract class RequestBase {

    private static final String TAG = "RequestBase";
    private static final String productionUrl = "https://v6.api-primary.example";
    private static final String secondaryUrl = "https://v6.api-secondary.example";
    private static final String testingUrl = "http://staging-api.example";
    public static final int OPTION_14 = 14;
    public static final int OPTION_12 = 12;
    public static final int OPTION_11 = 11;

    protected static RequestQueue requestQueue;
    /**
     * Arguments are timeout ms, retries and backoff multiplier. The long policy waits 60 s and
     * retries 4 times. The short one waits 30 s and retries 10 times.
     */
    protected DefaultRetryPolicy longRetryPolicy = new DefaultRetryPolicy(60000, 4, 1f);
    protected DefaultRetryPolicy shortRetryPolicy = new DefaultRetryPolicy(30000, 10, 1f);

     /** The base url used in the requests */
    protected String baseUrl;

    protected RequestBase(Context context) {

        // The queue is built once, from the application context, and shared by all instances.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        if (FeatureFlags.isOptionFour()) {
            baseUrl = testingUrl;
        } else {
            if (DeviceUtils.isTablet(context)) {
                baseUrl = secondaryUrl;
            } else {
                baseUrl = productionUrl;
            }
        }
        baseUrl = serverUrl(context, baseUrl);

    }

    /** When the default preference "stub_server" holds a server (e.g. "http://127.0.0.1:8080"), it replaces the host of url. */
    public static String serverUrl(Context context, String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("stub_server", "");
        return server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public String getPlatform(Context context) {

        // Must keep the same branches as RequestUrlBuilder.platformName, since both feed the
        // "platform" param.
        if (context == null) {
            return "";
        } else if (AppHelper.isRemoteEnabled(context)) {
            return "AndroidMultiTitle";
        } else {
            if (AppHelper.isPocketmagsApp(context)) {
                if (DeviceUtils.isTablet(context)) {
                    return "androidkindlefirepocketmags";
                } else {
                    return "pocketmagsandroid";
                }
            } else {
                if (DeviceUtils.isTablet(context)) {
                    return "amazon";
                } else {
                    return "android";
                }
            }
        }
    }

    public int getStoreId(Context context) {
        if (context != null && AppHelper.isSpecialBuild(context)) {
            return 3;
        } else {
            return 1;
        }

    }

    /**
     * Will simply return the store Id given, unless the context uses a set store Id,
     * in which case this will always return it and ignore the one passed in.
     *
     * @param context - the context to get the store id string from.
     * @param storeId - a fall back store id if there is no remote.
     * @return the store id to use
     */
    public int resolveStoreId(Context context, int storeId) {
        if(AppHelper.isRemoteEnabled(context)){
            // Throws NumberFormatException if the resource is not an integer string.
            return Integer.valueOf(context.getString(R.string.remote_store_id));
        }
        return storeId;
    }

    /** Country code and language code params */
    protected String getLocaleParams() {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        return "&countrycode=" + country + "&languagecode=" + language;
    }

    /** Return the amazon id (guid)*/
    protected String getAmazonId(Context context) {
        return AccountManager2.getAccountDetails(context).getUserGuid();
    }

    /** Return the login token (android id)*/
    protected String getLoginToken(Context context) {
        return AccountManager2.getAccountDetails(context).getAndroidId();
    }

    /** Build the query string starting at platform= */
    protected String buildCommonParams(Context context){
        // Starts with "&", so this may only be appended to a URL that already holds a "?".
        return "&platform=" + getPlatform(context) +
                getLocaleParams() +
                getAppSku(context) +
                getAppVersionParam();
    }

    private String getAppSku(Context context){
        return "&appsku=" + context.getPackageName();
    }

    private String getAppVersionParam(){
        return "&appversion=4.13.3";
    }

    /** Request without a custom retry policy */
    public void executeRequest(Context context, String url, boolean forceRefresh, Class issueJsonResponse, Response.Listener listener, Response.ErrorListener errorListener, boolean noCache) {
        executeRequest(context, url, forceRefresh, issueJsonResponse, listener, errorListener, noCache, null);
    }

    /** @param forceRefresh If true, drop the cached response and fetch fresh data when the network is available */
    @SuppressWarnings("unchecked")
    public void executeRequest(Context context, String url, boolean forceRefresh, Class issueJsonResponse, Response.Listener listener, Response.ErrorListener errorListener, boolean noCache, RetryPolicy retryPolicy) {

        Logger.verbose(TAG, url);

        // && binds tighter than ||, so this reads as offline or (not forced and not expired).
        // Going offline always reads from the cache, even when a refresh is forced. isCacheExpired
        // is skipped when offline or when forceRefresh is true, because || and && short-circuit.
        if (!DeviceUtils.isNetworkAvailable(context) || !forceRefresh && !isCacheExpired(context, url)) {
            new JsonFetchTask<Object>(context, url, listener, issueJsonResponse, errorListener).execute();
        } else {
            if (forceRefresh) {
                // Drops this URL's entry from the Volley cache so the request goes back to the
                // network.
                requestQueue.getCache().remove(url);
            }
            if (retryPolicy != null) {
                requestQueue.add(new ContentRequest(url, issueJsonResponse, null, listener, errorListener, context, noCache, retryPolicy));
            } else {
                requestQueue.add(new ContentRequest(url, issueJsonResponse, null, listener, errorListener, context, noCache));
            }

        }
    }

    /** Get the last time this request was fetched and see if it's expired */
    protected boolean isCacheExpired(Context context, String url) {
        // Calling this has a side effect: on expiry it stamps now as the fetch time. A second call
        // within the day therefore returns false, even if the fetch then fails.
        boolean expired = false;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastFetchTime = sharedPrefs.getLong("REQUEST_" + url, 0);
        long now = System.currentTimeMillis();

        // Expires after one day
        if (lastFetchTime + 86400000L < now) {
            expired = true;
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putLong("REQUEST_" + url, now);
            edit.apply();
        }

        return expired;
    }



    /** Fetches cached json asynchronously, falling back to a network request */
    public class JsonFetchTask<T> extends AsyncTask<Void,Void,T> {

        private Context context;
        private String url;
        private Response.Listener<T> listener;
        private Class<T> responseClass;

        private Response.ErrorListener errorListener;


        public JsonFetchTask(Context context, String url, Response.Listener<T> listener, Class<T> responseClass, Response.ErrorListener errorListener) {
            this.context = context;
            this.url = url;
            this.listener = listener;
            this.responseClass = responseClass;
            this.errorListener = errorListener;
        }

        @Override
        protected T doInBackground(Void... params) {
            return fetchJson(params);
        }

        protected T fetchJson(Void... params) {

            T json = null;

            try {
                String jsonString = IssueStore.getCachedJson(context, url);
                Gson gson = new Gson();
                // A missing cache entry, or JSON that fails to parse, gives null here. That null
                // triggers the network fallback in onPostExecute.
                json = gson.fromJson(jsonString, responseClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return json;
        }


        @Override
        protected void onPostExecute(T t) {
            if (t == null){
                // The fallback passes noCache as true and uses no custom retry policy. A null
                // listener here receives nothing, whereas the network request still runs.
                requestQueue.add(new ContentRequest(url, responseClass, null, listener, errorListener, context, true));
            } else {
                if (listener != null) {
                    listener.onResponse(t);
                }
            }
        }
    }


}
