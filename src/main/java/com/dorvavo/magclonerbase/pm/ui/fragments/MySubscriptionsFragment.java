/*
 * Shows, in a grid, those of the user's titles that carry active subscription info, fetched by one
 * MagazineStoreApi request started in onCreateView. The reply is filtered and sorted with
 * ListUtils.sortByActiveSubscription, then handed to a MySubsAdapter. Grid taps pass the tapped
 * title to the inherited onMagazineClicked.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.MySubsAdapter;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

public class MySubscriptionsFragment extends PmBaseFragment {

    private GridView gridView;
    /**
     * Filtered, sorted list backing the adapter; it stays null until a reply arrives, and the grid
     * has no items to tap until then.
     */
    private ArrayList<Magazine> subscriptions;
    /**
     * Set from getActivity() in onCreateView, before the request and the adapter use it.
     */
    private Context context;

    public MySubscriptionsFragment() {

    }

    public static MySubscriptionsFragment setupSuggestions() {
        MySubscriptionsFragment fragment=new MySubscriptionsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pm_my_subscriptions, container, false);
        gridView = (GridView) v.findViewById(R.id.pmMySubsActivityGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes subscriptions because the adapter is built from that same list.
                onMagazineClicked(subscriptions.get(position), null,false);
            }
        });

        // Must be set before loadMagazinesForPrefix, which passes context to the API and to the
        // adapter.
        context = getActivity();


        loadMagazinesForPrefix();
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.pm_my_subscriptions);

        AnalyticsTracker.getInstance(context).trackScreen("My Subscriptions");
        return v;
    }

    private void loadMagazinesForPrefix() {

        MagazineStoreApi volley = MagazineStoreApi.getInstance(context);
        volley.fetchAllUserTitles(context, new com.android.volley.Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        // A missing or empty reply, like any error, leaves the grid without an
                        // adapter.
                        if (response != null && response.value != null && response.value.size() > 0) {

                            subscriptions = response.value;
                            // Titles without active subscription info are collected first and
                            // removed afterwards, since removing them inside the for-each loop
                            // would throw ConcurrentModificationException; ten titles with three
                            // lacking that info leave seven.
                            ArrayList<Magazine> toRemove = new ArrayList<Magazine>();
                            for (Magazine m : subscriptions) {
                                if (m.getListActiveSubscriptionInfoAppData() == null) {
                                    toRemove.add(m);
                                }
                            }

                            subscriptions.removeAll(toRemove);

                            ListUtils.sortByActiveSubscription(subscriptions);

                            gridView.setAdapter(new MySubsAdapter(context, subscriptions, Integer.MAX_VALUE));

                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, false);

    }

  

}
