package com.dorvavo.magclonerreader.datamodel.v5;

public class SearchIssueResults extends BaseJsonResponse {

    public SearchIssue payload;
}
