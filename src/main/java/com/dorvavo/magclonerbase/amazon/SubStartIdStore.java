/*
 * Stores one issue id per title GUID in the default shared preferences, under the fixed prefix
 * followed by the GUID (GUID "abc" gives key "prefssubstartid_abc"). If the context was null at
 * construction, reads give 0 and writes return false. Zero also stands for "none", because
 * clearing writes 0 instead of removing the key.
 */
package com.dorvavo.magclonerbase.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;

public class SubStartIdStore {

    private static final String KEY_PREFIX = "prefssubstartid_";
    private SharedPreferences prefs;
    private Context context;

    public SubStartIdStore(Context context) {
        this.context = context;
        if (this.context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        }
    }


    public int getSubStartId(String titleGuid) {
        return (prefs != null) ? prefs.getInt(KEY_PREFIX + titleGuid, 0) : 0;
    }


    public boolean saveSubStartId(Issue issue, String titleGuid) {
        boolean success = false;

        if (issue != null && prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                int id = issue.getId();
                edit.putInt(KEY_PREFIX + titleGuid, id);
                // apply writes in the background, so a true result means the edit was queued, not
                // that it has reached disk.
                edit.apply();
                success = true;
            } catch (Exception ex) {
                // do nothing
            }
        }
        return success;
    }


    public boolean clearSubStartId(String titleGuid) {
        boolean success = false;

        if (prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(KEY_PREFIX + titleGuid, 0);
                edit.apply();
                success = true;
            } catch (Exception ex) {
                // do nothing
            }
        }
        return success;
    }
}
