/*
 * Lists the issues already downloaded to the device, shown in a grid. It first uses issues kept in
 * memory or restored from saved state, then scans local storage for issue folders. If that finds
 * nothing, it asks the server for the user's titles and fetches each title's issues. Each issue
 * list is filtered to on-device issues by a background task. magazinesChecked counts finished
 * titles against magazinesToCheck, and the "no downloaded issues" error appears only once every
 * title is counted and the list is still empty.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.ui.fragments.BaseLibraryIssuesFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class PmDownloadIssueFragment extends BaseLibraryIssuesFragment
{

	protected static final String LOG_TAG = "PmDownloadIssueFragment";
	private static final String SAVED_ISSUES_KEY = "downloadedissues";
	/**
	 * Set from the server's title count; compared with magazinesChecked to know when every title's
	 * lookup has ended.
	 */
	private int magazinesToCheck;
	private ActivityPmHome homeActivity;
	/**
	 * Raised once per title on success, error or empty response; it is never reset here.
	 */
	private int magazinesChecked = 0;


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		homeActivity = (ActivityPmHome) activity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Marks the on-device entry in the drawer and clears any magazine selection kept from an
		// earlier screen.
		homeActivity.selectDestination(NavigationDrawer.Destination.ON_DEVICE);
		magazine = null;
	}

	public static PmDownloadIssueFragment loadCover()
	{
		PmDownloadIssueFragment fragment = new PmDownloadIssueFragment();

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The store menu is hidden here, and issues saved by onSaveInstanceState are restored
		// before the base view is built.
		storeMenuVisible = false;

		context = getActivity();

		AnalyticsTracker.getInstance(context).trackScreen("Downloaded Issues");

		if (savedInstanceState != null)
		{
			issues = savedInstanceState.getParcelableArrayList(SAVED_ISSUES_KEY);

		}

		((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.pm_drawer_on_device);

		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Locks the drawer closed only if this fragment's view contains a drawer layout.
		DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
		if (drawerLayout != null)
		{
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		}
	}

	/**
	 * Uses issues already in memory first; storage is scanned only when the list is null or empty,
	 * and the server only when the scan reports nothing.
	 */
	@Override
	protected void refreshData()
	{
		if (issues != null && issues.size() != 0)
		{
			updateList();
		}
		else
		{
			boolean loaded = loadDownloadedIssues();
			if (!loaded)
			{
				downloadAll();
			}
		}

	}


	private void downloadAll()
	{
		// The empty view stays visible while titles are fetched; showNoDownloadedIssues or
		// updateList replaces it.
		emptyView.setVisibility(View.VISIBLE);

		MagazineStoreApi.getInstance(context).fetchAllUserTitles(context, new Response.Listener<GetMagazines>()
		{
			@Override
			public void onResponse(GetMagazines response)
			{
				if (response != null && response.value != null)
				{

					// Example: 3 titles start 3 issue fetches, and the error can only show after
					// the third one reports back.
					magazinesToCheck = response.value.size();
					if (magazinesToCheck == 0)
					{
						showEmptyState();
					}
					else
					{
						Logger.verbose(LOG_TAG, "Magazines to check: " + magazinesToCheck);

						for (Magazine magazine : response.value)
						{
							checkMagazineIssues(magazine);
						}
					}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				showNoDownloadedIssues();
			}
		}, false);

	}

	private void checkMagazineIssues(final Magazine magazine)
	{
		ContentRequests.getInstance(context).fetchIssues(context, magazine, new Response.Listener<GetIssues>()
		{
			@Override
			public void onResponse(GetIssues response)
			{
				// A null response or a null issue array still counts this magazine as checked, so
				// checkAllMagazinesDone can see every magazine counted.
				if (response != null && response.getIssuesArray(magazine) != null)
				{
					// The thread-pool executor lets several titles filter in parallel. The task's
					// result handler, run on the main thread, raises the counter.
					new LoadDownloadedIssuesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response.getIssuesArray(magazine));
				}
				else
				{
					magazinesChecked++;
					Logger.verbose(LOG_TAG, "Magazines checked: " + magazinesChecked);
					checkAllMagazinesDone();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				magazinesChecked++;
				Logger.verbose(LOG_TAG, "Magazines checked: " + magazinesChecked);
				checkAllMagazinesDone();
			}
		}, false);
	}

	/**
	 * Both conditions are needed: a finished count with issues found keeps the grid, and an empty
	 * list before every title reports does not show the error yet.
	 */
	protected void checkAllMagazinesDone()
	{
		if (magazinesChecked == magazinesToCheck && (issues == null || issues.size() == 0))
		{
			showNoDownloadedIssues();
		}
	}

	/**
	 * Synchronized on the fragment; every caller adds to the same shared issues list and then
	 * redraws the grid.
	 */
	private synchronized void addIssues(ArrayList<Issue> newIssues)
	{
		issues.addAll(newIssues);
		updateList();
	}

	private void updateList()
	{
		// An empty list removes the adapter and shows the error view, so removing the last issue
		// in onIssueChosen ends in the error state.
		if (issues.size() == 0)
		{
			gridView.setAdapter(null);
			libraryAdapter = null;
			showNoDownloadedIssues();

		}
		else
		{
			emptyView.setVisibility(View.GONE);

			// An existing adapter that is still attached is refiltered rather than rebuilt.
			if (libraryAdapter != null && gridView.getAdapter() != null)
			{
				libraryAdapter.applyFilter(issues);
			}
			else
			{
				libraryAdapter = new HomeIssueAdapter(context, issues, this);
				gridView.setAdapter(libraryAdapter);
			}
		}
	}

	private void showNoDownloadedIssues()
	{
		// The grid's own empty view is dropped so only the error view shows.
		gridView.setEmptyView(null);
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorView.setMessage(R.string.pm_no_download_issues);
		errorView.setIcon(R.drawable.error_download);

	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.menu_refresh);
		// Refresh is hidden because this list comes from local storage and title lookups, not one
		// reloadable feed.
		item.setVisible(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList(SAVED_ISSUES_KEY, issues);
	}

	@Override
	public void onMagazineSelected(View view, Magazine magazine)
	{
		// Override if you want different behaviour here
	}


	/**
	 * Takes the chosen issue out of the list and redraws.
	 */
	@Override
	protected void onIssueChosen(Issue issue)
	{
		issues.remove(issue);
		updateList();
	}

	@Override
	public void onIssueSelected(View view, Issue issue)
	{
		// Override if you want different behaviour here
	}


	/**
	 * Returns true when issues were found, or when the storage root exists but is empty (after
	 * redrawing the empty list), so no server lookup starts. Returns false when the root is null
	 * or no folder qualifies.
	 */
	private boolean loadDownloadedIssues()
	{
		ArrayList<Issue> downloaded = new ArrayList<Issue>();

		File dir;
		File files = StorageManager.getStorageRoot(context);

		if (files != null)
		{
			if (files.listFiles() == null || files.listFiles().length == 0)
			{
				updateList();
				return true;
			}

			for (File magFolder : files.listFiles())
			{
				if (magFolder.isDirectory())
				{
					// These two folders under the storage root hold other content, not magazine
					// issues.
					if (!magFolder.getName().equals("store_cache") && !magFolder.getName().equals("galleries"))
					{
						dir = magFolder;

						for (File issueFolder : dir.listFiles())
						{
							if (issueFolder.isDirectory())
							{
								// An issue folder counts only if it holds an issue.bin that
								// IssueStore can load.
								File file = new File(issueFolder.getPath() + File.separator + "issue.bin");
								if (file.exists())
								{
									Issue issue = IssueStore.loadIssue(file);

									if (issue != null)
									{
										// Counts as downloaded at 99 percent or more, or when it
										// has an ePub that is already unpacked, whatever its
										// percentage.
										if (IssueFiles.getDownloadPercent(context, issue) >= 99 || (issue.getHasEPub() && IssueFiles.hasUnpackedEpub(context, issue)))
										{
											downloaded.add(issue);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (downloaded.size() > 0)
		{
			addIssues(downloaded);
			return true;
		}
		else
		{
			return false;
		}


	}


	@Override
	protected HomeIssueAdapter createAdapter()
	{
		// Built on pendingIssues, while updateList builds its adapter on issues.
		return new HomeIssueAdapter(context, pendingIssues, this);
	}

	/**
	 * Filters one title's issues off the main thread. AsyncTask runs the result handler on the
	 * main thread, which adds the issues and raises the title counter.
	 */
	private class LoadDownloadedIssuesTask extends AsyncTask<ArrayList<Issue>, Integer, ArrayList<Issue>>{

		@Override
		protected ArrayList<Issue> doInBackground(ArrayList<Issue>... params) {
			return filterIssues(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Issue> issues) {
			onIssuesFiltered(issues);
		}

		protected ArrayList<Issue> filterIssues(ArrayList<Issue>... params){
			return IssueFilter.filterOnDevice(context, params[0]);
		}

		/**
		 * The counter goes up even when the filter returns null or nothing, so each title ends its
		 * lookup exactly once.
		 */
		protected void onIssuesFiltered(ArrayList<Issue> issues){
			magazinesChecked++;
			Logger.verbose(LOG_TAG, "Magazines checked: " + magazinesChecked);
			if (issues != null && issues.size() > 0)
			{
				addIssues(issues);
			}
			checkAllMagazinesDone();
		}

	}
}
