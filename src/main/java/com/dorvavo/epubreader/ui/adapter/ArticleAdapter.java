/*
 * Feeds a RecyclerView with a flat list of rows of three kinds: a cover, section headings and
 * articles. One constructor builds the list from a whole book, as a cover row followed by each
 * section's name and its articles. The other shows only a given list of articles, which
 * updateArticles can replace. The row kind stored in each item drives both view creation, via
 * getItemViewType, and binding. Clicking an article row passes its article to the listener.
 */
package com.dorvavo.epubreader.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.model.Section;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.ColorAnimator;

import java.io.File;
import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    /**
     * Row kinds returned by getItemViewType and passed back to onCreateViewHolder as itemType.
     */
    private static final int TYPE_COVER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_ARTICLE = 2;

    private Context context;
    private Issue issue;
    private EPub epub;
    private ArrayList<ListItem> items;
    private OnArticleClickListener listener;
    private ImageLoader imageLoader;
    private int colour;
    private int backgroundColour;

    public interface OnArticleClickListener {
        void onArticleClick(EpubArticle article);
    }

    /**
     * Used for the full contents view. The section-row background is a darkened form of the given
     * colour.
     */
    public ArticleAdapter(Context context, EPub epub, Issue issue, OnArticleClickListener listener, int colour) {
        this.context = context;
        this.epub = epub;
        this.issue = issue;
        this.listener = listener;
        this.colour = colour;
        backgroundColour = ColorAnimator.darken(colour, 0.5f);
        imageLoader = ImageLoader.getInstance(context);
        buildItems();
    }

    /**
     * Used for a plain article list. No issue is set here, which matters only for cover rows, and
     * setItems adds none.
     */
    public ArticleAdapter(Context context, EPub epub, ArrayList<EpubArticle> articles, OnArticleClickListener listener, int colour) {
        this.context = context;
        this.listener = listener;
        this.epub = epub;
        this.colour = colour;
        backgroundColour = ColorAnimator.lighten(colour, 1.5f);
        imageLoader = ImageLoader.getInstance(context);
        setItems(articles);
    }

    /**
     * Replaces the item list with one article row per entry, in the given order.
     */
    private void setItems(ArrayList<EpubArticle> articles) {
        items = new ArrayList<>();
        for (EpubArticle article : articles) {
            items.add(new ListItem(article));
        }
    }

    /**
     * notifyDataSetChanged makes the view re-query the count and rebind every visible row after
     * the list is swapped.
     */
    public void updateArticles(ArrayList<EpubArticle> updatedArticles) {
        setItems(updatedArticles);
        notifyDataSetChanged();
    }

    /**
     * Example: with section A holding two articles and section B whose article list is null, the
     * rows are cover, A, two articles, then B. That makes five rows, because a section with no
     * article list still gets a heading.
     */
    private void buildItems() {
        if (epub != null) {
            items = new ArrayList<>();
            items.add(new ListItem());
            for (Section section : epub.getSections()) {
                items.add(new ListItem(section.getName()));
                if (section.getArticles() == null) {
                    continue;
                }
                for (EpubArticle article : section.getArticles()) {
                    items.add(new ListItem(article));
                }
            }
        }
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView imageView;

        public ArticleViewHolder(View itemView, TextView titleView, TextView subtitleView, ImageView imageView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.imageView = imageView;
        }
    }

    /**
     * One row of the list. Only the field matching its type is set; the others stay null.
     */
    private class ListItem {

        private int type;
        private EpubArticle article;
        private String sectionName;

        public ListItem() {
            type = TYPE_COVER;
        }

        public ListItem(String sectionName) {
            this.sectionName = sectionName;
            type = TYPE_SECTION;
        }

        public ListItem(EpubArticle article) {
            this.article = article;
            type = TYPE_ARTICLE;
        }

        public int getType() {
            return type;
        }

        public String getSectionName() {
            return sectionName;
        }

        public EpubArticle getArticle() {
            return article;
        }
    }

    /**
     * Views a row kind does not use stay null in the holder: section rows have no subtitle or
     * image, and cover rows have no subtitle.
     */
    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        TextView titleView = null;
        TextView subtitleView = null;
        ImageView imageView = null;
        View view = null;
        switch (itemType) {
            case TYPE_COVER:
                view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.epubCoverItem, parent, false);
                titleView = (TextView) view.findViewById(AppResources.IdRes.coverTitle);
                imageView = (ImageView) view.findViewById(AppResources.IdRes.coverImage);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.epubSectionItem, parent, false);
                // Colours are applied when the view is created rather than on bind, because every
                // row of a kind uses the same value.
                view.setBackgroundColor(backgroundColour);
                titleView = (TextView) view.findViewById(AppResources.IdRes.sectionTitle);
                break;
            case TYPE_ARTICLE:
                view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.epubArticleItem, parent, false);
                titleView = (TextView) view.findViewById(AppResources.IdRes.articleTitle);
                titleView.setTextColor(colour);
                subtitleView = (TextView) view.findViewById(AppResources.IdRes.articleSubtitle);
                imageView = (ImageView) view.findViewById(AppResources.IdRes.articleImage);
                break;
        }

        return new ArticleViewHolder(view, titleView, subtitleView, imageView);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder viewHolder, int position) {
        int viewType = items.get(position).getType();

        switch (viewType) {
            case TYPE_COVER:
                // Needs the issue, which only the full-book constructor sets; that constructor is
                // also the only one that adds a cover row.
                imageLoader.loadImage(issue.getLowCoverUrl() + "?epub=1", viewHolder.imageView, false);
                viewHolder.titleView.setText(issue.getName());
                break;
            case TYPE_SECTION:
                viewHolder.titleView.setText(items.get(position).getSectionName());
                break;
            case TYPE_ARTICLE:
                final EpubArticle article = items.get(position).getArticle();
                if (article != null) {
                    viewHolder.titleView.setText(article.getHeadline());
                    viewHolder.subtitleView.setText(article.getByline());
                    // Image paths are taken relative to the book's ops folder. Rows without an
                    // image hide the view, so a view recycled from a row with an image does not
                    // keep showing it.
                    if (article.getImageLink() != null && article.getImageLink().length() > 0) {
                        File file = new File(epub.getOpsPath() + "/" + article.getImageLink());
                        Picasso.with(context).load(file).into(viewHolder.imageView);
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.imageView.setVisibility(View.GONE);
                    }
                    // A new click listener is set on each bind, so a recycled view reports the
                    // article it now shows.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onArticleClick(article);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }
}
