/*
 * Home-page section view: a heading, an optional subheading and a "see more" button above a
 * RecyclerView of cards. Every constructor inflates the layout through the overridable setupViews.
 * That method takes its layout manager, item decoration and height from overridable hooks, so
 * subclasses can switch to a grid or a fixed height. bind stores the SectionItem, updates the
 * title row, then setupAdapter picks an adapter from the item's view type. setListeners should be
 * called before bind, because each adapter receives callback when it is built.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.adapters.CollectionAdapter;
import com.dorvavo.magclonerbase.pm.adapters.HomeCardAdapter;
import com.dorvavo.magclonerbase.pm.adapters.SectionItem;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.views.HorizontalLayoutManager;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.util.Logger;

public class FeaturedScrollingList extends LinearLayout {

    private static final String TAG = "PmFeaturedScrollingList";

    // list stuff
    protected RecyclerView recyclerView;
    /**
     * Set by bind and read again by setupAdapter and by subclasses; it is null until the first
     * bind, so setupAdapter must not run before then.
     */
    protected SectionItem viewItem;

    private Button seeMoreButton;
    private TextView headingView;
    private TextView subheadingView;
    private LinearLayout titleRoot;

    protected CardActionCallback callback;
    protected LatestIssueList.DownloadServiceProvider popupCallback;

    /**
     * Zero means not yet set: getCardHeight then loads and caches the default card height, so
     * setCardHeight(0) also restores that default.
     */
    private int cardHeight = 0;

    // ============================================================================================
    // Constructors
    // ============================================================================================
    public FeaturedScrollingList(Context context) {
        super(context);
        // Runs during construction, so a subclass's setupViews or getCardHeight override executes
        // before the subclass constructor body and its field initializers.
        init();
    }

    public FeaturedScrollingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeaturedScrollingList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListeners(CardActionCallback callback, LatestIssueList.DownloadServiceProvider onPopupMenuShown) {
        this.callback = callback;
        this.popupCallback = onPopupMenuShown;
    }

    public void setRecycledViewPool(RecyclerView.RecycledViewPool recyclerViewPool) {
        if (recyclerView != null) {
            recyclerView.setRecycledViewPool(recyclerViewPool);
        }
    }

    /**
     * Safe to call again on a reused view: each call resets the button visibility and the title
     * listener for the new item, then rebuilds the adapter.
     */
    public void bind(SectionItem item) {
        // save view item
        viewItem = item;

        // set title/subtitle
        setTitle(item.getTitle(), item.getSubTitle());

        // if we have a category, show the "see more" button
        if (item.getCategory() != null) {
            // show "see more" button
            seeMoreButton.setVisibility(View.VISIBLE);

            // clicking the title should have the same effect as clicking "see more"
            titleRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads viewItem at click time, so it follows the latest bind; callback must
                    // be set by then because it is not null-checked here.
                    callback.onCategoryClicked(viewItem.getCategory());
                }
            });
        } else {
            seeMoreButton.setVisibility(View.GONE);
            // Clearing the listener matters when a view bound to an item with a category is
            // rebound to one without.
            titleRoot.setOnClickListener(null);
        }

        // now setup the adapter
        setupAdapter();
    }

    public int getCardHeight(){
        if(cardHeight == 0) {
            // The assignment caches the resource value, so later calls return it until
            // setCardHeight changes it.
            return cardHeight = getResources().getDimensionPixelSize(R.dimen.pm_card_home_height);
        } else{
            return cardHeight;
        }
    }

    public void setCardHeight(int viewHeight) {
        this.cardHeight = viewHeight;
        // The height is read back through getCardHeight instead of using viewHeight directly, so
        // an override of getCardHeight, or a zero argument, decides the final height.
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getCardHeight()));
    }

    public void setTitle(String title, String subTitle) {
        // update views
        headingView.setText(title);

        // show subtitle if available
        if (subTitle == null) {
            subheadingView.setVisibility(View.GONE);
        } else {
            subheadingView.setText(subTitle);
            subheadingView.setVisibility(View.VISIBLE);
        }

    }

    public void setTitle(String title) {
        setTitle(title, null);
    }

    // ============================================================================================
    // Private functions
    // ============================================================================================
    private void init() {
        // inflate layout
        setupViews();
    }

    protected void setupViews() {
        // Passing true attaches the inflated children directly to this LinearLayout, which is why
        // findViewById on this view finds them below.
        LayoutInflater.from(getContext()).inflate(R.layout.pm_homepage_featured_scrolling_list, this, true);

        // init views
        headingView = (TextView) findViewById(R.id.pm_featured_textview_heading);
        subheadingView = (TextView) findViewById(R.id.pm_featured_textview_subheading);
        seeMoreButton = (Button) findViewById(R.id.pm_featured_button_seemore);
        titleRoot = (LinearLayout) findViewById(R.id.pm_featured_title_root);

        recyclerView = (RecyclerView) findViewById(R.id.pm_featured_recyclerview);

        // Both factory calls are overridable; by default they give a horizontal row with a gap
        // after each card.
        recyclerView.setLayoutManager(createLayoutManager());

        recyclerView.addItemDecoration(createItemDecoration());
        // The initial height comes from getCardHeight, which is the cached default unless a
        // subclass overrides it; setCardHeight can replace it later.
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getCardHeight()));
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the right edge gets spacing, so cards in the row are separated without a
                // leading gap before the first.
                outRect.right = getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);
            }
        };
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        // horizontal orientation, not reversed
        return new HorizontalLayoutManager(getContext(), 0, false);
    }

    protected void setupAdapter() {
        RecyclerView.Adapter adapter = null;

        // The view type selects the adapter. Issue lists are first passed to
        // ListUtils.removeOwnedIssues, and the adapter is then built on that same list object held
        // by viewItem.
        switch (viewItem.getViewType()) {

            // issues
            case 0:
                ListUtils.removeOwnedIssues(viewItem.getItems());
                adapter = new HomeCardAdapter<Issue>(getContext(), viewItem.getItems(), callback, false);
                break;

            // magazines
            case 3:
                adapter = new HomeCardAdapter<Magazine>(getContext(), viewItem.getItems(), callback, true);
                break;

            // recommended titles
            case 6:
                adapter = new HomeCardAdapter<RecommendedTitle>(getContext(), viewItem.getItems(), callback, false);
                break;

            // collections
            case 9:
                adapter = new CollectionAdapter(getContext(), viewItem.getItems(), callback);
                break;

            default:
                Logger.error(TAG, "No adapter for this HomeViewItem type");
                // Returning here leaves any adapter set by an earlier bind in place on the
                // RecyclerView.
                return;
        }

        recyclerView.setAdapter(adapter);
    }
}
