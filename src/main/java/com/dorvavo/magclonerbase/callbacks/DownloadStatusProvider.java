/*
 * Callback interface through which a caller obtains the current DownloadServiceTool.
 */
package com.dorvavo.magclonerbase.callbacks;

import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;

public interface DownloadStatusProvider {
    public DownloadServiceTool getDownloadStatus();
}
