/*
 * Supplies list rows for PMBookmarkIssue entries, each showing a cover image and the issue name.
 * getView inflates either a header card or a plain card, stores the row's views in a
 * BookmarkCardHolder on the view's tag, and refills them on every call, so a recycled row shows
 * the current bookmark. A null list yields zero rows.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.adapters.IssueDownloadHolder;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter {

    private ArrayList<PMBookmarkIssue> bookmarks;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * When false, header-type entries are built with the plain card layout instead of the header
     * layout.
     */
    private boolean sectioned;

    public BookmarkAdapter(Context context, ArrayList<PMBookmarkIssue> bookmarks, boolean sectioned) {
        this.bookmarks = bookmarks;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance(context);
        this.sectioned = sectioned;
    }

    @Override
    public int getCount() {
        return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return bookmarks.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BookmarkCardHolder holder;

        if (convertView == null) {

            holder = new BookmarkCardHolder();

            // The layout is chosen only when a new row is created; a recycled row keeps whichever
            // layout it was first built with.
            if (bookmarks.get(position).getViewType() == SectionItem.VIEW_HEADER && sectioned) {
                convertView = inflater.inflate(R.layout.pm_bookmark_issue_card_header, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.pm_bookmark_issue_card, parent, false);
            }

            holder.cover = (ImageView) convertView.findViewById(R.id.pmBookmarkIssueImage);
            holder.title = (TextView) convertView.findViewById(R.id.pmBookmarkIssueTextTitle);
            holder.header = (TextView) convertView.findViewById(R.id.pmBookmarkIssueHeaderText);
            convertView.setTag(holder);
        } else {
            holder = (BookmarkCardHolder) convertView.getTag();
        }

        // The cover URL is the bookmark's issueUrl with low/0000.bin appended.
        imageLoader.loadImage(bookmarks.get(position).issueUrl + "low/0000.bin", holder.cover, false);
        holder.title.setText(bookmarks.get(position).issueName);

        // header is null when the inflated layout has no view with that id, and titleName is then
        // not shown.
        if (holder.header != null) {
            holder.header.setText(bookmarks.get(position).titleName);
        }

        return convertView;
    }

    class BookmarkCardHolder extends IssueDownloadHolder {
        ImageView cover;
        TextView title;
        TextView header;
    }
}
