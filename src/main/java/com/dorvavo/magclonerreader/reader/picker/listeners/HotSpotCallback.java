package com.dorvavo.magclonerreader.reader.picker.listeners;

/**
 * Picker views that can be hidden hot spots; told when they are shown or hidden.
 */
public interface HotSpotCallback {

    void onShow();

    void onHide();
}
