/*
 * Activity shown as a large dialog that presents one issue from its launch intent: title,
 * synopsis, cover, custom and EPUB badges, a buy button and a horizontal strip of preview pages.
 * Callers start it for request code 1001 with the issue, optional subscriptions and two colour
 * extras. onCreate reads the extras and then finds views, binds the issue, sets up the toolbar and
 * tints the button, in that order because binding and tinting use the fields initViews assigns.
 * The buy button returns the issue with result 3001, and any non-cancelled result from an activity
 * started here is forwarded to the caller and closes the popup.
 */
package com.dorvavo.magclonerbase.ui.popups;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.activities.ActivityPreview;
import com.dorvavo.magclonerbase.views.MagazineTypeIcon;
import com.dorvavo.magclonerbase.views.PreviewLayoutManager;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.ui.PopupBase;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.ShareHelper;

import java.util.ArrayList;

/**
 * Popup issue details with a buy button
 */
public class PopupIssue extends PopupBase {

    // Receive parcelable issue
    public static final String EXTRA_ISSUE = "issue";
    /**
     * Kept private, so only showPopupWithSubs attaches it; after showPopup, getParcelableExtra
     * returns null and subs stays null.
     */
    private static final String EXTRA_SUBS = "subs";

    public static final String COVER_TRANSITION_NAME = "popupissue:imageview:cover";

    // A synopsis must be longer than this to be shown as the issue description
    private static final int MIN_SYNOPSIS_LENGTH = 30;

    private Activity activity;
    private Issue issue;
    private GetSubscriptions.GetSubscriptionsValue subs;

    private AppCompatButton buyButton;
    private ImageView coverView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView customTextView;
    private View customContainer;
    private View epubContainer;
    private RecyclerView previewRecycler;
    private TextView titleNameView;
    private TextView titleDescriptionView;

    /**
     * Open a popup for single issue
     *
     * @param issue           - issue to show
     * @param imageView       - cover view (unused)
     * @param buttonColour    - tint colour for the button
     * @param toolbarColour   - theme colour
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static void showPopup(BaseFragment fragment, Issue issue, View imageView, int toolbarColour, int buttonColour) {

        // Nothing is launched when the fragment or issue is null; the imageView argument is never
        // read.
        if (fragment != null && issue != null) {

            // The result arrives in the fragment's onActivityResult under request code 1001: 3001
            // with the issue after a buy, or whatever a child activity returned and this popup
            // forwarded.
            Intent intent = new Intent(fragment.getActivity(), PopupIssue.class);
            intent.putExtra(EXTRA_ISSUE, issue);
            intent.putExtra("toolbar_colour", toolbarColour);
            intent.putExtra("button_colour", buttonColour);

            // Show the popup
            fragment.startActivityForResult(intent, 1001);
        }
    }

    /**
     * Open a popup for single issue
     *
     * @param issue           - issue to show
     * @param imageView       - cover view (unused)
     * @param buttonColour    - tint colour for the button
     * @param toolbarColour   - theme colour
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static void showPopupWithSubs(BaseFragment fragment, Issue issue, GetSubscriptions.GetSubscriptionsValue subs,
                                         View imageView, int toolbarColour, int buttonColour) {

        // Unlike showPopup there is no null check, so a null fragment throws on getActivity.
        Intent intent = new Intent(fragment.getActivity(), PopupIssue.class);
        intent.putExtra(EXTRA_ISSUE, issue);
        intent.putExtra(EXTRA_SUBS, subs);
        intent.putExtra("toolbar_colour", toolbarColour);
        intent.putExtra("button_colour", buttonColour);

        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup_issue);

        setLargeDialogLayout();

        activity = this;
        issue = getIntent().getParcelableExtra(EXTRA_ISSUE);
        subs = getIntent().getParcelableExtra(EXTRA_SUBS);

        // initViews must run first because bindIssue and applyTint read the view fields it
        // assigns.
        initViews();
        bindIssue();
        setUpToolbar();
        applyTint();

        // The window title is set to the title name only when one exists; bindIssue may also have
        // put it in the action bar.
        if (issue.getTitleName() != null) {
            setTitle(issue.getTitleName());
        }
    }

    private void initViews() {

        titleView = (TextView) findViewById(R.id.popup_issue_textview_title);
        descriptionView = (TextView) findViewById(R.id.popup_issue_textview_description);
        titleNameView = (TextView) findViewById(R.id.popup_issue_textview_title_name);
        titleDescriptionView = (TextView) findViewById(R.id.popup_issue_textview_title_description);
        coverView = (ImageView) findViewById(R.id.popup_issue_imageview_cover);

        // Buy button returns the issue to the caller
        buyButton = (AppCompatButton) findViewById(R.id.popup_issue_button_buy_issue);
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a network the popup stays open and shows a toast; with one the caller
                // receives result 3001 with the issue under EXTRA_ISSUE and the popup closes.
                if (!DeviceUtils.isNetworkAvailable(activity)) {
                    DialogHelper.showSaveToast(activity);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_ISSUE, issue);
                    setResult(3001, intent);
                    finish();
                }
            }
        });

        customTextView = (TextView) findViewById(R.id.popup_issue_textview_custom);
        customContainer = findViewById(R.id.popup_issue_custom);
        epubContainer = findViewById(R.id.popup_issue_epub);

        MagazineTypeIcon customIcon = (MagazineTypeIcon) findViewById(R.id.popup_issue_custom_icon);
        MagazineTypeIcon epubIcon = (MagazineTypeIcon) findViewById(R.id.popup_issue_epub_icon);

        // buttonColour comes from the superclass and is applied to both badges even when it is
        // zero, whereas applyTint skips a zero colour.
        customIcon.setBackgroundColor(buttonColour);
        epubIcon.setBackgroundColor(buttonColour);

        previewRecycler = (RecyclerView) findViewById(R.id.popup_issue_recyclerview_preview);
    }

    /**
     * Bind the data to layout
     */
    private void bindIssue() {

        // A null issue leaves every view as the layout defines it.
        if (issue != null) {

            titleView.setText(issue.getName());

            bindSynopsis();

            // The custom badge shows only for custom issues on screens whose size is not NONE, and
            // its text separates custom-only issues from other custom issues.
            if (issue.isCustom() && DeviceUtils.getScreenSize(this) != DeviceUtils.ScreenSize.NONE) {

                customContainer.setVisibility(View.VISIBLE);

                if (issue.isCustomOnly()) {
                    customTextView.setText(R.string.issue_popup_custom_only);
                } else {
                    customTextView.setText(R.string.issue_popup_custom);
                }

            } else {
                customContainer.setVisibility(View.GONE);
            }

            // The EPUB badge is only ever hidden here, so its visible state comes from the layout.
            if (!issue.getHasEPub()) {
                epubContainer.setVisibility(View.GONE);
            }

            loadCover();
            setupPreviews();

            // Hide the buy button for special edition apps
            if (AppHelper.isSpecialEdition(activity)) {
                buyButton.setVisibility(View.GONE);
            } else if (issue.isFree()) {
                // After the special-edition case the label falls back in order: Download for free
                // issues, then the formatted price, then a generic Buy label; for example, a paid
                // issue with no price string shows Buy.
                buyButton.setText(R.string.download);
            } else if (issue.getHumanPrice() != null) {
                buyButton.setText(issue.getHumanPrice());
            } else {
                buyButton.setText(R.string.store_buy);
            }

            // When AppHelper.isPocketmagsApp is true, the action bar also gets the title name,
            // guarded against a missing action bar.
            if (AppHelper.isPocketmagsApp(this)) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(issue.getTitleName());
                }
            }
        }
    }

    private void bindSynopsis() {

        // With MIN_SYNOPSIS_LENGTH at 30, a 40-character issue synopsis and a 50-character title
        // synopsis fill the description plus the title name and description views; a 20-character
        // issue synopsis instead puts the title synopsis, of any length, into the description
        // alone.
        if (issue.getIssueSynopsis() != null && issue.getIssueSynopsis().length() > MIN_SYNOPSIS_LENGTH) {
            descriptionView.setText(issue.getIssueSynopsis());

            if (issue.getTitleSynopsis() != null && issue.getTitleSynopsis().length() > MIN_SYNOPSIS_LENGTH) {
                titleNameView.setText(issue.getTitleName());
                titleDescriptionView.setText(issue.getTitleSynopsis());
            }

        } else if (issue.getTitleSynopsis() != null) {
            descriptionView.setText(issue.getTitleSynopsis());
        }
    }

    private void loadCover() {
        // Loads the low-resolution cover; shareCover later takes whatever drawable ends up in this
        // view.
        ImageLoader.getInstance(this).loadImage(issue.getLowCoverUrl(), coverView, false);
    }

    /**
     * Setup the scrolling preview pages
     */
    private void setupPreviews() {

        PreviewLayoutManager layoutManager = new PreviewLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Right-to-left issues reverse the strip so the first page sits at the right.
        layoutManager.setReverseLayout(issue.getIsRtl());

        previewRecycler.setLayoutManager(layoutManager);

        // The custom-only flag makes the adapter show a fixed count of eight thumbnails instead of
        // the size of the page list.
        previewRecycler.setAdapter(new PreviewAdapter(this, issue.getPreviewPages(),
                issue.isCustomOnly()));
    }

    private void openPreview(int page, View image) {
        // page is a value from the issue's preview page list, not the adapter position.
        ActivityPreview.start(this, issue, null, false, page, image);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.issue_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only share is handled here; other items go to the superclass and its answer is returned.
        boolean handled = true;

        if (menuItem.getItemId() == R.id.menu_share_single) {
            shareCover();
        } else {

            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    private void shareCover() {

        Bitmap coverBitmap = null;

        try {
            // If the cover has not loaded or is not a BitmapDrawable, the exception is swallowed
            // and sharing goes ahead with a null bitmap.
            coverBitmap = ((BitmapDrawable) coverView.getDrawable()).getBitmap();
        } catch (Exception ex) {
            // Failed to get the Bitmap, continue
        }

        ShareHelper.shareWithImage(this, issue, coverBitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only close if non-zero
        if (resultCode != Activity.RESULT_CANCELED) {
            // Any result other than RESULT_CANCELED, whatever the request code, is passed straight
            // to this popup's caller and the popup closes; a cancelled child leaves the popup
            // open.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Horizontal list of preview page thumbnails
     */
    public class PreviewAdapter extends RecyclerView.Adapter {

        /**
         * When true, getItemCount is fixed at eight whatever the pages list holds.
         */
        private final boolean isCustom;
        private ArrayList<Integer> pages;
        private ImageLoader imageLoader;

        public PreviewAdapter(Context context, ArrayList<Integer> pages, boolean isCustom) {
            this.pages = pages;
            this.isCustom = isCustom;
            imageLoader = ImageLoader.getInstance(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates PreviewViewHolder
            // instances.
            bindPreview((PreviewViewHolder) holder, position);
        }

        /**
         * The thumbnail is inflated without a parent, so the root view's layout_* attributes are
         * not applied by the RecyclerView.
         */
        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Get a cell
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_issue_thumbnail, null);

            return new PreviewViewHolder(v);
        }

        public void bindPreview(final PreviewViewHolder viewHolder, final int position) {

            // The image URL is built from the adapter position and the custom flag, while a click
            // opens pages.get(position); the listener is replaced on every bind, so a recycled
            // view opens its current page.
            imageLoader.loadImage(issue.getPreviewPageUrl(position, isCustom), viewHolder.imageView, false, true);

            // Open preview page on click
            viewHolder.root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (position < pages.size()) {
                        openPreview(pages.get(position), viewHolder.imageView);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // For example, a custom-only issue with three preview pages still reports eight items,
            // while a regular issue with three reports three.
            return isCustom ? 8 : pages.size();
        }

        public class PreviewViewHolder extends RecyclerView.ViewHolder {

            public FrameLayout root;
            public ImageView imageView;

            public PreviewViewHolder(View view) {
                super(view);

                root = (FrameLayout) view.findViewById(R.id.popup_issue_thumbnail_root);
                imageView = (ImageView) view.findViewById(R.id.popup_issue_thumbnail_imageview);
            }
        }
    }

    /**
     * Apply the button colour to the views
     */
    private void applyTint() {

        // Zero is treated as no colour supplied, so the button keeps its layout background.
        if (buttonColour != 0) {

            buyButton.setSupportBackgroundTintList(ColorStateList.valueOf(buttonColour));
        }
    }
}
