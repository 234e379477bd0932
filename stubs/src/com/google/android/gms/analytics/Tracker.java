// Stand-in for Google Play services analytics Tracker (called under its shrunk names); keeps every hit in memory.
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

    public void a(Map<String, String> hit) {
        send(hit);
    }

    public void a(String key, String value) {
        params.put(key, value);
    }

    public void b(String screenName) {
        params.put("&cd", screenName);
    }

    public void n(String appName) {
        params.put("&an", appName);
    }

    public void m(String appId) {
        params.put("&aid", appId);
    }

    public void p(String appVersion) {
        params.put("&av", appVersion);
    }

    public void a(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void e(boolean enabled) {
        activityTracking = enabled;
    }
}
