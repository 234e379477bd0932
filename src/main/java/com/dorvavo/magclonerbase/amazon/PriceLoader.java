package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.widget.TextView;

import com.dorvavo.magclonerbase.billing.BillingHelper;
import com.dorvavo.magclonerbase.billing.BillingResult;
import com.dorvavo.magclonerbase.billing.Inventory;
import com.dorvavo.magclonerbase.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches single store prices for list items, caches them in PricePreferences and writes them into
 * the waiting text view. Requests made before the billing service is ready are sent once it is.
 */
public class PriceLoader {

    private static PriceLoader instance;

    private final Context context;
    private final BillingHelper helper;
    private final ArrayList<Runnable> pending = new ArrayList<>();
    private boolean ready;

    public static synchronized PriceLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PriceLoader(context.getApplicationContext());
        }
        return instance;
    }

    private PriceLoader(Context context) {
        this.context = context;
        helper = new BillingHelper(context);
        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                ready = result.isSuccess();
                if (ready) {
                    for (Runnable request : pending) {
                        request.run();
                    }
                }
                pending.clear();
            }
        });
    }

    /**
     * The view is tagged with the SKU, so a recycled view that moved on to another SKU is left alone.
     */
    public void fetchPrice(final String sku, final TextView view, final String prefix) {
        view.setTag(sku);
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // The SKU may be a product or a subscription
                List<String> skus = Collections.singletonList(sku);
                helper.queryInventory(skus, skus, new BillingHelper.InventoryListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                        SkuDetails details = result.isSuccess() ? inventory.getSkuDetails(sku) : null;
                        if (details != null) {
                            PricePreferences.savePrice(context, sku, details.getPrice());
                            if (sku.equals(view.getTag())) {
                                view.setText(prefix + details.getPrice());
                            }
                        }
                    }
                });
            }
        };
        if (ready) {
            request.run();
        } else {
            pending.add(request);
        }
    }
}
