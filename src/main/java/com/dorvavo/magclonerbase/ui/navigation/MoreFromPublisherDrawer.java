/*
 * Adds a "more from publisher" button to the base drawer and starts two store requests during
 * setup. After the base setup wires the shared views, the button's click handler opens the
 * publisher activity. One asynchronous request makes the button visible when the publisher has
 * more than one title. The other stores the fetched print-subscription data in the inherited
 * subscriptionData field, which the restore button reads. Both error callbacks do nothing, so a
 * failed request leaves the button's visibility and subscriptionData as they were.
 */
package com.dorvavo.magclonerbase.ui.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.ui.activities.ActivityMoreFromPublisher;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public class MoreFromPublisherDrawer extends NavigationDrawer {

    private Button morePublisherButton;

    /**
     * The base class takes no constructor arguments, so listener and itemIndex are set directly as
     * protected fields. setup must still be called before the drawer is used.
     */
    public MoreFromPublisherDrawer(NavigationListener listener, int index) {
        this.listener = listener;
        this.itemIndex = index;
    }

    @Override
    public void setup(Bundle savedInstanceState, final BaseActivity activity, Context context) {
        // The base setup has to run first because it assigns context and drawerLayout, which the
        // click handler and both requests below use.
        super.setup(savedInstanceState, activity, context);

        morePublisherButton = (Button) activity.findViewById(R.id.drawer_button_morefrompub);
        morePublisherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithLabel(MoreFromPublisherDrawer.this.context, "Navigation", "NavigationDrawer", "MoreFromPublisher");
                ActivityMoreFromPublisher.start(activity);
                drawerLayout.closeDrawers();
            }
        });

       // Both calls return at once and their responses arrive later. The button can therefore
       // appear, and subscriptionData can be filled, after the drawer is already on screen.
       loadPublisherTitles();
        loadPrintSubscriptions();
    }

    private void loadPrintSubscriptions() {
        // get latest subscriptions
        Magazine magazine = AppHelper.createMagazine(context);

        MagazineStoreApi.getInstance(context).fetchPrintSubscriptions(context, magazine.getTitleGuid(), new Response.Listener<GetPrintSubs>() {
            @Override
            public void onResponse(GetPrintSubs getPrintSubs) {
                // A null response or payload is ignored and any earlier value is kept. A restore
                // tap before this arrives gets the dialog built without subscription data.
                if (getPrintSubs != null && getPrintSubs.value != null) {
                    subscriptionData = getPrintSubs.value;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    private void loadPublisherTitles() {
        // check if there is more than one title for this publisher, if so show the button
       MagazineStoreApi.getInstance(context).fetchPublisherTitles(context,
               context.getString(R.string.guid),
               new Response.Listener<GetPublisherTitles>() {
           @Override
           public void onResponse(GetPublisherTitles getPublisherTitles) {
               // Only two or more titles make the button visible. A missing list, an empty list or
               // a single title leaves its visibility unchanged.
               if (getPublisherTitles != null && getPublisherTitles.value != null &&
                       getPublisherTitles.value.PublisherTitlesInfo != null &&
                       getPublisherTitles.value.PublisherTitlesInfo.size() > 1) {
                   morePublisherButton.setVisibility(View.VISIBLE);
               }
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError volleyError) {

           }
       });
    }
}
