/*
 * Tests the print-subscription restore path from the branded home. The store helper returns the
 * home fragment's view only once its loading screen is hidden. The priced helper reports whether a
 * named issue card shows a price, and chooseRestoreRow opens the restore dialog and clicks the row
 * whose title matches a string resource. The test opens ActivityWebView from the print row and
 * checks a URL built from the user guid and the title guid. It fills in the stub's form wrongly,
 * then rightly, and checks that both attempts were recorded. After backing out it expects the home
 * to reload with the issue owned, and once the user guid is removed, an error toast.
 */
package com.dorvavo.magclonerreader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.account.AccountManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The restore dialog's print row opens the store's activation page in ActivityWebView; back reloads the home. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    private static View store(ActivityBrandedHome home) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("HOME");
        View v = f == null ? null : f.getView();
        // Null means not ready yet (no fragment, no view, or the loading screen still visible),
        // and callers poll until the result is non-null.
        return v == null || v.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.VISIBLE ? null : v;
    }

    /** Whether the grid's card for the named issue shows a price (not owned). */
    private static boolean priced(View store, String issue) {
        GridView grid = store.findViewById(R.id.homepage_gridView);
        // The adapter is checked on every pass, so a grid without an adapter ends the loop and the
        // issue counts as not shown.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View card = grid.getAdapter().getView(i, null, grid);
            if (((TextView) card.findViewById(R.id.card_textview_primary)).getText().toString().equals(issue)) {
                return card.findViewById(R.id.card_textview_price).getVisibility() == View.VISIBLE;
            }
        }
        // A missing card fails the test rather than returning false, so a card that is absent is
        // never read as an owned issue.
        throw new AssertionError(issue + " not shown");
    }

    /** Opens the drawer's restore dialog and picks the row with the given title. */
    private static void chooseRestoreRow(ActivityBrandedHome home, int title) throws Exception {
        home.findViewById(R.id.drawer_button_restore).performClick();
        // The dialog fragment is added asynchronously, so the helper idles until it can be found
        // by its tag.
        StubServer.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("restoredialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("restoredialog")).getDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, dialog.getListView());
            // Rows are matched on their shown text against the resource string, so their order
            // does not matter.
            if (((TextView) row.findViewById(R.id.textViewSubscriptionOptionsTitle)).getText().toString().equals(home.getString(title))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no restore row " + home.getString(title));
    }

    @Test
    public void printRowActivatesPrintSubscriptionOnTheStorePage() throws Exception {
        // An account name made unique with System.nanoTime gives each run its own account.
        ActivityBrandedHome home = StubServer.launch(new Intent(), "print" + System.nanoTime() + "@gmail.com").get();
        StubServer.idleUntil(() -> store(home) != null);
        // Before activation, Issue 2 still shows a price.
        assertTrue(priced(store(home), "Issue 2: Shelter"));
        String user = AccountManager2.getAccountDetails(app).getUserId();

        chooseRestoreRow(home, R.string.restore_print_sub_title);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, started.intent).setup().get();
        String page = shadowOf((WebView) web.findViewById(com.dorvavo.magclonerreader.AppResources.IdRes.webView)).getLastLoadedUrl();
        // The loaded URL must be the stub's base, then the activation path with the user's guid
        // and the title guid taken from resources.
        assertEquals(StubServer.url() + "/apple/ActivateSubscription.aspx?userguid=" + AccountManager2.getAccountDetails(app).getUserGuid()
                + "&titleguid=" + app.getString(R.string.guid), page);
        // Fetching the page's path from the stub shows that it serves the subscriber form.
        assertTrue(StubServer.get(page.substring(StubServer.url().length())).contains("Subscriber number"));

        // The reader fills in the page's form: a wrong postcode first, then the subscriber's details.
        assertTrue(StubServer.get(page.substring(StubServer.url().length()) + "&number=PS-1001&postcode=ZZ9+9ZZ").contains("No print subscription"));
        // With the right postcode, the stub reports the subscription as active.
        assertTrue(StubServer.get(page.substring(StubServer.url().length()) + "&number=PS-1001&postcode=AB1%202CD").contains("is now active"));
        String records = StubServer.get("/stub/records?type=print-activation");
        // The stub keeps one record per attempt, so both a denied and a granted record must exist
        // for this user.
        assertTrue(records.contains("\"UserId\":\"" + user + "\",\"Granted\":false"));
        assertTrue(records.contains("\"UserId\":\"" + user + "\",\"Granted\":true"));

        web.onBackPressed();
        assertTrue(web.isFinishing());
        // The home is handed a cancelled result for the web view's request through the shadow;
        // even so, it must reload and show Issue 2 as owned.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        StubServer.idleUntil(() -> store(home) != null && !priced(store(home), "Issue 2: Shelter"));
        // After the reload, the subscription block on the home is gone.
        assertEquals(View.GONE, store(home).findViewById(R.id.home_latest_issue_relativelayout_subs).getVisibility());

        // Without a user guid there is no page to open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("userguid").commit();
        chooseRestoreRow(home, R.string.restore_print_sub_title);
        // With the guid removed, choosing the same row must show the loading-error toast rather
        // than start the web view.
        assertEquals(app.getString(R.string.print_sub_error_loading), ShadowToast.getTextOfLatestToast());
    }
}
