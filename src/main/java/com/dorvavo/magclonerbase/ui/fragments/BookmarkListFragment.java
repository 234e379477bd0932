/*
 * Lists the bookmarks of one issue in a grid, reading them from BookmarkStore by the issue's guid.
 * Tapping a bookmark opens the issue at that page, and the card action offers a popup whose delete
 * item removes the bookmark and reloads the list. When a load finds no bookmarks, the parent
 * fragment is notified through OnCompleteListener. A download-service helper is bound while the
 * fragment is resumed.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.callbacks.OnCompleteListener;
import com.dorvavo.magclonerbase.ui.adapters.BookmarkAdapter;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.bookmarks.BookmarkStore;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.ui.BaseFragment;

import java.util.ArrayList;

public class BookmarkListFragment extends BaseFragment implements IssueMagazineClickListener {
	// Store instance variables
	private GridView gridView;
	public Issue issue;
	private ArrayList<Bookmark> bookmarks;
	private BookmarkAdapter bookmarkAdapter;
	private OnCompleteListener parentFragment;

	private DownloadServiceTool downloader;

	private static final String ISSUE_ARG = "issue";

	/**
	 * The issue travels as a parcelable argument under ISSUE_ARG, and onCreateView reads it back.
	 */
	public static BookmarkListFragment newInstance(Issue issue) {
		BookmarkListFragment fragment = new BookmarkListFragment();
		final Bundle args = new Bundle();
		args.putParcelable(ISSUE_ARG, issue);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Converts the bookmark record into an Issue so both factories store the same argument type.
	 */
	public static BookmarkListFragment newInstanceFromBookmark(PMBookmarkIssue bookmarkList) {
		BookmarkListFragment fragment = new BookmarkListFragment();
		final Issue issue = new Issue(bookmarkList);
		final Bundle args = new Bundle();
		args.putParcelable(ISSUE_ARG, issue);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Created before the container check, so it exists even when no view is returned. Its
		// callbacks do nothing and supply no handlers.
		downloader = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
			@Override
			public void onServiceReady() {

			}

			@Override
			public Handler getIssueHandler() {
				return null;
			}

			@Override
			public Handler getCustomIssueHandler() {
				return null;
			}
		});
		// Without a container no view is built and the grid stays unassigned.
		if (container == null) {
			return null;
		}

		issue = getArguments().getParcelable(ISSUE_ARG);

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_bookmark_list, container, false);
		gridView = (GridView) view.findViewById(R.id.bookmarkGrid);
		gridView.setVisibility(View.VISIBLE);
		// The GridView shows this view whenever the adapter is empty.
		gridView.setEmptyView(view.findViewById(R.id.empty));
		gridView.setOnItemClickListener(new BookmarkItemClickListener());
		loadBookmarks();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The parent fragment must implement OnCompleteListener, or this cast throws.
		parentFragment = (OnCompleteListener) getParentFragment();
	}

	private void loadBookmarks() {
		// Opens and closes the store on every load, including the reload after a delete.
		BookmarkStore db = new BookmarkStore(getActivity());
		db.open();
		bookmarks = db.getBookmarks(issue.getGuid());
		db.close();

		// The first load runs from onCreateView, before onStart sets parentFragment, so the parent
		// is cast directly here. A delete that empties the list also triggers this.
		if (bookmarks.size() == 0) {
			((OnCompleteListener) getParentFragment()).onComplete();
		}

		// A new adapter is built on every load instead of updating the old one.
		bookmarkAdapter = new BookmarkAdapter(getActivity(), bookmarks, issue, this);
		gridView.setAdapter(bookmarkAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Help is consumed without any action.
			case R.id.menu_help:
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (downloader != null) {
			downloader.bind(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (downloader != null) {
			downloader.unbind(getActivity());
		}
	}

	@Override
	public void onIssueClicked(View v, final int position) {
		// Delete removes the bookmark by issue guid and page, then reloads the list and adapter.
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_delete:
						Bookmark obj = (Bookmark) gridView.getItemAtPosition(position);
						BookmarkStore db = new BookmarkStore(getActivity());
						db.open();
						db.removeBookmark(obj.issueGuid, obj.page);
						db.close();

						loadBookmarks();
						break;
				}

				return true;
			}
		});
		popup.inflate(R.menu.popup_bookmarks);
		popup.show();
	}

	private class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The page is read from bookmarks at the same position, which matches because the
			// adapter is built from that list.
			Bookmark bookmarkObject = (Bookmark) bookmarkAdapter.getItem(position);

			if (bookmarkObject != null) {
				// Opens the issue at the bookmarked page with no download service and no animation
				// bundle.
				IssueOpener.openIssue(getActivity(), issue, null, null, bookmarks.get(position).page, "Boomarks", 1);
			}
		}
	}

	/**
	 * Not used by this fragment.
	 */
	@Override
	public void onIssueSelected(View v, Issue issue) {

	}

	@Override
	public void onMagazineSelected(View v, Magazine magazine) {

	}
}
