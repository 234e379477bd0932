/*
 * Receives callbacks from the Amazon in-app purchasing SDK and turns them into server checks and
 * app callbacks. When the SDK reports it is available, the observer asks for the user ID, which a
 * background AsyncTask hands to the UserIdListener. A purchase response shows a progress dialog
 * and, on success, sends the receipt to MagazineStoreApi. A purchase-updates response sends each
 * returned receipt through the same path in restore mode. Restores share the receiptCount and
 * completedCount fields, and the progress dialog is closed only once every receipt has answered,
 * whether it succeeded or not.
 */
package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.Map;
import java.util.Set;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
    private Context context;
    private SubsInfoAppData subsInfo;
    /**
     * Issue that consumable and entitled receipts are checked against. One constructor sets it;
     * otherwise fulfillReceipt builds it from a receipt SKU while it is still null and stores it
     * here.
     */
    private Issue issue;
    private final static String TAG = "Amazon-IAP";

    private UserIdListener listener;
    private final PurchaseEvents callback;
    private AnalyticsTracker2 tracker;
    /**
     * Number of receipts in the latest purchase-updates response. checkAllFulfilled compares
     * completedCount with it to decide when a restore is done.
     */
    private int receiptCount;
    /**
     * Incremented under the object lock once for each restored receipt whose server call has
     * answered, with either a response or an error.
     */
    private int completedCount;

    /**
     * Constructor for flows with no specific item. The issue stays null until fulfillReceipt
     * builds one from a receipt.
     */
    public AmazonPurchasingObserver(Context ctx, PurchaseEvents callback, AnalyticsTracker2 tracker, UserIdListener listener) {
        super(ctx);
        this.context = ctx;
        this.callback = callback;
        this.tracker = tracker;
        this.listener = listener;
    }

    /**
     * Constructor for buying a known issue. fulfillReceipt then checks consumable and entitled
     * receipts against this issue instead of one built from a SKU.
     */
    public AmazonPurchasingObserver(Context ctx, PurchaseEvents callback, AnalyticsTracker2 tracker, UserIdListener listener, Issue issue) {
        super(ctx);
        this.context = ctx;
        this.callback = callback;
        this.tracker = tracker;
        this.listener = listener;
        this.issue = issue;
    }

    /**
     * Constructor for subscription flows. It keeps the subscription data and leaves the issue
     * null.
     */
    public AmazonPurchasingObserver(Context ctx, PurchaseEvents callback, AnalyticsTracker2 tracker, UserIdListener listener, SubsInfoAppData subData) {
        super(ctx);
        this.context = ctx;
        this.callback = callback;
        this.tracker = tracker;
        this.listener = listener;
        this.subsInfo = subData;
    }

    /**
     * Receives the Amazon user ID. UserIdTask.doInBackground calls it on a worker thread, not the
     * main thread, and only when the request succeeded.
     */
    public interface UserIdListener {
        public void onUserId(String userId);
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Requesting the user ID here means onGetUserIdResponse follows each SDK start-up. The
        // sandbox flag is only logged.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

        // The status check and the listener call run in an AsyncTask, so the SDK callback returns
        // without waiting for the listener.
        UserIdTask task = new UserIdTask();
        task.execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

        Logger.verbose("AmazonPurchasing", itemDataResponse.toString());

        // Item data is only logged here. Any use of the prices is left to the PurchaseEvents
        // callback.
        callback.onItemData(itemDataResponse);
    }

    /**
     * Logs the items from an item data response on a worker thread, then flushes a tracker created
     * for this context.
     */
    private class ItemDataTask extends AsyncTask<ItemDataResponse, Void, Void> {
        @Override
        protected Void doInBackground(ItemDataResponse... params) {
            ItemDataResponse itemDataResponse = params[0];


            AnalyticsTracker2 tracker = DeviceUtils.createTracker(context);

            switch(itemDataResponse.getItemDataRequestStatus()) {
                // SUCCESSFUL_WITH_UNAVAILABLE_SKUS has no break. After logging the missing SKUs it
                // falls through and logs the available items as SUCCESSFUL does. Any other status
                // logs nothing.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Get unavailable SKUs.
                    for(String s : itemDataResponse.getUnavailableSkus()){
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    // Get items from response
                    Map<String,Item> items = itemDataResponse.getItemData();
                    for (String key : items.keySet()) {
                        Item i = items.get(key);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i
                                .getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    break;
                default:
                    break;
            }

            tracker.flush();

            return null;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        // The dialog is shown before the status is examined, so it stays up for the whole server
        // check of a successful purchase.
        DialogHelper.showLoadingProgress(context);
        handlePurchaseResponse(purchaseResponse);

    }

    private void handlePurchaseResponse(final PurchaseResponse purchaseResponse) {
        final Receipt receipt = purchaseResponse.getReceipt();

        // SUCCESSFUL goes to the server check. FAILED and INVALID_SKU both report
        // onPurchaseStarted. ALREADY_ENTITLED reports onAlreadyEntitled. Any other status does
        // nothing.
        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // Check server
                fulfillReceipt(receipt, false);
                break;
            case FAILED:
                Log.v(TAG, "Failed purchase for request");
                if (receipt != null) {
                    // If failure is a subscription or purchase. See which one it is
                    // And fire tracking for each
                    switch(receipt.getItemType()) {
                        // An entitled item records both a failed purchase for its SKU and a failed
                        // subscription. A subscription records only the failed subscription.
                        case ENTITLED:
                            tracker.trackPurchaseFailed(receipt.getSku());
                            tracker.trackSubscribeFailed();
                            break;
                        case SUBSCRIPTION:
                            tracker.trackSubscribeFailed();
                            break;
                        default:
                            break;
                    }
                }

                if (callback != null) {
                    callback.onPurchaseStarted();
                }
                break;
            case INVALID_SKU:
                Log.v(TAG, "Invalid Sku for request ");
                if (callback != null) {
                    callback.onPurchaseStarted();
                }
                break;
            case ALREADY_ENTITLED:
                if (callback != null) {
                    callback.onAlreadyEntitled();
                }
                break;
            default:
                // Do nothing
                break;
        }
    }


    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        handlePurchaseUpdates(purchaseUpdatesResponse);
    }

    private void handlePurchaseUpdates(PurchaseUpdatesResponse response) {
        // Restores the purchases of this user from their receipts
        Set<Receipt> receipts = response.getReceipts();
        // Stored before any fulfillment starts, so that checkAllFulfilled, which runs from each
        // server reply, has the target to compare against.
        receiptCount = receipts.size();

        Logger.verbose("Amazon-IAP", "Receipts to fulfill: " + receiptCount);

        // With no receipts no server call is made, so the false result and the dialog dismissal
        // happen here directly.
        if (receiptCount == 0) {
            if (callback != null) {
                callback.onPurchaseState(false);
            }
            DialogHelper.dismissProgress();
        } else {
            // Verify receipts for restoring purchases
            for (Receipt r : receipts) {
                fulfillReceipt(r, true);
            }
        }
    }

    /**
     * Checks one receipt with the store server through Volley. The restoring flag decides whether
     * replies feed the restore counters or go straight to the single-purchase callbacks. Receipt
     * types other than ENTITLED, CONSUMABLE and SUBSCRIPTION make no request.
     */
    private void fulfillReceipt(final Receipt receipt, final boolean restoring) {
        MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);

        switch(receipt.getItemType()) {
            case ENTITLED:
                // Handle as if it's a consumable. Fall through
            case CONSUMABLE:
                // We haven't inited an Issue class, make one
                if (issue == null)
                    issue = new Issue(receipt.getSku());

                // Sends the receipt's purchase token with the issue. Both listeners below branch
                // on restoring.
                dataVolley.purchaseAmazonIssue(context, issue, receipt.getPurchaseToken(), false, new Response.Listener<PurchaseIssueResponse>() {
                    @Override
                    public void onResponse(PurchaseIssueResponse response) {
                        // In restore mode the response's success flag is ignored, and every reply
                        // counts as one completed receipt.
                        if (restoring) {
                            onReceiptFulfilled();
                            checkAllFulfilled();
                        } else {
                            // A reply counts as a success only when it exists and its success flag
                            // is set. The callback then gets the issue returned by the server, not
                            // the local field.
                            if (response != null && response.success) {
                                if (callback != null) {
                                    callback.onReceiptIssue(receipt, response.getIssue());
                                }
                            } else {
                                // Failed to purchase on server
                                if (callback != null) {
                                    callback.onPurchaseStarted();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors also count toward completion, so one failing receipt cannot keep
                        // the restore from finishing.
                        if (restoring) {
                            onReceiptFulfilled();
                            checkAllFulfilled();
                        } else {
                            // Failed to purchase on server
                            if (callback != null) {
                                callback.onPurchaseStarted();
                            }
                        }
                    }
                });
                break;
            case SUBSCRIPTION:
                // Check subscription with server
                dataVolley.purchaseAmazonSubscription(context, receipt.getSku(), receipt.getPurchaseToken(), new Response.Listener<BaseJsonResponse>() {
                    @Override
                    public void onResponse(BaseJsonResponse response) {
                        if (restoring) {
                            onReceiptFulfilled();
                            checkAllFulfilled();
                        } else {
                            // On success the original Amazon receipt goes to onReceipt. A null or
                            // unsuccessful reply is reported as onPurchaseStarted, the same as a
                            // network error.
                            if (response != null && response.success) {
                                if (callback != null) {
                                    callback.onReceipt(receipt);
                                }
                            } else {
                                // Failed to purchase on server
                                if (callback != null) {
                                    callback.onPurchaseStarted();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (restoring) {
                            onReceiptFulfilled();
                            checkAllFulfilled();
                        } else {
                            // Failed to purchase on server
                            if (callback != null) {
                                callback.onPurchaseStarted();
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Checks the status and passes the ID to the listener only on SUCCESSFUL. Otherwise it only
     * logs.
     */
    private class UserIdTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            GetUserIdResponse getUserIdResponse = params[0];


            // Get the userId
            Boolean success;
            if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus
                    .SUCCESSFUL){
                String userId = getUserIdResponse.getUserId();
                if (listener != null) {
                    listener.onUserId(userId);
                }
                success = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                success = false;
            }

            return success;
        }
    }

    /**
     * Synchronized so that increments from different reply callbacks are not lost.
     */
    private synchronized void onReceiptFulfilled() {
        completedCount++;
    }

    /**
     * Fires onPurchaseState(true) once the number of answered receipts equals receiptCount. With
     * two receipts, the first reply makes 1 of 2 and nothing happens. The second makes 2 of 2,
     * fires the callback and closes the progress dialog.
     */
    protected synchronized void checkAllFulfilled() {
        if (completedCount == receiptCount) {
            if (callback != null) {
                callback.onPurchaseState(true);
            }
            DialogHelper.dismissProgress();
        }
    }
}
