/*
 * Connects the Amazon in-app purchasing library to the app's PurchaseController by registering
 * AmazonPurchasingObserver instances with PurchasingManager and starting item-data, purchase and
 * purchase-update requests. The observers are given this manager as their PurchaseEvents target,
 * so results come back through the on* methods here. A general observer is registered at
 * construction. purchaseIssue and onSubsInfoLoaded each register a fresh observer carrying the
 * issue or subscription being bought just before calling initiatePurchaseRequest. Loading spinners
 * shown before requests are dismissed in onPurchaseStarted and onPurchaseState, and item data and
 * purchase state are passed on to the optional activity listener.
 */
package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AmazonBillingManager extends PurchaseController implements PurchaseEvents {

    private static final String TAG = "AmazonPurchasing";

    /**
     * Optional listener; when null, item data is dropped and onPurchaseState shows a toast
     * instead.
     */
    private PurchaseEvents amazonActivityListener;
    /**
     * Passed to every observer this class creates, including the per-purchase ones.
     */
    private final AmazonPurchasingObserver.UserIdListener registerListener;

    public AmazonBillingManager(Context context,
                                AnalyticsTracker2 tracker,
                          PurchaseListener onPurchaseComplete,
                          PurchaseEvents onAmazonPurchaseActivity,
                          AmazonPurchasingObserver.UserIdListener registerListener) {

        // context, tracker and listener are fields set on the superclass, so its purchase logic
        // sees the same objects.
        this.context = context;
        this.tracker = tracker;
        this.listener = onPurchaseComplete;
        amazonActivityListener = onAmazonPurchaseActivity;
        this.registerListener = registerListener;

        // Registered before any request is made, so responses to requests from later calls have a
        // receiver.
        AmazonPurchasingObserver purchaseClickObserver = new AmazonPurchasingObserver(context, this, tracker, registerListener);
        PurchasingManager.registerObserver(purchaseClickObserver);
    }




    /**
     * Passes the SKUs through unfiltered, unlike onIssuesLoaded.
     */
    public void requestItemData(Set<String> skus) {
        PurchasingManager.initiateItemDataRequest(skus);
    }


    @Override
    public void onIssuesLoaded(ArrayList<Issue> issues) {
        // Only SKUs that are non-empty, not the literal "null" and priced above tier zero are
        // requested.
        Set<String> skus = new HashSet<>();
        int count = 0;
        for (Issue issue : issues) {
            // count counts accepted issues, not distinct SKUs, so a duplicate SKU still uses up a
            // slot; with 150 qualifying issues the loop accepts 99 and breaks at the 100th.
            if (count < 99) {
                if (issue.getAmazonSku() != null && !issue.getAmazonSku().equals("") && !issue.getAmazonSku().equals("null")
                        && issue.getPricingTier() > 0) {
                    skus.add(issue.getAmazonSku());
                    count++;
                }
            } else {
                break;
            }
        }
        // An empty list, or one with no qualifying issue, makes no request.
        if (skus.size() != 0) {
            PurchasingManager.initiateItemDataRequest(skus);
        }
    }


    @Override
    public void onPurchaseFinished() {

    }


    @Override
    public void onAlreadyEntitled() {
        // Show a progress spinner while purchase updates are requested
        DialogHelper.showLoadingProgress(context);
        if (tracker != null) {
            tracker.trackRestorePurchases();
        }
        // Offset.BEGINNING asks for the whole purchase history, so every earlier entitlement is
        // reported again.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }




    @Override
    public boolean purchaseIssue(Context context, final Issue issue, String pseudoPurchaseToken) {
        // The superclass decides first; the Amazon purchase starts only when it returns false.
        boolean result = super.purchaseIssue(context, issue, pseudoPurchaseToken);

        if (!result) {

            try {
                DialogHelper.showLoadingProgress(context);
                // The observer gets this.context from the constructor, while the spinner uses the
                // context passed to this method.
                AmazonPurchasingObserver purchaseClickObserver = new AmazonPurchasingObserver(
                        this.context, this, tracker, registerListener, issue);

                PurchasingManager.registerObserver(purchaseClickObserver);

                PurchasingManager.initiatePurchaseRequest(issue.getAmazonSku());
                Log.v("AmazonIAP", "Start issue purchase: " + issue.getAmazonSku());
            } catch (Exception e) {
                // Any failure while starting is printed and swallowed; the spinner shown above is
                // left to the observer callbacks to dismiss.
                e.printStackTrace();
            }
        }
        return true;
    }




    @Override
    public void onMagazineSubsLoaded(SubsInfoAppData subsInfo, Magazine mIssue) {
    }


    @Override
    public void onSubsInfoLoaded(SubsInfoAppData subsInfo) {

        // When offline, only a toast is shown and no purchase request is made.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            DialogHelper.showSaveToast(context);
        } else {

            // A null subscription does nothing at all.
            if (subsInfo != null) {

                final String sku = getPurchaseSku(subsInfo);

                AmazonPurchasingObserver purchaseClickObserver = new AmazonPurchasingObserver(context, this, tracker, registerListener,
                        subsInfo);
                PurchasingManager.registerObserver(purchaseClickObserver);
                PurchasingManager.initiatePurchaseRequest(sku);

            }
        }
    }




    /**
     * Returns the raw in-app purchase string when either AppHelper check passes, otherwise
     * prefixes the package name; for package "com.example.app" and string "sub1" that gives
     * "com.example.app.sub1".
     */
    public String getPurchaseSku(SubsInfoAppData subsInfo) {
        if (AppHelper.isNotExcludedPackage(context) || AppHelper.isPocketmagsApp(context)) {
            return subsInfo.getInAppPurchaseString();
        } else {
            return context.getPackageName() + "." + subsInfo.getInAppPurchaseString();
        }
    }




    @Override
    public void onItemData(ItemDataResponse itemDataResponse) {
        if (amazonActivityListener != null) {
            amazonActivityListener.onItemData(itemDataResponse);
        }
    }


    @Override
    public void onReceipt(Receipt receipt) {
        // Only subscription receipts complete here; any other item type is logged and ignored.
        if (receipt.getItemType() != Item.ItemType.SUBSCRIPTION) {
            Log.e(TAG, "Error completing subscription purchase");
            return;
        }

        onAutoSubscribed(context, true);

        AnalyticsTracker.getInstance(context).trackAutoSubscription(receipt);
    }


    @Override
    public void onReceiptIssue(Receipt receipt, Issue issue) {
        // Issue receipts are accepted when they are ENTITLED or CONSUMABLE; any other type is
        // logged and ignored.
        if (receipt.getItemType() != Item.ItemType.ENTITLED
                && receipt.getItemType() != Item.ItemType.CONSUMABLE) {
            Log.e(TAG, "Error completing issue purchase");
            return;
        }

        // Verification uses a null first argument and the issue captured by the observer that
        // started this purchase.
        onPurchaseVerified(null, true, false, false, true, issue);


        AnalyticsTracker.getInstance(context).trackIssueReceipt(issue, receipt);

    }

    @Override
    public void onPurchaseStarted() {
        DialogHelper.dismissProgress();
    }

    @Override
    public void onPurchaseState(boolean userputtingqtyincart) {
        // The spinner is dismissed before forwarding, so it closes whether or not a listener is
        // set.
        DialogHelper.dismissProgress();
        if (amazonActivityListener != null) {
            amazonActivityListener.onPurchaseState(userputtingqtyincart);
        } else {
            Toast.makeText(context, "Purchases restored.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onSubsListLoaded(ArrayList<SubsInfoAppData> subsInfoAppData) {
        // Uses the raw in-app purchase strings without the package prefix from getPurchaseSku, and
        // requests even when the list is empty.
        Set<String> productIds = new HashSet<String>();

        for (SubsInfoAppData sub : subsInfoAppData) {
            productIds.add(sub.getInAppPurchaseString());
            Log.v(TAG, sub.toString());
        }

        PurchasingManager.initiateItemDataRequest(productIds);
    }

}
