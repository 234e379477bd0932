/*
 * Tests gift code redemption. The home's voucher button starts ActivityGiftActivation for a
 * result, and the test builds that activity from the started intent. A blank code is refused
 * locally with a toast and leaves no server record. An unknown code is recorded as not granted,
 * and the activity stays open. A valid code finishes with result 3003, and once the home gets that
 * result it hides its subscription strip. The same code is refused when a second activity tries it
 * again.
 */
package com.dorvavo.magclonerbase.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.account.AccountManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Voucher opens ActivityGiftActivation, which redeems a gift code for the title. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGiftActivationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    private static View subscriptionStrip(ActivityBrandedHome home) {
        android.support.v4.app.Fragment f = home.getSupportFragmentManager().findFragmentByTag("HOME");
        View store = f == null ? null : f.getView();
        // Returns null while the HOME fragment, its view or the loading screen is still pending,
        // so waits never read a strip from a half-loaded store.
        return store == null || store.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.VISIBLE ? null
                : store.findViewById(R.id.home_latest_issue_relativelayout_subs);
    }

    private static String giftRecords() {
        try {
            // Failures become AssertionErrors so the helper can be called inside wait lambdas.
            return StubServer.get("/stub/records?type=gift-code");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void redeem(Activity gift, String code) {
        ((TextView) gift.findViewById(R.id.gift_edittext_code)).setText(code);
        gift.findViewById(R.id.gift_button_redeem).performClick();
    }

    @Test
    public void voucherRedeemsGiftCodeOnceAndHomeDropsTheSubscriptionOffer() throws Exception {
        ActivityBrandedHome home = StubServer.launch(new Intent(), "gift" + System.nanoTime() + "@gmail.com").get();
        StubServer.idleUntil(() -> subscriptionStrip(home) != null);
        assertEquals(View.VISIBLE, subscriptionStrip(home).getVisibility());
        String user = AccountManager2.getAccountDetails(app).getUserId();

        home.findViewById(R.id.drawer_button_voucher).performClick();
        // The voucher button starts the activity for a result, so the intent is taken from the
        // for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityGiftActivation.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built from the recorded intent
        // and taken through setup to resume.
        ActivityGiftActivation gift = Robolectric.buildActivity(ActivityGiftActivation.class, started.intent).setup().get();

        // A whitespace-only code counts as missing: a toast is shown, and no record is made for
        // this user.
        redeem(gift, "  ");
        assertEquals(app.getString(R.string.gift_error_missing_code), ShadowToast.getTextOfLatestToast());
        assertFalse(giftRecords().contains(user));

        redeem(gift, "NOT-A-GIFT");
        StubServer.idleUntil(() -> app.getString(R.string.gift_error_invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        // The server records the attempt with this user and Granted false.
        assertTrue(giftRecords().contains("\"UserId\":\"" + user + "\",\"Granted\":false"));
        // After a refused code the activity stays open for another try.
        assertFalse(gift.isFinishing());

        redeem(gift, "gift-survive-3 ");
        StubServer.idleUntil(gift::isFinishing);
        // A granted code finishes the activity with result code 3003.
        assertEquals(3003, shadowOf(gift).getResultCode());
        assertEquals(app.getString(R.string.gift_success), ShadowToast.getTextOfLatestToast());
        assertTrue(giftRecords().contains("\"UserId\":\"" + user + "\",\"Granted\":true"));

        // The home reloads: three issue credits on the title replace the subscription offer.
        shadowOf(home).receiveResult(started.intent, 3003, null);
        StubServer.idleUntil(() -> subscriptionStrip(home) != null && subscriptionStrip(home).getVisibility() == View.GONE);

        // A code is good once.
        ActivityGiftActivation second = Robolectric.buildActivity(ActivityGiftActivation.class).setup().get();
        redeem(second, "GIFT-SURVIVE-3");
        String refused = "\"UserId\":\"" + user + "\",\"Granted\":false";
        // The -1 limit keeps trailing pieces, so three pieces mean two refusals: the earlier
        // NOT-A-GIFT and this reuse.
        StubServer.idleUntil(() -> giftRecords().split(refused, -1).length == 3);
        StubServer.idleUntil(() -> app.getString(R.string.gift_error_invalid_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }
}
