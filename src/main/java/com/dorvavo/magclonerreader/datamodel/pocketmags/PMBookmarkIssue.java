package com.dorvavo.magclonerreader.datamodel.pocketmags;

/**
 * One bookmarked issue row of the bookmarks list; viewType is BookmarkStore.VIEW_TYPE_HEADER for
 * the first issue of each title, else VIEW_TYPE_ITEM.
 */
public class PMBookmarkIssue {

    public String titleGuid;
    public String titleName;
    public String issueGuid;
    public String issueName;
    public String issueUrl;
    public int viewType;

    public int getViewType() {
        return viewType;
    }
}
