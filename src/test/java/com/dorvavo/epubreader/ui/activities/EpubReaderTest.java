/*
 * Drives the EPUB reader under Robolectric against the stub server. The path runs from the article
 * list in EpubActivityMain through the article pager and its text-size, find, image and share
 * actions, then full-text search, plus two load-failure paths. setUp takes two issues from the
 * stub's issue list. Each next activity is built from the intent the previous one started, so
 * extras reach it as in a real launch. RecyclerView rows and pager fragments are located only
 * after layout and looper idling.
 */
package com.dorvavo.epubreader.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.epubreader.core.ReaderSettings;
import com.dorvavo.epubreader.ui.article.ArticleFragment;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The EPUB "mobile view" of issue 5002 from the stub server, and an unpacked EPUB without a replica map. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {

    /**
     * issue (id 5002) is expected to open in the mobile view; noEpub (id 5001) is expected to fail
     * with the load error. Either stays null if the stub list lacks that id.
     */
    private Issue issue, noEpub;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        // Parses the stub's issue list for the title and deserializes only ids 5002 and 5001 into
        // Issue with Gson; other entries are ignored.
        for (JsonElement e : JsonParser.parseString(StubServer.get("/getissues/getissues?titleguid=11111111-1111-1111-1111-111111111111"))
                .getAsJsonObject().getAsJsonObject("value").getAsJsonArray("ListIssueAppData")) {
            int id = e.getAsJsonObject().get("Id").getAsInt();
            if (id == 5002) issue = new Gson().fromJson(e, Issue.class);
            if (id == 5001) noEpub = new Gson().fromJson(e, Issue.class);
        }
    }

    /**
     * getNextStartedActivity consumes the intent, so each call moves past one started activity.
     * The class-name assertion fails fast if the wrong screen was launched.
     */
    private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * in a 480 by 2000 box first. A position outside that box has no holder and would throw here.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Idling the main looper runs pending fragment transactions. The test then relies on only the
     * current page's fragment having its menu visible, and returns null if none does.
     */
    private static ArticleFragment shown(ActivityArticlePager pager) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible()) return (ArticleFragment) f;
        }
        return null;
    }

    private static WebView page(ActivityArticlePager pager) {
        return shown(pager).getView().findViewById(R.id.article_web_view);
    }

    @Test
    public void downloadsListsReadsSearchesAndShares() throws Exception {
        // setup() runs create, start and resume with the issue extra, as a launch from the home
        // would.
        EpubActivityMain main = Robolectric.buildActivity(EpubActivityMain.class,
                new Intent(RuntimeEnvironment.getApplication(), EpubActivityMain.class).putExtra("issue", issue)).setup().get();
        RecyclerView list = main.findViewById(R.id.article_list);
        // The adapter is set only once the EPUB has been fetched and parsed, so waiting for it
        // waits for the whole load.
        StubServer.idleUntil(() -> list.getAdapter() != null);
        // Five rows that mix section headers and articles: position 1 is the Shelters header and
        // position 2 is its first article.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Shelters", ((TextView) row(list, 1).findViewById(R.id.section_title)).getText().toString());
        assertEquals("The tarp shelter", ((TextView) row(list, 2).findViewById(R.id.article_title)).getText().toString());

        row(list, 2).performClick();
        ActivityArticlePager pager = next(main, ActivityArticlePager.class);
        WebView web = page(pager);
        // Tapping row 2 opens the pager on article_1.xhtml; moving to item 1 then loads
        // article_2.xhtml, still titled with its section.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/article_1.xhtml"));
        ((ViewPager) pager.findViewById(R.id.epub_articlepager)).setCurrentItem(1);
        WebView second = page(pager);
        assertTrue(shadowOf(second).getLastLoadedUrl().endsWith("/article_2.xhtml"));
        assertEquals("Shelters", pager.getSupportActionBar().getTitle());

        // The text-size popup's seek bar starts at progress 2. Feeding progress 4 as a user change
        // stores 140 in ReaderSettings and applies it to the already-loaded second page's text
        // zoom.
        shadowOf(pager).clickMenuItem(R.id.action_text_size);
        SeekBar size = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.epub_externaltext);
        assertEquals(2, size.getProgress());
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 4, true);
        assertEquals(140, ReaderSettings.getTextSize(pager));
        assertEquals(140, second.getSettings().getTextZoom());

        // The find bar opens from the menu; closing it both hides the bar and clears the typed
        // text.
        shadowOf(pager).clickMenuItem(R.id.menu_search);
        View find = shown(pager).getView().findViewById(R.id.web_view_search);
        assertEquals(View.VISIBLE, find.getVisibility());
        EditText field = find.findViewById(R.id.search_field);
        field.setText("snow");
        find.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, find.getVisibility());
        assertEquals("", field.getText().toString());

        // A faked IMAGE_TYPE hit-test result plus a down/up pair at the same point counts as a tap
        // on an image. It opens the image viewer with exactly one page.
        shadowOf(second).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "file:///x/ops/images/snow.jpg"));
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ActivityEpubImages images = next(pager, ActivityEpubImages.class);
        assertEquals(1, ((ViewPager) images.findViewById(R.id.epubimages_pager)).getAdapter().getCount());

        shadowOf(pager).clickMenuItem(R.id.menu_share);
        // The share intent is started after asynchronous work, so the test waits for it. It
        // arrives wrapped in a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the current
        // article's title and text.
        StubServer.idleUntil(() -> shadowOf(pager).peekNextStartedActivity() != null);
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out this Article from Disaster Survival: The snow trench", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Dig a trench"));

        // Full-text search from the list: "zebra" finds nothing and shows the empty view, while "
        // snow" with its leading space finds one article.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ActivitySearch search = next(main, ActivitySearch.class);
        SearchView query = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView();
        query.setQuery("zebra", true);
        StubServer.idleUntil(() -> search.findViewById(R.id.single_empty_view).getVisibility() == View.VISIBLE);
        query.setQuery(" snow", true);
        RecyclerView hits = search.findViewById(R.id.epubsearch_results);
        StubServer.idleUntil(() -> hits.getAdapter() != null);
        assertEquals(1, hits.getAdapter().getItemCount());
        row(hits, 0).performClick();
        ActivityArticlePager hit = next(search, ActivityArticlePager.class);
        WebView found = page(hit);
        // ShadowWebView does not load pages, so the client's onPageFinished is called by hand. The
        // find bar is expected to open then, carrying the query exactly as typed, space included.
        shadowOf(found).getWebViewClient().onPageFinished(found, shadowOf(found).getLastLoadedUrl());
        View bar = shown(hit).getView().findViewById(R.id.web_view_search);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(" snow", ((EditText) bar.findViewById(R.id.search_field)).getText().toString());
    }

    @Test
    public void failedEpubDownloadShowsErrorAndHidesProgress() throws Exception {
        EpubActivityMain main = Robolectric.buildActivity(EpubActivityMain.class,
                new Intent(RuntimeEnvironment.getApplication(), EpubActivityMain.class).putExtra("issue", noEpub)).setup().get();
        StubServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading mobile view", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.loading_progress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading_text).getVisibility());
    }

    @Test
    public void epubWithoutReplicaMapShowsError() throws Exception {
        // Issue 5002's unpacked directory gets one xhtml file and no replica map. This yields the
        // same toast as a failed download, and the list never gets an adapter.
        File ops = new File(IssueFiles.getEpubUnpackedDir(RuntimeEnvironment.getApplication(), issue), "ops");
        ops.mkdirs();
        Files.write(new File(ops, "section_1.xhtml").toPath(), "<html><body/></html>".getBytes());
        EpubActivityMain main = Robolectric.buildActivity(EpubActivityMain.class,
                new Intent(RuntimeEnvironment.getApplication(), EpubActivityMain.class).putExtra("issue", issue)).setup().get();
        StubServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading mobile view", ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) main.findViewById(R.id.article_list)).getAdapter());
    }
}
