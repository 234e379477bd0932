/*
 * Shows the store screen backed by Google Play billing and copies the prices of the loaded
 * products onto the issues and subscriptions it displays. Inventory callbacks match each issue or
 * subscription to its SkuDetails by purchase string, store the price, micros and currency locale
 * on the item, and also write them through PricePreferences. The purchasing presenter is built on
 * demand through createPresenter and is shared by activity-result handling and purchase restoring.
 * Starting a purchase is routed into the same restore path as an already-entitled user.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.content.Intent;
import android.util.Log;

import com.dorvavo.magclonerbase.amazon.GooglePurchaseRestorer;
import com.dorvavo.magclonerbase.amazon.GooglePurchasing;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseController;
import com.dorvavo.magclonerbase.billing.Inventory;
import com.dorvavo.magclonerbase.billing.SkuDetails;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

public class FragmentPmStoreTitleGoogle extends StoreFragment implements GooglePurchasing.PurchaseListener {

    private final static String TAG6 = "FragmentPmStoreTitleGoogle";

    @Override
    protected PurchaseController createPresenter(){
        // The fragment passes itself as two of the listener arguments, so inventory and purchase
        // callbacks from GooglePurchasing come back to this class.
        return GooglePurchasing.create(context,null,getActivity(),this,this, null);
    }

    private GooglePurchasing getPurchasing(){
        if(storePresenter == null){
            // The returned presenter is not stored here, so the cast below relies on
            // storePresenter having been set elsewhere; callers in this class assign it themselves
            // first.
            createPresenter();
        }
        return (GooglePurchasing) storePresenter;
    }

    @Override
    public void onPurchaseStarted() {
        // Delegates to the restore flow, so starting a purchase checks the network and restores
        // existing purchases before the home layout reloads.
        onAlreadyEntitled();
    }

    @Override
    public void onIssueInventoryLoaded(Inventory inventory) {
        Logger.verbose(TAG6, "Recieved IAP inventory");
        // Nothing is applied when either the inventory or the issue list is missing; issues whose
        // purchase string has no SkuDetails keep their current price.
        if(inventory != null && issues != null){
            Logger.verbose(TAG6, "Looping through IAPs and issues");
            for(Issue issue : issues){
                final SkuDetails skuDetails = inventory.getSkuDetails(issue.getAndroidInAppPurchaseString());
                if(skuDetails != null){
                    String price = skuDetails.getPrice();
                    issue.setHumanPrice(price);
                    issue.setPriceMicros(skuDetails.getPriceMicros());
                    issue.setCurrencyLocale(skuDetails.getCurrencyLocale());
                    // Persists the same three values just set on the issue, keyed by the issue's
                    // purchase string, so they are saved as well as shown.
                    PricePreferences.saveIssuePrices(context,issue.getAndroidInAppPurchaseString(),skuDetails.getPrice(),skuDetails.getPriceMicros(),skuDetails.getCurrencyLocale());
                }
            }
            // Runs once after the whole loop, not per issue.
            computeScrollOffset();
        }
    }

    @Override
    public void onSubscriptionInventoryLoaded(Inventory inventory) {
        Logger.verbose(TAG6, "Received Subscription inventory");
        if(inventory != null){
            try {
                // Prices are persisted keyed by subscription id, not by purchase string as issues
                // are.
                for(SubsInfoAppData subsObject: subscriptions.getSubsInfoAppData()) {
                    final SkuDetails skuDetails = inventory.getSkuDetails(subsObject.getInAppPurchaseString());
                    if(skuDetails != null){
                        subsObject.setHumanPrice(skuDetails.getPrice());
                        subsObject.setPriceMicros(skuDetails.getPriceMicros());
                        subsObject.setCurrencyLocale(skuDetails.getCurrencyLocale());
                        PricePreferences.saveSubPrices(context,subsObject.getSubscriptionId(),skuDetails.getPrice(),skuDetails.getPriceMicros(),skuDetails.getCurrencyLocale());
                    }
                }
                updateSubscriptionUi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoogleHomeFragment", "onActivityResult("+requestCode+","+resultCode+","+data);
        try {
            if (storePresenter == null) {
                storePresenter = createPresenter();
            }
            // Pass on the activity result to the helper for handling
            if (!getPurchasing().helper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("billing", "onActivityResult handled by IABUtil.");
            }
        } catch (Exception err){
            // If creating the presenter or the helper call throws, the result still goes to the
            // superclass, so it is never dropped.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Restores purchases when a network is available, otherwise shows the no-connection message.
     */
    @Override
    public void onAlreadyEntitled(){
        if(!DeviceUtils.isNetworkAvailable(context)){
            DialogHelper.showSaveToast(context);
        }else{
            if(storePresenter == null){
                storePresenter = createPresenter();
            }
            // After a restore completes, the home layout is reloaded with both flags set.
            getPurchasing().restorePurchases(new GooglePurchaseRestorer.RestoreCallback() {
                @Override
                public void onRestoreComplete() {
                    FragmentPmStoreTitleGoogle.this.loadHomeLayout(true, true);
                }
            });
        }
    }
}
