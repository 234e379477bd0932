/*
 * Handler that reads an issue ID from each message's data bundle under
 * BaseIssueDownload.ISSUE_ID_KEY and passes it to the callback. Any exception is printed and
 * dropped.
 */
package com.dorvavo.magclonerreader.downloaders.listeners;

import android.os.Handler;
import android.os.Message;

import com.dorvavo.magclonerreader.downloaders.print.BaseIssueDownload;

public class IssueIdHandler extends Handler {
    private IssueIdCallback callback;

    public IssueIdHandler(IssueIdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // A message without that key yields 0, Bundle's default for getInt.
            int issueId = msg.getData().getInt(BaseIssueDownload.ISSUE_ID_KEY);
            callback.onIssueId(issueId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
