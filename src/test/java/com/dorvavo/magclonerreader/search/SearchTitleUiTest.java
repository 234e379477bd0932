/*
 * Exercises title-wide search started from the branded home. The search helper drains the home's
 * queued for-result starts and submits a word in the home's toolbar field. It then builds
 * SearchTitleUi from the newly started intent and waits for both the issue list and the detail
 * fragment. The choose helper clicks the first page hit, forwards the search screen's result to
 * the home with receiveResult, and returns what the home starts next. One test expects an
 * unclaimed free issue's hit to open PopupIssue and an owned issue's hit to open ReadMagazine at a
 * page; the other checks the empty and no-results messages.
 */
package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.popups.PopupIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search across the title from the home: issues holding the word, their pages, the chosen page opened when owned, else the issue's popup; a word found nowhere. */
@RunWith(RobolectricTestRunner.class)
public class SearchTitleUiTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
    }

    /** Submits the word in the home's search field and gives back the search screen, its issues listed. */
    private static SearchTitleUi search(ActivityBrandedHome home, MenuItem field, String word) throws Exception {
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        ((android.support.v7.widget.SearchView) field.getActionView()).setQuery(word, true);
        // The for-result queue was drained just before setQuery, so the intent taken here is the
        // one this search started.
        SearchTitleUi search = Robolectric.buildActivity(SearchTitleUi.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ListView list = search.findViewById(R.id.issue_list);
        // Both the adapter and the detail fragment must exist before returning, since callers read
        // rows and page hits right away.
        StubServer.idleUntil(() -> list.getAdapter() != null && search.getSupportFragmentManager().findFragmentById(R.id.issue_fragment) != null);
        return search;
    }

    /** Chooses the first page hit of the issue shown, hands the result to the home and gives back what the home starts. */
    private static Intent choose(ActivityBrandedHome home, SearchTitleUi search) throws Exception {
        // Position 0 is the first page hit of whichever issue the detail fragment currently shows.
        GridView pages = search.getSupportFragmentManager().findFragmentById(R.id.issue_fragment).getView().findViewById(R.id.search_grid);
        pages.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Started activities were drained just before this, so the first start afterwards answers
        // this result; the search screen's own intent stands in as the request.
        shadowOf(home).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // A one-element array lets the lambda hand back the intent it found, because locals
        // captured by a lambda must be effectively final.
        Intent[] started = {null};
        StubServer.idleUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void wordSearchedOnTheHomeListsIssuesAndPagesAndOpensTheChosenPageOfAnOwnedIssue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bound service is kept so the test can later check that nothing is downloading and
        // cancel downloads at the end.
        IssueDownloadService2 service = StubServer.bindDownloadService();
        // A Google-type account is added under the same name the home is launched with.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        ActivityBrandedHome home = StubServer.launch(new Intent(), "reader@example.com").get();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The search item may appear, or become enabled, only after the home loads, so the test
        // waits for both.
        StubServer.idleUntil(() -> menu.findItem(R.id.menu_search) != null && menu.findItem(R.id.menu_search).isEnabled());
        MenuItem field = menu.findItem(R.id.menu_search);

        // The seed reader has not claimed the free Issue 1: its hit opens the issue's popup, as a tap on it does.
        SearchTitleUi search = search(home, field, "tarp");
        // The word matches two issues; the loop finds which row is Issue 1 and requires the other
        // row to carry the shelter description, so row order is not assumed.
        ListView list = search.findViewById(R.id.issue_list);
        assertEquals(2, list.getAdapter().getCount());
        int water = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title_name)).getText().toString().equals("Issue 1: Water")) water = i;
            else assertEquals("Building shelter from tarps, snow and debris.", ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        // Selecting the water row and idling the looper switches the detail fragment to that issue
        // before its pages are read.
        list.performItemClick(null, water, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View detail = search.getSupportFragmentManager().findFragmentById(R.id.issue_fragment).getView();
        assertEquals("Issue 1: Water", ((TextView) detail.findViewById(R.id.issue_name)).getText().toString());
        GridView pages = detail.findViewById(R.id.search_grid);
        assertEquals(1, pages.getAdapter().getCount());
        assertTrue(((TextView) pages.getAdapter().getView(0, null, pages).findViewById(R.id.description)).getText().toString().contains("collect rain with a clean tarp"));
        // For this unclaimed issue, the home must answer the forwarded result by starting the
        // popup with issue 5001.
        Intent popup = choose(home, search);
        assertEquals(PopupIssue.class.getName(), popup.getComponent().getClassName());
        Issue free = popup.getParcelableExtra(PopupIssue.EXTRA_ISSUE);
        assertEquals(5001, free.getId());
        // After idling, nothing else may start and the issue must not be downloading, so the hit
        // neither opens the reader nor starts a download.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(service.getIssueDownloader().isDownloading(free));

        // The Winter Special, the only issue found and so shown at once, is the reader's own: its hit opens the reader at the chosen page.
        Intent reader = choose(home, search(home, field, "generator"));
        // The reader intent must carry issue 5003 and the page extra 2.
        assertEquals(ReadMagazine.class.getName(), reader.getComponent().getClassName());
        assertEquals(5003, ((Issue) reader.getParcelableExtra("issue")).getId());
        assertEquals(2, reader.getIntExtra("page", -1));
        // Cancels every download on the service before the test ends.
        service.getIssueDownloader().cancelAll();
    }

    @Test
    public void wordFoundNowhereShowsNoResults() throws Exception {
        // Built directly with an empty issues list, the screen shows "Search failed" before any
        // query is made.
        SearchTitleUi search = Robolectric.buildActivity(SearchTitleUi.class, new Intent(RuntimeEnvironment.getApplication(), SearchTitleUi.class)
                .putParcelableArrayListExtra("issues", new ArrayList<Issue>())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = search.findViewById(R.id.search_message);
        assertEquals("Search failed", message.getText().toString());
        ((SearchView) ((Toolbar) search.getWindow().getDecorView().findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.menu_search).getActionView()).setQuery("zebra", true);
        // The message already holds text before the search, so the wait is for text that mentions
        // the query.
        StubServer.idleUntil(() -> message.getText().toString().contains("zebra"));
        assertEquals("No results for 'zebra'", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
