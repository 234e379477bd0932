/*
 * Stores four feature-visibility flags taken from an AppParams object in the private "ParamPrefs"
 * preferences and reads them back singly. saveParams writes them as one batch, and each getter
 * reopens the same preferences on every call, so callers need nothing beyond a Context.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.datamodel.v5.AppParams;

public class AppParamPrefs {

    private static final String KEY_VOUCHER_LOGIN = "voucherlogin";
    private static final String KEY_SHOW_PURCHASING = "showpurchasing";
    private static final String KEY_VOUCHER = "voucher";
    private static final String KEY_SHOW_WELCOME = "showwelcome";

    public static boolean isVoucherEnabled(Context ctx) {
        // Every flag here defaults to true until saveParams has run.
        return getPrefs(ctx).getBoolean(KEY_VOUCHER, true);
    }

    public static boolean isShowPurchasing(Context ctx) {
        return getPrefs(ctx).getBoolean(KEY_SHOW_PURCHASING, true);
    }

    /**
     * The ShowLogin flag: the login button and the e-mail account features follow it.
     */
    public static boolean isVouchersAvailable(Context ctx) {
        return getPrefs(ctx).getBoolean(KEY_VOUCHER_LOGIN, true);
    }

    public static boolean isShowWelcome(Context ctx) {
        return getPrefs(ctx).getBoolean(KEY_SHOW_WELCOME, true);
    }

    /**
     * Reads the same key as isShowPurchasing, so the two always return the same value.
     */
    public static boolean isPurchasingVisible(Context ctx) {
        return getPrefs(ctx).getBoolean(KEY_SHOW_PURCHASING, true);
    }

    public static void saveParams(Context ctx, AppParams params) {
        SharedPreferences.Editor e = getEditor(ctx);
        // ShowLogin is stored under the voucherlogin key, which isVouchersAvailable reads.
        e.putBoolean(KEY_VOUCHER_LOGIN, params.ShowLogin);
        e.putBoolean(KEY_SHOW_PURCHASING, params.ShowPurchasing);
        e.putBoolean(KEY_VOUCHER, params.ShowVouchers);
        e.putBoolean(KEY_SHOW_WELCOME, params.ShowWelcomeScreen);
        // commit() writes the four keys together and synchronously, so a getter called right after
        // this returns sees the new values.
        e.commit();
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("ParamPrefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context ctx) {
        return getPrefs(ctx).edit();
    }
}
