package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.adapters.SectionItem;
import com.dorvavo.magclonerreader.util.Logger;

/**
 * Collections shown as a grid whose height is sized to fit every row.
 */
public class FeaturedCollectionsList extends FeaturedScrollingList {

    private static final String TAG7 = "PmHomepageColelctionsList";


    public FeaturedCollectionsList(Context context) {
        super(context);
    }

    public FeaturedCollectionsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedCollectionsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupViews(){
        super.setupViews();

        // add padding we are using a grid layout for the collections
        recyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.default_padding), 0, getResources().getDimensionPixelSize(R.dimen.default_padding), 0);

        // set a callback to be fired when the view is laid out on-screen
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // call init to adjust the height of the view
                init();

                // Always remove the listener afterwards
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int padding = getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);
                outRect.bottom = padding;
                outRect.top = padding;
                outRect.left = padding;
                outRect.right = padding;
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // We calculate how many columns we can have based on the card width
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.pm_card_collection_item_width);

        return new AutoFitGridLayoutManager(getContext(), columnWidth);
    }

    @Override
    public void bind(SectionItem item) {
        super.bind(item);

        // The height is recomputed with the new item count on every bind.
        init();
    }

    /**
     * Height = rows × (item height + top and bottom padding). For example, 1000 px usable width
     * with 300 px items gives 3 columns; 7 items need ceil(7/3) = 3 rows.
     */
    private void init() {
        // set the initial height
        double calculatedHeight = 0;

        try {

            int item_width = getResources().getDimensionPixelSize(R.dimen.pm_card_collection_item_width);
            int parent_width = getWidth();
            // Not laid out yet; the global layout listener sizes the view once it has a width.
            if (parent_width == 0) {
                return;
            }

            int useableWidth = parent_width - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
            // Integer division already floors.
            double numberOfColumns = Math.floor(useableWidth / item_width);

            double numberOfCategories = viewItem.getItems().size();

            double rows = Math.ceil(numberOfCategories / numberOfColumns);

            double item_height = getResources().getDimensionPixelSize(R.dimen.pm_card_collection_item_height) + 2 * getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);

            calculatedHeight = rows * item_height;

            Logger.verbose(TAG7, "Rows: " + rows + " | Columns: " + numberOfColumns);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setCardHeight((int) calculatedHeight);
    }
}
