/*
 * Searches all issues of one title and lists the matching issues beside a detail pane. The
 * activity takes a list of Issue objects and a title id from its launch intent or from
 * system-search app data. It sends the query through ContentRequests and links each returned
 * SearchIssue to the Issue with the same id, so rows can show a thumbnail and synopsis. Picking a
 * row puts a SearchIssueUi.SearchIssueFragment for that SearchIssue in the detail pane and slides
 * the list away; Up slides it back before leaving. The search result and issue list are saved with
 * instance state, so a recreated activity redraws without a new request.
 */
package com.dorvavo.magclonerreader.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitle;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitleResults;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

public class SearchTitleUi extends BaseActivity {
    private static final String ISSUES_KEY = "issues";
    private static final String TITLE_ID_KEY = "titleid";
    private static final String SEARCH_TITLE_KEY = "search_title";

    private SlidingPaneLayout panes;
    private ListView list;
    private ArrayList<Issue> issues;
    private TextView messageText;
    /**
     * Called by PanelListener and LayoutListener as the pane opens and closes.
     */
    private ActionBarHelper actionBarHelper;
    /**
     * Last search payload; its SearchIssue entries gain Issue references when showResults merges
     * them.
     */
    private SearchTitle searchTitle;
    private IssueAdapter adapter;
    private String titleId;
    private SearchView searchView;
    private String query;
    private View progressView;


   @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setContentView(AppResources.LayoutIds.search_title_activity);

        panes = (SlidingPaneLayout) findViewById(AppResources.IdRes.sliding_pane);
        messageText = (TextView) findViewById(AppResources.IdRes.search_message);
        progressView = findViewById(AppResources.IdRes.loading);
        list = (ListView) findViewById(AppResources.IdRes.issue_list);
        // The loading view as empty view shows progress whenever the list has no adapter or no
        // rows; showEmpty and showError hide it.
        list.setEmptyView(findViewById(AppResources.IdRes.loading));
        list.setOnItemClickListener(new ItemClickListener());
        panes.setPanelSlideListener(new PanelListener());
        // The list pane starts open so results are visible before any issue is picked.
        panes.openPane();
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.configureActionBar();

        // Sync the action bar with the pane state once the layout is done
        panes.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());

        // With saved state, a stored search result is redrawn without a request; if none was
        // stored, the launch intent is handled again. getIntent() here is the launching intent,
        // because onNewIntent in this class does not call setIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent(), false);
        }
        else {
            searchTitle = savedInstanceState.getParcelable(SEARCH_TITLE_KEY);
            issues = savedInstanceState.getParcelableArrayList(ISSUES_KEY);
            if (searchTitle == null) {
                handleIntent(getIntent(), false);
            }
            else {
                showResults();
            }
        }
    }


    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent, true);
    }

    /**
     * The launch intent carries the issues and title id as extras, while a system search carries
     * them in the SearchManager.APP_DATA bundle that onSearchRequested built. A missing title id
     * falls back to a string resource. Without an issue list, nothing is searched and the failure
     * message is shown.
     */
    private void handleIntent(final Intent intent, final boolean newIntent) {
        if(!newIntent) {
            issues = intent.getParcelableArrayListExtra(ISSUES_KEY);
            titleId = intent.getStringExtra(TITLE_ID_KEY);
        }
        else {
            final Bundle b = intent.getBundleExtra(SearchManager.APP_DATA);
            issues = b.getParcelableArrayList("issues");
            titleId = b.getString("titleid");
        }

        if (titleId == null) {
            titleId = getString(AppResources.StringRes.default_title_id);
        }

        if (issues == null) {
            showEmpty();
        }
        else {
            query = intent.getStringExtra("query");
            // searchView is null until the menu exists; in that case onCreateOptionsMenu applies
            // query itself.
            if (searchView != null) {
                searchView.setQuery(query, false);
                searchView.setIconified(false);
                searchView.clearFocus();
            }

            runSearch();
        }
    }

    /**
     * A null query makes no request. Otherwise the query is sent with the title id. A payload is
     * stored and drawn, and a response without one shows the no-results text. A network error
     * shows the failure message.
     */
    private void runSearch() {
        if (query == null) {
            showEmpty();
        }
        else {
            final ContentRequests dataVolley = ContentRequests.getInstance(this);

            dataVolley.searchTitles(SearchTitleUi.this, query, titleId,
                    new Response.Listener<SearchTitleResults>() {
                        @Override
                        public void onResponse(final SearchTitleResults response) {

                            if (response != null && response.payload != null) {
                                searchTitle = response.payload;

                                showResults();
                            }
                            else {
                                showError();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            showEmpty();
                        }
                    });


       }
    }


    /**
     * A missing or empty issue list in the payload is shown like a failed search.
     */
    private void showResults() {
        if (searchTitle == null || searchTitle.Issues == null || searchTitle.Issues.size() == 0) {
            showEmpty();
        }
        else {

            // Merge issues
            for (final SearchIssue searchIssue : searchTitle.Issues) {
                // Each SearchIssue gets the first Issue whose id equals its Id; one with no match
                // keeps whatever issue it had. For example, results with Ids 7 and 9 against
                // issues with ids 9 and 12 link only the entry with Id 9.
                for (final Issue issue : issues) {
                    if (issue.getId() == searchIssue.Id)  {
                        searchIssue.issue = issue;
                        break;
                    }
                }
            }

            // A detail fragment with no adapter yet was restored with the activity and keeps its issue.
            final boolean restored = adapter == null && getSupportFragmentManager().findFragmentById(AppResources.IdRes.issue_fragment) != null;
            // A fresh adapter over the merged list each time; the restored flag above must be
            // computed before this line, since it tests adapter for null.
            adapter = new IssueAdapter(searchTitle.Issues, this);
            list.setAdapter(adapter);

            // The first issue is opened in the detail pane right away, unless a restored one is shown.
            if (!restored) {
                showIssue(0);
            }
        }
    }



    /**
     * Clears the list and hides the progress view so only the failure message remains.
     */
    private void showEmpty() {
        list.setAdapter(null);
        progressView.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(AppResources.StringRes.search_failed);
    }

    /**
     * Keeps the current adapter and shows the no-results string followed by the query in single
     * quotes.
     */
    private void showError() {
        progressView.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);

        String text = getString(AppResources.StringRes.search_no_results) + " '" + query +"'";

        messageText.setText(text);

    }


    /**
     * The detail fragment is replaced only when none exists or it holds a different SearchIssue
     * object than the one at position, so tapping the row already shown keeps the fragment. Any
     * exception from the lookup or the transaction is printed, and the pane is left as it was.
     */
    private void showIssue(final int position) {
        SearchIssueUi.SearchIssueFragment fragment = (SearchIssueUi.SearchIssueFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.issue_fragment);

        try {
            if (fragment == null || fragment.getSearchIssue() != searchTitle.Issues.get(position)) {
                fragment = SearchIssueUi.SearchIssueFragment.newInstance(searchTitle.Issues.get(position));
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(AppResources.IdRes.issue_fragment, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called before a new search so the previous issue's hits do not stay beside the new list.
     */
    private void removeIssueFragment() {
        SearchIssueUi.SearchIssueFragment fragment = (SearchIssueUi.SearchIssueFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.issue_fragment);
        if (fragment != null) {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // When the list pane is closed, Up reopens it instead of leaving. When it is open, Up
        // finishes the activity; this includes a layout where both panes fit, where isOpen reports
        // true.
        if (item.getItemId() == android.R.id.home && !panes.isOpen()) {
            panes.openPane();
            handled = true;
        }
        else if (item.getItemId() == android.R.id.home && panes.isOpen()) {
            finish();
            handled = super.onOptionsItemSelected(item);
        }
        else {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == AppResources.IdRes.menu_search) {
            onSearchRequested();
            handled = true;
            }
        else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saving searchTitle and issues lets onCreate redraw results after recreation without
        // another request.
        outState.putParcelable(SEARCH_TITLE_KEY, searchTitle);
        outState.putParcelableArrayList(ISSUES_KEY, issues);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuRes.search, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(AppResources.IdRes.menu_search));
        searchView.setQueryHint(getString(AppResources.StringRes.search_hint));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(false);

        if (query != null) {
            searchView.setQuery(query, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        // Returning true stops the SearchView from launching its own search intent; the query goes
        // through submitQuery instead.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(final String query)
            {
                searchView.clearFocus();
                submitQuery(query);
                return true; }

            @Override
            public boolean onQueryTextChange(final String newText)
            {
                return false;
            }
        });

        return true;
    }

    /**
     * Starts the system search; the submitted query comes back through onNewIntent, where
     * handleIntent reads these keys from the app data.
     */
    @Override
    public boolean onSearchRequested() {
        final Bundle appSearchData = new Bundle();
        // The issues and the current title id go into app data.
        appSearchData.putParcelableArrayList(ISSUES_KEY, issues);
        appSearchData.putString(TITLE_ID_KEY, titleId);

        startSearch(null, false, appSearchData, false);
        return false;
    }

   /**
    * Puts the screen into its loading state before the request: message hidden, progress shown,
    * list cleared and old detail fragment removed. The query is stored so showError and the search
    * box use the new text.
    */
   private void submitQuery(String query) {
        messageText.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        this.query = query;
        list.setAdapter(null);

        removeIssueFragment();
        runSearch();
    }


    /**
     * Loads the tapped issue into the detail pane, then closes the list pane so the detail comes
     * into view.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            showIssue(position);
            panes.closePane();

        }
    }


    /**
     * Forwards each finished slide to the matching action bar hook.
     */
    private class PanelListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override public void onPanelOpened(View panel) {
            actionBarHelper.showOpenState();
        }
        @Override public void onPanelClosed(View panel) {
            actionBarHelper.showClosedState();
        }
    }


    /**
     * After the first layout pass the pane's open state is settled; the listener then removes
     * itself so later layouts do not call refreshState again.
     */
    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            actionBarHelper.refreshState();
            panes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Wraps the support action bar; configureActionBar enables the Up button that
     * onOptionsItemSelected handles.
     */
    private class ActionBarHelper {
        private final ActionBar actionBar;

        ActionBarHelper() {
            actionBar = getSupportActionBar();
        }

        public void configureActionBar() {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }


        public void showOpenState() {
        }

        public void showClosedState() {
        }

        /**
         * Picks the open or closed hook from panes.isOpen(), the same hooks PanelListener calls on
         * each slide.
         */
        public void refreshState() {
            if (!panes.isOpen()) {
                showClosedState();
            }
            else {
                showOpenState();
            }
        }
    }

    /**
     * Lists the SearchIssue entries. Each row shows the issue name and, when an Issue was merged
     * in, that issue's first-page low-resolution image and synopsis.
     */
    private class IssueAdapter extends BaseAdapter {

        private ArrayList<SearchIssue> issues;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public IssueAdapter(ArrayList<SearchIssue> searchIssues, Context context) {
            issues = searchIssues;
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
        }

        @Override
        public int getCount() {
            return issues != null ? issues.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            try {
                return issues.get(position);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // Every row has id 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            IssueViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(AppResources.LayoutIds.search_issue_item, parent, false);
                holder = new IssueViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(AppResources.IdRes.thumbnail);
                holder.synopsis = (TextView) convertView.findViewById(AppResources.IdRes.description);
                holder.title = (TextView) convertView.findViewById(AppResources.IdRes.title_name);
                convertView.setTag(holder);
            }
            else {
                holder = (IssueViewHolder) convertView.getTag();
            }

            // Cancels an image request still in flight for the row this view showed before, so its
            // image cannot land here.
            if (holder.request != null) {
                holder.request.cancel();
            }

            try {
                holder.title.setText(issues.get(position).Name);
                // Unmatched entries clear thumbnail and synopsis so a recycled row shows nothing
                // of its previous issue.
                if (issues.get(position).issue == null) {
                    holder.thumbnail.setImageDrawable(null);
                    holder.synopsis.setText("");
                }
                else {
                    // Page 0 of the merged issue serves as the thumbnail; the handle is kept so a
                    // later reuse can cancel it.
                    holder.request = imageLoader.loadImage(issues.get(position).issue.getLowPageUrl(0), holder.thumbnail, false);
                    holder.synopsis.setText(issues.get(position).issue.getIssueSynopsis());
                }
            }
            catch (final NullPointerException ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        private class IssueViewHolder {
            public ImageRequestHolder.CancelableRequest request;
            public ImageView thumbnail;
            public TextView synopsis;
            public TextView title;
        }
    }
}
