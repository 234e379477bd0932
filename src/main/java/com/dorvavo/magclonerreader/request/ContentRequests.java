/*
 * Sends content calls to the server. Each method builds a URL, either with RequestUrlBuilder or by
 * joining strings onto a search or base URL. It then passes it to the shared Volley queue as a
 * ContentRequest, to executeRequest in RequestBase, or to a JsonFetchTask that reads cached JSON
 * and only goes to the network when nothing usable is cached. Results reach callers only through
 * the listeners passed in, except in loadIssueHyperlinks, which reads the cache synchronously and
 * returns the result. A single instance is kept, built from the application context.
 */
package com.dorvavo.magclonerreader.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.BaseIssueTitle;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueContents;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetTextMode;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssueResults;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitleResults;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.loaders.volley.ContentRequest;
import com.dorvavo.magclonerreader.loaders.volley.IssueUrls;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class ContentRequests extends RequestBase {

    private static final String getIssuesPath = "/getissues/getissues";
    private static final String getIssueContentsPath = "/getissuecontents/getissuecontents";

    private static final String issueSearchUrl = "http://find.content-host.example/textsearch_issue.ashx?chars=";
    private static final String titleSearchUrl = "http://find.content-host.example/textsearch_title.ashx?chars=";

    private static final String textModePath = "/textmode/index/";

    private static ContentRequests instance;

    private static final String checkAppVersionPath = "/CheckAppVersion/CheckAppVersion";
    private static final String homeLayoutPath = "/Home/GetLayout";
    private static final String issueFirstReadPath = "/IssueFirstRead/IssueFirstRead";

    /** Get the instance of this singleton
     * @param context The application context
     * @return A new instance or the existing one if it's already been created */
    public static ContentRequests getInstance (Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static field does not
            // hold an activity in memory.
            instance = new ContentRequests(context.getApplicationContext());
        }
        return instance;
    }

    protected ContentRequests(Context context) {
        super(context);

    }

    public void fetchIssues(Context context, Magazine magazine, Response.Listener<GetIssues> listener, Response.ErrorListener errorListener, boolean forceRefresh){

        AccountManager2.AccountDetails accountDetails = AccountManager2.getAccountDetails(context);

        // Both are needed, since the user id and title guid go into the query. With no error
        // listener the call ends silently.
        if (accountDetails != null && magazine != null) {

            String url = new RequestUrlBuilder(context, getIssuesPath)
                    .withTitleGuid(magazine.getTitleGuid())
                    .withStoreId(resolveStoreId(context, getStoreId(context)))
                    .withUserGuid(accountDetails.getUserId())
                    .build();

            // The final true is noCache. executeRequest serves the cached copy when offline, or
            // when forceRefresh is off and this URL was fetched less than a day ago.
            executeRequest(context, url, forceRefresh, GetIssues.class, listener, errorListener, true);

        } else if (errorListener != null) {
            errorListener.onErrorResponse(new VolleyError("User details or magazine is null"));
        }
    }


    public void fetchIssueContents(Context context, Issue issue, Response.Listener<GetIssueContents> responseListener, Response.ErrorListener errorListener, boolean forceRefresh) {

        String url = new RequestUrlBuilder(context, getIssueContentsPath)
                .withIssueId(issue.getId())
                .build();

        // Unlike fetchIssues, this needs no account and does no null check, and its request may be
        // cached because noCache is false.
        executeRequest(context, url, forceRefresh, GetIssueContents.class, responseListener, errorListener, false);
    }

    public void fetchIssueHyperlinks(Context context, Issue issue, Response.Listener<GetIssueHyperlinks> responseListener, Response.ErrorListener errorListener, boolean customBuild, boolean forceRefresh) {


        AccountManager2.AccountDetails session = AccountManager2.getAccountDetails(context);
        String url = IssueUrls.buildHyperlinksUrl(context, issue, customBuild, session);

        // Tablets and developer mode always go to the network, while phones do so only when
        // forceRefresh is set. Offline devices fall back to the cache, and JsonFetchTask queues a
        // network request itself if the cached JSON is missing or fails to parse.
        boolean fetchFresh = true;
        if (!AppHelper.isTablet(context) && !AppPreferences.isDeveloperMode(context)) {
            fetchFresh = forceRefresh;
        }

        if (fetchFresh && DeviceUtils.isNetworkAvailable(context)){
            // Uses RequestBase's longer retry policy: a 60 second timeout and up to 4 retries.
            requestQueue.add(new ContentRequest(url, GetIssueHyperlinks.class, null, responseListener, errorListener, context, false, longRetryPolicy));
        } else {
            new JsonFetchTask<>(context, url, responseListener, GetIssueHyperlinks.class, errorListener).execute();
        }
    }

    // Runs on the calling thread and reads only the cache. It returns null when nothing is cached
    // for the URL, or when reading or parsing throws.
    public GetIssueHyperlinks loadIssueHyperlinks(Context context, Issue issue, boolean customBuild) {
        GetIssueHyperlinks issueHyperlinks = null;
        AccountManager2.AccountDetails session = AccountManager2.getAccountDetails(context);
        try {
            // Built from the same arguments as in fetchIssueHyperlinks, so the lookup uses the
            // exact URL that method requests.
            String url = IssueUrls.buildHyperlinksUrl(context, issue, customBuild, session);
            String json = IssueStore.getCachedJson(context, url);
            Gson gson = new Gson();
            issueHyperlinks = gson.fromJson(json, GetIssueHyperlinks.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issueHyperlinks;
    }


    public void removeCachedHyperlinks(Context context, Issue issue, boolean customBuild) {

        AccountManager2.AccountDetails session = AccountManager2.getAccountDetails(context);
        // Must be built exactly as in fetchIssueHyperlinks and loadIssueHyperlinks, or the entry
        // removed is not the one they read.
        String url = IssueUrls.buildHyperlinksUrl(context, issue, customBuild, session);

        IssueStore.removeCachedJson(context, url);

    }

    public void searchIssues(Context context, String searchString, int issueId, Response.Listener<SearchIssueResults> listener, Response.ErrorListener errorListener) {
        if (context == null){
            // The error listener receives a null error here, so handlers must not dereference it.
            errorListener.onErrorResponse(null);
        } else {
            // The search URL already holds "?chars=", so the shared params, which begin with
            // "&platform=", join on directly. Only the search text is encoded, and serverUrl swaps
            // in the stub server's host when that preference is set.
            String url = serverUrl(context, issueSearchUrl) + Uri.encode(searchString) + "&issue=" + issueId + buildCommonParams(context);
            requestQueue.add(new ContentRequest(url, SearchIssueResults.class, null, listener, errorListener, context, false));
        }
    }

    public void searchTitles (Context context, String searchString, String titleGuid, Response.Listener<SearchTitleResults> listener, Response.ErrorListener errorListener) {
        if (context == null){
            errorListener.onErrorResponse(null);
        } else {
            String url = serverUrl(context, titleSearchUrl) + Uri.encode(searchString) + "&title=" + titleGuid + buildCommonParams(context);
            requestQueue.add(new ContentRequest(url, SearchTitleResults.class, null, listener, errorListener, context, false));
        }
    }

    @SuppressWarnings("unused")
    public void fetchTextMode (Context context, int issueId, Response.Listener<GetTextMode> textModeListener, Response.ErrorListener errorListener) {

        // A plain join onto baseUrl with no query string, so no platform, locale or version params
        // are sent.
        String url = baseUrl + textModePath + issueId;
        requestQueue.add(new ContentRequest(url, GetTextMode.class, null, textModeListener, errorListener, context, false));

    }

    @SuppressWarnings("unused")
    public void checkAppVersion(Context context, String titleGuid, Response.Listener<GetAppVersion> listener, Response.ErrorListener errorListener) {
        if (context == null){
            errorListener.onErrorResponse(null);
        } else {
            String url = new RequestUrlBuilder(context, checkAppVersionPath).withTitleGuid(titleGuid).build();
            requestQueue.add(new ContentRequest(url, GetAppVersion.class, null, listener, errorListener, context, false));
        }
    }


    public void fetchHomeLayout(Context context, BaseIssueTitle baseTitle, Response.Listener<GetHomeLayout> responseListener, Response.ErrorListener errorListener) {

        AccountManager2.AccountDetails accountDetails = AccountManager2.getAccountDetails(context);

        // Unlike in fetchIssues, the error listener is not checked for null here, and it receives
        // a null error.
        if (accountDetails == null || baseTitle == null) {
            errorListener.onErrorResponse(null);
        } else {

            String userGuid = accountDetails.getUserId();

            String url = new RequestUrlBuilder(context, homeLayoutPath)
                    .withTitleGuid(baseTitle.getTitleGuid())
                    .withUserGuid(userGuid)
                    .withStoreIdFromContext(context)
                    .build();

            // Always cache first: the network is used only when cached JSON is missing or fails to
            // parse, and that fallback request has noCache set to true.
            new JsonFetchTask<>(context, url, responseListener, GetHomeLayout.class, errorListener).execute();
        }
    }

    @SuppressWarnings("unused")
    public void fetchIssueFirstRead(Context context, Issue issue, Response.Listener<BaseJsonResponse> responseListener, Response.ErrorListener errorListener) {
        if (context == null){
            errorListener.onErrorResponse(null);
        } else {
            // The saved account is dereferenced directly, so unlike fetchIssues this call needs an
            // account to exist.
            String url = new RequestUrlBuilder(context, issueFirstReadPath)
                    .withUserGuid(AccountManager2.getAccountDetails(context).getUserId())
                    .withIssueId(issue.getId())
                    .build();
            requestQueue.add(new ContentRequest(url, BaseJsonResponse.class, null, responseListener, errorListener, context, true));
        }
    }

}
