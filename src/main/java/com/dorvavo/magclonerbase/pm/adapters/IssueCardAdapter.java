/*
 * Renders issues, magazines or recommended titles as cover cards with a country flag, a title that
 * can be ranked, a subtitle, a price and an overlay. Each bind flattens the item into a
 * TitleCardViewData and then fills one part of the CardViewHolder per helper. The CardType fixed
 * at construction picks the price logic: title types show a prefixed price from the
 * PricePreferences cache or from PriceLoader, and issues show owned, free or their stored price.
 * Clicks report only the position to OnItemClickListener, and setItems swaps the list and redraws
 * every card.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PriceLoader;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.pm.util.CountryViews;
import com.dorvavo.magclonerbase.pm.views.NewRibbonView;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;

import java.util.ArrayList;

public class IssueCardAdapter<T> extends CoverAdapter {

	protected ArrayList<T> items;
	protected LayoutInflater inflater;

	private PriceLoader priceLoader;

	private boolean showRanking; // show 1,2,3 etc from the array array order
	private String fromPrefix; // "From" prefix, used by multiple title prices
	private CardType itemType; // various settings dependent on the card type
	private Context context;
	private final OnItemClickListener listener;
	/**
	 * Subtitle prefix for recommended titles that name a referring title.
	 */
	private String popularLabel;
	private String topSellingLabel;

	/**
	 * Replaces the list reference and rebinds every visible card through notifyDataSetChanged.
	 */
	public void setItems(ArrayList<T> items){
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(CardViewHolder viewHolder, int position) {
		bindHolder(viewHolder, position);
	}

	@Override
	public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCardViewHolder(parent, viewType);
	}

	/**
	 * Receives only the adapter position, so the caller must map it back to its own copy of the
	 * list.
	 */
	public interface OnItemClickListener{
		public void onItemClick(int position);
	}

	/**
	 * TITLE and RECOMMENDED_TITLE share the cached or fetched price path; ISSUES uses the issue's
	 * own owned, free and price fields.
	 */
	public enum CardType {
		TITLE, ISSUES, RECOMMENDED_TITLE
	}

	public IssueCardAdapter(Context context, ArrayList<T> items, CardType type, boolean showRanking, OnItemClickListener onClickListener) {
		super(context, 0);

		this.showRanking = showRanking;
		itemType = type;
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);

		setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.card_issue_height));

		priceLoader = PriceLoader.getInstance(context);

		// The trailing space lets a cached price of 2.99 display as the prefix, a space, then
		// 2.99.
		fromPrefix = context.getString(R.string.pm_from) + " ";
		popularLabel = context.getString(R.string.pm_card_popular_with);
		topSellingLabel = context.getString(R.string.pm_card_top_selling_magazine);

		this.listener = onClickListener;
	}

	public CardViewHolder createCardViewHolder(ViewGroup parent,
								 int viewType) {

		// Inflating with a null parent drops the root's XML layout params, so a fixed column width
		// and wrap-content height are set explicitly below.
		View cell = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.card_pm_issuemagazine, null);

		int width = parent.getContext().getResources().getDimensionPixelSize(R.dimen.card_column_width);
		cell.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

		return new CardViewHolder(cell);
	}

	public void bindHolder(CardViewHolder holder, final int position) {

		// Steps run flag, cover, title, subtitle, price, click, overlay, each writing only its own
		// views of the recycled holder.
		TitleCardViewData viewData = buildViewData(items.get(position));

		loadFlag(viewData.countryCode, holder.flagImage);

		holder.menuListener = loadImage(viewData.coverUrl, holder.menuListener, holder.coverImage);

		setRankedTitle(viewData.title, position, holder.primaryText);

		setSubtitle(viewData.subtitle, holder.secondaryText);

		setPriceText(viewData.inAppSku, viewData.isFree, viewData.isOwned, viewData.humanPrice, holder);

		// The listener from the constructor is called without a null check, so it must be non-null
		// for clicks to work.
		holder.getItemView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				listener.onItemClick(position);
			}
		});

		bindOverlay((CardViewHolder) holder, viewData.hasEPub, viewData.isCustom);
	}

	@Override
	public int getItemCount() {
		// Unlike the home adapter, items must be non-null here.
		return items.size();
	}

	/**
	 * An object that is neither Issue nor Magazine yields empty view data with null text and false
	 * flags. A Magazine fills only name, cover, country, basic subscription SKU and id, so its
	 * isFree and isOwned stay false.
	 */
	private TitleCardViewData buildViewData(Object object){

		TitleCardViewData viewData = new TitleCardViewData();

		// titles are either Issue or Magazine class

		if(object instanceof Issue){

			Issue i = (Issue)object;

			viewData.title = i.getTitleName();
			viewData.subtitle = i.getName();
			viewData.coverUrl = i.getLowCoverUrl();
			viewData.countryCode = i.CountryCode;
			viewData.pricingTier = i.getPricingTier();
			viewData.humanPrice = i.getHumanPrice();
			viewData.inAppSku = i.getAndroidInAppPurchaseString();
			viewData.id = i.getId();
			viewData.isFree = i.isFree();
			viewData.isOwned = i.isOwned();

            viewData.hasEPub = i.getHasEPub();
            viewData.isCustom = i.isCustom();
		} else if (object instanceof Magazine){

			Magazine m = (Magazine)object;

			viewData.title = m.getName();
			viewData.coverUrl = m.getLowCoverUrl();
			viewData.countryCode = m.CountryCode;
			viewData.inAppSku = m.getBasicSubInAppString();
			viewData.id = m.getTitleId();

			// Recommended titles get a subtitle from the popular label plus a space and
			// ReferredName, or the top-selling label when no name is set. A plain Magazine keeps a
			// null subtitle, which a TextView shows as empty.
			if(object instanceof RecommendedTitle){

				RecommendedTitle rt = (RecommendedTitle)object;

				if(rt.ReferredName != null) {
					viewData.subtitle = popularLabel + " " + rt.ReferredName;
				}else {
					viewData.subtitle = topSellingLabel;

				}
			}
		}

		return viewData;
	}

	private void loadFlag(String countryCode, ImageView imageView){

		CountryViews.loadFlag(context, countryCode, imageView);
	}

	private void setRankedTitle(String title, int position, TextView textView){

		String rank = "";
		// Ranks are one-based: position 0 with ranking on reads "1. " before the title.
		if(showRanking) {
				rank = (position + 1) + ". ";
		}

		textView.setText(rank + title);
	}

	private void setSubtitle(String subTitle, TextView subTitleText){
		subTitleText.setText(subTitle);
	}

	private void setPriceText(String inAppSku, boolean isFree, boolean isOwned, String humanPrice, CardViewHolder holder){

		// Holders are recycled, so the price text and visibilities are reset first; otherwise the
		// previous item's price or hidden views would remain.
		holder.priceText.setText("");
		holder.progressBar.setVisibility(View.GONE);
		holder.overflowButton.setVisibility(View.GONE);
		holder.priceText.setVisibility(View.VISIBLE);
		holder.flagImage.setVisibility(View.VISIBLE);

		switch (itemType) {

			case TITLE:
			case RECOMMENDED_TITLE:

				// A null or empty SKU leaves the price blank. A cached price is shown with the
				// prefix at once; otherwise the SKU, the TextView and the prefix are handed to
				// PriceLoader.fetchPrice.
				if (inAppSku != null && !inAppSku.equals("")) {
					String price = PricePreferences.loadPrice(context, inAppSku);
					if (price != null) {
						price = fromPrefix + price;
						holder.priceText.setText(price);
					} else {
						priceLoader.fetchPrice(inAppSku, holder.priceText, fromPrefix);

					}
				}
				break;

			case ISSUES:

					// Owned wins over free, and free wins over price. A paid issue with no SKU is
					// left blank instead of showing humanPrice.
					if(isOwned){
						holder.priceText.setText(R.string.pm_card_purchased);
					} else if(isFree){

						holder.priceText.setText(R.string.pm_card_free);
					} else {

						if (inAppSku != null && !inAppSku.equals("")) {
							holder.priceText.setText(humanPrice);
						}

					}
					break;
		}
	}

	private void setFlags(int pricingTier, int id, NewRibbonView newFlag){

		CountryViews.updateFlagVisibility(itemType == CardType.ISSUES, context, id, pricingTier, newFlag);
	}

	class TitleCardViewData {

		String title;
		String subtitle;
		public boolean isCustom;

		String countryCode;
		String coverUrl;
		String inAppSku;
		int pricingTier;
		String humanPrice;
		int id;

		public boolean isFree;
		public boolean isOwned;

        public boolean hasEPub;

	}
}
