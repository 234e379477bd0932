/*
 * Runs as an Android service that owns the print issue and custom issue downloaders and exposes
 * itself to in-process clients through a binder. Clients bind, fetch the downloaders through the
 * getters and attach their handlers, while start intents carrying a cancel action stop one
 * downloader's work. When the task is removed or the service is destroyed, it cancels downloads
 * through the shared notifier and clears all of the app's notifications.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dorvavo.magclonerreader.downloaders.notifications.DownloadNotifier;
import com.dorvavo.magclonerreader.downloaders.print.CustomIssueDownload;
import com.dorvavo.magclonerreader.downloaders.print.PrintIssueDownloader;
import com.dorvavo.magclonerreader.util.Logger;

public class IssueDownloadService2 extends Service {
    public static final String LOG_TAG = "IssueDownloadService2";
    public final static String ACTION_CANCEL_ISSUE = "actioncancelissue";
    public final static String ACTION_CANCEL_CUSTOM_ISSUE = "actioncancelcustomissue";

    // Binder given to clients
    private final IBinder binder = new ServiceBinder();
    // Download classes
    private PrintIssueDownloader issueDownloader;
    private CustomIssueDownload customIssueDownloader;

    private DownloadNotifier downloadController;

    /**
     * Created lazily on first request from the application context; later calls return the same
     * instance, which bound clients and start commands share.
     */
    public CustomIssueDownload getCustomIssueDownloader() {
        if (customIssueDownloader == null)
            customIssueDownloader = new CustomIssueDownload(getApplicationContext());
        return customIssueDownloader;
    }

    public PrintIssueDownloader getIssueDownloader() {
        if (issueDownloader == null)
            issueDownloader = new PrintIssueDownloader(getApplicationContext());
        return issueDownloader;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, and plain starts carry no action, so
        // both skip cancellation. Any other action clears all notifications, even when it matches
        // neither cancel constant.
        if (intent != null && intent.getAction() != null) {
            Logger.verbose(LOG_TAG, "Stopping downloads!!!");
            if (intent.getAction().equals(IssueDownloadService2.ACTION_CANCEL_ISSUE)) {
                getIssueDownloader().cancelAll();
            } else if (intent.getAction().equals(IssueDownloadService2.ACTION_CANCEL_CUSTOM_ISSUE)) {
                getCustomIssueDownloader().cancelAll();
            }
            cancelNotifications();
        }
        return START_STICKY;
    }

    /**
     * Binder handed to local clients.
     */
    public class ServiceBinder extends Binder {
        /**
         * Get this service
         * @return the running service instance
         */
        public IssueDownloadService2 getService() {
            // Return this instance so clients can call public methods
            return IssueDownloadService2.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notifier is fetched here because onTaskRemoved and onDestroy rely on it being set.
        downloadController = DownloadNotifier.getInstance(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.verbose(LOG_TAG, "Task Removed");
        // Removing the app from recents drops foreground status, stops the downloads tracked by
        // the notifier and clears notifications before the default handling runs.
        stopForeground(true);
        downloadController.cancelAll(getApplicationContext());
        cancelNotifications();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        downloadController.cancelAll(getApplicationContext());
        cancelNotifications();
        stopForeground(true);
        Logger.verbose(LOG_TAG, "Service being destroyed");
        super.onDestroy();
    }

    /**
     * Cancel all notifications
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
