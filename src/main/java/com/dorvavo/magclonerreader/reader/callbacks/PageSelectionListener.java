package com.dorvavo.magclonerreader.reader.callbacks;

/**
 * Told by a page view once it has zoomed fully back out.
 */
public interface PageSelectionListener {

    void selectPage(int position);
}
