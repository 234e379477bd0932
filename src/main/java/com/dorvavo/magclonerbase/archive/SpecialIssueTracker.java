package com.dorvavo.magclonerbase.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SpecialIssueTracker {

    private static final String SPECIAL_ISSUES_KEY = "special_issues";


    /**
     * Counts the number of new special issues by comparing a list of current special issues
     * against the previous lot of special issues.
     * The current list of special issues gets saved for next time.
     * @param currentSpecialIssues - today's special issues
     * @param titleId  - the current title id
     * @return number of new special issues
     */
    public static int countNewSpecialIssues(Context context, ArrayList<Issue> currentSpecialIssues, String titleId) {

        int result = 0;

        Set<String> oldIssueGuids = getSpecialIssueIds(context, titleId);

        // Before processing, store the current set of special issues to check against next time
        saveSpecialIssueIds(context, currentSpecialIssues, titleId);

        if (oldIssueGuids == null) {
            // If no IDs were stored before, nothing is counted as new
            result = 0;
        }
        else {
            // Compare the stored GUIDs against the current ones
            for(Issue i : currentSpecialIssues) {
                boolean isOldIssue = false;
                for(String oldIssueId : oldIssueGuids) {
                    if(oldIssueId.equals(String.valueOf(i.getId()))) {
                        isOldIssue = true;
                        break;
                    }
                }
                if (!isOldIssue) {
                    // Not found in old list so we'll assume it's a new issue
                    result++;
                }
            }
        }

        return result;
    }



    private static Set<String> getSpecialIssueIds(Context context, String titleId) {

        Set<String> archivedIssueGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(SPECIAL_ISSUES_KEY + titleId, null);
        return archivedIssueGuids;
    }


    private static void saveSpecialIssueIds(Context context, ArrayList<Issue> currentSpecialIssues, String titleId) {

        Set<String> oldIssueGuids = new HashSet<String>();

        for(Issue i : currentSpecialIssues) {
            oldIssueGuids.add(String.valueOf(i.getId()));
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(SPECIAL_ISSUES_KEY + titleId, oldIssueGuids);
        editor.apply();

    }

}
