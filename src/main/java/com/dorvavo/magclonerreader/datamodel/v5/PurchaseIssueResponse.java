package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Issue;

public class PurchaseIssueResponse extends BaseJsonResponse {

    private Issue value;

    public Issue getIssue() {
        return value;
    }
}
