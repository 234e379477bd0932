/*
 * Runs a search inside one issue. Issue 5001 is parsed from the stub's issue list JSON, and the
 * reader opens on it at page 0. The reader's search menu item must start SearchIssueUi for result,
 * and the search screen is built from that started intent. A query with no hits must show a
 * no-results message. A query with one hit must fill the grid with one cell, and clicking that
 * cell must finish the screen with result code 5001 and a page extra.
 */
package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Search inside an open issue from the reader's search item: page hits with snippets, the chosen page as result 5001. */
@RunWith(RobolectricTestRunner.class)
public class SearchIssueUiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    @Test
    public void findsPagesAndReturnsTheChosenOne() throws Exception {
        Issue issue = null;
        // Walks the ListIssueAppData array and keeps the entry whose Id is 5001; with no match,
        // issue stays null and the reader intent carries null.
        for (JsonElement e : JsonParser.parseString(StubServer.get("/getissues/getissues?titleguid=11111111-1111-1111-1111-111111111111"))
                .getAsJsonObject().getAsJsonObject("value").getAsJsonArray("ListIssueAppData")) {
            if (e.getAsJsonObject().get("Id").getAsInt() == 5001) issue = new Gson().fromJson(e, Issue.class);
        }
        ReadMagazine reader = Robolectric.buildActivity(ReadMagazine.class,
                new Intent(app, ReadMagazine.class).putExtra("issue", issue).putExtra("page", 0)).setup().get();
        // The menu click must start an activity for result with request code 5002, and the search
        // screen is then built from that intent.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_search);
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(5002, started.requestCode);
        SearchIssueUi search = Robolectric.buildActivity(SearchIssueUi.class, started.intent).setup().get();
        // Idling the main looper lets the toolbar menu inflate before the search field is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView field = (SearchView) ((android.support.v7.widget.Toolbar) search.getWindow().getDecorView().findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_search).getActionView();

        field.setQuery("zebra", true);
        // The wait needs the message to be visible and also to mention the query, because a
        // message may already be showing before the search answers.
        StubServer.idleUntil(() -> search.findViewById(R.id.search_message).getVisibility() == View.VISIBLE
                && ((TextView) search.findViewById(R.id.search_message)).getText().toString().contains("zebra"));
        assertEquals("No results for 'zebra'", ((TextView) search.findViewById(R.id.search_message)).getText().toString());

        field.setQuery("boil", true);
        StubServer.idleUntil(() -> ((GridView) search.findViewById(R.id.search_grid)).getAdapter() != null);
        GridView grid = search.findViewById(R.id.search_grid);
        assertEquals(1, grid.getAdapter().getCount());
        View hit = grid.getAdapter().getView(0, null, grid);
        // The hit's label reads 3 while the returned PAGE_KEY is 2, so the shown label and the
        // returned value differ by one for this hit.
        assertEquals("3", ((TextView) hit.findViewById(R.id.page_number)).getText().toString());
        assertTrue(((TextView) hit.findViewById(R.id.description)).getText().toString().contains("then boil for one full minute"));

        // Clicking the hit must finish the screen at once, with no further idling needed before
        // its result is read.
        grid.performItemClick(hit, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(5001, shadowOf(search).getResultCode());
        assertEquals(2, shadowOf(search).getResultIntent().getIntExtra(SearchIssueUi.PAGE_KEY, -1));
    }
}
