/*
 * Static checks on the running device. They cover the app's maximum heap, used to choose how many
 * download threads run, the status bar height, and API level gates. Most of the feature gates
 * simply return whether the platform is at least KitKat or Lollipop.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.os.Build;

/**
 * Platform-level and device capability checks.
 */
public class DeviceFeatures {

    /**
     * The heap available to the app in megabytes; 256 or more counts as a capable device.
     */
    public static int getDeviceScore(Context context) {
        // maxMemory is in bytes; dividing by 1024*1024 gives whole megabytes, so a 512 MB heap
        // scores 512.
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    public static int getDownloadThreadCount(Context context) {
        // For example, a score of 512 gives 4 threads and a score of 192 gives 2.
        return getDeviceScore(context) >= 256 ? 4 : 2;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimension by name, and gives 0 when the resource is not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Translucent status bar for the welcome tour */
    public static boolean isFeatureEnabled() {
        return isKitKatOrLater();
    }

    public static boolean isTranslucentStatusSupported() {
        return isKitKatOrLater();
    }

    public static boolean isImmersiveSupported() {
        return isKitKatOrLater();
    }

    /** Progress tints from the home layout colours */
    public static boolean isHomeLayoutEnabled() {
        return isLollipopOrLater();
    }

    public static boolean isTintSupported() {
        return isLollipopOrLater();
    }

    public static boolean supportsIndeterminateTint() {
        return isLollipopOrLater();
    }

    public static boolean supportsAccountPicker() {
        // Each gate compares the running API level with the named release.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportsRealDisplaySize() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
