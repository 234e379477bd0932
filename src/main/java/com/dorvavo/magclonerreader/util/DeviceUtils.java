/*
 * Answers device questions for the rest of the app: form-factor flags read from boolean resources,
 * network state from ConnectivityManager, a screen-size class, an analytics tracker and
 * locale-aware amount parsing. The methods are independent static helpers with no shared state.
 * getScreenSize builds on isSmallScreen, and createTracker builds on isTablet together with
 * account and request data.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DeviceUtils {

    private static final String ANALYTICS_ID = "UA-XXXXXXXX-X";

    public enum ScreenSize {
        NONE,
        NORMAL,
        HIGHRES
    }

    public static boolean isTablet(Context context) {
        // A null context yields false here, while isSmallScreen and isCustomFlagEnabled below
        // dereference it directly.
        return context == null ? false : context.getResources().getBoolean(AppResources.BoolRes.isTablet);
    }

    public static boolean isSmallScreen(Context context) {
        return context.getResources().getBoolean(AppResources.BoolRes.smallScreen);
    }

    public static boolean isCustomFlagEnabled(Context context) {
        return context.getResources().getBoolean(AppResources.BoolRes.customFlag);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (hasNetworkPermission(context)) {
            ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                return false;
            }

            return true;
        }
        // Without ACCESS_NETWORK_STATE granted the connection can't be queried, and this reports
        // true.
        return true;
    }

    public static boolean isWifiConnected(Context context) {
        if (hasNetworkPermission(context)) {
            ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // The type name must equal "WIFI" exactly; a missing or disconnected network, or any
            // other type, gives false.
            if (netInfo == null ||
                !netInfo.isConnected() ||
                !netInfo.getTypeName()
                        .equals("WIFI")) {
                return false;
            }

            return true;
        }
        return true;
    }

    private static boolean hasNetworkPermission(Context ctx) {
        String perm = android.Manifest.permission.ACCESS_NETWORK_STATE;
        int res = ctx.checkCallingOrSelfPermission(perm);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Example: small-screen resource true, device score 300 and a 720x1280 display give min 720 >
     * 700, so HIGHRES. A 480x800 display gives NORMAL, a width of exactly 700 also gives NORMAL,
     * and a score below 256 gives NONE whatever the size.
     */
    public static ScreenSize getScreenSize(Context context) {
        ScreenSize result;

        if (isSmallScreen(context)) {
            boolean hasXLargeScreen = DeviceFeatures.getDeviceScore(context) >= 256;

            if (!hasXLargeScreen) {
                result = ScreenSize.NONE;
            } else {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int width;
                // Display.getSize needs API 13; older releases fall back to getWidth and
                // getHeight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    // Taking the shorter side gives the same result in portrait and landscape.
                    width = Math.min(size.x, size.y);
                } else {
                    width = Math.min(display.getWidth(), display.getHeight());
                }
                result = width > 700 ? ScreenSize.HIGHRES : ScreenSize.NORMAL;
            }
        } else {
            result = ScreenSize.NONE;
        }

        return result;
    }

    public static AnalyticsTracker2 createTracker(Context context) {
        AnalyticsTracker2 tracker;
        AccountManager2.AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        ContentRequests appKey = ContentRequests.getInstance(context);
        String platform = appKey.getPlatform(context);
        int storeId = appKey.getStoreId(context);

        // Only tablets pass ANALYTICS_ID; phones use the factory without it. Both branches pass
        // the same app name, version string, store, platform and user id.
        if (DeviceUtils.isTablet(context)) {
            tracker = AnalyticsTracker2.getInstanceWithAnalyticsId(
                context,
                context.getString(AppResources.StringRes.appName),
                "4.13.3",
                ANALYTICS_ID,
                storeId,
                platform,
                accountDetails.getUserId());
        } else {
            tracker = AnalyticsTracker2.getInstance(
                context,
                context.getString(AppResources.StringRes.appName),
                "4.13.3",
                storeId,
                platform,
                accountDetails.getUserId());
        }

        return tracker;
    }

    /**
     * Strips every character except digits, '.' and ',' before locale parsing. "$1,234.50" with
     * Locale.US and "1.234,50" with Locale.GERMANY both give 1234.50. A leading minus is stripped
     * too, so "-5" becomes 5. Text with no digits leaves an empty string, which parse rejects with
     * ParseException.
     */
    public static BigDecimal parseAmount(String text, Locale source) throws ParseException {
        NumberFormat nf = NumberFormat.getNumberInstance(source);
        // setParseBigDecimal makes parse return BigDecimal rather than Long or Double, which the
        // cast at the return relies on.
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).setParseBigDecimal(true);
        }

        return (BigDecimal) nf.parse(text.replaceAll("[^\\d.,]", ""));
    }
}
