/*
 * Launches the app's home screen in Robolectric against the stub server, signs a new account in,
 * waits for loading to end, and prints what is shown. The order matters. First the app is pointed
 * at the server and the download service is bound. Next the account is added to the shadow
 * AccountManager, so the picker can return it. Then the activity is launched and the main looper
 * is run until the home fragment's loading screen is gone.
 */
package com.dorvavo.disastersurvival;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.account.AccountManager2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the launcher, ActivityBrandedHome, with the launcher intent against the stub
 * server, signs the fresh device in through the account picker and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must come before any app request, because it writes the server address the app
        // reads from its preferences.
        StubServer.pointAppAtIt();
        Application app = RuntimeEnvironment.getApplication();
        StubServer.bindDownloadService();
        // The nanoTime suffix gives a fresh account name on every run, so the server sees a new
        // device each time.
        String account = "reader." + System.nanoTime() + "@gmail.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));

        ActivityBrandedHome home = StubServer.launch(new Intent(), account).get();
        try {
            StubServer.idleUntil(() -> {
                // Moves the main looper's clock a further 50 ms on each check, on top of the 20 ms
                // that idleUntil advances.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // Home counts as open once the content fragment has a view and its loading screen
                // is GONE.
                return f != null && f.getView() != null && f.getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE;
            });
        } catch (AssertionError e) {
            // The timeout is rethrown with the server URL, keeping the original error as the
            // cause.
            throw new AssertionError("The home screen did not open (is the stub server at " + StubServer.url() + " running?)", e);
        }
        assertFalse("The home screen closed", home.isFinishing());

        View screen = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        System.out.println(home.getString(R.string.app_name) + ", signed in anonymously as user " + AccountManager2.getAccountDetails(app).getUserId()
                + " (device " + AccountManager2.getAccountDetails(app).getAndroidId() + "), registration recorded by the server: "
                + StubServer.get("/stub/records?type=anon-registration").contains(account + "_temp"));
        System.out.println("  latest: " + text(screen, R.id.home_latest_issue_textview_title) + " [" + text(screen, R.id.home_latest_issue_button_buy) + "]");
        GridView grid = screen.findViewById(R.id.homepage_gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each card afresh from the adapter, even for
            // cards the grid has not laid out.
            View card = grid.getAdapter().getView(i, null, grid);
            // A hidden price view means the issue is owned. A visible but empty price means Play
            // gave no price. Otherwise the shown price is printed.
            String price = card.findViewById(R.id.card_textview_price).getVisibility() != View.VISIBLE ? "owned"
                    : text(card, R.id.card_textview_price).isEmpty() ? "not priced by Play" : text(card, R.id.card_textview_price);
            System.out.println("  " + text(card, R.id.card_textview_primary) + " [" + price + "]");
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
