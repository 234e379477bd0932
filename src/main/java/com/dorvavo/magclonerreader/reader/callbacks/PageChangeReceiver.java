/*
 * Sends a reader page change as a broadcast carrying the previous and new page, the issue and
 * whether it is a custom issue.
 */
package com.dorvavo.magclonerreader.reader.callbacks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * In-process broadcast of reader page changes.
 */
public class PageChangeReceiver {

    public static final String ACTION_PAGE_CHANGE = "com.dorvavo.magclonerreader.PAGE_CHANGE";

    public static void broadcastPageChange(Context context, int previousPage, int page, Issue issue, boolean custom) {
        Intent intent = new Intent(ACTION_PAGE_CHANGE);
        intent.putExtra("previouspage", previousPage);
        intent.putExtra("page", page);
        intent.putExtra("issue", issue);
        intent.putExtra("custom", custom);
        // Only receivers registered with the same LocalBroadcastManager, inside this process,
        // receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
