/*
 * Collects analytics events as fully built request URLs in an in-memory list and sends them to the
 * analytics server on demand. queueAnalyticsUrl appends each event's fields as query parameters to
 * the server URL resolved at construction and adds the result under a lock on the reporter.
 * sendPendingRequests starts a background task that copies the list, makes one HTTP request per
 * URL, and then removes the URLs it handled.
 */
package com.dorvavo.magclonerreader.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorvavo.magclonerreader.request.RequestBase;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AnalyticsReporter {

    private static final String TAG = "ReaderServerData";
    private static final String SERVER_URL = "http://analytics.example/request.aspx?";

    /**
     * Created lazily by the first queued event, so it is null until then; guarded by synchronizing
     * on this reporter and held only in memory.
     */
    private ArrayList<String> pendingUrls;

    private final String serverUrl;

    public AnalyticsReporter(Context context) {
        // queueAnalyticsUrl appends the Title parameter straight after this value with no
        // separator of its own.
        serverUrl = RequestBase.serverUrl(context, SERVER_URL);
    }

    public void sendPendingRequests() {
        // Reads the list without the lock; with nothing queued no task is started.
        if (getPendingUrls() == null || getPendingUrls().size() == 0) {
            return;
        }

        new SendPendingTask().execute();
    }

    ArrayList<String> getPendingUrls() {
        return pendingUrls;
    }

    public void queueAnalyticsUrl(final AnalyticsEvent title, final int titleId, final int issueId, final int pageNumber, final long ReadTime, final int linkId, final String userGuid, final String date, final String orientation,
                                  final int storeId, final String platform, final boolean custom, final String device, final int osVersion, final String appVersion, final int pushId) {
        // Any exception, such as one from a null event, drops this event without notice.
        try {
            // Only device is URL-encoded; the other strings go in as given. custom becomes 1 or 0,
            // so true gives custom=1, and the shorter overload passes 0 for pushId.
            String url = serverUrl + "Title=" + title.toString() + "&titleid=" + titleId + "&issueid=" + issueId + "&PageNumber=" + pageNumber + "&ReadTime=" + ReadTime + "&LinkID=" + linkId + "&UserGuid=" + userGuid + "&date=" +
                    date + "&orientation=" + orientation + "&storeid=" + storeId + "&custom=" + (custom ? 1 : 0) + "&device=" + Uri.encode(device) + "&osversion=" + osVersion + "&appversion=" + appVersion + "&platform=" + platform + "&pushnotificationplatformid=" + pushId;
            Logger.debug(TAG, url);

            // Creation and add share one lock so two threads queueing at once cannot each create a
            // list and lose an event.
            synchronized (this) {
                if (getPendingUrls() == null) {
                    pendingUrls = new ArrayList<String>();
                }

                getPendingUrls().add(url);
            }
        } catch (Exception ex) {

        }
    }

    public void queueAnalyticsUrl(final AnalyticsEvent title, final int titleId, final int issueId, final int pageNumber, final long ReadTime, final int linkId, final String userGuid, final String date, final String orientation,
                                             final int storeId, final String platform, final boolean custom, final String device, final int osVersion, final String appVersion) {
        queueAnalyticsUrl(title, titleId, issueId, pageNumber, ReadTime, linkId, userGuid, date, orientation, storeId, platform, custom, device, osVersion, appVersion, 0);
    }

    /**
     * Constant names are sent verbatim as the Title parameter through toString, so renaming or
     * recasing one changes what the server receives.
     */
    public static enum AnalyticsEvent {
        appopened,
        issueopened,
        issuedownload,
        issuereadtime,
        pagereadtime,
        bannerclicked,
        subscriptionbannerclicked,
        bannerdisplayed,
        subscriptionshown,
        hyperlinkclicked,
        videoviewed,
        audioplayed,
        readpressed,
        closedpage,
        crosspromoclicked,
        galleryexpanded,
        galleryscrolled,
        homepagepreview,
        homepagecontents,
        pushnotificationclicked,
        epubarticletap,
        epubarticlereadtime,
        WelcomeSlide1,
        WelcomeSlide2,
        WelcomeSlide3,
        WelcomeSlide4,
        WelcomeLogin,
        WelcomeSubscriptionPressed,
        WelcomeIssuePressed,
        WelcomeSubscriptionComplete,
        WelcomeIssueComplete,
        WelcomeSkipPressed
    }

    private class SendPendingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ArrayList<String> urlsToRemove = new ArrayList<String>();
                ArrayList<String> snapshot;
                // Copying under the lock lets the network calls run without holding it, so
                // queueAnalyticsUrl is not blocked while requests are in flight.
                synchronized (AnalyticsReporter.this) {
                    snapshot = new ArrayList<String>(getPendingUrls());
                }

                for (String url : snapshot) {
                    if (sendUrl(url)) {
                        urlsToRemove.add(url);
                    }
                }

                synchronized (AnalyticsReporter.this) {
                    // removeAll drops every entry equal to a handled URL, while different URLs
                    // queued during the send remain for the next call.
                    getPendingUrls().removeAll(urlsToRemove);
                }
            } catch (Exception ex) {
                // A failure here, including a null list, only prints the trace.
                ex.printStackTrace();
            }

            return null;
        }

        private boolean sendUrl(final String urlString) {
            Logger.verbose("Analytics", urlString);
            HttpURLConnection connection = null;

            try {
                URL url = new URL(urlString);

                connection = (HttpURLConnection) url.openConnection();

                connection.addRequestProperty("content-type", "application/json; charset=utf8");

                // Opening the input stream is what sends the request; the body is read only to log
                // it.
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

                String line = null;
                StringBuilder result = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                Logger.verbose(TAG, result.toString());
                inputStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                if (connection != null) {
                    // Runs in finally so the connection is released on success and failure alike.
                    connection.disconnect();
                }
            }
        }
    }
}
