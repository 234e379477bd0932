/*
 * Buys issues and subscriptions through Google Play billing and has the store server confirm each
 * purchase before success is reported through the base controller's callbacks. start connects the
 * billing helper once, and price lists that arrive before setup ends are held in pendingIssues or
 * subscriptions and queried when setup succeeds. A purchase goes through launchPurchase, then the
 * shared purchaseFinishedListener, then verifyIssue or verifySubscription. The server's reply then
 * leads to onPurchaseVerified, onAutoSubscribed or onSubscriptionVerified, or else to
 * onVerificationFailed. restorePurchase sends one owned purchase to the server again, using the
 * subscription list kept from onSubsListLoaded to name auto-renewables.
 */
package com.dorvavo.magclonerbase.amazon;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.billing.BillingHelper;
import com.dorvavo.magclonerbase.billing.BillingResponses;
import com.dorvavo.magclonerbase.billing.BillingResult;
import com.dorvavo.magclonerbase.billing.Inventory;
import com.dorvavo.magclonerbase.billing.Purchase;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

/**
 * Google Play purchase controller: prices come from the Play inventory, purchases run through the
 * billing helper, and every purchase is verified by the store server before it is granted.
 */
public class GooglePurchasing extends PurchaseController {

    private static final String TAG = "GooglePurchasing";
    /**
     * This request code is passed to launchPurchaseFlow; BillingHelper.handleActivityResult only
     * accepts an activity result that carries the same code.
     */
    private static final int REQUEST_PURCHASE = 10001;

    public interface PurchaseListener {
        void onPurchaseStarted();

        void onAlreadyEntitled();

        void onIssueInventoryLoaded(Inventory inventory);

        void onSubscriptionInventoryLoaded(Inventory inventory);
    }

    public interface SetupListener {
        void refreshPricesIfNeeded();
    }

    public BillingHelper helper;
    private Activity activity;
    private PurchaseListener purchaseListener;
    private SetupListener setupListener;
    /**
     * Keeps start from requesting billing setup more than once per instance, even when that setup
     * fails.
     */
    private boolean started;
    private Magazine magazine;
    private ArrayList<SubsInfoAppData> subscriptions;
    /**
     * Holds the issue list received before billing was ready; it is cleared once its prices have
     * been queried.
     */
    private ArrayList<Issue> pendingIssues;
    /**
     * Set when onSubsListLoaded ran before billing was ready; the list itself stays in
     * subscriptions whether or not a query is pending.
     */
    private boolean subscriptionPricesPending;

    /**
     * Fills the inherited context, tracker and listener fields together with this class's own,
     * then starts billing setup at once, so the instance returned already has setup under way.
     */
    public static GooglePurchasing create(Context context, AnalyticsTracker2 tracker, Activity activity,
                                          PurchaseListener purchaseListener,
                                          PurchaseController.PurchaseListener listener,
                                          SetupListener setupListener) {
        GooglePurchasing purchasing = new GooglePurchasing();
        purchasing.context = context;
        purchasing.tracker = tracker;
        purchasing.activity = activity;
        purchasing.purchaseListener = purchaseListener;
        purchasing.listener = listener;
        purchasing.setupListener = setupListener;
        purchasing.helper = new BillingHelper(context);
        purchasing.start();
        return purchasing;
    }

    /**
     * Connects to the billing service once; price requests made before it is ready are sent then.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // A failed setup returns early, so queued price requests stay queued and
        // refreshPricesIfNeeded is not called; because started is already true, start will not
        // retry on this instance.
        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Logger.verbose(TAG, "Billing setup: " + result);
                if (result.isFailure()) {
                    return;
                }
                // Replays the deferred price requests through the same entry points that stored
                // them.
                if (pendingIssues != null) {
                    onIssuesLoaded(pendingIssues);
                }
                if (subscriptionPricesPending) {
                    onSubsListLoaded(subscriptions);
                }
                if (setupListener != null) {
                    setupListener.refreshPricesIfNeeded();
                }
            }
        });
    }

    public boolean isReady() {
        return helper.isSetupDone();
    }

    @Override
    public void onIssuesLoaded(ArrayList<Issue> issues) {
        // Only the latest list is kept while waiting, so an earlier pending list is replaced.
        if (!isReady()) {
            pendingIssues = issues;
            return;
        }
        pendingIssues = null;
        ArrayList<String> skus = new ArrayList<>();
        for (Issue issue : issues) {
            String sku = issue.getAndroidInAppPurchaseString();
            // Only issues with a non-empty Play SKU and a pricing tier above zero are priced; for
            // example, an issue at tier 0 is left out of the query.
            if (sku != null && !sku.equals("") && issue.getPricingTier() > 0) {
                skus.add(sku);
            }
        }
        // No subscription SKUs are asked for here. A failed query hands the listener null instead
        // of a partial inventory.
        helper.queryInventory(skus, null, new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (purchaseListener != null) {
                    purchaseListener.onIssueInventoryLoaded(result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    @Override
    public void onSubsListLoaded(ArrayList<SubsInfoAppData> subs) {
        subscriptions = subs;
        // Unlike issues, the list is stored before the readiness check, so both the replay in
        // start and findSubscription can see it.
        subscriptionPricesPending = !isReady();
        if (subscriptionPricesPending) {
            return;
        }
        // Auto-renewables are Play subscriptions; credit subscriptions are one-off products
        ArrayList<String> inappSkus = new ArrayList<>();
        ArrayList<String> subsSkus = new ArrayList<>();
        for (SubsInfoAppData sub : subs) {
            (sub.isAutorenewable() ? subsSkus : inappSkus).add(sub.getInAppPurchaseString());
        }
        helper.queryInventory(inappSkus, subsSkus, new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (purchaseListener != null) {
                    purchaseListener.onSubscriptionInventoryLoaded(result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    @Override
    public boolean purchaseIssue(Context ctx, Issue issue, String sku) {
        // The Play flow is launched only when the base class's purchaseIssue returns false, and
        // either way this method reports true.
        if (!super.purchaseIssue(ctx, issue, sku)) {
            launchPurchase(sku, BillingHelper.ITEM_TYPE_INAPP, issue);
        }
        return true;
    }

    @Override
    public void onSubsInfoLoaded(SubsInfoAppData data) {
        onMagazineSubsLoaded(data, null);
    }

    @Override
    public void onMagazineSubsLoaded(SubsInfoAppData data, Magazine mag) {
        // subsInfo is the base field that purchaseFinishedListener reads to name the SKU and to
        // pick the verification call, so it has to be set before the flow starts.
        subsInfo = data;
        magazine = mag;
        if (tracker != null) {
            tracker.trackSubscribeStart(data.getInAppPurchaseString());
        }
        // Passing null as the issue sends the result to onPurchaseFinished rather than
        // onIssuePurchaseFinished; auto-renewables are bought as Play subscriptions and the rest
        // as one-off products.
        launchPurchase(data.getInAppPurchaseString(), data.isAutorenewable() ? BillingHelper.ITEM_TYPE_SUBS : BillingHelper.ITEM_TYPE_INAPP, null);
    }

    public void purchaseSubscription(Context context, ArrayList<SubsInfoAppData> subs, Magazine magazine, Activity activity) {
        this.activity = activity;
        // Only the first offer in the list is bought, and the buy screen starts from the activity
        // passed here.
        onMagazineSubsLoaded(subs.get(0), magazine);
    }

    private void launchPurchase(String sku, String itemType, Issue issue) {
        // The progress dialog is dismissed by onPurchaseFinished on the not-completed and
        // failed-verification paths.
        DialogHelper.showLoadingProgress(context);
        helper.launchPurchaseFlow(activity, sku, itemType, REQUEST_PURCHASE, purchaseFinishedListener, issue);
    }

    /**
     * One listener serves every purchase; BillingHelper routes calls with an issue to
     * onIssuePurchaseFinished and all others to onPurchaseFinished.
     */
    private final BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (result.isFailure()) {
                // The SKU comes from subsInfo, as set by the most recent onMagazineSubsLoaded.
                onPurchaseNotCompleted(result, subsInfo.getInAppPurchaseString(), true);
            } else {
                verifySubscription(info, subsInfo);
            }
        }

        @Override
        public void onIssuePurchaseFinished(BillingResult result, Purchase info, Issue issue) {
            if (result.isFailure()) {
                onPurchaseNotCompleted(result, issue.getAndroidInAppPurchaseString(), false);
            } else {
                verifyIssue(info, issue);
            }
        }

        @Override
        public void onRestoreFinished(BillingResult result, Purchase info) {
            // Restores report to the restorer's own listener
        }
    };

    /**
     * The progress dialog is dismissed first. ITEM_ALREADY_OWNED goes to onAlreadyEntitled with no
     * alert and no tracking, a cancel gets no alert, and any other code shows a warning.
     * Subscriptions are tracked without a SKU, while issues are tracked with theirs.
     */
    private void onPurchaseNotCompleted(BillingResult result, String sku, boolean subscription) {
        Logger.verbose(TAG, "Purchase not completed: " + result);
        onPurchaseFinished();
        int response = result.getResponseCode();
        if (response == BillingResponses.ITEM_ALREADY_OWNED) {
            if (purchaseListener != null) {
                purchaseListener.onAlreadyEntitled();
            }
            return;
        }
        boolean cancelled = response == BillingResponses.USER_CANCELED;
        if (!cancelled) {
            DialogHelper.showWarningAlert(context);
        }
        if (tracker != null && subscription) {
            if (cancelled) {
                tracker.trackSubscribeCancelled();
            } else {
                tracker.trackSubscribeFailed();
            }
        } else if (tracker != null) {
            if (cancelled) {
                tracker.trackPurchaseCancelled(sku);
            } else {
                tracker.trackPurchaseFailed(sku);
            }
        }
    }

    /**
     * A purchase the server did not record is handed to the purchase listener, which restores
     * purchases so the server is asked again.
     */
    private void onVerificationFailed() {
        onPurchaseFinished();
        if (purchaseListener != null) {
            purchaseListener.onPurchaseStarted();
        }
    }

    /**
     * Both verification calls share this listener, so any network or server error counts as a
     * failed verification.
     */
    private final Response.ErrorListener verificationError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onVerificationFailed();
        }
    };

    private void verifyIssue(final Purchase purchase, final Issue issue) {
        DialogHelper.showLoadingProgress(context);
        // The raw purchase JSON and its signature go to the server, and only a non-null response
        // with success set grants the issue.
        MagazineStoreApi.getInstance(context).purchaseGoogleIssue(context, purchase.getOriginalJson(), purchase.getSignature(), new Response.Listener<PurchaseIssueResponse>() {
            @Override
            public void onResponse(PurchaseIssueResponse response) {
                if (response != null && response.success) {
                    AnalyticsTracker.getInstance(context).trackIssuePurchase(issue, purchase);
                    onPurchaseVerified(purchase.getSku(), true, false, false, true, response.getIssue());
                } else {
                    onVerificationFailed();
                }
            }
        }, verificationError);
    }

    private void verifySubscription(final Purchase purchase, final SubsInfoAppData sub) {
        DialogHelper.showLoadingProgress(context);
        // One reply handler serves both server calls; isAutorenewable decides which base-class
        // success callback runs.
        Response.Listener<BaseJsonResponse> verified = new Response.Listener<BaseJsonResponse>() {
            @Override
            public void onResponse(BaseJsonResponse response) {
                if (response == null || !response.success) {
                    onVerificationFailed();
                    return;
                }
                if (tracker != null) {
                    tracker.trackSubscribeSuccess(purchase.getSku());
                }
                if (sub.isAutorenewable()) {
                    AnalyticsTracker.getInstance(context).trackAutoSubscriptionPurchase(sub, purchase, context);
                    onAutoSubscribed(context, true);
                } else {
                    AnalyticsTracker.getInstance(context).trackCreditPurchase(sub, purchase);
                    onSubscriptionVerified(true, true);
                }
            }
        };
        MagazineStoreApi api = MagazineStoreApi.getInstance(context);
        // Auto-renewables are registered with the subscription id, SKU and transaction id, and
        // credit subscriptions with the magazine's title GUID and the subscription id.
        if (sub.isAutorenewable()) {
            api.createAutoRenewableSubscription(context, String.valueOf(sub.getSubscriptionId()), purchase.getOriginalJson(),
                    purchase.getSignature(), purchase.getSku(), purchase.getTransactionId(), verified, verificationError);
        } else {
            api.createCreditSubscription(context, magazine.getTitleGuid(), sub.getSubscriptionId(), purchase.getOriginalJson(),
                    purchase.getSignature(), verified, verificationError);
        }
    }

    /**
     * Tracks the restore and shows progress before querying; completeRestore dismisses that
     * progress.
     */
    public void restorePurchases(GooglePurchaseRestorer.RestoreCallback callback) {
        if (tracker != null) {
            tracker.trackRestorePurchases();
        }
        DialogHelper.showLoadingProgress(context);
        queryPurchases(callback);
    }

    /**
     * Skips tracking and the progress dialog, and builds a new restorer for each call.
     */
    public void queryPurchases(GooglePurchaseRestorer.RestoreCallback callback) {
        new GooglePurchaseRestorer(context, this, callback).restorePurchases();
    }

    public void queryInventory(BillingHelper.InventoryListener inventoryListener) {
        // Null SKU lists mean only owned purchases are read, with no prices.
        helper.queryInventory(null, null, inventoryListener);
    }

    /**
     * Sends one owned purchase to the store server again. Auto-renewables need a subscription
     * offer priced by this controller to name the subscription.
     */
    public void restorePurchase(final Purchase purchase, final BillingHelper.PurchaseFinishedListener restoreListener) {
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors become an ERROR result, so every path gives the restore listener
                // exactly one callback for the purchase.
                restoreListener.onRestoreFinished(new BillingResult(BillingResponses.ERROR, "Server verification failed"), purchase);
            }
        };
        MagazineStoreApi api = MagazineStoreApi.getInstance(context);
        // Only Play subscriptions use the auto-renewable endpoint; any other item type is sent as
        // an issue purchase.
        if (BillingHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
            // The subscription is found only if onSubsListLoaded supplied a list containing this
            // SKU; otherwise the restore ends with ITEM_UNAVAILABLE.
            SubsInfoAppData sub = findSubscription(purchase.getSku());
            if (sub == null) {
                restoreListener.onRestoreFinished(new BillingResult(BillingResponses.ITEM_UNAVAILABLE, "Unknown subscription"), purchase);
                return;
            }
            api.createAutoRenewableSubscription(context, String.valueOf(sub.getSubscriptionId()), purchase.getOriginalJson(),
                    purchase.getSignature(), purchase.getSku(), purchase.getTransactionId(), new Response.Listener<BaseJsonResponse>() {
                        @Override
                        public void onResponse(BaseJsonResponse response) {
                            restoreListener.onRestoreFinished(serverResult(response), purchase);
                        }
                    }, error);
        } else {
            api.purchaseGoogleIssue(context, purchase.getOriginalJson(), purchase.getSignature(), new Response.Listener<PurchaseIssueResponse>() {
                @Override
                public void onResponse(PurchaseIssueResponse response) {
                    restoreListener.onRestoreFinished(serverResult(response), purchase);
                }
            }, error);
        }
    }

    private SubsInfoAppData findSubscription(String sku) {
        if (subscriptions != null) {
            for (SubsInfoAppData sub : subscriptions) {
                if (sku.equals(sub.getInAppPurchaseString())) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * A response with success set maps to OK, and anything else, including null, maps to ERROR;
     * issue responses come through here as well.
     */
    private static BillingResult serverResult(BaseJsonResponse response) {
        boolean verified = response != null && response.success;
        return new BillingResult(verified ? BillingResponses.OK : BillingResponses.ERROR, "Server verification");
    }

    public void consumePurchase(Purchase purchase) {
        // Consumption is only logged by the helper, so no result comes back to the caller.
        helper.consume(purchase);
    }

    public void completeRestore() {
        DialogHelper.dismissProgress();
    }

    @Override
    public void onAlreadyEntitled() {
        // An item that is already owned triggers a full restore with no callback.
        restorePurchases(null);
    }

    @Override
    public void onPurchaseFinished() {
        DialogHelper.dismissProgress();
    }
}
