package com.dorvavo.magclonerreader.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.fragments.HomeFragment;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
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
import java.util.HashMap;
import java.util.Map;

/**
 * From the launcher, the seed reader's Library opens 1001's custom edition 5004 through the editions dialog;
 * it downloads behind PopupCustomDownloading, then reads in ReadMagazineCustom with its hotspots.
 */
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

    /** The drawer Library's grid once it lists the issue, or null. */
    private static GridView libraryWith(ActivityBrandedHome home, int id) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GridView grid = content instanceof HomeFragment && content.getView() != null ? content.getView().findViewById(R.id.libraryGridView) : null;
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (((Issue) grid.getAdapter().getItem(i)).getId() == id) return grid;
        }
        return null;
    }

    @Test
    public void opensTheCustomEditionFromTheLibraryBehindThePopupThenReadsTheScrollPagesWithHotspots() throws Exception {
        // The seed reader starts the app and opens the drawer's Library, which lists 1001's interactive issue 5004.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        ActivityBrandedHome home = StubServer.launchHome(new Intent(), "reader@example.com").get();
        home.findViewById(R.id.drawer_button_library).performClick();
        StubServer.idleUntil(() -> libraryWith(home, 5004) != null);
        GridView grid = libraryWith(home, 5004);
        int at = 0;
        while (((Issue) grid.getAdapter().getItem(at)).getId() != 5004) at++;
        while (shadowOf(home).getNextStartedActivity() != null) ;

        // Tapping it offers the interactive edition in the options dialog; reading it builds the layout from
        // magazine.bin, starts the download on wifi and shows the popup until 10% is on the device.
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getAdapter().getCount());
        View interactive = options.getListView().getAdapter().getView(0, null, options.getListView());
        assertEquals(app.getString(R.string.read_custom_title), ((TextView) interactive.findViewById(R.id.option_title)).getText().toString());
        shadowOf(options).clickOnItem(0);
        // Pages download only once the hyperlinks reach the main looper, so running it task by task up to the popup's
        // start and resuming the popup without idling shows it at 0%.
        for (int i = 0; i < 3000 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        PopupCustomDownloading popup = Robolectric.buildActivity(PopupCustomDownloading.class, shadowOf(home).getNextStartedActivity())
                .create().start().resume().get();
        TextView progress = popup.findViewById(R.id.custom_download_progress);
        assertEquals("0%", progress.getText().toString());
        assertFalse(popup.isFinishing());
        StubServer.idleUntil(popup::isFinishing);
        assertTrue(Integer.parseInt(progress.getText().toString().replace("%", "")) >= 10);
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(ReadMagazineCustom.class.getName(), started.getComponent().getClassName());
        StubServer.idleUntil(() -> !service.getCustomIssueDownloader().isDownloadingIssue(5004));
        // The later progress messages, before the closing popup pauses, open no second reader.
        assertNull(shadowOf(popup).getNextStartedActivity());

        ReadMagazineCustom reader = Robolectric.buildActivity(ReadMagazineCustom.class, started).setup().get();
        assertEquals(100, IssueFiles.getCustomDownloadPercent(app, reader.customIssue));
        // The reader owns 5004, so its pages carry the server's hotspots: a link, a gallery and a sound.
        Map<Integer, Integer> hotspots = new HashMap<>();
        for (CustomScrollPage scrollPage : reader.customIssue.getScrollPages()) {
            for (CustomPage page : scrollPage.getCustomPages()) {
                for (Picker picker : page.getPicker()) hotspots.put(page.getPage(), picker.LinkTypeId);
            }
        }
        assertEquals(Map.of(0, Picker.TYPE_URL, 1, Picker.TYPE_GALLERY, 3, Picker.TYPE_AUDIO), hotspots);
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

        // The menu's how-to gives the instructions for this kind of issue.
        shadowOf(reader).clickMenuItem(R.id.menu_how_to);
        assertEquals(app.getString(R.string.how_to_read_custom_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
