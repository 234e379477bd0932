/*
 * Holds the value part of a JSON response that lists a magazine's issues, and hands those issues
 * out tagged with the parent magazine's identity.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

public class GetIssues extends BaseJsonResponse {

    public static class GetIssuesValue {
        public String TitleName;
        public boolean TitleAllowSearch;
        private ArrayList<Issue> ListIssueAppData;
        public boolean IsAppleAppPaid;
    }

    public GetIssuesValue value;

    /**
     * Stamps each issue in place with the magazine's title GUID and synopsis and the response's
     * title name, then returns that same list. Returns null when the magazine, value or list is
     * null, or when the list is empty.
     */
    public ArrayList<Issue> getIssuesArray(Magazine magazine) {
        ArrayList<Issue> issueList = null;
        if (magazine != null && value != null && value.ListIssueAppData != null
                && value.ListIssueAppData.size() > 0) {
            for(Issue i : value.ListIssueAppData) {
                i.setTitleGuid(magazine.getTitleGuid());
                i.setTitleName(value.TitleName);
                i.setTitleSynopsis(magazine.getTitleSynopsis());
            }
            issueList = value.ListIssueAppData;
        }
        return issueList;
    }
}
