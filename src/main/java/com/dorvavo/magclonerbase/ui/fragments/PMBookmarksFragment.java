/*
 * Shows the user's bookmarked issues in a sliding two-pane layout. The left list is read from
 * BookmarkStore. Choosing a bookmark fetches the magazine's issues over the network, finds the one
 * with the same GUID, and shows a BookmarkListFragment for it in the right pane. bindViews must
 * run before loadBookmarks, which needs the views, context and issueManager set in onCreateView
 * and onActivityCreated. loadBookmarks runs again on onComplete, and each load selects the first
 * bookmark.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.callbacks.OnCompleteListener;
import com.dorvavo.magclonerbase.pm.adapters.BookmarkAdapter;
import com.dorvavo.magclonerreader.bookmarks.BookmarkStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.util.AppHelper;

import java.util.ArrayList;

public class PMBookmarksFragment extends BaseFragment implements OnCompleteListener, PageNumberCallback {

	private SlidingPaneLayout slidingPane;
	private ListView issueList;
	private FrameLayout rightPane;
	/**
	 * Becomes false once the first detail fragment is placed, so later replacements leave the pane
	 * where the user put it.
	 */
	private boolean firstOpen = true;
	private Context context;
	private ArrayList<PMBookmarkIssue> bookmarks;
	private ProgressBar progressBar;
	private ContentRequests issueManager;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pm_bookmarks, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context and issueManager must be set before loadBookmarks, which uses both directly and
		// through openBookmark.
		context = getActivity();
		issueManager = ContentRequests.getInstance(context);
		loadBookmarks();
	}

	private void bindViews(View v){
		slidingPane = (SlidingPaneLayout) v.findViewById(R.id.sliding_pane_layout);
		issueList = (ListView) v.findViewById(R.id.pmBookmarksIssueList);
		issueList.setEmptyView(v.findViewById(R.id.empty));
		issueList.setOnItemClickListener(new BookmarkClickListener());
		slidingPane.setPanelSlideListener(new PanelStateListener());
		rightPane = (FrameLayout) v.findViewById(R.id.right_pane);
		// The right pane stays hidden until showIssue has an issue to display.
		rightPane.setVisibility(View.GONE);
		slidingPane.setShadowResourceLeft(R.drawable.shadow_rtl);
		slidingPane.setShadowResourceRight(R.drawable.shadow_rtl);
		slidingPane.setSliderFadeColor(Color.argb(150, 229, 229, 229));
		progressBar = (ProgressBar) v.findViewById(R.id.pm_bookmarks_loading);
	}

	/**
	 * Reads synchronously: the store is opened, queried and closed before the adapter is set. A
	 * null result clears the list, hides the detail pane and opens the list pane so the empty view
	 * shows. A non-null result selects the first bookmark.
	 */
	private void loadBookmarks() {
		// load the bookmarks from the DB
		progressBar.setVisibility(View.VISIBLE);
		BookmarkStore db = new BookmarkStore(context);
		db.open();
		bookmarks = db.getPocketmagBookmarks();
		db.close();

		if(bookmarks != null){
			issueList.setAdapter(new BookmarkAdapter(context, bookmarks, false));
			openBookmark(0);
		} else {
			issueList.setAdapter(null);
			rightPane.setVisibility(View.GONE);
			slidingPane.openPane();
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The bookmark list shows no download progress, so page updates are ignored here.
	 */
	@Override
	public void onPageNumber(int issueId) {
	}

	@Override
	public void onComplete() {
		// Re-reads the store, so the list and the first-bookmark selection reflect any change.
		loadBookmarks();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up opens the pane while it is closed and is consumed, so the event does not reach the parent handler.
		if (item.getItemId() == android.R.id.home && !slidingPane.isOpen()){
			slidingPane.openPane();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class BookmarkClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The fetch is asynchronous, so the pane closes at once and the detail appears only
			// when the response arrives.
			openBookmark(position);
			slidingPane.closePane();
		}
	}

	/**
	 * The position indexes bookmarks as the list stands when the response arrives. The issue is
	 * matched by GUID and the first match is shown. A null response, a missing issue array, an
	 * error response or a thrown exception leaves the screen unchanged.
	 */
	public void openBookmark(final int position) {

		final Magazine magazine = AppHelper.createMagazine(getActivity());
		try {
			issueManager.fetchIssues(context, magazine, new Response.Listener<GetIssues>() {
				@Override
				public void onResponse(GetIssues result) {
					if (result == null || result.getIssuesArray(magazine) == null) return;

					for (Issue issue : result.getIssuesArray(magazine)) {
						if (issue.getGuid().equals(bookmarks.get(position).issueGuid)) {
							showIssue(issue);
							break;
						}
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void showIssue(Issue issue) {
		try {
			rightPane.setVisibility(View.VISIBLE);
			BookmarkListFragment fragment = (BookmarkListFragment) getChildFragmentManager().findFragmentById(R.id.right_pane);

			// A new fragment is made only when none exists or the current one shows a different
			// issue, so choosing the same bookmark again keeps the existing fragment.
			if (fragment == null || !fragment.issue.equals(issue)) {
				//Start the fragment!
				fragment = BookmarkListFragment.newInstance(issue);
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.right_pane, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();

				if(firstOpen) {
					slidingPane.openPane();
					firstOpen = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both callbacks are empty, so sliding the pane triggers nothing here.
	 */
	private class PanelStateListener extends SlidingPaneLayout.SimplePanelSlideListener {

		@Override
		public void onPanelOpened(View panel) {
		}

		@Override
		public void onPanelClosed(View panel) {
		}
	}


}
