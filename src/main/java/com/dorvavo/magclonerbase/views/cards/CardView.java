/*
 * Renders one card in a list of titles: a cover image, a primary and a secondary text line, a
 * country flag, a price label and an overflow button, filled from a magazine, an issue or a
 * recommended title. The constructors inflate the layout once and record the layout's own text
 * size and line limits. The bind methods then overwrite the views in place, so one card can be
 * bound again and again. bindMagazine and bindIssue restore those recorded limits through
 * resetTextLines before applying their own, while bindRecommendedTitle tightens them further.
 * Covers go through loadCover, which cancels the card's previous request, and overflow taps go to
 * whichever listener setPopupMenuListener stored, read at click time.
 */
package com.dorvavo.magclonerbase.views.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PriceLoader;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.pm.util.CountryViews;
import com.dorvavo.magclonerbase.pm.views.NewRibbonView;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerbase.views.PinProgressButton;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.util.IssueFiles;

public class CardView extends FrameLayout {

    private static final int DEFAULT_FLAGS = 0;
    /**
     * Public so callers can reach it directly; it starts hidden, and bindMagazine, plus bindIssue
     * and bindRecommendedTitle when given a non-null item, replace its click listener.
     */
    public ImageButton overflowButton;
    /**
     * Read inside each click handler rather than captured, so a listener set after binding still
     * receives taps; while null, taps do nothing.
     */
    protected IssueMagazineClickListener popupListener;
    private ImageView coverImage;
    private TextView primaryText;
    private TextView secondaryText;
    private NewRibbonView pmView;

    /**
     * Last item passed to bindMagazine or bindMagazineSimple; the other bind methods leave it as
     * it was.
     */
    private Magazine magazine;
    /**
     * Last issue from bindIssue or setIssue, which updatePinButton reads for its download
     * percentage; bindIssue stores it even when null.
     */
    private Issue issue;
    private TextView priceText;
    private ImageView flagImage;

    private IssuePinProgress pinProgress;
    private ImageLoader imageLoader;
    /**
     * Pending cover load, kept so the next loadCover can cancel it before starting another.
     */
    private ImageRequestHolder.CancelableRequest coverRequest;
    private int coverHeight;
    /**
     * Layout defaults for the text views, captured once in initViews.
     */
    private float secondaryTextSize;
    private int primaryMaxLines;
    private int secondaryMinLines;
    private int secondaryMaxLines;

    public CardView(Context context) {
        super(context);
        initViews(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with attachToRoot false and then added by hand, so the layout's root becomes
        // this FrameLayout's single child, which the findViewById calls below search.
        View v = LayoutInflater.from(context).inflate(R.layout.card_pm_issuemagazine, this, false);
        this.addView(v);

        coverImage = (ImageView) findViewById(R.id.card_imageview_cover);
        primaryText = (TextView) findViewById(R.id.card_textview_primary);
        secondaryText = (TextView) findViewById(R.id.card_textview_secondary);
        // Captured here, before any bind call changes the text views, so resetTextLines always
        // returns to the layout's values; reading them later could pick up a recommended title's
        // two-line, micro-size settings.
        secondaryTextSize = secondaryText.getTextSize();
        primaryMaxLines = primaryText.getMaxLines();
        secondaryMinLines = secondaryText.getMinLines();
        secondaryMaxLines = secondaryText.getMaxLines();
        overflowButton = (ImageButton) findViewById(R.id.card_imagebutton_overflow);
        overflowButton.setVisibility(View.GONE);

        priceText = (TextView) findViewById(R.id.card_textview_price);
        flagImage = (ImageView) findViewById(R.id.card_imageview_flag);
        flagImage.setVisibility(View.VISIBLE);

        pinProgress = (IssuePinProgress) findViewById(R.id.card_issue_progress);
        pinProgress.setVisibility(View.GONE);

        imageLoader = ImageLoader.getInstance(context);

        // Pixel height from resources, passed to every cover load.
        coverHeight = getResources().getDimensionPixelSize(R.dimen.card_issue_height);
    }

    public void setPopupMenuListener(final IssueMagazineClickListener onPopupMenuCalled) {
        popupListener = onPopupMenuCalled;
    }

    /**
     * Bind a magazine to the card
     */
    public void bindMagazine(final Magazine magazine, final boolean showRanking, final int position) {
        this.magazine = magazine;
        pinProgress.setVisibility(GONE);
        secondaryText.setVisibility(GONE);
        // Undoes any single-line or micro-size settings left by an earlier bindRecommendedTitle,
        // then reserves two lines for the name because the secondary line is hidden.
        resetTextLines();
        primaryText.setMinLines(2);

        loadCover(magazine.getLowCoverUrl());
        String rankingStart = "";

        if (showRanking) {
            // Position is zero-based, so position 0 with showRanking gives the prefix 1 followed
            // by a dot and space, and position 4 gives 5.
            rankingStart = (position + 1) + ". ";
        }

        primaryText.setText(rankingStart + magazine.getName());
        CountryViews.loadFlag(getContext(), magazine.CountryCode, flagImage);

        // Cleared first so a price from the card's previous item is not shown while this item's
        // price is looked up.
        priceText.setText("");

        if (magazine.getBasicSubInAppString() != null && !magazine.getBasicSubInAppString().equals("")) {
            // Cached price for the subscription product; when present it is shown at once after
            // the localized "from" string.
            String price = PricePreferences.loadPrice(getContext(), magazine.getBasicSubInAppString());

            if (price != null) {
                price = getContext().getString(R.string.pm_from) + " " + price;
                priceText.setText(price);
            } else {
                try {
                    // The cast throws when the view's context is not an Activity; the catch below
                    // then leaves the price blank.
                    Activity activity = (Activity) getContext();

                    if (activity != null) {
                        // PriceLoader is started on the UI thread and handed priceText and the
                        // prefix, so it writes the label itself once the price arrives.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PriceLoader pricing = PriceLoader.getInstance(getContext());
                                pricing.fetchPrice(magazine.getBasicSubInAppString(), priceText, getContext().getString(R.string.pm_from) + " ");
                            }
                        });
                    }
                } catch (Exception ex) {
                    //Normally a casting exception
                }

            }
        } else {
            priceText.setText("");
        }

        // The handler captures this call's magazine, so a tap reports the item this method last
        // bound.
        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (popupListener != null) {
                    popupListener.onMagazineSelected(v, magazine);
                }
            }
        });
    }

    public void bindIssue(final Issue issue, final boolean showRanking, final int position) {
        this.issue = issue;
        // Shown for the issue name; pinProgress is not touched here, so it keeps whatever
        // visibility it had.
        secondaryText.setVisibility(VISIBLE);
        resetTextLines();
        primaryText.setMinLines(1);

        // With a null issue only the price is cleared: cover, texts, flag and click listener from
        // the previous bind stay in place.
        if (issue != null) {
            loadCover(issue.getLowCoverUrl());

            String rankingStart = "";
            if (showRanking) {
                rankingStart = (position + 1) + ". ";
            }

            primaryText.setText(rankingStart + issue.getTitleName());

            secondaryText.setText(issue.getName());
            CountryViews.loadFlag(getContext(), issue.CountryCode, flagImage);

            // Owned is checked before free; only issues that are neither get a looked-up price.
            if (issue.isOwned()) {
                priceText.setText(R.string.pm_card_purchased);
            } else if (issue.isFree()) {
                priceText.setText(R.string.pm_card_free);
            } else {
                // Stores the cached price on the issue itself, so later getHumanPrice calls see
                // it; with no cached price it becomes null and setText(null) shows empty text.
                issue.setHumanPrice(PricePreferences.loadPrice(getContext(), issue.getAndroidInAppPurchaseString()));
                if (issue.getHumanPrice() == null) {

                }
                priceText.setText(issue.getHumanPrice());
            }

            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (popupListener != null) {
                        popupListener.onIssueSelected(v, issue);
                    }
                }
            });
        } else {
            priceText.setText("");
        }
    }

    /**
     * Bind a RecommendedTitle to the card
     *
     * @param title new title
     */
    public void bindRecommendedTitle(final RecommendedTitle title) {
        // Unlike bindMagazine and bindIssue this does not call resetTextLines; it sets its own
        // limits below, and they stay until one of those two methods restores the defaults.
        pinProgress.setVisibility(GONE);
        secondaryText.setVisibility(VISIBLE);
        primaryText.setMinLines(1);

        // A null title only changes visibility and the minimum line count; everything else from
        // the previous bind remains.
        if (title != null) {
            loadCover(title.getLowCoverUrl());
            primaryText.setText(title.getName());
            // With a referring name the line reads the "popular with" string followed by that
            // name; otherwise a fixed top-selling label is shown.
            if (title.ReferredName != null) {
                String popular = getContext().getString(R.string.pm_card_popular_with);
                secondaryText.setText(popular + " " + title.ReferredName);
            } else {
                secondaryText.setText(R.string.pm_card_top_selling_magazine);
            }
            // Secondary text gets micro size and exactly two lines, the name exactly one line;
            // these stay in force until resetTextLines runs.
            secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_micro));
            secondaryText.setSingleLine(false);
            secondaryText.setMinLines(2);
            secondaryText.setMaxLines(2);
            primaryText.setMaxLines(1);
            primaryText.setSingleLine(true);

            priceText.setText("");

            CountryViews.loadFlag(getContext(), title.CountryCode, flagImage);

            // The title is passed to onMagazineSelected, the same callback magazines use.
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (popupListener != null) {
                        popupListener.onMagazineSelected(v, title);
                    }
                }
            });
        }
    }

    /**
     * Bind a magazine to the card using only the name and cover
     */
    public void bindMagazineSimple(final Magazine magazine) {
        // Only name and cover change; price, flag, secondary text, text limits and overflow
        // listener keep their values from any earlier bind.
        this.magazine = magazine;
        pinProgress.setVisibility(GONE);

        primaryText.setText(magazine.getName());

        loadCover(magazine.getLowCoverUrl());
    }

    /**
     * Sets the issue for updatePinButton without rebinding any views.
     */
    public void setIssue(final Issue issue) {
        this.issue = issue;
    }

    /**
     * Restore the text size and line settings from the layout
     */
    private void resetTextLines() {
        // setSingleLine is called before setMaxLines so the restored limit is the last setting
        // applied to each view.
        primaryText.setSingleLine(false);
        primaryText.setMaxLines(primaryMaxLines);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        secondaryText.setSingleLine(false);
        secondaryText.setMinLines(secondaryMinLines);
        secondaryText.setMaxLines(secondaryMaxLines);
    }

    /**
     * Load the large cover image into the card
     *
     * @param coverUrl URL of cover image
     */
    private void loadCover(final String coverUrl) {
        // Cancelling the earlier request keeps a slow cover for a previous item from landing after
        // the new one when the card is rebound quickly.
        if (coverRequest != null) {
            coverRequest.cancel();
        }
        coverRequest = imageLoader.loadImage(coverUrl, coverImage, false, 0, coverHeight);
    }

    /**
     * Update the download progress shown on the pin button
     */
    private void updatePinButton(final PinProgressButton pinBtn, final PinProgressButton pinBtnCustom) {
        try {
            // Percent comes from IssueFiles for the issue last stored; the button counts as
            // checked once any progress exists, so 0 leaves it unchecked and 1 to 100 check it,
            // and any exception ends the update silently.
            int percent = IssueFiles.getDownloadPercent(getContext(), issue);
            pinBtn.setProgress(percent);
            pinBtn.setChecked(pinBtn.getProgress() > 0);
        } catch (Exception e) {

        }
    }
}
