/*
 * Print-issue variant of BaseIssueDownload. startDownload saves the issue and starts a separate
 * epub task when needed, then hands off to the base class. The overrides order the pages starting
 * from the reader's page and attach each page's pickers from the hyperlink response. They also
 * report progress and completion through downloadManager and map a reader page to a page index by
 * reading direction.
 */
package com.dorvavo.magclonerreader.downloaders.print;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

public class PrintIssueDownloader extends BaseIssueDownload<Issue> {
    private static final String PRINT_TAG = "PrintIssueDownload";

    public PrintIssueDownloader(Context context) {
        super(context);
    }

    public void startDownload(Issue issue, boolean allowMobileData, int startPage) {
        if (issue == null) {
            // With a null issue neither the epub nor any page download starts.
            Log.wtf("Downloader", "Issue is null!");
            return;
        }
        Logger.verbose(PRINT_TAG, "Starting Print Download "+issue.getId());
        IssueStore.saveIssue(context, issue);
        // Start the epub download if the issue has one that isn't unpacked yet
        startEpubDownload(issue);

        //start the rest
        super.startDownload(issue, allowMobileData, startPage);
    }

    private void startEpubDownload(Issue issue) {
        // The epub runs only when the issue has one and no unpacked copy exists, in parallel with
        // the page downloads and without being waited on.
        if (issue.getHasEPub() && !IssueFiles.hasUnpackedEpub(context, issue)) {
            // The listener only logs, so the epub outcome never affects the page download.
            EpubDownloadTask task = new EpubDownloadTask(context, issue,
                    new EpubDownloadTask.EpubDownloadListener() {
                        @Override
                        public void onSuccess() {
                            Logger.verbose(PRINT_TAG, "Downloading epub success");
                        }

                        @Override
                        public void onProgress(double percentCompleted) {
                            Logger.verbose(PRINT_TAG, "Downloading epub: "+(percentCompleted));
                        }

                        @Override
                        public void onFailure() {
                            Logger.verbose(PRINT_TAG, "Downloading epub failed");
                        }
                    });
            // Uses the thread pool so this task can run alongside other AsyncTasks instead of
            // queuing behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected boolean usesPickers() {
        return false;
    }

    @Override
    protected ArrayList<PageDownload> buildPages(int startPage, Issue issue, GetIssueHyperlinks response) {
        // Pages from startPage to the end first, then the ones before it
        ArrayList<PageDownload> data = new ArrayList<PageDownload>();
        if (issue != null) {
            // For 10 pages and startPage 4 the order is indexes 4..9 then 0..3, so the pages near
            // the reader come first.
            // IssueOpener passes -1 for "no start page".
            for( int i=Math.max(startPage, 0); i < issue.getNumberOfPages(); i++) {
                ArrayList<Picker> pickers = new ArrayList<>();
                // Pickers are attached only for a successful response, matched by page number
                // rather than index. A picker whose page number matches no page is dropped.
                if (response != null && response.success) {
                    for (Picker picker : response.value) {
                        if (picker.PageNumber == issue.getPageNumber(i)) {
                            pickers.add(picker);
                        }
                    }
                }
                data.add(new PageDownload(issue.getPageNumber(i), issue, pickers));
            }
            // For startPage -1 or 0 this second pass adds nothing.
            for( int i=0; i < startPage; i++) {
                ArrayList<Picker> pickers = new ArrayList<>();
                if (response != null && response.success) {
                    for (Picker picker : response.value) {
                        if (picker.PageNumber == issue.getPageNumber(i)) {
                            pickers.add(picker);
                        }
                    }
                }
                data.add(new PageDownload(issue.getPageNumber(i), issue, pickers));
            }
        }
        return data;
    }

    @Override
    protected Issue getIssue() {
        return currentIssue;
    }

    @Override
    protected boolean isPageForIssue(PageDownload data, Issue issue) {
        return data.issue.equals(issue);
    }

    @Override
    protected void onIssueStarted(Issue issue) {
        // The starting percent comes from files already on disk, so a resumed download shows its
        // existing progress.
        int percentDownloaded = IssueFiles.getDownloadPercent(context, issue);
        downloadManager.updateIssueProgress(context, issue, percentDownloaded);
    }

    @Override
    protected void onIssueCompleted(Issue issue) {
        downloadManager.showIssueComplete(context, issue);
    }

    @Override
    protected int toPageIndex(int currentReaderPage) {
        // Moves one page forward for right-to-left issues and one back otherwise, clamped at the
        // ends. For example, left-to-right 5 gives 4 and 0 stays 0; right-to-left with 10 pages, 3
        // gives 4 and 9 stays 9.
        if (getIssue().getIsRtl()) {
            if (currentReaderPage + 1 < getIssue().getNumberOfPages()) {
                currentReaderPage++;
            }
        } else {
            if (currentReaderPage - 1 > -1) {
                currentReaderPage--;
            }
        }
        return currentReaderPage;
    }


}
