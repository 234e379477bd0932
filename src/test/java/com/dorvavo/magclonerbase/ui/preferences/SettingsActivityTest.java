/*
 * Opens the settings screen from the home drawer and checks its preferences, storage handling,
 * opt-in and notification calls, and analytics switch. home launches the home with a fresh account
 * and waits until the user is signed in and the HOME fragment exists. openSettings clicks the
 * drawer button and returns the captured start with request code 4001, from which tests build
 * SettingsActivity. Preferences are reached through the fragment in content_frame and clicked by
 * key, and server effects are counted from records by type and contained text. One test calls
 * StorageManager directly, without any screen.
 */
package com.dorvavo.magclonerbase.ui.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityAbout;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer's Settings, as an anonymous device and as a linked e-mail account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String SEED_USER = "5eed0000-0000-0000-0000-000000000001";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.prepareHome();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher (a device already known to the store signs in without the account picker) and waits for sign-in. */
    private ActivityController<ActivityBrandedHome> home(Intent extras) throws Exception {
        ActivityController<ActivityBrandedHome> home = StubServer.launch(extras, "settings" + System.nanoTime() + "@gmail.com");
        // Both a user GUID and the HOME fragment must exist before settings can be opened.
        StubServer.idleUntil(() -> AccountManager2.getAccountDetails(app).hasUserGuid()
                && home.get().getSupportFragmentManager().findFragmentByTag("HOME") != null);
        return home;
    }

    private static ShadowActivity.IntentForResult openSettings(ActivityBrandedHome home) {
        home.findViewById(R.id.drawer_button_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4001, started.requestCode);
        return started;
    }

    private static BaseSettingsFragment fragment(Activity settings) {
        // Settings holds its fragment in the platform fragment manager, not the support one the
        // home uses.
        return (BaseSettingsFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(BaseSettingsFragment f, String key) {
        // performClick with the screen runs the preference's own click handling, such as toggling
        // a checkbox, as a tap would.
        f.findPreference(key).performClick(f.getPreferenceScreen());
    }

    private static String records(String type) {
        try {
            return StubServer.get("/stub/records?type=" + type);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The number of the server's records of this type that hold all the given texts. */
    private static int count(String type, String... texts) {
        int n = 0;
        // Splitting on {"Type": starts each piece at one record, and a piece counts only when it
        // holds every given text. For example, with texts seed and "On":false, a record for the
        // seed user with "On":true is not counted.
        for (String record : records(type).split("\\{\"Type\":")) {
            boolean all = true;
            for (String text : texts) all &= record.contains(text);
            if (all) n++;
        }
        return n;
    }

    @Test
    public void anonymousDeviceIsOfferedLoginAndStorageFallsBackToTheOnlyVolume() throws Exception {
        // Downloads on a volume chosen earlier that is no longer offered.
        File card = Files.createTempDirectory("card").toFile();
        Files.createDirectories(new File(card, "5002").toPath());
        Files.write(new File(card, "5002/issue.bin").toPath(), new byte[]{1, 2, 3});
        // The location is set before the home starts, so settings begins with a saved location
        // that is not among the offered volumes.
        AppPreferences.setStorageLocation(app, card.getPath());
        ActivityController<ActivityBrandedHome> home = home(new Intent());
        ShadowActivity.IntentForResult started = openSettings(home.get());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        BaseSettingsFragment f = fragment(settings);

        assertTrue(f instanceof PocketmagsSettingsFragment);
        // The About entry shows the version, and there is no developer-mode entry.
        assertEquals("4.13.3", f.findPreference("about").getSummary());
        assertNull(f.findPreference("prefsdevelopermode"));
        // The opt-ins are on, as push and registration read them, and only an e-mail account may change them.
        assertTrue(((CheckBoxPreference) f.findPreference("optinpublishers")).isChecked());
        assertFalse(f.findPreference("optinpublishers").isEnabled());
        assertTrue(f.findPreference("linkaccount").isEnabled());

        // E-mail notifications need an e-mail account: a login prompt, and nothing is sent.
        click(f, "issuenotifications");
        // The click is refused: the box stays unchecked, and a prompt asks the user to log in.
        assertFalse(((CheckBoxPreference) f.findPreference("issuenotifications")).isChecked());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_login_email_notifications), shadowOf(prompt).getMessage().toString());
        // Accepting the prompt starts the login popup from settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // No issue-notification record names this user.
        assertEquals(0, count("issue-notification", AccountManager2.getAccountDetails(app).getUserId()));

        click(f, "opensource");
        Intent about = shadowOf(settings).getNextStartedActivity();
        ActivityAbout aboutScreen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        // The open-source entry leads to the About screen, checked here by its action bar title.
        assertEquals(app.getString(R.string.about_title), aboutScreen.getSupportActionBar().getTitle());

        // With one volume there is no choice: the option goes and the downloads move back to it.
        assertNull(f.findPreference("storagelocation"));
        File moved = new File(StorageManager.getFilesBaseDir(app), "5002/issue.bin");
        // The move does not finish at once, so the test waits for the file to appear under the
        // base dir and for the old folder to be gone.
        StubServer.idleUntil(() -> moved.exists() && !card.exists());
        assertEquals(StorageManager.getFilesBaseDir(app), StorageManager.getStorageRoot(app));

        // Linking from settings: its result makes settings finish with 3003, and the home rebuilds its content.
        click(f, "linkaccount");
        ShadowActivity.IntentForResult popup = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PopupLoginRegister.class.getName(), popup.intent.getComponent().getClassName());
        Object before = home.get().getSupportFragmentManager().findFragmentByTag("HOME");
        // The login popup's 3008 is handed to settings by hand, and settings must then finish with
        // 3003.
        shadowOf(settings).receiveResult(popup.intent, 3008, null);
        assertTrue(settings.isFinishing());
        assertEquals(3003, shadowOf(settings).getResultCode());
        // The home receives 3003 under the intent it used to start settings, and the pause and
        // resume follow it.
        shadowOf(home.get()).receiveResult(started.intent, 3003, null);
        home.pause().resume();
        // A HOME fragment that is a different object from the one before shows that the home
        // rebuilt its content.
        StubServer.idleUntil(() -> home.get().getSupportFragmentManager().findFragmentByTag("HOME") != null
                && home.get().getSupportFragmentManager().findFragmentByTag("HOME") != before);
    }

    @Test
    public void movingStorageToTheCardInUseKeepsItsDownloads() throws Exception {
        // Before KitKat the choices are card roots, while the location in use is the app's folder on the card.
        File card = Files.createTempDirectory("card").toFile();
        File files = new File(card, "Android/data/" + app.getPackageName() + "/files");
        File issue = new File(files, "5002/issue.bin");
        Files.createDirectories(issue.getParentFile().toPath());
        Files.write(issue.toPath(), new byte[]{1, 2, 3});
        AppPreferences.setStorageLocation(app, files.getPath());
        // A one-element array lets the anonymous listener set a flag that the lambda below reads.
        boolean[] done = {false};
        // The target is the card root, which contains the files folder in use; the test checks
        // that the issue survives the move.
        StorageManager.moveStorageLocation(app, card.getPath(), new StorageManager.StorageMoveListener() {
            public void onFilesCounted(int filesCount) {}
            public void onFileCopied() {}
            public void onFinished() { done[0] = true; }
            // Failure also ends the wait; the checks below then tell a failed move from a good
            // one.
            public void onFailed(Exception ex) { done[0] = true; }
        });
        StubServer.idleUntil(() -> done[0]);
        assertTrue(issue.exists());
        // Both presence and the exact three bytes are checked, so an empty or partial file fails.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(issue.toPath()));
    }

    @Test
    public void linkedAccountSendsOptInsOnPauseAndSetsIssueEmails() throws Exception {
        AccountManager2.saveAndroidId(app, "reader@example.com_temp");
        ActivityController<ActivityBrandedHome> home = home(new Intent());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, openSettings(home.get()).intent).setup();
        BaseSettingsFragment f = fragment(controller.get());
        CheckBoxPreference emails = (CheckBoxPreference) f.findPreference("issuenotifications");

        // For a linked account the opt-ins can be changed, and account linking is disabled, with
        // its summary naming the e-mail.
        assertTrue(f.findPreference("optinpartner").isEnabled());
        Preference link = f.findPreference("linkaccount");
        assertFalse(link.isEnabled());
        assertEquals(app.getString(R.string.settings_account_linked_to) + " reader@example.com", link.getSummary());
        // The test waits until the notification box is checked before taking the baselines.
        StubServer.idleUntil(emails::isChecked);

        String seed = "\"UserId\":\"" + SEED_USER + "\"", title = "\"TitleGuid\":\"11111111-1111-1111-1111-111111111111\"";
        // Baselines are taken first, since other tests may have left records for the seed user;
        // each toggle must then add exactly one record with its state.
        int off = count("issue-notification", seed, title, "\"On\":false"), on = count("issue-notification", seed, title, "\"On\":true");
        // Unchecking must send one On:false record, and checking again one On:true.
        click(f, "issuenotifications");
        assertFalse(emails.isChecked());
        StubServer.idleUntil(() -> count("issue-notification", seed, title, "\"On\":false") == off + 1);
        click(f, "issuenotifications");
        StubServer.idleUntil(() -> count("issue-notification", seed, title, "\"On\":true") == on + 1);

        // Opt-ins go to the store when the screen pauses, and only after a change.
        int sent = count("opt-in", seed);
        controller.pause().resume();
        // The sleep and idle give any opt-in call made on pause time to arrive, so an unchanged
        // count means none was sent.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(sent, count("opt-in", seed));
        // Toggling the partner opt-in and pausing must send exactly one record, with the general
        // opt-in still 1 and the partner one now 0.
        click(f, "optinpartner");
        controller.pause();
        StubServer.idleUntil(() -> count("opt-in", seed, "\"optin\":\"1\",\"partneroptin\":\"0\"") > 0 && count("opt-in", seed) == sent + 1);
    }

    @Test
    public void analyticsSettingStopsGoogleHits() throws Exception {
        // The finally block runs whether or not an assertion fails.
        try {
            ActivityController<ActivityBrandedHome> home = home(new Intent());
            int gaHits = hits();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettings(home.get()).intent).setup().get();
            // Building settings adds exactly one Settings hit on top of those already counted.
            assertEquals(gaHits + 1, hits());

            click(fragment(settings), "prefsenableanalytics");
            // The click must leave the library instance's enabled flag false.
            assertFalse(GoogleAnalytics.getInstance(app).enabled);
            openSettings(home.get());
            // Settings still opens, as openSettings asserts, but no further hit is recorded.
            assertEquals(gaHits + 1, hits());
        } finally {
            GoogleAnalytics.getInstance(app).b(true);
        }
    }

    /** Google Analytics hits of the drawer's Settings button. */
    private static int hits() {
        int n = 0;
        // Hits are counted across every tracker the instance holds, taking those whose "&el" entry
        // is "Settings".
        for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers) {
            for (java.util.Map<String, String> hit : t.hits) if ("Settings".equals(hit.get("&el"))) n++;
        }
        return n;
    }
}
