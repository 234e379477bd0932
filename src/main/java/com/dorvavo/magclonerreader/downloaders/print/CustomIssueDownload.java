/*
 * Downloads a CustomIssue through the shared page pipeline. Its pages are the custom pages of each
 * scroll page in order, each carrying its matching pickers. Progress is shown as a percentage from
 * IssueFiles.getCustomDownloadPercent, and completion goes through the notifier.
 */
package com.dorvavo.magclonerreader.downloaders.print;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.util.ArrayList;

public class CustomIssueDownload extends BaseIssueDownload<CustomIssue> {

    public CustomIssueDownload(Context context) {
        super(context);
    }

    /**
     * Compares the wrapped Issue's ID, so a different CustomIssue object for the same issue still
     * counts as downloading.
     */
    public boolean isDownloadingIssue(int issueId) {
        boolean isDownloading = false;
        if (currentIssue != null) {
            isDownloading = currentIssue.getIssue().getId() == issueId;
        }
        return isDownloading;
    }

    /**
     * Page numbers are used as given, so prioritizePage(n) targets page n minus one for any n of
     * at least 1.
     */
    @Override
    protected int toPageIndex(int page) {
        return page;
    }

    /**
     * Every custom page gets its own PageDownload holding the pickers whose PageNumber equals its
     * page, and a null or unsuccessful response gives empty lists. For example, pickers on pages
     * 2, 2 and 5 give page 2 a list of two and page 3 an empty one.
     */
    @Override
    protected ArrayList<PageDownload> buildPages(int firstPageToDownload, CustomIssue customIssue, GetIssueHyperlinks response) {
        ArrayList<PageDownload> pages = new ArrayList<>();

        for(CustomScrollPage scrollPage : customIssue.getScrollPages()) {
            for(CustomPage page : scrollPage.getCustomPages()) {
                // get the page picker, if any
                ArrayList<Picker> pickerList = new ArrayList<>();
                if(response != null && response.success) {
                    for(Picker picker : response.value) {
                        if(picker.PageNumber == page.getPage()) {
                            pickerList.add(picker);
                        }
                    }
                }

                pages.add(new PageDownload(page.getPage(), customIssue.getIssue(), customIssue, pickerList, highResolution));
            }
        }
        return pages;
    }

    @Override
    protected boolean usesPickers() { return true; }

    @Override
    protected Issue getIssue() {
        return currentIssue.getIssue();
    }

    /**
     * Compares the page's CustomIssue with the given one through equals; under the equals contract
     * a null issue matches no page.
     */
    @Override
    protected boolean isPageForIssue(PageDownload data, CustomIssue issue) {
        return(data.customIssue.equals(issue));
    }

    /**
     * Recomputes the percentage after each finished page and passes it to the notifier.
     */
    @Override
    protected void onIssueStarted(CustomIssue customIssue) {
        int downloadPercent = IssueFiles.getCustomDownloadPercent(context, customIssue);
        downloadManager.updateCustomIssueProgress(context, customIssue, downloadPercent);
    }

    @Override
    protected void onIssueCompleted(CustomIssue issue) {
        downloadManager.showCustomIssueComplete(context, issue);
    }
}
