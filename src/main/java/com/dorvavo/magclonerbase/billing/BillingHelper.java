/*
 * Talks to Play's in-app billing service (API version 3) through a bound AIDL interface.
 * startSetup binds the service and checks billing support, and service is set only after an OK
 * check; while it is null, the other calls report BILLING_UNAVAILABLE. queryInventory gathers
 * owned purchases and SKU details into one Inventory. launchPurchaseFlow starts the buy screen and
 * keeps the listener, item type and issue in fields until handleActivityResult passes the outcome
 * to finishPurchase. Only one purchase flow is tracked at a time, so a second launch overwrites
 * the stored state.
 */
package com.dorvavo.magclonerbase.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API 3) client: binds the Play billing service, reads prices and owned purchases,
 * runs the buy flow and consumes purchases. Results are delivered on the main thread.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);

        void onIssuePurchaseFinished(BillingResult result, Purchase info, Issue issue);

        void onRestoreFinished(BillingResult result, Purchase info);
    }

    private final Context context;
    /**
     * Inventory results and the setup fallback are posted through this main-looper handler so
     * their listeners run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    /**
     * This field and the three below hold the flow in progress; they are set when the buy intent
     * starts and read by handleActivityResult.
     */
    private int requestCode;
    private String purchaseItemType;
    private Issue purchaseIssue;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(final SetupFinishedListener listener) {
        // Pointing the intent at the Play Store package means only its billing service can be
        // bound.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connect(IInAppBillingService.Stub.asInterface(binder), listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the connection makes isSetupDone false, and later calls answer
                // BILLING_UNAVAILABLE; nothing here binds again.
                service = null;
            }
        };
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // When no service resolves or binding fails, setup still finishes: connect runs on the
        // main thread with a null service and reports BILLING_UNAVAILABLE.
        if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // No Play billing service to bind
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connect(IInAppBillingService.Stub.asInterface(null), listener);
                }
            });
        }
    }

    private void connect(IInAppBillingService billingService, SetupFinishedListener listener) {
        // Starting from BILLING_UNAVAILABLE makes a null service report that code; support is
        // checked for in-app items only.
        int response = BillingResponses.BILLING_UNAVAILABLE;
        try {
            if (billingService != null) {
                response = billingService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            }
        } catch (RemoteException e) {
            response = BillingResponses.REMOTE_EXCEPTION;
        }
        // The service is kept only on OK, so isSetupDone means setup succeeded, not merely that
        // binding happened.
        service = response == BillingResponses.OK ? billingService : null;
        listener.onSetupFinished(new BillingResult(response, null));
    }

    public boolean isSetupDone() {
        return service != null;
    }

    /**
     * Reads every owned purchase and the details of the given SKUs (either list may be null).
     */
    public void queryInventory(List<String> inappSkus, List<String> subsSkus, final InventoryListener listener) {
        // The queries run synchronously on the calling thread. Each step runs only while the
        // previous one returned OK, so the first failing code is reported, and the inventory is
        // delivered even then with whatever was gathered.
        final Inventory inventory = new Inventory();
        int response = BillingResponses.BILLING_UNAVAILABLE;
        try {
            if (service != null) {
                response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                if (response == BillingResponses.OK) response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response == BillingResponses.OK && inappSkus != null) response = querySkuDetails(inventory, ITEM_TYPE_INAPP, inappSkus);
                if (response == BillingResponses.OK && subsSkus != null) response = querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus);
            }
        } catch (RemoteException e) {
            response = BillingResponses.REMOTE_EXCEPTION;
        } catch (JSONException e) {
            response = BillingResponses.BAD_RESPONSE;
        }
        final BillingResult result = new BillingResult(response, null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Reads owned items page by page, following the continuation token until it is missing or
     * empty.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BillingResponses.OK) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are required because they are paired by index: the i-th signature belongs
            // to the i-th purchase.
            if (data == null || signatures == null) return BillingResponses.BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BillingResponses.OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
        // The service takes at most 20 SKUs per request
        for (int i = 0; i < skus.size(); i += 20) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + 20, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = getResponseCode(details);
            if (response != BillingResponses.OK) return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) return BillingResponses.BAD_RESPONSE;
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BillingResponses.OK;
    }

    /**
     * Starts the Play buy screen; its result must be passed to handleActivityResult. A flow that
     * cannot start finishes at once with the failing response.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, PurchaseFinishedListener listener, Issue issue) {
        int response = BillingResponses.BILLING_UNAVAILABLE;
        try {
            if (service != null) {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
                response = getResponseCode(buyIntentBundle);
                // A null bundle has already been mapped to BAD_RESPONSE by getResponseCode.
                PendingIntent buyIntent = buyIntentBundle == null ? null : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                if (response == BillingResponses.OK && buyIntent != null) {
                    // The flow state is stored before the intent starts so that
                    // handleActivityResult can match the code and route the result.
                    this.requestCode = requestCode;
                    purchaseItemType = itemType;
                    purchaseIssue = issue;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // An OK with no BUY_INTENT counts as BAD_RESPONSE, so a listener is never told OK
                // without a buy screen.
                if (response == BillingResponses.OK) response = BillingResponses.BAD_RESPONSE;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = BillingResponses.REMOTE_EXCEPTION;
        }
        // On failure the listener is called at once, on the caller's thread, with a null purchase.
        finishPurchase(listener, new BillingResult(response, "Unable to buy " + sku), null, issue);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that do not belong to the pending flow return false, so the activity can handle
        // them itself.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before the callback, so a repeated result with the same code is
        // ignored.
        purchaseListener = null;
        // Missing intent data counts as BAD_RESPONSE, and a missing RESPONSE_CODE extra counts as
        // OK.
        int response = data == null ? BillingResponses.BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BillingResponses.OK);
        Purchase purchase = null;
        // Any activity result other than RESULT_OK counts as a user cancel, whatever code the
        // extras held.
        if (resultCode != Activity.RESULT_OK) {
            response = BillingResponses.USER_CANCELED;
        } else if (response == BillingResponses.OK) {
            try {
                purchase = new Purchase(purchaseItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException | NullPointerException e) {
                response = BillingResponses.BAD_RESPONSE;
            }
        }
        // purchaseIssue is not cleared here; it stays until the next launch overwrites it.
        finishPurchase(listener, new BillingResult(response, null), purchase, purchaseIssue);
        return true;
    }

    private void finishPurchase(PurchaseFinishedListener listener, BillingResult result, Purchase purchase, Issue issue) {
        // A non-null issue selects the issue callback, and everything else goes to
        // onPurchaseFinished.
        if (issue != null) {
            listener.onIssuePurchaseFinished(result, purchase, issue);
        } else {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    public void consume(Purchase purchase) {
        try {
            // Without a service the consume is skipped and BILLING_UNAVAILABLE is logged; the
            // outcome is only logged either way.
            int response = service == null ? BillingResponses.BILLING_UNAVAILABLE
                    : service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            Logger.verbose(TAG, "Consume " + purchase.getSku() + ": " + BillingResponses.describe(response));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A bundle without RESPONSE_CODE counts as OK, and a null bundle counts as BAD_RESPONSE.
        return bundle == null ? BillingResponses.BAD_RESPONSE : bundle.getInt("RESPONSE_CODE", BillingResponses.OK);
    }
}
