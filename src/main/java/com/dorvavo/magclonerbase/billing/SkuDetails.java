package com.dorvavo.magclonerbase.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product: the formatted price, the price in micros and the currency code.
 */
public class SkuDetails {
    final String sku;
    private final String price;
    private final long priceMicros;
    private final String currencyLocale;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
        priceMicros = o.optLong("price_amount_micros");
        currencyLocale = o.optString("price_currency_code");
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyLocale() {
        return currencyLocale;
    }
}
