/*
 * Timing-hit categories that AnalyticsTracker's two timing methods set on every hit.
 */
package com.dorvavo.magclonerbase.analytics;

public class TimingCategories {
    public static final String request = "request";
    public static final String issueDownload = "issue_download";
}
