// Stand-in for Google Play services analytics Tracker (a(boolean) and e(boolean) keep their shrunk names, as use does not show which real setter each is); keeps every hit in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    public final Map<String, String> params = new HashMap<>();
    public boolean exceptionReporting;
    public boolean activityTracking;

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        hits.add(sent);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void setAppName(String appName) {
        params.put("&an", appName);
    }

    public void setAppId(String appId) {
        params.put("&aid", appId);
    }

    public void setAppVersion(String appVersion) {
        params.put("&av", appVersion);
    }

    public void a(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void e(boolean enabled) {
        activityTracking = enabled;
    }
}
