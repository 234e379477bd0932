/*
 * Looks up each view of a card once, so an adapter can bind cover, flag, overflow, type badge,
 * texts, price and download progress through public fields without searching the layout again.
 * Adapters should null-check a field before using it.
 */
package com.dorvavo.magclonerbase.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerbase.views.MagazineTypeIcon;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;

/**
 * Views of one cover card. Not every card layout has every view, so absent ones stay null.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    public ImageView coverImage;
    public ImageView flagImage;
    public ImageButton overflowButton;
    public MagazineTypeIcon pinTypeIcon;
    public TextView primaryText;
    public TextView secondaryText;
    public TextView priceText;
    public IssuePinProgress progressBar;
    /**
     * The cover image request, kept so a recycled card can cancel it.
     */
    public ImageRequestHolder.CancelableRequest menuListener;

    /**
     * findViewById returns null for an id the inflated layout lacks, which is how card variants
     * leave views out.
     */
    public CardViewHolder(View view) {
        super(view);
        coverImage = (ImageView) view.findViewById(R.id.card_imageview_cover);
        flagImage = (ImageView) view.findViewById(R.id.card_imageview_flag);
        overflowButton = (ImageButton) view.findViewById(R.id.card_imagebutton_overflow);
        pinTypeIcon = (MagazineTypeIcon) view.findViewById(R.id.card_magazine_type_icon);
        primaryText = (TextView) view.findViewById(R.id.card_textview_primary);
        secondaryText = (TextView) view.findViewById(R.id.card_textview_secondary);
        priceText = (TextView) view.findViewById(R.id.card_textview_price);
        progressBar = (IssuePinProgress) view.findViewById(R.id.card_issue_progress);
    }

    /**
     * Exposes the holder's root view, the one the RecyclerView lays out and recycles.
     */
    public View getItemView() {
        return itemView;
    }
}
