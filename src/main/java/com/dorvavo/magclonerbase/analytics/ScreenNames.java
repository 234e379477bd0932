/*
 * Fixed, human-readable screen titles that suit AnalyticsTracker.trackScreen and
 * trackScreenWithMagazine, both of which take a plain screen-name string. The tracker keeps the
 * last screen name and attaches it to later event hits, so these values also label events. Reports
 * group hits by the exact text, so editing a value here separates new screen views from those
 * already recorded under the old name.
 */
package com.dorvavo.magclonerbase.analytics;

/**
 * Used for Google analytics
 */
public class ScreenNames {

    public static final String newsstandHome = "Newsstand Home";
    public static final String featuredIssues = "Featured Issues";
    public static final String topSubscriptions = "Top Subscriptions";
    public static final String homeLatestIssues = "Home - Latest Issues";
    public static final String homeFeaturedCategoryList = "Home - Featured Category List";
    public static final String myNewsstand = "My Newsstand";
    public static final String myMagazines = "My Magazines";
    public static final String libraryTitles = "Library Titles";
    public static final String myLatestIssues = "My Latest Issues";
    public static final String recommendedForYou = "Recommended For You";
    public static final String downloadedIssues = "Downloaded Issues";
    public static final String mySubscriptions = "My Subscriptions";
    public static final String libraryIssues = "Library Issues";
    public static final String myNewsstandPoints = "My Newsstand Points";
    public static final String storeTitle = "Store Title";
    public static final String storeCategory = "Store Category";
    public static final String magazineInfo = "Magazine Info";
    public static final String storeTitlesList = "Store Titles List";
    public static final String magazine = "Magazine";
    public static final String brandedHome = "Branded Home";
    public static final String moreFromThisPublisher = "More From This Publisher";
    public static final String bookmarks = "Bookmarks";
}
