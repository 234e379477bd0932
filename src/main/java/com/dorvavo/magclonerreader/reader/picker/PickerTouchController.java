package com.dorvavo.magclonerreader.reader.picker;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

/**
 * Holds the reader pager and list that enclose a picker view. While the picker scrolls or pans it
 * keeps them from taking the touch; otherwise they may intercept it again.
 */
public class PickerTouchController {

    private ListView listView;
    private ViewPager viewPager;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void attachListView(ListView listView) {
        setListView(listView);
    }

    public void attachViewPager(ViewPager viewPager) {
        setViewPager(viewPager);
    }

    public ListView getListView() {
        return listView;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setScrolling(boolean scrolling) {
        setInterceptEnabled(scrolling);
    }

    public void setInterceptEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.requestDisallowInterceptTouchEvent(enabled);
        }
        if (listView != null) {
            listView.requestDisallowInterceptTouchEvent(enabled);
        }
    }
}
