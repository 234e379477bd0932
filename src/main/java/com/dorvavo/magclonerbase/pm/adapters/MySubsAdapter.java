/*
 * Lists the user's subscribed magazines, capped at a maximum count. Each row shows a cover, the
 * magazine name and a subtitle describing the subscription. getView recycles rows through
 * SubsCardHolder and cancels any pending cover load. It builds the subtitle from the first entry
 * of the magazine's active subscription list: active without expiry, a future renewal date, issues
 * remaining, or expired. The strings and the date format are read once from the context in the
 * constructor.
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
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MySubsAdapter extends BaseAdapter {

    private ArrayList<Magazine> magazines;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private int maxItems;
    private String noSubsText;
    private String renewalText;
    private DateFormat dateFormat;

    public MySubsAdapter(Context context, ArrayList<Magazine> magazines, int max) {
        this.magazines = magazines;
        this.maxItems = max;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance(context);
        this.noSubsText = context.getString(R.string.store_no_subs);
        this.renewalText = context.getString(R.string.pm_sub_renewal_date);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override
    public int getCount() {
        // Shows at most maxItems rows; for example 12 magazines with max 3 give 3 rows, and a null
        // list gives 0.
        return magazines == null ? 0 : Math.min(maxItems, magazines.size());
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

        SubsCardHolder holder;

        if (convertView == null) {

            holder = new SubsCardHolder();

            convertView = inflater.inflate(R.layout.pm_my_subs_card, parent, false);
            holder.cover = (ImageView) convertView.findViewById(R.id.pmMySubsImage);
            holder.title = (TextView) convertView.findViewById(R.id.pmMySubsTitle);
            holder.subTitle = (TextView) convertView.findViewById(R.id.pmMySubsSubTitle);
            convertView.setTag(holder);
        } else {
            holder = (SubsCardHolder) convertView.getTag();
        }

        // Stops a recycled row's earlier cover load so it cannot overwrite the new cover.
        if (holder.downloadState != null) {
            holder.downloadState.cancel();
        }

        holder.downloadState = imageLoader.loadImage(magazines.get(position).getLowCoverUrl(), holder.cover, false);
        holder.title.setText(magazines.get(position).getName());

        // Only the first subscription entry of each magazine is used, cast to
        // GetSubscriptionsValue.
        GetSubscriptions.GetSubscriptionsValue sub = (GetSubscriptions.GetSubscriptionsValue) magazines.get(position)
                .getListActiveSubscriptionInfoAppData().get(0);

        // An active subscription with no expiry time shows the active text, and an expiry time
        // later than now is shown as a renewal date. Anything else falls through to the
        // remaining-issues count or the expired text.
        if (sub.isHasActiveSubscription() && sub.getAndroidAutorenewableExpiryTime() == null) {

            holder.subTitle.setText(R.string.home_subscription_active);
        } else if (sub.getAndroidAutorenewableExpiryTime() != null &&
                Long.valueOf(sub.getAndroidAutorenewableExpiryTime()) > System.currentTimeMillis()) {

            try {
                // The expiry string is read as epoch milliseconds for new Date(long) and then
                // formatted with the device's date format.
                long time = Long.parseLong(sub.getAndroidAutorenewableExpiryTime());
                Date date = new Date(time);
                String formatted = dateFormat.format(date);
                holder.subTitle.setText(renewalText + " " + formatted);
            } catch (NumberFormatException nfe) {
                holder.subTitle.setText("");
            }
        } else {
            // Reached when the expiry is absent or not in the future and the first branch did not
            // match: a positive count is appended to the no-subs text, and zero or less shows
            // expired.
            if (sub.getSubsRemaining() > 0) {
                holder.subTitle.setText(noSubsText + " " + sub.getSubsRemaining());
            } else {
                holder.subTitle.setText(R.string.pm_subscription_expired);
            }
        }
        return convertView;
    }

    class SubsCardHolder extends IssueDownloadHolder {
        ImageView cover;
        TextView title;
        TextView subTitle;
    }
}
