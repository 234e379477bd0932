// Stand-in for Google Play services analytics GoogleAnalytics (b(boolean) keeps its shrunk name, as use does not show which real setter it is); sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    public final List<Tracker> trackers = new ArrayList<>();
    public boolean enabled = true;
    public int dispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodSeconds) {
        dispatchPeriod = dispatchPeriodSeconds;
    }
}
