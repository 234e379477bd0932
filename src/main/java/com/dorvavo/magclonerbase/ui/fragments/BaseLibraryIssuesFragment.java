/*
 * Shows the user's owned issues in a grid with an action-bar filter spinner, either for one
 * magazine or, in latest mode, the user's latest issues. refreshData forces a fetch when the
 * stored last-update day is older than today. reload fetches the list; for a single title it drops
 * unowned issues and builds custom issues on a background task before calling onDataReady, which
 * records today's day. populateIssues copies issues into pendingIssues, hides archived ones when
 * needed, builds the adapter and the filter entries, and filterIssues narrows pendingIssues into
 * the adapter. An empty library shows a get-started panel instead.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.navigation.NavigationListener;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.FilterObject;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclasses supply the grid adapter through createAdapter. The PageNumberCallback side receives
 * per-issue download progress and updates only the matching visible card.
 */
public abstract class BaseLibraryIssuesFragment extends BaseLibraryFragment<Issue> implements PageNumberCallback {

	protected Magazine magazine;
	protected int viewType;
	private static final String TAG4 = "FagmentBaseLibraryIssues";
	/**
	 * Negative sentinel orders for the fixed filter entries. filterIssues checks these three
	 * values before it treats an order as a sub-category order.
	 */
	public static final int FILTER_ALL = -3;
	public static final int FILTER_ON_DEVICE = -2;
	public static final int FILTER_SPECIALS = -1;
	/**
	 * Saved in onSaveInstanceState alongside the view type and the issue list.
	 */
	public static final String LATEST_ISSUES_KEY = "keyislatestissues";
	/**
	 * Spinner entries in display order, so a spinner position indexes this list directly in
	 * filterIssues.
	 */
	private ArrayList<FilterObject> filterObjects;
	protected Boolean storeMenuVisible = false;
	/**
	 * Allows one automatic retry after a failed fetch. The refresh menu item resets it.
	 */
	private boolean retried;
	private View getStartedRoot;
	private ImageView titleImage;
	/**
	 * When set, reload fetches the user's latest issues instead of one magazine's, and
	 * setupFilters shows a fixed title instead of filters.
	 */
	protected boolean latestMode;
	private ActivityBrandedHome brandedHomeActivity;
	/**
	 * Holds one entry per issue as built by CustomIssueTask, with null where an issue is not
	 * custom. It is replaced only by a non-empty result.
	 */
	private ArrayList<CustomIssue> customIssues;
	/**
	 * On the first failure it waits 100 ms and reloads without forcing. On any later failure,
	 * until retried is reset, it shows a general toast.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (retried) {
				DialogHelper.showGeneralToast(context);
			} else {
				retried = true;
				try {
					// Sleeps on whichever thread delivers the error callback before retrying.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reload(false);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the host is not an ActivityBrandedHome the cast fails and the field stays null.
			// The login, voucher, restore and print-subscription buttons navigate through this
			// field.
			brandedHomeActivity = (ActivityBrandedHome) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);

		// Assumes the host is a BaseActivity with a support action bar. The up arrow is shown only
		// on non-tablet devices.
		ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(!AppHelper.isTablet(context));

		setupGetStarted(view);
	}

	@Override
	protected void deleteSelected(final ActionMode mode) {
		DialogHelper.showDownloadDialog(context, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					downloadAll();
				} else {
					dialog.dismiss();
				}

				mode.finish();
			}
		});
	}

	/**
	 * Builds the panel shown when the library is empty. It starts hidden, and only populateIssues
	 * makes it visible. Pocketmags apps, and a library of every title (no magazine), skip everything except hiding it.
	 */
	private void setupGetStarted(View view) {
		getStartedRoot = view.findViewById(R.id.library_get_started_root);
		getStartedRoot.setVisibility(View.GONE);

		if (!AppHelper.isPocketmagsApp(context) && magazine != null) {
			titleImage = (ImageView) view.findViewById(R.id.library_get_started_title_imageview);
			final TextView description = (TextView) view.findViewById(R.id.library_get_started_description);

			// Home navigation goes through the activity cast to NavigationListener, not through
			// brandedHomeActivity.
			Button homepageButton = (Button) view.findViewById(R.id.library_get_started_button_home);
			homepageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((NavigationListener) getActivity()).navigate(NavigationDrawer.Destination.HOME);
				}
			});

			Button loginButton = (Button) view.findViewById(R.id.library_get_started_button_login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brandedHomeActivity.navigate(NavigationDrawer.Destination.LOGIN);
				}
			});

			// The login button is kept only while AccountManager2 says login can be offered.
			if (!AccountManager2.canOfferLogin(context)) {
				loginButton.setVisibility(View.GONE);
			}

			Button voucherButton = (Button) view.findViewById(R.id.library_get_started_button_gift_code);
			voucherButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brandedHomeActivity.navigate(NavigationDrawer.Destination.VOUCHER);
				}
			});

			if (!AppParamPrefs.isVoucherEnabled(context)) {
				voucherButton.setVisibility(View.GONE);
			}

			Button restoreButton = (Button) view.findViewById(R.id.library_get_started_button_restore);
			restoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brandedHomeActivity.navigate(NavigationDrawer.Destination.RESTORE);
				}
			});

			if (!AppParamPrefs.isShowPurchasing(context)) {
				restoreButton.setVisibility(View.GONE);
			}


			// Shown only when the user has a print subscription
			final Button subscribedElsewhere = (Button) view.findViewById(R.id.library_get_started_button_subscribed_elswhere);
			subscribedElsewhere.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					brandedHomeActivity.navigate(NavigationDrawer.Destination.PRINT_SUB);
				}
			});

			// Picks the description wording: the subscription text when at least one subs-info
			// entry comes back, the plain text otherwise. An error leaves the text as laid out.
			MagazineStoreApi.getInstance(context).fetchSubscriptions(context, magazine, new Response.Listener<GetSubscriptions>() {
				@Override
				public void onResponse(GetSubscriptions getSubscriptions) {
					if (getSubscriptions != null && getSubscriptions.getSubsInfoAppData() != null && getSubscriptions.getSubsInfoAppData().size() > 0) {
						description.setText(R.string.library_get_started_description_with_subs);
					} else {
						description.setText(R.string.library_get_started_description);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}, false);

			// This button is only ever made visible here. An error, or a reply without a print
			// subscription, leaves it as laid out.
			MagazineStoreApi.getInstance(context).fetchPrintSubscriptions(context, magazine.getTitleGuid(), new Response.Listener<GetPrintSubs>() {
				@Override
				public void onResponse(GetPrintSubs getPrintSubs) {
					if (getPrintSubs != null && getPrintSubs.value != null && getPrintSubs.value.HasPrintSubscription) {
						subscribedElsewhere.setVisibility(View.VISIBLE);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			});

		}
	}

	////////////////////////////////////////////////////////
	//// Library handling
	///////////////////////////////////////////////////////

	@Override
	protected void refreshData() {
		// Forces a fetch when today's day count is greater than the stored one. Any exception,
		// such as a null magazine, falls back to a normal reload.
		boolean forceRefresh = false;
		try {
			Calendar cal = Calendar.getInstance();
			Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			// Milliseconds divided by 86,400,000 give whole days, so any time 1.5 days after the
			// epoch yields 1. onDataReady stores the same formula, so the two values compare
			// directly.
			long today = date.getTime() / 86400000;
			long lastUpdate = AppPreferences.getTitleLastUpdate(context, magazine.getTitleId());
			if (today > lastUpdate) {
				forceRefresh = true;
			}
		} catch (Exception e) {
		}
		reload(forceRefresh);
	}

	@Override
	protected void reload(boolean forceRefresh) {
		super.reload(forceRefresh);

		// A forced refresh while offline becomes an ordinary fetch.
		final boolean forceFetch = (forceRefresh && DeviceUtils.isNetworkAvailable(context));
		// The start time is used for the analytics timing reported with each successful response.
		final long startTime = System.currentTimeMillis();
		if (latestMode) {
			MagazineStoreApi.getInstance(context).fetchUserLatestIssues(context, new Response.Listener<GetIssueMagazine>() {
				@Override
				public void onResponse(final GetIssueMagazine response) {
					// A null response or value leaves issues unchanged and skips onDataReady.
					// Errors pass to the shared retry listener.
					if (response != null && response.value != null) {
						long duration = System.currentTimeMillis() - startTime;
						AnalyticsTracker.getInstance(context).trackTiming(duration, "GetUserLatestIssues");
						issues = response.value;

						onDataReady();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					errorListener.onErrorResponse(error);
				}
			}, forceFetch);
		} else {
			ContentRequests.getInstance(context).fetchIssues(context, magazine, new Response.Listener<GetIssues>() {
				@Override
				public void onResponse(final GetIssues response) {
					if (response != null) {
						long duration = System.currentTimeMillis() - startTime;
						AnalyticsTracker.getInstance(context).trackTimingWithLabel(duration, "GetIssues", magazine.getName());

						// Keeps only owned issues. It collects them first and removes them
						// afterwards, because removing while iterating the same list would throw
						// ConcurrentModificationException.
						issues = response.getIssuesArray(magazine);
						if (issues != null) {
							final ArrayList<Issue> toRemove = new ArrayList<Issue>();
							for (final Issue issue : issues) {
								if (!issue.isOwned()) {
									toRemove.add(issue);
								}
							}

							issues.removeAll(toRemove);
						}

						// Here onDataReady waits for the custom-issue build and runs from the
						// task's onPostExecute. Latest mode skips this step.
						new CustomIssueTask().execute();
					}
				}
			}, errorListener, forceFetch);
		}
	}

	@Override
	protected void onDataReady() {
		super.onDataReady();

		Calendar cal = Calendar.getInstance();
		// Same day count as refreshData. It is stored only when a magazine is set, so latest mode
		// records nothing.
		Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		long today = date.getTime() / 86400000;

		if (magazine != null) AppPreferences.setTitleLastUpdate(context, today, magazine.getTitleId());
	}

	@Override
	protected void populateIssues() {

		if (issues.size() == 0) {
			// With no issues, Pocketmags apps issue another forced reload. Other apps show the
			// get-started panel and its cover only when purchasing is visible.
			if (AppHelper.isPocketmagsApp(context)) {
				reload(true);
			} else {
				if (AppParamPrefs.isPurchasingVisible(context)) {
					getStartedRoot.setVisibility(View.VISIBLE);
					loadCover();
				}
			}
		} else {
			try {
				// Works on a copy, so removing archived issues and filtering never alter issues,
				// which is what onSaveInstanceState saves.
				pendingIssues = new ArrayList<Issue>(issues);

				// remove archived files
				if (archiveState == ArchiveManager.ArchiveVisibility.HIDDEN)
					ArchiveManager.removeArchivedIssues(context, pendingIssues);

				libraryAdapter = createAdapter();
				gridView.setAdapter(libraryAdapter);

				updateStorageStats();

				int position = 0;
				// Offline, it preselects position 1, the On device entry, because setupFilters
				// always adds All at 0 and On device at 1.
				if (!DeviceUtils.isNetworkAvailable(context)) position = 1;

				setupFilters(position);

			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected abstract HomeIssueAdapter createAdapter();

	/**
	 * Refetches the title's issues without forcing and loads the first issue's low-resolution
	 * cover into the get-started image. This image is assigned only by setupGetStarted for
	 * non-Pocketmags apps with a magazine.
	 */
	private void loadCover() {
		ContentRequests.getInstance(context).fetchIssues(context, magazine, new Response.Listener<GetIssues>() {
			@Override
			public void onResponse(GetIssues getIssues) {
				if (getIssues != null && getIssues.getIssuesArray(magazine) != null && getIssues.getIssuesArray(magazine).size() > 0) {
					ImageLoader.getInstance(context).loadImage(getIssues.getIssuesArray(magazine).get(0).getLowCoverUrl(), titleImage);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		}, false);
	}

	////////////////////////////////////////////////////////
	//// filtering
	///////////////////////////////////////////////////////
	private void setupFilters(int position) {
		// The fragment may be detached by the time an async response arrives, so a null activity
		// or action bar just logs and stops.
		if (getActivity() == null) {
			Logger.error(TAG4, "Activity is null, setupfilters");
			return;
		}

		ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
		if (ab == null) {
			Logger.error(TAG4, "Actionbar is null, setupfilters");
			return;
		}

		//Use the title
		if (latestMode) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(R.string.pm_feature_my_latest_issues);
			return;
		}

		//Nothing to filter without issues
		if (issues == null || issues.size() == 0) {
			return;
		}


		// Rebuilt on every call in this order: All, On device, Specials if any pending issue is
		// special, then the sub-categories.
		filterObjects = new ArrayList<>();

		//Add in "All" and "On device"
		filterObjects.add(new FilterObject(FILTER_ALL, getString(R.string.library_view_all)));
		filterObjects.add(new FilterObject(FILTER_ON_DEVICE, getString(R.string.pm_drawer_on_device)));

		for (Issue i : pendingIssues) {
			if (i.isSpecial()) {
				filterObjects.add(new FilterObject(FILTER_SPECIALS, getString(R.string.specials)));
				break;
			}
		}

		// Adds an entry only when an issue's order differs from the one before it, so only
		// adjacent repeats collapse. For example, orders 2,2,5 give entries for 2 and 5.
		int lastOrder = -1;
		for (Issue i : pendingIssues) {
			if (i.getContentSubCategoryOrder() != lastOrder) {
				filterObjects.add(new FilterObject(i.getContentSubCategoryOrder(), i.getContentSubCategoryName()));
			}
			lastOrder = i.getContentSubCategoryOrder();
		}

		// The selected position maps straight into filterObjects. The position argument sets the
		// initial selection.
		getBaseActivity().showFilters(filterObjects, new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				filterIssues(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		}, position);
	}

	private void filterIssues(final int position) {
		// Hidden first so an earlier empty-on-device message does not stay on screen under a
		// different filter.
		errorView.setVisibility(View.GONE);

		ArrayList<Issue> filteredArray = new ArrayList<>();
		try {
			// All hands pendingIssues to the adapter unchanged. Every other choice builds a new
			// list.
			if (filterObjects.get(position).order == BaseLibraryIssuesFragment.FILTER_ALL) {
				libraryAdapter.applyFilter(pendingIssues);
			} else {

				if (filterObjects.get(position).order == BaseLibraryIssuesFragment.FILTER_ON_DEVICE) {
					filteredArray = IssueFilter.filterOnDevice(context, pendingIssues);
				} else if (filterObjects.get(position).order == BaseLibraryIssuesFragment.FILTER_SPECIALS) {
					for (Issue i : pendingIssues) {
						if (i.isSpecial()) {
							filteredArray.add(i);
						}
					}
				} else {
					// Sub-category entries match on order alone, and the sentinel orders have
					// already been handled above.
					for (Issue i : pendingIssues) {
						if (i.getContentSubCategoryOrder() == filterObjects.get(position).order) {
							filteredArray.add(i);
						}
					}
				}

				libraryAdapter.applyFilter(filteredArray);

				// Only an empty On device result shows the error view. Other empty results just
				// leave the grid empty.
				if (filterObjects.get(position).order == BaseLibraryIssuesFragment.FILTER_ON_DEVICE && filteredArray.size() == 0) {
					errorView.setVisibility(View.VISIBLE);
					errorView.setMessage(R.string.pm_no_download_issues);
					errorView.setIcon(R.drawable.error_download);
				}
			}
		} catch (Exception e) {
		}
	}

	////////////////////////////////////////////////////////
	//// Menus
	///////////////////////////////////////////////////////
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.library_menu, menu);

		// The archived toggle is kept for later use but is shown only in Pocketmags apps.
		viewArchivedItem = menu.findItem(R.id.menu_view_archived);

		if (!AppHelper.isPocketmagsApp(context)) {
			menu.findItem(R.id.menu_view_archived).setVisible(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem store = menu.findItem(R.id.menu_store);
		// Store visibility follows storeMenuVisible whenever the inflated menu contains the item.
		if (store != null) store.setVisible(storeMenuVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// Reports up navigation as unhandled so another handler can act on it.
				handled = false;
				break;

			case R.id.menu_refresh:
				// A manual refresh restores the automatic retry. It does nothing when offline or
				// while a load is already running.
				retried = false;
				if (DeviceUtils.isNetworkAvailable(context) && !loading) {
					reload(true);
				}
				break;

			case R.id.menu_help:
				break;

			case R.id.menu_view_archived:
				// Flips the check state, sets archiveState to match, stores the choice through
				// IssueFilter and repopulates from the current issues without fetching.
				item.setChecked(!item.isChecked());
				if (item.isChecked()) {
					archiveState = ArchiveManager.ArchiveVisibility.SHOWN;
				} else {
					archiveState = ArchiveManager.ArchiveVisibility.HIDDEN;
				}

				IssueFilter.setShowArchived(getActivity(), item.isChecked());

				populateIssues();

				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	////////////////////////////////////////////////////////
	//// Lifecycle
	///////////////////////////////////////////////////////

	@Override
	public void onResume() {
		// Refreshes the cards from current adapter data before the base resume logic runs.
		if (libraryAdapter != null) libraryAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("view_type", viewType);
		outState.putParcelableArrayList("issues", issues);
		outState.putBoolean(LATEST_ISSUES_KEY, latestMode);
	}

	@Override
	public void onPageNumber(int issueId) {
		// Finds the issue among the grid's current items, which follow the active filter. It then
		// converts that position to a child index by subtracting the first visible position.
		if (libraryAdapter == null) return;

		//find the position
		int issuePositionInArray = -1;
		// Maps the issue id to its position in the grid, which follows the active filter.
		for (int i = 0; i < gridView.getCount(); i++) {
			if (((Issue) gridView.getItemAtPosition(i)).getId() == issueId) {
				issuePositionInArray = i;
				break;
			}
		}

		if (issuePositionInArray == -1) return;

		//Only a visible card has a child view to update
		try {
			int firstView = gridView.getFirstVisiblePosition();
			// For example, an issue at grid position 12 with the first visible position at 8 is
			// child 4. An off-screen card has no child, and the resulting exception is caught.
			int fixedPosition = issuePositionInArray - firstView;
			View v = gridView.getChildAt(fixedPosition);

			Logger.verbose("BaseLibraryIssues", "fixedPosition = " + fixedPosition);

			IssuePinProgress progress = (IssuePinProgress) v.findViewById(R.id.card_issue_progress);
			libraryAdapter.updatePinProgress(issuePositionInArray, progress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onIssueClicked(View v, final int position) {
		// The position is a grid position, so it refers to the filtered list.
		final Issue issue = (Issue) gridView.getItemAtPosition(position);
		IssueFilter.handleIssue(context, issue, v, activityCallbacks.getDownloadStatus().getDownloadService(), issueSelectionListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageView image = (ImageView) view.findViewById(R.id.card_imageview_cover);
		Issue obj = (Issue) gridView.getItemAtPosition(position);
		if (obj != null) {
			// Opens the issue with a scale-up animation from its cover image. A null item is
			// ignored.
			IssueOpener.openIssue(context, obj, activityCallbacks.getDownloadStatus().getDownloadService(), AnimationOptions.makeScaleUpBundle(image), "LibraryIssues");
		}
	}

	@Override
	protected void refreshViews() {
		if (libraryAdapter != null) {
			libraryAdapter.notifyDataSetChanged();
		}
	}

	private void downloadAll() {
		// Opens each selected issue through the base class's openIssue.
		for (Issue issue : selectedItems) {
			openIssue(issue);
		}
	}

	@Override
	protected void onIssueChosen(Issue issue) {
		// Rebuilds the grid and filters from the current issues.
		populateIssues();
	}

	/**
	 * Builds custom issues off the main thread, then continues the reload on the main thread
	 * through onPostExecute.
	 */
	private class CustomIssueTask extends AsyncTask<Void, Integer, ArrayList<CustomIssue>> {

		@Override
		protected ArrayList<CustomIssue> doInBackground(Void... params) {
			return buildCustomIssues(params);
		}

		@Override
		protected void onPostExecute(ArrayList<CustomIssue> result) {
			onCustomIssuesLoaded(result);
		}

		protected ArrayList<CustomIssue> buildCustomIssues(Void... params) {
			ArrayList<CustomIssue> customIssuesTemp;
			if (issues == null) {
				customIssuesTemp = null;
			} else {
				customIssuesTemp = new ArrayList<CustomIssue>();
				CustomIssueBuilder data = new CustomIssueBuilder(context);
				// Iterates a copy so a reassignment of issues during the build does not affect the
				// loop.
				final ArrayList<Issue> issuesCopy = new ArrayList<Issue>(issues);
				for (Issue issue : issuesCopy) {
					try {
						// An entry is built only for an owned, custom issue when a screen size is
						// known. Every other issue, and every failed build, adds null, so the
						// result has one entry per issue.
						if (issue.isOwned() && (DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE) && issue.isCustom()) {
							CustomIssue customIssue = data.build(issue, false);
							customIssuesTemp.add(customIssue);
						} else {
							customIssuesTemp.add(null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						customIssuesTemp.add(null);
					}
				}
			}
			return customIssuesTemp;
		}

		protected void onCustomIssuesLoaded(ArrayList<CustomIssue> result) {
			super.onPostExecute(result);
			// A null or empty result keeps the previous customIssues, but onDataReady runs either
			// way.
			if (result != null && result.size() > 0) {
				customIssues = result;
			}
			onDataReady();
		}
	}
}
