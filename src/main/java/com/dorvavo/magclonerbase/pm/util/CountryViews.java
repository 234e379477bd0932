/*
 * Small view helpers for country data: a flag drawable found by country code, a label that names a
 * language, and hiding a ribbon view.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerbase.pm.views.NewRibbonView;

import java.util.Locale;

public class CountryViews {

    public static void loadFlag(Context context, String countryCode, ImageView image) {
        try {
            // The drawable is found by name, so country code "gb" needs a resource called flag_gb
            // in the app's package. Any exception is printed and the image is left as it was.
            int resId = context.getResources().getIdentifier("flag_" + countryCode, "drawable", context.getPackageName());
            image.setImageResource(resId);
            image.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setCountryLabel(String countryCode, String languageCode, TextView textView) {
        if (countryCode != null && languageCode != null) {
            // getDisplayLanguage names the language in the default locale, so "fr" shows as ":
            // French" on an English device. If either code is null, the text is left unchanged.
            Locale locale = new Locale(languageCode, countryCode);
            String language = locale.getDisplayLanguage();
            textView.setText(": " + language);
        }
    }

    public static void updateFlagVisibility(boolean isIssue, Context context, int id, int pricingTier, NewRibbonView newFlag) {
        // Only hides the ribbon, and only when one is passed.
        if(newFlag != null) newFlag.setVisibility(View.GONE);

    }
}
