/*
 * Holds the product listings and owned purchases from one inventory query, in two maps keyed by
 * SKU; only the billing package can fill it, and others only read it.
 */
package com.dorvavo.magclonerbase.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Products and owned purchases returned by one inventory query, keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.sku, details);
    }

    void addPurchase(Purchase purchase) {
        // A later purchase with the same SKU replaces the earlier one, so each SKU keeps one
        // purchase.
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
