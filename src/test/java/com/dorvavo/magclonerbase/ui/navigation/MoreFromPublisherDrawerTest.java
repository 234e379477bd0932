/*
 * Drives the branded home's drawer through two buttons and checks where each one leads. setUp
 * prepares the server, keeps the Application for string lookups and launches the home with a fresh
 * account. Each test clicks a drawer button, captures the intent the home started, and then either
 * builds that activity or inspects the intent. Under Robolectric, starting an activity only
 * records the intent, so the next screen is built by hand from the captured intent.
 */
package com.dorvavo.magclonerbase.ui.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.activities.ActivityMoreFromPublisher;
import com.dorvavo.magclonerreader.account.AccountManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's "more from this publisher" and help buttons. */
@RunWith(RobolectricTestRunner.class)
public class MoreFromPublisherDrawerTest {
    private Application app;
    private ActivityBrandedHome home;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run its own account name, so one test does not reuse an
        // account made by another.
        home = StubServer.launchHome(new Intent(), "drawer" + System.nanoTime() + "@gmail.com").get();
    }

    @Test
    public void publisherTitlesButtonListsTheOtherTitleAndOpensItsStoreListing() throws Exception {
        View button = home.findViewById(R.id.drawer_button_morefrompub);
        // The button is clicked only once it shows; the test polls its visibility rather than
        // assuming it is visible at launch.
        StubServer.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // setup() drives the activity through create, start and resume with the intent the drawer
        // sent.
        ActivityMoreFromPublisher more = Robolectric.buildActivity(ActivityMoreFromPublisher.class, started).setup().get();
        GridView grid = more.findViewById(R.id.moreFromPubGridView);
        // The adapter is set only once the title list loads, so the grid is polled until it has
        // one.
        StubServer.idleUntil(() -> grid.getAdapter() != null);

        // This app's own title is left out; one other title shows, so no store-app header.
        assertEquals(1, grid.getAdapter().getCount());
        View card = grid.getAdapter().getView(0, null, grid);
        assertEquals("Wilderness Skills", ((TextView) card.findViewById(R.id.moreFromPubRowTitleText)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.more_from_pub_pocketmags_header).getVisibility());

        // Clicking the single card at position 0 must open the store listing. The expected URI
        // carries the title's package and a referrer whose campaign is the app name, Uri-encoded
        // so spaces or symbols in it stay one query value.
        grid.performItemClick(card, 0, 0);
        assertEquals("market://details?id=com.dorvavo.wildernessskills&referrer=utm_source=android_morefrompub&utm_medium=android_app&utm_campaign="
                + android.net.Uri.encode(app.getString(R.string.app_name)), shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpOffersTheFaqPageOrASupportEmailWithTheAccount() throws Exception {
        home.findViewById(R.id.drawer_button_help).performClick();
        StubServer.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("helpdialog") != null);
        // The dialog is reached through its DialogFragment, found by the same tag the wait used.
        AlertDialog help = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("helpdialog")).getDialog();
        // Item 0 opens the FAQ page, whose URL carries the title id.
        shadowOf(help).clickOnItem(0);
        assertEquals("https://www.digitalreader.example/information/android/androidgoogle.aspx?titleid=1001",
                shadowOf(home).getNextStartedActivity().getDataString());

        shadowOf(help).clickOnItem(1);
        // Item 1 starts a chooser; the e-mail intent itself is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@reader-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.help_android_app_help), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the app title, the platform, the version and the account's user id,
        // each on its own line. The text passed as the assertion message shows the whole body when
        // the check fails.
        assertTrue(text, text.contains("App Title: " + app.getString(R.string.app_name) + " | Android (Google)\nVersion: 4.13.3\nAccount: "
                + AccountManager2.getAccountDetails(app).getUserId() + "\n"));
        // An anonymous device has no e-mail to give.
        assertFalse(text.contains("User Email"));
    }
}
