/*
 * PascalCase string constants naming areas, dialogs and outcomes such as Homepage, WelcomeDialog,
 * Shown and SelectedOption; because reports group hits by these exact strings, editing a value
 * separates new data from everything recorded under the old one.
 */
package com.dorvavo.magclonerbase.analytics;

/**
 * Used for Google analytics
 */
public class EventNames {

    public static final String navigation = "Navigation";
    public static final String homepage = "Homepage";
    public static final String inAppPurchasing = "InAppPurchasing";
    public static final String welcomeDialog = "WelcomeDialog";
    public static final String navigationDrawer = "NavigationDrawer";
    public static final String specialsPane = "SpecialsPane";
    public static final String viewIssueDetails = "ViewIssueDetails";
    public static final String subscriptions = "Subscriptions";
    public static final String issue = "Issue";
    public static final String subscription = "Subscription";
    public static final String shown = "Shown";
    public static final String selectedOption = "SelectedOption";
}
