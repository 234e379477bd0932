/*
 * Caches store prices in the app's default SharedPreferences. Each value has its own key, built
 * from a fixed prefix plus an issue SKU or a subscription tier. Each save method writes its values
 * through one editor and applies them asynchronously. Loads return null for a missing string and 0
 * for a missing micros value.
 */
package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PricePreferences {

    /**
     * For SKU "abc" the three issue keys are issuehumanprice_abc, issuepricemicros_abc and
     * issuecurrencylocale_abc, so different SKUs never share a key.
     */
    private static final String ISSUE_HUMAN_PRICE_PREFIX = "issuehumanprice_";
    private static final String ISSUE_PRICE_MICROS_PREFIX = "issuepricemicros_";
    private static final String ISSUE_CURRENCY_LOCALE_PREFIX = "issuecurrencylocale_";

    /**
     * Tier numbers are appended as decimal text, so tier 2 gives subhumanprice_2, subpricemicros_2
     * and subcurrencylocale_2.
     */
    private static final String SUB_HUMAN_PRICE_PREFIX = "subhumanprice_";
    private static final String SUB_PRICE_MICROS_PREFIX = "subpricemicros_";
    private static final String SUB_CURRENCY_LOCALE_PREFIX = "subcurrencylocale_";

    public static void saveIssuePrices(Context ctx, String sku, String humanPrice, long priceMicros, String currencyLocale) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(ISSUE_HUMAN_PRICE_PREFIX + sku, humanPrice);
        editor.putLong(ISSUE_PRICE_MICROS_PREFIX + sku, priceMicros);
        editor.putString(ISSUE_CURRENCY_LOCALE_PREFIX + sku, currencyLocale);

        // apply commits the three values together in memory, writes them to disk in the background
        // and returns no result.
        editor.apply();
    }

    public static String loadIssueHumanPrice(Context ctx, String sku) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(ISSUE_HUMAN_PRICE_PREFIX + sku, null);
    }

    public static long loadIssuePriceMicros(Context ctx, String sku) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns 0 both for a missing entry and for a stored zero price.
        return settings.getLong(ISSUE_PRICE_MICROS_PREFIX + sku, 0);
    }

    public static String loadIssueCurrencyLocale(Context ctx, String sku) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(ISSUE_CURRENCY_LOCALE_PREFIX + sku, null);
    }

    /**
     * Stores the price under the bare SKU with no prefix, so it shares its key space with every
     * other default preference of the app.
     */
    public static void savePrice(Context ctx, String sku, String price) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(sku, price);
        editor.apply();
    }

    public static String loadPrice(Context ctx, String sku) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(sku, null);
    }

    public static void saveSubPrices(Context ctx, int tier, String humanPrice, long priceMicros, String currencyLocale) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SUB_HUMAN_PRICE_PREFIX + tier, humanPrice);
        editor.putLong(SUB_PRICE_MICROS_PREFIX + tier, priceMicros);
        editor.putString(SUB_CURRENCY_LOCALE_PREFIX + tier, currencyLocale);

        editor.apply();
    }

    public static String loadSubHumanPrice(Context ctx, int tier) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(SUB_HUMAN_PRICE_PREFIX + tier, null);
    }

    public static long loadSubPriceMicros(Context ctx, int tier) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getLong(SUB_PRICE_MICROS_PREFIX + tier, 0);
    }

    public static String loadSubCurrencyLocale(Context ctx, int tier) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(SUB_CURRENCY_LOCALE_PREFIX + tier, null);
    }
}
