/*
 * Base RecyclerView adapter with shared helpers for cover cards: an overlay badge and cancellable
 * cover image loading. Subclasses call bindOverlay with an item's epub and interactive flags. They
 * call loadImage with the holder's previous request and keep the returned request, so the next
 * bind can cancel it. maxWidth, set through setMaxWidth, is passed to the image loader on each
 * load.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.util.DeviceUtils;

abstract public class CoverAdapter extends RecyclerView.Adapter<CardViewHolder> {

    protected int maxHeight;
    protected int maxWidth;
    private static final boolean ENABLE_OVERLAY = true;

    private Drawable progressDrawable;
    private Drawable textModeDrawable;
    private final int accentColour;
    /**
     * True on small screens; this decides which of the two flags can show the badge.
     */
    private boolean customCover;

    private ImageLoader imageLoader;

    public CoverAdapter(Context context, @ColorInt int accentColour) {
        progressDrawable = context.getResources().getDrawable(R.drawable.pin_progress_custom);
        textModeDrawable = context.getResources().getDrawable(R.drawable.ic_action_textmode);
        customCover = DeviceUtils.isSmallScreen(context);
        imageLoader = ImageLoader.getInstance(context);
        // A colour of 0 means none was given, so the app brand colour is used instead.
        this.accentColour = accentColour == 0 ? context.getResources().getColor(R.color.app_brand_colour) : accentColour;
    }

    protected void bindOverlay(CardViewHolder holder, boolean epub, boolean interactive) {
        if (ENABLE_OVERLAY) {
            holder.pinTypeIcon.setBackgroundColor(accentColour);
            // Epub items get the text-mode icon unless the screen is small. Interactive items get
            // the progress icon only on small screens. Otherwise the badge is hidden, so an
            // interactive epub on a small screen shows the progress icon.
            if (epub && !customCover) {
                holder.pinTypeIcon.setVisibility(View.VISIBLE);
                holder.pinTypeIcon.setImageDrawable(textModeDrawable);
            } else if (interactive && customCover) {
                holder.pinTypeIcon.setVisibility(View.VISIBLE);
                holder.pinTypeIcon.setImageDrawable(progressDrawable);
            } else {
                holder.pinTypeIcon.setVisibility(View.GONE);
            }
        } else {
            holder.pinTypeIcon.setVisibility(View.GONE);
        }
    }

    protected ImageRequestHolder.CancelableRequest loadImage(String url, ImageRequestHolder.CancelableRequest currentRequest, ImageView coverImage) {

        // Cancelling the previous request stops an older load from finishing into a recycled
        // ImageView.
        if (currentRequest != null) {
            currentRequest.cancel();
        }

        ImageRequestHolder.CancelableRequest menuListener = null;
        //noinspection TryWithIdenticalCatches
        try {
            menuListener = imageLoader.loadImage(url, coverImage, false, maxWidth, 0);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is null when the load threw, so callers receive no request to cancel.
        return menuListener;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
