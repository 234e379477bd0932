/*
 * Runs the issue download service under Robolectric against the stub server, for issue 5003 owned
 * by the seed reader. setUp must run first: it points the app at the stub server and creates the
 * one service instance. bind exposes that instance through DownloadServiceTool, and the cancel
 * test drives it directly. The tool's handlers feed the shared progress list and completions
 * counter, which tests poll through await while it drains the main looper. Results are read from
 * the issue's high and low folders, the download percent and the posted notifications.
 */
package com.dorvavo.magclonerreader.downloaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.files.DownloadTools;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdHandler;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Downloading an owned issue through IssueDownloadService2, its progress, notifications, cancel and failures. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadService2Test {
    private Application app;
    private NotificationManager notifications;
    private ServiceController<IssueDownloadService2> controller;
    /**
     * Issue ids from IssueIdHandler, one per progress message; the failure test expects every
     * entry to be the downloaded issue's id.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Counts messages on the custom issue handler, whatever they hold; tests treat one message as
     * the finished download.
     */
    private int completions;

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        controller = Robolectric.buildService(IssueDownloadService2.class).create();
    }

    /** Links this device to the seed reader through the app's login, then returns the issue it owns (5003, 3 pages). */
    private Issue ownedIssue() throws Exception {
        StubServer.signIn(Robolectric.buildActivity(Activity.class).setup().get(), "reader@example.com");
        Issue issue = StubServer.fetchIssue(app.getString(R.string.guid), 5003);
        if (issue.isOwned()) return issue;
        throw new AssertionError("the seed reader does not own 5003");
    }

    /** The owned issue as if it had more pages: the server has only 0-2, so requests for the others fail (404). */
    private Issue withMissingPages(Issue owned, int pages) {
        return Issue.createSimpleIssue(owned.getId(), owned.getName(), owned.getGuid(), owned.getTitleGuid(), pages,
                owned.getUrl(), false, false, false);
    }

    private DownloadServiceTool bind() throws Exception {
        Intent intent = new Intent(app, IssueDownloadService2.class);
        // Registers this intent's component and the created service's binder with the shadow
        // application, so tool.bind connects to the same instance that the assertion below checks.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, IssueDownloadService2.class), controller.get().onBind(intent));
        // A one-element array lets the anonymous callback set the flag; bind waits until
        // onServiceReady has run.
        final boolean[] ready = {false};
        DownloadServiceTool tool = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
            public void onServiceReady() { ready[0] = true; }
            public Handler getCustomIssueHandler() {
                return new Handler() { public void handleMessage(Message m) { completions++; } };
            }
            public Handler getIssueHandler() { return new IssueIdHandler(progress::add); }
        });
        tool.bind(app);
        StubServer.idleUntil(() -> ready[0]);
        assertSame(controller.get(), tool.getDownloadService());
        return tool;
    }

    /** Waits as StubServer.idleUntil, also running delayed main-thread tasks (ImageRequestHolder batches its deliveries). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        StubServer.idleUntil(() -> {
            // runToEndOfTasks also runs tasks posted with a delay, which a plain idle would leave
            // queued until the clock moves.
            shadowOf(android.os.Looper.getMainLooper()).runToEndOfTasks();
            return done.getAsBoolean();
        });
    }

    private static void pause(long ms) throws InterruptedException {
        // Waits on wall-clock time while still draining the main looper, so background downloads
        // and delayed posts keep going during the pause.
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    private String[] files(Issue issue, String folder) {
        String[] names = new File(IssueFiles.getIssueFolder(app, issue) + folder).list();
        // File.list returns null for a missing folder; an empty array lets assertArrayEquals
        // compare it with an empty expectation.
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    @Test
    public void downloadsOwnedIssuePagesAndHyperlinksIntoStorageAndNotifiesCompletion() throws Exception {
        Issue issue = ownedIssue();
        DownloadServiceTool tool = bind();
        IssueDownloadService2 service = tool.getDownloadService();
        service.getIssueDownloader().startDownload(issue, true, 0);
        assertTrue(service.getIssueDownloader().isDownloading(issue));
        // Starting the download is expected to also start the service, so it stays in a started
        // state once the tool unbinds.
        assertEquals(IssueDownloadService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tool.unbind(app); // as the home does on pause: the started service goes on, now reporting by notification
        // Done once the completion notification shows the cover, so no late post reaches the next test.
        await(() -> completions == 1 && shadowOf(notifications).size() == 1 && files(issue, "low").length == 3
                && shadowOf(notifications).getAllNotifications().get(0).getLargeIcon() != null);
        assertArrayEquals(new String[]{"0000.bin", "0001.bin", "0002.bin"}, files(issue, "high"));
        assertArrayEquals(new String[]{"0000.bin", "0001.bin", "0002.bin"}, files(issue, "low"));
        assertTrue(new File(StorageManager.getStorageRoot(app), issue.getTitleGuid() + "/5003/issue.bin").exists());
        assertEquals(100, IssueFiles.getDownloadPercent(app, issue));
        assertNotNull(ContentRequests.getInstance(app).loadIssueHyperlinks(app, issue, false));
        assertFalse(service.getIssueDownloader().isDownloading(issue));
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        // Once the download completes, the notification title is expected to carry the app name
        // before the issue name, unlike the running notification in the cancel test.
        assertEquals("Disaster Survival | Winter Special", shadowOf(done).getContentTitle());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ReadMagazine.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void failedPageRequestsLeaveNoFilesWhileProgressReachesListener() throws Exception {
        // Eight pages are requested while the server has three, so the requests for pages 3 to 7
        // get 404 answers.
        Issue issue = withMissingPages(ownedIssue(), 8);
        IssueDownloadService2 service = bind().getDownloadService();
        service.getIssueDownloader().startDownload(issue, true, 0);
        await(() -> completions == 1);
        assertArrayEquals(new String[]{"0000.bin", "0001.bin", "0002.bin"}, files(issue, "high"));
        // Three of eight pages are stored: 3 * 100 / 8 = 37.5, reported as 37.
        assertEquals(37, IssueFiles.getDownloadPercent(app, issue));
        assertFalse(service.getIssueDownloader().isDownloading(issue));
        assertFalse(progress.isEmpty());
        for (int id : progress) assertEquals(issue.getId(), id);
        // The tool stays bound in this test, and no notification is expected while it is.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPageWhoseConnectionBreaksMidwayIsNotKept() throws Exception {
        // A raw socket on a port chosen by the system serves one broken answer.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // SO_LINGER with a zero timeout makes close send a reset instead of a normal
                    // end, after the header promised 1000 bytes and only 100 were sent.
                    s.setSoLinger(true, 0);
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(100)).getBytes());
                    Thread.sleep(300);
                } catch (Exception ignored) {
                }
            }).start();
            File page = new File(app.getCacheDir(), "0000.tmp");
            // A short body followed by a reset is expected to make downloadFile return null and
            // delete the partial file.
            assertNull(DownloadTools.downloadFile(page, new URL("http://127.0.0.1:" + server.getLocalPort() + "/0000.bin"), 0));
            assertFalse(page.exists());
        }
    }

    @Test
    public void notificationCancelActionStopsDownload() throws Exception {
        Issue issue = withMissingPages(ownedIssue(), 16);
        // The service is used directly without binding, and progress is then expected to appear as
        // a notification.
        IssueDownloadService2 service = controller.get();
        service.getIssueDownloader().startDownload(issue, true, 3);
        await(() -> shadowOf(notifications).size() == 1);
        pause(300); // the first slots report together, a second after they start: let them all land
        Notification running = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Winter Special", shadowOf(running).getContentTitle());
        // The first notification action is expected to carry the cancel intent.
        Intent cancel = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals(IssueDownloadService2.ACTION_CANCEL_ISSUE, cancel.getAction());
        // Delivers that intent through onStartCommand, as the system would when the action is
        // tapped.
        controller.withIntent(cancel).startCommand(0, 1);
        assertFalse(service.getIssueDownloader().isDownloading(issue));
        assertEquals(0, shadowOf(notifications).size());
        // After three more seconds, neither the pages the server does have nor a new notification
        // may appear, so late results from the cancelled download must be dropped.
        pause(3000);
        assertArrayEquals(new String[0], files(issue, "high"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
