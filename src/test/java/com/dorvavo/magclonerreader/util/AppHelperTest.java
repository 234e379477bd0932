/*
 * Checks the update prompt on the branded home against the version numbers the stub server
 * publishes. The start helper launches the home under a unique account and polls the main looper
 * for up to three seconds for a showing dialog titled with the update title. The dayLater helper
 * clears the Volley cache held in RequestBase's static queue, so the next start asks the stub
 * again. The test publishes a newer version, accepts the prompt and checks for a view intent
 * naming the app's package. It then expects no prompt on the next start, and the finally block
 * restores equal versions.
 */
package com.dorvavo.magclonerreader.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** On start the home compares the app's version with the one the store publishes and offers the update. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    /** A day later: the store's replies that Volley keeps for a day are gone. */
    private static void dayLater() throws Exception {
        // The queue is a private static field, so it is reached through reflection and read with
        // get(null).
        java.lang.reflect.Field queue = com.dorvavo.magclonerreader.request.RequestBase.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(null)).getCache().clear();
    }

    /** Starts the home, waits for its content, and gives back the update prompt if one is showing. */
    private AlertDialog start() throws Exception {
        StubServer.launchHome(new Intent(), "update" + System.nanoTime() + "@gmail.com");
        // Polls every 100 ms for three seconds, idling the looper each time so queued work and
        // dialogs can appear; returns null if no update dialog shows.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
                // Other alert dialogs are ignored; only a showing one whose title equals
                // update_title counts.
                if (d instanceof AlertDialog && d.isShowing() && app.getString(R.string.update_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    @Test
    public void updateIsOfferedOnlyWhenTheStorePublishesANewerVersion() throws Exception {
        // At first, no prompt shows.
        assertNull(start());
        // The stub now publishes 4.14.0 for android and 4.13.3 for amazon, and the cache is
        // cleared so the home fetches the new value.
        StubServer.get("/stub/appversion?android=4.14.0&amazon=4.13.3");
        try {
            dayLater();
            AlertDialog prompt = start();
            assertNotNull(prompt);
            assertEquals(app.getString(R.string.update_message), shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The data string is passed as the failure message, so a mismatch shows the URI.
            assertTrue(store.getDataString(), store.getDataString().contains(app.getPackageName()));

            // Answered once, the prompt waits a week.
            dayLater();
            // The cache is cleared again, so no prompt here comes from the answered prompt and not
            // from a cached reply.
            assertNull(start());
        } finally {
            // Restores equal versions and clears the cache even when an assertion fails, so later
            // tests do not see the newer version.
            StubServer.get("/stub/appversion?android=4.13.3&amazon=4.13.3");
            dayLater();
        }
    }
}
