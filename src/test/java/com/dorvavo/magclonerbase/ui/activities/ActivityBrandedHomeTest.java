package com.dorvavo.magclonerbase.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.push.NotificationHelper;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.fragments.HomeFragment;
import com.dorvavo.magclonerbase.ui.fragments.PMBookmarksFragment;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.ui.preferences.SettingsActivity;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The launcher signs a fresh device in and shows the title's issues; the drawer's destinations. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBrandedHomeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        // The app's singletons read the server setting once: made here, before a test changes it.
        MagazineStoreApi.getInstance(app);
        DeviceUtils.createTracker(app);
        StubServer.bindDownloadService();
    }

    @After
    public void tearDown() {
        // standIn is static, so a replacement set by one test would otherwise stay in force for
        // every test after it.
        IInAppBillingService.Stub.standIn = new UnpaidBillingService();
    }

    /** Starts the launcher as Android does, answers the account picker with the device's Google account, waits for shown. */
    private ActivityBrandedHome open(Intent extras, String account, Predicate<View> shown) throws Exception {
        // The shadow AccountManager must hold the account before launch, so the picker can be
        // answered with it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        ActivityBrandedHome home = StubServer.launch(extras, account).get();
        // The fragment and its view appear asynchronously, so each is checked for null before the
        // predicate sees the view.
        waitFor(() -> content(home) != null && content(home).getView() != null && shown.test(content(home).getView()));
        return home;
    }

    /** Waits with the main looper's clock running, so the home's posted delays come due as on a device. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        StubServer.idleUntil(() -> {
            // Each poll moves the clock 50 ms, so a posted delay of 500 ms comes due after about
            // ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    private static Fragment content(ActivityBrandedHome home) {
        // The content frame holds whichever fragment the drawer last chose, so this returns the
        // store at first and other destinations later.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean loaded(View store) {
        // The store has finished loading once its loading screen is GONE, whether the load worked
        // or failed.
        return store.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The grid's cards as "name [price]", with "owned" where the price is hidden. */
    private static String cards(View store) {
        GridView grid = store.findViewById(R.id.homepage_gridView);
        StringBuilder s = new StringBuilder();
        // The adapter is checked on every pass, so a grid with no adapter yields an empty string
        // instead of failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh card for each position.
            View card = grid.getAdapter().getView(i, null, grid);
            s.append(text(card, R.id.card_textview_primary)).append(" [").append(card.findViewById(R.id.card_textview_price)
                    .getVisibility() == View.VISIBLE ? text(card, R.id.card_textview_price) : "owned").append("] ");
        }
        // trim drops the space left after the last card.
        return s.toString().trim();
    }

    @Test
    public void startSignsInFreshDeviceAndShowsIssuesWithStorePrices() throws Exception {
        // Play knows the products' prices (no purchases): the home shows them.
        IInAppBillingService.Stub.standIn = new UnpaidBillingService() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    // The price is chosen by SKU suffix: issue5002 gives £2.99, issue5003 £3.99,
                    // issue5004 £1.99, and any other SKU £2.49.
                    String price = sku.endsWith("issue5002") ? "£2.99" : sku.endsWith("issue5003") ? "£3.99" : sku.endsWith("issue5004") ? "£1.99" : "£2.49";
                    details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}");
                }
                // The parent's bundle supplies the rest of the response, and only DETAILS_LIST is
                // replaced with these entries.
                Bundle result = super.getSkuDetails(apiVersion, packageName, type, skus);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }
        };
        String account = "fresh" + System.nanoTime() + "@gmail.com";
        // The buy button starts with "£" only after the SKU details have been applied, so this
        // waits for Play's prices as well as for loading.
        ActivityBrandedHome home = open(new Intent(), account, v -> loaded(v) && text(v, R.id.home_latest_issue_button_buy).startsWith("£"));
        View store = content(home).getView();

        assertEquals("Winter Special", text(store, R.id.home_latest_issue_textview_title));
        // The latest issue's button shows the price given to the issue5003 SKU.
        assertEquals("£3.99", text(store, R.id.home_latest_issue_button_buy));
        assertEquals("Issue 2: Shelter [£2.99] Issue 1: Water [Free] First Aid Interactive [£1.99]", cards(store));
        String registered = StubServer.get("/stub/records?type=anon-registration");
        // The anonymous registration carries the account name with "_temp" appended, plus the user
        // id the app then holds; the whole record is the failure message.
        assertTrue(registered, registered.contains(account + "_temp"));
        assertTrue(registered.contains(AccountManager2.getAccountDetails(app).getUserId()));
        // The app stores that same "_temp" name as its Android id.
        assertEquals(account + "_temp", AccountManager2.getAccountDetails(app).getAndroidId());
    }

    @Test
    public void drawerOpensEachDestination() throws Exception {
        ActivityBrandedHome home = open(new Intent(), "drawer" + System.nanoTime() + "@gmail.com", ActivityBrandedHomeTest::loaded);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The opened drawer shows the buttons the server's app params allow (opened unanimated: nothing draws here).
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        for (int id : new int[]{R.id.drawer_button_restore, R.id.drawer_button_voucher, R.id.drawer_button_login}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }

        // Library swaps a HomeFragment into the content frame, and for this new account its
        // get-started view is shown.
        home.findViewById(R.id.drawer_button_library).performClick();
        waitFor(() -> content(home) instanceof HomeFragment && content(home).getView() != null
                && content(home).getView().findViewById(R.id.library_get_started_root).getVisibility() == View.VISIBLE);

        home.findViewById(R.id.drawer_button_bookmarks).performClick();
        waitFor(() -> content(home) instanceof PMBookmarksFragment && content(home).getView() != null);
        assertEquals(View.VISIBLE, content(home).getView().findViewById(R.id.empty).getVisibility());

        home.findViewById(R.id.drawer_button_settings).performClick();
        // Activities started during launch were drained above, so the next started activity is the
        // one this click started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.drawer_button_help).performClick();
        // Help shows a dialog fragment tagged "helpdialog" instead of starting an activity.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("helpdialog") != null);

        home.findViewById(R.id.drawer_button_restore).performClick();
        // Restore adds a RestoreDialogFragment under the tag "restoredialog".
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("restoredialog") instanceof RestoreDialogFragment);

        home.findViewById(R.id.drawer_button_voucher).performClick();
        assertEquals(ActivityGiftActivation.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.drawer_button_login).performClick();
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceRefreshExtraReloadsIssuesFromServer() throws Exception {
        String account = "push" + System.nanoTime() + "@gmail.com";
        open(new Intent(), account, ActivityBrandedHomeTest::loaded);
        // A second start on the same day reads the issues once more from the server, then keeps them.
        open(new Intent(), account, ActivityBrandedHomeTest::loaded);
        // Activates a subscription on the stub server for this user and title, after the app has
        // already read its issue list.
        StubServer.get("/apple/ActivateSubscription.aspx?userguid=" + AccountManager2.getAccountDetails(app).getUserId()
                + "&titleguid=" + app.getString(R.string.guid) + "&number=PS-1001&postcode=AB12CD");

        View cached = content(open(new Intent(), account, ActivityBrandedHomeTest::loaded)).getView();
        // The list read before the activation is kept, so none of the cards shows the issues as
        // owned yet.
        assertEquals("Issue 2: Shelter [] Issue 1: Water [Free] First Aid Interactive []", cards(cached));

        // With this extra the home reads the server again, and all three cards now show as owned.
        Intent push = new Intent().putExtra(NotificationHelper.EXTRA_FORCE_REFRESH, true);
        View fresh = content(open(push, account, ActivityBrandedHomeTest::loaded)).getView();
        assertEquals("Issue 2: Shelter [owned] Issue 1: Water [owned] First Aid Interactive [owned]", cards(fresh));
    }

    @Test
    public void unreachableStoreEndsLoadingWithAnErrorAndNoIssues() throws Exception {
        int closed;
        // Port 0 gets a free port, and the socket is closed on leaving the block, so nothing is
        // listening there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The stub_server preference points the app at that closed port for this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("stub_server", "http://127.0.0.1:" + closed).commit();
        // Only the loading screen's end is awaited, since no content arrives from a closed port.
        View store = content(open(new Intent(), "offline" + System.nanoTime() + "@gmail.com",
                v -> v.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE)).getView();

        // The failure shows the app's general error message in an alert dialog.
        assertEquals(app.getString(AppResources.StringRes.GENERAL_ERROR_MESSAGE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the error no subscription strip is shown, the grid has no adapter and the title
        // stays empty.
        assertEquals(View.GONE, store.findViewById(R.id.home_latest_issue_relativelayout_subs).getVisibility());
        assertNull(((GridView) store.findViewById(R.id.homepage_gridView)).getAdapter());
        assertEquals("", text(store, R.id.home_latest_issue_textview_title));
    }
}
