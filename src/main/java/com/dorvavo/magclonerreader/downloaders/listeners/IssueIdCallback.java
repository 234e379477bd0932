/*
 * Callback that receives the ID of an issue.
 */
package com.dorvavo.magclonerreader.downloaders.listeners;

public interface IssueIdCallback {
    public void onIssueId(int issueId);
}
