/*
 * Sends Google Analytics screen views, events and uncaught-exception reports, all through static
 * methods. Each track method first checks AppPreferences.isAnalyticsEnabled, then gets a tracker
 * from createTracker, which asks GoogleAnalytics for a new tracker and stamps it with the app
 * name, app id and version. trackScreen can also send to a second client tracker whose id comes
 * from a string resource. initExceptionReporting installs a reporter in front of the existing
 * default exception handler.
 */
package com.dorvavo.magclonerreader.tracking;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.BuildConfig;
import com.dorvavo.magclonerreader.preferences.AppPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnalyticsTracker {

    public static final String SCREEN_HOMEPAGE = "Homepage";
    public static final String READ_ISSUE_PREFIX = "Read Issue - ";
    public static final String READ_CUSTOM_ISSUE_PREFIX = "Read Custom Issue - ";

    /**
     * Id of the tracker that every track method and the exception reporter send to.
     */
    private static final String DEFAULT_TRACKER_ID = "UA-XXXXXXXX-X";

    /**
     * Track a screen view, optionally on the client tracker as well
     */
    public static void trackScreen(final Context context, final String screenName, final boolean allTrackers) {
        if (AppPreferences.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            // The hit picks up the screen name from the tracker, so it must be set before send.
            t.setScreenName(screenName);

            t.send(new HitBuilders.AppViewBuilder().build());

            // The client tracker is optional; getClientTracker returns null when its id resource
            // is empty, and then only the default tracker gets the hit.
            if (allTrackers) {
                t = getClientTracker(context);
                if (t != null) {
                    t.setScreenName(screenName);

                    t.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        }
    }

    /**
     * Track an event
     */
    public static void trackEvent(final Context context, final String category, final String action, final String label, final long value) {
        // Same hit as trackSimpleEvent plus a label and a numeric value.
        if (AppPreferences.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
        }
    }

    public static void trackEventWithLabel(final Context context, final String category, final String action, final String label) {
        // Unlike the other track methods, exceptions here are caught and printed instead of
        // reaching the caller.
        try {
            if (AppPreferences.isAnalyticsEnabled(context)) {
                Tracker t = getDefaultTracker(context);
                t.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void trackSimpleEvent(final Context context, final String category, final String action) {
        if (AppPreferences.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build());
        }
    }

    /**
     * Returns null for an empty id, so callers must check before using it.
     */
    private static synchronized Tracker getClientTracker(final Context context) {
        String clientTrackerId = context.getString(AppResources.StringRes.analytics_client_tracker_id);
        return clientTrackerId.equals("") ? null : createTracker(context, clientTrackerId);
    }

    private static synchronized Tracker getDefaultTracker(final Context context) {
        // A new tracker is requested on every call rather than cached.
        return createTracker(context, DEFAULT_TRACKER_ID);
    }

    private static synchronized Tracker createTracker(final Context context, final String trackerId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        Tracker tracker = analytics.newTracker(trackerId);

        // Name and id come from resources and the version from BuildConfig, so every hit carries
        // the same app identity.
        tracker.setAppName(context.getResources().getString(AppResources.StringRes.analytics_app_name));
        tracker.setAppId(context.getResources().getString(AppResources.StringRes.analytics_app_id));
        tracker.setAppVersion(BuildConfig.VERSION_NAME);

        return tracker;
    }

    public static void initExceptionReporting(final Context context) {
        // The previous default handler is passed in, so after the report is sent the exception
        // still reaches it.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                getDefaultTracker(context),
                Thread.getDefaultUncaughtExceptionHandler(),
                context);

        // The reported description includes the thread name and the exception's stack trace.
        ((ExceptionReporter) myHandler).setExceptionParser(new ExceptionParser() {

            @Override
            public String getDescription(final String thread, final Throwable t) {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                return "Thread: " + thread + ", Exception: " + sw.toString();
            }
        });
        // Replaces the process-wide default handler; threads without a handler of their own now
        // report through Analytics first.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

}
