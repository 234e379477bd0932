/*
 * Inflates one card layout in the constructor and keeps its title, subtitle, name and cover views
 * for reuse. Each load method picks a cover URL and a tap action: the mid-size cover for the
 * banner, the low one for issues and titles. All three then go through bind, which cancels the
 * previous cover request, resets the placeholder, starts the new load and replaces the click
 * listener. A card can be rebound any number of times, and only the latest request and listener
 * stay attached.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;

/**
 * Store feed card for a single issue or title, or a banner that leads to its category.
 */
public class FeaturedItemCard extends FrameLayout {

    private TextView titleText;
    private TextView subtitleText;
    private TextView nameText;
    private ImageView coverImage;
    /**
     * The cover load started by the last bind, kept so the next bind can cancel it first.
     */
    private ImageRequestHolder.CancelableRequest imageRequest;

    public FeaturedItemCard(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pm_featured_item_card, this, true);
        titleText = (TextView) findViewById(R.id.pm_featured_item_title);
        subtitleText = (TextView) findViewById(R.id.pm_featured_item_subtitle);
        nameText = (TextView) findViewById(R.id.pm_featured_item_name);
        coverImage = (ImageView) findViewById(R.id.pm_featured_item_image);
    }

    /**
     * The banner shows the issue's larger cover; a tap opens its category, or the issue when the
     * section has no category.
     */
    public void loadBanner(final Issue issue, final CardActionCallback callback, final StoreCategory category) {
        bind(issue.getMidCoverUrl(), issue.getName(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category != null) {
                    callback.onCategoryClicked(category);
                } else {
                    callback.onIssueClicked(issue, coverImage);
                }
            }
        });
    }

    public void loadIssue(final Issue issue, final CardActionCallback callback) {
        bind(issue.getLowCoverUrl(), issue.getName(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onIssueClicked(issue, coverImage);
            }
        });
    }

    public void loadMagazine(final Magazine magazine, final CardActionCallback callback) {
        bind(magazine.getLowCoverUrl(), magazine.getName(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onMagazineClicked(magazine, coverImage, false);
            }
        });
    }

    public void setTitle(String title) {
        setTitle(title, null);
    }

    public void setTitle(String title, String subtitle) {
        titleText.setText(title);
        subtitleText.setText(subtitle);
        // A null subtitle uses GONE, so the row takes no space; the one-argument setTitle relies
        // on this.
        subtitleText.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }

    /**
     * A recycled card cancels the cover it was still loading.
     */
    private void bind(String coverUrl, String name, OnClickListener clickListener) {
        if (imageRequest != null) {
            imageRequest.cancel();
        }
        // The placeholder goes in before the new load starts, so a rebound card never shows the
        // previous item's cover while it waits.
        coverImage.setImageResource(R.drawable.placeholder);
        // The returned handle is stored so this load can be cancelled if the card is bound again
        // before the load finishes.
        imageRequest = ImageLoader.getInstance(getContext()).loadImage(coverUrl, coverImage);
        nameText.setText(name);
        setOnClickListener(clickListener);
    }
}
