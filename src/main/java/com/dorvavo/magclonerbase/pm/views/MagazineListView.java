/*
 * Wraps the titles in a title-card adapter and hands it to CardListView.showCards, together with
 * the list size and a see-all handler. Tapping a card opens the title at that position, with no
 * shared view.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.view.View;

import com.dorvavo.magclonerbase.pm.adapters.IssueCardAdapter;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * Headed horizontal row of title cards; "see all" hands the titles with their type to the
 * callback.
 */
public class MagazineListView extends CardListView {

    public MagazineListView(Context context, CardActionCallback callback) {
        super(context, callback);
    }

    public void setMagazines(final ArrayList<Magazine> magazines, boolean showRanking, final int type) {
        showCards(new IssueCardAdapter<>(getContext(), magazines, IssueCardAdapter.CardType.TITLE, showRanking,
                new IssueCardAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        callback.onMagazineClicked(magazines.get(position), null, false);
                    }
                }), magazines.size(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTitle is read at click time, so the callback receives whatever heading the
                // row has when see all is tapped, together with the whole list and the type.
                callback.onMagazinesLoaded(type, magazines, getTitle());
            }
        });
    }
}
