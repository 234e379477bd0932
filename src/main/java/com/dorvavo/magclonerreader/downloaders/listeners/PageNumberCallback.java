/*
 * Callback that receives a page number.
 */
package com.dorvavo.magclonerreader.downloaders.listeners;

public interface PageNumberCallback {
    public void onPageNumber(int page);
}
