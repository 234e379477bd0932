/*
 * Keeps past search queries in the app's default SharedPreferences as a string set. It turns that
 * set, together with an optional list of magazines, into a MatrixCursor for a suggestion list.
 * addSearchQuery adds a trimmed query unless a case-insensitive match is already stored,
 * clearSearchHistory drops the whole set, and buildSuggestionCursor reads the stored set fresh
 * each time. Because the history is a set, its rows come out in set iteration order, not in the
 * order the queries were added. SearchSuggestionAdapter reads the cursor by the column name
 * constants declared here.
 */
package com.dorvavo.magclonerbase.pm.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchHistory {

    /**
     * Values for COLUMN_SEARCH_TYPE. The adapter shows the stored icon for TYPE_HISTORY rows and
     * loads COLUMN_IMAGE_URL for any other type.
     */
    public static final int TYPE_HISTORY = 0;
    public static final int TYPE_MAGAZINE = 1;
    public static final String COLUMN_TITLE_NAME = "titlename";
    public static final String COLUMN_ICON_ID = "iconid";
    public static final String COLUMN_SEARCH_TYPE = "searchtype";
    public static final String COLUMN_IMAGE_URL = "imageurl";


    /**
     * Preference key under which the history string set is stored.
     */
    private static final String PREF_SEARCH_HISTORY = "pm_title_search_history";


    /**
     * Build and returns the cursor to populate the search suggestions.
     */
    public static Cursor buildSuggestionCursor(Context context, String query, @Nullable ArrayList<Magazine> suggestions) {
        // build a cursor
        final MatrixCursor searchCursor = new MatrixCursor(new String[]{BaseColumns._ID, COLUMN_TITLE_NAME, COLUMN_ICON_ID, COLUMN_SEARCH_TYPE, COLUMN_IMAGE_URL});
        // Row _id values are list positions, and they count from 0 again for the magazine rows.
        int i;
        for (i = 0; i < getSearchHistory(context).size(); i++) {
            // only add search suggestions matching the search
            if (getSearchHistory(context).get(i).toLowerCase().startsWith(query.toLowerCase()) || query.equals("")) {
                searchCursor.addRow(new Object[]{i, getSearchHistory(context).get(i), R.drawable.ic_action_history, TYPE_HISTORY, ""});
            }
        }

        // Magazine rows carry TYPE_MAGAZINE and a cover URL. Their icon column holds the history
        // icon, which the adapter does not use for this type.
        if (suggestions != null) {
            for (i = 0; i < suggestions.size(); i++) {
                if (suggestions.get(i).getName().toLowerCase().startsWith(query.toLowerCase())) {
                    searchCursor.addRow(new Object[]{i, suggestions.get(i).getName(), R.drawable.ic_action_history, TYPE_MAGAZINE, suggestions.get(i).getExtraLowCoverUrl()});
                }
            }
        }
        return searchCursor;
    }


    public static void clearSearchHistory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // Storing null for a string set key removes the key, so getSearchHistory then returns an
        // empty list. apply writes asynchronously.
        edit.putStringSet(PREF_SEARCH_HISTORY, null);
        edit.apply();

    }

    /**
     * Returns a new list copied from the stored set, or an empty list when nothing is stored, so
     * callers can change it without touching the preference.
     */
    private static ArrayList<String> getSearchHistory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> searches = prefs.getStringSet(PREF_SEARCH_HISTORY, null);

        ArrayList<String> searchesArray = new ArrayList<>();
        if (searches != null) {
            searchesArray.addAll(searches);
        }

        return searchesArray;
    }

    public static void addSearchQuery(Context context, String searchQuery) {
        // Trimming first means "cars " and "cars" count as the same query.
        searchQuery = searchQuery.trim();

        ArrayList<String> existingSearches = getSearchHistory(context);

        // Case-insensitive duplicate check: once "Cars" is stored, adding "cars" returns here
        // without writing anything.
        for (String existing : existingSearches) {
            if (existing.equalsIgnoreCase(searchQuery)) {
                return;
            }
        }
        existingSearches.add(searchQuery);

        // A fresh set is built from the list instead of writing back the set the preferences
        // returned.
        Set<String> searchSet = new HashSet<>();
        searchSet.addAll(existingSearches);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putStringSet(PREF_SEARCH_HISTORY, searchSet);
        edit.apply();
    }
}
