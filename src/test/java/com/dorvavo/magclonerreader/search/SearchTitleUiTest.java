package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search across the title: issues holding the word, their pages, the chosen page handed back; a word found nowhere. */
@RunWith(RobolectricTestRunner.class)
public class SearchTitleUiTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
    }

    @Test
    public void listsIssuesAndPagesAndReturnsTheChosenPage() throws Exception {
        ArrayList<Issue> issues = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(StubServer.get("/getissues/getissues?titleguid=11111111-1111-1111-1111-111111111111"))
                .getAsJsonObject().getAsJsonObject("value").getAsJsonArray("ListIssueAppData")) {
            issues.add(new Gson().fromJson(e, Issue.class));
        }
        SearchTitleUi search = Robolectric.buildActivity(SearchTitleUi.class, new Intent(RuntimeEnvironment.getApplication(), SearchTitleUi.class)
                .putParcelableArrayListExtra("issues", issues).putExtra("titleid", "1001").putExtra("query", "tarp")).setup().get();
        ListView list = search.findViewById(R.id.issue_list);
        StubServer.idleUntil(() -> list.getAdapter() != null && search.getSupportFragmentManager().findFragmentById(R.id.issue_fragment) != null);
        assertEquals(2, list.getAdapter().getCount());
        int shelter = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title_name)).getText().toString().equals("Issue 2: Shelter")) shelter = i;
            else assertEquals("Finding, filtering and storing safe drinking water.", ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        list.performItemClick(null, shelter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View detail = search.getSupportFragmentManager().findFragmentById(R.id.issue_fragment).getView();
        assertEquals("Issue 2: Shelter", ((TextView) detail.findViewById(R.id.issue_name)).getText().toString());
        GridView pages = detail.findViewById(R.id.search_grid);
        assertEquals(1, pages.getAdapter().getCount());
        assertTrue(((TextView) pages.getAdapter().getView(0, null, pages).findViewById(R.id.description)).getText().toString().contains("A tarp, six pegs"));
        pages.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(5001, shadowOf(search).getResultCode());
        assertEquals(1, shadowOf(search).getResultIntent().getIntExtra(SearchIssueUi.PAGE_KEY, -1));
        assertEquals(5002, ((Issue) shadowOf(search).getResultIntent().getParcelableExtra("issue")).getId());
    }

    @Test
    public void wordFoundNowhereShowsNoResults() throws Exception {
        SearchTitleUi search = Robolectric.buildActivity(SearchTitleUi.class, new Intent(RuntimeEnvironment.getApplication(), SearchTitleUi.class)
                .putParcelableArrayListExtra("issues", new ArrayList<Issue>())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = search.findViewById(R.id.search_message);
        assertEquals("Search failed", message.getText().toString());
        ((SearchView) ((Toolbar) search.getWindow().getDecorView().findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.menu_search).getActionView()).setQuery("zebra", true);
        StubServer.idleUntil(() -> message.getText().toString().contains("zebra"));
        assertEquals("No results for 'zebra'", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
