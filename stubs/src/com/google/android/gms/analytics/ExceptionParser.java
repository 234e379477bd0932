// Stand-in for Google Play services analytics ExceptionParser.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
