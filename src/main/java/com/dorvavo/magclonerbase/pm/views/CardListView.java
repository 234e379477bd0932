/*
 * Fills the store's horizontal card rows with issues or recommended titles, and can filter the
 * issue list first. Each setter builds an IssueCardAdapter whose clicks go to the
 * CardActionCallback. showCards installs that adapter and decides whether to show "see all" from
 * the card count and the width given by setWidth, so setWidth must be called before a setter for
 * that count to be right.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.pm.adapters.IssueCardAdapter;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;

import java.util.ArrayList;

/**
 * Headed horizontal row of issue or title cards. "See all" shows when the cards are more than fit
 * the width set, and hands the whole list with its type to the callback.
 */
public class CardListView extends FeaturedScrollingList {

    /**
     * Row width in pixels, 0 until setWidth is called; at 0 no card fits, so "see all" shows
     * whenever there is at least one card.
     */
    private int width;

    public CardListView(Context context, CardActionCallback callback) {
        super(context);
        setListeners(callback, null);
    }

    @Override
    public int getCardHeight() {
        // Cards take their own height instead of a fixed one.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The filters run on the given list before it is shown, and the adapter, the card clicks and
     * "see all" all use that same list, so positions and count match what is displayed.
     */
    public void setIssues(final ArrayList<Issue> issues, boolean showRanking, final int type, boolean removeOwned,
                          boolean removeCustomOnly, boolean removeArchived) {
        if (removeOwned) {
            ListUtils.removeOwnedIssues(issues);
        }
        if (removeCustomOnly) {
            ListUtils.removeCustomOnlyIssues(getContext(), issues);
        }
        if (removeArchived) {
            ArchiveManager.removeArchivedIssues(getContext(), issues);
        }
        showCards(new IssueCardAdapter<>(getContext(), issues, IssueCardAdapter.CardType.ISSUES, showRanking,
                new IssueCardAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // No cover view is passed with the click.
                        callback.onIssueClicked(issues.get(position), null);
                    }
                }), issues.size(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heading is read at click time, so a title set after setIssues is still used.
                callback.onIssuesLoaded(type, issues, getTitle());
            }
        });
    }

    public void setRecommended(final ArrayList<RecommendedTitle> titles, final int type) {
        showCards(new IssueCardAdapter<>(getContext(), titles, IssueCardAdapter.CardType.RECOMMENDED_TITLE, false,
                new IssueCardAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // A recommended title opens its store page without the subscriptions
                        // shown.
                        callback.onMagazineClicked(titles.get(position), null, false);
                    }
                }), titles.size(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRecommendedLoaded(type, titles);
            }
        });
    }

    protected void showCards(RecyclerView.Adapter adapter, int count, OnClickListener seeAllListener) {
        recyclerView.setAdapter(adapter);
        View seeAll = findViewById(R.id.pm_featured_button_seemore);
        int cardWidth = getResources().getDimensionPixelSize(R.dimen.card_column_width);
        // Integer division counts whole cards: a width of 1000 and a card width of 300 fit 3, so 4
        // cards show "see all" and 3 cards do not.
        seeAll.setVisibility(count > width / cardWidth ? View.VISIBLE : View.GONE);
        seeAll.setOnClickListener(seeAllListener);
    }

    protected String getTitle() {
        // The heading's current text, used as the title of the full list.
        return ((TextView) findViewById(R.id.pm_featured_textview_heading)).getText().toString();
    }
}
