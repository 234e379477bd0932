/*
 * Shows issues or magazines as cards from one shared layout, whose text lines are set once per
 * inflation to suit the adapter's item type. getView turns each item into a flat CardViewData
 * snapshot, then fills flag, cover, ranked title, subtitle, price and pin style from it. The cover
 * request from the downloader is kept on the recycled holder so the next bind can cancel it. Title
 * prices come from a stored preference when one exists, and otherwise the price loader is handed
 * the price view and prefix to fill.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PriceLoader;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.pm.util.CountryViews;
import com.dorvavo.magclonerbase.ui.adapters.IssueCardAdapter;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.CancelableRequest;

import java.util.ArrayList;

/**
 * Shows issues or magazines as cards
 *
 */
public class CardAdapter<T> extends IssueCardAdapter {

	/**
	 * Pixel height passed to every cover download as its target size.
	 */
	private int cardHeight;
	protected ArrayList<T> items;
	private Context context;
    protected LayoutInflater inflater;
	/**
	 * Set only in the constructor; it decides both the one-time text layout in getView and which
	 * branch updatePrice takes.
	 */
	private ItemType itemType;
	private PriceLoader priceLoader;
	private final static int defaultType = 0;
	private boolean showRanking;
	/**
	 * Localized "from" word plus a trailing space, cached so a title price is built as prefix +
	 * price.
	 */
	private String fromPrefix;
	private String popularWithText;
	private String topSellingText;


	/**
	 * Creates a card adapter
	 * 
	 * @param applicationContext
	 * @param items
	 * @param iType
	 * @param showRank
	 */
	public CardAdapter(Context applicationContext, ArrayList<T> items, ItemType iType, boolean showRank) {
		// The brand colour is resolved here for the superclass; the rest caches resources and
		// strings so each row bind can reuse them.
		super(applicationContext, applicationContext.getResources().getColor(R.color.app_brand_colour));
		showRanking = showRank;
		itemType = iType;
		context = applicationContext;
		this.items = items;
		inflater = LayoutInflater.from(context);
		cardHeight = context.getResources().getDimensionPixelSize(R.dimen.card_issue_height);
		priceLoader = PriceLoader.getInstance(context);
		fromPrefix = context.getString(R.string.pm_from) + " ";
		popularWithText = context.getString(R.string.pm_card_popular_with);
		topSellingText = context.getString(R.string.pm_card_top_selling_magazine);
	}

	/**
	 * Replaces the backing list by reference and redraws; a null list is allowed and counts as
	 * zero items in getCount.
	 */
	public void setItems(ArrayList<T> newItems) {
		items = newItems;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHolder holder;

		// Type-specific text settings are applied only when a row is first inflated, since a
		// recycled view keeps them; this depends on itemType never changing.
		if (convertView == null) {
			int viewRes = R.layout.card_pm_issuemagazine;

			convertView = inflater.inflate(viewRes, parent, false);
			holder = new CardViewHolder(convertView);
			//Hide elements that are shown by default
			if (itemType == ItemType.TITLE) {
				// Titles have no secondary line, so the name is fixed at exactly two lines
				// whatever its length.
				holder.secondaryText.setVisibility(View.GONE);
			holder.primaryText.setMinLines(2);
			holder.primaryText.setMaxLines(2);
			}
			else if (itemType == ItemType.RECOMMENDED_TITLE) {
				// Recommended titles show a two-line reason in micro-size text under a one-line
				// name.
				holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_micro));
				holder.secondaryText.setSingleLine(false);
				holder.secondaryText.setMaxLines(2);
				holder.secondaryText.setMinLines(2);
				holder.primaryText.setMaxLines(1);
				holder.primaryText.setSingleLine(true);
			}
			convertView.setTag(holder);
		}
		else {
			holder = (CardViewHolder) convertView.getTag();
		}

		// Position must be inside the list; everything bound below is read from this snapshot
		// only.
		CardViewData viewData = buildViewData(items.get(position));

		loadFlag(viewData.countryCode, holder.flagImage);
		// loadImage cancels the request this recycled holder still carries and returns the new
		// one, or null if starting the load threw.
		holder.menuListener = loadImage(viewData.coverUrl, holder.menuListener, holder.coverImage);
		setRankedTitle(viewData.title, position, holder.primaryText);
		setSubTitle(viewData.subTitle, holder.secondaryText);
		updatePrice(viewData.sku, viewData.free, viewData.owned, viewData.humanPrice, holder);
		bindPinStyle(holder, viewData.hasEPub, viewData.custom);
		return convertView;
	}

	/**
	 * This method is used to get display information from an item
	 * @param object Either an issue or magazine
	 * @return The display information of the item
	 */
	private CardViewData buildViewData(Object object) {
		CardViewData viewData = new CardViewData();
		// Fields a branch does not set keep Java defaults (null strings, zero ints, false flags),
		// so magazines are never free or owned here and have no human price.
		if (object instanceof Issue) {
			Issue issue = (Issue)object;
			viewData.title = issue.getTitleName();
			viewData.subTitle = issue.getName();
			viewData.coverUrl = issue.getLowCoverUrl();
			viewData.countryCode = issue.CountryCode;
			viewData.pricingTier = issue.getPricingTier();
			viewData.humanPrice = issue.getHumanPrice();
			viewData.sku = issue.getAndroidInAppPurchaseString();
			viewData.id = issue.getId();
			viewData.free = issue.isFree();
			viewData.owned = issue.isOwned();
			viewData.custom = issue.isCustom();
			viewData.hasEPub = issue.getHasEPub();
		}
		else if (object instanceof Magazine) {
			// A plain magazine's subtitle stays null; only a RecommendedTitle, checked inside this
			// branch, gets one.
			Magazine m = (Magazine)object;
			viewData.title = m.getName();
			viewData.coverUrl = m.getLowCoverUrl();
			viewData.countryCode = m.CountryCode;
			viewData.sku = m.getBasicSubInAppString();
			viewData.id = m.getTitleId();
			if (object instanceof RecommendedTitle) {
				RecommendedTitle rt = (RecommendedTitle)object;
				// Example: a ReferredName of "X" gives the popular-with text, a space, then "X";
				// with no referrer the fixed top-selling text is used.
				if (rt.ReferredName != null) {
					viewData.subTitle = popularWithText + " " + rt.ReferredName;
				}
				else {
					viewData.subTitle = topSellingText;
				}
			}
		}
		return viewData;
	}

	/**
	 * Per-bind snapshot that lets getView treat issues and magazines alike.
	 */
	class CardViewData {
		String title, subTitle, countryCode, humanPrice, coverUrl, sku;
		int pricingTier, id;
		public boolean free, owned, custom, hasEPub;
	}

	private void loadFlag(String countryCode, ImageView imageView) {
		CountryViews.loadFlag(context, countryCode, imageView);
	}

	/**
	 * Cancels the holder's earlier request before starting a new one, so a download meant for the
	 * view's previous item is stopped; any exception from the downloader is printed and null is
	 * returned.
	 */
	private CancelableRequest loadImage(String coverUrl, CancelableRequest cancelableRequest, ImageView coverImage) {

		if (cancelableRequest != null) {
			cancelableRequest.cancel();
		}

		CancelableRequest anImageContainer = null;
		try {
			anImageContainer = downloader.loadImage(coverUrl, coverImage, false, 0, cardHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anImageContainer;
	}

	private void setRankedTitle(String title, int position, TextView titleView) {

		String rank = "";
		// Example: with ranking on, position 0 and title "Foo" give "1. Foo"; with it off the
		// title is shown as is.
		if (showRanking) {
			rank = (position + 1) + ". ";
		}

		titleView
		.setText( rank + title);
	}

	private void setSubTitle(String subTitle, TextView subTitleText) {
		subTitleText.setText(subTitle);
	}

	private void updatePrice(String amazonSku, boolean free, boolean owned, String price, CardViewHolder holder) {

		// Every price-related view is reset first because holders are reused; otherwise a recycled
		// row could keep the previous item's price or visibility.
		holder.priceText.setText("");
		holder.progressBar.setVisibility(View.GONE);
		holder.overflowButton.setVisibility(View.GONE);
		holder.priceText.setVisibility(View.VISIBLE);
		holder.flagImage.setVisibility(View.VISIBLE);
		
		switch (itemType) {
		case TITLE:
		case RECOMMENDED_TITLE:
			// A title without a subscription SKU is left with an empty price.
			if (amazonSku == null || amazonSku.equals("")) {
				break;
			}
			// A stored price shows at once, for example the prefix followed by the stored text;
			// otherwise fetchPrice gets the same view and prefix.
			String amazonPrice = PricePreferences.loadPrice(context, amazonSku);
			if (amazonPrice != null) {
				String priceString = fromPrefix + amazonPrice;
				holder.priceText.setText(priceString);
			}
			else {
				priceLoader.fetchPrice(amazonSku, holder.priceText, fromPrefix);
			}
			//TODO Add free and owned if necessary
			break;

		// Checked in the order owned, free, paid, so an issue that is both owned and free shows as
		// purchased; a paid issue without a SKU shows no price.
		case ISSUES:
			if (owned) {
				holder.priceText.setText(R.string.pm_card_purchased);
			}
			else if (free) {
				holder.priceText.setText(R.string.pm_card_free);
			}
			else {
				if (amazonSku == null || amazonSku.equals("")) {
					break;
				}
				holder.priceText.setText(price);
			}
			break;
		}
	}

	/**
	 * TITLE and RECOMMENDED_TITLE share the subscription-price path; ISSUES uses the issue's own
	 * flags and price text.
	 */
	public enum ItemType {
		TITLE, ISSUES, RECOMMENDED_TITLE
	}
}
