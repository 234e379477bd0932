/*
 * Supplies the three-page content of a welcome tour whose paging, scrolling and page setup live in
 * ActivityWelcomeTourBase, which calls the hooks here. The page ids drive an animated header view,
 * and from the second page onward a horizontal rail of complimentary issues, fetched in initPages,
 * becomes visible. The login button only responds on the last page. Login, or a tap on any issue
 * in the rail, records an analytics event and finishes with result 6004 for the fragment that
 * started the tour with request 6001. animatedView is set in setUpToolbar and loginButton and
 * recyclerView in setupPurchaseButtons, so the hooks that use them depend on those two running
 * first.
 */
package com.dorvavo.magclonerbase.pm.ui.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.HomeCardAdapter;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.ui.activities.ActivityWelcomeTourBase;
import com.dorvavo.magclonerbase.views.CustomLayoutManager;
import com.dorvavo.magclonerbase.views.WelcomeTourAnimatedViewPm;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.tracking.AnalyticsReporter;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

public class ActivityWelcomeTourPm extends ActivityWelcomeTourBase {

    /**
     * Page ids double as page positions: buildPageTypes returns them in order 0, 1, 2.
     */
    public static final int FIRST_PAGE = 0;
    public static final int SECOND_PAGE = 1;
    public static final int THIRD_PAGE = 2;

    private WelcomeTourAnimatedViewPm animatedView;
    private Button loginButton;
    private RecyclerView recyclerView;
    private ArrayList<Issue> issues;

    /**
     * The caller fragment receives request 6001 and result 6004 when the user chooses to log in.
     */
    public static void start(@NonNull BaseFragment fragment) {
        Intent intent = new Intent(fragment.getContext(), ActivityWelcomeTourPm.class);
        fragment.startActivityForResult(intent, 6001);
    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();
        animatedView = (WelcomeTourAnimatedViewPm) findViewById(R.id.fragment_pm_welcome_animated_view);
    }

    @Override
    protected ArrayList<Integer> buildPageTypes() {
        // The order matters because each id equals its position, and updateForPage passes
        // positions straight to animatedView.selectPage.
        ArrayList<Integer> views = new ArrayList<>();
        views.add(FIRST_PAGE);
        views.add(SECOND_PAGE);
        views.add(THIRD_PAGE);
        return views;
    }

    @Override
    protected void updateForPage(int position) {
        animatedView.selectPage(position);
        // With three pages only position 2 makes login clickable; the button stays visible on
        // earlier pages but ignores taps.
        if (position == getPageTypes().size() - 1) {
            loginButton.setClickable(true);
        } else {
            loginButton.setClickable(false);
        }
    }

    @Override
    protected void animatePurchaseRoot(int position, float positionOffset, int positionOffsetPixels) {
        super.animatePurchaseRoot(position, positionOffset, positionOffsetPixels);
        animatedView.onPageScrolled(position, positionOffset, positionOffsetPixels);

        //Show or hide the issue rail
        Logger.verbose("ActivityWelcome","position ="+position);
        // Position 0 hides the issue rail and positions 1 and 2 show it; the rail may still be
        // empty if the complimentary issues have not loaded yet.
        if(position >= 1)
        {
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindPageText(int pageId, TextView header, TextView description, TextView subTitle) {
        // The subtitle is cleared on every page, and an unknown page id leaves all three views
        // untouched.
        switch (pageId) {
            case FIRST_PAGE:
                header.setText(R.string.welcome_tour_pm_header1);
                description.setText(R.string.welcome_tour_pm_description1);
                subTitle.setText("");
                break;
            case SECOND_PAGE:
                header.setText(R.string.welcome_tour_pm_header2);
                description.setText(R.string.welcome_tour_description2);
                subTitle.setText("");
                break;

            case THIRD_PAGE:
                header.setText(R.string.welcome_tour_pm_header3);
                description.setText(R.string.welcome_tour_pm_description3);
                subTitle.setText("");
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome_tour_pm;
    }

    /**
     * No extras are read; start() passes none.
     */
    @Override
    protected void readIntentExtras() {

    }

    @Override
    protected void initPages() {
        super.initPages();

        // Relies on animatedView already being set by setUpToolbar; page 0 is selected to match
        // the initial position.
        animatedView.setPages(getPageTypes());
        animatedView.selectPage(0);

        MagazineStoreApi.getInstance(this).fetchComplimentaryIssues(this, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine getIssueMagazine) {
                // A null, empty or failed response leaves the rail without an adapter, and the
                // error callback ignores the failure.
                if(getIssueMagazine != null && getIssueMagazine.value != null && getIssueMagazine.value.size() > 0)
                {
                    issues = getIssueMagazine.value;
                    showIssues();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

    }

    @Override
    protected void setupPurchaseButtons() {
        loginButton = (Button) findViewById(R.id.welcome_tour_purchasing_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        // Disabled until updateForPage reaches the last page.
        loginButton.setClickable(false);

        recyclerView = (RecyclerView) findViewById(R.id.welcome_tour_pm_recyclerview);

        // context comes from the base class and must be set before setupPurchaseButtons runs.
        CustomLayoutManager layoutManager = new CustomLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        // Adds horizontal spacing between cards in the rail.
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void openLogin()
    {
        // Tags the event with the app's title id and the current configuration before returning
        // 6004 to the starting fragment.
        tracker.trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeLogin, Integer.valueOf(AppHelper.getTitleId(context)).intValue(), context.getResources().getConfiguration());

        setResult(6004);
        finish();
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the right edge is padded, so each card, including the last, has the gap
                // after it.
                outRect.right = getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);
            }
        };
    }

    private void showIssues() {
        // The list passes through ListUtils.removeOwnedIssues before the adapter receives the same
        // list object.
        ListUtils.removeOwnedIssues(issues);

        HomeCardAdapter<Issue> issueAdapter = new HomeCardAdapter<>(this, issues, new CardActionCallback() {
            @Override
            public void onIssueClicked(Issue issue, ImageView imageView) {
                openLogin();
            }

            @Override
            public void onMagazineClicked(Magazine magazine, ImageView imageView, boolean scrollToMostRecent) {
            }

            @Override
            public void onCategoryRequested(int cat) {
            }

            @Override
            public void onIssuesLoaded(int cat, ArrayList<Issue> cats, String message) {
            }

            @Override
            public void onMagazinesLoaded(int cat, ArrayList<Magazine> cats, String message) {
            }

            @Override
            public void onRecommendedLoaded(int cat, ArrayList<RecommendedTitle> cats) {
            }

            @Override
            public void onCategoryOpened(int cat, StoreCategory item) {
            }

            @Override
            public void onCategoryClicked(StoreCategory cat) {
            }
        }, false);

        recyclerView.setAdapter(issueAdapter);
    }
}
