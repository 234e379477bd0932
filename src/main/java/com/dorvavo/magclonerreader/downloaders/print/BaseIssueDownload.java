/*
 * Downloads the pages of one issue at a time; subclasses supply how pages are built and how
 * progress is shown. startDownload makes an issue current and requests its hyperlink pickers.
 * Either the reply or an error leads to buildPages filling the pending list, and
 * startDownloadThreads then starts IssuePageDownloader threads, one per numbered slot. Each
 * finished page returns through onPageFinished, which refills its slot and either reports progress
 * or, when nothing remains, finishes the issue and moves to the next queued one. The page lists
 * and currentIssue are shared across these steps; onPageFinished, startDownloadThreads and
 * prioritizePage hold this object's lock while they touch the lists.
 */
package com.dorvavo.magclonerreader.downloaders.print;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.listeners.PageFinishListener;
import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;
import com.dorvavo.magclonerreader.downloaders.notifications.DownloadNotifier;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

public abstract class BaseIssueDownload<T> implements PageFinishListener {
    private static final String LOG_TAG = "BaseIssueDownload";
    /**
     * Bundle keys of progress messages; IssueIdHandler reads ISSUE_ID_KEY back out.
     */
    public static final String ISSUE_ID_KEY = "issueid";
    public static final String PAGE_NUMBER_KEY = "pagenumber";
    protected Context context;
    protected DownloadNotifier downloadManager;

    protected T currentIssue;
    /**
     * Regular pages waiting for a slot; null until the first hyperlink reply or error builds them.
     */
    private ArrayList<PageDownload> pendingPages;
    /**
     * Second queue, drawn from only once pendingPages is empty; requestHyperlinks resets it to an
     * empty list.
     */
    private ArrayList<PageDownload> pendingCustomPages;
    /**
     * Pages whose threads are running, matched by identity when they finish; its size counts when
     * deciding whether the issue is done.
     */
    private ArrayList<PageDownload> activePages = new ArrayList<>();
    private Handler progressHandler;
    private Handler completionHandler;
    /**
     * Taken from the last startDownload call, rechecked before every page start and reused for the
     * next queued issue.
     */
    private boolean allowMobileData = false;
    private ArrayList<T> queuedIssues = new ArrayList<>();
    protected boolean highResolution;

    public BaseIssueDownload(Context context) {
        this.context = context;
        this.downloadManager = DownloadNotifier.getInstance(context);
        highResolution = DeviceUtils.getScreenSize(context) == DeviceUtils.ScreenSize.HIGHRES;
    }

    public void startDownload(T issue, boolean allowMobileData) {
        startDownload(issue, allowMobileData, 0);
    }

    /**
     * Passing the current issue again only updates allowMobileData. A different issue replaces the
     * current one at once and requests fresh pages; threads of the replaced issue keep running
     * but, failing isPageForIssue, no longer refill their slots. With no current issue, the issue
     * is added to the queue and removed again before it becomes current.
     */
    public void startDownload(T issue, boolean allowMobileData, int firstPageToDownload) {
        this.allowMobileData = allowMobileData;
        if (issue == null) {
            Logger.verbose(LOG_TAG, "Item to download is null");
        } else {
            if (currentIssue == null) {
                queuedIssues.add(0, issue);
            }
            if (currentIssue != null && currentIssue.equals(issue)) {
                Logger.verbose(LOG_TAG, "Issue is already downloading");
            } else {
                if (queuedIssues.size() > 0 && queuedIssues.contains(issue)) {
                    queuedIssues.remove(issue);
                }
                currentIssue = issue;
                requestHyperlinks(firstPageToDownload);
            }
        }
    }

    /**
     * Clears the current issue only when it matches, and clears notifications either way. The
     * pending lists are kept, but later finished pages start new downloads only if isPageForIssue
     * accepts them against the cleared issue.
     */
    public void removeIssue(T issue) {
        if (currentIssue.equals(issue)) {
            currentIssue = null;
        }
        downloadManager.cancelAll(context);
    }

    /**
     * Running threads are not stopped. They still report to onPageFinished, where activePages
     * shrinks, but no slot is refilled unless isPageForIssue accepts the page against a null
     * issue.
     */
    public void cancelAll() {
        currentIssue = null;
        if (pendingPages != null) {
            pendingPages.clear();
        }
        if (pendingCustomPages != null) {
            pendingCustomPages.clear();
        }
        downloadManager.cancelAll(context);
    }

    /**
     * Moves the target page to the front by rotating every pending page before it to the back, in
     * order. The target is toPageIndex(pageNumber) minus one when that index is at least 1. For
     * example, with pending pages 3, 4, 5, 6 and pageNumber 6 under an identity toPageIndex, the
     * target is 5 and the queue becomes 5, 6, 3, 4. If no page matches, every page is rotated and
     * the order stays the same.
     */
    public synchronized void prioritizePage(int pageNumber) {
        pageNumber = toPageIndex(pageNumber);
        if ((pageNumber - 1) > -1) {
            pageNumber = (pageNumber - 1);
        }
        Logger.verbose(LOG_TAG, "Moving page " + pageNumber + " to next download");
        if (pendingPages != null) {
            ArrayList<PageDownload> popPages = new ArrayList<>();
            for (PageDownload data : pendingPages) {
                if (data.page == pageNumber) {
                    break;
                }
                Logger.verbose(LOG_TAG, "Moving page " + data.page + " to back of queue");
                popPages.add(data);
            }

            pendingPages.removeAll(popPages);
            pendingPages.addAll(popPages);
        }
    }

    /**
     * Maps a caller's page number to the page numbers stored in PageDownload.page.
     */
    protected abstract int toPageIndex(int page);

    public boolean isDownloading(T issue) {
        boolean isDownloading = false;
        if (currentIssue != null) {
            isDownloading = currentIssue.equals(issue);
        }
        return isDownloading;
    }

    /**
     * Resets pendingCustomPages so startNextPageDownload can read it without a null check. The
     * reply path and the error path both read currentIssue at the moment they run, and the error
     * path builds pages with no picker data.
     */
    private void requestHyperlinks(final int firstPageToDownload) {
        pendingCustomPages = new ArrayList<>();
        final ContentRequests appRequests = ContentRequests.getInstance(context);

        appRequests.fetchIssueHyperlinks(context, getIssue(), new Response.Listener<GetIssueHyperlinks>() {

            @Override
            public void onResponse(GetIssueHyperlinks response) {
                pendingPages = buildPages(firstPageToDownload, currentIssue, response);
                startDownloadThreads();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pendingPages = buildPages(firstPageToDownload, currentIssue, null);
                startDownloadThreads();
            }
        }, usesPickers(), true);
    }

    /**
     * Builds the ordered page queue; pickerResponse is null when the hyperlink request failed.
     */
    protected abstract ArrayList<PageDownload> buildPages(int firstPageToDownload, T issue, GetIssueHyperlinks pickerResponse);

    protected abstract boolean usesPickers();

    protected abstract Issue getIssue();

    /**
     * Called after each finished page while pages remain and no progress handler is set.
     */
    protected abstract void onIssueStarted(T issue);

    /**
     * Called once all pages are finished and no progress handler is set.
     */
    protected abstract void onIssueCompleted(T issue);

    /**
     * Starts a fresh activePages list and always at least one slot, even when the device reports
     * zero threads. Slot i starts only while the pending list, which shrinks with each start,
     * still holds more than i pages. The slot number i is handed to the thread and comes back in
     * onPageFinished.
     */
    private synchronized void startDownloadThreads() {
        activePages = new ArrayList<>();
        if (!allowMobileData && !DeviceUtils.isWifiConnected(context)) {
            cancelAll();
        } else {
            if (pendingPages != null) {
                int numDownloads = Math.max(1, DeviceFeatures.getDownloadThreadCount(context));
                for (int i = 0; i < numDownloads; i++) {
                    if (pendingPages.size() > i) {
                        startNextPageDownload(i);
                    }
                }
            }
        }
    }

    /**
     * Regular pages go before custom pages. Each page is added to activePages before its thread
     * starts, so onPageFinished counts it as in flight. With both queues empty the slot stays
     * idle, and losing Wi-Fi without mobile-data permission cancels the issue here, even
     * mid-download.
     */
    private void startNextPageDownload(int threadToStart) {
        if (!allowMobileData && !DeviceUtils.isWifiConnected(context)) {
            cancelAll();
        } else {
            if (pendingPages.size() > 0) {
                activePages.add(pendingPages.get(0));
                new IssuePageDownloader(context, this, pendingPages.get(0), threadToStart).start();
                pendingPages.remove(0);
            } else if (pendingCustomPages.size() > 0) {
                activePages.add(pendingCustomPages.get(0));
                new IssuePageDownloader(context, this, pendingCustomPages.get(0), threadToStart).start();
                pendingCustomPages.remove(0);
            }
        }
    }

    @Override
    public synchronized void onPageFinished(PageDownload data, boolean success, int threadNumber) {
        Logger.verbose("ImagePageDownloader", "Received finished thread: " + threadNumber);
        // Removed by identity: PageDownload.equals compares only the page number, so a late page
        // of a replaced issue would otherwise take out the current issue's page of that number.
        for (int i = 0; i < activePages.size(); i++) {
            if (activePages.get(i) == data) {
                activePages.remove(i);
                break;
            }
        }

        if (!isPageForIssue(data, currentIssue)) {
            Logger.verbose("CustomIssueDownload", "Unable to create a new thread");
        } else {
            // The freed slot is refilled before the remaining counts are checked. Pages still in
            // flight are counted, so completion fires only when the queues are empty and no
            // slots are busy.
            startNextPageDownload(threadNumber);

            if (pendingPages.size() > 0 || pendingCustomPages.size() > 0 || activePages.size() > 0) {
                sendProgress(data.page);
                // With a progress handler set, progress goes through the handler and notifications
                // are cleared; otherwise onIssueStarted updates them.
                if (!hasProgressHandler()) {
                    onIssueStarted(currentIssue);
                } else {
                    downloadManager.cancelAll(context);
                }
            } else if (pendingPages.size() == 0 && pendingCustomPages.size() == 0 && activePages.size() == 0) {
                onIssueFinished();
            }
        }
    }

    /**
     * Decides whether a finished page belongs to the current issue; pages that fail it neither
     * refill a slot nor report progress.
     */
    protected abstract boolean isPageForIssue(PageDownload page, T issue);

    /**
     * Reached from onPageFinished once both queues and all slots are empty. The completion handler
     * gets an empty message with what 0, and onIssueCompleted runs before currentIssue is cleared,
     * so the hook still receives the finished issue. A queued issue, if any, then starts with the
     * last allowMobileData value.
     */
    private void onIssueFinished() {
        if (completionHandler != null) {
            completionHandler.sendEmptyMessage(0);
        }

        downloadManager.cancelAll(context);

        if (!hasProgressHandler()) { // no progress handler has been set, show notification
            downloadManager.cancelAll(context);
            onIssueCompleted(currentIssue);
        } else {
            downloadManager.cancelAll(context);
        }
        currentIssue = null;

        if (queuedIssues != null && queuedIssues.size() > 0) {
            T nextIssue = queuedIssues.get(0);
            queuedIssues.remove(0);
            startDownload(nextIssue, allowMobileData);
        }
    }

    /**
     * Each progress message carries the current issue's ID and the number of the page that just
     * finished; failures are printed and dropped.
     */
    private void sendProgress(int pageNumber) {
        if (progressHandler != null) {
            try {
                Message message = progressHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // getIssue reads currentIssue, so this must run while an issue is current.
                bundle.putInt(ISSUE_ID_KEY, getIssue().getId());
                bundle.putInt(PAGE_NUMBER_KEY, pageNumber);
                message.setData(bundle);
                progressHandler.sendMessage(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean hasProgressHandler() {
        return progressHandler != null;
    }

    /**
     * Once a progress handler is set, onIssueStarted and onIssueCompleted are skipped, and
     * notifications are cleared instead.
     */
    public void setProgressHandler(Handler handler) {
        this.progressHandler = handler;
    }

    public void setCompletionHandler(Handler handler) {
        this.completionHandler = handler;
    }

    public boolean allowsMobileData() {
        return allowMobileData;
    }

}
