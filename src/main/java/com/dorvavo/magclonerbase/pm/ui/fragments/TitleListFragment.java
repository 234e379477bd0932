/*
 * Shows a grid of store magazines, issues or recommended titles. What it loads and how taps are
 * handled both depend on a list-type code passed in the fragment arguments. Static factories pack
 * the type, a category id or a ready-made list, and a title into a Bundle. onCreateView reads the
 * Bundle back, binds the grid and calls loadMagazinesForPrefix, which either adapts a supplied
 * list or starts a store API request whose callback fills the grid. Only the top-seller and
 * new-issue types page further as the user scrolls; each page is appended to one issue list capped
 * at 500 entries.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.CardAdapter;
import com.dorvavo.magclonerbase.pm.adapters.EndlessScrollListener2;
import com.dorvavo.magclonerbase.pm.util.LayoutUtils;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.views.ListErrorView;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

public class TitleListFragment extends PmBaseFragment {

  /**
   * List-type codes stored under ARG_TYPE. Both loadMagazinesForPrefix and the item click listener
   * switch on them. Codes 4 and 9 have no case of their own and take the default branch, which is
   * a plain magazine list.
   */
  public static final int TYPE_SUBCATEGORY = 0;
  public static final int TYPE_TOP_SELLERS = 1;
  public static final int TYPE_NEW_ISSUES = 2;
  public static final int TYPE_SEARCH = 3;
  public static final int TYPE_RESERVED_4 = 4;
  public static final int TYPE_FEATURED_ISSUES = 5;
  public static final int TYPE_FEATURED_TITLES = 6;
  public static final int TYPE_RECOMMENDED_TITLES = 7;
  public static final int TYPE_FEATURED_TITLES_RANKED = 8;
  public static final int TYPE_RESERVED_9 = 9;
  public static final int TYPE_MAGAZINE_LIST = 10;

  public static final String ARG_TYPE = "type";
  public static final String ARG_CATEGORY_ID = "categoryid";
  public static final String ARG_ISSUES = "issues";
  public static final String ARG_MAGAZINES = "magazines";
  public static final String ARG_ACTIVITY_TITLE = "activitytitle";
  private static final String ARG_SHOW_OPTIONS = "showoptions";
  /**
   * Backing list for the issue types. The click listener indexes it by grid position, so it must
   * hold the same items, in the same order, as the adapter showing it.
   */
  private ArrayList<Issue> issues;
  private int categoryId;
  private String searchQuery;
  private GridView gridView;
  private View emptyView;
  private ListErrorView errorView;
  private MagazineStoreApi storeApi;
  private CardAdapter<Issue> issueAdapter;
  private int bottomPadding;
  private int loadingPadding;
  private ProgressBar loadingProgress;
  /**
   * True while a further page is being fetched. The scroll listener reads it to decide whether the
   * bottom progress bar shows once the end of the grid is reached.
   */
  private boolean endlessLoading;
  private int type;
  /**
   * Backing list for every magazine-based type, including search results and the default branch.
   * It is indexed by grid position on click.
   */
  private ArrayList<Magazine> magazines3;
  private ArrayList<RecommendedTitle> recommendedTitles;


  public static Fragment newIssueListInstance(int type, ArrayList<Issue> issues,
                                              String title, boolean showOptions) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putParcelableArrayList(ARG_ISSUES, issues);
    args.putString(ARG_ACTIVITY_TITLE, title);
    args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Load magazines for a supplied list
   *
   * @param type        The list type
   * @param magazines   The magazine list
   * @param title       The title
   * @return            The fragment which implements this view
   */
  public static Fragment newMagazineListInstance(int type, ArrayList<Magazine> magazines,
                                                 String title) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putParcelableArrayList(ARG_MAGAZINES, magazines);
    args.putString(ARG_ACTIVITY_TITLE, title);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Load recommended magazines for a supplied list
   *
   * @param type        The list type
   * @param magazines   The magazine list
   * @param title       The title
   * @return            The fragment which implements this view
   */
  public static Fragment newRecommendedListInstance(int type, ArrayList<RecommendedTitle> magazines,
                                                 String title) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putParcelableArrayList(ARG_MAGAZINES, magazines);
    args.putString(ARG_ACTIVITY_TITLE, title);
    fragment.setArguments(args);
    return fragment;
  }


  /**
   * Create a new sub category instance for a provided sub category
   */
  public static TitleListFragment newSubCategoryInstance(int type, StoreSubCategory subCategory,
                                                         boolean showOptions) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putInt(ARG_CATEGORY_ID, subCategory.Id);
    args.putString(ARG_ACTIVITY_TITLE, subCategory.Name);
    args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Load the list for the top trending/latest issues for a specific category
   *
   * @param type            Type of list this is
   * @param categoryId      Category ID to load issues for
   * @param showOptions     Show the search button
   * @return The fragment which implements this view
   */
  public static TitleListFragment newCategoryInstance(int type, int categoryId,
                                                      boolean showOptions) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putInt(ARG_CATEGORY_ID, categoryId);
    args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Show a list of featured issues
   * @param type          Type of list this is
   * @param issues        List of issues
   * @param showOptions   Show the search icon
   * @return  The fragment which implements this view
   */
  public static TitleListFragment newFeaturedIssuesInstance(int type, ArrayList<Issue> issues,
                                                           boolean showOptions) {
    TitleListFragment fragment = new TitleListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_TYPE, type);
    args.putParcelableArrayList(ARG_ISSUES, issues);
    fragment.setArguments(args);
    args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The arguments read below must have been set by one of the static factories. The show-options
    // flag defaults to true, so the magazine and recommended factories, which never store it,
    // always get the menu.
    context = getActivity();

    if (getArguments().getBoolean(ARG_SHOW_OPTIONS, true)) {
      setHasOptionsMenu(true);
    }
    View v = inflater.inflate(R.layout.fragment_pm_titlelist, container, false);
    bindViews(v);
    storeApi = MagazineStoreApi.getInstance(context);
    type = getArguments().getInt(ARG_TYPE);

    String title = getArguments().getString(ARG_ACTIVITY_TITLE);

    // Search screens ignore any supplied title and use the fixed search string instead. A null or
    // empty title leaves the action bar title as it is.
    if (getArguments().getInt(ARG_TYPE, -1) == TYPE_SEARCH) {
      title = getString(R.string.search);
    }

    if (title != null && title.length() > 0) {
      ((BaseActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    // The scroll listener must be installed before loading starts. loadMagazinesForPrefix needs
    // the views that bindViews has already looked up.
    setupSuggestions();
    loadMagazinesForPrefix();

    return v;
  }

  private void setupSuggestions() {
    // Add endless scroll to the adapter
    gridView.setOnScrollListener(new EndlessScrollListener2() {
      // Only the two category-paged types fetch more. Once the grid holds 500 or more items,
      // onLoadMore stops requesting, which matches the 500 cap in appendIssues. The page number
      // comes from EndlessScrollListener2 and is passed straight to the fetch.
      @Override public void onLoadMore(int page, int totalItemsCount) {

        if ((type == TYPE_NEW_ISSUES
              || type == TYPE_TOP_SELLERS) && totalItemsCount < 500) {
          switch (type) {
            case TYPE_TOP_SELLERS:
              loadTopCategoryIssues(categoryId, page);
              break;
            case TYPE_NEW_ISSUES:
              loadNewCategoryIssues(categoryId, page);
              break;
          }
        }
      }

      @Override public void onScroll(AbsListView absListView, int firstVisibleItem,
                                     int visibleItemCount,
                                     int totalItemCount) {
        super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        // Runs only when the last visible item has reached the end of the data. There the progress
        // bar mirrors endlessLoading, so it appears at the bottom only while a page request is
        // outstanding.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
          if (endlessLoading) {
            showEndlessProgress();
          }
          else {
            hideEndlessProgress();
          }
        }
      }
    });
  }

  private void bindViews(View v) {
    gridView = (GridView) v.findViewById(R.id.pm_titles_list_gridview);
    emptyView = v.findViewById(R.id.empty);
    gridView.setEmptyView(emptyView);
    errorView = (ListErrorView) v.findViewById(R.id.pmTitleListErrorView);
    gridView.setOnItemClickListener(itemClickListener);

    // The grid's original bottom padding is saved so resetEndlessLoading can restore it.
    // loadingPadding adds room for the progress bar below the last row. For example, 16px plus a
    // 48px loading dimension gives 64px.
    bottomPadding = gridView.getPaddingBottom();
    loadingPadding = bottomPadding + getResources().getDimensionPixelSize(
        R.dimen.gridview_endless_loading_height);
    loadingProgress = (ProgressBar) v.findViewById(R.id.pm_titles_list_endless_progressbar);
  }

  private void loadMagazinesForPrefix() {

    switch (type) {
      case TYPE_SUBCATEGORY:
        int subCatId = getArguments().getInt(ARG_CATEGORY_ID);
        // A subcategory list is fetched from the API rather than passed in. The title has already
        // come from the subcategory name in onCreateView.
        onPageNumber(subCatId);

        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Subcategory");
        break;
      case TYPE_TOP_SELLERS:
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        // The list fields outlive the view, so a second onCreateView on the same instance could
        // still hold issues from before. Clearing them makes page 0 start from an empty list
        // instead of appending to the old one.
        if (issues != null) {
          issues.clear();
        }
        loadTopCategoryIssues(categoryId, 0);
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Top Sellers");
        break;
      case TYPE_NEW_ISSUES:
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        if (issues != null) {
          issues.clear();
        }
        loadNewCategoryIssues(categoryId, 0);
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - New Issues");
        break;
      case TYPE_SEARCH:
        searchQuery = getArguments().getString("query");
        notifySearch(searchQuery);
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Search");
        break;
      case TYPE_FEATURED_ISSUES:
        // Featured issues arrive whole in the arguments. They never page and are shown without
        // ranking.
        issues = getArguments().getParcelableArrayList(ARG_ISSUES);
        setIssueAdapter(false);
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Featured Issues");
        break;
      case TYPE_FEATURED_TITLES:
        magazines3 = getArguments().getParcelableArrayList(ARG_MAGAZINES);
        // Ranked display keeps the supplied order. setMagazineAdapter skips the country sort when
        // showRanking is true.
        setMagazineAdapter(true);
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Featured Titles");
        break;
      case TYPE_RECOMMENDED_TITLES:
        recommendedTitles = getArguments().getParcelableArrayList(ARG_MAGAZINES);
        setRecommendedAdapter();
        AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Recommended Titles");
        break;
      case TYPE_FEATURED_TITLES_RANKED:
        magazines3 = getArguments().getParcelableArrayList(ARG_MAGAZINES);
        setMagazineAdapter(true);
        AnalyticsTracker.getInstance(context)
            .trackScreen("Store Titles List - Featured Titles");
        break;
      default:
        // Every other type, including TYPE_MAGAZINE_LIST and the reserved codes, shows the
        // supplied magazine list without ranking, sorted by country.
        magazines3 = getArguments().getParcelableArrayList(ARG_MAGAZINES);
        setMagazineAdapter(false);
    }

  }

  private void notifySearch(final String searchQuery) {
    final long startTime = System.currentTimeMillis();
    storeApi.searchTitles(context, searchQuery, new com.android.volley.Response.Listener<GetMagazines>() {
      @Override
      public void onResponse(GetMagazines response) {
        // A null response, a missing value or an empty list all count as no results. In that case
        // the message shows the query followed by a closing quote.
        if (response != null && response.value != null && response.value.size() > 0) {
          final long duration = System.currentTimeMillis() - startTime;

          AnalyticsTracker.getInstance(context).trackTimingWithLabel(
              duration, "SearchTitles", searchQuery);
          magazines3 = response.value;
          setMagazineAdapter(false);
        }
        else {
          // Fragment.getString throws IllegalStateException when the fragment is no longer
          // attached. A response that arrives after the user has left would otherwise crash here.
          try {
          showMessage(getString(R.string.pm_search_no_results) + searchQuery + "'",
                      R.drawable.error_search);
          } catch (IllegalStateException ex) {
            ex.printStackTrace();
          }
        }
      }
    }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        try {
        showMessage(getString(R.string.pm_search_error), R.drawable.error_search);
        } catch (IllegalStateException ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Swaps the empty view for the error view with the given text and icon. The isAdded check skips
   * the update once the fragment is detached, so late callbacks change nothing.
   */
  private void showMessage(String text, int image) {
    try {
      if (isAdded()) {
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(text);
        errorView.setIcon(image);
      }
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
    }

  }

  private void onPageNumber(final int subCatId) {
    final long startTime = System.currentTimeMillis();
    storeApi.fetchSubCategoryTitles(context, subCatId, new com.android.volley.Response.Listener<GetMagazines>() {
          @Override
          public void onResponse(GetMagazines response) {
            // Only a non-empty result replaces the list and records timing. An empty result or an
            // error leaves the grid as it was, and the grid's empty view stays visible.
            if (response != null && response.value != null && response.value.size() > 0) {

              final long duration = System.currentTimeMillis() - startTime;
              AnalyticsTracker.getInstance(context)
                  .trackTimingWithLabel(duration, "GetTitlesForSubCategory",
                      String.valueOf(subCatId));

              magazines3 = response.value;
              setMagazineAdapter(false);
            }
          }
        }, new com.android.volley.Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
          }
        }, true
    );
  }

  private void loadTopCategoryIssues(final int categoryId, final int page) {

    // Must run before the request so the padding and loading flag are in place while the page is
    // in flight. On page 0 with no issues it does nothing, so the first load shows no bottom bar.
    enableEndlessPadding(page);

    // Page size is five rows of the current column count. For example, 3 columns request 15 issues
    // per page.
    final int amount = LayoutUtils.calculateColumnCount(context, gridView) * 5;

    final long startTime = System.currentTimeMillis();
    storeApi.fetchTopCategoryIssues(context, categoryId, page, 11, amount,
        new com.android.volley.Response.Listener<GetIssueMagazine>() {
          @Override
          public void onResponse(GetIssueMagazine response) {
            if (response != null && response.value != null && response.value.size() > 0) {

              final long duration = System.currentTimeMillis() - startTime;
              AnalyticsTracker.getInstance(context)
                      .trackTimingWithLabel(duration, "GetTopCategoryIssues",
                              String.valueOf(categoryId));

              // Issues are filtered before they are appended, so the positions used by the click
              // listener refer to the filtered list.
              ListUtils.removeCustomOnlyIssues(context, response.value);

              // Top sellers are appended with ranking shown. New issues at the matching call below
              // are not ranked.
              appendIssues(true, response.value);
            }
            else {
              // An empty page ends loading here because appendIssues, which would otherwise clear
              // the state, is never reached.
              resetEndlessLoading();
            }
          }
        }, new com.android.volley.Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            resetEndlessLoading();
          }
        }, false);
  }

  private void loadNewCategoryIssues(final int categoryId, int page) {
    enableEndlessPadding(page);

    final int amount = LayoutUtils.calculateColumnCount(context, gridView) * 5;
    final long startTime = System.currentTimeMillis();
    storeApi.fetchLatestCategoryIssues(context, categoryId, page, amount,
        new com.android.volley.Response.Listener<GetIssueMagazine>() {
          @Override
          public void onResponse(GetIssueMagazine response) {
            if (response != null && response.value != null && response.value.size() > 0) {

              final long duration = System.currentTimeMillis() - startTime;
              AnalyticsTracker.getInstance(context)
                      .trackTimingWithLabel(duration, "GetNewIssuesForCategory",
                              String.valueOf(categoryId));

              ListUtils.removeCustomOnlyIssues(context, response.value);

              appendIssues(false, response.value);
            }
            else {
              resetEndlessLoading();
            }
          }
        }, new com.android.volley.Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            resetEndlessLoading();
          }
        }, false);
  }

  private void enableEndlessPadding(int page) {
    // Turns on the loading state only for later pages, or when issues are already showing. The bar
    // then appears below existing content rather than on an empty grid.
    if (page > 0 || (issues != null && issues.size() > 0)) {
      endlessLoading = true;
      gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(),
          gridView.getPaddingRight(), loadingPadding);
    }
  }

  private void showEndlessProgress() {
    loadingProgress.setVisibility(View.VISIBLE);
  }

  private void hideEndlessProgress() {
    loadingProgress.setVisibility(View.GONE);
  }

  /**
   * Undoes enableEndlessPadding by clearing the flag, hiding the bar and restoring the original
   * bottom padding. It is called on success, empty pages and errors alike, so loading always ends.
   */
  private void resetEndlessLoading() {
    endlessLoading = false;
    hideEndlessProgress();
    gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(),
        gridView.getPaddingRight(), bottomPadding);
  }


  /**
   * Sorting happens in place on magazines3 before the adapter is built. The grid order and the
   * list the click listener indexes therefore stay in step. A null grid, which means no view is
   * bound, only skips the adapter step.
   */
  private void setMagazineAdapter(boolean showRanking) {

    if (!showRanking) {
      ListUtils.sortMagazinesByCountry(magazines3);
    }
    if (gridView != null) {
      gridView.setAdapter(
          new CardAdapter<>(context, magazines3,
              CardAdapter.ItemType.TITLE, showRanking));
    }
  }

  private void setRecommendedAdapter() {
    if (gridView != null) {
      gridView.setAdapter(
          new CardAdapter<>(context, recommendedTitles,
              CardAdapter.ItemType.RECOMMENDED_TITLE, false));
    }
  }

  private void setIssueAdapter(boolean showRanking) {

    // Each issue's display price is loaded from the stored price for its in-app purchase string
    // before the cards are built.
    for (Issue issue : issues) {
      issue.setHumanPrice(
          PricePreferences.loadPrice(context, issue.getAndroidInAppPurchaseString()));
    }

    if (gridView != null) {
      CardAdapter<Issue> mIssueMagazinesAdapter =
            new CardAdapter<>(context,
              issues, CardAdapter.ItemType.ISSUES, showRanking);
      gridView.setAdapter(mIssueMagazinesAdapter);
    }
  }


  /**
   * Merges one fetched page into the shared issue list and refreshes the grid, creating the list
   * on the first page.
   */
  private void appendIssues(boolean showRanking, ArrayList<Issue> newIssues) {

    // Every successful page response clears the loading state and padding first, so the bar never
    // stays up after new items arrive. A failed or empty page response clears it in its own
    // callback.
    resetEndlessLoading();

    if (issues == null) {
      issues = new ArrayList<>();
    }

    issues.addAll(newIssues);

    // don't allow more than 500 issues in the adapter..
    if (issues.size() > 500) {
      issues.subList(500, issues.size()).clear();
    }

    // Prices are reapplied to every issue, not just the new ones, on each append.
    for (Issue issue : issues) {
      issue.setHumanPrice(
          PricePreferences.loadPrice(context, issue.getAndroidInAppPurchaseString()));
    }

    if (gridView != null) {
      // The adapter is reused only while the grid still has one. After a new view is created,
      // issueAdapter may survive while the fresh grid has none, so a new adapter is attached
      // instead.
      if (issueAdapter != null && gridView.getAdapter() != null) {
        issueAdapter.setItems(issues);
      }
      else {
        issueAdapter =
            new CardAdapter<>(context, issues, CardAdapter.ItemType.ISSUES, showRanking);
        gridView.setAdapter(issueAdapter);
      }
    }
  }

  /**
   * Maps a tapped position back to the backing list for the current type. The grid shows that same
   * list in the same order, so position indexes it directly.
   */
  private AdapterView.OnItemClickListener itemClickListener =
      new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          switch (type) {
            case TYPE_SUBCATEGORY:
            case TYPE_SEARCH:
            case TYPE_FEATURED_TITLES:
            case TYPE_MAGAZINE_LIST:
              Magazine magazine = magazines3.get(position);
              pmActivity.openStore(magazine, false);
              break;
            case TYPE_TOP_SELLERS:
            case TYPE_NEW_ISSUES:
            case TYPE_FEATURED_ISSUES:
              Issue issue = issues.get(position);
              // Owned issues open the reader through a Magazine built from the issue. Unowned ones
              // open the issue's store page.
              if (issue.isOwned()) {
                pmActivity.openMagazine(new Magazine(issue));
              }
              else {
                pmActivity.openIssue(issue);
              }
              break;
            case TYPE_RECOMMENDED_TITLES:
              RecommendedTitle recommendedTitle = recommendedTitles.get(position);
              pmActivity.openStore(recommendedTitle, false);
              break;
            case TYPE_FEATURED_TITLES_RANKED:
              Magazine magazine2 = magazines3.get(position);
              // Only the ranked featured-titles type passes true to openStore. Every other
              // magazine case passes false.
              pmActivity.openStore(magazine2, true);
              break;
            default:
              Magazine magazine3 = magazines3.get(position);
              pmActivity.openStore(magazine3, false);
              break;
          }
        }
      };

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.pm_titlelist, menu);
    setupSearchView(menu);

    // On a search screen the field is prefilled with the current query and shown expanded.
    // clearFocus then keeps the field from holding input focus when the screen opens.
    if (type == TYPE_SEARCH &&  searchView != null) {
      searchView.setQuery(searchQuery, false);
      searchView.setIconifiedByDefault(false);
      searchView.setIconified(false);
      searchView.clearFocus();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each time this list returns to the foreground, the navigation drawer is set to the OTHER
    // destination.
    pmActivity.selectDestination(NavigationDrawer.Destination.OTHER);
  }
}
