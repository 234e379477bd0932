/*
 * Adapter for a grid of Magazine cards built on BaseIssueAdapter, reusing its inflater, image
 * downloader, popup menu binding and grayscale paint. Each card shows the magazine's
 * low-resolution cover and its name, and hides the price and progress bar. A card is drawn in
 * grayscale when ArchiveManager reports the magazine archived. Positions double as item ids.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.ui.adapters.BaseIssueAdapter;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MagazineGridAdapter extends BaseIssueAdapter {

    private ArrayList<Magazine> magazines;

    public MagazineGridAdapter(Context context, ArrayList<Magazine> magazines, IssueMagazineClickListener listener) {
        // The brand colour is passed explicitly as the accent colour.
        super(context, context.getResources().getColor(R.color.app_brand_colour));

        this.magazines = magazines;
        this.context = context;
        popupListener = listener;
        inflater = LayoutInflater.from(context);
        // Builds grayscalePaint, which getView uses for archived magazines.
        createGrayscalePaint();
    }

    @Override public int getCount() {
        return magazines.size();
    }

    @Override public Object getItem(int position) {
        return magazines.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_issue_home, parent, false);
            holder = new CardViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        holder.progressBar.setVisibility(View.GONE);

        // A recycled card may still be loading its previous magazine's cover, so that request is
        // cancelled before the new one starts.
        if (holder.menuListener != null) {
            holder.menuListener.cancel();
        }

        holder.menuListener = downloader.loadImage(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);

        holder.primaryText.setText(magazines.get(position).getName());
        holder.priceText.setVisibility(View.GONE);

        bindPopupMenu(holder.overflowButton, position);


        // The grayscale paint is applied through a hardware layer. Other cards are reset to no
        // layer so that a recycled grayscale card looks normal again.
        if (ArchiveManager.isMagazineArchived(context, magazines.get(position))) {
            convertView.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        } else {
            convertView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        return convertView;
    }
}
