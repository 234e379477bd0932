/*
 * Sends Google Analytics hits through one lazily created Tracker that every caller shares via
 * getInstance. The constructor picks a tracking id with AppHelper.isStoreApp, registers a
 * default-shared-preferences listener for the prefsenableanalytics key, and sets a 30-second local
 * dispatch period. Every getInstance call then refreshes the &uid user id before handing back the
 * shared instance. Event, screen and timing methods build hits with HitBuilders and send nothing
 * while tracker is null. Purchase methods pull a transaction id and SKU from a Purchase or
 * Receipt, swallow every exception, and go no further than a verbose log line and, for issues and
 * credits, parsing the price.
 */
package com.dorvavo.magclonerbase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.Receipt;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvavo.magclonerbase.billing.Purchase;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.Currency;
import java.util.Locale;

public class AnalyticsTracker {

    /**
     * Created on the first getInstance call and never replaced, so the context of that first call
     * is the one the tracker and the preference listener keep for the life of the process.
     */
    private static AnalyticsTracker instance;
    private final String productionTrackingId = "UA-00000000-1";
    private final String debugTrackingId = "UA-00000000-2";
    private Tracker tracker;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this strong reference the listener could be garbage collected and stop reacting to the
     * analytics setting.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private AnalyticsTracker( final Context context ){
        //Create tracker for this app
        tracker = createTracker(context);
        tracker.e(true);
        tracker.a(true);

        registerPreferenceListener(context);

        // Queued hits are dispatched to the service in batches every 30 seconds.
        GoogleAnalytics.getInstance ( context ).setLocalDispatchPeriod( 30 );
    }

    /**
     * Every call, not just the first, reads the current account's user id, so a sign-in between
     * calls shows up on later hits without rebuilding the tracker.
     */
    public static AnalyticsTracker getInstance( Context context ){
        //Create instance if null
        if ( instance == null ) {
            instance = new AnalyticsTracker( context );
        }

        //User id may have changed, update in tracker
        instance.updateUserId(context);

        return instance;
    }

    /**
     * Only builds that AppHelper.isStoreApp accepts report to productionTrackingId; every other
     * build reports to debugTrackingId, which keeps their hits in a separate property.
     */
    private Tracker createTracker(Context context) {
        String trackingId;
        if (AppHelper.isStoreApp(context)) {
            trackingId = productionTrackingId;
        } else {
            trackingId = debugTrackingId;
        }

        return GoogleAnalytics.getInstance( context ).newTracker( trackingId );
    }

    private void updateUserId(Context context) {
        String userId = AccountManager2.getAccountDetails(context).getUserId();
        // &uid is the Measurement Protocol user-id field; a value set on the tracker is attached
        // to every hit sent after it.
        tracker.set("&uid", userId);
    }

    private void registerPreferenceListener(final Context context) {
        // Set up shared preference listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        // Only this key is handled; the value is read with a false default, so a
                        // removed key passes false to b.
                        if (key.equals("prefsenableanalytics")) {
                            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                            analytics.b(sharedPreferences.getBoolean(key, false));
                        }
                    }
                };

        preferenceListener = listener;
        prefs.registerOnSharedPreferenceChangeListener(listener);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Applies the stored setting once at start-up, because the listener only fires on later
        // changes.
        analytics.b(AppPreferences.isAnalyticsEnabled(context));
    }

    //region Reusable tracking

    public void trackTitleView(String title){
        sendEvent(
                EventKeys.uiNavigation,
                EventKeys.viewTitle,
                title);
    }

    public void trackMyMagazinesView(String tab) {
        sendEvent(
                EventKeys.uiNavigation,
                EventKeys.viewMyMagazines,
                tab);
    }

    public void trackSearch(String searchTerm){
        sendEvent(
                EventKeys.uiSearch,
                EventKeys.searchQuery,
                searchTerm);
    }

    public void trackReadIssue(String title) {
        sendEvent(
                EventKeys.uiNavigation,
                EventKeys.readIssue,
                title);
    }

    public void trackRegistration(){
        sendEvent(
                EventKeys.accounts,
                EventKeys.register,
                "");
    }

    public void trackMergeAccounts() {
        sendEvent(
                EventKeys.accounts,
                EventKeys.mergeAccounts,
                "");
    }

    public void trackRateApp() {
        sendEvent(
                EventKeys.misc,
                EventKeys.rateApp,
                "");
    }

    public void trackPushNotification( String notificationType, String message) {
        sendEvent(EventKeys.pushNotification, notificationType, message);
    }

    /**
     * Shared by the reusable helpers above: the category is an EventKeys group name, the action an
     * EventKeys action or, for push notifications, the caller's notification type, and account and
     * rate-app events send an empty label.
     */
    private void sendEvent( String category, String action, String label) {
        if (tracker != null) {
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build());
        }
    }

    //endregion Reusable tracking

    public void trackScreen(String screenName) {
        // The screen name stays set on the tracker, so event hits sent afterwards also carry it
        // until another screen is tracked.
        if (tracker != null) {
            // Set screen name.
            tracker.setScreenName(screenName);

            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackScreenWithMagazine(String screenName, Magazine magazine) {
        // Custom dimension 1 is set on this single hit only and holds the magazine's name;
        // magazine must be non-null because getName is called on it.
        if (tracker != null) {
            // Set screen name.
            tracker.setScreenName(screenName);

            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, magazine.getName()).build());
        }
    }



    /**
     * Has no body; hits still go out on the dispatch period set in the constructor, so calling
     * this forces no send.
     */
    public void flush() {
        // Do nothing atm
    }


    /**
     * Any exception, including one from a null purchase, is swallowed so the caller never sees it;
     * transaction id and SKU then take the same route as the Receipt variant.
     */
    public void trackIssuePurchase(Issue issue, Purchase purchase) {
        try{
            String transactionId = purchase.getTransactionId();
            String sku = purchase.getSku();

            sendIssuePurchase(issue, transactionId, sku);

        } catch (Exception ignored){

        }
    }

    public void trackIssueReceipt(Issue issue, Receipt receipt) {
        try {
            // The purchase token fills the transaction-id argument, so Receipt and Purchase
            // purchases end in the same sendIssuePurchase call.
            String transactionId = receipt.getPurchaseToken();
            String sku = receipt.getSku();

            sendIssuePurchase(issue, transactionId, sku);
        } catch ( Exception ignored){

        }
    }

    private void sendIssuePurchase(Issue issue, String transactionId, String sku) {
        try {

            if (tracker != null) {
                // After logging, every character other than a digit or dot is stripped from the
                // human price before parsing: $3.99 becomes 3.99 and 1,299.00 becomes 1299.00,
                // while a price without digits leaves an empty string whose NumberFormatException
                // lands in the catch below.
                Logger.verbose("Analytics", "Sending purchase issue data");

                // Price is parsed but not sent
                Double.valueOf(issue.getHumanPrice().replaceAll("[^\\d.]", ""));
            }
        } catch (Exception e) {
            // A null issue or null price also ends here; the stack trace is printed and nothing
            // reaches the caller.
            e.printStackTrace();
        }
    }

    public void trackCreditPurchase(SubsInfoAppData subData, Purchase purchase) {
        try{
            if (tracker != null) {
                // Uses the same stripping and parsing as sendIssuePurchase, applied to the
                // subscription data's human price.
                Logger.verbose("Analytics", "Sending purchase credit data");
                // Price is parsed but not sent
                Double.valueOf(subData.getHumanPrice().replaceAll("[^\\d.]", ""));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void trackAutoSubscriptionPurchase(SubsInfoAppData subData, Purchase purchase, Context context) {
        try {
            String transactionId = purchase.getTransactionId();
            String sku = purchase.getSku();
            // The display name is resolved from subData with the given context; a failure in any
            // of these getters is swallowed by the catch below.
            String name = subData.getName(context);

            sendAutoSubscription(transactionId, sku, name);

        } catch (Exception ignored){

        }
    }

    public void trackAutoSubscription(Receipt receipt) {
        try {
            String transactionId = receipt.getPurchaseToken();
            String sku = receipt.getSku();
            // The Receipt route passes the SKU as both the sku and the name.
            String name = receipt.getSku();

            sendAutoSubscription(transactionId, sku, name);
        } catch ( Exception ignored){

        }
    }

    private void sendAutoSubscription(String transactionId, String sku, String name) {
        try {
            if (tracker != null) {
                Logger.verbose("Analytics", "Sending purchase auto sub data");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the default locale has no country, which makes Currency.getInstance throw,
     * or when its country has no currency; for example a default locale of plain English with no
     * country yields null.
     */
    private String getCurrencyCode() {
        //Try getting currency using locale
        String currencyCode = null;
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            currencyCode = currency.getCurrencyCode();
        } catch (Exception ignored) {
        }
        return currencyCode;
    }

    public void trackTiming(long duration, String name) {
        // Delegates with a null label, so the hit carries only the request category, the duration
        // and the name.
        trackTimingWithLabel(duration, name, null);
    }

    /**
     * The duration is sent as given, so callers must use one time unit across calls for reported
     * timings to be comparable.
     */
    public void trackTimingWithLabel(long duration, String name, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(TimingCategories.request)
                    .setValue(duration)
                    .setVariable(name)
                    .setLabel(label) //Can be null
                    .build());
        }
    }

    /**
     * Same hit shape as trackTimingWithLabel but filed under issue_download and never labelled,
     * which keeps download times apart from request times in reports.
     */
    public void trackIssueDownloadTiming(long duration, String name) {
        if (tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(TimingCategories.issueDownload)
                    .setValue(duration)
                    .setVariable(name)  //Issue name
                    .setLabel(null)
                    .build());
        }

    }
}
