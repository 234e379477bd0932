/*
 * Fixed strings for AnalyticsTracker's event hits: uiNavigation, uiSearch, accounts,
 * pushNotification and misc serve as categories, and values such as view_title, search_query and
 * rate_app serve as actions; changing a value splits reports between the old and new strings.
 */
package com.dorvavo.magclonerbase.analytics;

public class EventKeys {

    public static final String uiNavigation = "ui_navigation";
    public static final String uiSearch = "ui_search";
    public static final String accounts = "accounts";
    public static final String pushNotification = "push_notification";
    public static final String misc = "misc";
    public static final String viewTitlePrefix = "view_title_";
    public static final String viewTitle = "view_title";
    public static final String readIssue = "read_issue";
    public static final String viewMyMagazines = "view_my_magazines";
    public static final String searchQuery = "search_query";
    public static final String register = "register";
    public static final String mergeAccounts = "merge_accounts";
    public static final String rateApp = "rate_app";
}
