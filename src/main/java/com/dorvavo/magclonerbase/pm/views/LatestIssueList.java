/*
 * Horizontal list of latest issues that replaces the base adapter choice with a single
 * LatestIssuesAdapter and acts as that adapter's click listener and as the purchase-flow listener.
 * Issue taps go to IssueFilter.handleIssue together with the download service from popupCallback.
 * Purchase-flow events come back to onIssuesChanged, which rebuilds the adapter, or to
 * onIssueUpdated, which refreshes it. highlightIssue finds an issue by id and asks the adapter to
 * update that card's pin progress.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.pm.adapters.LatestIssuesAdapter;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.util.Logger;

public class LatestIssueList extends FeaturedScrollingList implements IssueMagazineClickListener, IssueFilter.PurchaseFlowListener {

    /**
     * Replaced on every setupAdapter call; highlightIssue and onIssueUpdated act on the latest
     * instance.
     */
    private LatestIssuesAdapter adapter;

    // ============================================================================================
    // Constructors
    // ============================================================================================
    public LatestIssueList(Context context) {
        super(context);
    }

    public LatestIssueList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatestIssueList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overriding this also fixes the height that setCardHeight applies, because the base class
     * reads the height back through this method.
     */
    @Override
    public int getCardHeight() {
        // use the predefined height for this view
        return getResources().getDimensionPixelSize(R.dimen.pm_home_latest_issue_height);
    }

    // ============================================================================================
    // Functions
    // ============================================================================================
    @Override
    protected void setupAdapter() {
        // this is passed as the click listener, so card taps arrive at onIssueClicked with the
        // adapter position.
        adapter = new LatestIssuesAdapter(getContext(), viewItem.getItems(), this, callback);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    public void highlightIssue(int issueId) {
        int issuePositionInArray = -1;
        // Linear search for the first item with the given id; its index is also used as the
        // adapter position, e.g. ids 5, 9, 12 and issueId 9 give position 1.
        for (int i = 0; i < viewItem.getItems().size(); i++) {
            if (((Issue) viewItem.getItems().get(i)).getId() == issueId) {
                issuePositionInArray = i;
                break;
            }
        }
        if (issuePositionInArray != -1) {
            // Look the card up by adapter position; it is null while the issue is offscreen.
            View v = recyclerView.getLayoutManager().findViewByPosition(issuePositionInArray);
            if (v == null) {
                return;
            }

            Logger.verbose("PmHomePageLatestIssue", "fixedPosition = " + issuePositionInArray);

            IssuePinProgress pin = (IssuePinProgress) v.findViewById(R.id.card_issue_progress);

            // The found pin view and its position are handed to the adapter, which updates the
            // progress shown on that card.
            adapter.updatePinProgress(issuePositionInArray, pin);
        }
    }


    // ============================================================================================
    // Interface functions
    // ============================================================================================
    @Override
    public void onIssueClicked(View view, int position) {
        // position indexes the bound items directly, so the adapter's order must match viewItem's
        // list.
        Issue mIssue = (Issue) viewItem.getItems().get(position);

        // popupCallback comes from setListeners and is dereferenced here, so it must be set before
        // the first tap; this view receives the purchase-flow events.
        IssueFilter.handleIssue(getContext(), mIssue, view, popupCallback.getDownloadService(), this);
    }

    @Override
    public void onIssueSelected(View view, Issue issue) {

    }

    @Override
    public void onMagazineSelected(View view, Magazine magazine) {

    }

    @Override
    public void onIssuesChanged() {
        // archive manager check
        ArchiveManager.removeArchivedIssues(getContext(), viewItem.getItems());
        // A new adapter is built over the list after archived issues have been filtered from it.
        setupAdapter();
    }

    @Override
    public void onIssueUpdated(Issue mIssue) {
        // Refreshes every card; the updated issue itself is not looked up.
        adapter.notifyDataSetChanged();
    }

    /*
     * We require an instance of the application's IssueDownloadService
     * so that the popup menu can access the issue download functionality
     */
    public interface DownloadServiceProvider {
        IssueDownloadService2 getDownloadService();
    }
}
