/*
 * Drives the ReadMagazine reader under Robolectric against the stub server. Each test gets a
 * reader from open, which fetches an issue, lets IssueOpener download it and start the reader
 * intent, builds that activity, and waits until the visible page has bitmaps. After each
 * navigation, shown settles the frames and returns the on-screen page so its pagePosition can be
 * checked. ReaderHotspotTest reuses open, shown and tap. The tests cover paging, seek-bar
 * thumbnails, double-tap zoom, bookmarks, contents, search results, sharing, and a right-to-left
 * issue whose pager items run opposite to page positions.
 */
package com.dorvavo.magclonerreader.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.bookmarks.BookmarkStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.reader.share.ReaderShareActivity;
import com.dorvavo.magclonerreader.reader.views.MagazinePageView;
import com.dorvavo.magclonerreader.reader.views.MagazineView;
import com.dorvavo.magclonerreader.search.SearchIssueUi;
import com.dorvavo.magclonerreader.util.IssueFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** A downloaded issue read in ReadMagazine, opened as IssueOpener opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReadMagazineTest {
    private Application app;
    private IssueDownloadService2 service;

    /**
     * The order matters: the app is pointed at the stub server before anything requests, wifi is
     * set so downloads proceed, and then the download service that open needs is bound.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        StubServer.onWifi();
        service = StubServer.bindDownloadService();
    }

    /** Fetches the issue from the store, downloads it through IssueOpener and opens the reader it starts. */
    static ReadMagazine open(IssueDownloadService2 service, String titleGuid, int id, int page) throws Exception {
        Issue issue = StubServer.fetchIssue(titleGuid, id);
        // A plain set-up Activity launches the issue, so the intent it starts can be taken from
        // its shadow.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // The page argument is passed straight through; the tests pass -1 to get the issue's first
        // page.
        IssueOpener.openIssue(library, issue, service, null, page, "library", IssueOpener.FLAG_SKIP_OPTIONS);
        // The reader intent can appear before the download has finished, so the next wait covers
        // both 100 percent and the downloader going idle.
        StubServer.idleUntil(() -> shadowOf(library).peekNextStartedActivity() != null);
        StubServer.idleUntil(() -> IssueFiles.getDownloadPercent(RuntimeEnvironment.getApplication(), issue) == 100 && !service.getIssueDownloader().isDownloading(issue));
        // The reader is built from the exact intent the launcher started, so it receives the issue
        // and the requested page.
        ReadMagazine reader = Robolectric.buildActivity(ReadMagazine.class, shadowOf(library).getNextStartedActivity()).setup().get();
        // The reader is only returned once the visible page has bitmaps, so later assertions never
        // see a blank page.
        StubServer.idleUntil(() -> shown(reader) != null && shown(reader).hasBitmaps());
        return reader;
    }

    /** The page view the pager shows on screen, after drawing frames until its scroll settles. */
    static MagazineView shown(ReadMagazine reader) {
        View root = reader.getWindow().getDecorView();
        // Three rounds of idling the main looper for 700 ms and then drawing the decor view let
        // pager scrolls and layout settle before the visible child is looked up.
        for (int f = 0; f < 3; f++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        for (int i = 0; i < reader.pager.getChildCount(); i++) {
            View v = reader.pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the one on screen; the
            // page view it wraps is its first child.
            if (v.getLeft() == reader.pager.getScrollX()) return (MagazineView) ((MagazinePageView) v).getChildAt(0);
        }
        // Returns null when no child lines up, for example in the middle of a scroll; open polls
        // until a page is found.
        return null;
    }

    /**
     * The DOWN and UP events are sent 50 ms apart at the same point. Because the caller supplies
     * the start time, two taps can be spaced closely, as the zoom check does with 120 ms.
     */
    public static void tap(View v, float x, float y, long at) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * GUID of the title whose issue 5002 is opened by the first two tests and by
     * ReaderHotspotTest.
     */
    private static final String DISASTER = "11111111-1111-1111-1111-111111111111";

    @Test
    @Config(qualifiers = "w160dp-h320dp")
    public void opensAtFirstPageThenPagesSeeksAndZooms() throws Exception {
        // With page -1 the reader opens on pager item 0, which is page 0.
        ReadMagazine reader = open(service, DISASTER, 5002, -1);
        assertEquals(0, reader.pager.getCurrentItem());
        assertEquals(0, shown(reader).pagePosition);

        reader.pager.setCurrentItem(1);
        assertEquals(1, shown(reader).pagePosition);
        reader.pager.setCurrentItem(0);
        assertEquals(0, shown(reader).pagePosition);

        // A tap shows the controls; dragging the seek bar scrolls the thumbnails, and a thumbnail opens its page.
        tap(shown(reader), 80, 60, SystemClock.uptimeMillis());
        // This call only settles frames, so that the tap's effect is visible before the controls
        // are checked.
        shown(reader);
        assertTrue(reader.isInteractive());
        // Before seeking, thumbnail 3 has no bound view holder; only the seek bar brings it into
        // view.
        assertNull(reader.thumbnailList.findViewHolderForAdapterPosition(3));
        // The seek-bar listener is called directly with progress 3 and fromUser true, as if the
        // user had dragged it.
        shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener().onProgressChanged(reader.pageSeekBar, 3, true);
        shown(reader);
        reader.thumbnailList.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, shown(reader).pagePosition);
        // Picking a thumbnail is expected to hide the controls again.
        assertFalse(reader.isInteractive());

        MagazineView page = shown(reader);
        long t = SystemClock.uptimeMillis();
        tap(page, 80, 60, t);
        // Two taps at the same point 120 ms apart form a double tap, which is expected to zoom the
        // page to scale 3.
        tap(page, 80, 60, t + 120);
        shown(reader);
        assertEquals(3f, page.zoomScale, 0.01f);
    }

    @Test
    public void opensAtGivenPageKeepsBookmarksAndJumpsToContents() throws Exception {
        // Opening at page 2 checks that the requested page reaches the reader through IssueOpener.
        ReadMagazine reader = open(service, DISASTER, 5002, 2);
        assertEquals(2, shown(reader).pagePosition);
        Issue issue = reader.issue;

        shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bookmark_panel).getVisibility());
        reader.findViewById(R.id.btn_bookmarks_add).performClick();
        ListView list = reader.findViewById(R.id.bookmark_list);
        // Adding a bookmark fills the list asynchronously, so the test polls until it shows
        // exactly one entry.
        StubServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The store is opened separately to check what was saved: page 2 for this issue's GUID,
        // plus a matching entry in the second bookmark list.
        BookmarkStore store = new BookmarkStore(app).open();
        assertEquals(2, store.getBookmarks(issue.getGuid()).get(0).page);
        assertEquals(issue.getGuid(), store.getPocketmagBookmarks().get(0).issueGuid);
        reader.pager.setCurrentItem(0);
        assertEquals(0, shown(reader).pagePosition);
        // Clicking the bookmark jumps back to page 2 and closes the panel.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(2, shown(reader).pagePosition);
        assertEquals(View.GONE, reader.findViewById(R.id.bookmark_panel).getVisibility());
        shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
        shown(reader);
        list.getChildAt(0).performLongClick();
        // Deleting through the context menu empties the list; the adapter becoming null marks that
        // the panel has no entries left.
        reader.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        StubServer.idleUntil(() -> list.getAdapter() == null);
        assertTrue(store.getBookmarks(issue.getGuid()).isEmpty());
        store.close();

        reader.onBackPressed();
        shadowOf(reader).clickMenuItem(R.id.menu_contents);
        ListView contents = reader.findViewById(R.id.contents_list);
        StubServer.idleUntil(() -> contents.getAdapter() != null);
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals(4, contents.getAdapter().getCount());
        // No view is passed to the contents click; only position 3 matters, and it maps straight
        // to page 3.
        contents.performItemClick(null, 3, 0);
        assertEquals(3, shown(reader).pagePosition);
        assertEquals(View.GONE, contents.getVisibility());

        // A page picked in the issue search opens in the reader.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_search);
        ShadowActivity.IntentForResult search = shadowOf(reader).getNextStartedActivityForResult();
        // The search screen's result is faked by returning page 1 under SearchIssueUi.PAGE_KEY to
        // the request the reader started.
        shadowOf(reader).receiveResult(search.intent, 5001, new Intent().putExtra(SearchIssueUi.PAGE_KEY, 1));
        assertEquals(1, shown(reader).pagePosition);

        // Share opens the snippet screen on the shown page; printing stays off (PagePrinter.isPrintable).
        shadowOf(reader).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen receives the visible page, 1, under the page extra.
        assertEquals(1, share.getIntExtra("page", -1));
        assertFalse(((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.reader_menu_print).isVisible());
    }

    @Test
    public void rightToLeftIssueStartsAtLastItemAndTurnsTheOtherWay() throws Exception {
        ReadMagazine reader = open(service, "22222222-2222-2222-2222-222222222222", 5101, -1);
        // This right-to-left issue starts on pager item 3 and still shows page 0. The expected
        // values fit item equals 3 minus page for its four items, so item 2 is page 1 and page 3
        // is item 0.
        assertEquals(3, reader.pager.getCurrentItem());
        assertEquals(0, shown(reader).pagePosition);
        reader.pager.setCurrentItem(2);
        assertEquals(1, shown(reader).pagePosition);

        shadowOf(reader).clickMenuItem(R.id.menu_bookmarks);
        reader.findViewById(R.id.btn_bookmarks_add).performClick();
        BookmarkStore store = new BookmarkStore(app).open();
        // The bookmark records the page position, 1, not the pager item, 2.
        assertEquals(1, store.getBookmarks(reader.issue.getGuid()).get(0).page);
        store.close();
        // goToPage takes a page position, so page 3 lands on pager item 0.
        reader.goToPage(3);
        assertEquals(0, reader.pager.getCurrentItem());
        assertEquals(3, shown(reader).pagePosition);
    }
}
