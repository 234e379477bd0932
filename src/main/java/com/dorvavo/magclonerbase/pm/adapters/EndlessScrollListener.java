package com.dorvavo.magclonerbase.pm.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless RecyclerView scroll
 */abstract public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private int startPage = 0;

    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    /**
     * Loads the next page when the last visible item comes within visibleThreshold items of the
     * end.
     */
    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        visibleItemCount = layoutManager.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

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

        // With 50 items, 10 visible and first visible 36, we have 40 <= 41, so page currentPage+1
        // is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    abstract public void onLoadMore(int page, int totalItemsCount);
}
