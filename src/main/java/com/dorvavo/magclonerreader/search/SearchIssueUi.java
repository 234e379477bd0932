/*
 * Searches within one magazine issue and returns the chosen page to the caller. The issue and
 * query can come from three places: the launch intent, a query submitted in the SearchView, or
 * system-search app data delivered to onNewIntent. Each time, the activity replaces its content
 * with a fresh SearchIssueFragment built from those extras. The fragment either runs the query
 * through ContentRequests or shows a SearchIssue that already holds results. Tapping a hit sets
 * result code 5001 with the page number and issue, then finishes. SearchTitleUi also embeds
 * SearchIssueFragment as its detail pane.
 */
package com.dorvavo.magclonerreader.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssueResults;
import com.dorvavo.magclonerreader.datamodel.v5.SearchPage;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public class SearchIssueUi extends BaseActivity {

    /**
     * Key shared by launch extras, system-search app data and fragment arguments; under it the
     * fragment may find either an Issue or a SearchIssue.
     */
    private static final String ISSUE_KEY = "issue";
    public static final String PAGE_KEY = "page";
    private Issue issue;
    private SearchView searchView;
    private String query;

    /**
     * Launches for a result with request code 5002; when a page is picked, the caller's
     * onActivityResult gets result code 5001 with the page number under PAGE_KEY and the issue
     * under ISSUE_KEY.
     */
    public static void start(Activity activity, final String query, final Issue issue) {
        final Intent i = new Intent(activity, SearchIssueUi.class);
        i.putExtra("query", query);
        i.putExtra(ISSUE_KEY, issue);
        activity.startActivityForResult(i, 5002);
    }

    /**
     * Builds an app-data bundle for a system search aimed at this screen; the issue comes back
     * through handleIntent's newIntent branch, which finishes the activity if the bundle is
     * missing.
     */
    public static Bundle buildSearchData(final Issue issue) {
        final Bundle appSearchData = new Bundle();
        appSearchData.putParcelable(ISSUE_KEY, issue);

        return appSearchData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // searchView is still null here because the menu is built later, so onCreateOptionsMenu
        // applies the query to the search box itself.
        handleIntent(getIntent(), false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent keeps getIntent() pointing at the latest search, so later reads agree with
        // what is shown.
        setIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * For the launch intent and for submitQuery, the issue is read straight from the extras. For a
     * system search it is read from the SearchManager.APP_DATA bundle, because onSearchRequested
     * put it there. Either way the query is read from the "query" extra, the same key
     * SearchManager.QUERY uses.
     */
    private void handleIntent(final Intent intent, boolean newIntent) {
        if(!newIntent)
            issue = intent.getParcelableExtra(ISSUE_KEY);
        else {
            final Bundle b = intent.getBundleExtra(SearchManager.APP_DATA);
            if (b == null) {
                finish();
                return;
            }

            issue = b.getParcelable(ISSUE_KEY);
        }

        query = intent.getStringExtra("query");
        // Expands the box with the query shown and drops focus so the soft keyboard stays hidden.
        if (searchView != null && query != null) {
            searchView.setQuery(query, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }


        final SearchIssueFragment fragment = new SearchIssueFragment();
        // The fragment reads "issue" and "query" from these arguments, so both keys must match what
        // the fragment expects.
        final Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        args.putParcelable(ISSUE_KEY, issue);
        fragment.setArguments(args);

        // Replacing rather than adding means each search leaves exactly one result fragment in the
        // content area instead of stacking them.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller sees RESULT_CANCELED and no page.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == AppResources.IdRes.menu_search) {
            onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Returning true stops the SearchView from launching its own search intent; the query
            // is handled in place through submitQuery instead.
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
     * Packs the query and current issue the same way start() does and runs them through the
     * launch-intent branch of handleIntent, which rebuilds the fragment; getIntent() is left
     * unchanged.
     */
    private void submitQuery(final String query) {
        final Intent i = new Intent();
        i.putExtra("query", query);
        i.putExtra(ISSUE_KEY, issue);

        handleIntent(i, false);
    }

    @Override
    public boolean onSearchRequested() {
        final Bundle appSearchData = new Bundle();
        appSearchData.putParcelable(ISSUE_KEY, issue);

        startSearch(null, false, appSearchData, false);
        return false;
    }


    /**
     * Shows one issue's hits as a grid of pages; an Issue argument leads to a network search,
     * while a SearchIssue from newInstance is drawn at once with no request.
     */
    public static class SearchIssueFragment extends Fragment {

        protected ResultAdapter adapter;
        private Issue issue;
        private GridView grid;
        private TextView emptyText;
        private View emptyView;
        private TextView nameText;
        private String query;
        /**
         * Set only when the fragment is built from a SearchIssue; in the query path results are
         * shown without being stored here, so getSearchIssue returns null there.
         */
        private SearchIssue searchIssue;

        public static SearchIssueFragment newInstance(final SearchIssue searchIssue) {
            final SearchIssueFragment f = new SearchIssueFragment();

            final Bundle args = new Bundle();
            args.putParcelable(ISSUE_KEY, searchIssue);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = null;
            try {
                // On inflate failure the host activity is finished and null is returned, so none
                // of the view lookups below run.
                view = inflater.inflate(AppResources.LayoutIds.search_issue_fragment, null);
            }
            catch (final InflateException ie) {
                ie.printStackTrace();
                getActivity().finish();
                return view;
            }

            grid = (GridView) view.findViewById(AppResources.IdRes.search_grid);
            emptyView = view.findViewById(AppResources.IdRes.loading);
            // The loading view serves as the grid's empty view, so the progress indicator shows
            // until an adapter with rows is set.
            grid.setEmptyView(emptyView);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    // getItem returns null for a position it cannot read, and the check below
                    // ignores such clicks.
                    final SearchPage searchPage = (SearchPage) adapter.getItem(position);

                    if (searchPage != null) {
                        final Intent i = new Intent();
                        // The raw PageNumber is returned, which is one less than the number
                        // printed in the cell.
                        i.putExtra(PAGE_KEY, searchPage.PageNumber);
                        i.putExtra(ISSUE_KEY, issue);
                        getActivity().setResult(5001, i);
                        getActivity().finish();
                    }
                }
            });


            emptyText = (TextView) view.findViewById(AppResources.IdRes.search_message);
            nameText  = (TextView) view.findViewById(AppResources.IdRes.issue_name);

            // The arguments hold either an Issue with a query, or a SearchIssue with its results
            issue = getArguments().getParcelable(ISSUE_KEY) instanceof Issue ? (Issue) getArguments().getParcelable(ISSUE_KEY) : null;

            if (issue == null) {
                searchIssue = getArguments().getParcelable(ISSUE_KEY);
                if (searchIssue != null) {
                    issue = searchIssue.issue;
                    nameText.setText(searchIssue.Name);
                    showResults(searchIssue);
                }
            }
            else {

                // The issue name row is hidden here; it is shown only for precomputed SearchIssue
                // results.
                nameText.setVisibility(View.GONE);

                try {
                    query = getArguments().getString("query");
                }
                catch (final Exception e) {
                    // No problem
                }
                // A null or empty query skips the request and shows the failure message at once.
                if (query == null || query.equals("")) {
                    showEmpty();
                }
                else {
                    search(query);
                }
            }

            return view;
        }

        /**
         * Sends the query with the issue's id. A response with a payload fills the grid, and one
         * without shows the no-results text. A network error shows the failure message. Exceptions
         * while updating views, for instance when the fragment is no longer attached, are printed
         * instead of crashing.
         */
        private void search(final String  query) {
            final ContentRequests dataVolley = ContentRequests.getInstance(getActivity());

            dataVolley.searchIssues(getActivity(), query, issue.getId(),
                    new Response.Listener<SearchIssueResults>() {
                        @Override
                        public void onResponse(final SearchIssueResults response) {

                            try {
                                if (response != null && response.payload != null) {
                                    showResults(response.payload);
                                } else {
                                    showError();
                                }
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            try {
                                showEmpty();
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }

        private void showResults(final SearchIssue searchIssue) {
            adapter = new ResultAdapter(searchIssue);
            grid.setAdapter(adapter);
        }


        /**
         * Hides the loading view and shows the no-results string followed by the query in single
         * quotes; the query tide ends the text with 'tide'.
         */
        private void showError() {
            emptyView.setVisibility(View.GONE);

            String text = getString(AppResources.StringRes.search_no_results) + " '" + query +"'";
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(text);
        }

        /**
         * Clearing the adapter leaves the grid on its empty view, which is then hidden so only the
         * failure message remains.
         */
        private void showEmpty() {
            grid.setAdapter(null);

            emptyView.setVisibility(View.GONE);

            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(AppResources.StringRes.search_failed);
        }


        /**
         * Read by SearchTitleUi to tell whether its detail pane already shows a given SearchIssue
         * object.
         */
        public SearchIssue getSearchIssue() {
            return searchIssue;
        }


        /**
         * Turns each SearchPage hit into a cell holding a low-resolution page thumbnail, the
         * description rendered from HTML, and a one-based page number.
         */
        private class ResultAdapter extends BaseAdapter {

            private SearchIssue results;
            private LayoutInflater inflater;
            private ImageLoader imageLoader;

            public ResultAdapter(final SearchIssue searchIssue) {
                results = searchIssue;
                inflater = LayoutInflater.from(getActivity());
                imageLoader = ImageLoader.getInstance(getActivity());
            }

            @Override
            public int getCount() {
                return results != null ? results.SearchResults.size() : 0;
            }

            @Override
            public Object getItem(final int position) {
                try {
                    return results.SearchResults.get(position);
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public long getItemId(final int position) {
                // Every row has id 0; clicks are resolved by position through getItem.
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {

                ResultViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(AppResources.LayoutIds.search_page_item, parent, false);

                    holder = new ResultViewHolder();
                    holder.thumbnail = (ImageView) convertView.findViewById(AppResources.IdRes.thumbnail);
                    holder.description = (TextView) convertView.findViewById(AppResources.IdRes.description);
                    holder.pageNumber  = (TextView) convertView.findViewById(AppResources.IdRes.page_number);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ResultViewHolder) convertView.getTag();
                }

                // A recycled cell may still have an image request in flight for its old row;
                // cancelling it stops that image from landing on the new row.
                if (holder.request != null) {
                    holder.request.cancel();
                }


                // A null field in a hit throws NullPointerException, which is printed; the cell is
                // then returned partly filled.
                try {
                    holder.description.setText(Html.fromHtml(results.SearchResults.get(position).Description));
                    // PageNumber is zero-based in the data, so page 0 is shown as "1" and page 4
                    // as "5".
                    holder.pageNumber.setText(String.valueOf(results.SearchResults.get(position).PageNumber+1));

                    // Without an issue there is no page URL, so the recycled cell's old thumbnail
                    // is cleared instead.
                    if (issue == null) {
                        holder.thumbnail.setImageDrawable(null);
                    }
                    else {
                        // The URL comes from the fragment's current issue and the hit's page
                        // number; the returned handle is kept so the next reuse of this cell can
                        // cancel it.
                        holder.request = imageLoader.loadImage(issue.getLowPageUrl(results.SearchResults.get(position).PageNumber),
                                holder.thumbnail, false);
                    }
                }
                catch (final NullPointerException ex) {
                    ex.printStackTrace();
                }

                return convertView;
            }

            private class ResultViewHolder {
                public ImageRequestHolder.CancelableRequest request;
                public ImageView thumbnail;
                public TextView description;
                public TextView pageNumber;
            }
        }


    }

}
