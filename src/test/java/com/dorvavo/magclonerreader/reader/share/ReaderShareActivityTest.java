package com.dorvavo.magclonerreader.reader.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.print.PrintIssueDownloader;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.IssueFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Job 3.22: a part of a downloaded page is cut out and sent as an image. */
@RunWith(RobolectricTestRunner.class)
public class ReaderShareActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @Test
    public void sharesTheDraggedPartOfThePage() throws Exception {
        AtomicReference<GetIssues> got = new AtomicReference<>();
        Magazine magazine = new Magazine(0, "11111111-1111-1111-1111-111111111111", "");
        ContentRequests.getInstance(app).fetchIssues(app, magazine, got::set, e -> fail(e.toString()), true);
        StubServer.idleUntil(() -> got.get() != null);
        Issue issue = got.get().getIssuesArray(magazine).stream().filter(i -> i.getId() == 5001).findFirst().get();
        PrintIssueDownloader downloader = new PrintIssueDownloader(app);
        downloader.startDownload(issue, false, 0);
        StubServer.idleUntil(() -> IssueFiles.getDownloadPercent(app, issue) == 100 && !downloader.isDownloading(issue));

        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderShareActivity.start(reader, issue, 1);
        ReaderShareActivity share = Robolectric.buildActivity(ReaderShareActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ReaderShareSnippet snippet = share.findViewById(R.id.share_snippet);
        Rect page = snippet.getCropRect();
        assertTrue(page.width() > 100);

        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 80, 0));
        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 260, 300, 0));
        Rect crop = snippet.getCropRect();
        assertTrue(crop.width() > 0 && crop.width() < page.width() && crop.height() < page.height());
        assertTrue(page.contains(crop));

        share.findViewById(R.id.share_button).performClick();
        StubServer.idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(jpeg.length() > 0);
    }
}
