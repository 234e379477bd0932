/*
 * Saves, reads and clears one Issue, serialised with Gson under a single key in the private
 * "lastreadissue" preferences. Each save overwrites the last one.
 */
package com.dorvavo.magclonerreader.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.google.gson.Gson;

/**
 * Keeps the issue last opened in a reader as JSON in its own preferences file.
 */
public class LastReadIssueStore {

    private static final String PREFS_NAME = "lastreadissue";
    private static final String KEY_ISSUE = "issue";

    public static void save(Context context, Issue issue) {
        getPrefs(context).edit().putString(KEY_ISSUE, new Gson().toJson(issue)).apply();
    }

    public static Issue getLastReadIssue(Context context) {
        String json = getPrefs(context).getString(KEY_ISSUE, null);
        // Gives null when nothing was saved or after clear.
        return json == null ? null : new Gson().fromJson(json, Issue.class);
    }

    public static void clear(Context context) {
        getPrefs(context).edit().remove(KEY_ISSUE).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
