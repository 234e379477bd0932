/*
 * Lists three download states: downloading, paused and complete.
 */
package com.dorvavo.magclonerreader.reader.enums;

public enum DownloadState {
    DOWNLOADING, PAUSED, DOWNLOAD_COMPLETE
}
