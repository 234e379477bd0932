/*
 * Shows the user's titles in a grid, filtered by archive state. refreshData decides whether the
 * titles store needs updating by comparing day numbers. reload fetches the titles through
 * MagazineStoreApi and stores the reply in the inherited issues list. populateIssues copies that
 * list into displayedMagazines, drops archived titles while archiveState is HIDDEN and builds the
 * adapter from the copy. Grid taps open a title in the host activity. The per-item popup and the
 * options menu change the archive state and then rebuild the grid from issues without a new
 * request.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.MagazineGridAdapter;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.ui.fragments.BaseLibraryFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import static com.dorvavo.magclonerbase.archive.ArchiveManager.ArchiveVisibility.HIDDEN;
import static com.dorvavo.magclonerbase.archive.ArchiveManager.ArchiveVisibility.SHOWN;

/**
 * Pocketmags library fragment
 *
 */

public class LibraryFragment extends BaseLibraryFragment<Magazine> {

    /**
     * Host activity, cast in onAttach, so attaching this fragment to any other activity type
     * throws ClassCastException there; onResume relies on it being set.
     */
    private ActivityPmHome pmHomeActivity;
    /**
     * Filtered copy of issues that the grid shows; it is assigned before the adapter is created,
     * so any position the grid reports can index it.
     */
    private ArrayList<Magazine> displayedMagazines;
    private MenuItem refreshMenuItem;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pmHomeActivity = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the library entry in the navigation drawer each time the fragment comes back to
        // the foreground.
        pmHomeActivity.selectDestination(NavigationDrawer.Destination.LIBRARY);
    }

    @Override
    protected void refreshData() {

        // Starts as false, so an exception while reading the date or the stored preference leads
        // to a reload without a store update.
        boolean updateStore = false;
        try {
            Calendar cal = Calendar.getInstance();
            Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            // milliseconds per day
            long currentDay = date.getTime() / 86400000L;
            // The comparison below treats this stored value as a day count; a larger current day
            // means a new day has begun since it was written, and only then is a store update
            // requested.
            long storeUpdateDay = AppPreferences.getTitlesLastUpdate(context);

            if (currentDay > storeUpdateDay) {
                updateStore = true;
            }
        } catch (Exception e) {

        }

        reload(updateStore);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // Hides the base layout's get-started section for this screen.
        view.findViewById(R.id.library_get_started_root).setVisibility(View.GONE);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.drawer_my_library);

    }

    @Override
    protected void reload(boolean updateStore) {
        super.reload(updateStore);

        // A store update is requested only if the caller asked for one and a network is available;
        // otherwise the request runs with false.
        updateStore = updateStore && DeviceUtils.isNetworkAvailable(context);

        // emptyView stays visible while the request runs; both listeners hide it again, whether or
        // not data arrived.
        emptyView.setVisibility(View.VISIBLE);

        MagazineStoreApi serverVolley = MagazineStoreApi.getInstance(context);
        serverVolley.fetchAllUserTitles(context,
                new com.android.volley.Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        emptyView.setVisibility(View.GONE);
                        // A null response or null body leaves issues and the grid as they were.
                        if (response != null && response.value != null) {

                            // Replaces the inherited issues list with the fetched titles before
                            // onDataReady is called.
                            issues = response.value;
                            onDataReady();

                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        emptyView.setVisibility(View.GONE);
                    }
                }, updateStore);
    }


    @Override
    protected void deleteSelected(ActionMode mode) {

    }

    @Override
    protected void onIssueChosen(Issue issue) {

    }

    @Override
    protected void refreshViews() {

    }

    @Override
    protected void populateIssues() {
        // With no titles the empty state is shown and displayedMagazines keeps whatever it held
        // before.
        if (issues.size() == 0) {
            showEmptyState();
        } else {
            try {
                // Filtering a copy keeps issues whole, so archived titles are still there when the
                // user switches to showing them.
                displayedMagazines = new ArrayList<>(issues);
                // For example, with five titles of which two are archived, HIDDEN leaves three in
                // the grid while SHOWN leaves all five.
                if (archiveState == HIDDEN) {
                    ArchiveManager.removeArchivedMagazines(context, displayedMagazines);
                }

                // Positions passed to onItemClick and onIssueClicked index displayedMagazines, so
                // the adapter must be built from that same list.
                libraryAdapter = new MagazineGridAdapter(context, displayedMagazines, this);
                gridView.setAdapter(libraryAdapter);
                updateStorageStats();
            } catch (NullPointerException ex) {
                // A NullPointerException while building the list or adapter is printed, and the
                // grid keeps its previous adapter.
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // position indexes displayedMagazines, the same list the adapter was built from; the
            // cast requires the host to be ActivityPmHome.
            Magazine m=displayedMagazines.get(position);
            ((ActivityPmHome)getActivity()).openMagazine(m);
    }

    @Override
    public void onIssueClicked(View v, int position) {
        // Declared final so the popup listener can capture the tapped title.
        final Magazine m = displayedMagazines.get(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_archive) {
                    // Opens the title's owned, downloaded issues; this branch then reaches the
                    // return false below.
                    downloadOwnedIssues(m);
                } else if (item.getItemId() == R.id.menu_hide) {
                    // Archives the title and rebuilds the grid, so while archiveState is HIDDEN it
                    // disappears at once.
                    ArchiveManager.addArchivedMagazine(getActivity(), m);
                    populateIssues();
                    return true;
                } else if (item.getItemId() == R.id.menu_unhide) {
                    // Takes the title off the archive list and rebuilds the grid so it shows
                    // again.
                    ArchiveManager.removeArchivedMagazine(getActivity(), m);
                    populateIssues();
                    return true;
                } else {
                    return false;
                }

                return false;
            }
        });

        popup.inflate(R.menu.popup_library_titles);

        // Only one of the hide and unhide items is visible, chosen by whether the title is
        // archived right now.
        boolean isHidden = ArchiveManager.isMagazineArchived(getActivity(), m);
        popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
        popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);

        popup.show();


    }

    protected void downloadOwnedIssues(final Magazine m) {
        ContentRequests.getInstance(getActivity()).fetchIssues(context, m,
                new com.android.volley.Response.Listener<GetIssues>() {
                    @Override
                    public void onResponse(GetIssues response) {
                        if (response != null && response.getIssuesArray(m) != null) {
                            Iterator<Issue> iter = response.getIssuesArray(m).iterator();
                            while (iter.hasNext()) {
                                Issue issue = iter.next();
                                // An issue qualifies only if it is owned and IssueFiles reports a
                                // download percentage above zero. For a title with owned issues at
                                // 0%, 40% and 100%, openIssue is called twice.
                                if (issue.isOwned() && IssueFiles.getDownloadPercent(context, issue) > 0) {
                                    openIssue(issue);
                                }
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Errors are ignored: nothing opens and no message is shown.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                false
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pm_library_titles, menu);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // The archived-view toggle is offered only when AppHelper.isPocketmagsApp returns true.
        if (!AppHelper.isPocketmagsApp(context)) {
            menu.findItem(R.id.menu_view_archived).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh does nothing while offline or while the inherited loading flag is set;
            // otherwise it forces a store update.
            if (DeviceUtils.isNetworkAvailable(context) && !loading) {
                reload(true);
            }
        } else if (item.getItemId() == R.id.menu_view_archived) {
            // The check state is flipped by hand and mapped to archiveState. It is saved through
            // IssueFilter, and then the grid is rebuilt from the unfiltered issues list.
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                archiveState = SHOWN;
            } else {
                archiveState = HIDDEN;
            }
            IssueFilter.setShowArchived(getActivity(), item.isChecked());
            populateIssues();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


}
