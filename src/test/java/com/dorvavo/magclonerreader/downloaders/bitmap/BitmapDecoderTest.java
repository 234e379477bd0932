package com.dorvavo.magclonerreader.downloaders.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return got.size() == 2;
        });
        return got;
    }

    @Test
    public void pageDownloadsAndDecodesAndThumbnailLoadsThroughVolley() throws Exception {
        String saved = new IssueDownloader(issue).downloadPage(app, 0, "high", true);
        Bitmap page = new BitmapDecoder().decodeFile(new File(saved), 1);
        assertNotNull(saved, page);
        assertEquals(300, page.getWidth());
        assertEquals(400, page.getHeight());
        assertTrue(new File(saved.replace("/high/", "/low/")).exists());

        Bitmap thumb = (Bitmap) loadThumbnail(1).get(1);
        assertEquals(75, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    public void missingPageIsAnErrorForDownloadAndThumbnail() throws Exception {
        assertEquals("Error", new IssueDownloader(issue).downloadPage(app, 99, "high", false));
        assertEquals(List.of("empty", "empty"), loadThumbnail(99));
    }
}
