/*
 * Shows a magazine's store page using Amazon in-app purchasing for prices and purchases. Prices
 * come from two AmazonBillingManager instances: storePresenter, created in createPresenter, and
 * amazonBilling, created lazily by showBestPriceText. Both get this fragment as event listener and
 * the same handler for the Amazon user id. onItemData receives item data, copies the prices into
 * the loaded issues and subscriptions, and redraws the store lists. Restores and already-entitled
 * purchases lead to a server reload or a call back into the presenter.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerbase.amazon.AmazonBillingManager;
import com.dorvavo.magclonerbase.amazon.AmazonPurchasingObserver;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseController;
import com.dorvavo.magclonerbase.amazon.PurchaseEvents;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonStoreFragment extends StoreFragment implements PurchaseEvents
{

    private final static String TAG5 = "FragPmStoreTitleAmazon";
    private AmazonBillingManager amazonBilling;

    /**
     * Builds the controller the base class stores in storePresenter. When the user id arrives, the
     * id is saved on the hosting ActivityPmHome, and context is refilled from the activity if it
     * was cleared.
     */
    @Override
    protected PurchaseController createPresenter() {
        return new AmazonBillingManager(context, null, this, this, new AmazonPurchasingObserver.UserIdListener() {
            @Override
            public void onUserId(String amazonUserId) {
                if (context == null)
                {
                    context = getActivity();
                }
                if (context == null || amazonUserId == null)
                {
                    getActivity().finish();
                }

                ActivityPmHome activity = (ActivityPmHome) getActivity();
                if (activity != null)
                {
                    activity.onUserDetailsMissing().saveAccount(context, amazonUserId);
                }
                else
                {
                    getActivity().finish();
                }

            }
        });
    };

    /**
     * Overrides the base flow, so the special-edition check and storePresenter are not used for
     * issue prices here. amazonBilling is built on first use, then given the issue list.
     */
    @Override
    protected void refreshIssuePrices()
    {
        Logger.verbose("AmazonHome", "Starting get issue prices");

        if (amazonBilling == null)
        {
            showBestPriceText();
        }
        amazonBilling.onIssuesLoaded(issues);

    }






    /**
     * Does nothing when offline. Issue prices are applied only when at least one issue has a
     * pricing tier above zero. Each issue that is neither free nor owned is looked up by its
     * Amazon SKU, and entitled or consumable items get the price. The item map is read inside the
     * issues null check, so subscription prices are also skipped when issues is null.
     */
    @Override
    public void onItemData(ItemDataResponse result)
    {
        if (DeviceUtils.isNetworkAvailable(context))
        {
            int notFree = 0;

            if (issues != null)
            {
                for (Issue issue : issues)
                {
                    if (issue.getPricingTier() > 0)
                    {
                        notFree++;
                    }
                }

                Map<String, Item> iapMap = result.getItemData();

                if (notFree != 0)
                {
                    String issueSku;
                    Item item;

                    for (Issue issue : issues)
                    {
                        if (!issue.isFree() && !issue.isOwned())
                        {
                            issueSku = issue.getAmazonSku();
                            item = iapMap.get(issueSku);

                            if (item != null && (item.getItemType() == Item.ItemType.ENTITLED || item.getItemType() == Item.ItemType.CONSUMABLE))
                            {
                                if (issue.getAmazonSku() != null && issue.getAmazonSku().equals(item.getSku()))
                                {
                                    // The price is also cached with zero micros and an empty
                                    // currency locale, because the Amazon item supplies only a
                                    // display price.
                                    issue.setHumanPrice(item.getPrice());
                                    PricePreferences.saveIssuePrices(context, issue.getAmazonSku(), item.getPrice(), 0L, "");
                                }
                            }
                        }
                    }

                }



                if (subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0)
                {
                    Item item;
                    for (SubsInfoAppData sub : subscriptions.getSubsInfoAppData())
                    {
                        // Subscriptions are matched by their in-app purchase string, not by the
                        // Amazon SKU used for issues.
                        item = iapMap.get(sub.getInAppPurchaseString());
                        if (item != null)
                        {
                            sub.setHumanPrice(item.getPrice());
                        }
                    }
                }

                // Rebinds the latest issue, the issue lists and the subscription UI so the new
                // prices appear.
                computeScrollOffset();

            }
        }
    }


    /**
     * Does not call the base version, so cached subscription prices are not loaded here. Item data
     * is requested only for the first subscription's purchase SKU, so with three subscriptions
     * only one is queried.
     */
    @Override
    protected void refreshSubscriptionPrices() {
        if (amazonBilling == null) {
            showBestPriceText();
        }
        if (amazonBilling != null && subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0)
        {
            Set<String> skuSet = new HashSet<String>();
            skuSet.add(amazonBilling.getPurchaseSku(subscriptions.getSubsInfoAppData().get(0)));

            amazonBilling.requestItemData(skuSet);
        }
    }


    /**
     * Receipt callbacks are intentionally empty here.
     */
    @Override
    public void onReceipt(Receipt receipt)
    {

    }

    @Override
    public void onReceiptIssue(Receipt receipt, Issue issue)
    {

    }

    @Override
    public void onPurchaseStarted() {
    }

    /**
     * didRestore is ignored: every call shows the restored toast and forces a server reload with
     * errors shown.
     */
    @Override
    public void onPurchaseState(final boolean didRestore)
    {
        DialogHelper.dismissProgress();
        Toast.makeText(context, "Purchases restored. Refreshing data.", Toast.LENGTH_LONG).show();
        loadIssuesFromServer(true, true);
    }

    /**
     * Offline, only a toast is shown. Online, the work is passed to the presenter, which is
     * created first if needed.
     */
    @Override
    public void onAlreadyEntitled()
    {
        if (!DeviceUtils.isNetworkAvailable(context))
        {
            DialogHelper.showSaveToast(context);
        }
        else
        {
            if (storePresenter == null)
            {
                storePresenter = createPresenter();
            }

            storePresenter.onAlreadyEntitled();
        }
    }


    /**
     * Despite its name, only creates amazonBilling, with the same user-id handling as
     * createPresenter.
     */
    private void showBestPriceText()
    {
        amazonBilling = new AmazonBillingManager(context, null, this, this, new AmazonPurchasingObserver.UserIdListener() {
            @Override
            public void onUserId(String amazonUserId) {
                if (context == null)
                {
                    context = getActivity();
                }
                if (context == null || amazonUserId == null)
                {
                    getActivity().finish();
                }

                ActivityPmHome activity = (ActivityPmHome) getActivity();
                if (activity != null)
                {
                    activity.onUserDetailsMissing().saveAccount(context, amazonUserId);
                }
                else
                {
                    getActivity().finish();
                }

            }
        });
    }

}
