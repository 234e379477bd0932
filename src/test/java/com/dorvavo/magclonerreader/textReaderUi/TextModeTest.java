/*
 * Tests text mode entered from the reader. The reader helper picks an issue by id from the stub's
 * issue list JSON and opens ReadMagazine on a given page. For 5001, the test waits for the text
 * mode button and follows its for-result start into TextReaderActivity, reading the HTML last
 * loaded into its WebView. It changes theme, size and font in the settings dialog and then cancels
 * them. It then opens an article from TextReaderRoot's list. For 5002, the text mode menu item
 * must start ActivityArticlePager with an EPUB article.
 */
package com.dorvavo.magclonerreader.textReaderUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.ui.activities.ActivityArticlePager;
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
import org.robolectric.shadows.ShadowDialog;

/** Text mode from the reader: an issue without an EPUB (5001) fetches its articles; one with an EPUB (5002) opens its article. */
@RunWith(RobolectricTestRunner.class)
public class TextModeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    private static String html(TextReaderActivity activity) {
        // Reads the HTML most recently passed to loadDataWithBaseURL, so each call sees the page
        // as it stands after the latest settings change.
        return shadowOf((WebView) activity.findViewById(R.id.text_reader_web_view)).getLastLoadDataWithBaseURL().data;
    }

    private ReadMagazine reader(int id, int page) throws Exception {
        Issue issue = null;
        for (JsonElement e : JsonParser.parseString(StubServer.get("/getissues/getissues?titleguid=11111111-1111-1111-1111-111111111111"))
                .getAsJsonObject().getAsJsonObject("value").getAsJsonArray("ListIssueAppData")) {
            // Keeps the entry whose Id matches; with no match, the issue extra is null.
            if (e.getAsJsonObject().get("Id").getAsInt() == id) issue = new Gson().fromJson(e, Issue.class);
        }
        return Robolectric.buildActivity(ReadMagazine.class,
                new Intent(app, ReadMagazine.class).putExtra("issue", issue).putExtra("page", page)).setup().get();
    }

    @Test
    public void readerFetchesListsAndShowsArticlesWithSettings() throws Exception {
        ReadMagazine reader = reader(5001, 1);
        View fab = reader.findViewById(R.id.text_mode_fab);
        // The button shows only after the stub answers, so the test idles until then and also
        // expects the menu item to be visible.
        StubServer.idleUntil(() -> fab.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.text_mode_menu_item).isVisible());
        fab.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(reader).getNextStartedActivityForResult();
        // The button must start the text reader for result with request code 2.
        assertEquals(2, opened.requestCode);
        TextReaderActivity text = Robolectric.buildActivity(TextReaderActivity.class, opened.intent).setup().get();
        assertTrue(html(text).contains("<h2>Finding water</h2>"));
        // A white background is the theme before any setting is changed.
        assertTrue(html(text).contains("background:#ffffff"));

        // Clicks the menu item with id 1, then idles the looper so the dialog it opens is showing.
        shadowOf(text).clickMenuItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each choice applies at once: the HTML reloads with a black background, white text and
        // sans-serif, and the largest size sets the text zoom to 200.
        dialog.findViewById(R.id.text_theme_black).performClick();
        dialog.findViewById(R.id.text_size_largest).performClick();
        dialog.findViewById(R.id.text_font_two).performClick();
        WebView web = text.findViewById(R.id.text_reader_web_view);
        assertTrue(html(text).contains("background:#000000;color:#ffffff;font-family:sans-serif"));
        assertEquals(200, web.getSettings().getTextZoom());
        // The negative button reverts all three choices: the white background, serif font and zoom
        // 100 come back.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(html(text).contains("background:#ffffff"));
        assertTrue(html(text).contains("font-family:serif"));
        assertEquals(100, web.getSettings().getTextZoom());

        // TextReaderRoot is started directly with id 5001 rather than through the reader.
        TextReaderRoot root = Robolectric.buildActivity(TextReaderRoot.class, new Intent(app, TextReaderRoot.class).putExtra("id", 5001)).setup().get();
        ListView list = root.findViewById(R.id.text_reader_article_list);
        // Four article titles are listed, and index 3 is the last one.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Storing water", list.getAdapter().getItem(3));
        // Clicking the last title starts a text reader whose HTML heading is that title.
        shadowOf(list).performItemClick(3);
        TextReaderActivity chosen = Robolectric.buildActivity(TextReaderActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        assertTrue(html(chosen).contains("<h2>Storing water</h2>"));
    }

    @Test
    public void epubIssueOpensTheArticleOfThePage() throws Exception {
        ReadMagazine reader = reader(5002, 2);
        // Waiting until the menu item is visible keeps the click from landing on a hidden item.
        StubServer.idleUntil(() -> shadowOf(reader).getOptionsMenu().findItem(R.id.text_mode_menu_item).isVisible());
        shadowOf(reader).clickMenuItem(R.id.text_mode_menu_item);
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityArticlePager.class.getName(), opened.getComponent().getClassName());
        // Opened at page 2, the pager must receive the article stored as article_2.xhtml.
        assertEquals("article_2.xhtml", ((EpubArticle) opened.getParcelableExtra("article")).getFileName());
    }
}
