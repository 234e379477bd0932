package com.dorvavo.magclonerbase.pm.adapters;

import android.widget.AbsListView;

/**
 * Endless AbsListView scroll, the list and grid twin of EndlessScrollListener. Pages are counted
 * from 0, the page already shown when the list first fills.
 */
abstract public class EndlessScrollListener2 implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The number of pages loaded so far, which is also the next page to request
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private int startPage = 0;

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the next page when the last visible item comes within visibleThreshold items of the
     * end.
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // If the item count shrinks, the list has been reset, so paging restarts from startPage.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // An increase in count means the pending load has arrived, which advances currentPage.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    abstract public void onLoadMore(int page, int totalItemsCount);
}
