/*
 * Describes one page to fetch: its page number, the issue it belongs to, and for custom builds the
 * custom issue, pickers and retina flag. Equality looks only at the page number, so list lookups
 * such as contains or remove treat the same page number of different issues as the same download.
 */
package com.dorvavo.magclonerreader.downloaders.pages;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;

import java.util.ArrayList;

public class PageDownload {

    public int page;
    public Issue issue;
    public CustomIssue customIssue;
    public ArrayList<Picker> pickers;
    public boolean retina;
    /**
     * Plain-issue form: customIssue stays null and retina stays false.
     */
    public PageDownload(int page, Issue issue, ArrayList<Picker> pickers) {
        this.page = page;
        this.issue = issue;
        this.pickers = pickers;
    }
    public PageDownload(int page, Issue issue, CustomIssue customIssue, ArrayList<Picker> pickers, boolean retina) {
        this.page = page;
        this.issue = issue;
        this.customIssue = customIssue;
        this.pickers = pickers;
        this.retina = retina;
    }

    /**
     * Page 3 of one issue equals page 3 of any other; the issue, pickers and retina flag are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof PageDownload) {
            PageDownload data = (PageDownload) o;
            return data.page == page;
        }
        return false;
    }
}
