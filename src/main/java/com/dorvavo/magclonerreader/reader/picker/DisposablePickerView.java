package com.dorvavo.magclonerreader.reader.picker;

/**
 * Picker views that must free what they hold before they are taken off a page.
 */
public interface DisposablePickerView {

    void dispose();
}
