/*
 * Shows a grid of every title the user owns and keeps it in step with the store. reload fetches
 * the title list, starts an issue fetch for each title and fills the grid, and it retries once on
 * the first failure. refreshData forces a network refresh when the current day number is past the
 * one saved after the last forced refresh. populateIssues copies the fetched list into
 * visibleMagazines and drops archived titles while they are hidden; every click handler indexes
 * into that filtered copy. The options menu and the per-title popup change archive visibility and
 * then rebuild the grid through populateIssues.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.pm.adapters.MagazineGridAdapter;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.ui.fragments.BaseLibraryFragment;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

public class LibraryTitlesFragment extends BaseLibraryFragment {

  /**
   * Holds the full list from the last non-empty fetch; it stays null until then, and
   * populateIssues shows the empty state while it is null.
   */
  private ArrayList<Magazine> magazines;
  /**
   * Holds the filtered copy shown in the grid. Grid and popup positions index this list, not
   * magazines.
   */
  private ArrayList<Magazine> visibleMagazines;
  /**
   * Never cleared in this class, so only the first load error in the fragment's life triggers a
   * retry and later errors go straight to showLoadError.
   */
  private boolean retryAttempted;
  /** Set when the titles being shown came from a forced refresh. */
  private boolean recordTitlesUpdate;

  public static LibraryTitlesFragment newInstance() {
    LibraryTitlesFragment fragment = new LibraryTitlesFragment();

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    AnalyticsTracker.getInstance(getActivity()).trackScreen("Library Titles");

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  protected void bindViews(View v) {
    super.bindViews(v);

    // The get-started panel is always hidden here.
    v.findViewById(R.id.library_get_started_root).setVisibility(View.GONE);

    ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
  }

  @Override protected void reload(final boolean forceRefresh) {
    super.reload(forceRefresh);

    // Marks the start of the request; the elapsed time is reported only for forced refreshes.
    final long startTime = System.currentTimeMillis();

    MagazineStoreApi api = MagazineStoreApi.getInstance(getActivity());
    api.fetchAllUserTitles(getActivity(), new Response.Listener<GetMagazines>() {
      public void onResponse(GetMagazines response) {
        // A null response or a null value is ignored, and the grid keeps what it showed before.
        if (response != null && response.value != null) {

          if (forceRefresh) {
            long duration = System.currentTimeMillis() - startTime;

            AnalyticsTracker.getInstance(context)
                .trackTiming(duration, "GetAllUserTitles");
          }

          // An empty list shows the empty state and leaves magazines and recordTitlesUpdate
          // unchanged.
          if (response.value.size() > 0) {
            magazines = response.value;
            // Tells populateIssues to save the day number only when this list came from a forced
            // refresh.
            recordTitlesUpdate = forceRefresh;
            // Get issues for all the user's titles
            downloadIssues(forceRefresh);
            // Issue fetches are started first with no listeners, and the grid is then filled from
            // the titles alone without waiting for them.
            populateIssues();
          } else {
            showEmptyState();
          }
        }
      }
    }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        // The retry calls reload(false), so it does not force the network even when the failed
        // call did.
        if (retryAttempted) {
          showLoadError();
        } else {
          retryAttempted = true;
          reload(false);
        }
      }
    }, forceRefresh);
  }

  private void downloadIssues(boolean forceRefresh) {
    // Sends one fetchIssues per title with no listeners, so the results are not handled here;
    // forceRefresh is passed on to each request.
    if (magazines != null) {
      ContentRequests requests = ContentRequests.getInstance(getActivity());
      for (Magazine magazine : magazines) {
        requests.fetchIssues(getActivity(), magazine, null, null, forceRefresh);
      }
    }
  }

  @Override
  protected void populateIssues() {
    if (magazines == null) {
      showEmptyState();
    } else {
      try {
        Calendar cal = Calendar.getInstance();
        // The date is built from year, month and day only, so the time of day is dropped. Dividing
        // by the milliseconds in a day gives a whole day number, for example 172800000 / 86400000
        // = 2, and any two calls on the same day give the same value.
        Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        long nowMillis = date.getTime();
        // day number of today's date
        long nowInDays = nowMillis / 86400000; // i.e. 1 day = (24 * 60 * 60 * 1000)

        // The flag is used once, so later rebuilds from onResume or the menus do not save the day
        // again.
        if (recordTitlesUpdate) {
          AppPreferences.setTitlesLastUpdate(getActivity(), nowInDays);
          recordTitlesUpdate = false;
        }

        // clone the magazines list because we might hide archived magazines from it
        visibleMagazines = new ArrayList<>(magazines);

        // are archived magazines hidden?
        if (archiveState == ArchiveManager.ArchiveVisibility.HIDDEN) {
          // remove archived magazines
          ArchiveManager.removeArchivedMagazines(getActivity(), visibleMagazines);
        }

        // magazines is copied into visibleMagazines first and archived titles are removed only
        // from the copy, so they return when archives are shown again. The grid then gets a fresh
        // adapter over that copy.
        gridView.setAdapter(new MagazineGridAdapter(getActivity(), visibleMagazines, this));

      } catch (NullPointerException e) {
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.pm_library_titles, menu);

    // viewArchivedItem is an inherited field, and it is assigned before super.onCreateOptionsMenu
    // is called.
    viewArchivedItem = menu.findItem(R.id.menu_view_archived);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  @Override protected void deleteSelected(ActionMode mode) {
  }

  @Override protected void onIssueChosen(Issue issue) {
    populateIssues();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    // Refresh forces a reload only when a network is available; otherwise the tap is still
    // consumed but does nothing.
    if (item.getItemId() == R.id.menu_refresh) {
      if (DeviceUtils.isNetworkAvailable(getActivity())) {
        reload(true);
      }
    }
    else if (item.getItemId() == R.id.menu_view_archived) {

      // The check state is flipped first and archiveState is then taken from the new value:
      // checked shows archived titles and unchecked hides them. The choice is saved through
      // IssueFilter before the grid is rebuilt.
      item.setChecked(!item.isChecked());

      if (item.isChecked()) {
        archiveState = ArchiveManager.ArchiveVisibility.SHOWN;
      }
      else {
        archiveState = ArchiveManager.ArchiveVisibility.HIDDEN;
      }

      IssueFilter.setShowArchived(getActivity(), item.isChecked());

      populateIssues();
    }
    else if (item.getItemId() == R.id.menu_help) {
      showHelpDialog("https://www.newsstand.example/information/amazon/help.htm");
    }
    else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override public void onResume() {
    super.onResume();

    // Before the first fetch there is nothing to redraw. After it, the archive state is read again
    // and the grid rebuilt, because archiving may have changed while the fragment was paused.
    if (magazines != null) {
      // update archived state
      updateArchiveState();
      populateIssues();
    }
  }

  @Override
  public void onIssueClicked(View view, int which) {

    // which is a grid position, so it indexes visibleMagazines.
    final Magazine magazine = visibleMagazines.get(which);

      PopupMenu popup = new PopupMenu(getActivity(), view);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
              // 'Archive' chosen
              if (item.getItemId() == R.id.menu_archive) {
                  // Archive runs downloadOwnedIssues and then returns false, leaving the menu
                  // click unconsumed.
                  downloadOwnedIssues(magazine);
                  return false;
              }

              // 'Hide' chosen
              if (item.getItemId() == R.id.menu_hide) {
                  // Hide and Unhide change the stored archive set and rebuild the grid, so the
                  // title disappears or reappears at once when archived titles are hidden.
                  ArchiveManager.addArchivedMagazine(getActivity(), magazine);
                  populateIssues();
                  return true;
              }

              // 'Unhide' chosen
              if (item.getItemId() == R.id.menu_unhide) {
                  ArchiveManager.removeArchivedMagazine(getActivity(), magazine);
                  populateIssues();
                  return true;
              }

              return false;
          }
      });

      popup.inflate(R.menu.popup_library_titles);

      // Only one of Hide and Unhide is visible, chosen by whether the title is archived at this
      // moment.
      boolean isHidden = ArchiveManager.isMagazineArchived(getActivity(), magazine);
      popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
      popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);

      popup.show();
  }

  /**
   * Fetches the title's issues without forcing and calls openIssue for each owned issue whose
   * download percent is above zero; failures are ignored.
   */
  protected void downloadOwnedIssues(final Magazine magazine) {
    ContentRequests.getInstance(getActivity()).fetchIssues(context, magazine,
        new Response.Listener<GetIssues>() {

          @Override
          public void onResponse(GetIssues response) {

            if (response != null && response.getIssuesArray(magazine) != null) {
              for (final Issue issue : response.getIssuesArray(magazine)) {
                if (issue.isOwned() && IssueFiles.getDownloadPercent(context, issue) > 0) {
                  openIssue(issue);
                }
              }
            }
          }

        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {

          }

        }, false);
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the filtered list, matching what the adapter shows.
    Magazine magazine = visibleMagazines.get(position);
    if (magazine != null) {
      PMLibraryIssues.startIssues(context, magazine, view);
    }
  }

  @Override
  protected void refreshData() {
    // Forces when the day number now is greater than the one saved after the last forced refresh.
    // For example, a saved 19000 with 19001 now forces, and the same day does not. Any exception,
    // or no network, falls back to a reload without forcing.
    boolean force = false;
    try{
      Calendar cal = Calendar.getInstance();
      Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      long nowMillis = date.getTime();
      // day number of today's date
      long nowInDays = nowMillis / 86400000; // i.e. 1 day = (24 * 60 * 60 * 1000)
      long lastDay = AppPreferences.getTitlesLastUpdate(getActivity());
      if (nowInDays > lastDay){
        force = true;
      }
    }
    catch (Exception e){
      force = false;
    }

    if (! DeviceUtils.isNetworkAvailable(getActivity())){
      force = false;
    }
    reload(force);
  }

  @Override
  protected void refreshViews() {

  }

  /**
   * The help dialog works as in LibraryIssuesFragment: index 0 opens the url in ActivityWebView,
   * index 1 sends a support email, and other indexes do nothing.
   */
  protected void showHelpDialog(final String url) {
    AlertDialog.Builder b = new AlertDialog.Builder(context);
    b.setTitle(R.string.menu_help_faqs)
        .setItems(R.array.helpdialog, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0: // Open help URL
                ActivityWebView.openUrl(getActivity(), url);
                break;

              case 1: // Send Email
                SupportEmailHelper.sendHelpEmail(context);
                break;
            }
          }
        });

    Dialog d = b.create();
    d.show();
  }
}
