/*
 * Tests, under Robolectric against the stub server, that launching the home registers for push and
 * records one opt-in until the stored GCM expiry passes. It also checks that a GCM receive
 * broadcast becomes notification 1, whose tap relaunches the home with a refresh flag and the
 * push's platform id. Pushes are dropped while publisher opt-in is off or when GCM reports deleted
 * messages. Helpers count matches in the stub server's record lists and in the Analytics trackers'
 * hits, so most checks compare a count before and after an action.
 */
package com.dorvavo.magclonerbase.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** GCM registration sent to the store as an opt-in; a push becomes a notification that opens the home. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the home from the intent's extras; the account picker is answered for a fresh device. */
    private ActivityController<ActivityBrandedHome> home(Intent intent) throws Exception {
        // The nanoTime suffix gives every launch a new account, so records left by other launches
        // cannot match this one's user.
        return StubServer.launchHome(intent, "push" + System.nanoTime() + "@gmail.com");
    }

    private static int count(String type, String text) {
        try {
            // Pattern.quote makes the JSON quotes and braces literal, and the -1 limit keeps
            // trailing empty pieces, so pieces minus one is the number of matches even at the end
            // of the body: splitting "aXbX" on "X" gives three pieces, so the count is 2.
            return StubServer.get("/stub/records?type=" + type).split(java.util.regex.Pattern.quote(text), -1).length - 1;
        } catch (java.io.IOException e) {
            // The checked IOException is rethrown as an AssertionError, so callers and the wait
            // lambdas below need no exception handling.
            throw new AssertionError(e);
        }
    }

    private Intent push(String message, String platformId) {
        // Builds the broadcast a GCM push arrives as: the RECEIVE action addressed to this package
        // by category, with an empty caption.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("Message", message).putExtra("Caption", "").putExtra("PushNotificationPlatformId", platformId);
    }

    private Notification notification() {
        // Returns null until a notification with id 1 has been posted, which the wait after the
        // broadcast relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static int gaHits(String label) {
        int n = 0;
        // Every tracker is searched, and a hit counts only when its event label field "&el" equals
        // the label exactly.
        for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers) {
            for (Map<String, String> hit : t.hits) if (label.equals(hit.get("&el"))) n++;
        }
        return n;
    }

    @Test
    public void registrationIsSentOnceUntilExpiryAndAPushOpensTheHome() throws Exception {
        home(new Intent());
        String user = AccountManager2.getAccountDetails(app).getUserId();
        // The registration id has to be stored before it can be put into the expected opt-in text.
        StubServer.idleUntil(() -> !AppPreferences.getRegistrationId(app).isEmpty());
        String registration = "\"registrationid\":\"" + AppPreferences.getRegistrationId(app) + "\"";
        // The opt-in record must hold the user guid followed directly by this registration id.
        StubServer.idleUntil(() -> count("opt-in", "\"userguid\":\"" + user + "\"," + registration) == 1);

        home(new Intent());
        // The pause gives a second launch time to send a duplicate opt-in, if it were going to,
        // before the count is checked.
        Thread.sleep(500);
        assertEquals(1, count("opt-in", "\"userguid\":\"" + user + "\""));
        // An expiry one millisecond in the past forces the next launch to register again.
        AppPreferences.setGcmExpiry(app, System.currentTimeMillis() - 1);
        home(new Intent());
        StubServer.idleUntil(() -> count("opt-in", "\"userguid\":\"" + user + "\"") == 2);
        // The renewed opt-in does not repeat the first registration string, so that string is
        // still found only once.
        assertEquals(1, count("opt-in", registration));

        // Both values are unique per run; the platform id is nanoTime mod 100000 plus 900000, so
        // it lies between 900000 and 999999, for example 912345 when nanoTime ends in 12345.
        String message = "Issue 3 is out " + System.nanoTime(), platformId = "" + (System.nanoTime() % 100000 + 900000);
        app.sendBroadcast(push(message, platformId));
        StubServer.idleUntil(() -> notification() != null);
        assertEquals(message, shadowOf(notification()).getContentText());
        assertEquals("Disaster Survival", shadowOf(notification()).getContentTitle());
        assertEquals(1, gaHits("Google: " + message));

        // Its tap opens the home, which reads the issues afresh and reports the tap and the app's opening to the store's analytics.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ActivityBrandedHome.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("forcerefresh", false));
        assertEquals(Integer.parseInt(platformId), opened.getIntExtra("PushNotificationPlatformId", 0));
        // The appopened count is read before the relaunch, so the wait below looks for an increase
        // and not a fixed number.
        int appOpened = count("analytics", "\"title\":\"appopened\"");
        home(opened).pause();
        // The platform id must close a JSON object and appear exactly once, so it is the push's
        // id, reported for this tap.
        StubServer.idleUntil(() -> count("analytics", "\"title\":\"appopened\"") > appOpened
                && count("analytics", "\"title\":\"pushnotificationclicked\"") > 0
                && count("analytics", "\"pushnotificationplatformid\":\"" + platformId + "\"}") == 1);
    }

    @Test
    public void noNotificationWhenPublisherOptInIsOffOrGcmReportsDeletedMessages() throws Exception {
        // commit writes the preference synchronously, so it is in place before the receiver runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("optinpublishers", false).commit();
        app.sendBroadcast(push("Not shown", "1"));
        // Idling the main looper runs the broadcast receiver before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(notification());
        assertEquals(0, gaHits("Google: Not shown"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("optinpublishers", true).commit();
        // With opt-in back on, the deleted_messages type alone must keep the notification from
        // being posted.
        app.sendBroadcast(push("Deleted", "1").putExtra("message_type", "deleted_messages"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(notification());
        // A plain push afterwards proves the receiver still posts, so the two nulls above came
        // from the opt-in and the message type.
        app.sendBroadcast(push("Shown", "1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Shown", shadowOf(notification()).getContentText());
    }
}
