/*
 * Checks each purchase path from the branded home by what the billing service was asked and what
 * the stub server recorded or reports afterwards. setUp installs a Play instance as
 * IInAppBillingService.Stub.standIn before any activity exists, and tearDown replaces it so later
 * tests see no recorded calls. openHome launches the home and waits for its store loading screen
 * to hide. popupResult then feeds GoogleHomeFragment what an issue or subscription popup returns.
 * until polls on the main looper while advancing its clock, and the records, server, serverIssue
 * and credits helpers read stub server state.
 */
package com.dorvavo.magclonerbase.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.fragments.GoogleHomeFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.popups.PopupSubscriptions;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying, subscribing, free claims, credits and restore from the home, through the unpaid Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchasingTest {

    private static final String TITLE = "11111111-1111-1111-1111-111111111111";

    /** The unpaid stand-in, noting what the app asks of Play; "held" are purchases Play reports as owned. */
    static class Play extends UnpaidBillingService {
        /**
         * Calls in order, as "buy <type> <sku>" or "consume <token>"; tests check membership or
         * emptiness.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Purchase JSON strings appended to the in-app purchase list that getPurchases reports.
         */
        final ArrayList<String> held = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            asked.add("buy " + type + " " + sku);
            return super.getBuyIntent(api, pkg, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            // Only "inapp" queries get the held purchases, and each one adds one fixed signature
            // string. This keeps the data and signature lists the same length, so entry i of one
            // matches entry i of the other.
            Bundle owned = super.getPurchases(api, pkg, type, token);
            if ("inapp".equals(type)) {
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(held);
                for (String ignored : held) owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2ln+/w==");
            }
            return owned;
        }

        @Override
        public int consumePurchase(int api, String pkg, String token) {
            // Records the token so a test can tell whether a held purchase was consumed.
            asked.add("consume " + token);
            return super.consumePurchase(api, pkg, token);
        }
    }

    private Play play;
    private Application app;
    private ActivityBrandedHome home;
    private GoogleHomeFragment store;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        // standIn is static, so it must be set before the home binds billing; otherwise the app
        // would use whatever was installed before.
        IInAppBillingService.Stub.standIn = play = new Play();
    }

    @After
    public void tearDown() {
        IInAppBillingService.Stub.standIn = new UnpaidBillingService();
    }

    @Test
    public void buyingAPaidIssueEndsUnpaidAndLeavesItUnowned() throws Exception {
        // A nanoTime-suffixed account gives a fresh server user, so record searches by user id
        // cannot match other tests or runs.
        openHome("buyer" + System.nanoTime() + "@gmail.com");
        popupResult(3001, new Intent().putExtra("issue", gridIssue(5002)));
        // Once Play is asked for the SKU, nothing else changes: no dialog is left open, the server
        // still prices the issue at tier 3, no store purchase is recorded, and the grid issue
        // stays unowned.
        until(() -> play.asked.contains("buy inapp com.dorvavo.disastersurvival.issue5002"));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(3, serverIssue(5002).getInt("PricingTier"));
        assertFalse(records("store-purchase").contains(userId()));
        assertFalse(gridIssue(5002).isOwned());
    }

    @Test
    public void purchaseStopsWhenCheckServerFails() throws Exception {
        openHome("offline" + System.nanoTime() + "@gmail.com");
        // Reflection keeps the working singleton so the finally block can put it back. The finally
        // also restores the preference, so a failed wait still leaves later tests pointed at the
        // stub.
        Field api = MagazineStoreApi.class.getDeclaredField("INSTANCE");
        api.setAccessible(true);
        Object working = api.get(null);
        try {
            // The store api reads the server setting when it is made: a fresh one meets a closed port
            api.set(null, null);
            app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("stub_server", "http://127.0.0.1:1").commit();
            popupResult(3001, new Intent().putExtra("issue", gridIssue(5002)));
            until(() -> "Problem starting purchase, please try again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            api.set(null, working);
            StubServer.pointAppAtIt();
        }
        // Play is never asked, because the server check fails before any buy intent is requested.
        assertTrue(play.asked.isEmpty());
    }

    @Test
    public void subscribingEndsUnpaid() throws Exception {
        openHome("subscriber" + System.nanoTime() + "@gmail.com");
        // The home starts PopupSubscriptions for a result; the test builds it from that same
        // intent and hands its result code and data back as the home would receive them.
        home.findViewById(R.id.home_latest_issue_button_subscribe).performClick();
        ShadowActivity.IntentForResult offer = shadowOf(home).getNextStartedActivityForResult();
        PopupSubscriptions popup = Robolectric.buildActivity(PopupSubscriptions.class, offer.intent).setup().get();
        // Auto-renewables are offered alone while there are any
        ViewGroup subs = popup.findViewById(R.id.popup_subscriptions_linearlayout_subs);
        assertEquals(1, subs.getChildCount());
        assertEquals("Monthly", ((TextView) subs.findViewById(R.id.popup_subscriptions_sub_textview_duration)).getText().toString());
        subs.findViewById(R.id.popup_subscriptions_sub_button).performClick();
        popupResult(shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        until(() -> play.asked.contains("buy subs com.dorvavo.disastersurvival.sub.monthly"));
        // After the buy request, the server still shows no active subscription and zero remaining.
        JSONObject sub = server("/getsubscriptioninfo/getsubscriptioninfo?titleguid=" + TITLE + "&userguid=" + userId());
        assertFalse(sub.getBoolean("HasActiveSubscription"));
        assertEquals(0, sub.getInt("SubsRemaining"));
        assertFalse(records("store-purchase").contains(userId()));
    }

    @Test
    public void claimingTheFreeIssueMakesItOwnedOnTheServerAndOpensIt() throws Exception {
        openHome("claimer" + System.nanoTime() + "@gmail.com");
        popupResult(3001, new Intent().putExtra("issue", gridIssue(5001)));
        // Claiming issue 5001 records a first read once it opens, plus a free claim granted for
        // this user. The grid then shows it owned without Play being involved.
        until(() -> records("first-read").contains(userId()));
        assertTrue(records("free-claim").contains("\"UserId\":\"" + userId() + "\",\"IssueId\":5001,\"Granted\":true"));
        until(() -> gridIssue(5001).isOwned());
        assertTrue(play.asked.isEmpty());
    }

    @Test
    public void spendingACreditMakesTheIssueOwned() throws Exception {
        // A fixed account the stub knows, which has credits. Its device id is the account name
        // plus "_temp".
        openHome("reader@example.com");
        assertEquals("reader@example.com_temp", AccountManager2.getAccountDetails(app).getAndroidId());
        int credits = credits();
        popupResult(3001, new Intent().putExtra("issue", gridIssue(5002)));
        // The confirmation dialog's positive button spends a credit. The server then drops the
        // issue to tier 0 and the credit count by exactly one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> gridIssue(5002).isOwned());
        assertEquals(0, serverIssue(5002).getInt("PricingTier"));
        assertEquals(credits - 1, credits());
        assertTrue(play.asked.isEmpty());
    }

    @Test
    public void restoreFindsNothingAndAHeldPurchaseIsNotGranted() throws Exception {
        // First restore with nothing held sends nothing. Then one purchase is held, and the store
        // answers its receipt with Granted false, so the token is not consumed and the price stays
        // at tier 3.
        openHome("restorer" + System.nanoTime() + "@gmail.com");
        restore();
        assertFalse(records("store-purchase").contains(userId()));

        play.held.add("{\"orderId\":\"GPA.1\",\"productId\":\"com.dorvavo.disastersurvival.issue5002\",\"purchaseToken\":\"tok\"}");
        restore();
        String sent = records("store-purchase");
        assertTrue(sent.contains("\"UserId\":\"" + userId() + "\",\"Receipt\":{\"orderId\":\"GPA.1\""));
        assertTrue(sent.contains("\"signature\":\"c2ln+/w==\"") && sent.contains("\"Granted\":false"));
        assertFalse(play.asked.contains("consume tok"));
        assertEquals(3, serverIssue(5002).getInt("PricingTier"));
    }

    /** Drawer Restore, then the dialog's Google Play row, until the restorer reports it is done. */
    private void restore() throws Exception {
        // Clearing toasts keeps the completion toast from an earlier restore from ending this wait
        // at once.
        ShadowToast.reset();
        home.navigate(NavigationDrawer.Destination.RESTORE);
        // Idling shows the restore dialog; row 0 is clicked through its own adapter view, as a tap
        // would.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rows = ShadowAlertDialog.getLatestAlertDialog();
        rows.getListView().performItemClick(rows.getListView().getAdapter().getView(0, null, rows.getListView()), 0, 0);
        until(() -> app.getString(R.string.toast_restore_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper, moving its clock on (the home posts delayed work), until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        StubServer.idleUntil(() -> {
            // idleFor moves the looper clock 100 ms per poll, so delayed posts from the home run;
            // a plain idle would run only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** What the issue and subscription popups hand the home (request 1001) when they close. */
    private void popupResult(int result, Intent data) {
        // Calls the fragment directly with request code 1001, skipping activity result dispatch.
        store.onActivityResult(1001, result, data);
    }

    private Issue gridIssue(int id) {
        // Returns the grid's own Issue object, so isOwned reflects the app's current state on each
        // poll. It throws if the id is not on the home.
        GridView grid = home.findViewById(R.id.homepage_gridView);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Issue) grid.getItemAtPosition(i)).getId() == id) return (Issue) grid.getItemAtPosition(i);
        }
        throw new AssertionError("issue " + id + " not on the home");
    }

    private String userId() {
        return AccountManager2.getAccountDetails(app).getUserId();
    }

    /**
     * Returns all records of a type as one string; callers match substrings in it. IOException is
     * wrapped unchecked so this can run inside BooleanSupplier lambdas.
     */
    private static String records(String type) {
        try {
            return StubServer.get("/stub/records?type=" + type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject server(String path) throws Exception {
        return new JSONObject(StubServer.get(path)).getJSONObject("value");
    }

    private int credits() throws Exception {
        return server("/getsubscriptioninfo/getsubscriptioninfo?titleguid=" + TITLE + "&userguid=" + userId()).getInt("SubsRemaining");
    }

    private JSONObject serverIssue(int id) throws Exception {
        // The list is fetched with the user guid, so PricingTier is per user and shows whether
        // that user owns the issue.
        JSONArray issues = server("/getissues/getissues?titleguid=" + TITLE + "&userguid=" + userId()).getJSONArray("ListIssueAppData");
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).getInt("Id") == id) return issues.getJSONObject(i);
        }
        throw new AssertionError("issue " + id + " not on the server");
    }

    /** The launcher as Android starts it, the account picker answered with the given account. */
    private void openHome(String account) throws Exception {
        // The download service is bound and the account added to the account manager before
        // launch, so the picker can be answered with it.
        StubServer.bindDownloadService();
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        home = StubServer.launch(new Intent(), account).get();
        // The loading screen must exist and be GONE; checking only GONE would pass before the view
        // is inflated.
        until(() -> home.findViewById(R.id.storePurchaseLoadingScreen) != null
                && home.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE);
        store = (GoogleHomeFragment) home.getSupportFragmentManager().findFragmentByTag("HOME");
        // Each call consumes one started-for-result intent. Draining them all means a later
        // getNextStartedActivityForResult returns the popup the test itself triggers.
        while (shadowOf(home).getNextStartedActivityForResult() != null) { }
    }
}
