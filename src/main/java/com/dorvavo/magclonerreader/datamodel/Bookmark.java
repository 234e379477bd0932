package com.dorvavo.magclonerreader.datamodel;

/**
 * A bookmarked page of an issue, as stored by BookmarkStore.
 */
public class Bookmark {

    public String titleGuid;
    public String issueGuid;
    public int page;

    public Bookmark(String titleGuid, String issueGuid, int page) {
        this.titleGuid = titleGuid;
        this.issueGuid = issueGuid;
        this.page = page;
    }
}
