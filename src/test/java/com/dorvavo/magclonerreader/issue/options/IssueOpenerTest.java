/*
 * Opens issues through IssueOpener.openIssue from a plain activity with a created, unbound
 * download service. The tests check the dialogs it shows, the activity it starts and whether the
 * service's downloader runs. network sets the active network, or none, before each open; open
 * idles the main looper so posted work runs; awaitStarted polls for a started activity.
 * stopDownloads cancels any download after each test so none runs into the next. The second test
 * also calls IssueOptionsDialog.chooseMode directly on hand-built issues.
 */
package com.dorvavo.magclonerreader.issue.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.epubreader.ui.activities.EpubActivityMain;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What opening an issue does by network state, and which editions it offers (the library tap is in HomeFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class IssueOpenerTest {
    private Application app;
    private Activity activity;
    private IssueDownloadService2 service;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created but never bound; openIssue receives it as an argument.
        service = Robolectric.buildService(IssueDownloadService2.class).create().get();
    }

    @After
    public void stopDownloads() {
        service.getIssueDownloader().cancelAll();
    }

    /** Links this device to the seed reader through the app's login and returns the title's issue with this id. */
    private Issue issue(int id) throws Exception {
        StubServer.signIn(activity, "reader@example.com");
        ShadowAlertDialog.reset(); // the login leaves its progress dialog up
        return StubServer.fetchIssue(app.getString(R.string.guid), id);
    }

    private void network(Integer type) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE); // a normal permission the manifest asks for
        // A null type leaves no active network, which is the offline case.
        NetworkInfo info = null;
        if (type != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // The type name is set to match the type: WIFI for TYPE_WIFI, MOBILE for anything
            // else.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void open(Issue issue) {
        IssueOpener.openIssue(activity, issue, service, null, "LibraryIssues");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitStarted() throws InterruptedException {
        final Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the one found is kept in the
        // array for the caller.
        StubServer.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void offlineWithNothingStoredShowsErrorAndMobileDataAsksBeforeDownloading() throws Exception {
        Issue issue = issue(5003);
        network(null);
        open(issue);
        // Offline with nothing stored, the opener is expected to show the server error message and
        // neither open a reader nor download.
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.server_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(service.getIssueDownloader().isDownloading(issue));

        // Reset so getLatestAlertDialog can only find the dialog raised by the next open.
        ShadowAlertDialog.reset();
        network(ConnectivityManager.TYPE_MOBILE);
        open(issue);
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // On mobile data a confirmation dialog is shown; declining it leaves nothing started or
        // downloading.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(service.getIssueDownloader().isDownloading(issue));

        ShadowAlertDialog.reset();
        open(issue);
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting it opens ReadMagazine at once while the download runs, and the downloader is
        // set to allow mobile data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ReadMagazine.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(service.getIssueDownloader().isDownloading(issue));
        assertTrue(service.getIssueDownloader().allowsMobileData());
    }

    @Test
    public void editionsOfferedFollowEpubCustomAndScreen() throws Exception {
        Issue epub = issue(5002); // the title's EPUB issue; IssueOpener leaves ownership to its callers
        assertTrue(epub.getHasEPub());
        open(epub);
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = options.getListView().getAdapter();
        // An EPUB issue is expected to offer two rows, download EPUB first and read EPUB second.
        assertEquals(2, rows.getCount());
        assertEquals(IssueOptionsDialog.OPTION_DOWNLOAD_EPUB, rows.getItemId(0));
        assertEquals(IssueOptionsDialog.OPTION_READ_EPUB, rows.getItemId(1));
        // Reading the EPUB opens EpubActivityMain without starting a page download.
        shadowOf(options).clickOnItem(1);
        Intent reader = awaitStarted();
        assertEquals(EpubActivityMain.class.getName(), reader.getComponent().getClassName());
        assertFalse(service.getIssueDownloader().isDownloading(epub));

        Issue custom = Issue.createSimpleIssue(1, "c", "g", "t", 4, "u/", true, false, false);
        // The two hand-built issues differ only in the last boolean argument of createSimpleIssue.
        Issue customOnly = Issue.createSimpleIssue(2, "c", "g", "t", 4, "u/", true, false, true);
        // With the second argument true, custom gives the EPUB choice and customOnly the custom
        // choice; with it false, custom gives no dialog and customOnly the custom dialog.
        assertEquals(IssueOptionsDialog.MODE_EPUB_CHOICE, IssueOptionsDialog.chooseMode(custom, true, 0));
        assertEquals(IssueOptionsDialog.MODE_NONE, IssueOptionsDialog.chooseMode(custom, false, 0));
        assertEquals(IssueOptionsDialog.MODE_CUSTOM_CHOICE, IssueOptionsDialog.chooseMode(customOnly, true, 0));
        assertEquals(IssueOptionsDialog.MODE_CUSTOM_DIALOG, IssueOptionsDialog.chooseMode(customOnly, false, 0));
        // FLAG_SKIP_OPTIONS is expected to give no dialog even for the EPUB issue.
        assertEquals(IssueOptionsDialog.MODE_NONE, IssueOptionsDialog.chooseMode(epub, true, IssueOpener.FLAG_SKIP_OPTIONS));
    }
}
