/*
 * Shared base for library screens that show a grid of items of type T, with multi-select deletion,
 * a storage usage panel, and error and empty states. onAttach keeps the host activity as a
 * DownloadStatusProvider. onCreateView inflates the layout, binds the views and reads the archive
 * preference, and onResume calls the subclass's refreshData each time the screen returns.
 * Subclasses fill issues and then call onDataReady, which hands off to populateIssues. Opening an
 * issue goes through IssueFilter.handleIssue with issueSelectionListener, whose callbacks lead
 * back into onIssueChosen and refreshViews.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.callbacks.DownloadStatusProvider;
import com.dorvavo.magclonerbase.ui.adapters.BaseIssueAdapter;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.views.ListErrorView;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.util.DialogHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * T is the element type held in issues, pendingIssues and selectedItems.
 */
public abstract class BaseLibraryFragment<T> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, IssueMagazineClickListener {

    protected static final String VIEW_TYPE_KEY = "view_type";
    protected GridView gridView;
    protected Context context;
    protected BaseIssueAdapter libraryAdapter;
    /**
     * Set from the stored IssueFilter preference by updateArchiveState, which runs on every
     * onCreateView.
     */
    protected ArchiveManager.ArchiveVisibility archiveState;
    protected ListErrorView errorView;
    protected MenuItem viewArchivedItem;
    private FrameLayout storageSpaceLayout;
    private TextView usedStorageText;
    private TextView freeStorageText;
    private View freeStorageBar;
    private View usedStorageBar;
    /**
     * The multi-choice listener indexes this list by grid position, so its order must match the
     * order of the grid's adapter.
     */
    protected ArrayList<T> issues = new ArrayList<>();
    protected ArrayList<T> pendingIssues = new ArrayList<>();

    /**
     * Holds the items checked during the current action mode and is emptied when that mode ends.
     */
    protected ArrayList<T> selectedItems = new ArrayList<>();

    protected View emptyView;

    protected DownloadStatusProvider activityCallbacks;

    /**
     * Reset to false by onDataReady.
     */
    protected boolean loading = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DownloadStatusProvider fails here, and the rethrown
        // exception names that activity.
        try {
            activityCallbacks = (DownloadStatusProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set before bindViews, because updateStorageStats runs inside bindViews
        // and reads it.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_library, container, false);
        bindViews(v);

        // Without this, onPrepareOptionsMenu is not called and the archive checkbox is never
        // synced.
        setHasOptionsMenu(true);
        updateArchiveState();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads data every time the fragment comes back to the foreground, not only on first
        // creation.
        refreshData();
    }

    protected void updateArchiveState(){
        boolean show = IssueFilter.isArchiveVisible(getActivity());
        if (show) {
            archiveState = ArchiveManager.ArchiveVisibility.SHOWN;
        } else {
            archiveState = ArchiveManager.ArchiveVisibility.HIDDEN;
        }
    }
    /**
     * The base version ignores force: it hides the error, shows the placeholder and detaches the
     * adapter until new data arrives.
     */
    protected void reload(boolean force) {
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        gridView.setAdapter(null);
    }

    protected abstract void refreshData();

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the archive checkbox in step with the stored preference each time the menu is
        // about to show.
        menu.findItem(R.id.menu_view_archived).setChecked(IssueFilter.isArchiveVisible(getActivity()));
    }

    protected void bindViews(View v) {
        gridView = (GridView) v.findViewById(R.id.libraryGridView);
        gridView.setOnItemClickListener(this);
        // In modal multi-choice mode a long press starts an action mode, and the listener below
        // drives it.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

                if (checked) {
                    // The grid position is used directly as an index into issues, and the
                    // adapter's checked state is updated to match.
                    selectedItems.add(issues.get(position));
                    libraryAdapter.setChecked(position, checked);
                } else {
                    // remove drops the first element equal to this item, so duplicate entries lose
                    // only one copy per uncheck.
                    selectedItems.remove(issues.get(position));
                    libraryAdapter.uncheck(position);
                }
                // With three items checked, the title reads "3" followed by the selected string.
                mode.setTitle(selectedItems.size() + " " + getString(R.string.selected));
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_delete: {
                        // The mode is passed on so the subclass can finish it once deletion is
                        // done.
                        deleteSelected(mode);
                        break;
                    }
                    default:
                        // Returning false tells the framework this item was not handled here.
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean result;

                try {
                    // If inflating the context menu throws, returning false cancels the action
                    // mode instead of crashing.
                    mode.getMenuInflater().inflate(R.menu.library_action_context_menu, menu);
                    result = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing both lists when the mode ends keeps selectedItems and the adapter's
                // checks in step for the next selection.
                selectedItems.clear();
                libraryAdapter.clearChecked();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because the action menu is not changed after creation.
                return false;
            }
        });

        storageSpaceLayout = (FrameLayout) v.findViewById(R.id.libaryStorageSpace);
        freeStorageText = (TextView) v.findViewById(R.id.textLibraryStorageFree);
        usedStorageText = (TextView) v.findViewById(R.id.textLibraryStorageUsed);
        freeStorageBar = v.findViewById(R.id.viewLibraryStorageFree);
        usedStorageBar = v.findViewById(R.id.viewLibraryStorageUsed);

        errorView = (ListErrorView) v.findViewById(R.id.libraryListErrorView);

        // Runs after the storage views above are bound, since it writes to them.
        updateStorageStats();
        emptyView = v.findViewById(R.id.empty);
    }

    protected abstract void onIssueChosen(Issue issue);

    protected abstract void deleteSelected(ActionMode mode);

    /**
     * Both error paths hide the loading placeholder, and the empty state also sets an icon.
     */
    protected void showLoadError() {
        errorView.setVisibility(View.VISIBLE);
        errorView.setMessage(R.string.pm_library_error_loading);
        emptyView.setVisibility(View.GONE);
    }

    protected void showEmptyState() {
        errorView.setVisibility(View.VISIBLE);
        errorView.setMessage(R.string.pm_library_no_titles);
        errorView.setIcon(R.drawable.error_generic);
        emptyView.setVisibility(View.GONE);
    }


    /**
     * onIssuesChanged passes null, so every onIssueChosen implementation must accept a null issue.
     */
    protected IssueFilter.PurchaseFlowListener issueSelectionListener = new IssueFilter.PurchaseFlowListener() {
        @Override
        public void onIssueUpdated(Issue issue) {
            onIssueChosen(issue);
            refreshViews();
        }

        @Override
        public void onIssuesChanged() {
            onIssueChosen(null);
        }
    };

    abstract protected void refreshViews();

    /**
     * Sizes become MB by dividing by 1024 twice, and values over 1000 are shown as GB to two
     * decimals. For example, with 32,000 MB total and 12,500 MB usable, used is 19,500 MB and is
     * shown as 19.5 with the GB used string, and free is shown as 12.5 with the GB free string.
     * Values up to 1000 keep their double form, such as 850.0.
     */
    protected void updateStorageStats() {
        try {
            storageSpaceLayout.setVisibility(View.VISIBLE);
            File storage = StorageManager.getStorageRoot(context);

            long totalSpace = storage.getTotalSpace();
            // getUsableSpace returns the free bytes available to the app, so freeMB comes from
            // this value and the used figure is the total minus it.
            long usedSpace = storage.getUsableSpace();
            long totalMB = (totalSpace / 1024) / 1024;
            long freeMB = (usedSpace / 1024) / 1024;
            double freeSpace = freeMB;
            double usedSpaceMB = totalMB - freeMB;
            String freeStr, usedStr;

            //if over 1000MB then switch to GB
            if (usedSpaceMB > 1000) {
                usedSpaceMB = usedSpaceMB / 1000;
                //two decimal places
                usedSpaceMB = (double) Math.round(usedSpaceMB * 100) / 100;
                usedStr = context.getString(R.string.library_gb_used);
            } else {
                usedStr = context.getString(R.string.library_mb_used);
            }

            //if over 1000MB then switch to GB
            if (freeSpace > 1000) {
                freeSpace = freeSpace / 1000;
                //two decimal places
                freeSpace = (double) Math.round(freeSpace * 100) / 100;
                freeStr = context.getString(R.string.library_gb_free);
            } else {
                freeStr = context.getString(R.string.library_mb_free);
            }

            //update text
            usedStorageText.setText(usedSpaceMB + "" + usedStr);
            freeStorageText.setText(freeSpace + "" + freeStr);

            //resize bars
            usedStorageBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, freeMB));
            freeStorageBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, totalMB - freeMB));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always asks for a forced reload.
        reload(true);
    }

    protected void openIssue(final Issue issue) {
        // Needs the host's download service, and IssueFilter reports the outcome back through
        // issueSelectionListener.
        IssueFilter.handleIssue(context, issue, activityCallbacks.getDownloadStatus().getDownloadService(), issueSelectionListener);
    }

    @Override
    public void onIssueSelected(View view, Issue issue) {

    }

    @Override
    public void onMagazineSelected(View view, Magazine magazine) {

    }

    protected abstract void populateIssues();

    /**
     * Clears loading, hides the placeholder and lets the subclass populate the grid. A null issues
     * list shows a general toast instead, and any exception thrown while populating is swallowed.
     */
    protected void onDataReady() {

        try {
            loading = false;
            emptyView.setVisibility(View.GONE);
            if (issues != null) {
                populateIssues();
            } else {
                DialogHelper.showGeneralToast(context);
            }
        } catch (Exception ex) {

        }
    }
}
