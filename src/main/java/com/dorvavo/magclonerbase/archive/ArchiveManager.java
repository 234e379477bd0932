/*
 * Keeps two string sets in the default shared preferences: the ids of archived issues and the
 * title ids of archived magazines, each stored as decimal text. Add and remove copy the stored
 * set, change the copy and write the whole set back with apply. An issue counts as archived when
 * its own id is in the issue set, or when its title id is positive and in the magazine set. The
 * two removeArchived methods filter caller lists in place using these queries, reading preferences
 * once per element.
 */
package com.dorvavo.magclonerbase.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public class ArchiveManager {

    public enum ArchiveVisibility {
        SHOWN, HIDDEN
    }

    private static final String ARCHIVED_MAGAZINES_KEY = "archived_magazines";

    private static final String ARCHIVED_ISSUES_KEY = "archived_issues";


    public static void addArchivedIssue(Context context, Issue issue) {

        Set<String> archivedIssueGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_ISSUES_KEY, null);

        if (archivedIssueGuids == null) {
            archivedIssueGuids = new HashSet<String>();
        } else {
            // The set returned by the preferences must not be modified in place
            archivedIssueGuids = new HashSet<String>(archivedIssueGuids);
        }

        if (!archivedIssueGuids.contains(String.valueOf(issue.getId()))) {
            // Ids are saved as text because the preference only holds string sets; issue id 42 is
            // stored as "42".
            archivedIssueGuids.add(String.valueOf(issue.getId()));
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(ARCHIVED_ISSUES_KEY, archivedIssueGuids);
        // apply returns before the write finishes, but later reads in this process already see the
        // new set.
        editor.apply();

    }


    public static void removeArchivedIssue(Context context, Issue issue) {
        Set<String> archivedIssueGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_ISSUES_KEY, null);

        if (archivedIssueGuids == null) {
            archivedIssueGuids = new HashSet<String>();
        } else {
            // The set returned by the preferences must not be modified in place
            archivedIssueGuids = new HashSet<String>(archivedIssueGuids);
        }

        // Removing an id that is absent leaves the set unchanged, but it is still written back; an
        // absent key becomes an empty stored set.
        archivedIssueGuids.remove(String.valueOf(issue.getId()));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(ARCHIVED_ISSUES_KEY, archivedIssueGuids);
        editor.apply();
    }


    public static boolean isIssueArchived(Context context, Issue issue) {
        boolean result = false;
        // A null issue is never archived.
        if (issue != null) {
            Set<String> archivedIssueGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_ISSUES_KEY, null);
            if (archivedIssueGuids == null) {
                // No specific issues at all archived, so check if the title is archived
                if (issue.getTitleId() > 0) {
                    result = isTitleArchived(context, issue.getTitleId());
                }

            } else {
                // Example: issue id 7 with title 3, issue set {"5"} and magazine set {"3"} is
                // archived through its title.
                result = archivedIssueGuids.contains(String.valueOf(issue.getId()))
                        || (issue.getTitleId() > 0 && isTitleArchived(context, issue.getTitleId()));
            }
        }
        return result;
    }


    /**
     * Used to remove archived issues from the given list of issues.
     * @param context
     * @param issues - the list of issues to be filtered in place
     */
    public static void removeArchivedIssues(Context context, ArrayList<Issue> issues) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the list during a for-each loop would throw.
        ListIterator<Issue> issueIterator = issues.listIterator();
        while(issueIterator.hasNext()) {
            Issue i = issueIterator.next();
            if(isIssueArchived(context, i)) {
                issueIterator.remove();
            }
        }
    }




    public static void addArchivedMagazine(Context context, Magazine magazine) {

        Set<String> archivedTitleGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_MAGAZINES_KEY, null);

        if (archivedTitleGuids == null) {
            archivedTitleGuids = new HashSet<String>();
        } else {
            // The set returned by the preferences must not be modified in place
            archivedTitleGuids = new HashSet<String>(archivedTitleGuids);
        }

        if (!archivedTitleGuids.contains(String.valueOf(magazine.getTitleId()))) {
            // Title ids are stored as text in the same way as issue ids, so title 3 becomes "3".
            archivedTitleGuids.add(String.valueOf(magazine.getTitleId()));
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(ARCHIVED_MAGAZINES_KEY, archivedTitleGuids);
        editor.apply();
    }


    public static void removeArchivedMagazine(Context context, Magazine magazine) {
        Set<String> archivedTitleGuids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_MAGAZINES_KEY, null);

        if (archivedTitleGuids == null) {
            archivedTitleGuids = new HashSet<String>();
        } else {
            // The set returned by the preferences must not be modified in place
            archivedTitleGuids = new HashSet<String>(archivedTitleGuids);
        }

        // Same copy, change and write-back cycle as removeArchivedIssue; an absent key ends up as
        // an empty stored set.
        archivedTitleGuids.remove(String.valueOf(magazine.getTitleId()));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(ARCHIVED_MAGAZINES_KEY, archivedTitleGuids);
        editor.apply();
    }


    private static boolean isTitleArchived(Context context, int titleId) {
        boolean result = false;
        // A null context, or no stored magazine set, gives false; callers are responsible for
        // checking that the title id is positive.
        if (context != null) {
            Set<String> archivedTitles = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ARCHIVED_MAGAZINES_KEY, null);
            if (archivedTitles != null) {
                result = archivedTitles.contains(String.valueOf(titleId));
            }
        }
        return result;
    }


    public static boolean isMagazineArchived(Context context, Magazine magazine) {
        boolean result = false;
        // A null context or magazine gives false; unlike isIssueArchived, a title id of zero is
        // still looked up.
        if (context != null && magazine != null) {
            result = isTitleArchived(context, magazine.getTitleId());
        }
        return result;
    }


    /**
     * Used to remove archived magazines from the given list of magazines.
     * @param context
     * @param magazines - the list of magazines to be filtered in place
     */
    public static void removeArchivedMagazines(Context context, ArrayList<Magazine> magazines) {
        // Filters in place through the iterator for the same reason as removeArchivedIssues.
        ListIterator<Magazine> magazineIterator = magazines.listIterator();
        while(magazineIterator.hasNext()) {
            Magazine m = magazineIterator.next();
            if(isMagazineArchived(context, m)) {
                magazineIterator.remove();
            }
        }
    }



}
