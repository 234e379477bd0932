/*
 * Callback for a page download that ended, with its success and slot number.
 */
package com.dorvavo.magclonerreader.downloaders.listeners;

import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;

public interface PageFinishListener {
    public void onPageFinished(PageDownload data, boolean success, int threadNumber);
}
