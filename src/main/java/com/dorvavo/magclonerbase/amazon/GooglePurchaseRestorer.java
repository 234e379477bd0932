/*
 * Restores Google Play purchases. It queries the inventory through GooglePurchasing, asks it to
 * restore each owned purchase, and counts the replies down in pendingCount. When the count reaches
 * zero, or there was nothing to restore, it calls completeRestore on GooglePurchasing, shows a
 * toast and calls RestoreCallback.
 */
package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.widget.Toast;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.billing.BillingHelper.InventoryListener;
import com.dorvavo.magclonerbase.billing.BillingHelper.PurchaseFinishedListener;
import com.dorvavo.magclonerbase.billing.BillingResult;
import com.dorvavo.magclonerbase.billing.Inventory;
import com.dorvavo.magclonerbase.billing.Purchase;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.List;

public class GooglePurchaseRestorer {
	private static final String TAG = "GooglePurchasingRestore";

	private Context context;
	private GooglePurchasing purchasing;
    /**
     * Purchases still waiting for onRestoreFinished. It is set from the inventory size and
     * decremented once per reply.
     */
    private int pendingCount;
    private RestoreCallback callback;
    public interface RestoreCallback {
        void onRestoreComplete();
	}

    private InventoryListener inventoryListener = new InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			// A failed query ends the restore with a warning alert. Neither completeRestore nor
			// the restore callback runs on that path.
			if (result.isFailure()) {
                DialogHelper.dismissProgress();
                DialogHelper.showWarningAlert(context);
			} else {
				List<Purchase> purchases = inventory.getAllPurchases();
                pendingCount = purchases.size();

				if (pendingCount == 0) {
					Logger.verbose(TAG, "No purchases to restore");
                    finishRestore();
				} else {
					Logger.verbose(TAG, "Restoring " + pendingCount + " purchases");
					for (Purchase purchase : purchases) {
						purchasing.restorePurchase(purchase, purchaseListener);
					}
				}
			}
		}
	};

    /**
     * Only the restore path is used. This listener ignores the other two purchase callbacks.
     */
    private PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener() {
		@Override
		public void onRestoreFinished(BillingResult result, Purchase info) {
			onPurchaseRestored(result, info);
		}

		@Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            // Not handled by this class
		}

		@Override
        public void onIssuePurchaseFinished(BillingResult result, Purchase info, Issue issue) {
            // Not handled by this class
		}
	};

	public GooglePurchaseRestorer(Context context, GooglePurchasing purchasing, RestoreCallback callback) {
		this.context = context;
		this.purchasing = purchasing;
        this.callback = callback;
	}

	public void restorePurchases() {
        // The query answers through inventoryListener, which starts the restore of each purchase.
        purchasing.queryInventory(inventoryListener);
        Logger.verbose(TAG, "Getting purchases for restore");

		// Notify user that purchases are being restored
		Toast.makeText(context, R.string.toast_restoring_purchases, Toast.LENGTH_LONG).show();
	}

    /**
     * Synchronized so that concurrent replies decrement the shared count one at a time. With three
     * purchases, the third reply takes pendingCount from 1 to 0 and finishes the restore.
     */
    protected synchronized void onPurchaseRestored(BillingResult result, Purchase purchase) {
        pendingCount--;
        Logger.verbose(TAG,"Restore single purchase complete");

		// A successful restore whose SKU starts with the fixed tier prefix is consumed through
		// GooglePurchasing. Other SKUs are only counted.
		if (result.isSuccess() && purchase.getSku().startsWith("com.triactivemedia.tier")) {
			if (purchasing != null) {
                purchasing.consumePurchase(purchase);
			}
		}

        if (pendingCount == 0) {
            finishRestore();
        }
	}

    private void finishRestore() {
        Logger.verbose(TAG, "Restore all purchases complete");
        purchasing.completeRestore();

        Toast.makeText(context, R.string.toast_restore_complete, Toast.LENGTH_SHORT).show();

        if (callback != null) {
            callback.onRestoreComplete();
        }
    }
}
