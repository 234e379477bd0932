/*
 * Store home screen that routes pricing, purchases and restores through an AmazonBillingManager,
 * which loadPrintSubs creates lazily and onResume creates again. Issues go from refreshIssuePrices
 * to the manager, and item data comes back through onItemData. There the prices are written onto
 * the issues and cached in PricePreferences, and the lists are rebuilt. Each purchase,
 * subscription and restore entry point first creates the manager if it is null. updateListPadding
 * starts a one-time automatic restore and sets restorePending, so onPurchaseState can follow it
 * with a contact alert.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.AmazonBillingManager;
import com.dorvavo.magclonerbase.amazon.AmazonPurchasingObserver;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseEvents;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StoreHomeFragment extends BrandedFragmentHomeBase implements PurchaseEvents {


	private static final String TAG = "GoogleHome";
	private AmazonBillingManager billingHelper;
	/**
	 * Set when the automatic restore starts, and only ever set to true in this class.
	 */
	private boolean restorePending;

	@Override
	protected void refreshIssuePrices() {
		super.refreshIssuePrices();
		// Special-edition apps skip store pricing for issues.
		if(!AppHelper.isSpecialEdition(context)) {
			Logger.verbose("AmazonHome", "Starting get issue prices");
			if(billingHelper == null) loadPrintSubs();

			billingHelper.onIssuesLoaded(issues);
		}
	}

	@Override protected void refreshSubscriptionPrices() {
		//See if the sub is loaded from amazon!
		if(billingHelper != null && subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0) {
			Set<String> skus = new HashSet<>();
			skus.add(billingHelper.getPurchaseSku(subscriptions.getSubsInfoAppData().get(0)));
			billingHelper.requestItemData(skus);
		}
		updateListPadding();
	}

	private void loadPrintSubs() {
		// The user-ID callback saves the ID as the account through the host activity's
		// onUserDetailsMissing result. It finishes the activity when no context or user ID is
		// available, or when the activity is not there.
		billingHelper = new AmazonBillingManager(context, null, this, this, new AmazonPurchasingObserver.UserIdListener() {
			@Override
			public void onUserId(String amazonUserId) {
				if(context == null) context = getActivity();
				if(context == null || amazonUserId == null) {
					getActivity().finish();
				}
				ActivityBrandedHome activity = (ActivityBrandedHome) getActivity();
				if (activity != null) {
					activity.onUserDetailsMissing().saveAccount(context, amazonUserId);
				} else {
					getActivity().finish();
				}

			}
		});
	}

	@Override
	public void launchSubscriptionPurchase(SubsInfoAppData result) {
		if(billingHelper == null) loadPrintSubs();
		billingHelper.onSubsInfoLoaded(result);
	}

	@Override
	public void onItemData(ItemDataResponse itemDataResponse) {
		if (DeviceUtils.isNetworkAvailable(context)) {
			if(issues == null) return;

			// Counts paid issues (tier above 0), e.g. tiers 0, 0, 2 give 1 and the update
			// proceeds; if all are 0, nothing is reported, removed or repriced.
			int notFree = 0;
			for (Issue is : issues) {
				if (is.getPricingTier() > 0) notFree++;
			}

			if (notFree != 0) {
				//Throw the issues to Volley for reporting
				Set<String> missingItems = itemDataResponse.getUnavailableSkus();
				if (missingItems.size() > 0) {
					MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
					dataVolley.reportMissingInAppProducts(context, "Missing IAPs - " + getString(R.string.app_name),
							"Amazon: " + DeviceUtils.isTablet(context) + "\n\n" + missingItems.toString());

					ArrayList<Issue> issuesToRemove = new ArrayList<>();
					//Check to see if any issues need removing from the adapter
					for (String missingSku : missingItems) {
						for (Issue issue : issues) {
							if (issue.getAmazonSku() != null && issue.getAmazonSku().equals(missingSku)) {
								if (!issue.isFree() && !issue.isOwned()) {
									issuesToRemove.add(issue);
								}
							}
						}
					}
					issues.removeAll(issuesToRemove);
				}

				//Add prices
				Map<String, Item> items = itemDataResponse.getItemData();
				// Only ENTITLED items set prices: the first issue with that SKU gets the price,
				// which is cached under its in-app purchase string. Subscription items and
				// per-item exceptions change nothing.
				for (String key : items.keySet()) {
					try {
						Item item = items.get(key);
						if (item != null && item.getItemType() == Item.ItemType.ENTITLED) {
							//Update issues with price
							for (Issue issue : issues) {
								if (issue.getAmazonSku() != null && issue.getAmazonSku().equals(item.getSku())) {
									issue.setHumanPrice(item.getPrice());
									PricePreferences.saveIssuePrices(context, issue.getAndroidInAppPurchaseString(), item.getPrice(), 0L, "");
									break;
								}
							}
						} else if (item != null && item.getItemType() == Item.ItemType.SUBSCRIPTION) {
						}
					} catch (Exception ex) {
					}
				}
				//Update
				bindLatestIssue();
				setupIssueLists();
				showBestPriceText();
			}
		}
	}

	@Override
	public void onReceipt(Receipt reciept) {
	}

	@Override
	public void onReceiptIssue(Receipt receipt, Issue issue) {
	}

	@Override
	public void onPurchaseStarted() {
	}

	@Override
	public void onPurchaseState(boolean didRestore) {
		// Each purchase-state event shows the restored toast and reloads the layout; the contact
		// alert only follows a restore while restorePending is set.
		DialogHelper.dismissProgress();
		Toast.makeText(context, "Purchases restored. Refreshing data.", Toast.LENGTH_LONG).show();
		loadHomeLayout(true, true);
		if(didRestore && restorePending) {
			DialogHelper.showContactAlert(context);
		}
	}

	@Override
	public void onPurchaseFailed() {
		DialogHelper.dismissProgress();
	}

	@Override
	public void onAlreadyEntitled() {
		if(!DeviceUtils.isNetworkAvailable(context)) {
			DialogHelper.showSaveToast(context);
		} else {
			if (billingHelper == null) loadPrintSubs();
			billingHelper.onAlreadyEntitled();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates a new manager on each resume, replacing any earlier one.
		loadPrintSubs();
	}

	@Override
	public void launchIssuePurchase(Issue issue) {
		if(billingHelper == null) loadPrintSubs();
		billingHelper.purchaseIssue(context, issue, issue.getAmazonSku());
	}

	@Override
	protected void launchSubscribeAndBuy(Issue issue) {
		if(billingHelper == null) loadPrintSubs();
		billingHelper.redeemIssueCredit(true, issue);
	}

	@Override
	protected void updateListPadding() {
		//Restore purchases once automatically so these users do not have to login
		if(AppHelper.isAutoRestoreApp(context) && !AppPreferences.hasRestored(context)) {
			AppPreferences.setHasRestored(context, true);
			onAlreadyEntitled();
			restorePending = true;
		}
	}

	@Override
	protected void openSubscriptionPopup() {
		if(billingHelper == null) loadPrintSubs();
		// Opens the purchase flow for the first subscription entry only.
		billingHelper.onSubsInfoLoaded(subscriptions.getSubsInfoAppData().get(0));
	}

	@Override
	protected void computeScrollOffset() {
		//Should we support ADM?
		boolean admAvailable = false;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			admAvailable = true;
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			Logger.error("PUSH", "ADM is missing");
		}

		if (admAvailable) {
			try {
				ADM adm = new ADM(context);
				if (adm.getRegistrationId() == null) {
					Logger.verbose("PUSH", "registering user");
					adm.startRegister();
				}
			} catch (SecurityException sex) {
				sex.printStackTrace();
				Logger.error("PUSH", "Missing the permission in the manifest!!!!!!");
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.error("PUSH", "Error initialising ADM");
			}
		}
	}
}
