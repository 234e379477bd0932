/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, one key constant
 * per setting. Most getters return a fixed default when the context is null, and their setters
 * then do nothing. Every write goes through getEditor and commit, so it is stored synchronously
 * before the call returns. The remind-me, update-later and rating checks compare a stored
 * millisecond timestamp with the current time and a one-week window. Each check only changes after
 * its matching record or reset call has stored a time.
 */
package com.dorvavo.magclonerreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;

import java.util.Calendar;

public class AppPreferences {

    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, computed in int arithmetic; it fits below
     * Integer.MAX_VALUE, so it does not overflow.
     */
    private static long ONE_WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;

    // Key prefix, followed by the title id
    private static final String KEY_LAST_UPDATE_PREFIX = "lastupdate_2";
    private static final String KEY_REGISTRATION_ID = "registrationid";
    private static final String KEY_GCM_LAST_APP_VERSION = "gcmlastappversion";
    private static final String KEY_GCM_EXPIRY = "gcmexpiry";
    private static final String KEY_LAST_TITLES_UPDATE = "lasttitlesupdate";
    private static final String KEY_PM_DISMISSED_SIGNUP_SCREEN = "pmdismissedsignupscreen";
    private static final String KEY_PRESSED_REMIND_ME = "prefspressedremindme";
    private static final String KEY_PRESSED_UPDATE_LATER = "prefspressedupdatelater";
    private static final String KEY_HAS_RESTORED = "prefshasrestored2";
    private static final String KEY_STORAGE_LOCATION = "prefsstoragelocation";
    private static final String KEY_SHOW_TOOLTIP_PREVIEW = "prefsshowtooltippreview";
    private static final String KEY_DEVELOPER_MODE = "prefsdevelopermode";
    private static final String KEY_SHOW_DEVELOPER_OPTIONS = "prefsshowdeveloperoptions";
    private static final String KEY_SEEN_RATING = "prefsseenrating";
    private static final String KEY_RATING_TIMER = "prefsratingtimer";
    public static final String KEY_ENABLE_ANALYTICS = "prefsenableanalytics";
    public static final String KEY_SEEN_WELCOME_SCREEN = "prefsseenwelcomescreen";

    /**
     * The key is the prefix with the title id appended, so title 42 reads "lastupdate_242"; a
     * missing key or null context gives 0.
     */
    public static long getTitleLastUpdate(Context context, int titleId) {
        long lastUpdate = 0;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            lastUpdate = prefs.getLong(KEY_LAST_UPDATE_PREFIX + titleId, 0);
        }

        return lastUpdate;
    }

    public static void setTitleLastUpdate(Context context, long lastUpdate, int titleId) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putLong(KEY_LAST_UPDATE_PREFIX + titleId, lastUpdate);
            editor.commit();
        }
    }

    public static long getTitlesLastUpdate(Context context) {
        long lastUpdate = 0;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            lastUpdate = prefs.getLong(KEY_LAST_TITLES_UPDATE, 0);
        }

        return lastUpdate;
    }

    public static void setTitlesLastUpdate(Context context, long titlesLastUpdate) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putLong(KEY_LAST_TITLES_UPDATE, titlesLastUpdate);
            editor.commit();
        }
    }

    /**
     * The literal keys "optinpublishers" and "optinpartner" are shared with setOptIn. Both default
     * to true, so a user counts as opted in until setOptIn stores otherwise.
     */
    public static boolean isPublishersOptIn(Context context) {
        boolean optIn = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            optIn = prefs.getBoolean("optinpublishers", true);
        }

        return optIn;
    }

    public static boolean isPartnerOptIn(Context context) {
        boolean optIn = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            optIn = prefs.getBoolean("optinpartner", true);
        }

        return optIn;
    }

    /**
     * Both flags go into one editor and one commit, so they are saved together.
     */
    public static void setOptIn(Context context, boolean optPublishers, boolean optPartner) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean("optinpublishers", optPublishers);
            editor.putBoolean("optinpartner", optPartner);
            editor.commit();
        }
    }

    public static String getRegistrationId(Context context) {
        String registrationId = "";

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            registrationId = prefs.getString(KEY_REGISTRATION_ID, "");
        }

        return registrationId;
    }

    public static void setRegistrationId(Context context, String registrationId) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(KEY_REGISTRATION_ID, registrationId);
            editor.commit();
        }
    }

    /**
     * Integer.MIN_VALUE is returned when nothing is stored or the context is null, so callers can
     * tell it apart from any real version number.
     */
    public static int getGcmLastAppVersion(Context context) {
        int lastAppVersion = Integer.MIN_VALUE;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            lastAppVersion = prefs.getInt(KEY_GCM_LAST_APP_VERSION, Integer.MIN_VALUE);
        }

        return lastAppVersion;
    }

    public static void setGcmLastAppVersion(Context context, int lastAppVersion) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putInt(KEY_GCM_LAST_APP_VERSION, lastAppVersion);
            editor.commit();
        }
    }

    /**
     * A null context gives -1, while a missing key gives Integer.MIN_VALUE widened to long.
     */
    public static long getGcmExpiry(Context context) {
        long expiry = -1;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            expiry = prefs.getLong(KEY_GCM_EXPIRY, Integer.MIN_VALUE);
        }

        return expiry;
    }

    public static void setGcmExpiry(Context context, long expiry) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putLong(KEY_GCM_EXPIRY, expiry);
            editor.commit();
        }
    }

    public static boolean hasDismissedSignupScreen(Context context) {
        boolean hasDismissedSignupScreen = false;

        if (context != null) {

            hasDismissedSignupScreen = getPrefs(context).getBoolean(KEY_PM_DISMISSED_SIGNUP_SCREEN, false);
        }

        return hasDismissedSignupScreen;
    }

    public static void setDismissedSignupScreen(Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(KEY_PM_DISMISSED_SIGNUP_SCREEN, true);
            editor.commit();
        }
    }

    /**
     * The context must be non-null. The first call finds no key and returns false, then stores
     * true; every later call returns true.
     */
    public static boolean consumeShowTooltipPreview(Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean value = prefs.getBoolean(KEY_SHOW_TOOLTIP_PREVIEW, false);

        // Only needed once, so mark it as shown straight away
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_SHOW_TOOLTIP_PREVIEW, true);
        editor.commit();

        return value;
    }

    /**
     * The context must be non-null. With nothing stored, lastPressed is 0, so this is true for any
     * current time past the first week of the epoch. If pressed at time T, it turns true only when
     * now exceeds T + 604,800,000, more than seven days later.
     */
    public static boolean isRemindMeExpired(Context context) {
        boolean isExpired = false;

        SharedPreferences prefs = getPrefs(context);
        long lastPressed = prefs.getLong(KEY_PRESSED_REMIND_ME, 0);
        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();

        // The reminder was long ago, show the popup
        if ((currentMillis - ONE_WEEK_MILLIS) > lastPressed) {
            isExpired = true;
        }

        return isExpired;
    }

    /**
     * Stores the current time, which restarts the one-week wait checked by isRemindMeExpired.
     */
    public static void recordPressedRemindMe(Context context) {
        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();

        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_PRESSED_REMIND_ME, currentMillis);
        editor.commit();
    }

    /**
     * The context must be non-null. Once setSeenRating has run, this is always false. Otherwise,
     * if no timer is stored, the default is now itself, so now > now + week fails and nothing
     * shows until resetRatingTimer stores a time. Reset at T, it returns true after T +
     * 604,800,000.
     */
    public static boolean shouldShowRatingPrompt(Context context) {
        boolean shouldShow = false;

        SharedPreferences prefs = getPrefs(context);
        boolean seen = prefs.getBoolean(KEY_SEEN_RATING, false);

        if (!seen) {
            Calendar calendar = Calendar.getInstance();
            long currentMillis = calendar.getTimeInMillis();
            long ratingTimer = prefs.getLong(KEY_RATING_TIMER, currentMillis);

            if (currentMillis > (ratingTimer + ONE_WEEK_MILLIS)) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    /**
     * Starts or restarts the one-week wait used by shouldShowRatingPrompt.
     */
    public static void resetRatingTimer(Context context) {

        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();

        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_RATING_TIMER, currentMillis);
        editor.commit();
    }

    /**
     * Sets the flag that makes shouldShowRatingPrompt return false from then on; it has no null
     * check, unlike most setters.
     */
    public static void setSeenRating(Context context) {
        getPrefs(context)
                .edit()
                .putBoolean(KEY_SEEN_RATING, true)
                .commit();
    }

    /**
     * A null context reports true, while a missing key with a valid context reports false.
     */
    public static boolean hasRestored(Context context) {
        boolean hasRestored = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            hasRestored = prefs.getBoolean(KEY_HAS_RESTORED, false);
        }

        return hasRestored;
    }

    public static void setHasRestored(Context context, boolean hasRestored) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(KEY_HAS_RESTORED, hasRestored);
            editor.commit();
        }
    }

    /**
     * The default path from StorageManager.getFilesBaseDir is evaluated on every call, even when a
     * location is stored, because Java evaluates arguments first. A null context gives an empty
     * string.
     */
    public static String getStorageLocation(Context context) {
        String location = "";
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            location = prefs.getString(KEY_STORAGE_LOCATION, StorageManager.getFilesBaseDir(context).getPath());
        }

        return location;
    }

    public static void setStorageLocation(Context context, String storageLocation) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(KEY_STORAGE_LOCATION, storageLocation);
            editor.commit();
        }
    }

    /**
     * Works the same way as isRemindMeExpired, but reads the time stored by
     * recordPressedUpdateLater.
     */
    public static boolean isUpdateLaterExpired(Context context) {
        boolean isExpired = false;

        SharedPreferences prefs = getPrefs(context);
        long lastPressed = prefs.getLong(KEY_PRESSED_UPDATE_LATER, 0);
        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();

        // The reminder was long ago, show the popup
        if ((currentMillis - ONE_WEEK_MILLIS) > lastPressed) {
            isExpired = true;
        }

        return isExpired;
    }

    public static void recordPressedUpdateLater(Context context) {
        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();

        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_PRESSED_UPDATE_LATER, currentMillis);
        editor.commit();
    }

    /**
     * Analytics counts as enabled when nothing is stored or the context is null.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        boolean enabled = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            enabled = prefs.getBoolean(KEY_ENABLE_ANALYTICS, true);
        }

        return enabled;
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(KEY_ENABLE_ANALYTICS, enabled);
            editor.commit();
        }
    }

    public static boolean isDeveloperMode(Context context) {
        boolean developerMode = true;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            developerMode = prefs.getBoolean(KEY_DEVELOPER_MODE, false);
        }

        return developerMode;
    }

    public static boolean shouldShowDeveloperOptions(Context context) {
        boolean showDeveloperOptions = false;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            showDeveloperOptions = prefs.getBoolean(KEY_SHOW_DEVELOPER_OPTIONS, false);
        }

        return showDeveloperOptions;
    }

    public static void setShowDeveloperOptions(Context context, boolean showDeveloperOptions) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(KEY_SHOW_DEVELOPER_OPTIONS, showDeveloperOptions);
            editor.commit();
        }
    }

    /**
     * Reads any key with a false default; unlike setBooleanPref it has no null check on the
     * context.
     */
    public static boolean getBooleanPref(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Every key in this class and in ReaderPreferences lives in this one default file, so key
     * strings must stay unique across both.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Changes made on the returned editor take effect only when commit or apply is called, which
     * each setter here does right away.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
