/*
 * Shows a horizontally scrolling row of issue covers under a heading, filled page by page from the
 * magazine store API. A caller sets a category, which clears any earlier items and loads page 1.
 * Each response is appended to one shared issue list, and that list backs a single adapter. The
 * adapter's scroll listener then asks for further pages through the same loadPage path until 500
 * items are held. A click on a cover goes to the CardActionCallback with the clicked issue.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.EndlessScrollListener;
import com.dorvavo.magclonerbase.pm.adapters.IssueCardAdapter;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;

import java.util.ArrayList;

/**
 * A scrolling list of covers intended for a swipeable banner near front page
 */
public class CoverCarouselView extends FrameLayout {


    private TextView titleView;
    private TextView subtitleView;
    private Button seeAllButton;
    private LinearLayout headingRoot;
    private RecyclerView recyclerView;

    /**
     * Receives cover clicks; it is set in the constructor and can be replaced later through
     * setCallback.
     */
    private CardActionCallback callback;
    private LinearLayoutManager layoutManager;
    public enum CoverCarouselType {
        FEATURED_CATEGORY,
        FEATURED_SUB_CATEGORY,
        USER_LATEST_ISSUES,
        mType,
        FEATURED_ISSUES
    }


    public CoverCarouselView(Context context, CardActionCallback callback) {
        super(context);
        this.callback = callback;
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true makes the layout's children part of this FrameLayout,
        // so the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_scrolling_covers, this, true);
        titleView = (TextView) findViewById(R.id.view_scrolling_covers_textview_heading);
        subtitleView = (TextView) findViewById(R.id.view_scrolling_covers_textview_subheading);
        seeAllButton = (Button) findViewById(R.id.view_scrolling_covers_button_see_all);
        headingRoot = (LinearLayout) findViewById(R.id.view_scrolling_covers_heading_root);
        recyclerView = (RecyclerView) findViewById(R.id.view_scrolling_covers_recyclerview);

        // The same layout manager is later handed to the EndlessScrollListener, which reads its
        // scroll position to decide when to load the next page.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setCallback(CardActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the heading and subheading text; the subheading is hidden when null
     */
    public void setHeading(String heading, String subheading) {
        titleView.setText(heading);
        if (subheading == null)
            subtitleView.setVisibility(GONE);
        else {
            subtitleView.setText(subheading);
            subtitleView.setVisibility(VISIBLE);
        }
    }

    public void setHeading(String heading) {
        setHeading(heading, null);
    }

    /**
     * Set by loadPage and read back by the network response and the scroll listener, so late
     * responses and later pages are matched against the type requested last.
     */
    private CoverCarouselType currentType;
    private int categoryId, subCategoryId;

    /**
     * Load the given page for the given type; only featured categories are fetched
     */
    private void loadPage(CoverCarouselType type, int pageNumber) {
        currentType = type;
        // Only FEATURED_CATEGORY requests anything; for FEATURED_SUB_CATEGORY, USER_LATEST_ISSUES,
        // mType and FEATURED_ISSUES, currentType changes but the list stays as it is.
        switch (currentType) {
            case FEATURED_CATEGORY:
                // Get category issues
                fetchIssues(categoryId, pageNumber);
                break;
            case FEATURED_SUB_CATEGORY:
                break;
            case USER_LATEST_ISSUES:
                break;
            case mType:
                break;
            case FEATURED_ISSUES:
                break;
            default:
                break;
        }
    }

    /**
     * Load the first page of the given type
     */
    public void loadFirstPage(CoverCarouselType type) {
        loadPage(type, 1);
    }


    public void setCategory(StoreCategory storeCategory) {
        // The old items and adapter are dropped before the new category loads, so covers from two
        // categories are never mixed. The adapter field is cleared too, so the next results attach
        // a fresh adapter and scroll listener.
        if (issues != null) {
            // clear earlier items
            issues.clear();
            recyclerView.setAdapter(null);
            adapter = null;
        }

        // storeCategory must be non-null; its Id is kept so that fetchIssues' response check can
        // compare against it.
        categoryId = storeCategory.Id;
        loadPage(CoverCarouselType.FEATURED_CATEGORY, 1);
    }


    public void setSubCategory(int subCategoryId) {
        // The id is stored, but loadPage fetches nothing for FEATURED_SUB_CATEGORY.
        this.subCategoryId = subCategoryId;
        loadPage(CoverCarouselType.FEATURED_SUB_CATEGORY, 1);
    }

    private void reservedSubCategory(int subCategoryId) {

    }


    private void fetchIssues(final int categoryId, int pageNumber) {
        // The request runs asynchronously; categoryId is final so the listener can compare the
        // requested id with the field when the answer arrives.
        MagazineStoreApi.getInstance(getContext()).fetchTopCategoryIssues(getContext(), categoryId, pageNumber, 11, 30, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {
                // Null or empty pages are dropped, which leaves the current covers and adapter
                // unchanged.
                if (response == null || response.value == null || response.value.size() <= 0)
                    return;

                // need to check response id versus local one in case user clicked rapidly through categories
                if (currentType==CoverCarouselType.FEATURED_CATEGORY && CoverCarouselView.this.categoryId == categoryId)
                    appendIssues(true, response.value);

            }
        }, new Response.ErrorListener() {
            // Failures leave whatever the carousel already shows in place.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
    }


    private void reservedCover() {

    }


    private void reservedSeeAll() {

    }

    // a copy of what is stored in bundle so we can scroll back
    private ArrayList<Issue> issues;
    private IssueCardAdapter<Issue> adapter;

    private static final int ISSUE_ITEM_MAX_LIMIT = 500;

    /**
     * Apply the new data to the adapter
     */
    private void appendIssues(boolean append, ArrayList<Issue> issues) {
        // Issues accumulate across pages in one list, and the adapter is given this same list, so
        // the trimming and price updates here are what it displays.
        if (this.issues == null) this.issues = new ArrayList<>();
        this.issues.addAll(issues);
        // Caps the list at 500: with 480 held and 30 arriving, the size becomes 510, and
        // subList(500, 510).clear() removes the last 10.
        if (this.issues.size() > ISSUE_ITEM_MAX_LIMIT)
            this.issues.subList(ISSUE_ITEM_MAX_LIMIT, this.issues.size()).clear();

        // also check if we have any prices saved for any of these issues
        for (Issue issue : this.issues) {
            // Runs over every held issue, not only the new page, so a price saved since an earlier
            // page is also picked up.
            issue.setHumanPrice(PricePreferences.loadPrice(getContext(), issue.getAndroidInAppPurchaseString()));

        }
        if (recyclerView != null) {
            // After a clear the adapter and scroll listener are built once; later pages only hand
            // the list over through setItems.
            if (adapter == null) {
                adapter = new IssueCardAdapter<Issue>(getContext(), this.issues, IssueCardAdapter.CardType.ISSUES, false, new IssueCardAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // index is looked up in the view's own issue list, which is the list the
                        // adapter displays.
                        callback.onIssueClicked(CoverCarouselView.this.issues.get(index), null);
                    }
                });
                recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(final int page, final int totalItemsCount) {
                        // Stops asking for pages once 500 items are counted, matching the cap in
                        // appendIssues; the page number comes from the listener.
                        if (totalItemsCount < ISSUE_ITEM_MAX_LIMIT)
                            loadPage(currentType, page);
                        // else reached limit
                    }
                });
                recyclerView.setAdapter(adapter);
            } else
                adapter.setItems(this.issues);
        }
    }

    public void clear2() {
        // Does the same reset as setCategory but loads nothing; the next appendIssues then creates
        // a fresh adapter and scroll listener.
        recyclerView.setAdapter(null);
        adapter = null;

        if (issues != null) issues.clear();
    }

}
