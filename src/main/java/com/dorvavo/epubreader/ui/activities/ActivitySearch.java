/*
 * Runs a full-text search over the epub's articles and lists the matches; each match opens the
 * article pager at that article with the query applied. Submitting in the toolbar SearchView calls
 * runSearch, which resets the list and starts a SearchTask. The task searches off the main thread,
 * and showResults then fills the list or shows the empty view. The last submitted query is kept in
 * currentQuery for article clicks.
 */
package com.dorvavo.epubreader.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvavo.epubreader.core.ArticleSearch;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.ui.adapter.ArticleAdapter;
import com.dorvavo.epubreader.ui.views.DividerItemDecoration;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

public class ActivitySearch extends ActivityBaseEpub implements ArticleAdapter.OnArticleClickListener {

    /**
     * Unlike the article pager, no transition options are passed.
     */
    public static void start(Context starter, Issue issue, EPub epub, int toolbarColour) {
        Intent toStart = new Intent(starter, ActivitySearch.class);
        toStart.putExtra(ISSUE_KEY, issue);
        toStart.putExtra(EPUB_KEY, epub);
        toStart.putExtra("toolbarcolour", toolbarColour);
        starter.startActivity(toStart);
    }

    private RecyclerView resultsList;
    private LinearLayout emptyView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ArticleAdapter resultsAdapter;

    private SearchView searchView;
    private String currentQuery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_epub_search);
        setUpToolbar();
    }

    @Override
    protected void setUpToolbar() {
        // Also binds the result list and status views, which exist because onCreate calls this
        // after setContentView.
        super.setUpToolbar();

        resultsList = (RecyclerView) findViewById(R.id.epubsearch_results);
        // The result list is configured only if the layout contains it.
        if (resultsList != null) {
            resultsList.addItemDecoration(new DividerItemDecoration(this, 1));
            resultsList.setHasFixedSize(true);
            resultsList.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager linearLayout = new LinearLayoutManager(this);
            linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
            resultsList.setLayoutManager(linearLayout);
        }

        progressBar = (ProgressBar) findViewById(R.id.single_pb);
        emptyView = (LinearLayout) findViewById(R.id.single_empty_view);
        emptyText = (TextView) findViewById(R.id.single_empty_text);

        // Needs issue, which the base class onCreate has already read from the intent.
        getSupportActionBar().setTitle(issue.getTitleAndName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.m_search, menu);

        // use the SearchManager for search config
        MenuItem menuSearch = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // The SearchView only exists once the menu is built, so searchView is null until this
        // runs.
        searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        searchView.setQueryHint(getString(R.string.htint_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                runSearch(query);
                // Takes focus off the field once the search is submitted.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the default behaviour; only a submit starts a
                // search.
                return false;
            }
        });
        // Opens the search field expanded as soon as the menu is built.
        searchView.setIconified(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the menu item
        if (item.getItemId() == android.R.id.home) {
            // Finishes on Up but still passes the item to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Each submit hides the empty view, shows progress and empties any shown results before the
     * background search starts.
     */
    private void runSearch(String query) {

        currentQuery = query;

        emptyView.setVisibility(View.GONE);

        //turn on the progress
        progressBar.setVisibility(View.VISIBLE);
        //clear the list
        if (resultsAdapter != null) {
            resultsAdapter.updateArticles(new ArrayList<EpubArticle>());
        }

        //actually do the search
        new SearchTask().execute(query);
    }

    /**
     * Runs a query in the background and hands the results to the ui
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<EpubArticle>> {

        /**
         * Runs on a worker thread; the epub's OPS path is passed so the search can locate the
         * article files.
         */
        @Override
        protected ArrayList<EpubArticle> doInBackground(String... params) {
            return search(params);
        }

        /**
         * Runs on the main thread, so showResults may touch the views.
         */
        @Override
        protected void onPostExecute(ArrayList<EpubArticle> result) {
            deliverResults(result);
        }

        /**
         * Actually do the search on a background thread
         */
        protected ArrayList<EpubArticle> search(String... params) {
            String query = params[0];
            return ArticleSearch.searchArticles(epub, query, epub.getOpsPath());
        }

        /**
         * Returns the found articles to the ui
         */
        protected void deliverResults(ArrayList<EpubArticle> articles) {
            showResults(articles);
        }

    }

    private void showResults(ArrayList<EpubArticle> articles) {
        progressBar.setVisibility(View.GONE);

        // A new adapter is built for every non-empty result set; an empty set, or a missing epub,
        // shows the no-results message instead.
        if (articles.size() > 0 && epub != null) {

            resultsAdapter = new ArticleAdapter(this, epub, articles, this, toolbarColour);
            resultsAdapter.updateArticles(articles);
            resultsList.setAdapter(resultsAdapter);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.search_no_results);
        }
    }

    @Override
    public void onArticleClick(EpubArticle article) {
        // Passes the last submitted query, so the pager applies it to the opened article.
        ActivityArticlePager.startWithSearch(this, issue, epub, article, currentQuery, AnimationOptions.makeEnterBundle(this), toolbarColour);
    }


}
