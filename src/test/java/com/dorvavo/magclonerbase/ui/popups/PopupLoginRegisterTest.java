/*
 * Exercises the login and registration popup reached from the home drawer, checking results
 * against the requests the server recorded. Each test calls openFromDrawer, which launches the
 * home with a fresh account, opens the drawer, clicks Login and builds the popup from the captured
 * intent. Fields are filled with type and the next-step button is clicked. Outcomes are read from
 * toasts, alert dialogs, the popup's result code, the saved account details and the server records
 * that records filters. confirm waits for a success dialog, accepts it and expects the popup to
 * finish with 3008.
 */
package com.dorvavo.magclonerbase.ui.popups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.account.AccountManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Login opens PopupLoginRegister, which links, registers or recovers an e-mail account. */
@RunWith(RobolectricTestRunner.class)
public class PopupLoginRegisterTest {
    private Application app;
    private ActivityBrandedHome home;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    /** A fresh device signs in anonymously from the launcher, then the drawer's Login opens the popup. */
    private PopupLoginRegister openFromDrawer() throws Exception {
        String account = "login" + System.nanoTime() + "@gmail.com";
        // The nanoTime suffix gives each call its own Google account name.
        home = StubServer.launchHome(new Intent(), account).get();
        // Opening the drawer shows its Login button, as the title allows e-mail accounts.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The Login button becomes visible only after the drawer opens, so the test polls for it
        // rather than clicking at once.
        StubServer.idleUntil(() -> home.findViewById(R.id.drawer_button_login).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.drawer_button_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // 1001 ties the started intent to the drawer's Login click.
        assertEquals(1001, started.requestCode);
        PopupLoginRegister popup = Robolectric.buildActivity(PopupLoginRegister.class, started.intent).setup().get();
        // The title has a print subscription, so the popup offers it.
        StubServer.idleUntil(() -> popup.findViewById(R.id.login_button_print_sub).getVisibility() == View.VISIBLE);
        return popup;
    }

    /** The confirmation shows while the popup stays; its OK closes the popup with result 3008. */
    public static void confirm(PopupLoginRegister popup, int message) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // The wait matches on the message text rather than on any dialog, so an earlier error
        // dialog cannot end it.
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The dialog must show while the popup is still open; the popup finishes only after OK is
        // clicked.
        assertFalse(popup.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The popup may finish after the click rather than during it, so the wait is on
        // isFinishing before the result code is read.
        StubServer.idleUntil(popup::isFinishing);
        assertEquals(3008, shadowOf(popup).getResultCode());
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String records(String type, String containing) {
        StringBuilder out = new StringBuilder();
        try {
            // Splitting the JSON on "},{" gives one piece per record, with the outer brackets left
            // on the first and last pieces; for [{a},{b}] the pieces are [{a and b}]. Matching
            // pieces are joined, so an empty string means no record held the text.
            for (String r : StubServer.get("/stub/records?type=" + type).split("\\},\\{")) if (r.contains(containing)) out.append(r);
        } catch (java.io.IOException e) {
            // A failed request fails the test instead of reading as no records.
            throw new AssertionError(e);
        }
        return out.toString();
    }

    @Test
    public void existingEmailLinksTheDeviceOnlyWithItsPassword() throws Exception {
        PopupLoginRegister popup = openFromDrawer();
        // The device's Android id is read first so that link records for this device can be found.
        String device = AccountManager2.getAccountDetails(app).getAndroidId();
        type(popup, R.id.login_auto_complete_email, "reader@example.com");
        popup.findViewById(R.id.login_radio_existing).performClick();
        type(popup, R.id.login_edittext_password1, "not-the-password");
        // With the existing-account radio selected, next step tries a login with the typed
        // password.
        popup.findViewById(R.id.login_button_nextstep).performClick();
        String error = app.getString(R.string.error_login_generic);
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A wrong password links nothing: no device-link record mentions this device, and the
        // popup stays open for another try.
        assertEquals("", records("device-link", device));
        assertFalse(popup.isFinishing());

        type(popup, R.id.login_edittext_password1, "survive123");
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // The right password links the device to the seeded account; confirm handles the success
        // dialog and the 3008 result.
        confirm(popup, R.string.login_success);
        assertTrue(records("device-link", device).contains("\"Linked\":true,\"UserId\":\"5eed0000-0000-0000-0000-000000000001\""));
        assertEquals("reader@example.com", AccountManager2.getAccountDetails(app).getUsername());
        // The saved account details move from the anonymous user to the linked user id.
        assertEquals("5eed0000-0000-0000-0000-000000000001", AccountManager2.getAccountDetails(app).getUserId());

        // The drawer names the account, and the popup now closes at once as logged in.
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is closed and opened again before its username text is read.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals("reader@example.com", ((TextView) home.findViewById(R.id.drawer_text_username)).getText().toString());
        // Built with no intent, the popup finds the account already linked and finishes at once
        // with 3008.
        PopupLoginRegister again = Robolectric.buildActivity(PopupLoginRegister.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(3008, shadowOf(again).getResultCode());
    }

    @Test
    public void newEmailRegistersAfterCheckingEmailAndPasswords() throws Exception {
        PopupLoginRegister popup = openFromDrawer();
        // The anonymous user id is read first, because the registration record must carry this
        // same id.
        String userId = AccountManager2.getAccountDetails(app).getUserId();
        popup.findViewById(R.id.login_radio_new).performClick();
        // Next step with no e-mail stops at a toast.
        popup.findViewById(R.id.login_button_nextstep).performClick();
        assertEquals(app.getString(R.string.gift_error_missing_email), ShadowToast.getTextOfLatestToast());

        String email = "new" + System.nanoTime() + "@example.com";
        type(popup, R.id.login_auto_complete_email, email);
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // A new e-mail reveals the second password field, and the test waits for it before typing.
        StubServer.idleUntil(() -> popup.findViewById(R.id.login_edittext_password2).getVisibility() == View.VISIBLE);
        type(popup, R.id.login_edittext_password1, "secret1");
        type(popup, R.id.login_edittext_password2, "secret2");
        // Different passwords, secret1 and secret2, stop at a toast and leave no registration
        // record for this e-mail.
        popup.findViewById(R.id.login_button_nextstep).performClick();
        assertEquals(app.getString(R.string.gift_error_passwords_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", records("email-registration", email));

        type(popup, R.id.login_edittext_password2, "secret1");
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // Matching passwords register the e-mail; the saved username then becomes that e-mail.
        confirm(popup, R.string.registration_success);
        assertTrue(records("email-registration", email).contains("\"Registered\":true,\"UserId\":\"" + userId + "\""));
        assertEquals(email, AccountManager2.getAccountDetails(app).getUsername());
    }

    @Test
    public void unknownEmailFailsToLinkAndRecoveryNeedsAnEmail() throws Exception {
        PopupLoginRegister popup = openFromDrawer();
        // Recovery with an empty e-mail field asks for the address first.
        popup.findViewById(R.id.login_button_forgotten_password).performClick();
        assertEquals(app.getString(R.string.login_enter_email_address), ShadowToast.getTextOfLatestToast());

        String email = "nobody" + System.nanoTime() + "@example.com";
        type(popup, R.id.login_auto_complete_email, email);
        popup.findViewById(R.id.login_radio_existing).performClick();
        // With an e-mail but no password, login stops at a toast.
        popup.findViewById(R.id.login_button_nextstep).performClick();
        assertEquals(app.getString(R.string.gift_error_missing_password), ShadowToast.getTextOfLatestToast());

        type(popup, R.id.login_edittext_password1, "whatever");
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // The wait needs both the loading screen hidden and a dialog present, since the error
        // dialog only follows the failed request.
        StubServer.idleUntil(() -> popup.findViewById(R.id.login_loading_screen).getVisibility() == View.GONE
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.error_login_generic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(popup.isFinishing());
        // The server saw the login and refused it, nothing was linked, and the username still ends
        // with the anonymous _temp suffix.
        assertTrue(records("login", email).contains("\"Success\":false"));
        assertEquals("", records("device-link", email));
        assertTrue(AccountManager2.getAccountDetails(app).getUsername().endsWith("_temp"));

        // With an e-mail typed, recovery is sent. The app shows the sent toast, and the server
        // records Known false for this unknown address.
        popup.findViewById(R.id.login_button_forgotten_password).performClick();
        assertEquals(app.getString(R.string.login_forgotten_password_sent), ShadowToast.getTextOfLatestToast());
        StubServer.idleUntil(() -> records("password-recovery", email).contains("\"Known\":false"));

        // An e-mail that is already an account leads from "new" to the login step.
        popup.findViewById(R.id.login_radio_new).performClick();
        type(popup, R.id.login_auto_complete_email, "reader@example.com");
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // The switch to the login step shows in the password description, which now says the
        // account exists, while the confirm field stays hidden.
        StubServer.idleUntil(() -> popup.findViewById(R.id.login_textview_password_description).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.login_already_have_account),
                ((TextView) popup.findViewById(R.id.login_textview_password_description)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.login_edittext_password2).getVisibility());

        // Result 3007 is set as soon as the print subscription button is clicked, with no wait.
        popup.findViewById(R.id.login_button_print_sub).performClick();
        assertEquals(3007, shadowOf(popup).getResultCode());
    }
}
