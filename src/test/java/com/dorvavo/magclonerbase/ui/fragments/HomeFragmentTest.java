/*
 * Tests the Library fragment for the seed reader. Its grid must list the issues that the stub
 * server prices at tier 0 for that user. The spinner's filters narrow that list. A tap records a
 * first read, starts a download and opens ReadMagazine. Downloading a selection fills the
 * on-device filter, and archiving deletes the issue's folder. Helpers read the grid through its
 * adapter, so results are issue ids in display order. waitFor moves the main looper's clock
 * between polls, so posted delays and background work both come due.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's Library lists the issues the device's reader owns, filters them, downloads and archives them. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The user id the stub server gives the seed reader, used to query its ownership and
     * first-read records.
     */
    private static final String SEED_USER = "5eed0000-0000-0000-0000-000000000001";
    private Application app;
    private IssueDownloadService2 service;
    private ActivityBrandedHome home;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        // The bound download service is kept so tests can check and cancel downloads.
        service = StubServer.bindDownloadService();
    }

    /** Waits with the main looper's clock running, so posted delays come due as on a device. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        StubServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** Starts the launcher, answers the account picker with the seed reader's Google account, opens the drawer's Library. */
    private void openLibrary() throws Exception {
        // The account must be on the shadow AccountManager before launch for the picker to answer
        // with it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        home = StubServer.launch(new Intent(), "reader@example.com").get();
        waitFor(() -> content() != null && content().getView() != null
                && content().getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE);
        home.findViewById(R.id.drawer_button_library).performClick();
        // The grid gets an adapter only once the owned issues have loaded, so this waits for the
        // list and not just the fragment.
        waitFor(() -> content() instanceof HomeFragment && grid().getAdapter() != null);
    }

    private Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private GridView grid() {
        return content().getView().findViewById(R.id.libraryGridView);
    }

    private List<Integer> shown() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) ids.add(((Issue) grid().getAdapter().getItem(i)).getId());
        return ids;
    }

    private Issue shownIssue(int id) {
        // An id that is not shown gives index -1, which is then passed to the adapter as is.
        return (Issue) grid().getAdapter().getItem(shown().indexOf(id));
    }

    /** Picks the toolbar filter with this name (after skipping as many), as the spinner does, and returns what the grid then shows. */
    private List<Integer> filter(String name, int skip) {
        Spinner filters = home.findViewById(R.id.filter_spinner);
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            // skip is decremented after each comparison, so with skip 1 the first match turns it
            // to 0 and is passed over, and the second match is picked.
            if (filters.getAdapter().getItem(i).toString().equals(name) && skip-- == 0) {
                filters.setSelection(i);
                // Idling runs the spinner's selection listener, so the grid is refiltered before
                // it is read.
                shadowOf(Looper.getMainLooper()).idle();
                return shown();
            }
        }
        // Reached when fewer entries carry the name than skip plus one.
        throw new AssertionError("no filter " + name);
    }

    private List<Integer> filter(String name) {
        return filter(name, 0);
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then idles so its action runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The issues of the title that the server says the seed reader owns (PricingTier 0). */
    private static List<Integer> ownedOnServer(String titleGuid) throws Exception {
        // The issues sit under value.ListIssueAppData in the getissues reply.
        JSONArray all = new JSONObject(StubServer.get("/getissues/getissues?titleguid=" + titleGuid + "&userguid=" + SEED_USER))
                .getJSONObject("value").getJSONArray("ListIssueAppData");
        List<Integer> owned = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // Tier 0 is what counts as owned here; issues at every other tier are left out.
            if (all.getJSONObject(i).getInt("PricingTier") == 0) owned.add(all.getJSONObject(i).getInt("Id"));
        }
        return owned;
    }

    @Test
    public void libraryShowsOnlyOwnedIssuesAndFiltersNarrowIt() throws Exception {
        openLibrary();
        List<Integer> owned = ownedOnServer(app.getString(R.string.guid));
        assertTrue(owned.contains(5003));
        // The library shows exactly the owned issues, in the server's order.
        assertEquals(owned, shown());
        assertEquals(owned, filter(app.getString(R.string.library_view_all)));
        assertEquals(List.of(5003), filter(app.getString(R.string.specials)));
        String category = shownIssue(5003).getContentSubCategoryName(); // sub-category filters follow the built-in ones
        // Sub-category entries follow the built-in ones, so if 5003's sub-category has the same
        // name as the Specials entry the second entry is picked.
        assertEquals(List.of(5003), filter(category, category.equals(app.getString(R.string.specials)) ? 1 : 0));

        // Nothing has been downloaded yet, so the on-device filter is empty and shows the error
        // view with the no-downloads message once.
        assertEquals(List.of(), filter(app.getString(R.string.pm_drawer_on_device)));
        View error = content().getView().findViewById(R.id.libraryListErrorView);
        assertEquals(View.VISIBLE, error.getVisibility());
        ArrayList<View> message = new ArrayList<>();
        error.findViewsWithText(message, app.getString(R.string.pm_no_download_issues), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
    }

    @Test
    public void tappingAnOwnedIssueRecordsFirstReadStartsItsDownloadAndOpensTheReader() throws Exception {
        openLibrary();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The first-read count is read before the tap, so the wait looks for exactly one new
        // record.
        int reads = firstReads();
        int at = shown().indexOf(5003);
        grid().performItemClick(grid().getAdapter().getView(at, null, grid()), at, 0);
        // A one-element array lets the wait lambda store the intent it found.
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ReadMagazine.class.getName(), started[0].getComponent().getClassName());
        assertEquals(5003, ((Issue) started[0].getParcelableExtra("issue")).getId());
        // The tap also starts the issue's download.
        assertTrue(service.getIssueDownloader().isDownloading(shownIssue(5003)));
        waitFor(() -> firstReads() == reads + 1);
        // Cancelling stops the download, so it does not go on after this test.
        service.getIssueDownloader().cancelAll();
    }

    /** The server's first-read records of 5003 by the seed reader. */
    private static int firstReads() {
        try {
            // The -1 limit keeps trailing pieces, so pieces minus one is the number of matching
            // records.
            return StubServer.get("/stub/records?type=first-read").split("\"userguid\":\"" + SEED_USER + "\",\"issueid\":\"5003\"", -1).length - 1;
        } catch (Exception e) {
            // A failure counts as -1 instead of throwing, so a poll that fails is tried again.
            return -1;
        }
    }

    @Test
    public void downloadSelectedFillsOnDeviceAndArchiveFreesIt() throws Exception {
        openLibrary();
        Issue winter = shownIssue(5003);
        grid().setItemChecked(shown().indexOf(5003), true);
        // Checking an item starts the grid's selection action mode, which is read from the grid's
        // private field.
        ActionMode selection = ReflectionHelpers.getField(grid(), "mChoiceActionMode");
        assertEquals("1 " + app.getString(R.string.selected), selection.getTitle().toString());
        // The selection's menu_delete action, once confirmed, starts downloading the checked
        // issue, as the next assertion shows.
        selection.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        confirm();
        assertTrue(service.getIssueDownloader().isDownloading(winter));
        File low = new File(IssueFiles.getIssueFolder(app, winter), "low");
        // The download is complete when it is no longer running and the issue's "low" folder holds
        // three entries.
        waitFor(() -> !service.getIssueDownloader().isDownloading(winter) && low.list() != null && low.list().length == 3);
        assertEquals(List.of(5003), filter(app.getString(R.string.pm_drawer_on_device)));

        // Under the on-device filter, card 0 is 5003, the only issue shown.
        grid().getAdapter().getView(0, null, grid()).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // A downloaded issue offers neither download nor hide in its overflow menu.
        assertFalse(menu.getMenu().findItem(R.id.menu_download).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_hide).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_archive));
        // The adapter is captured because the rebuilt list gets a new adapter object, which shows
        // the refresh has happened.
        Object before = grid().getAdapter();
        confirm();
        waitFor(() -> !new File(IssueFiles.getIssueFolder(app, winter)).exists() && grid().getAdapter() != before); // list rebuilt
        assertEquals(List.of(), filter(app.getString(R.string.pm_drawer_on_device)));
    }
}
