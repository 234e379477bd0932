/*
 * Gives the store fragments hosted by ActivityPmHome a shared options-menu title search and the
 * navigation answers of CardActionCallback. onAttach keeps the host as pmActivity, and every
 * callback forwards to it, mostly by building a TitleListFragment or a store screen and stacking
 * it with showFragment. setupSearchView must run after onAttach and needs a menu that holds the
 * search item. Typing fetches suggestions, and submitting a query or picking a suggestion records
 * the query and opens a list of search results.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.search.SearchHistory;
import com.dorvavo.magclonerbase.pm.search.SearchSuggestionAdapter;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseFragment;

import java.util.ArrayList;

/**
 * Base of the store screens hosted by ActivityPmHome: card clicks and "see all" open the matching
 * store screen in the host, and the title search of the options menu lists its results in a
 * TitleListFragment.
 */
public abstract class PmBaseFragment extends BaseFragment implements CardActionCallback {

    /**
     * Bundle key under which openSearch adds the query to the arguments of the results fragment.
     */
    private static final String ARG_QUERY = "query";

    protected Context context;
    /**
     * The same object as context, cast once so the callbacks can reach the host's navigation
     * methods.
     */
    protected ActivityPmHome pmActivity;
    protected SearchView searchView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws unless the host is an ActivityPmHome.
        pmActivity = (ActivityPmHome) context;
    }

    /**
     * Binds the search field of the menu's search item: typing shows past searches and the
     * server's title suggestions, and a search or a picked suggestion opens the results.
     */
    protected void setupSearchView(Menu menu) {
        // The menu must hold menu_search with a SearchView as its action view, or this line
        // throws.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Starts from an empty query with no server titles, so before any typing only past
        // searches can show.
        final SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(context,
                SearchHistory.buildSuggestionCursor(context, "", null), 0);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                openSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Each text change sends its own request, so several can be pending at once;
                // showSuggestions drops the stale ones.
                MagazineStoreApi.getInstance(context).fetchSearchSuggestions(context, newText, new Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        // A null body is passed on as no titles, so the list still shows the
                        // matching past searches.
                        showSuggestions(suggestionAdapter, newText, response != null ? response.value : null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showSuggestions(suggestionAdapter, newText, null);
                    }
                });
                // Returning true tells SearchView that the change was handled here.
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves the handling of the highlighted row to SearchView.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestionAdapter.getCursor();
                // The adapter's cursor is moved to the clicked row before getTitle reads from it.
                cursor.moveToPosition(position);
                openSearch(suggestionAdapter.getTitle(cursor));
                return true;
            }
        });
    }

    /** Answers may come back out of order; only the one for the text now in the field shows. */
    private void showSuggestions(SearchSuggestionAdapter adapter, String text, ArrayList<Magazine> titles) {
        // getQuery returns a CharSequence, hence contentEquals. If the replies for "ca" and "cat"
        // arrive in reverse order, the late "ca" reply is dropped because the field reads "cat".
        if (text.contentEquals(searchView.getQuery())) {
            // changeCursor also closes the cursor it replaces.
            adapter.changeCursor(SearchHistory.buildSuggestionCursor(context, text, titles));
        }
    }

    private void openSearch(String query) {
        // Recorded first, so this query appears among past searches next time.
        SearchHistory.addSearchQuery(context, query);
        searchView.clearFocus();
        Fragment results = TitleListFragment.newCategoryInstance(TitleListFragment.TYPE_SEARCH, 0, true);
        // The query is added to the arguments bundle set by newCategoryInstance before the
        // fragment is shown, so getArguments must not be null here.
        results.getArguments().putString(ARG_QUERY, query);
        pmActivity.showFragment(results);
    }

    @Override
    public void onCategoryClicked(StoreCategory category) {
        pmActivity.onCategoryClicked(category);
    }

    @Override
    public void onMagazineClicked(Magazine magazine, ImageView cover, boolean showSubscriptions) {
        pmActivity.openStore(magazine, showSubscriptions);
    }

    /**
     * Owned issues open in the library, others on their store page.
     */
    @Override
    public void onIssueClicked(Issue issue, ImageView cover) {
        if (issue.isOwned()) {
            pmActivity.openMagazine(new Magazine(issue));
        } else {
            pmActivity.openIssue(issue);
        }
    }

    @Override
    public void onIssuesLoaded(int categoryid, ArrayList<Issue> issues, String title) {
        // categoryid is not passed on; the list always opens as TYPE_FEATURED_ISSUES.
        pmActivity.showFragment(TitleListFragment.newIssueListInstance(TitleListFragment.TYPE_FEATURED_ISSUES, issues, title, true));
    }

    @Override
    public void onMagazinesLoaded(int categoryid, ArrayList<Magazine> magazines, String title) {
        // Here categoryid goes to the host as the list type.
        pmActivity.onMagazinesLoaded(categoryid, magazines, title);
    }

    @Override
    public void onRecommendedLoaded(int categoryid, ArrayList<RecommendedTitle> titles) {
        // categoryid is not used, and the heading comes from the recommended-magazines string.
        pmActivity.showFragment(TitleListFragment.newRecommendedListInstance(TitleListFragment.TYPE_RECOMMENDED_TITLES,
                titles, getString(R.string.pm_feature_recommended_magazines)));
    }

    @Override
    public void onCategoryOpened(int id, StoreCategory category) {
        // The id becomes the list type, and category.Id is the category to list.
        pmActivity.showFragment(TitleListFragment.newCategoryInstance(id, category.Id, true));
    }

    /**
     * The account area asks for its subscriptions list (id 0), the only list it has.
     */
    @Override
    public void onCategoryRequested(int id) {
        // id is not read, so any id opens the subscriptions list.
        pmActivity.showFragment(MySubscriptionsFragment.setupSuggestions());
    }
}
