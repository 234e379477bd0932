/*
 * Extends AppPreferences with reader settings kept in the same default SharedPreferences, reached
 * through the inherited getPrefs and getEditor. Some settings keep separate keys for custom
 * titles, chosen by an isCustomTitle flag. The last page read is stored per issue under a key
 * built from a prefix and the issue's guid. Read issue ids are kept together as one string set.
 * Null context or issue arguments give defaults on read and no write.
 */
package com.dorvavo.magclonerreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.HashSet;
import java.util.Set;

public class ReaderPreferences extends AppPreferences {

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    private static final String KEY_DOWNLOAD_VIDEOS = "downloadvideos";
    private static final String KEY_MAX_ZOOM = "maxzoom";
    private static final String KEY_SEEN_HOW_TO_READ = "seenhowtoread";
    private static final String KEY_SEEN_HOW_TO_READ_CUSTOM = "seenhowtoreadcustom";
    private static final String KEY_LAST_PAGE_READ_PREFIX = "lastpageread_";
    private static final String KEY_LAST_PAGE_READ_CUSTOM_PREFIX = "lastpagereadcustom_";
    private static final String KEY_RETURN_LAST = "returnlast";
    private static final String KEY_DOUBLE_PAGE_LANDSCAPE = "doublepageland";
    private static final String KEY_READ_ISSUES_LIST = "pmreadissueslist";

    public static boolean isDownloadVideos(Context context) {
        boolean downloadVideos = false;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            downloadVideos = prefs.getBoolean(KEY_DOWNLOAD_VIDEOS, false);
        }

        return downloadVideos;
    }

    /**
     * The zoom is stored as a string and parsed with Float.valueOf. The default "3" gives 3.0, and
     * a non-numeric stored value throws NumberFormatException, which is not caught here.
     */
    public static Float getMaxZoom(Context context) {
        float maxZoom = 3.0f;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            String zoomString = prefs.getString(KEY_MAX_ZOOM, "3");
            maxZoom = Float.valueOf(zoomString);
        }

        return maxZoom;
    }

    /**
     * isCustomTitle selects between two keys, so the how-to-read state for custom titles is
     * tracked apart from other titles.
     */
    public static boolean hasSeenHowToRead(Context context, boolean isCustomTitle) {
        boolean seenHowToRead = false;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            seenHowToRead = prefs.getBoolean(isCustomTitle ? KEY_SEEN_HOW_TO_READ_CUSTOM : KEY_SEEN_HOW_TO_READ, false);
        }

        return seenHowToRead;
    }

    public static void setSeenHowToRead(Context context, boolean seenHowToRead, boolean isCustomTitle) {

        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(isCustomTitle ? KEY_SEEN_HOW_TO_READ_CUSTOM : KEY_SEEN_HOW_TO_READ, seenHowToRead);
            editor.commit();
        }
    }

    public static boolean shouldReturnToLast(Context context) {
        boolean returnToLast = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            returnToLast = prefs.getBoolean(KEY_RETURN_LAST, true);
        }

        return returnToLast;
    }

    /**
     * The key is the prefix plus the guid: a custom-title issue with guid "abc" uses
     * "lastpagereadcustom_abc". Until a page is stored, the issue's own getPageNumber(MODE_NONE)
     * is the default, and a null context or issue gives 0.
     */
    public static int getLastPageRead(Context context, Issue issue, boolean isCustomTitle) {
        int lastRead = 0;
        if (context != null && issue != null) {
            SharedPreferences prefs = getPrefs(context);
            lastRead = prefs.getInt((isCustomTitle ? KEY_LAST_PAGE_READ_CUSTOM_PREFIX : KEY_LAST_PAGE_READ_PREFIX) + issue.getGuid(), issue.getPageNumber(MODE_NONE));
        }

        return lastRead;
    }

    /**
     * Uses the same prefix-and-guid key as getLastPageRead, so the same isCustomTitle value must
     * be passed to read it back.
     */
    public static void setLastPageRead(Context context, Issue issue, int pageNumber, boolean isCustomTitle) {
        if (context != null && issue != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putInt((isCustomTitle ? KEY_LAST_PAGE_READ_CUSTOM_PREFIX : KEY_LAST_PAGE_READ_PREFIX) + issue.getGuid(), pageNumber);
            editor.commit();
        }
    }

    public static boolean isDoublePageLandscape(Context context) {
        boolean isDoublePageLand = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            isDoublePageLand = prefs.getBoolean(KEY_DOUBLE_PAGE_LANDSCAPE, true);
        }

        return isDoublePageLand;
    }

    public static void setDoublePageLandscape(Context context, boolean isDoublePageLand) {
        if (context != null) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(KEY_DOUBLE_PAGE_LANDSCAPE, isDoublePageLand);
            editor.commit();
        }
    }

    /**
     * Ids are stored as strings. With {"5"} stored, adding 7 writes {"5", "7"}, while adding 5
     * again rewrites the same set unchanged.
     */
    public static void addReadIssue(Context context, int issueId) {
        if (context != null) {

            Set<String> storedIssues = getPrefs(context)
                    .getStringSet(KEY_READ_ISSUES_LIST, null);

            // The set returned by SharedPreferences must not be modified, so work on a copy
            Set<String> readIssues;
            if (storedIssues == null) {
                readIssues = new HashSet<>();
            } else {
                readIssues = new HashSet<>(storedIssues);
            }

            if (!readIssues.contains(String.valueOf(issueId))) {
                readIssues.add(String.valueOf(issueId));
            }

            SharedPreferences.Editor editor = getEditor(context);
            // A new HashSet is passed instead of the instance read from the preferences, so the
            // edited set is what gets committed.
            editor.putStringSet(KEY_READ_ISSUES_LIST, readIssues);
            editor.commit();
        }
    }
}
