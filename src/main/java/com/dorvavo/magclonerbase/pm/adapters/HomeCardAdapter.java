/*
 * Turns a list of issues, magazines or recommended titles into home-page cover cards for a
 * RecyclerView. Creating a holder inflates the card layout and gives it a minimum width. Binding
 * flattens the item into a HomeCardViewData, loads the cover through the inherited loadImage,
 * applies the ePub and custom overlay, and wires a click. The click is routed to the
 * CardActionCallback by the item's runtime type. The list is held by reference and is read again
 * when a card is clicked.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.datamodel.BaseIssueTitle;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;

import java.util.ArrayList;

public class HomeCardAdapter<T> extends CoverAdapter {

	private final CardActionCallback callback;
	protected ArrayList<T> items;
	private int minWidth;
	private boolean showSubscriptionsOnClick;

	@Override
	public void onBindViewHolder(CardViewHolder viewHolder, int position) {
		bindHolder(viewHolder, position);
	}

	@Override
	public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCardViewHolder(parent, viewType);
	}

	public HomeCardAdapter(Context context, ArrayList<T> items, CardActionCallback callback, boolean showSubscriptionsOnClick) {
		super(context, 0);
		this.items = items;
		this.callback = callback;
		this.showSubscriptionsOnClick = showSubscriptionsOnClick;

		// With a card height of 300 px this gives a minimum width of 150 px; integer division
		// drops an odd pixel.
		minWidth = context.getResources().getDimensionPixelSize(R.dimen.pm_card_home_height) / 2; // half the cover height to get the width
	}

	public CardViewHolder createCardViewHolder(ViewGroup parent,
								 int viewType) {

		View cell = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.card_pm_homepage, parent, false);

		cell.setMinimumWidth(minWidth); // set min width

		return new CardViewHolder(cell);
	}

	public void bindHolder(CardViewHolder holder, final int position) {

		// buildViewData casts every item to BaseIssueTitle, so the list may only hold such objects
		// or binding throws ClassCastException.
		HomeCardViewData viewData = buildViewData(items.get(position));

		// load cover
		((CardViewHolder) holder).menuListener = loadImage(viewData.coverUrl, ((CardViewHolder) holder).menuListener, ((CardViewHolder) holder).coverImage);

		bindOverlay((CardViewHolder) holder, viewData.hasEPub, viewData.isCustom);

		// item click
		setClickListener(holder, position);
	}

	@Override
	public int getItemCount() {
		// A null list shows no cards instead of throwing.
		return items == null ? 0 : items.size();
	}

	private HomeCardViewData buildViewData(T object){
		HomeCardViewData viewData = new HomeCardViewData();

		viewData.coverUrl = ((BaseIssueTitle)object).getLowCoverUrl();

		// Only Issue items set isCustom and hasEPub; every other type leaves both false, so
		// bindOverlay gets no flags for them.
		if(object instanceof Issue){

			viewData.isCustom = ((Issue)object).isCustom();
            viewData.hasEPub = ((Issue)object).getHasEPub();


		}

		return viewData;
	}

	private void setClickListener(final CardViewHolder holder, final int position){


		// The listener captures the bound position and looks the item up again when the click
		// happens. An Issue goes to onIssueClicked, and a Magazine goes to onMagazineClicked with
		// the flag given at construction. Any other type does nothing.
		holder.getItemView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(items.get(position) instanceof Issue) {
					callback.onIssueClicked((Issue) items.get(position), holder.coverImage);
				}
				else if(items.get(position) instanceof Magazine){
					callback.onMagazineClicked((Magazine)items.get(position), holder.coverImage, showSubscriptionsOnClick);
				}
				else if(items.get(position) instanceof RecommendedTitle){
					callback.onMagazineClicked((RecommendedTitle)items.get(position), holder.coverImage, false);
				}
			}
		});
	}

	/**
	 * Per-bind snapshot of what the card needs; unset fields keep their Java defaults of false and
	 * null.
	 */
	private class HomeCardViewData {
		public boolean isCustom;

		public boolean isFree;
		String coverUrl;

        public boolean hasEPub;
    }
}
