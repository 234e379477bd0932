package com.dorvavo.magclonerbase.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.ui.popups.PopupSubscriptions;
import com.dorvavo.magclonerreader.account.AccountManager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The first start of a reader who owns nothing shows the welcome tour; its buttons lead to buy, subscribe or log in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTourBrandedTest {
    private Application app;
    private ActivityBrandedHome home;
    private final List<String> buyIntentsAskedFor = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        StubServer.bindDownloadService();
        // Play as it is here (no purchase is ever made), noting which products a buy flow was started for.
        IInAppBillingService.Stub.standIn = new UnpaidBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                buyIntentsAskedFor.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        };
    }

    @After
    public void tearDown() {
        IInAppBillingService.Stub.standIn = new UnpaidBillingService();
    }

    /** Starts the launcher and gives back the tour it started once the home had its issues, or null. */
    private ShadowActivity.IntentForResult start() throws Exception {
        home = StubServer.launch(new Intent(), "tour" + System.nanoTime() + "@gmail.com").get();
        ShadowActivity shadow = shadowOf(home);
        // Waits for the HOME fragment's view first, so the loading-screen check below cannot
        // dereference a null view.
        StubServer.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HOME") != null
                && home.getSupportFragmentManager().findFragmentByTag("HOME").getView() != null);
        StubServer.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HOME").getView()
                .findViewById(R.id.storePurchaseLoadingScreen).getVisibility() != android.view.View.VISIBLE);
        // Polls for about three seconds, sleeping 100 ms between passes, so about 30 passes.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Every intent started for a result is drained on each pass, and any that is not the
            // tour is discarded.
            for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
                if (r.intent.getComponent().getClassName().equals(ActivityWelcomeTourBranded.class.getName())) return r;
            }
        }
        // No tour started within the time limit.
        return null;
    }

    /** Opens the tour and pages to its last page with the next button. */
    private static ActivityWelcomeTourBranded lastPage(Intent intent) {
        ActivityWelcomeTourBranded tour = Robolectric.buildActivity(ActivityWelcomeTourBranded.class, intent).setup().get();
        // Starting on page 0, three clicks on next reach index 3, the fourth page.
        for (int i = 0; i < 3; i++) tour.findViewById(R.id.fragment_branded_welcome_button_next).performClick();
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.fragment_branded_welcome_viewpager)).getCurrentItem());
        return tour;
    }

    @Test
    public void tourButtonsBuyTheLatestIssueSubscribeOrLogIn() throws Exception {
        ShadowActivity.IntentForResult started = start();
        assertNotNull(started);
        // A request made from a support fragment carries the fragment's index in the upper 16
        // bits, so only the low 16 bits are compared with 6001.
        assertEquals(6001, started.requestCode & 0xffff);

        ActivityWelcomeTourBranded tour = lastPage(started.intent);
        // Welcome, the interactive edition (no e-edition on the latest issue; on a small screen the title's custom
        // issue is shown), the store, and purchase: the offers are the auto-renewable ones, and the monthly one has no free trial.
        assertEquals(Arrays.asList(ActivityWelcomeTourBranded.PAGE_WELCOME, ActivityWelcomeTourBranded.PAGE_CUSTOM,
                ActivityWelcomeTourBranded.PAGE_PM, ActivityWelcomeTourBranded.PAGE_PURCHASE), tour.getPageTypes());
        ViewPager pager = tour.findViewById(R.id.fragment_branded_welcome_viewpager);
        pager.setCurrentItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // On the first page the header names the title.
        assertTrue(((TextView) pager.getChildAt(0).findViewById(R.id.item_branded_welcome_text_header)).getText().toString().contains("Disaster Survival"));
        // The issue button on the purchase page is not clickable while the pager is on another
        // page.
        assertFalse(tour.findViewById(R.id.welcome_tour_purchasing_btn_issue).isClickable());
        pager.setCurrentItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tour.findViewById(R.id.welcome_tour_purchasing_btn_issue).isClickable());

        tour.findViewById(R.id.welcome_tour_purchasing_btn_sub).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(6003, shadowOf(tour).getResultCode());
        // The shadow does not route results, so the subscribe answer is given to the home by hand.
        shadowOf(home).receiveResult(started.intent, 6003, null);
        assertEquals(PopupSubscriptions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A fresh tour instance is built for the login path, because the first one has finished.
        tour = Robolectric.buildActivity(ActivityWelcomeTourBranded.class, started.intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The login entry is reached through the options menu, not through a page button.
        assertNotNull(shadowOf(tour).getOptionsMenu().findItem(R.id.menu_welcome_login));
        shadowOf(tour).clickMenuItem(R.id.menu_welcome_login);
        assertEquals(6004, shadowOf(tour).getResultCode());
        // Each start gets one result; the tour's other answers go to the home fragment as it would receive them.
        android.support.v4.app.Fragment store = home.getSupportFragmentManager().findFragmentByTag("HOME");
        store.onActivityResult(6001, 6004, null);
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tour = lastPage(started.intent);
        tour.findViewById(R.id.welcome_tour_purchasing_btn_issue).performClick();
        assertEquals(6002, shadowOf(tour).getResultCode());
        // Answering 6002 makes the home start a buy flow, which is seen when billing is asked for
        // the issue5003 SKU.
        store.onActivityResult(6001, 6002, null);
        StubServer.idleUntil(() -> buyIntentsAskedFor.contains("com.dorvavo.disastersurvival.issue5003"));
    }

    @Test
    public void tourShowsOnceAndNotToAReaderWhoOwnsTheLatestIssue() throws Exception {
        assertNotNull(start());
        // A second launch in the same app state starts no tour, even though it uses a new account.
        assertNull(start());

        // Clearing the default preferences also clears the app's settings, so pointAppAtIt is run
        // again before the next launch.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        StubServer.pointAppAtIt();
        // The next launch signs in as the seed reader, who owns the latest issue, so no tour
        // starts.
        AccountManager2.saveAndroidId(app, "reader@example.com_temp");
        assertNull(start());
        // The stub server gives this reader the seed user id, the same one HomeFragmentTest uses.
        assertEquals("5eed0000-0000-0000-0000-000000000001", AccountManager2.getAccountDetails(app).getUserId());
    }
}
