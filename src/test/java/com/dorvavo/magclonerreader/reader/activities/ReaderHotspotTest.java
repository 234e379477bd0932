/*
 * Checks under Robolectric that tapping hotspots on issue 5002's pages does what each picker's
 * link type selects. The test opens the issue through ReadMagazineTest.open and fetches the
 * issue's hyperlinks through ContentRequests. It then taps each picker at the centre of its
 * rectangle, scaled to the 300x400 mdpi screen, and inspects the intents started, the child views,
 * the media players, and the full-screen picker activities those intents build. At the end it
 * builds picker views directly through PickerViewFactory to check a pannable gallery tap and a
 * widget whose zip cannot be fetched.
 */
package com.dorvavo.magclonerreader.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;
import com.dorvavo.magclonerreader.downloaders.print.IssuePageDownloader;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.PickerGalleryView;
import com.dorvavo.magclonerreader.reader.picker.PickerWebView;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewFactory;
import com.dorvavo.magclonerreader.reader.views.MagazinePageView;
import com.dorvavo.magclonerreader.reader.views.PickerGalleryItemView;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The hotspots of issue 5002's pages, tapped in the reader, do what their LinkTypeId says. */
@RunWith(RobolectricTestRunner.class)
public class ReaderHotspotTest {
    private Application app;
    private IssueDownloadService2 service;

    /**
     * Same order as ReadMagazineTest's setup, because open needs the stub server, wifi and a bound
     * download service.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        StubServer.onWifi();
        service = StubServer.bindDownloadService();
    }

    /** Taps the middle of a picker's area on the shown page (the page fills the 300x400 screen at scale 1). */
    private static void tapPicker(ReadMagazine reader, Picker p) {
        // Picker views are children of the MagazinePageView that holds the shown page view, so
        // taps go to that parent.
        MagazinePageView page = (MagazinePageView) ReadMagazineTest.shown(reader).getParent();
        // The picker's corners are fractions of the page, so the centre is scaled by the screen
        // size; corners at 0.2 and 0.4 across, for example, give x = 0.3 * 300 = 90.
        ReadMagazineTest.tap(page, (p.TopLeftX + p.BottomRightX) / 2 * 300, (p.TopLeftY + p.BottomRightY) / 2 * 400, SystemClock.uptimeMillis());
        ReadMagazineTest.shown(reader);
    }

    private static <T extends View> T child(Object page, Class<T> type) {
        ViewGroup group = (ViewGroup) page;
        // Searches only direct children and returns the first view of the given type, or null.
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        return null;
    }

    /** A gallery item has drawn its image once one of its tiles holds a bitmap. */
    private static boolean showsImage(PickerGalleryItemView item) {
        ImageView tile = child(item, ImageView.class);
        // The cast assumes the tile's drawable is a BitmapDrawable once the tile exists.
        return tile != null && ((BitmapDrawable) tile.getDrawable()).getBitmap() != null;
    }

    /**
     * A 300x400 mdpi screen makes dp equal pixels, which tapPicker's scaling relies on.
     */
    @Test
    @Config(qualifiers = "w300dp-h400dp-mdpi")
    public void hotspotsFollowTheirLinkTypes() throws Exception {
        ReadMagazine reader = ReadMagazineTest.open(service, "11111111-1111-1111-1111-111111111111", 5002, -1);
        AtomicReference<GetIssueHyperlinks> links = new AtomicReference<>();
        // Any fetch error fails the test at once; the wait below lasts until the hyperlinks
        // arrive.
        ContentRequests.getInstance(app).fetchIssueHyperlinks(app, reader.issue, links::set, e -> fail(e.toString()), false, false);
        StubServer.idleUntil(() -> links.get() != null);
        // The indices used below follow the order of this returned list.
        Picker[] p = links.get().value.toArray(new Picker[0]);

        tapPicker(reader, p[0]);
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/shelter", web.getDataString());
        // The session extra shows the link opened as a Custom Tab rather than as a plain browser
        // intent.
        assertTrue(web.hasExtra("android.support.customtabs.extra.SESSION"));
        tapPicker(reader, p[1]);
        // The second picker is an in-issue jump, so it changes the visible page to 2 and starts no
        // activity.
        assertEquals(2, ReadMagazineTest.shown(reader).pagePosition);

        reader.goToPage(1);
        // Page 1 carries an inline gallery whose pager holds two images.
        assertEquals(2, ((ViewPager) child(ReadMagazineTest.shown(reader).getParent(), PickerGalleryView.class).getChildAt(0)).getAdapter().getCount());
        tapPicker(reader, p[2]);
        Intent galleryIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), galleryIntent.getComponent().getClassName());
        tapPicker(reader, p[3]);
        // The email intent comes wrapped in EXTRA_INTENT of the started intent, so it is read from
        // there.
        Intent email = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"editor@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tapPicker(reader, p[4]);
        Intent dial = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441234567890", dial.getDataString());

        reader.goToPage(2);
        // ShadowMediaPlayer needs media info for the audio URL before it can prepare and play it:
        // 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p[5].Hyperlink), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapPicker(reader, p[5]);
        ImageButton playPause = reader.findViewById(R.id.picker_audio_play_pause);
        // The button shows the pause icon, which means the track is playing.
        assertEquals(R.drawable.picker_audio_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        PickerWebView text = child(ReadMagazineTest.shown(reader).getParent(), PickerWebView.class);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("keep the entrance"));
        // Leaving the reader releases the track; back in it, the audio hotspot plays it again.
        AtomicReference<MediaPlayer> replay = new AtomicReference<>();
        // The create listener records each MediaPlayer made from now on, so the replay check sees
        // the player made after resuming.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> replay.set(mp));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        tapPicker(reader, p[5]);
        // After a pause and resume, tapping the audio hotspot again must create a new player that
        // is playing.
        assertTrue("no new player plays the track", replay.get() != null && replay.get().isPlaying());

        reader.goToPage(3);
        tapPicker(reader, p[8]);
        Intent webViewIntent = shadowOf(reader).getNextStartedActivity();
        String widget = shadowOf(child(ReadMagazineTest.shown(reader).getParent(), PickerWebView.class)).getLastLoadedUrl();
        assertTrue(widget, widget.endsWith("/html/10/index.html") && new File(widget.substring(7)).exists());
        // The video streams from the server in the full-screen player, which closes when it ends.
        tapPicker(reader, p[10]);
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // The VideoView is looked up among the children of the first view under the activity's
        // content frame.
        ShadowVideoView video = shadowOf(child(((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0), VideoView.class));
        assertEquals(p[10].Hyperlink, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Calling the completion listener simulates the end of the video, which should finish the
        // player activity.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // The full-screen picker screens: the web page loads; the gallery shows its images and flips.
        PickerActivity webScreen = Robolectric.buildActivity(PickerActivity.class, webViewIntent).setup().get();
        // The full-screen web picker is expected to load the same URL as the widget picker that
        // started it.
        assertEquals(p[8].Hyperlink, shadowOf(child(webScreen.findViewById(android.R.id.content), PickerWebView.class)).getLastLoadedUrl());
        PickerActivity galleryScreen = Robolectric.buildActivity(PickerActivity.class, galleryIntent).setup().get();
        ViewPager gallery = (ViewPager) child(galleryScreen.findViewById(android.R.id.content), PickerGalleryView.class).getChildAt(0);
        // Gallery items are tagged with their index, and each image loads asynchronously, so the
        // test polls until it is drawn.
        StubServer.idleUntil(() -> showsImage(gallery.findViewWithTag(0)));
        gallery.setCurrentItem(1, false);
        StubServer.idleUntil(() -> showsImage(gallery.findViewWithTag(1)));
        assertEquals(1, gallery.getCurrentItem());
        // A tap on a pannable gallery image ends its fling frames, so the main thread goes idle.
        Picker pan = new Gson().fromJson(new Gson().toJson(p[2]), Picker.class);
        // The Gson round trip gives a separate copy of the gallery picker, so switching its shape
        // to a pannable gallery leaves p[2] unchanged.
        pan.IssueHyperlinkShapeId = Picker.GALLERY_PAN;
        View zoom = PickerViewFactory.createPickerViewAtBounds(pan, reader, reader.issue, null, null, null, null, 300, 400, 0, 0, false, true);
        ReadMagazineTest.tap(zoom, 10, 10, SystemClock.uptimeMillis());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 100 tasks are run, so a gallery that keeps posting fling frames fails the
        // assertion instead of hanging the test.
        for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
        assertTrue("main looper still busy after a tap", main.isIdle());

        // A widget whose zip fails to download (the project's page downloader, a missing file) hides its view.
        Picker missing = new Gson().fromJson("{Id:99,PageNumber:3,LinkTypeId:16384,BottomRightX:1,BottomRightY:1,Hyperlink:'"
                + StubServer.url() + "/media/missing.zip'}", Picker.class);
        // The page downloader runs synchronously on this thread for page 3 with only the missing
        // widget, so its download fails before the view is built.
        new IssuePageDownloader(app, null, new PageDownload(3, reader.issue, new ArrayList<>(Arrays.asList(missing))), 0).run();
        View broken = PickerViewFactory.createPickerViewAtBounds(missing, reader, reader.issue, null, null, null, null, 300, 400, 0, 0, false, true);
        ((PickerWebView) broken).onPageVisible();
        // After the view is told its page is visible, the widget with no zip is expected to hide
        // itself.
        assertEquals(View.GONE, broken.getVisibility());
    }
}
