/*
 * Hosts in-app web pages. Static helpers either open a URL in a Custom Tab coloured with the
 * primary colour, or start this activity for a result with a subscription activation page. The
 * activity reads that page's address from the URL_EXTRA extra and loads it in its WebView. Link
 * taps stay inside the view, except mail links, which go to a send intent. Back walks the page
 * history before the activity closes.
 */
package com.dorvavo.magclonerreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.request.RequestBase;

public class ActivityWebView extends BaseActivity {

    private WebView webView;

    private static final String CUSTOM_TABS_SESSION_EXTRA = "android.support.customtabs.extra.SESSION";

    private static final String TOOLBAR_COLOR_EXTRA = "android.support.customtabs.extra.TOOLBAR_COLOR";

    private static final String URL_EXTRA = "keyurl";




    /**
     * Opens the web page in a Chrome Custom Tab.
     */
    public static void openUrl(@NonNull Activity activity, @NonNull String url) {
        // Same as openCustomTab with the page title hidden.
        openCustomTab(activity, url, false);
    }

    public static void openCustomTab(Activity activity, @NonNull String url, boolean showTitle) {
        // Use a CustomTabsIntent.Builder to configure CustomTabsIntent.
        // Once ready, call CustomTabsIntent.Builder.build() to create a CustomTabsIntent
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // set toolbar color and/or setting custom actions before invoking build()
        builder.setToolbarColor(activity.getResources().getColor(AppResources.ColorRes.colourPrimary));
        // When showTitle is true, the tab's toolbar shows the page title.
        builder.setShowTitle(showTitle);
        CustomTabsIntent customTabsIntent = builder.build();
        // and launch the desired Url with CustomTabsIntent.launchUrl()
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Returns false and starts nothing when the stored user guid is empty. Otherwise it starts
     * this activity from the fragment with code as the request code, so the result arrives in that
     * fragment's onActivityResult, and returns true.
     */
    public static boolean launchSubscriptionActivation(Context appContext, Fragment fragment, Magazine magazine, int code){


        boolean showActivation = true;

        String userGuid = AccountManager2.getAccountDetails(appContext).getUserGuid();

        if (userGuid.equals("")) {
            showActivation = false;
        } else {

            Intent intent = new Intent(appContext, ActivityWebView.class);
            StringBuilder url = new StringBuilder();
            url.append(
                    "https://www.digital-newsstand.example/apple/ActivateSubscription.aspx?userguid=");
            // The user guid and the magazine's title guid become the query parameters of the
            // activation address.
            url.append(AccountManager2.getAccountDetails(appContext).getUserGuid());
            url.append("&titleguid=" + magazine.getTitleGuid());
            // The assembled address is passed through RequestBase.serverUrl before it is stored
            // under URL_EXTRA, which onCreate reads.
            intent.putExtra(URL_EXTRA, RequestBase.serverUrl(appContext, url.toString()));
            fragment.startActivityForResult(intent, code);
        }
        return showActivation;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activityWebView);
        setUpToolbar();
        webView = (WebView) findViewById(AppResources.IdRes.webView);
        // force links to open inside web view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail links open an ACTION_SEND intent addressed to the link's recipient, or to
                // an empty address when the link has none.
                if (url.startsWith("mailto:")) {
                    MailTo blah_email = MailTo.parse(url);
                    String to = blah_email.getTo();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to == null ? "" : to});
                    startActivity(i);
                } else {
                    // Any other link loads in this same WebView rather than an outside browser.
                    view.loadUrl(url);
                }
                // Returning true tells the WebView that the load has been handled here.
                return true;
            }
        });


        // Expects the address under URL_EXTRA, as launchSubscriptionActivation puts it.
        String myURL = getIntent().getStringExtra(URL_EXTRA);

        webView.loadUrl(myURL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar's up arrow simply finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and leaves only once there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


}
