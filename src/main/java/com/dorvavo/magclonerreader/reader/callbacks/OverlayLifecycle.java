package com.dorvavo.magclonerreader.reader.callbacks;

/**
 * Picker views that play or load content while their page is on screen.
 */
public interface OverlayLifecycle {

    void onPageVisible();

    void onPageHidden();
}
