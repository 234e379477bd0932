/*
 * Builds the popup menu for a library issue and carries out its actions: archiving (cancel
 * downloads, then delete files on a background task), hiding or unhiding through ArchiveManager,
 * and starting a page, custom or EPUB download from the options dialog. Results go back through
 * PurchaseFlowListener, which must be non-null for hide, unhide and a successful archive. The
 * class also stores the show-hidden-items flag in AppPreferences and filters a list down to issues
 * that count as downloaded in any of three forms.
 */
package com.dorvavo.magclonerbase.ui.issuemenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.print.EpubDownloadTask;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.issue.options.IssueOptionsDialog;

import java.util.ArrayList;

/**
 * Popup menu actions and filters for issues in the library.
 */
public class IssueFilter {

    /**
     * Preference key shared by isArchiveVisible and setShowArchived; reads default to false
     * when the key was never written.
     */
    private static final String PREF_SHOW_HIDDEN_ITEMS = "prefsshowhiddenitems";

    public static void handleIssue(final Context context, final Issue issue, View view,
                                @NonNull IssueDownloadService2 service, final PurchaseFlowListener callback) {

        CustomIssueBuilder data = new CustomIssueBuilder(context);
        // A custom issue is loaded only for custom issues; otherwise customIssue stays null and is
        // passed as null to the IssueFiles visibility checks and to downloadCustomIssue.
        final CustomIssue customIssue = issue.isCustom() ? data.build(issue, false) : null;

        PopupMenu popup = new PopupMenu(context, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Archiving deletes files, so it first asks for confirmation; only the positive
                // button archives, and any other button just dismisses the dialog.
                if (menuItem.getItemId() == R.id.menu_archive) {
                    DialogHelper.showCancelDialog(context, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                archiveIssue(context, issue, service, callback);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (menuItem.getItemId() == R.id.menu_hide) {
                    // Hiding only records the issue in ArchiveManager's archived set and leaves
                    // its files alone; the callback is then told so the caller can react.
                    ArchiveManager.addArchivedIssue(context, issue);
                    callback.onIssuesChanged();
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_unhide) {
                    ArchiveManager.removeArchivedIssue(context, issue);
                    callback.onIssuesChanged();
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_download) {
                    IssueOptionsDialog.showOptions(context, issue, 0, new IssueOptionsDialog.OptionsListener() {

                        @Override
                        public void onOpenEpub() {

                            // The EPUB task runs on the thread pool executor so it is not queued
                            // behind other AsyncTasks on the default serial executor; its progress
                            // and result callbacks do nothing.
                            new EpubDownloadTask(context, issue, new EpubDownloadTask.EpubDownloadListener() {

                                public void onProgress(double percent) {

                                }

                                public void onSuccess() {

                                }

                                public void onFailure() {

                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }

                        @Override
                        public void onDownloadIssue() {
                            downloadIssue(issue, service);
                        }

                        @Override
                        public void onOpenCustom() {
                            downloadCustomIssue(customIssue, service);
                        }

                        @Override
                        public void onCustomUnavailable() {

                        }
                    });
                }

                // Archive and download reach this line and report the click as unhandled; only
                // hide and unhide return true above.
                return false;
            }
        });

        // Items must exist before their visibility can be set, so the menu is inflated before any
        // findItem call.
        popup.inflate(R.menu.popup_library_issues);

        // Hide and unhide are mutually exclusive: exactly one shows, chosen by whether
        // ArchiveManager already holds the issue, so an already hidden issue shows only Unhide.
        if (AppHelper.isPocketmagsApp(context)) {

            boolean isHidden = ArchiveManager.isIssueArchived(context, issue);

            popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
        } else {

            // In this case we don't want to show the hide option at all
            popup.getMenu().findItem(R.id.menu_hide).setVisible(false);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(false);
        }

        // Archive and download visibility depend on the issue's stored files; customIssue may be
        // null for non-custom issues.
        popup.getMenu().findItem(R.id.menu_archive).setVisible(IssueFiles.canDeleteIssue(context, issue, customIssue));
        popup.getMenu().findItem(R.id.menu_download).setVisible(IssueFiles.canDownloadIssue(context, issue, customIssue));

        // Download is hidden while this issue is already downloading: the page downloader is
        // checked unless the issue is custom-only, and the custom downloader is checked by id for
        // custom issues.
        if (service != null &&
                ((!issue.isCustomOnly() && service.getIssueDownloader().isDownloading(issue)) ||
                        (issue.isCustom() && service.getCustomIssueDownloader().isDownloadingIssue(issue.getId())))) {
            popup.getMenu().findItem(R.id.menu_download).setVisible(false);
        }

        // With no service nothing could start a download, so the item is hidden outright.
        if (service == null) {
            popup.getMenu().findItem(R.id.menu_download).setVisible(false);
        }

        popup.show();
    }

    /**
     * Cancel any running downloads and delete the issue's files in the background
     */
    public static void archiveIssue(final Context context, final Issue issue, IssueDownloadService2 service,
                                    PurchaseFlowListener callback) {

        // Cancel any download tasks - pages and custom
        if (service != null && issue != null) {
            // cancelAll is called on both downloaders, so every download they hold is cancelled,
            // not only those for this issue.
            service.getIssueDownloader().cancelAll();
            service.getCustomIssueDownloader().cancelAll();
        }

        // Archive the files
        ArchiveTask task = new ArchiveTask(context, issue, callback);
        // File deletion runs off the main thread; onPostExecute then reports back on the main
        // thread.
        task.execute();
    }

    /**
     * Deletes the issue's files in the background
     */
    private static class ArchiveTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final PurchaseFlowListener callback;
        private Issue issue;

        public ArchiveTask(Context context, Issue issue, PurchaseFlowListener callback) {
            this.issue = issue;
            this.context = context;
            this.callback = callback;
        }

        /**
         * A null context or issue yields false without touching any files, which leads to the
         * error toast rather than the archived callback.
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Do files work
            return (context != null && issue != null) ?
                    IssueFiles.clearIssueCache(context, issue) : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Notify the callback on success, or show an error toast
         */
        protected void showResult(Boolean result) {
            // On success the callback receives the same issue that was archived; on failure the
            // user sees a long toast and the callback is not called.
            if (result) {
                callback.onIssueUpdated(issue);
            } else {
                Toast.makeText(context, R.string.library_archive_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the download of the issue, custom-only issues through the custom downloader
     */
    public static void handleIssue(Context context, Issue issue, IssueDownloadService2 service, PurchaseFlowListener callback) {
        if (issue.isCustomOnly()) {
            downloadCustomIssue(new CustomIssueBuilder(context).build(issue, false), service);
        } else {
            downloadIssue(issue, service);
        }
        callback.onIssueUpdated(issue);
    }

    /**
     * Start downloading the issue unless it is already downloading
     */
    private static void downloadIssue(Issue issue, IssueDownloadService2 service) {
        // Don't retrigger if downloading the same content
        if (service != null && !service.getIssueDownloader().isDownloading(issue)) {

            // Let the downloader know which issue to download
            service.getIssueDownloader().startDownload(issue, false, 0);
        }
    }

    /**
     * Starts a custom download only when the service and its custom downloader exist and this
     * custom issue is not already downloading, so repeated taps do not restart it.
     */
    private static void downloadCustomIssue(CustomIssue customIssue, IssueDownloadService2 service) {
        if (service != null && service.getCustomIssueDownloader() != null) {

            if (!service.getCustomIssueDownloader().isDownloading(customIssue)) {
                service.getCustomIssueDownloader().startDownload(customIssue, false);
            }
        }
    }

    /**
     * Whether hidden items should be shown
     */
    public static boolean isArchiveVisible(Context context) {
        // A null context gives false, the same answer as an unset preference.
        return context != null ? AppPreferences.getPrefs(context).getBoolean(PREF_SHOW_HIDDEN_ITEMS, false) : false;
    }

    /**
     * Toggle showing hidden items
     */
    public static void setShowArchived(Context context, boolean isChecked) {

        if (context != null) {
            SharedPreferences.Editor edit = AppPreferences.getEditor(context);
            edit.putBoolean(PREF_SHOW_HIDDEN_ITEMS, isChecked);
            // commit writes to storage synchronously on the calling thread, unlike apply, and a
            // null context skips the write entirely.
            edit.commit();
        }
    }

    /**
     * Only return Issues that have been downloaded
     */
    public static ArrayList<Issue> filterOnDevice(Context context, ArrayList<Issue> downloadedIssues) {

        // Builds a new list and leaves the input unchanged; each issue is tested against three
        // checks in order, and continue stops an issue being added twice.
        ArrayList<Issue> filteredIssues = new ArrayList<Issue>();
        CustomIssueBuilder data = new CustomIssueBuilder(context);

        for (Issue i : downloadedIssues) {

            // The cut-off is 99 rather than 100, so an issue reporting 99 percent already counts
            // as downloaded while one at 98 goes on to the next checks.
            if (IssueFiles.getDownloadPercent(context, i) >= 99) {
                filteredIssues.add(i);
                continue;
            }

            // Custom download progress is checked only for owned custom issues; if the load
            // returns null, the issue falls through to the EPUB check.
            if (i.isCustom() && i.isOwned()) {

                // Check the custom issue
                CustomIssue customIssue = data.build(i, false);
                if (customIssue != null && IssueFiles.getCustomDownloadPercent(context, customIssue) >= 99) {
                    filteredIssues.add(i);
                    continue;
                }
            }

            // Last fallback: an issue whose EPUB has been unpacked locally counts as downloaded
            // even when its page download is incomplete.
            if (i.getHasEPub() && IssueFiles.hasUnpackedEpub(context, i)) {
                filteredIssues.add(i);
            }
        }

        return filteredIssues;
    }


    /**
     * Receives onIssueUpdated after the issue's files were cleared or its download started, and
     * onIssuesChanged after a hide or unhide.
     */
    public interface PurchaseFlowListener {

        void onIssueUpdated(Issue issue);

        void onIssuesChanged();
    }
}
