/*
 * Drives the whole store activity under Robolectric against the stub server and checks what each
 * screen shows. Every test starts the activity, answers the account picker or relies on a saved
 * id, then waits on the content fragment. The waits use StubServer.idleUntil and read fragment
 * state through ReflectionHelpers by field name, so the field names used here must match the
 * fragments. Static singletons (the store client, the image loader) are reset where a test needs a
 * fresh one, and they are reset again afterwards so later tests are unaffected.
 */
package com.dorvavo.magclonerbase.pm.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.SectionItem;
import com.dorvavo.magclonerbase.pm.ui.fragments.FragmentPmStoreTitleGoogle;
import com.dorvavo.magclonerbase.pm.ui.fragments.MagazineInfoFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmDownloadIssueFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmHomeFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.StoreCategoryFragment2;
import com.dorvavo.magclonerbase.pm.ui.fragments.TitleListFragment;
import com.dorvavo.magclonerbase.pm.views.RegisterCard;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazineTest;
import com.dorvavo.magclonerreader.request.RequestBase;
import com.dorvavo.magclonerreader.util.AppParamPrefs;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The multi-title store from ActivityPmHome: feed, search, categories, a title's store page and info, the issues on the device. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPmHomeTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    /** Starts the store as NotificationHelper does; a new device account signs in and the feed shows. */
    static ActivityPmHome start(Intent intent) throws Exception {
        ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class, intent).setup().get();
        // The activity asks for an account on launch. Answering that request with a unique address
        // makes each call sign in as an account name not used before.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pm" + System.nanoTime() + "@example.com"));
        // Returns only once the feed fragment fills the content frame, so callers can read its
        // fields at once.
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment);
        return home;
    }

    /**
     * The fragment currently in the content frame; it changes as the drawer, search and taps
     * navigate.
     */
    static Fragment content(ActivityPmHome home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * returns null when none matches, so it can be polled.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Takes Object so that a field read by reflection can be passed straight in; every element
     * must be a Magazine.
     */
    static List<String> names(Object magazines) {
        List<String> names = new ArrayList<>();
        for (Object m : (List<?>) magazines) names.add(((Magazine) m).getName());
        return names;
    }

    /**
     * A sorted set, so toString gives ascending ids such as "[5001, 5002]" whatever order the
     * server used.
     */
    static TreeSet<Integer> ids(List<Issue> issues) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Issue i : issues) ids.add(i.getId());
        return ids;
    }

    /**
     * Waits for a title list whose grid already has an adapter before reading the fragment's
     * magazines3 list.
     */
    static List<String> shownTitles(ActivityPmHome home) throws Exception {
        StubServer.idleUntil(() -> content(home) instanceof TitleListFragment
                && ((GridView) content(home).getView().findViewById(R.id.pm_titles_list_gridview)).getAdapter() != null);
        return names(ReflectionHelpers.getField(content(home), "magazines3"));
    }

    /** The URLs of the store requests finished from now on, as Volley reports them on the main looper. */
    static List<String> finishedRequests() {
        // The client is obtained and then dropped, so RequestBase's static requestQueue is read
        // only after the store client has been set up.
        MagazineStoreApi.getInstance(RuntimeEnvironment.getApplication());
        List<String> urls = new ArrayList<>();
        ((RequestQueue) ReflectionHelpers.getStaticField(RequestBase.class, "requestQueue")).addRequestFinishedListener(r -> urls.add(r.getUrl()));
        // The list starts empty and grows as later requests finish, so callers should read it only
        // after idling.
        return urls;
    }

    /**
     * Submits the query as pressing the search key would; the result fragment appears only after
     * the looper runs.
     */
    static void search(ActivityPmHome home, String query) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
    }

    @Test
    public void feedShowsStoreSectionsAndSearchFindsTitle() throws Exception {
        ActivityPmHome home = start(new Intent(RuntimeEnvironment.getApplication(), ActivityPmHome.class));
        // This is the feed fragment's own list, so the wait below sees it grow as store calls
        // return.
        List<SectionItem> sections = ReflectionHelpers.getField(content(home), "sections");
        // The checks run once at least nine sections exist; a section that arrives later is not
        // checked.
        StubServer.idleUntil(() -> sections.size() >= 9);
        TreeSet<String> categories = new TreeSet<>();
        // Category sections are collected by name. The sections named here must hold exactly these
        // ids or titles, compared as sorted sets so order does not matter. Other sections are left
        // unchecked.
        for (SectionItem s : sections) {
            if (s.getCategory() != null) categories.add(s.getCategory().Name);
            else if ("Latest issues".equals(s.getTitle())) assertEquals("[5002, 5201]", ids(s.getItems()).toString());
            else if ("New this week".equals(s.getTitle())) assertEquals("[5001, 5101]", ids(s.getItems()).toString());
            else if ("Grow your own".equals(s.getTitle())) assertEquals("Garden Weekly", ((Magazine) s.getItem()).getName());
            else if ("Top subscriptions".equals(s.getTitle())) assertEquals(new TreeSet<>(Arrays.asList("Disaster Survival", "Wilderness Skills")), new TreeSet<>(names(s.getItems())));
            // Runs for every section, category ones included.
            assertFalse("a new account has no latest issues of its own", "My latest issues".equals(s.getTitle()));
        }
        // The feed must offer exactly these two categories, in sorted order.
        assertEquals("[Home & Garden, Outdoors]", categories.toString());

        // A category row's "See all" opens the category, as a tap on its heading does.
        RecyclerView feed = (RecyclerView) ((ViewGroup) content(home).getView()).getChildAt(0);
        // A one-element array lets the lambda store the button it found, because captured locals
        // must be effectively final.
        View[] seeAll = {null};
        // Each poll scrolls 100 pixels so lower rows get bound, and keeps the last visible "See
        // all" button among the bound children.
        StubServer.idleUntil(() -> {
            feed.scrollBy(0, 100);
            for (int i = 0; i < feed.getChildCount(); i++) {
                View button = feed.getChildAt(i).findViewById(R.id.pm_featured_button_seemore);
                if (button != null && button.getVisibility() == View.VISIBLE) seeAll[0] = button;
            }
            return seeAll[0] != null;
        });
        // Taps the button's centre in its parent's coordinates: left plus half the width. For
        // example, left 20 and width 100 give x 70.
        ReadMagazineTest.tap((View) seeAll[0].getParent(), seeAll[0].getLeft() + seeAll[0].getWidth() / 2f,
                seeAll[0].getTop() + seeAll[0].getHeight() / 2f, SystemClock.uptimeMillis());
        StubServer.idleUntil(() -> content(home) instanceof StoreCategoryFragment2);
        // The category opened must be one the feed listed, judged by the action bar title.
        assertTrue(categories.contains(home.getSupportActionBar().getTitle().toString()));
        home.findViewById(R.id.drawer_button_home).performClick();
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment);

        search(home, "garden");
        assertEquals(Arrays.asList("Garden Weekly"), shownTitles(home));
        // Both searches show a TitleListFragment, so the first one is kept to tell the second
        // apart.
        Fragment found = content(home);
        search(home, "no-such-title");
        // The no-match search must replace the content fragment and show its error view.
        StubServer.idleUntil(() -> content(home) != found && content(home).getView() != null
                && content(home).getView().findViewById(R.id.pmTitleListErrorView).getVisibility() == View.VISIBLE);

        // Garden Weekly's store page brings its app parameters: login offered, vouchers not.
        search(home, "garden");
        // Called only for its wait, so that row 0 exists before it is clicked.
        shownTitles(home);
        ((GridView) content(home).getView().findViewById(R.id.pm_titles_list_gridview)).performItemClick(null, 0, 0);
        // The voucher flag reading false marks that the title's parameters have been applied
        // before the drawer is checked.
        StubServer.idleUntil(() -> content(home) instanceof FragmentPmStoreTitleGoogle && !AppParamPrefs.isVoucherEnabled(home));
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_button_login).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.drawer_button_voucher).getVisibility());
    }

    @Test
    public void categoryListsTitlesThatOpenStorePageAndInfo() throws Exception {
        ActivityPmHome home = start(new Intent(RuntimeEnvironment.getApplication(), ActivityPmHome.class));
        // Category entries appear in the drawer only after the store returns them, so the click
        // waits for the label.
        StubServer.idleUntil(() -> withText(home.findViewById(R.id.navigation_drawer_pm_categories_root), "Outdoors") != null);
        withText(home.findViewById(R.id.navigation_drawer_pm_categories_root), "Outdoors").performClick();
        StubServer.idleUntil(() -> content(home) instanceof StoreCategoryFragment2 && content(home).getView() != null);
        // The category page must list Camping; tapping Survival opens that category's title list.
        assertTrue(withText(content(home).getView(), "Camping") != null);
        withText(content(home).getView(), "Survival").performClick();
        List<String> titles = shownTitles(home);
        assertEquals(new TreeSet<>(Arrays.asList("Disaster Survival", "Wilderness Skills")), new TreeSet<>(titles));

        GridView grid = content(home).getView().findViewById(R.id.pm_titles_list_gridview);
        // The position comes from the list read from the fragment, so the click hits Disaster
        // Survival whatever order the server used.
        grid.performItemClick(null, titles.indexOf("Disaster Survival"), 0);
        StubServer.idleUntil(() -> content(home) instanceof FragmentPmStoreTitleGoogle);
        Fragment store = content(home);
        // issues stays null until the store page has loaded them.
        StubServer.idleUntil(() -> ReflectionHelpers.getField(store, "issues") != null);
        assertEquals("[5001, 5002, 5003, 5004]", ids(ReflectionHelpers.getField(store, "issues")).toString());

        // The store page's menu is enabled once its issues are ready (a custom issue is built in the background first).
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        StubServer.idleUntil(() -> toolbar.getMenu().findItem(R.id.menu_title_info) != null
                && toolbar.getMenu().findItem(R.id.menu_title_info).isEnabled());
        // Runs the info action as if it were chosen from the menu.
        toolbar.getMenu().performIdentifierAction(R.id.menu_title_info, 0);
        StubServer.idleUntil(() -> content(home) instanceof MagazineInfoFragment);
        Fragment info = content(home);
        assertEquals("Disaster Survival", ((TextView) info.getView().findViewById(R.id.pm_publisher_info_title_text)).getText().toString());
        // The two related-title lists are read only once the info layout holds two children.
        StubServer.idleUntil(() -> ((ViewGroup) info.getView().findViewById(R.id.pm_publisher_info_linlayout)).getChildCount() == 2);
        // Both lists must leave out the title being shown and hold only Wilderness Skills.
        assertEquals(Arrays.asList("Wilderness Skills"), names(ReflectionHelpers.getField(info, "publisherTitles")));
        assertEquals(Arrays.asList("Wilderness Skills"), names(ReflectionHelpers.getField(info, "similarMagazines")));
    }

    @Test
    public void onDeviceListsTheIssueDownloadedHere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.onWifi();
        // Both steps run before the store starts, so the On device page has an issue to list when
        // it first loads.
        StubServer.downloadIssue("11111111-1111-1111-1111-111111111111", 5001);

        ActivityPmHome home = start(new Intent(app, ActivityPmHome.class));
        home.findViewById(R.id.drawer_button_on_device).performClick();
        StubServer.idleUntil(() -> content(home) instanceof PmDownloadIssueFragment && content(home).getView() != null);
        GridView grid = content(home).getView().findViewById(R.id.libraryGridView);
        // The grid must hold exactly one issue, and it must be the one downloaded above.
        StubServer.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals(5001, ((Issue) grid.getAdapter().getItem(0)).getId());
    }

    @Test
    public void unknownSavedDeviceIsSignedInTwiceThenTheFeedShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a device id with a new address and no account picker answer, so launch signs in
        // with an id the store refuses.
        AccountManager2.saveAndroidId(app, "gone" + System.nanoTime() + "@example.com_temp");
        // The listener is added before the activity is built, so every sign-in request made during
        // launch is counted.
        List<String> requests = finishedRequests();
        ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class, new Intent(app, ActivityPmHome.class)).setup().get();
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment);
        // The store refuses the id each time: sign-in is tried once more, then stops while the feed loads.
        List<SectionItem> sections = ReflectionHelpers.getField(content(home), "sections");
        // Five sections or more show that the feed loaded despite the failed sign-ins.
        StubServer.idleUntil(() -> sections.size() >= 5);
        // Exactly two AndroidIdSignIn calls: the first try and one retry.
        assertEquals(2, requests.stream().filter(u -> u.contains("/Android/AndroidIdSignIn")).count());
    }

    @Test
    public void unreachableStoreStillEndsTheFeedsLoading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager2.saveAndroidId(app, "offline" + System.nanoTime() + "@example.com_temp");
        int closed;
        // Binding port 0 takes a free port from the system. Closing the socket at once leaves a
        // port with nothing listening, so every store call fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // commit writes synchronously, so the address is stored before the client is made again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stub_server", "http://127.0.0.1:" + closed).commit();
        // The store client keeps the server it was made with, so it is made again here and after.
        ReflectionHelpers.setStaticField(MagazineStoreApi.class, "INSTANCE", null);
        try {
            ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class, new Intent(app, ActivityPmHome.class)).setup().get();
            // The wait ends only when the feed's empty view is GONE, even though no store call can
            // succeed.
            StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment && content(home).getView() != null
                    && content(home).getView().findViewById(R.id.empty).getVisibility() == View.GONE);
        } finally {
            // Runs even when the wait fails, so later tests get a client built from the stub
            // server's address.
            ReflectionHelpers.setStaticField(MagazineStoreApi.class, "INSTANCE", null);
        }
    }

    @Test
    public void registerCardShowsTheComplimentaryIssueCover() throws Exception {
        // Drops the covers earlier tests left in memory, so this card downloads its cover as on a first start.
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ActivityPmHome home = start(new Intent(RuntimeEnvironment.getApplication(), ActivityPmHome.class));
        RecyclerView feed = (RecyclerView) ((ViewGroup) content(home).getView()).getChildAt(0);
        RegisterCard[] card = {null};
        // Each poll scans the bound feed rows for the register card and scrolls 100 pixels only
        // while none is found.
        StubServer.idleUntil(() -> {
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (feed.getChildAt(i) instanceof RegisterCard) card[0] = (RegisterCard) feed.getChildAt(i);
            }
            if (card[0] == null) feed.scrollBy(0, 100);
            return card[0] != null;
        });
        // Once the card's progress bar is GONE, its issues root must hold exactly one child.
        StubServer.idleUntil(() -> card[0].findViewById(R.id.pm_card_register_progress_bar).getVisibility() == View.GONE);
        assertEquals(1, ((ViewGroup) card[0].findViewById(R.id.pm_card_register_issues_root)).getChildCount());
    }
}
