/*
 * Drives the share screen end to end against the stub server. A downloaded issue is handed to
 * ReaderShareActivity.start from a plain host activity. The intent captured from the host's shadow
 * is then built into the real share activity, so start must run before the share screen exists. A
 * simulated drag on the snippet view shrinks its crop rectangle. The share button must then
 * produce a chooser whose send intent carries a readable JPEG content Uri.
 */
package com.dorvavo.magclonerreader.reader.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** A part of a downloaded page is cut out and sent as an image. */
@RunWith(RobolectricTestRunner.class)
public class ReaderShareActivityTest {
    @Before
    public void setUp() throws Exception {
        // The stub configuration is applied before the test, so the issue download below is served
        // by the stub.
        StubServer.pointAppAtIt();
        StubServer.onWifi();
    }

    @Test
    public void sharesTheDraggedPartOfThePage() throws Exception {
        Issue issue = StubServer.downloadIssue("11111111-1111-1111-1111-111111111111", 5001);

        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderShareActivity.start(reader, issue, 1);
        ReaderShareActivity share = Robolectric.buildActivity(ReaderShareActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ReaderShareSnippet snippet = share.findViewById(R.id.share_snippet);
        // The untouched crop is kept as the baseline; the crop after the drag must be strictly
        // smaller and lie inside it.
        Rect page = snippet.getCropRect();
        assertTrue(page.width() > 100);

        // A down, a move and an up with rising event times form one drag from (60,80) to
        // (260,300); the assertions ask only for a nonempty crop smaller than the page, not for
        // exact edges.
        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 80, 0));
        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        snippet.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 260, 300, 0));
        Rect crop = snippet.getCropRect();
        assertTrue(crop.width() > 0 && crop.width() < page.width() && crop.height() < page.height());
        assertTrue(page.contains(crop));

        share.findViewById(R.id.share_button).performClick();
        // Sharing completes asynchronously, so the test idles until a start is queued and only
        // then takes it.
        StubServer.idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The started intent is a chooser, and the actual send intent is wrapped in its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The image goes out as a content Uri that the receiving app is allowed to read.
        Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", jpeg.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading a single byte through the app's own content resolver shows that the Uri resolves
        // to nonempty content.
        try (InputStream in = share.getContentResolver().openInputStream(jpeg)) {
            assertTrue(in.read() != -1);
        }
    }
}
