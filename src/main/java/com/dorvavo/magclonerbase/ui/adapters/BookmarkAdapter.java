/*
 * Shows the bookmarked pages of one issue as issue-style cards. Each card shows that page's
 * low-resolution image, a page label, and an overflow button that reports its position to the
 * popup listener. Each card is wrapped in a CardContainerLayout, and the view holder is tagged on
 * the inner card rather than on the row.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerbase.views.CardContainerLayout;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;

/**
 * An object adapter for bookmark objects
 *
 */
public class BookmarkAdapter extends BaseAdapter {

    public static ImageLoader downloader;

    private ArrayList<Bookmark> bookmarks;
    private Issue issue;
    private LayoutInflater inflater;
    private Context context;
    private IssueMagazineClickListener popupListener;
    /**
     * Static, so each new adapter overwrites the label for every instance; it comes from the page
     * string resource.
     */
    private static String pageLabel;
    private String pageText;

    public BookmarkAdapter(Context context, ArrayList<Bookmark> array, Issue issueObject, IssueMagazineClickListener onPopUpMenuCalled) {
        this.bookmarks = array;
        this.issue = issueObject;
        this.context = context;
        inflater = LayoutInflater.from(context);
        downloader = ImageLoader.getInstance(context);
        pageLabel = context.getString(R.string.page);
        popupListener = onPopUpMenuCalled;

    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position; // Stable ids
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CardViewHolder holder;
        CardContainerLayout row;

        // A row is built only when there is nothing to recycle; the inflated card becomes the
        // container's only child and carries the holder tag.
        if (convertView == null) {

            View inflateView = inflater.inflate(R.layout.card_issue_home, parent, false);
            holder = new CardViewHolder(inflateView);

            row = new CardContainerLayout(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(layoutParams);
            row.addView(inflateView);

            inflateView.setTag(holder);

        } else {

            // A recycled row is expected to be one built above, so its first child is the card
            // that holds the tag.
            row = (CardContainerLayout) convertView;
            View inflateView = row.getChildAt(0);
            holder = (CardViewHolder) inflateView.getTag();

        }

        // Bookmark cards show neither price nor progress, so both are hidden on every bind,
        // including on recycled cards.
        holder.progressBar.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.GONE);

        String url = issue.getLowPageUrl(bookmarks.get(position).page);
        // Cancels the image load left over from the row's previous binding before starting this
        // one, so the earlier request is stopped first.
        if (holder.menuListener != null) {
            holder.menuListener.cancel();
        }

        holder.menuListener = downloader.loadImage(url, holder.coverImage);

        // Pages are stored zero-based, so a bookmark on page 4 is labelled with pageLabel followed
        // by " 5".
        pageText = String.valueOf(bookmarks.get(position).page + 1);
        holder.primaryText.setText(pageLabel + " " + pageText);

        // The click listener is replaced on every bind so it reports this row's position, not the
        // one captured when the view was first created.
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupListener.onIssueClicked(v, position);
            }
        });

        return row;
    }

}
