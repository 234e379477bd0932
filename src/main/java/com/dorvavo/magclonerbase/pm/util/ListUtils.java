/*
 * Reorders and filters lists of magazines, issues and recommended titles in place, so callers keep
 * the same list objects. Each country sort splits its list into items whose country code matches
 * the device locale's country and all the rest. It joins the two groups with the matching items
 * first and writes the result back through a ListIterator; each group keeps its earlier relative
 * order. The remove methods drop items through the iterator while they walk the list, which avoids
 * a ConcurrentModificationException, and the duplicate removers keep the first item seen for each
 * id.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

public class ListUtils {

    public static void sortMagazinesByCountry(ArrayList<Magazine> magazines) {
        // Example with default country GB: [US a, GB b, GB c] becomes [GB b, GB c, US a]. If the
        // locale has no country, the code is empty and nothing matches, so the order stays the
        // same.
        String countryCode = Locale.getDefault().getCountry();

        ArrayList<Magazine> nativeTitles = new ArrayList<>(), foreignTitles = new ArrayList<>();

        for (Magazine m : magazines) {
            if (m.CountryCode.equalsIgnoreCase(countryCode)) {
                nativeTitles.add(m);
            } else {
                foreignTitles.add(m);
            }
        }
        nativeTitles.addAll(foreignTitles);

        // Positions are overwritten one by one instead of clearing and refilling the list, which
        // keeps the list instance the caller holds.
        ListIterator<Magazine> it = magazines.listIterator();

        for (int i = 0; i < nativeTitles.size(); i++) {
            it.next();
            it.set(nativeTitles.get(i));
        }
    }

    public static void sortIssuesByCountry(ArrayList<Issue> issues) {
        // Same partition as sortMagazinesByCountry, applied to issues.
        String countryCode = Locale.getDefault().getCountry();

        ArrayList<Issue> nativeTitles = new ArrayList<>(), foreignTitles = new ArrayList<>();

        for (Issue issue : issues) {
            if (issue.CountryCode.equalsIgnoreCase(countryCode)) {
                nativeTitles.add(issue);
            } else {
                foreignTitles.add(issue);
            }
        }
        nativeTitles.addAll(foreignTitles);

        ListIterator<Issue> it = issues.listIterator();

        for (int i = 0; i < nativeTitles.size(); i++) {
            it.next();
            it.set(nativeTitles.get(i));
        }
    }

    /**
     * Newest on-sale date first; the sort is stable, so issues of the same date keep their order.
     */
    public static void sortIssuesByDate(ArrayList<Issue> issues) {
        Collections.sort(issues, new Comparator<Issue>() {
            @Override
            public int compare(Issue a, Issue b) {
                return Long.compare(b.getOnSaleEpochDate(), a.getOnSaleEpochDate());
            }
        });
    }

    public static void sortRecommendedByCountry(ArrayList<RecommendedTitle> recommendedTitles) {
        // Same partition again, applied to recommended titles.
        String countryCode = Locale.getDefault().getCountry();

        ArrayList<RecommendedTitle> nativeTitles = new ArrayList<>(), foreignTitles = new ArrayList<>();

        for (RecommendedTitle rt : recommendedTitles) {
            if (rt.CountryCode.equalsIgnoreCase(countryCode)) {
                nativeTitles.add(rt);
            } else {
                foreignTitles.add(rt);
            }
        }
        nativeTitles.addAll(foreignTitles);

        ListIterator<RecommendedTitle> it = recommendedTitles.listIterator();

        for (int i = 0; i < nativeTitles.size(); i++) {
            it.next();
            it.set(nativeTitles.get(i));
        }
    }


    public static void removeCustomOnlyIssues(Context context, ArrayList<Issue> issues) {
        // Custom-only issues are removed only when the device's screen size is reported as NONE;
        // otherwise the list is left untouched.
        if (DeviceUtils.getScreenSize(context) == DeviceUtils.ScreenSize.NONE) {
            Iterator<Issue> it = issues.iterator();
            while (it.hasNext()) {
                if (it.next().isCustomOnly()) it.remove();
            }
        }
    }

    public static void removeOwnedIssues(ArrayList<Issue> issues) {
        // A null list is ignored.
        if (issues != null) {
            Iterator<Issue> it = issues.iterator();
            while (it.hasNext()) {
                if (it.next().isOwned()) it.remove();
            }
        }
    }

    public static void removeDuplicateTitles(ArrayList<Issue> issues) {
        Set<Integer> titleIds = new HashSet<>();

        Iterator<Issue> it = issues.iterator();

        while (it.hasNext()) {
            Issue i = it.next();
            // Set.add returns false for a title id already seen, so only the first issue of each
            // title stays: issues for titles 7, 9 and 7 keep only the first two.
            if (!titleIds.add(i.getTitleId())) it.remove();
        }
    }

    public static void removeDuplicateIssues(ArrayList<Issue> tempIssues) {
        Set<Integer> issueIds = new HashSet<>();
        Iterator<Issue> it = tempIssues.iterator();
        while (it.hasNext()) {
            // Same rule keyed on issue id, keeping the first copy of each issue.
            if (!issueIds.add(it.next().getId())) it.remove();
        }
    }

    public static void sortByActiveSubscription(ArrayList<Magazine> magazines) {
        ArrayList<Magazine> active = new ArrayList<>(), expired = new ArrayList<>();

        for (Magazine m : magazines) {
            // Only the first entry of the subscription info list decides whether a magazine counts
            // as active. Active magazines go first and expired ones after, each group in its
            // earlier order.
            if (m.getListActiveSubscriptionInfoAppData() != null) {
                if (m.getListActiveSubscriptionInfoAppData().get(0).hasValidSubscription())
                    active.add(m);
                else expired.add(m);
            }
        }

        active.addAll(expired);
        ListIterator<Magazine> it = magazines.listIterator();

        for (int i = 0; i < active.size(); i++) {
            it.next();
            it.set(active.get(i));
        }
    }
}
