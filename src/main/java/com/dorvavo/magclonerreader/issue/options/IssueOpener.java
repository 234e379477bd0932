/*
 * Routes a request to open a magazine issue. openIssue sends a background details request, then
 * passes a listener to IssueOptionsDialog.showOptions, which calls back with the chosen action.
 * Opening the EPUB starts its activity directly. Download and custom choices run IssueLoadTask on
 * the thread pool, which may build a CustomIssue off the UI thread and then, in onPostExecute,
 * hands over to handleCustomIssue or handleIssueAction. Those two methods weigh the downloaded
 * percentage against the network state, start downloads through the service, and then either open
 * a reader or show a dialog whose buttons finish the flow.
 */
package com.dorvavo.magclonerreader.issue.options;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.epubreader.ui.activities.EpubActivityMain;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.print.CustomIssueDownload;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazineCustom;
import com.dorvavo.magclonerreader.reader.custombuild.PopupCustomDownloading;

public class IssueOpener {

    /**
     * Bit flag for the options argument of openIssue; when it is set, chooseMode returns
     * MODE_NONE, so no choice dialog appears and the download flow runs at once.
     */
    public static final int FLAG_SKIP_OPTIONS = 1 << 0; //0x1

    public static void openIssue(final Context context, final Issue issue,
                                 final IssueDownloadService2 service, final Bundle bundle,
                                 String referredFrom) {
        // Defaults page to -1 and options to 0, so the options dialog may still be shown.
        openIssue(context, issue, service, bundle, -1, referredFrom, 0);
    }

    public static void openIssue(final Context context, final Issue issue,
                                 final IssueDownloadService2 service, final Bundle bundle,
                                 final int page, String referredFrom) {
        // Same as above with an explicit page; options stay 0.
        openIssue(context, issue, service, bundle, page, referredFrom, 0);
    }

    public static void openIssue(final Context context, final Issue issue, final IssueDownloadService2 service,
                                 final Bundle bundle, final int page, String referredFrom, int options) {
        // A null context or issue ends the call silently, before any request is sent or any dialog
        // is shown.
        if (context == null || issue == null) {
            return;
        }

        // Sent before the dialog and whatever option is later picked; its results are ignored.
        requestIssueDetails(context, issue);

        IssueOptionsDialog.OptionsListener listener = new IssueOptionsDialog.OptionsListener() {
            @Override
            public void onOpenEpub() {
                // Opening the EPUB needs either an unpacked copy on the device or a network
                // connection; with neither, a server error alert is shown and the issue is not
                // marked as read.
                if (!IssueFiles.hasUnpackedEpub(context, issue) && !DeviceUtils.isNetworkAvailable(context)) {
                    DialogHelper.showServerErrorAlert(context);
                    return;
                }

                EpubActivityMain.start(context, issue);
                ReaderPreferences.addReadIssue(context, issue.getId());
            }

            @Override
            public void onDownloadIssue() {
                // gotoCustom false sends the task straight to handleIssueAction;
                // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing
                // on the serial default executor.
                new IssueLoadTask(context, issue, service, bundle, page, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ReaderPreferences.addReadIssue(context, issue.getId());
            }

            @Override
            public void onOpenCustom() {
                // gotoCustom true asks the task to build a CustomIssue; if the build is skipped
                // because of a NONE screen size or a non-custom issue, the task falls back to
                // handleIssueAction.
                new IssueLoadTask(context, issue, service, bundle, page, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ReaderPreferences.addReadIssue(context, issue.getId());
            }

            @Override
            public void onCustomUnavailable() {
                DialogHelper.showUnavailableAlert(context);
            }
        };

        // showOptions may call one listener method at once, or only after the user taps a row in
        // its dialog.
        IssueOptionsDialog.showOptions(context, issue, options, listener);
    }

    /**
     * Fire-and-forget request through ContentRequests; both callbacks discard their result, so
     * neither success nor failure affects opening the issue.
     */
    private static void requestIssueDetails(Context context, Issue issue) {
        ContentRequests.getInstance(context)
                .fetchIssueFirstRead(context, issue, new Response.Listener<BaseJsonResponse>() {
                            @Override
                            public void onResponse(BaseJsonResponse response) {
                                //success, do nothing
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                //Do nothing
                            }
                        });
    }

    /**
     * Opens an already built CustomIssue; with a null tracker no read event is recorded. The last
     * tracking argument is true here, where openReader passes false.
     */
    public static void openCustomIssue(Context context, CustomIssue customIssue, Bundle bundle, AnalyticsTracker2 tracker) {
        if (tracker != null) {
            tracker.trackReadPressed(customIssue.getIssue().getTitleId(),
                    context.getResources().getConfiguration(),
                    customIssue.getIssue().getId(), true);
        }

        ReadMagazineCustom.start(context, customIssue, bundle);
    }

    /**
     * Records a read event when a tracker is given, then launches ReadMagazine at the requested
     * page (-1 from the short overload).
     */
    private static void openReader(Context context, Issue issue, Bundle bundle, AnalyticsTracker2 tracker, int page) {
        if (tracker != null) {
            tracker.trackReadPressed(issue.getTitleId(), context.getResources().getConfiguration(), issue.getId(), false);
        }
        ReadMagazine.launch(context, issue, page, bundle);
    }

    /**
     * Decides, from the downloaded percentage and the connection, whether to start a download and
     * whether to open the reader now. Example: at 100 percent the whole check is skipped and the
     * reader opens; at 40 percent offline a load toast shows and the reader still opens; at 0
     * percent offline only an alert appears.
     */
    private static void handleIssueAction(final Context context, final Issue issue, final IssueDownloadService2 service,
                                          final Bundle bundle, final AnalyticsTracker2 tracker, final int page) {
        //3: check how much of this issue we have downloaded.
        final int amountDownloaded = IssueFiles.getDownloadPercent(context, issue);

        //4: issue is not on phone or partially downloaded
        DialogInterface.OnClickListener dialogCheckWifiListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive button: start a download with true as the second argument if none is
                // running for this issue. Negative button: dismiss, and show the load toast when
                // more than 1 percent is already on the device.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //5A: dial pos, wants to download over 3g. have they downloaded enough to read over 3g?
                    if (service != null && !service.getIssueDownloader().isDownloading(issue)) {
                        //download over 3g
                        service.getIssueDownloader().startDownload(issue, true, page);
                    }
                } else {
                    dialog.dismiss();
                    /*5B: dial neg, wants to wait till wifi, have they downloaded enough to read over 3g?*/
                    if (amountDownloaded > 1) {
                        DialogHelper.showLoadToast(context);
                    }
                }

                // Opens the reader after either button unless the negative button was pressed with
                // 1 percent or less. Example: 0 percent plus negative opens nothing; 0 percent
                // plus positive opens while the new download runs.
                if (amountDownloaded > 1 || which == DialogInterface.BUTTON_POSITIVE) {
                    //And we have enough preload to view it
                    openReader(context, issue, bundle, tracker, page);
                }
            }
        };

        // 99 percent or more counts as fully downloaded and skips straight to openReader with no
        // network checks.
        if (amountDownloaded < 99) {
            //3: issue is not downloaded enough to read
            if (!DeviceUtils.isNetworkAvailable(context)) {
                // With no network only a partial copy can be read: 0 percent stops here with an
                // alert, while anything above shows a toast and falls through to the reader.
                if (amountDownloaded == 0) {
                    //4A&B: issue is not on phone and no network
                    DialogHelper.showServerErrorAlert(context);
                    return;
                }
                else {
                    //Partially downloaded
                    DialogHelper.showLoadToast(context);
                }
            } else if (!DeviceUtils.isWifiConnected(context)) {
                //4A&C: issue is not on phone and no wifi
                //5A: wants to download on 3g. Have at least 1 page been downloaded?
                //5B: wants to wait for wifi to download. Have at least 1 page been downloaded?
                DialogHelper.showDeleteDialog(context, dialogCheckWifiListener);
                // Returns so that the reader opens only from the dialog listener, after the user
                // has chosen.
                return;
            } else {
                //have wifi connection
                if (service != null && !service.getIssueDownloader().isDownloading(issue)) {
                    //No existing download, start one
                    service.getIssueDownloader().startDownload(issue, false, page);
                    // On Wi-Fi the download starts with false as the second argument, then the
                    // event is tracked and flushed and a toast confirms it; if a download is
                    // already running, all of these steps are skipped.
                    tracker.trackIssueDownload(issue.getTitleId(),
                            context.getResources().getConfiguration(),
                            issue.getId(), false);
                    tracker.flush();
                    Toast.makeText(context, AppResources.StringRes.downloadStartedMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Reached for the fully downloaded, offline-partial and Wi-Fi cases; the reader opens
        // while any new download continues.
        openReader(context, issue, bundle, tracker, page);
    }

    /**
     * Custom counterpart of handleIssueAction, with a 10 percent threshold instead of 99. Below
     * the threshold this method never opens the issue; it only starts a download, showing a
     * downloading popup on Wi-Fi.
     */
    private static void handleCustomIssue(final Context context, final CustomIssue customIssue, final IssueDownloadService2 service,
                                          final Bundle bundle, final AnalyticsTracker2 tracker) {
        if (IssueFiles.getCustomDownloadPercent(context, customIssue) >= 10) {
            //Enough of the issue is downloaded. Open it.
            openCustomIssue(context, customIssue, bundle, tracker);
        } else {
            //Not enough of the issue is downloaded yet

            DialogInterface.OnClickListener dialogCheckWifiListenerCustom = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positive starts a download with true as the second argument and tracks it;
                    // negative dismisses and shows the load toast whatever the progress. Neither
                    // button opens the custom reader.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (service == null) {
                            DialogHelper.showInfoToast(context);
                            return;
                        }

                        CustomIssueDownload downloader = service.getCustomIssueDownloader();
                        if (!downloader.isDownloading(customIssue)) {
                            downloader.startDownload(customIssue, true);
                            tracker.trackIssueDownload(customIssue.getIssue().getTitleId(),
                                    context.getResources().getConfiguration(),
                                    customIssue.getIssue().getId(), true);
                            tracker.flush();
                            Toast.makeText(context, AppResources.StringRes.downloadStartedMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        dialog.dismiss();
                        DialogHelper.showLoadToast(context);
                    }
                }
            };

            // Without a service nothing can be downloaded, so only an info toast appears.
            if (service == null) {
                DialogHelper.showInfoToast(context);
            } else if (DeviceUtils.isNetworkAvailable(context)) {
                //4A: network available
                if (DeviceUtils.isWifiConnected(context)) {
                    //5A: on wifi
                    CustomIssueDownload downloader = service.getCustomIssueDownloader();
                    // A download already running is not restarted, but the downloading popup below
                    // is still shown.
                    if (!downloader.isDownloading(customIssue)) {
                        // false here on Wi-Fi, whereas the mobile-data dialog passes true.
                        downloader.startDownload(customIssue, false);
                        tracker.trackIssueDownload(customIssue.getIssue().getTitleId(),
                                context.getResources().getConfiguration(),
                                customIssue.getIssue().getId(), true);
                        tracker.flush();
                    }

                    //6: show overlay
                    PopupCustomDownloading.start(context, customIssue.getIssue());
                } else {
                    //Can't download over 3g, warn user
                    DialogHelper.showDeleteDialog(context, dialogCheckWifiListenerCustom);
                    return;
                }
            } else {
                // No network and under 10 percent downloaded: only the alert is shown.
                DialogHelper.showServerErrorAlert(context);
            }
        }
    }

    /**
     * Carries openIssue's arguments to a background step that may build a CustomIssue, then
     * resumes on the UI thread to choose the handler. It keeps the given Context for its whole
     * run.
     */
    private static class IssueLoadTask extends AsyncTask<Void, Void, Void> {
        private Context appContext;
        private Issue issue;
        private IssueDownloadService2 service;
        private Bundle bundle;
        private int page;
        private boolean gotoCustom;
        private AnalyticsTracker2 tracker;
        /**
         * Written in doInBackground and read in onPostExecute; stays null unless a build ran and
         * returned an issue.
         */
        private CustomIssue customIssue;
        private Magazine magazine;

        public IssueLoadTask(final Context context, final Issue issue,
                             final IssueDownloadService2 service, final Bundle bundle, final int page,
                             final boolean gotoCustom) {
            super();
            this.appContext = context;
            this.issue = issue;
            this.service = service;
            this.bundle = bundle;
            this.page = page;
            this.gotoCustom = gotoCustom;
            // A tracker is created for each task and passed to whichever handler runs.
            this.tracker = DeviceUtils.createTracker(context);
            customIssue = null;

            magazine = new Magazine(context.getString(AppResources.StringRes.magazineName),
                    context.getString(AppResources.StringRes.magazineDetail),
                    "",
                    "",
                    0, "", "", "", "", "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds only when all three conditions hold: a screen size other than NONE, a custom
            // issue, and a custom request. CustomIssueBuilder then runs on the background thread.
            if (DeviceUtils.getScreenSize(appContext) != DeviceUtils.ScreenSize.NONE
                    && issue.isCustom() && gotoCustom) {
                CustomIssueBuilder data = new CustomIssueBuilder(appContext);
                customIssue = data.build(issue, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (appContext != null) {
                // Needs both a built issue and a custom request; otherwise the normal issue flow
                // runs, which is also what happens when onOpenCustom was chosen on a NONE-size
                // screen.
                if (customIssue != null && gotoCustom) {
                    handleCustomIssue(appContext, customIssue, service, bundle, tracker);
                } else { //normal issue, show download dialogs for loading
                    handleIssueAction(appContext, issue, service, bundle, tracker, page);
                }
            }
        }
    }
}
