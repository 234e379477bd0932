/*
 * Downloads a page of issue 5002 from the stub server, decodes it, and loads its low copy through
 * ImageLoader at the stored size and at a smaller one. setUp fetches the issue list and keeps
 * issue 5002; if the list lacks it, issue stays null and both tests fail on first use.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.files.IssueDownloader;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.AppHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Page images come from the store with their first two bytes blanked; the app restores them to decode. */
@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    private Context app;
    private Issue issue;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        // With invalid data disallowed, the shadow BitmapFactory fails on bytes that are not a
        // real image, so a decode only succeeds once the bytes are restored.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        List<GetIssues> got = new ArrayList<>();
        ContentRequests.getInstance(app).fetchIssues(app, AppHelper.createMagazine(app), got::add, null, true);
        StubServer.idleUntil(() -> !got.isEmpty());
        for (Issue i : got.get(0).getIssuesArray(AppHelper.createMagazine(app))) if (i.getId() == 5002) issue = i;
    }

    private List<Object> loadThumbnail(int page) throws Exception {
        List<Object> got = new ArrayList<>();
        ImageLoader.getInstance(app).loadImageWithCallback(issue.getLowPageUrl(page), new ImageLoader.ImageDownloadCallback() {
            public void onEmpty() { got.add("empty"); }
            public void onBitmapLoaded(Bitmap bitmap) { got.add(bitmap); }
        });
        // The first answer is the immediate one, before any download; the loaded one is posted 100 ms later.
        StubServer.idleUntil(() -> {
            // idleFor moves the looper's clock forward, which waiting in real time alone would not
            // do for delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return got.size() == 2;
        });
        return got;
    }

    @Test
    public void pageDownloadsAndDecodesAndThumbnailLoadsThroughVolley() throws Exception {
        // downloadPage returns the saved file's path, or the string Error on failure, as the
        // missing-page test shows.
        String saved = new IssueDownloader(issue).downloadPage(app, 0, "high", true);
        Bitmap page = new BitmapDecoder().decodeFile(new File(saved), 1);
        assertNotNull(saved, page);
        assertEquals(300, page.getWidth());
        assertEquals(400, page.getHeight());
        // Saving the high page is also expected to write its low copy, at the same path with
        // /high/ swapped for /low/.
        assertTrue(new File(saved.replace("/high/", "/low/")).exists());

        Bitmap thumb = (Bitmap) loadThumbnail(1).get(1);
        // The stored low copy is a quarter of the page on each side: 300 / 4 = 75 and 400 / 4 =
        // 100.
        assertEquals(75, thumb.getWidth());
        assertEquals(100, thumb.getHeight());

        // Two views asking at once for the same smaller size are both served from the stored copy.
        ImageView first = new ImageView(app), second = new ImageView(app);
        ImageLoader.getInstance(app).loadImage(issue.getLowPageUrl(1), first, false, 30, 40);
        ImageLoader.getInstance(app).loadImage(issue.getLowPageUrl(1), second, false, 30, 40);
        // Both resizes done (they run in turn) before the main looper moves on, so they answer in one pass.
        CountDownLatch resized = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after the
        // resize tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(resized::countDown);
        assertTrue(resized.await(30, TimeUnit.SECONDS));
        StubServer.idleUntil(() -> ((BitmapDrawable) second.getDrawable()).getBitmap() != null);
        // Checked after the second view, so the pass that served both is known to have run.
        assertNotNull("the first view got the image too", ((BitmapDrawable) first.getDrawable()).getBitmap());
    }

    @Test
    public void missingPageIsAnErrorForDownloadAndThumbnail() throws Exception {
        assertEquals("Error", new IssueDownloader(issue).downloadPage(app, 99, "high", false));
        // Both the immediate answer and the one after the failed download are expected to be
        // empty.
        assertEquals(List.of("empty", "empty"), loadThumbnail(99));
    }
}
