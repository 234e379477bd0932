/*
 * Checks the read-only app's e-mail login, counting login records on the stub server to see which
 * attempts reached it. One test walks through empty fields, a wrong password and the right one.
 * The other closes the activity while a request is still pending.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.account.AccountManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The read-only app's e-mail login (ReadOnlyLoginFragment in ActivityReadOnlyHome) against the store. */
@RunWith(RobolectricTestRunner.class)
public class ReadOnlyLoginTest {

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    /**
     * Counts records by how many times the quoted key Type appears; tests use it only as a
     * before-and-after difference.
     */
    static int logins() {
        try {
            return StubServer.get("/stub/records?type=login").split("\"Type\"").length - 1;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneSignsIn() throws Exception {
        ActivityReadOnlyHome home = Robolectric.buildActivity(ActivityReadOnlyHome.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityReadOnlyHome.class)).setup().get();
        // The login fragment fills android.R.id.content, so its view holds the fields and button.
        View login = home.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        EditText email = login.findViewById(R.id.readOnlyLoginEmail), password = login.findViewById(R.id.readOnlyLoginPassword);

        int before = logins();
        login.findViewById(R.id.readOnlyLoginButton).performClick();
        // Empty fields raise a dialog locally, and the login count stays the same.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("empty fields never reach the store", before, logins());

        email.setText("reader@example.com");
        password.setText("wrong");
        // Resetting lets the wait see only a dialog raised by this attempt. Waiting on the record
        // too confirms the wrong password really reached the store.
        ShadowAlertDialog.reset();
        login.findViewById(R.id.readOnlyLoginButton).performClick();
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && logins() == before + 1);
        assertFalse(AccountManager2.getAccountDetails(home).hasUserGuid());

        // The right password stores the stub's user guid and the e-mail as username.
        password.setText("survive123");
        login.findViewById(R.id.readOnlyLoginButton).performClick();
        StubServer.idleUntil(() -> AccountManager2.getAccountDetails(home).hasUserGuid());
        assertEquals("5eed0000-0000-0000-0000-000000000001", AccountManager2.getAccountDetails(home).getUserId());
        assertEquals("reader@example.com", AccountManager2.getAccountDetails(home).getUsername());
    }

    @Test
    public void leavingWhileSignInIsUnderwayIsNoCrashWhenTheAnswerComes() throws Exception {
        // A controller is kept so the activity can be torn down while the request is in flight.
        ActivityController<ActivityReadOnlyHome> controller = Robolectric.buildActivity(
                ActivityReadOnlyHome.class, new Intent(RuntimeEnvironment.getApplication(), ActivityReadOnlyHome.class)).setup();
        View login = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        ((EditText) login.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.readOnlyLoginPassword)).setText("wrong");

        login.findViewById(R.id.readOnlyLoginButton).performClick();
        // The progress dialog is captured before teardown, since the activity holding it will be
        // gone.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Lifecycle order for a user leaving; the reply then arrives with no live activity.
        controller.pause().stop().destroy();
        // The answer closes the progress first; a crash after that surfaces from this wait.
        StubServer.idleUntil(() -> !progress.isShowing());
    }
}
