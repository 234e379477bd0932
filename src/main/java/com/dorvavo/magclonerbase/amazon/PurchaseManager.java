/*
 * Gives screens one object for billing setup, purchase restore and buying issues or subscriptions,
 * backed by a GooglePurchasing helper. The constructor decides once whether purchasing is
 * available and, if it is, builds the helper with the supplied listeners. startSetup,
 * queryPurchases, purchaseIssue and purchaseSubscription forward to that helper, and when
 * purchasing is unavailable these four calls do nothing. handleActivityResult passes activity
 * results to the helper's inner helper and returns its answer.
 */
package com.dorvavo.magclonerbase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public class PurchaseManager {

    private GooglePurchasing helper;
    private Context context;
    private Activity activity;
    private AnalyticsTracker2 tracker;
    private GooglePurchasing.PurchaseListener purchaseListener;
    private PurchaseController.PurchaseListener purchaseCompleteListener;
    private boolean unsupported;
    private GooglePurchasing.SetupListener setupListener;

    public PurchaseManager(Context context, AnalyticsTracker2 tracker, Activity activity,
                           GooglePurchasing.PurchaseListener purchaseListener,
                           PurchaseController.PurchaseListener purchaseCompleteListener,
                           GooglePurchasing.SetupListener setupListener) {
        this.context = context;
        this.tracker = tracker;
        this.activity = activity;
        this.purchaseListener = purchaseListener;
        this.purchaseCompleteListener = purchaseCompleteListener;
        this.setupListener = setupListener;

        // Purchasing is switched off when DeviceUtils.isTablet returns true, and helper then stays
        // null, so each guarded method below checks this flag before using it.
        unsupported = DeviceUtils.isTablet(context);
        if (!unsupported) {
            helper = GooglePurchasing.create(this.context, this.tracker, this.activity,
                    purchaseListener, purchaseCompleteListener, this.setupListener);
        }
    }

    public void startSetup() {
        if (!unsupported) {
            helper.start();
        }
    }

    public void queryPurchases(GooglePurchaseRestorer.RestoreCallback callback) {
        if (!unsupported) {
            helper.queryPurchases(callback);
        }
    }


    public void purchaseIssue(Issue issue) {
        if (!unsupported) {
            // The product id sent to the helper is taken from the issue itself.
            helper.purchaseIssue(context, issue, issue.getAndroidInAppPurchaseString());
        }
    }

    /**
     * Purchases a subscription based on the given data.
     *
     * @param subsAppData The subscription data to purchase
     * @param magazine    The magazine to purchase
     */
    public void purchaseSubscription(Context context, ArrayList<SubsInfoAppData> subsAppData, Magazine magazine) {
        if (!unsupported) {
            // The activity stored by the constructor is passed on, while the context is the one
            // given to this call.
            helper.purchaseSubscription(context, subsAppData, magazine, activity);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.helper.handleActivityResult(requestCode, resultCode, data);
    }
}
