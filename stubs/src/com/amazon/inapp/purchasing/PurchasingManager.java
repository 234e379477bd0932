// Stand-in for Amazon in-app purchasing v1 PurchasingManager: answers unpaid (no item data, purchases fail,
// no receipts); the user id is a local one kept in preferences so sign-in runs.
package com.amazon.inapp.purchasing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;
    private static int requestCount;

    public static void registerObserver(final BasePurchasingObserver newObserver) {
        observer = newObserver;
        // Posts onSdkAvailable(true) at once on the main thread; in the real SDK that flag tells
        // whether the app runs in sandbox mode, so this stub always reports sandbox.
        handler.post(() -> newObserver.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        final BasePurchasingObserver target = observer;
        SharedPreferences prefs = target.context.getSharedPreferences("amazon_iap_standin", 0);
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
        final GetUserIdResponse response = new GetUserIdResponse(nextRequestId(), prefs.getString("user_id", null),
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL);
        handler.post(() -> target.onGetUserIdResponse(response));
        return response.getRequestId();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver target = observer;
        final ItemDataResponse response = new ItemDataResponse(nextRequestId(), new HashSet<>(skus));
        handler.post(() -> target.onItemDataResponse(response));
        return response.getRequestId();
    }

    /**
     * The sku is ignored.
     */
    public static String initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver target = observer;
        handler.post(() -> target.onPurchaseResponse(new PurchaseResponse()));
        return nextRequestId();
    }

    /**
     * The offset is ignored.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final BasePurchasingObserver target = observer;
        handler.post(() -> target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse()));
        return nextRequestId();
    }

    private static synchronized String nextRequestId() {
        return "standin-" + (++requestCount);
    }
}
