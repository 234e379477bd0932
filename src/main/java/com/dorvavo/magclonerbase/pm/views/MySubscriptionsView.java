/*
 * Grid card of the user's subscribed magazines, with a "more" button. setMagazines drops magazines
 * without active-subscription data and hides the whole view when none remain. Otherwise it sorts
 * the list, shows the button only when there are more magazines than maxCards, and installs a
 * MySubsAdapter limited to maxCards. Taps on grid items and on the button are forwarded to the
 * CardActionCallback given to the constructor.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.adapters.MySubsAdapter;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

public class MySubscriptionsView extends FrameLayout {

    private ExpandedGridView gridView;
    private Context context;
    private Button moreButton;

    private ArrayList<Magazine> magazines;
    private CardActionCallback callback;

    /**
     * Read once from a resource; it is passed to the adapter and is also the threshold for showing
     * the more button.
     */
    private int maxCards;

    // ============================================================================================
    // Constructors
    // ============================================================================================

    public MySubscriptionsView(Context context, CardActionCallback callback) {
        super(context);

        // save state
        this.context = context;
        this.callback = callback;
        this.maxCards = getResources().getInteger(R.integer.pm_max_subscription_cards);

        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.pm_my_subscriptions, this, true);

        moreButton = (Button) findViewById(R.id.pmMySubsMoreButton);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCategoryRequested(0);
            }
        });

        gridView = (ExpandedGridView) findViewById(R.id.pmMySubsGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes this.magazines, the sorted list the adapter was built from.
                callback.onMagazineClicked(magazines.get(position), null, false);
            }
        });
    }

    public void setMagazines(ArrayList<Magazine> magazines) {
        // remove any magazines without active subscriptions
        ArrayList<Magazine> toRemove = new ArrayList<>();
        // Matches are collected first and removed after the loop, because removing inside the
        // for-each would throw ConcurrentModificationException.
        for (Magazine m : magazines) {
            if (m.getListActiveSubscriptionInfoAppData() == null) {
                toRemove.add(m);
            }
        }
        // This edits the caller's list, so the caller sees the filtered contents too.
        magazines.removeAll(toRemove);

        // if we don't have any magazines in this list:
        // we need to hide the view
        if (magazines.size() == 0) {
            // The earlier list and adapter are left untouched in this case.
            setVisibility(View.GONE);
        } else {
            // save the list
            this.magazines = magazines;

            // sort the list
            ListUtils.sortByActiveSubscription(this.magazines);

            // show or hide button
            if (this.magazines.size() > maxCards) {
                // With maxCards 4, five magazines show the button and four hide it.
                moreButton.setVisibility(VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // update grid
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        MySubsAdapter adapter = new MySubsAdapter(context, magazines, maxCards);
        gridView.setAdapter(adapter);
    }
}
