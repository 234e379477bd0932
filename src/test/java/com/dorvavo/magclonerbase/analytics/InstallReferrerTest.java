/*
 * Checks that install referrers are kept until a sign-in and sent to the store once. Each test
 * sends INSTALL_REFERRER broadcasts to the app, launches the home, and counts matches in the stub
 * server's referral records. The values are made unique with nanoTime so records from other runs
 * do not count.
 */
package com.dorvavo.magclonerbase.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.account.AccountManager2;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play's install referrer is kept until the first sign-in, then sent once to the store. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    private void startHome() throws Exception {
        StubServer.launchHome(new Intent(), "ref" + System.nanoTime() + "@gmail.com");
    }

    /**
     * Counts occurrences of text, quoted so characters such as "." and "&" match literally. The -1
     * limit keeps trailing empty pieces: "xAyA" split on "A" gives x, y and an empty piece, so 3 -
     * 1 = 2.
     */
    private static int referrals(String text) {
        try {
            return StubServer.get("/stub/records?type=referral").split(Pattern.quote(text), -1).length - 1;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playReferrerIsSentOnceAfterFirstSignIn() throws Exception {
        String referrer = "utm_source=newsletter&utm_campaign=c" + System.nanoTime();
        // Received before any sign-in, so nothing is sent yet.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, referrals(referrer));

        startHome();
        String user = AccountManager2.getAccountDetails(app).getUserId();
        // Waits for exactly one record whose body pairs this user and title with the referrer.
        StubServer.idleUntil(() -> referrals("\"Body\":{\"UserGuid\":\"" + user
                + "\",\"TitleGuid\":\"11111111-1111-1111-1111-111111111111\",\"Referrer\":\"" + referrer + "\"}") == 1);

        // A second launch with a new account. The sleep gives any background send real time before
        // the count is checked again, and it must still be 1.
        startHome();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, referrals(referrer));
    }

    @Test
    public void onlyThisAppsLinkIsTheReferrerAndDeepLinksAreKeptApart() throws Exception {
        String campaign = "campaign" + System.nanoTime();
        for (String referrerName : new String[]{"android-app://" + app.getPackageName() + "/https/www.example.com/" + campaign,
                "android-app://com.example.other/https/other.example"}) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("android.intent.extra.REFERRER_NAME", referrerName));
        }
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "pocketmags/deeplink"));
        startHome();
        String user = AccountManager2.getAccountDetails(app).getUserId();
        StubServer.idleUntil(() -> referrals(user) == 1);
        assertEquals(1, referrals("\"Referrer\":\"https://www.example.com/" + campaign + "\"}"));
    }
}
