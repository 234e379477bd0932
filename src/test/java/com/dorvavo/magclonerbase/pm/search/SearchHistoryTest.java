/*
 * Builds ActivityPmHome under Robolectric against the stub server, answers its account picker with
 * a fresh account, and checks the suggestion cursor of the toolbar's search view. Three queries
 * are submitted first. A prefix is then typed without submitting. Once a server title fills row 1,
 * the test checks that row 0 is the saved history entry and that it shows the first spelling
 * submitted.
 */
package com.dorvavo.magclonerbase.pm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store's title search keeps each query once (case and spaces aside) and offers those the typed text starts, before the server's titles. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    /**
     * Idles the main looper first, then looks the action view up again on every call, so it
     * returns whatever search view the toolbar menu holds at that moment.
     */
    private static SearchView searchView(ActivityPmHome home) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
    }

    /**
     * Returns -1 when the cursor has no such row, so the wait below can poll before the
     * suggestions are filled.
     */
    private static int type(Cursor c, int row) {
        return c.moveToPosition(row) ? c.getInt(c.getColumnIndex(SearchHistory.COLUMN_SEARCH_TYPE)) : -1;
    }

    @Test
    public void earlierQueryIsOfferedAgain() throws Exception {
        ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class).setup().get();
        // The name includes nanoTime, so each run signs in with an account name that earlier runs
        // did not use.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pm" + System.nanoTime() + "@example.com"));
        StubServer.idleUntil(() -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search) != null);
        // "Garden" and " garden" differ only in case and a leading space, so they should leave one
        // history entry. "water" does not start with "gar" and must not be offered.
        for (String query : new String[]{"Garden", " garden", "water"}) searchView(home).setQuery(query, true);
        SearchView again = searchView(home);
        // Passing false types the text without submitting it, so the view asks for suggestions
        // instead of running a search.
        again.setQuery("gar", false);
        // Row 1 becomes a magazine row only once the server's titles arrive, so the checks below
        // never see a cursor that holds history alone.
        StubServer.idleUntil(() -> type(again.getSuggestionsAdapter().getCursor(), 1) == SearchHistory.TYPE_MAGAZINE);
        Cursor c = again.getSuggestionsAdapter().getCursor();
        c.moveToPosition(1);
        assertEquals("Garden Weekly", c.getString(c.getColumnIndex(SearchHistory.COLUMN_TITLE_NAME)));
        // Row 0 must be history, and its rendered text is the first spelling submitted, not the
        // later " garden".
        assertEquals(SearchHistory.TYPE_HISTORY, type(c, 0));
        TextView row = again.getSuggestionsAdapter().getView(0, null, new FrameLayout(home)).findViewById(R.id.search_suggestions_text);
        assertEquals("Garden", row.getText().toString());
    }
}
