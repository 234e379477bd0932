/*
 * Builds a screen of up to four sections (subscriptions, points, latest issues and recommended
 * titles) from four MagazineStoreApi requests that loadContent starts together. loadContent first
 * fills the root layout with four blank placeholder views. Each successful reply builds a section
 * view and swaps it in for the placeholder whose index equals that section's TYPE constant.
 * Replies are applied only if loadGeneration has not changed since their request started, so a
 * refresh discards answers to the earlier load. placeView spaces the swaps 750 ms apart through a
 * Handler, and the shared emptyView is hidden as soon as any section is built.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.pm.views.CardListView;
import com.dorvavo.magclonerbase.pm.views.MySubscriptionsView;
import com.dorvavo.magclonerbase.pm.views.PointsView;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;

import java.util.ArrayList;

public class MyPocketmagsFragment extends PmBaseFragment {

    /**
     * Section constants double as placeholder indices: subscriptions 0, points 1, latest issues 2
     * and recommended 3. They match the four placeholders added in loadContent, so a new section
     * needs both a new index and another placeholder.
     */
    public static final int TYPE_SUBSCRIPTIONS = 0;
    public static final int TYPE_LATEST_ISSUES =2;
    private static final int TYPE_RECOMMENDED =3;
    private static final int TYPE_POINTS = 1;
    /**
     * pocketmagsRoot holds the section views; emptyView is shown while a load starts and hidden by
     * the first section that gets built.
     */
    private LinearLayout pocketmagsRoot, emptyView;
    /**
     * Holds this fragment and is passed to each CardListView as its CardActionCallback.
     */
    private CardActionCallback fragment;

    /**
     * Created with the fragment and tied to the looper of the thread that creates it; placeView
     * posts its timed swaps here.
     */
    private Handler handler = new Handler();
    /**
     * Uptime in ms of the most recently scheduled section swap; 0 means none has been scheduled
     * yet.
     */
    private long nextSlotTime = 0;
    private MagazineStoreApi serverVolley;

    private ArrayList<Issue> latestIssues;
    private ArrayList<RecommendedTitle> recommendedTitles;
    private ArrayList<Magazine> allTitles;

    private ArrayList<View> placeholderViews;
    /**
     * Incremented by each loadContent; every listener compares it with the value it captured when
     * its request started and ignores the reply if they differ.
     */
    private int loadGeneration = 0;
    private ActivityPmHome pmHomeActivity;

    public MyPocketmagsFragment() {

    }

    /**
     * Factory that returns a new instance with no arguments set.
     */
    public static MyPocketmagsFragment setupSuggestions() {
        return new MyPocketmagsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pmHomeActivity = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        pmHomeActivity.selectDestination(NavigationDrawer.Destination.MY_POCKETMAGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Kept as the callback passed to the section lists.
        fragment = this;

        View v = inflater.inflate(R.layout.fragment_pm_my_pocketmags, container, false);

        pocketmagsRoot = (LinearLayout) v.findViewById(R.id.pmMyPocketmagsFragmentRoot);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);

        // Uses pmHomeActivity, which onAttach set before this view is created.
        pmHomeActivity.getSupportActionBar().setTitle(R.string.pm_drawer_my_pocketmags);
        setHasOptionsMenu(true);

        // Must come after the two findViewById calls, because loadContent uses both views.
        loadContent();
        AnalyticsTracker.getInstance(getActivity()).trackScreen("My Pocketmags");

        return v;
    }

    private void loadContent() {

        // The API instance is fetched once and reused by later refreshes.
        if (serverVolley == null) {
            serverVolley = MagazineStoreApi.getInstance(getActivity());
        }

        // Clears the sections and placeholders of an earlier load; a swap still pending from that
        // load then finds its placeholder gone.
        if (pocketmagsRoot.getChildCount() > 0) {
            pocketmagsRoot.removeAllViews();
        }

        emptyView.setVisibility(View.VISIBLE);

        latestIssues = null;
        recommendedTitles = null;
        latestIssues = null;

        // placeholders keep each section's slot until its data arrives
        loadGeneration++;
        placeholderViews = new ArrayList<View>();
        // One placeholder per TYPE constant, in index order; a section's place on screen depends
        // on its index, not on when its reply arrives.
        for (int i = 0; i < 4; i++) {
            View v = new View(getActivity());
            placeholderViews.add(v);
            pocketmagsRoot.addView(v);
        }


        // The four requests run at once and can finish in any order; the placeholders keep the
        // section order stable.
        loadPoints();
        loadAllTitles();
        loadLatestIssues();
        loadRecommendedTitles();

    }


    private void loadLatestIssues() {

        final long startTime = System.currentTimeMillis();
        // Captured so the listener can tell whether a newer loadContent has started since this
        // request.
        final int generation = loadGeneration;
        serverVolley.fetchUserLatestIssues(getActivity(), new com.android.volley.Response.Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        // A missing or empty list leaves the latest-issues placeholder blank, and
                        // timing is reported only for a reply that is used.
                        if (response != null && response.value != null && response.value.size() > 0) {
                            // For example, a request started at 10000 ms and answered at 10350 ms
                            // is reported as 350 ms under GetLatestIssues.
                            long duration = (System.currentTimeMillis() - startTime);
                            AnalyticsTracker.getInstance(getActivity()).trackTiming(duration, "GetLatestIssues");
                            latestIssues = response.value;
                            showLatestIssues();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        error.printStackTrace();
                    }
                }, false);
    }


    private void loadRecommendedTitles() {

        final long startTime = System.currentTimeMillis();
        final int generation = loadGeneration;
        serverVolley.fetchRecommendedTitles(getActivity(), new com.android.volley.Response.Listener<GetRecommendedTitles>() {
                    @Override
                    public void onResponse(GetRecommendedTitles response) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (response != null && response.value != null && response.value.size() > 0) {
                            long duration = (System.currentTimeMillis() - startTime);
                            AnalyticsTracker.getInstance(getActivity()).trackTiming(duration, "GetUserRecommendedTitles");
                            recommendedTitles = response.value;
                            // Sorted by ListUtils.sortRecommendedByCountry before the section view
                            // is built from it.
                            ListUtils.sortRecommendedByCountry(recommendedTitles);
                            showRecommendedTitles();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        error.printStackTrace();
                    }
                }, false);
    }

    private void loadAllTitles() {
        final long startTime = System.currentTimeMillis();
        final int generation = loadGeneration;
        serverVolley.fetchAllUserTitles(getActivity(), new com.android.volley.Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (response != null && response.value != null && response.value.size() > 0) {
                            long duration = (System.currentTimeMillis() - startTime);
                            AnalyticsTracker.getInstance(getActivity()).trackTiming(duration, "GetAllUserTitles");
                            // Kept in allTitles, which loadMagazinesForPrefix turns into the
                            // subscriptions section at index 0.
                            allTitles = response.value;
                            loadMagazinesForPrefix();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        error.printStackTrace();
                    }
                }, false);
    }

    private void loadPoints() {

        final long startTime = System.currentTimeMillis();

        final int generation = loadGeneration;
        serverVolley.fetchPointsData(getActivity(), new com.android.volley.Response.Listener<GetPMPointsData>() {
                    @Override
                    public void onResponse(GetPMPointsData response) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        // Unlike the other sections, an empty points list still produces a view,
                        // showing 0.
                        if (response != null && response.value != null) {
                            long duration = (System.currentTimeMillis() - startTime);
                            AnalyticsTracker.getInstance(getActivity()).trackTiming(duration, "GetPocketmagsPoints");

                            int amount = 0;

                            if (response.value.size() > 0) {
                                // Sums every entry's amount; entries of 120 and 30 give 150
                                // points.
                                for (PMPointsData data : response.value) {
                                    amount = amount + data.getAmount();
                                }
                            }

                            onPageNumber(amount);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Errors are dropped silently, leaving the points placeholder blank.
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                    }
                }, false);
    }

    private void showLatestIssues() {
        // Any exception while building this section is printed, and its placeholder stays blank.
        try {

            emptyView.setVisibility(View.GONE);

            // The cast works because fragment holds this fragment as a CardActionCallback.
            CardListView list = new CardListView(getActivity(), (CardActionCallback) fragment);
            // The list width is the full width of the default display, in pixels.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            list.setWidth(width);
            list.setIssues(latestIssues, false, TYPE_LATEST_ISSUES, false, false, false);
            list.setTitle(getString(R.string.pm_feature_my_latest_issues));
            placeView(list, TYPE_LATEST_ISSUES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRecommendedTitles() {
        try {

            emptyView.setVisibility(View.GONE);

            CardListView list = new CardListView(getActivity(), (CardActionCallback) fragment);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            list.setWidth(width);
            list.setRecommended(recommendedTitles, 7);
            list.setTitle(getString(R.string.pm_feature_recommended_magazines));
            placeView(list, TYPE_RECOMMENDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the points section from the total summed in loadPoints and places it at index 1.
     */
    private void onPageNumber(int points) {
        try {

            emptyView.setVisibility(View.GONE);

            PointsView points_view = new PointsView(getActivity(), getActivity());
            points_view.setPoints(points);
            placeView(points_view, TYPE_POINTS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the subscriptions section from allTitles, which loadAllTitles sets just before
     * calling this.
     */
    protected void loadMagazinesForPrefix() {
        try {

            emptyView.setVisibility(View.GONE);
            MySubscriptionsView pmSubs = new MySubscriptionsView(getActivity(), this);

            pmSubs.setMagazines(allTitles);
            placeView(pmSubs, TYPE_SUBSCRIPTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps go through the handler rather than happening at once. The first call schedules its
     * swap at the current uptime, and each later call schedules 750 ms after the previous slot,
     * whatever order the replies arrive in.
     */
    private void placeView(final View v, final int type) {
        // Looked up at scheduling time, so the swap targets the placeholder of the current load
        // for this section type.
        final View placeholder = placeholderViews.get(type);

        // sections are swapped in at least 750 ms apart
        if (nextSlotTime == 0) {
            // For example, a first reply at uptime 5000 gives slots at 5000, 5750, 6500 and 7250
            // ms. nextSlotTime is never set back to 0 in this class, so a refresh keeps counting
            // from the last slot, and a slot already in the past runs as soon as the looper
            // reaches it.
            nextSlotTime = SystemClock.uptimeMillis();
        } else {
            nextSlotTime = nextSlotTime + 750;
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    // indexOfChild gives -1 once loadContent has cleared the root, so a swap left
                    // over from an earlier load is skipped.
                    int index = pocketmagsRoot.indexOfChild(placeholder);
                    if (index > -1) {
                        // The section view takes the placeholder's exact index, which keeps the
                        // fixed section order.
                        pocketmagsRoot.removeViewAt(index);
                        pocketmagsRoot.addView(v, index);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, nextSlotTime);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pm_my_pocketmags, menu);
        // Runs after inflating, so the search setup receives the menu with its items in place.
        setupSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh rebuilds the placeholders and restarts all four requests, without a network
            // check.
            loadContent();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


}
