/*
 * Fetches the issue's table of contents from the server once, at construction. It fills a list
 * view with the result and jumps the reader to a page when a row is tapped. The contents menu item
 * is shown only after a non-empty response. The response may arrive before or after bindMenuItem,
 * so both paths set the item's visibility, and setMenuItemVisible does nothing until an item is
 * bound.
 */
package com.dorvavo.magclonerreader.reader.controllers;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Contents;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueContents;
import com.dorvavo.magclonerreader.reader.adapters.ContentsAdapter;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.reader.callbacks.ReaderHost;
import com.dorvavo.magclonerreader.request.ContentRequests;

import java.util.ArrayList;

/**
 * This class loads the issue contents from V5. If we get good data, the contents are added to our listview.
 * The contents are available as an actionbar item; if there are none, the item is hidden.
 */
public class ContentsPanel {

	private Context context;
	private ReaderHost callback;
	private ListView listView;
	private Issue issue;
	/**
	 * Set only when the server returns a non-empty list, so a non-null value means contents exist.
	 */
	private ArrayList<Contents> contents;
	private MenuItem menuItem;

	public ContentsPanel(Context context, ReaderHost callback, Issue issue, ReadMagazine activity) {
		this.context = context;
		this.callback = callback;
		this.issue = issue;
		attachListView(activity);
		loadContents();
	}


	/**
	 * Works like the activity constructor but finds the list inside the given view.
	 */
	public ContentsPanel(Context context, ReaderHost callback, Issue issue, View view) {
		this.context = context;
		this.callback = callback;
		this.issue = issue;
		attachListView(view);
		loadContents();
	}

	public void bindMenuItem(MenuItem menuContents) {
		this.menuItem = menuContents;
		// Covers a response that arrived before the menu item was bound.
		setMenuItemVisible(contents != null);
	}

	private void attachListView(View view) {
		this.listView = (ListView) view.findViewById(AppResources.IdRes.contentsList);
		wireItemClicks();
	}

	private void attachListView(ReadMagazine activity) {
		this.listView = (ListView) activity.findViewById(AppResources.IdRes.contentsList);
		wireItemClicks();
	}

	private void wireItemClicks() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Taps go to the entry's PageNumber. contents is assigned before the adapter is
				// created, so every tapped row has an entry.
				Contents obj = contents.get(pos);
				if (obj != null) {
					callback.goToPage(obj.PageNumber);
				}
			}
		});
	}

	/**
	 * This method loads the contents from server method
	 */
	private void loadContents() {

		ContentRequests serverVolley = ContentRequests.getInstance(context);

		serverVolley.fetchIssueContents(context, issue, new Response.Listener<GetIssueContents>() {
			@Override
			public void onResponse(GetIssueContents response) {
				// A null response leaves the menu item as it is.
				if (response != null) {
					showContents(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request hides the item, or keeps it hidden if none is bound yet.
				setMenuItemVisible(false);
			}
		}, false);

	}

	private void showContents(GetIssueContents issueContents) {
		// An empty or missing list hides the item and keeps any earlier contents and adapter.
		if (issueContents.value != null && issueContents.value.size() > 0) {

			// show contents menu item
			setMenuItemVisible(true);

			// Populate listview with Contents
			contents = issueContents.value;

			ContentsAdapter adapter = new ContentsAdapter(contents, context, issue);

			if (listView != null) {
				listView.setAdapter(adapter);
			}

		} else {
			setMenuItemVisible(false);
		}

	}

	private void setMenuItemVisible(boolean visible) {
		if (menuItem != null) {
			menuItem.setVisible(visible);
		}
	}
}
