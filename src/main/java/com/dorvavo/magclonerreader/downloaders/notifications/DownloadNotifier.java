/*
 * Shows one status-bar notification per issue download, first with a progress bar and a cancel
 * button, then replaced by a "download complete" notice under the same id. The public update and
 * complete methods look up or create a ProgressNotification entry in a shared list, matched by
 * object identity of the Issue or of the CustomIssue's inner issue, so every call for one download
 * reuses one notification id. The first progress call builds the full notification, and later
 * calls only move the bar and rebuild. Posting waits on an image-loader callback for the cover, so
 * a notification appears some time after the call that asked for it. All state lives in one lazily
 * created singleton, and its public update and complete methods are synchronized on it.
 */
package com.dorvavo.magclonerreader.downloaders.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazineCustom;

import java.util.ArrayList;

public class DownloadNotifier {

    /**
     * The single shared notifier; it is created by the first getInstance call and keeps the
     * NotificationManager of that call's context.
     */
    private static DownloadNotifier instance;
    private NotificationManager notificationManager;
    /**
     * One entry per download seen since the notifier was created; entries are never removed, so an
     * id stays bound to its issue for the life of the process.
     */
    private ArrayList<ProgressNotification> notifications = new ArrayList<>();

    /**
     * Static counter behind nextNotificationId; the first id handed out is 1.
     */
    private static int notificationIdCounter = 0;
    /**
     * Intent extra name under which the Issue is passed to the reader activities.
     */
    private static final String ISSUE_KEY = "issue";

    private DownloadNotifier(Context context){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted; it works here because
        // notificationManager was assigned just above, and cancelAll does nothing while that field
        // is null.
        cancelAll(context);
    }

    /**
     * Not synchronized; the context is used only on the call that creates the instance.
     */
    public static DownloadNotifier getInstance(Context context) {
        if(instance == null) {
            instance = new DownloadNotifier(context);
        }
        return instance;
    }

    /**
     * Tapping the notification opens ReadMagazine with the issue as an extra, and the cancel
     * button sends the "actioncancelissue" action to IssueDownloadService2.
     */
    private void showIssueProgress(ProgressNotification notification, Context context, Issue issue, int progress) {
        Intent resultIntent = new Intent(context, ReadMagazine.class);
        resultIntent.putExtra(ISSUE_KEY, issue);
        Intent cancelDownload = new Intent(context, IssueDownloadService2.class);
        cancelDownload.setAction("actioncancelissue");
        buildProgressNotification(notification, context,issue,resultIntent, progress,cancelDownload);
    }

    /**
     * Unlike a plain issue, tapping a custom-issue download opens the app's launcher activity, and
     * cancel sends "actioncancelcustomissue" instead.
     */
    private void showCustomIssueProgress(ProgressNotification notification, Context context, CustomIssue customIssue, int progress) {
        PackageManager pm = context.getPackageManager();
        Intent resultIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent cancelDownload = new Intent(context, IssueDownloadService2.class);
        cancelDownload.setAction("actioncancelcustomissue");
        buildProgressNotification(notification, context,customIssue.getIssue(),resultIntent,progress,cancelDownload);
    }

    /**
     * Rebuilds the whole notification from a fresh builder, and posts it only once the cover
     * callback runs. Until then the entry's notification field stays null, so further progress
     * calls come back here instead of taking the cheaper update path.
     */
    @SuppressWarnings("deprecation")
    private void buildProgressNotification(final ProgressNotification notification, final Context context, Issue issue, Intent resultIntent, final int progress, Intent stopDownloadIntent){
        try {
            notificationManager.cancel(notification.id);
        } catch (Exception e) {
            // Ignored: there may be no notification to cancel.
        }

        try {
            // Push the latest progress to an existing notification before it is rebuilt
            if(notification.notification != null) {
                // updateProgressNotification posts only when both notification and builder are
                // set, so this flushes the previous bar value under the old builder.
                updateProgressNotification(notification, progress, context);
            }
            notification.notification = null;
            notification.builder = null;

            // Create/Build New Notification
            String title = issue.getTitleAndName();

            // The bar's maximum is 100, so progress is expected as a percentage; for example, 45
            // fills 45 of 100. setOnlyAlertOnce keeps repeated notify calls for the same id from
            // alerting again, and setOngoing keeps the progress notice from being swiped away.
            notification.builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(AppResources.DrawableIds.notificationSmallIcon)
                    .setContentTitle(title)
                    .setContentText(context.getString(AppResources.StringRes.downloadingText))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setProgress(100, progress, false)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLocalOnly(true)
                    .setColor(context.getResources().getColor(AppResources.ColorRes.notificationColor))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS);

            // The request code is the notification id and FLAG_CANCEL_CURRENT replaces any earlier
            // one, so each download's tap intent carries its own, current issue extra.
            final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notification.id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Request code 0 with no flags: every plain-issue download shares one cancel
            // PendingIntent, because the intents are equal, and the cancel request names no issue.
            final PendingIntent stopDownloadPendingIntent = PendingIntent.getService(context,0,stopDownloadIntent,0);

            notification.builder.addAction(AppResources.DrawableIds.cancelActionIcon, context.getString(AppResources.StringRes.cancelText), stopDownloadPendingIntent);
            notification.builder.setContentIntent(resultPendingIntent);

            // The notification is posted from this callback; if onEmpty fires instead, it is
            // posted without a large icon.
            ImageLoader.getInstance(context).loadImageWithCallback(issue.getLowCoverUrl(), new ImageLoader.ImageDownloadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    try {
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.largeIcon = bitmap;
                        if(notification.largeIcon != null) {
                            notification.builder.setLargeIcon(notification.largeIcon);
                        }
                        // Storing the built notification marks this entry as posted, so
                        // updateIssueProgress and updateCustomIssueProgress send later percentages
                        // to updateProgressNotification.
                        notification.notification = notification.builder.build();
                        mNotificationManager.notify(notification.id, notification.notification);
                    } catch (OutOfMemoryError err) {
                        // Ignored: the notification is skipped if the cover cannot be held in memory.
                    }
                }

                @Override
                public void onEmpty() {
                    notification.notification = notification.builder.build();
                    notificationManager.notify(notification.id, notification.notification);
                }
            });

        } catch (Exception e) {
            // Any failure while building is only logged, and the entry keeps no posted
            // notification.
            e.printStackTrace();
        }
    }

    /**
     * Fast path for a notification already shown: it keeps the builder with its title, actions and
     * intents, changes the bar, and re-posts under the same id, which replaces the notice in
     * place. If no large icon is set yet, it tries the cached low-resolution page at index 0.
     */
    private void updateProgressNotification(ProgressNotification notification, int progress, Context context) {
        try {
            if(notification.notification != null && notification.builder != null) {
                notification.builder.setProgress(100, progress, false);
                if(notification.largeIcon == null) {
                    notification.largeIcon = loadLowCover(context, notification);
                    if(notification.largeIcon != null)
                        notification.builder.setLargeIcon(notification.largeIcon);
                }
                notification.notification = notification.builder.build();
                notificationManager.notify(notification.id, notification.notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the low-resolution URL of page index 0 from the plain issue, or else from the custom
     * issue's inner issue, and asks the image loader for the cached bitmap under the "low" key.
     */
    private Bitmap loadLowCover(Context context, ProgressNotification notification) {
        ImageLoader loader = ImageLoader.getInstance(context);
        String url = "";
        if(notification.issue != null) {
            url = notification.issue.getLowPageUrl(0);
        } else if(notification.customIssue != null) {
            url = notification.customIssue.getIssue().getLowPageUrl(0);
        }
        return loader.getCachedBitmap(url, "low");
    }

    /**
     * Reuses the download's entry so the complete notice takes over the progress notice's id;
     * tapping it opens ReadMagazineCustom with the inner issue.
     */
    public synchronized void showCustomIssueComplete(Context context, CustomIssue customIssue) {
        if(customIssue != null) {
            ProgressNotification notification = findOrCreateCustomNotification(customIssue);
            Intent resultIntent = new Intent(context, ReadMagazineCustom.class);
            resultIntent.putExtra(ISSUE_KEY, customIssue.getIssue());
            buildCompleteNotification(notification, context, customIssue.getIssue().getName(), customIssue.getIssue().getTitleName(), resultIntent);
        }
    }

    /**
     * Same as the custom case, but tapping opens ReadMagazine with the issue itself.
     */
    public synchronized void showIssueComplete(Context context, Issue issue) {
        if(issue != null) {
            ProgressNotification notification = findOrCreateIssueNotification(issue);
            Intent resultIntent = new Intent(context, ReadMagazine.class);
            resultIntent.putExtra(ISSUE_KEY, issue);
            buildCompleteNotification(notification, context, issue.getName(), issue.getTitleName(), resultIntent);
        }
    }

    /**
     * The complete notice is not ongoing and auto-cancels, so a tap or a swipe dismisses it.
     * Unlike the progress notice, it has no cancel action.
     */
    private void buildCompleteNotification(final ProgressNotification notification, Context context, String issueName, String magazineName, Intent resultIntent) {

        try {
            notificationManager.cancel(notification.id);
        } catch (Exception ex) {
            // Ignored: there may be no notification to cancel.
        }

        // As in the progress title, a null magazine name is left out.
        String title = ((magazineName != null) ? magazineName + " | " : "") + issueName;

        // The title puts the magazine name first: magazineName "Weekly" with issueName "No. 5"
        // gives "Weekly | No. 5".
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(AppResources.DrawableIds.notificationSmallIcon)
                .setContentTitle(title)
                .setContentText(context.getString(AppResources.StringRes.downloadCompleteText))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT);

        loadLowCover(context, notification);

        // As with the progress notice, the id is the request code, so the tap intent here replaces
        // the progress notice's one for this download.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notification.id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // The cover comes from the plain issue, or from the issue inside a custom issue.
        Issue coverIssue = (notification.issue != null) ? notification.issue
                : ((notification.customIssue != null) ? notification.customIssue.getIssue() : null);
        // When the entry has no issue to take a cover from, nothing is posted, and the progress
        // notice has already been cancelled above.
        if(coverIssue != null) {
            ImageLoader.getInstance(context).loadImageWithCallback(coverIssue.getLowCoverUrl(), new ImageLoader.ImageDownloadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if(bitmap != null)
                        builder.setLargeIcon(bitmap);

                    // The notice is posted from the image callback, with or without the bitmap.
                    notification.notification = builder.build();
                    notificationManager.notify(notification.id, notification.notification);
                }

                @Override
                public void onEmpty() {
                    notification.notification = builder.build();
                    notificationManager.notify(notification.id, notification.notification);
                }
            });
        }
    }


    /**
     * The manager is refreshed from the given context only when one is already set. The entry list
     * is kept, so entries that already hold a built notification post again under their old ids on
     * the next progress update.
     */
    public void cancelAll(Context context) {
        if(notificationManager != null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * The first call for an issue builds and posts the full notification. Once that has been
     * posted, a call with 50, for example, only moves the bar to 50.
     */
    public synchronized void updateIssueProgress(Context context, Issue issue, int percentComplete){
        if(issue != null) {
            ProgressNotification notification = findOrCreateIssueNotification(issue);
            if(notification.notification != null) {
                updateProgressNotification(notification,percentComplete, context);
            } else {
                showIssueProgress(notification,context, issue, percentComplete);
            }
        }
    }

    /**
     * Custom-issue counterpart of updateIssueProgress, matched through the inner issue.
     */
    public synchronized void updateCustomIssueProgress(Context context, CustomIssue customIssue, int percentComplete){
        if(customIssue != null) {
            ProgressNotification notification = findOrCreateCustomNotification(customIssue);
            if(notification.notification != null) {
                updateProgressNotification(notification,percentComplete, context);
            } else {
                showCustomIssueProgress(notification,context, customIssue, percentComplete);
            }
        }
    }

    /**
     * Matching uses reference equality, so a different Issue object for the same issue gets a new
     * entry and a new notification id.
     */
    private ProgressNotification findOrCreateIssueNotification(Issue issue) {
        for(ProgressNotification notification : notifications) {
            if(notification.issue == issue) {
                return notification;
            }
        }
        ProgressNotification notification = new ProgressNotification(nextNotificationId(), issue);
        notifications.add(notification);
        return notification;
    }

    /**
     * Entries made for plain issues have a null customIssue, so the lookup throws
     * NullPointerException; the catch skips those entries.
     */
    private ProgressNotification findOrCreateCustomNotification(CustomIssue customIssue) {
        for(ProgressNotification notification : notifications) {
            try {
                if(notification.customIssue.getIssue() == customIssue.getIssue()) {
                    return notification;
                }
            } catch (NullPointerException ex) {
                // Entries without a custom issue are skipped.
            }
        }
        ProgressNotification notification = new ProgressNotification(nextNotificationId(), customIssue);
        notifications.add(notification);
        return notification;
    }

    /**
     * Exactly one of issue and customIssue is set, depending on the constructor. builder and
     * notification stay null until the first build, and a non-null notification means the notice
     * has been posted.
     */
    private class ProgressNotification {

        public int id;
        public Issue issue;
        public CustomIssue customIssue;
        public Bitmap largeIcon;
        public NotificationCompat.Builder builder;
        public Notification notification;

        public ProgressNotification(int notificationId, Issue issue) {
            this.id = notificationId;
            this.issue = issue;
        }

        public ProgressNotification(int notificationId, CustomIssue issue) {
            this.id = notificationId;
            this.customIssue = issue;
        }
    }

    /**
     * Synchronized on the instance while the counter is static; ids rise from 1 and are never
     * reused.
     */
    private synchronized int nextNotificationId() {
        notificationIdCounter++;
        return notificationIdCounter;
    }
}
