/*
 * Wraps an Issue with its layout, given as a list of scroll pages that each hold one or more
 * CustomPage entries, plus a landscape flag. Equality follows the wrapped Issue, and
 * hasVerticalPages caches its first answer in mHasVerticalPages.
 */
package com.dorvavo.magclonerreader.datamodel.custombuild;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

public class CustomIssue {

    private ArrayList<CustomScrollPage> mScrollPages;
    /**
     * 0 means not yet computed; otherwise it holds HAS_VERTICAL_PAGES or NO_VERTICAL_PAGES.
     */
    private int mHasVerticalPages;
    private Issue mIssue;
    private boolean isLandscape;
    private static final int HAS_VERTICAL_PAGES = 1;
    private static final int NO_VERTICAL_PAGES = 2;

    public CustomIssue(Issue _issue){
        mScrollPages = new ArrayList<>();
        isLandscape = false;

        setIssue(_issue);
    }

    /**
     * Sums the pages of every scroll page; scroll pages of 1, 3 and 2 pages give 6.
     */
    public int getNumDownloadPages(){
        int pages = 0;
        for(CustomScrollPage scrollPage : getScrollPages()){
            pages += scrollPage.getCustomPages().size();
        }
        return pages;
    }

    public ArrayList<CustomScrollPage> getScrollPages() {
        return mScrollPages;
    }
    public void setScrollPages(ArrayList<CustomScrollPage> scrollPages) {
        this.mScrollPages = scrollPages;
    }

    public Issue getIssue() {
        return mIssue;
    }
    public void setIssue(Issue issue) {
        this.mIssue = issue;
    }

    public boolean isLandscape() {
        return isLandscape;
    }
    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their Issue objects are equal; if this one has no Issue
        // yet, the NullPointerException is caught and the result is false.
        if (o instanceof CustomIssue) {
            try {
                CustomIssue customIssue = (CustomIssue) o;
                return getIssue().equals(customIssue.getIssue());
            } catch (NullPointerException e) {
                // mIssue hasn't been set yet
            }
        }

        return false;
    }

    /**
     * True when any scroll page stacks more than one page. The answer is stored on the first call
     * and then returned without reading mScrollPages again, so a call made before the pages are
     * added keeps returning false.
     */
    public boolean hasVerticalPages() {
        if (mHasVerticalPages > 0) {
            return mHasVerticalPages == HAS_VERTICAL_PAGES;
        }
        for (CustomScrollPage scrollPage : mScrollPages) {
            if (scrollPage.getCustomPages().size() > 1) {
                mHasVerticalPages = HAS_VERTICAL_PAGES;
                return true;
            }
        }
        mHasVerticalPages = NO_VERTICAL_PAGES;
        return false;
    }
}
