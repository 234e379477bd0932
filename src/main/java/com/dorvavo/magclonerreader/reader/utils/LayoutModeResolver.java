package com.dorvavo.magclonerreader.reader.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.dorvavo.magclonerreader.preferences.ReaderPreferences;

/**
 * Portrait shows one page per pager item; landscape shows a two-page spread unless the double-page
 * preference is off.
 */
public class LayoutModeResolver {

    public enum LayoutMode {
        PORTRAIT, LANDSCAPE_SINGLE_PAGE, LANDSCAPE_DOUBLE_PAGE
    }

    public static LayoutMode resolveLayoutMode(Context context) {
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return LayoutMode.PORTRAIT;
        }
        return ReaderPreferences.isDoublePageLandscape(context) ? LayoutMode.LANDSCAPE_DOUBLE_PAGE : LayoutMode.LANDSCAPE_SINGLE_PAGE;
    }
}
