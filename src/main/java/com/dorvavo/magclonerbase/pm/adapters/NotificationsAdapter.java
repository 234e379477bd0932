/*
 * Shows SubscriptionInfo entries, each with its token and an on/off switch, optionally preceded by
 * one header row. With a header, adapter position 0 is the header and position n maps to list
 * index n-1. getItemCount, getItemViewType and onBindViewHolder all apply this same offset.
 * Tapping a row flips its switch and reports the list index and the new state to the
 * OnToggleListener; the adapter does not change the SubscriptionInfo itself.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.responses.SubscriptionInfo;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private ArrayList<SubscriptionInfo> notifications;
    private boolean showHeader;
    private final OnToggleListener listener;

    public NotificationsAdapter(ArrayList<SubscriptionInfo> notifications, boolean showHeader, OnToggleListener listener) {
        this.notifications = notifications;
        this.showHeader = showHeader;
        this.listener = listener;
    }

    public interface OnToggleListener {
        void onToggled(int position, boolean toggled);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

        if (viewType == TYPE_HEADER) {
            View header = layoutInflater.inflate(R.layout.item_pm_email_notifications_header, viewGroup, false);
            return new HeaderHolder(header);
        } else {
            return new ItemHolder(layoutInflater.inflate(R.layout.item_pm_email_notifications_title, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The header row has nothing to bind; with a header, position 3 binds
        // notifications.get(2).
        if (showHeader) {
            if (position > 0) {
                bindItem((ItemHolder) viewHolder, position - 1);
            }
        } else {
            bindItem((ItemHolder) viewHolder, position);
        }
    }

    private void bindItem(final ItemHolder holder, final int position) {
        holder.nameText.setText(notifications.get(position).getToken());
        holder.toggle.setChecked(notifications.get(position).isEnabled());

        // The click handler captures the list index rather than the adapter position, so the
        // listener receives an index into notifications.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is flipped first so the listener gets the new state; a checked switch
                // that is tapped reports false.
                holder.toggle.setChecked(!holder.toggle.isChecked());
                listener.onToggled(position, holder.toggle.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row is counted when the header is shown; 4 notifications with a header give 5
        // rows.
        int numHeaders = 0;

        if (showHeader) {
            numHeaders = 1;
        }

        return notifications.size() + numHeaders;
    }

    @Override
    public int getItemViewType(int position) {
        return (showHeader && position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public Switch toggle;
        /**
         * Holds the same view that was passed to the RecyclerView.ViewHolder constructor.
         */
        public View itemView;

        public ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.item_pm_email_notifications_name);
            toggle = (Switch) itemView.findViewById(R.id.item_pm_email_notifications_switch);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
