package com.dorvavo.disastersurvival;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerbase.login.LoginManager;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.print.PrintIssueDownloader;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test side of the stub store server that the build starts (pom.xml, start-stub-server): points the
 * app's "stub_server" setting at it, reads what it recorded, and runs the main looper until a job is done;
 * and starts the app's parts against it as Android would.
 */
public final class StubServer {

    public static String url() {
        return System.getProperty("stub.server");
    }

    /** Waits for the server to answer, then points the app at it. */
    public static void pointAppAtIt() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                get("/stub/records");
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("stub_server", url()).commit();
    }

    public static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Runs the main looper (where Volley and AsyncTask deliver), its clock moving on as the wait goes, until
     * done holds, or fails after 30 s.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Points the app at the server as a reader who has seen the welcome tour (ActivityWelcomeTourBrandedTest
     * tests it), with the download service bound.
     */
    public static void prepareHome() throws Exception {
        pointAppAtIt();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("prefsseenwelcomescreen", true).commit();
        bindDownloadService();
    }

    /** Binds the app's download service as Android would on bindService, and gives it back. */
    public static IssueDownloadService2 bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        IssueDownloadService2 service = Robolectric.setupService(IssueDownloadService2.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, IssueDownloadService2.class),
                new ComponentName(app, IssueDownloadService2.class), service.onBind(null));
        return service;
    }

    /** Puts the device on wifi, where the app downloads whole issues. */
    public static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Starts the launcher with these extras; on a device the store does not know yet, the account picker is
     * answered with the account.
     */
    public static ActivityController<ActivityBrandedHome> launch(Intent extras, String account) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        ActivityController<ActivityBrandedHome> home = Robolectric.buildActivity(ActivityBrandedHome.class, launch).setup();
        if (AccountManager2.getAccountDetails(app).getAndroidId().isEmpty()) {
            ShadowActivity.IntentForResult picker = shadowOf(home.get()).getNextStartedActivityForResult();
            shadowOf(home.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        }
        return home;
    }

    /** Starts the launcher as launch does and waits until the home tab is there. */
    public static ActivityController<ActivityBrandedHome> launchHome(Intent extras, String account) throws InterruptedException {
        ActivityController<ActivityBrandedHome> home = launch(extras, account);
        idleUntil(() -> home.get().getSupportFragmentManager().findFragmentByTag("HOME") != null);
        return home;
    }

    /** The issue as the store lists it for its title, through the app's own request. */
    public static Issue fetchIssue(String titleGuid, int id) throws InterruptedException {
        AtomicReference<GetIssues> got = new AtomicReference<>();
        Magazine magazine = new Magazine(0, titleGuid, "");
        ContentRequests.getInstance(RuntimeEnvironment.getApplication()).fetchIssues(RuntimeEnvironment.getApplication(), magazine,
                got::set, e -> Assert.fail(e.toString()), true);
        idleUntil(() -> got.get() != null);
        return got.get().getIssuesArray(magazine).stream().filter(i -> i.getId() == id).findFirst().get();
    }

    /** Fetches the issue as fetchIssue does and downloads it whole with the app's print downloader. */
    public static Issue downloadIssue(String titleGuid, int id) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Issue issue = fetchIssue(titleGuid, id);
        PrintIssueDownloader downloader = new PrintIssueDownloader(app);
        downloader.startDownload(issue, false, 0);
        idleUntil(() -> IssueFiles.getDownloadPercent(app, issue) == 100 && !downloader.isDownloading(issue));
        return issue;
    }

    /** Signs this device in through the app's login with the Google account, until the store says yes. */
    public static void signIn(Context context, String account) throws InterruptedException {
        final boolean[] in = {false};
        LoginManager login = new LoginManager(new LoginManager.LoginCallback() {
            public void onLoginResult(boolean ok) { in[0] = ok; }
            public void onLoginError(LoginManager.LoginError error) { }
            public void onLinkResult(boolean ok) { }
            public void onAccountMissing() { }
        });
        login.setGoogleAccount(account);
        login.signIn(context, true);
        idleUntil(() -> in[0]);
    }
}
