/*
 * Home screen variant that loads in-app billing prices through GooglePurchasing and starts
 * purchases. billingHelper is made by loadPrintSubs on every resume, and each method below that
 * uses it first creates it if it is null. The price refresh methods ask the helper for prices only
 * when it reports ready, and then set pricesRequested so refreshPricesIfNeeded does not ask again;
 * the flag is kept in saved state. The inventory callbacks copy price, micros and currency onto
 * issues or subscriptions, save them in PricePreferences, refresh the UI, and then feed the base
 * class's welcome-tour check.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerbase.amazon.GooglePurchaseRestorer;
import com.dorvavo.magclonerbase.amazon.GooglePurchasing;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseController;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.billing.Inventory;
import com.dorvavo.magclonerbase.billing.SkuDetails;
import com.dorvavo.magclonerbase.push.google.GooglePushSetup;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

public class GoogleHomeFragment extends BrandedFragmentHomeBase implements GooglePurchasing.SetupListener, GooglePurchasing.PurchaseListener, PurchaseController.PurchaseListener {


    private static final String REQUESTED_PRICES_KEY = "requestedprices";
    private static final String LOG_TAG4 = "GoogleHome";
    /**
     * Set only once the helper was ready and prices were actually requested.
     */
    private boolean pricesRequested;
    private GooglePurchasing billingHelper;

    @Override
    protected void refreshIssuePrices() {
        super.refreshIssuePrices();

        // Special editions skip issue pricing entirely.
        if (!AppHelper.isSpecialEdition(context)) {
            Logger.verbose(LOG_TAG4, "Starting get issue prices");
            if (billingHelper == null) loadPrintSubs();

            // If the helper is not ready, pricesRequested stays false so a later
            // refreshPricesIfNeeded can try again.
            if (billingHelper.isReady()){
                billingHelper.onIssuesLoaded(issues);
                pricesRequested = true;
            }

        }
    }

    @Override
    protected void refreshSubscriptionPrices() {
        if (subscriptions != null) {

            try {
                // Prices saved from earlier loads are applied first, so the UI shows figures
                // before the live inventory arrives.
                for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
                    subsObject.setHumanPrice(PricePreferences.loadSubHumanPrice(context, subsObject.getSubscriptionId()));
                    subsObject.setPriceMicros(PricePreferences.loadSubPriceMicros(context, subsObject.getSubscriptionId()));
                    subsObject.setCurrencyLocale(PricePreferences.loadSubCurrencyLocale(context, subsObject.getSubscriptionId()));
                }

                updateSubscriptionUi();
            } catch (Exception ex) {
                // A failure while applying saved prices is printed, and the live price request
                // below still goes ahead.
                ex.printStackTrace();
            }

            if (billingHelper == null) loadPrintSubs();
            if (billingHelper.isReady()) {
                billingHelper.onSubsListLoaded(subscriptions.getSubsInfoAppData());
                pricesRequested = true;
            }
        }
    }

    private void loadPrintSubs() {
        // This fragment is passed as all three listeners, so billing callbacks land in the methods
        // of this class.
        billingHelper = GooglePurchasing.create(context, null, getActivity(), this, this, this);
    }


    @Override
    public void launchSubscriptionPurchase(final SubsInfoAppData sub) {
        // The server check must succeed before billing starts, and a failed response or a network
        // error both end in the error toast.
        MagazineStoreApi.getInstance(context).checkServer(context, new Response.Listener<BaseJsonResponse>() {
                    @Override
                    public void onResponse(BaseJsonResponse response) {
                        if (response.success) {
                            if (billingHelper == null) loadPrintSubs();

                            // Auto-renewable subscriptions go to onSubsInfoLoaded, while the
                            // others are passed together with the magazine.
                            if (sub.isAutorenewable()) {
                                billingHelper.onSubsInfoLoaded(sub);
                            } else {
                                billingHelper.onMagazineSubsLoaded(sub, magazine);
                            }

                        } else {
                            setupSpecials();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setupSpecials();
            }
        });

    }

    @Override
    public void onAlreadyEntitled() {

        // Restoring needs a network connection, and without one only a toast is shown.
        if (DeviceUtils.isNetworkAvailable(context)) {
            if (billingHelper == null) loadPrintSubs();

            billingHelper.restorePurchases(new GooglePurchaseRestorer.RestoreCallback() {
                @Override
                public void onRestoreComplete() {
                    // Once the restore completes, the home layout is reloaded.
                    loadHomeLayout(true,true);
                }
            });
        } else {
            DialogHelper.showSaveToast(context);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // A new helper is made on every resume and replaces any earlier one.
        loadPrintSubs();
    }

    @Override
    public void launchIssuePurchase(final Issue issue) {
        MagazineStoreApi.getInstance(context).checkServer(context, new Response.Listener<BaseJsonResponse>() {
            @Override
            public void onResponse(BaseJsonResponse response) {
                if (response.success) {
                    if (billingHelper == null) loadPrintSubs();
                    billingHelper.purchaseIssue(context, issue, issue.getAndroidInAppPurchaseString());
                } else {
                    setupSpecials();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setupSpecials();
            }
        });
    }

    @Override
    public void onPurchaseStarted() {
        // Starting a purchase runs the same restore path as an already-owned item.
        onAlreadyEntitled();

    }

    private void setupSpecials() {
        Toast.makeText(context, "Problem starting purchase, please try again", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseFailed() {
        setupSpecials();
    }

    @Override
    protected void updateListPadding() {

    }

    @Override
    protected void computeScrollOffset() {
        // On a fresh start this hook registers for push messages when needed.
        GooglePushSetup gcmSetup = new GooglePushSetup(getActivity());
        gcmSetup.registerIfNeeded();
    }

    @Override
    protected void launchSubscribeAndBuy(Issue issue) {
        if (billingHelper == null) loadPrintSubs();
        // The helper is created first, since this path can run before any price load has done so.
        billingHelper.redeemIssueCredit(true, issue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoogleHomeFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        try {
            if (billingHelper == null) loadPrintSubs();

            // The billing helper gets the first chance at the result. The base class handles it
            // when the helper declines or throws, including the 6001 store popup codes.
            if (billingHelper.helper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d("billing", "onActivityResult handled by IABUtil.");
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }


    @Override
    public void refreshPricesIfNeeded() {
        // Issues and subscriptions are each refreshed only when they have been loaded.
        if (!pricesRequested) {
            if (issues != null) {
                refreshIssuePrices();
            }
            if (subscriptions != null) {
                refreshSubscriptionPrices();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(REQUESTED_PRICES_KEY, pricesRequested);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // The flag is read before the base restores the rest of the state.
        pricesRequested = savedInstanceState.getBoolean(REQUESTED_PRICES_KEY);
        super.restoreState(savedInstanceState);
    }


    @Override
    public void onIssueInventoryLoaded(Inventory inventory) {
        try {

            Logger.verbose(LOG_TAG4, "Recieved IAP inventory");
            // This early return still runs the finally block, so showBestPriceText fires whenever
            // issues is non-null, even with no inventory.
            if (inventory == null || issues == null) return;

            Logger.verbose(LOG_TAG4, "Looping through IAPs and issues");
            for (Issue issue : issues) {
                // Issues whose product string has no SKU details keep their current price.
                SkuDetails details = inventory.getSkuDetails(issue.getAndroidInAppPurchaseString());
                if (details != null) {
                    String price = details.getPrice();
                    issue.setHumanPrice(price);
                    issue.setPriceMicros(details.getPriceMicros());
                    issue.setCurrencyLocale(details.getCurrencyLocale());
                    PricePreferences.saveIssuePrices(context, issue.getAndroidInAppPurchaseString(), details.getPrice(), details.getPriceMicros(), details.getCurrencyLocale());
                }
            }

            // The latest issue and the lists are rebuilt so they show the new prices.
            bindLatestIssue();
            setupIssueLists();

            updateSubscriptionUi();

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            if (issues != null) showBestPriceText();
        }
    }

    @Override
    public void onSubscriptionInventoryLoaded(Inventory inventory) {
        Logger.verbose(LOG_TAG4, "Received Subscription inventory");
        if (inventory != null) {

            try {
                for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
                    SkuDetails details = inventory.getSkuDetails(subsObject.getInAppPurchaseString());

                    if (details != null) {
                        subsObject.setHumanPrice(details.getPrice());
                        subsObject.setPriceMicros(details.getPriceMicros());
                        subsObject.setCurrencyLocale(details.getCurrencyLocale());
                        PricePreferences.saveSubPrices(context, subsObject.getSubscriptionId(), details.getPrice(), details.getPriceMicros(), details.getCurrencyLocale());
                    }
                }

                updateSubscriptionUi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs even when the inventory is null, so the welcome-tour check is not left waiting for
        // subscription prices.
        showFreeTrialText();
    }

}
