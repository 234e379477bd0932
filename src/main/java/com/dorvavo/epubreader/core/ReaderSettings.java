/*
 * Stores the reader's text size as an int under one key in the app's default SharedPreferences.
 * When nothing has been saved, TEXT_SIZE_NORMAL is read back.
 */
package com.dorvavo.epubreader.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReaderSettings {

    /**
     * Five presets from 60 to 140 in steps of 20, with 100 as the default.
     */
    public static final int TEXT_SIZE_TINY = 60;
    public static final int TEXT_SIZE_SMALL = 80;
    public static final int TEXT_SIZE_NORMAL = 100;
    public static final int TEXT_SIZE_LARGE = 120;
    public static final int TEXT_SIZE_HUGE = 140;

    public static final double LINE_SPACING = 1.2;

    private static final String PREF_KEY_TEXT_SIZE = "textsize";

    public static int getTextSize(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_KEY_TEXT_SIZE, TEXT_SIZE_NORMAL);
    }

    /**
     * Any int is stored as given, not only the presets. commit writes synchronously before
     * returning.
     */
    public static void setTextSize(Context context, int textSize){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(PREF_KEY_TEXT_SIZE, textSize);
        edit.commit();
    }

}
