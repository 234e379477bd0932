/*
 * Shows each subscription option as a row with a title, a price and a footer. The footer depends
 * on whether the option renews and whether it has a free trial. When a price is missing and the
 * app is a store app, the row's price view is passed to PriceLoader to fetch it.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PriceLoader;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppHelper;

import java.util.ArrayList;

public class SubscriptionOptionsAdapter extends BaseAdapter {

	private ArrayList<SubsInfoAppData> subscriptions;
	private LayoutInflater inflater;
	private PriceLoader priceFetcher;
	private boolean fetchPriceEnabled;
	private Context context;

	public SubscriptionOptionsAdapter(ArrayList<SubsInfoAppData> subsInfoAppDataArray, Context context) {
		super();
		this.subscriptions = subsInfoAppDataArray;
		inflater = LayoutInflater.from(context);
		priceFetcher = PriceLoader.getInstance(context);

		fetchPriceEnabled = AppHelper.isStoreApp(context);

		this.context = context;
	}

	@Override
	public int getCount() {

		return (subscriptions != null) ? subscriptions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned for any position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// inflate layout
		View view = inflater.inflate(R.layout.subscription_options_item, parent, false);

		// A new row is inflated on every call and convertView is never reused, so these views are
		// looked up fresh each time.
		TextView title = (TextView) view.findViewById(R.id.textViewSubscriptionOptionsTitle);
		TextView footer = (TextView) view.findViewById(R.id.textViewSubscriptionOptionsFooter);
		TextView price = (TextView) view.findViewById(R.id.textViewSubscriptionOptionsPrice);

		title.setText(subscriptions.get(position).getName(context));
		// A null human price leaves this view empty; in a store app the same view is then handed
		// to the price fetch below.
		price.setText(subscriptions.get(position).getHumanPrice());

		// Any exception from the fetch is caught and printed, so the row is still returned with
		// its title and footer set.
		try {
			// Fetch price if needed
			if (subscriptions.get(position).getHumanPrice() == null && fetchPriceEnabled) {
				priceFetcher.fetchPrice(subscriptions.get(position).getInAppPurchaseString(), price, "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Non-renewing subscriptions get the credit footer
		if (subscriptions.get(position).isAutorenewable() == false) {
			footer.setText(R.string.pm_credit_subscription_footer);
		} else {
			// For renewing options, the free-trial footer is used only when prices are not fetched
			// and the option has a free trial. A store app's trial option still gets the pm
			// footer.
			if (fetchPriceEnabled == false && subscriptions.get(position).hasFreeTrial() == true) {
				footer.setText(R.string.subscription_options_item_footer);
			} else {
				footer.setText(R.string.pm_subscription_options_item_footer);
			}
		}
		return view;
	}
}
