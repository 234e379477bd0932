/*
 * Backs the reader's thumbnail strip. The item count comes from the custom issue's scroll pages
 * when one was given, otherwise from the issue's page count. Each bind takes the item's low-res
 * bitmap from the shared ReaderCache, or decodes it from disk and caches it. A set of bookmarked
 * positions, filled from the bookmark store at construction and on each reloadBookmarks call,
 * decides the highlight, and a tap reports the item's position to the PageSelectListener.
 */
package com.dorvavo.magclonerreader.reader.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.bookmarks.BookmarkStore;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.reader.cache.ReaderCache;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.util.HashSet;

/**
 * Thumbnail strip of the reader: one item per page, or per scroll page of a custom issue, drawn
 * from the low-res files on disk. Bookmarked pages are highlighted.
 */
public class ReaderPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Alpha 0x80 over white gives a half-transparent white backdrop behind a bookmarked thumbnail.
     */
    private static final int BOOKMARK_COLOUR = 0x80FFFFFF;

    public interface PageSelectListener {
        void onPageSelected(int pageNumber);
    }

    private Context context;
    private Issue issue;
    private CustomIssue customIssue;
    private PageSelectListener listener;
    private BitmapDecoder decoder = new BitmapDecoder();
    private HashSet<Integer> bookmarkedPages = new HashSet<>();

    public ReaderPageAdapter(Context context, CustomIssue customIssue, PageSelectListener listener) {
        // The chained constructor has already loaded bookmarks before customIssue is set; for
        // custom issues the set is simply ignored at bind time.
        this(context, customIssue.getIssue(), listener);
        this.customIssue = customIssue;
    }

    public ReaderPageAdapter(Context context, Issue issue, PageSelectListener listener) {
        this.context = context;
        this.issue = issue;
        this.listener = listener;
        reloadBookmarks();
    }

    /**
     * Rebuilds the set from scratch so removed bookmarks drop out, opening and closing the store
     * around the read; items already bound keep their old highlight until the adapter is notified.
     */
    public void reloadBookmarks() {
        bookmarkedPages.clear();
        BookmarkStore db = new BookmarkStore(context);
        db.open();
        for (Bookmark bookmark : db.getBookmarks(issue.getGuid())) {
            bookmarkedPages.add(bookmark.page);
        }
        db.close();
    }

    @Override
    public int getItemCount() {
        return customIssue != null ? customIssue.getScrollPages().size() : issue.getNumberOfPages();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Items are page shaped (3:4) within the strip height the reader fixed.
        int height = parent.getLayoutParams().height;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        // The parent's layout params must hold a pixel height; for example, a 200 px strip gives
        // items 150 px wide.
        item.setLayoutParams(new RecyclerView.LayoutParams(height * 3 / 4, ViewGroup.LayoutParams.MATCH_PARENT));
        item.setPadding(4, 4, 4, 4);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ThumbnailHolder(item, image, label);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
        holder.image.setImageBitmap(loadThumbnail(position));
        holder.label.setText(String.valueOf(position + 1));
        // The background is set on every bind, transparent included, because a recycled item may
        // still carry another page's highlight.
        holder.itemView.setBackgroundColor(customIssue == null && bookmarkedPages.contains(position) ? BOOKMARK_COLOUR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens rather than capturing the bound one,
                // since the holder may have moved; the listener gets it zero-based, while the
                // label shows it plus one.
                listener.onPageSelected(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Pages not downloaded yet give null and are tried again on the next bind.
     */
    private Bitmap loadThumbnail(int position) {
        // A custom scroll page is shown by the thumbnail of its first custom page, under
        // custom/low; a regular page uses its own position, under low/.
        String path;
        if (customIssue != null) {
            int page = customIssue.getScrollPages().get(position).getCustomPages().get(0).getPage();
            path = IssueFiles.getIssueFolder(context, issue) + "custom/low/" + IssueFiles.getPageFileName5(page);
        } else {
            path = IssueFiles.getIssueFolder(context, issue) + "low/" + IssueFiles.getPageFileName4(position);
        }
        // The full file path is the cache key, so every adapter sharing the singleton finds the
        // same entry.
        ReaderCache cache = ReaderCache.getInstance(context);
        Bitmap bitmap = cache.get(path);
        File file = new File(path);
        // The file check keeps pages not yet on disk away from the decoder; a failed decode is not
        // cached, so the next bind tries again.
        if (bitmap == null && file.exists()) {
            bitmap = decoder.decodeFile(file, 4);
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;

        ThumbnailHolder(View itemView, ImageView image, TextView label) {
            super(itemView);
            this.image = image;
            this.label = label;
        }
    }
}
