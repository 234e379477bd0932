package com.dorvavo.magclonerreader.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView;
import com.dorvavo.magclonerreader.reader.custombuild.CustomView;
import com.dorvavo.magclonerreader.reader.custombuild.PopupCustomDownloading;
import com.dorvavo.magclonerreader.util.IssueFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 3.15: the custom edition 5102, opened through IssueOpener, downloads behind PopupCustomDownloading, then reads in ReadMagazineCustom. */
@RunWith(RobolectricTestRunner.class)
public class ReadMagazineCustomTest {
    private Application app;
    private IssueDownloadService2 service;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        StubServer.onWifi();
        service = StubServer.bindDownloadService();
    }

    private static void frames(Activity a) {
        View root = a.getWindow().getDecorView();
        for (int f = 0; f < 3; f++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static boolean showsPage(CustomView page) {
        ImageView image = (ImageView) page.getChildAt(0);
        return image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void opensTheCustomEditionBehindThePopupThenReadsTheScrollPages() throws Exception {
        Issue issue = StubServer.fetchIssue("22222222-2222-2222-2222-222222222222", 5102);

        // Opening the issue offers the interactive edition in the options dialog; reading it builds
        // the layout from magazine.bin, starts the download on wifi and shows the popup until 10% is on the device.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        IssueOpener.openIssue(library, issue, service, null, "library");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        // Pages download only once the hyperlinks reach the main looper, so running it task by task up to the popup's
        // start and resuming the popup without idling shows it at 0%.
        for (int i = 0; i < 3000 && shadowOf(library).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        PopupCustomDownloading popup = Robolectric.buildActivity(PopupCustomDownloading.class, shadowOf(library).getNextStartedActivity())
                .create().start().resume().get();
        TextView progress = popup.findViewById(R.id.custom_download_progress);
        assertEquals("0%", progress.getText().toString());
        assertFalse(popup.isFinishing());
        StubServer.idleUntil(popup::isFinishing);
        assertTrue(Integer.parseInt(progress.getText().toString().replace("%", "")) >= 10);
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(ReadMagazineCustom.class.getName(), started.getComponent().getClassName());
        StubServer.idleUntil(() -> !service.getCustomIssueDownloader().isDownloadingIssue(5102));

        ReadMagazineCustom reader = Robolectric.buildActivity(ReadMagazineCustom.class, started).setup().get();
        assertEquals(100, IssueFiles.getCustomDownloadPercent(app, reader.customIssue));
        frames(reader);
        assertEquals(3, reader.pager.getAdapter().getCount());
        assertEquals(0, reader.pager.getCurrentItem());
        reader.pager.setCurrentItem(1);
        frames(reader);
        CustomScrollView scroll = null;
        for (int i = 0; i < reader.pager.getChildCount(); i++) {
            CustomScrollView s = (CustomScrollView) ((ViewGroup) reader.pager.getChildAt(i)).getChildAt(1);
            if (s.position == 1) scroll = s;
        }
        assertEquals(reader.pager.getScrollX(), ((View) scroll.getParent()).getLeft());
        assertEquals(2, scroll.getAdapter().getCount());
        assertEquals(0, scroll.getFirstVisiblePosition());

        // Dragging up through the vertical scroll page brings its second page on screen.
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
        for (int y = 380; y >= 0; y -= 20) scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 160, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 160, 0, 0));
        frames(reader);
        CustomScrollView vertical = scroll;
        assertTrue(vertical.getChildAt(0).getTop() < 0);
        StubServer.idleUntil(() -> showsPage((CustomView) vertical.getChildAt(vertical.getChildCount() - 1)));
    }
}
