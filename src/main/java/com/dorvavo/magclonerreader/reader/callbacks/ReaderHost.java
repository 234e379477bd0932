package com.dorvavo.magclonerreader.reader.callbacks;

import android.support.v4.view.ViewPager;

import com.dorvavo.magclonerreader.reader.adapters.ReaderPageAdapter;

/**
 * The reader as seen by its bookmark and contents panels.
 */
public interface ReaderHost {

    void goToPage(int page);

    /**
     * BookmarkPanel caps a doubled spread index with this value, so it is the number of pager items.
     */
    int getCurrentPage();

    ViewPager getViewPager();

    ReaderPageAdapter getAdapter();
}
