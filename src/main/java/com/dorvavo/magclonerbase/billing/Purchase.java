/*
 * Parses one purchase's JSON into its order id, SKU and token, and keeps the raw JSON, its
 * signature and the item type given by the caller.
 */
package com.dorvavo.magclonerbase.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the raw JSON and its signature are kept so the
 * store server can verify them.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        // Invalid JSON throws JSONException before any field is set.
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        // The "token" key wins over "purchaseToken"; with neither, optString yields an empty
        // string, as it also does for a missing orderId or productId.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.originalJson = json;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTransactionId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
