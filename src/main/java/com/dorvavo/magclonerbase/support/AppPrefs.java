/*
 * Two one-shot flags kept in preferences through AppPreferences helpers. Each method returns the
 * stored value, which defaults to true, and then stores false, so only the first call ever returns
 * true. commit writes synchronously, so the flag is saved before the method returns.
 */
package com.dorvavo.magclonerbase.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.preferences.AppPreferences;

public class AppPrefs extends AppPreferences {

    private static final String SHOULD_SHOW_NAV_DRAWER_KEY = "prefsshouldshownavdrawer";
    private static final String SHOULD_ANIMATE_SPECIALS_KEY = "prefsshouldanimatespecials";

    public static boolean shouldShowNavDrawer(Context context) {
        // First call: nothing is stored, so this reads true, stores false and returns true; every
        // later call returns false.
        boolean shouldShow = getPrefs(context).getBoolean(SHOULD_SHOW_NAV_DRAWER_KEY, true);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(SHOULD_SHOW_NAV_DRAWER_KEY, false);
        editor.commit();
        return shouldShow;
    }


    public static boolean shouldAnimateSpecials(Context context) {
        boolean shouldShow = getPrefs(context).getBoolean(SHOULD_ANIMATE_SPECIALS_KEY, true);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(SHOULD_ANIMATE_SPECIALS_KEY, false);
        editor.commit();
        return shouldShow;
    }
}
