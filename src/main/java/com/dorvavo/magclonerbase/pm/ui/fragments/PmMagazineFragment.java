/*
 * Shows the issues of one magazine, passed in through newInstance, using the issue list that
 * BaseLibraryIssuesFragment provides, with the magazine's name as the action bar title. Before the
 * first reload it fetches the magazine's home layout to apply the background, toolbar and accent
 * colours and save its app parameters, then calls reload again, which this time goes to the
 * superclass. The store menu item opens the store for this magazine, and the home button pops the
 * back stack.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerbase.ui.fragments.BaseLibraryIssuesFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppParamPrefs;

public class PmMagazineFragment extends BaseLibraryIssuesFragment {


    private static final String ARG_MAGAZINE = "magazine";
    /**
     * Set in onAttach by a cast, so the host activity must be an ActivityPmHome.
     */
    private ActivityPmHome pmActivity;


    /**
     * The magazine is stored as a parcelable argument and read again in both onCreateView and
     * onResume.
     */
    public static PmMagazineFragment newInstance(Magazine magazine) {
        PmMagazineFragment f = new PmMagazineFragment();

        Bundle args = new Bundle();

        args.putParcelable(ARG_MAGAZINE, magazine);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pmActivity = (ActivityPmHome) activity;

    }

    @Override
    public void onResume() {
        // The magazine and storeMenuVisible are set before super.onResume, so the base class sees
        // them when it runs.
        pmActivity.selectDestination(NavigationDrawer.Destination.LIBRARY);

        magazine = getArguments().getParcelable(ARG_MAGAZINE);

        storeMenuVisible = true;

        updateTitle();

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context and magazine are set before super.onCreateView, and updateTitle needs magazine
        // to be set.
        context = getActivity();

        magazine = getArguments().getParcelable(ARG_MAGAZINE);

        storeMenuVisible = true;

        updateTitle();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void updateTitle() {
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(
                magazine.getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menu_store) {

            pmActivity.openStore(magazine, false);

        } else if (item.getItemId() == android.R.id.home) {
            pmActivity.getSupportFragmentManager().popBackStack();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    public Magazine getMagazine() {
        return magazine;
    }

    @Override
    protected void reload(final boolean forceRefresh) {

        //load the home layout colours once before the first reload.
        if (!toolbarEnabled && toolbarColour == 0) {


            final Listener<GetHomeLayout> listener =
                    new Listener<GetHomeLayout>() {
                        @Override
                        public void onResponse(GetHomeLayout getHomeLayout) {

                            if (getHomeLayout != null && getHomeLayout.value != null) {
                                pmActivity.applyBackgroundColor(getHomeLayout.value.getTitleColour(), true);
                                toolbarColour = getHomeLayout.value.getTitleColour();
                                accentColour = getHomeLayout.value.getButtonColour();
                                AppParamPrefs.saveParams(context, getHomeLayout.value.AppParams);
                            }

                            toolbarEnabled = true;
                            reload(forceRefresh);
                        }
                    };

            ErrorListener error = new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On failure the colours keep their current values and loading continues
                    // anyway.
                    toolbarEnabled = true;
                    reload(forceRefresh);
                }
            };

            ContentRequests.getInstance(context).fetchHomeLayout(context, magazine, listener, error);

        } else {
            super.reload(forceRefresh);
        }
    }

    @Override
    protected HomeIssueAdapter createAdapter() {
        // The adapter uses whatever accentColour holds when it is created, which is the fetched
        // button colour once the layout request has succeeded.
        return new HomeIssueAdapter(context, pendingIssues, this, accentColour);
    }
}
