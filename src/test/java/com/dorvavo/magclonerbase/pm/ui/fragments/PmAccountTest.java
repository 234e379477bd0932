/*
 * Signs a fresh device account in, logs it in to the seeded reader through the login popup, and
 * checks the reader's data across the feed, library, account area, subscriptions and e-mail
 * notification screen. linkedToReader checks the user id before and after login, so later checks
 * know the reader is active. The notification test flips a setting for a seeded user that other
 * test classes also use, checks the change in the stub server's records and in a fresh screen,
 * then flips it back.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.pm.adapters.SectionItem;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmEmailNotifications;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.views.MySubscriptionsView;
import com.dorvavo.magclonerbase.pm.views.PointsView;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegisterTest;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Account areas of the store after the device is linked to reader@example.com by the app's login popup. */
@RunWith(RobolectricTestRunner.class)
public class PmAccountTest {

    static final String READER = "5eed0000-0000-0000-0000-000000000001";

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        StubServer.bindDownloadService();
    }

    /** New device account, then drawer login with the reader's e-mail and password. */
    static ActivityPmHome linkedToReader() throws Exception {
        ActivityPmHome home = Robolectric.buildActivity(ActivityPmHome.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityPmHome.class)).setup().get();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "acct" + System.nanoTime() + "@example.com"));
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment);
        // A new account must not already be the reader; otherwise the check after login would
        // prove nothing.
        assertNotEquals(READER, AccountManager2.getAccountDetails(home).getUserId());

        home.findViewById(R.id.drawer_button_login).performClick();
        // Reads the started intents in order and skips others until it reaches the login popup.
        Intent started;
        do started = shadowOf(home).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(PopupLoginRegister.class.getName()));
        // The popup is built from that intent as the system would start it.
        PopupLoginRegister popup = Robolectric.buildActivity(PopupLoginRegister.class, started).setup().get();
        ((TextView) popup.findViewById(R.id.login_auto_complete_email)).setText("reader@example.com");
        ((TextView) popup.findViewById(R.id.login_edittext_password1)).setText("survive123");
        popup.findViewById(R.id.login_button_nextstep).performClick();
        // After the login_success confirmation, the account details must carry the reader's id.
        PopupLoginRegisterTest.confirm(popup, R.string.login_success);
        assertEquals(READER, AccountManager2.getAccountDetails(home).getUserId());
        return home;
    }

    static Fragment content(ActivityPmHome home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static List<String> names(List<? extends Magazine> magazines) {
        List<String> names = new ArrayList<>();
        for (Magazine m : magazines) names.add(m.getName());
        return names;
    }

    /**
     * Linear search by title; returns null when nothing matches, which lets waits poll on it.
     */
    static SectionItem section(Fragment feed, String title) {
        for (SectionItem s : (List<SectionItem>) ReflectionHelpers.getField(feed, "sections")) if (title.equals(s.getTitle())) return s;
        return null;
    }

    /**
     * Looks only at the root's direct children, not deeper levels, and returns the first of the
     * given type or null.
     */
    static <T extends View> T child(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        return null;
    }

    @Test
    public void feedLibrarySubscriptionsAndPointsShowTheReader() throws Exception {
        ActivityPmHome home = linkedToReader();

        home.findViewById(R.id.drawer_button_home).performClick();
        // My latest issues has no wait of its own; it is read once Recommended for you has
        // appeared.
        StubServer.idleUntil(() -> content(home) instanceof PmHomeFragment && section(content(home), "Recommended for you") != null);
        List<Integer> latest = new ArrayList<>();
        for (Object i : section(content(home), "My latest issues").getItems()) latest.add(((Issue) i).getId());
        // The list is the failure message, so a miss shows which ids arrived.
        assertTrue(latest.toString(), latest.contains(5003));
        List<RecommendedTitle> recommended = section(content(home), "Recommended for you").getItems();
        // Finds the Wilderness Skills recommendation by name and checks that Disaster Survival is
        // its referring title.
        int wilderness = names(recommended).indexOf("Wilderness Skills");
        assertEquals("Disaster Survival", recommended.get(wilderness).ReferredName);

        home.findViewById(R.id.drawer_button_library).performClick();
        StubServer.idleUntil(() -> content(home) instanceof LibraryFragment && ReflectionHelpers.getField(content(home), "displayedMagazines") != null);
        assertTrue(names(ReflectionHelpers.getField(content(home), "displayedMagazines")).contains("Disaster Survival"));

        home.findViewById(R.id.drawer_button_my_pocketmags).performClick();
        StubServer.idleUntil(() -> content(home) instanceof MyPocketmagsFragment && content(home).getView() != null);
        ViewGroup root = content(home).getView().findViewById(R.id.pmMyPocketmagsFragmentRoot);
        StubServer.idleUntil(() -> {
            // Advances the main looper's clock one second per poll, so posted delayed work runs
            // before both cards are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return child(root, PointsView.class) != null && child(root, MySubscriptionsView.class) != null;
        });
        PointsView points = child(root, PointsView.class);
        assertEquals("150", ((TextView) points.findViewById(R.id.pm_point_value)).getText().toString());
        // Clears earlier dialogs, so the wait below sees only the one the info button opens.
        ShadowAlertDialog.reset();
        points.findViewById(R.id.pm_point_info_button).performClick();
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("25"));

        child(root, MySubscriptionsView.class).findViewById(R.id.pmMySubsMoreButton).performClick();
        StubServer.idleUntil(() -> content(home) instanceof MySubscriptionsFragment && ReflectionHelpers.getField(content(home), "subscriptions") != null);
        assertTrue(names(ReflectionHelpers.getField(content(home), "subscriptions")).contains("Disaster Survival"));

        // Leaving for the drawer's Library from there does not build the account area again.
        home.findViewById(R.id.drawer_button_library).performClick();
        StubServer.idleUntil(() -> content(home) instanceof LibraryFragment && ReflectionHelpers.getField(content(home), "displayedMagazines") != null);
        // Runs two more seconds of posted work after leaving, so anything the account area
        // scheduled still runs inside this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The newest issue-notification record of the store. */
    static String lastSwitch() {
        try {
            String r = StubServer.get("/stub/records?type=issue-notification");
            // Keeps the text from the last {"Type" onward. When none is found, lastIndexOf gives
            // -1 and Math.max turns it into 0, the whole response.
            return r.substring(Math.max(0, r.lastIndexOf("{\"Type\"")));
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so callers, including the wait lambdas, need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void emailNotificationSwitchIsSentToTheStore() throws Exception {
        // Only the login's effect on the account is needed; the returned activity is not used.
        linkedToReader();
        ActivityPmEmailNotifications screen = Robolectric.buildActivity(ActivityPmEmailNotifications.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.pm_email_notifications_list);
        // Row 1 is the row used below, so at least two children must be bound.
        StubServer.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
        View row = list.getChildAt(1);
        assertEquals("Disaster Survival", ((TextView) row.findViewById(R.id.item_pm_email_notifications_name)).getText().toString());
        boolean was = ((Switch) row.findViewById(R.id.item_pm_email_notifications_switch)).isChecked();

        row.performClick();
        // For example, was true gives "On":false, the state the click should send.
        String expect = "\"On\":" + !was;
        // Both the reader's id and the new state must appear in the newest record.
        StubServer.idleUntil(() -> lastSwitch().contains(READER) && lastSwitch().contains(expect));
        // A newly built screen must show the flipped state.
        ActivityPmEmailNotifications again = Robolectric.buildActivity(ActivityPmEmailNotifications.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.pm_email_notifications_list);
        StubServer.idleUntil(() -> list2.getAdapter() != null && list2.getChildCount() > 1);
        assertEquals(!was, ((Switch) list2.getChildAt(1).findViewById(R.id.item_pm_email_notifications_switch)).isChecked());
        // The seed user's setting is shared with other test classes: put it back.
        list2.getChildAt(1).performClick();
        // Waits until the store has the original state again.
        StubServer.idleUntil(() -> lastSwitch().contains(READER) && lastSwitch().contains("\"On\":" + was));
    }
}
