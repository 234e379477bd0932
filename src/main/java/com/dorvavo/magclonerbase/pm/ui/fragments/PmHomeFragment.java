/*
 * Builds the store home screen as a vertical list of sections, each filled by its own asynchronous
 * request. loadHome resets the shared state and shows the loading view. It then starts requests
 * for the user's latest issues, epub or custom issues depending on screen size, top subscriptions,
 * featured issues, store categories and promotions. The latest-issues response chains a
 * recommended-titles request, and the categories response starts up to six category-issue
 * requests. Each successful response builds a SectionItem and hands it to addSection, which drops
 * equal items and counts the rest; failed requests are counted as well. Once the count reaches
 * getSectionLimit, showSections sorts the shared list and binds or refreshes the single
 * HomePageAdapter.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.pm.adapters.HomePageAdapter;
import com.dorvavo.magclonerbase.pm.adapters.SectionItem;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityWelcomeTourPm;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.pm.util.PromptUtils;
import com.dorvavo.magclonerbase.pm.views.LatestIssueList;
import com.dorvavo.magclonerbase.pm.views.BaseCard;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.views.HomeLayoutManager;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPromotions;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PmPromotion;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.reader.utils.LastReadIssueStore;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public class PmHomeFragment extends PmBaseFragment implements PageNumberCallback {
    /**
     * Passed as the style argument of the latest-issues section.
     */
    public static final int SUBTITLE_STYLE = 3;
    public static final int ISSUES_SECTION_TYPE = 8;
    public static final int MAGAZINE_SECTION_TYPE = 10;
    /**
     * Used both as the fetch limit for the epub, custom and category requests and as the section
     * type of the top-subscriptions section.
     */
    public static final int TOP_SUBS_LIMIT = 30;
    public static final int DEFAULT_LIMIT = 70;
    protected static final int DEFAULT_DELAY_MS = 1000;
    protected static final String ARG_REFRESH = "refresh";
    /**
     * Section type given to the login prompt card in addLoginPrompt.
     */
    private static final int LOGIN_PROMPT_TYPE = 5;
    private static final int ITEM_TYPE_NONE = 0;
    private static final int ITEM_TYPE_EPUBS = 4;
    private static final int ITEM_TYPE_CUSTOM = 5;
    private static final int ITEM_TYPE_RECOMMENDED = 6;
    private static final int ITEM_TYPE_LATEST = 7;
    /**
     * View types for category sections, picked by getCategoryViewType from the slot index 0 to 5;
     * slots 1 and 4 (B and E) also get the generic magazine title instead of the category name.
     */
    private static final int CATEGORY_TYPE_A = 20;
    private static final int CATEGORY_TYPE_B = 40;
    private static final int CATEGORY_TYPE_C = 50;
    private static final int CATEGORY_TYPE_D = 60;
    private static final int CATEGORY_TYPE_E = 80;
    private static final int CATEGORY_TYPE_F = 90;
    private static final String LOG_TAG = "PocketmagsHome";
    private RecyclerView recyclerView;
    /**
     * Sections added plus failed requests since the last loadHome; showSections first runs when
     * this reaches getSectionLimit.
     */
    private int loadedSectionCount;
    /**
     * Shared list that the adapter displays; addSection appends to it, the prompt dismiss
     * callbacks remove from it, and showSections re-sorts it in place.
     */
    private ArrayList<SectionItem> sections = new ArrayList<>();
    /**
     * Set from the latest-issues response; read by addSubscriptionPrompt and by onPageNumber to
     * find an issue by id.
     */
    private ArrayList<Issue> latestIssues;
    /**
     * Created by the first showSections after each loadHome and set back to null by the next
     * loadHome.
     */
    private HomePageAdapter sectionAdapter;
    private View emptyView;
    protected MagazineStoreApi dataService;

    /**
     * The refresh flag is stored in the arguments and read once, at the next onResume.
     */
    public static PmHomeFragment newInstance(boolean refresh) {
        PmHomeFragment f = new PmHomeFragment();

        Bundle args = new Bundle();

        args.putBoolean(ARG_REFRESH, refresh);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which adds the refresh item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_pm_home, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_pm_home_recyclerview);
        HomeLayoutManager layoutManager = new HomeLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // Acts as the loading view: loadHome shows it and showSections hides it.
        emptyView = view.findViewById(R.id.empty);

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        // May start the welcome tour activity as soon as the view is created.
        showWelcomeTour();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home is reloaded on every resume, but a forced refresh happens only on the first
        // resume after newInstance(true), because the arguments are cleared next and later reads
        // fall back to false.
        boolean refresh = getArguments().getBoolean(ARG_REFRESH, false);
        loadHome(refresh);
        getArguments().clear();
        pmActivity.selectDestination(NavigationDrawer.Destination.HOME);
    }

    /**
     * Reloads every section and passes true so each request is asked to bypass cached data.
     */
    public void refresh() {
        loadHome(true);
    }

    /**
     * The order matters here: the counter is reset so the threshold in countSection starts over,
     * dataService is set before any request uses it, and the old list and adapter are dropped so
     * showSections builds a fresh adapter.
     */
    private void loadHome(boolean forceRefresh) {
        loadedSectionCount = 0;
        dataService = MagazineStoreApi.getInstance(context);
        //clean up on refresh.
        sections.clear();

        // Detaching the adapter is needed because showSections only attaches one when the
        // RecyclerView has none.
        recyclerView.setAdapter(null);
        sectionAdapter = null;

        //loading view
        emptyView.setVisibility(View.VISIBLE);

        // These requests run in parallel, so sections arrive in any order; showSections sorts them
        // before display.
        loadLatestIssues(forceRefresh);

        loadSections(forceRefresh);

        // Runs synchronously, so when a prompt is allowed its card is counted before any network
        // response arrives.
        addLoginPrompt();

    }

    protected void loadSections(boolean forceRefresh) {
        // Only one of the two lists is loaded: epub issues on larger screens, custom issues on
        // small ones.
        if (!DeviceUtils.isSmallScreen(context)) {
            loadLatestEpubs(forceRefresh);
        } else {
            loadLatestCustom(forceRefresh);
        }
        loadTopSubscriptions(forceRefresh);
        loadFeaturedIssues(forceRefresh);
        loadStoreCategories(forceRefresh);
        loadPromotions(forceRefresh);
    }

    /**
     * Chains the recommended-titles request from its success path, so recommendations load only
     * when the user has latest issues.
     */
    private void loadLatestIssues(final boolean forceRefresh) {
        //get latest issues for user.
        dataService.fetchUserLatestIssues(getActivity(), new Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        // Responses that arrive after the fragment is detached are ignored, since
                        // getString and the context need an attached fragment; a null or empty
                        // response adds no section and does not call countSection.
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            latestIssues = response.value;

                            ListUtils.removeCustomOnlyIssues(context, latestIssues);

                            //add the last read issue as the first in the feed.
                            Issue lastReadIssue = LastReadIssueStore.getLastReadIssue(context);

                            // Only a last-read issue that is not archived is moved to the front;
                            // removeDuplicateIssues runs after the insert so the list does not
                            // show that issue twice.
                            if (lastReadIssue != null && !ArchiveManager.isIssueArchived(context, lastReadIssue)) {

                                latestIssues.add(0, lastReadIssue);

                                ListUtils.removeDuplicateIssues(latestIssues);
                            }

                            SectionItem<Issue> hvi = new SectionItem<Issue>(latestIssues, SUBTITLE_STYLE, getString(R.string.pm_feature_my_latest_issues), 7);

                            addSection(hvi);

                            //check to show subs prompt.
                            addSubscriptionPrompt();

                            if (latestIssues != null && latestIssues.size() > 0) {
                                loadRecommendedTitles(forceRefresh);
                            }
                        }
                    }


                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        countSection();
                    }
                },
                forceRefresh);
    }

    protected void loadRecommendedTitles(boolean forceRefresh) {
        dataService.fetchRecommendedTitles(getActivity(), new Listener<GetRecommendedTitles>() {
                    @Override
                    public void onResponse(GetRecommendedTitles response) {
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            // Shuffling first means the country sort decides the final order, and
                            // entries it ranks equally keep a random order as long as that sort is
                            // stable.
                            Collections.shuffle(response.value);
                            ListUtils.sortRecommendedByCountry(response.value);
                            SectionItem<RecommendedTitle> hvi = new SectionItem<RecommendedTitle>(response.value, 5, getString(R.string.pm_feature_recommended_magazines), 6);
                            addSection(hvi);

                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        countSection();
                    }
                },
                forceRefresh);
    }

    private void loadLatestCustom(boolean forceRefresh) {
        // Captured before the request, so the timing sent to analytics covers the whole fetch;
        // timing is only reported for a non-empty success.
        final long startTime = System.currentTimeMillis();
        dataService.fetchLatestCustomIssues(context, 28, TOP_SUBS_LIMIT, new Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetLatestCustom");

                            // sortIssues reorders and filters the response list in place and
                            // returns that same list.
                            SectionItem<Issue> hvi = new SectionItem<Issue>(sortIssues(response.value), ITEM_TYPE_LATEST, getString(R.string.pm_feature_custom_title), 0);
                            addSection(hvi);
                        }
                    }


                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }


    private void loadLatestEpubs(boolean forceRefresh) {

        final long startTime = System.currentTimeMillis();
        dataService.fetchLatestEpubIssues(context, 28, TOP_SUBS_LIMIT, new Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetLatestEpubs");


                            SectionItem<Issue> hvi = new SectionItem<Issue>(sortIssues(response.value), 6, getString(R.string.pm_feature_epubs_title), 0);
                            addSection(hvi);
                        }
                    }


                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    private void loadTopSubscriptions(boolean forceRefresh) {
        final long startTime = System.currentTimeMillis();
        dataService.fetchTopSubscriptions(context, new Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetTopSubscriptions");

                            ListUtils.sortMagazinesByCountry(response.value);

                            // TOP_SUBS_LIMIT serves here as the section type, with a subtitle
                            // added below.
                            SectionItem<Magazine> hvi = new SectionItem<Magazine>(response.value, TOP_SUBS_LIMIT, getString(R.string.pm_feature_top_subs_title), 3);
                            hvi.setSubTitle(getString(R.string.pm_feature_top_subs_subtitle));
                            addSection(hvi);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    private void loadFeaturedIssues(final boolean forceRefresh) {

        final long startTime = System.currentTimeMillis();
        dataService.fetchFeaturedIssues(context, new Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetFeaturedIssues");

                            // tempIssues and response.value are the same list, because sortIssues
                            // works in place and returns its argument; the second sortIssues call
                            // below reorders that same list again before the featured issue is
                            // picked from it.
                            ArrayList<Issue> tempIssues = sortIssues(response.value);
                            if (tempIssues.isEmpty()) {
                                return;
                            }

                            SectionItem<Issue> hvi = new SectionItem<Issue>(sortIssues(response.value), ISSUES_SECTION_TYPE, getString(R.string.pm_feature_issues), 0);
                            addSection(hvi);

                            //loop from the end to find an issue from the user's country.
                            Issue featuredIssue = null;
                            // Scans from the end and keeps the last issue whose CountryCode
                            // matches the device country, ignoring case; for countries [GB, US,
                            // GB] and locale US, index 2 fails and index 1 is chosen, while for
                            // locale FR nothing matches and the fallback below takes index 2.
                            for (int i = tempIssues.size() - 1; i > -1; i--) {
                                if (tempIssues.get(i).CountryCode.equalsIgnoreCase(Locale.getDefault().getCountry())) {
                                    featuredIssue = tempIssues.get(i);
                                    break;
                                }
                            }
                            //no local issue found, use the last one.
                            if (featuredIssue == null) {
                                // The list is non-empty here, because an empty list left by the
                                // filtering in sortIssues returns early above.
                                featuredIssue = tempIssues.get(tempIssues.size() - 1);
                            }

                            // The single featured issue becomes its own section, separate from the
                            // list section added above.
                            SectionItem<Issue> hvi1 = new SectionItem<Issue>(featuredIssue, MAGAZINE_SECTION_TYPE, getString(R.string.pm_feature_magazine), 2);
                            addSection(hvi1);
                        }

                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    private void loadStoreCategories(final boolean forceRefresh) {

        final long startTime = System.currentTimeMillis();
        dataService.fetchStoreCategories(context, new Listener<GetStoreCategories>() {
                    @Override
                    public void onResponse(GetStoreCategories response) {
                        // Only Categories needs to be non-null; an empty list makes the selection
                        // loop below do nothing.
                        if (isAdded() && response != null && response.value != null && response.value.Categories != null) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetStoreCategories");

                            Random rand = new Random();

                            ArrayList<StoreCategory> tempCategories = response.value.Categories;
                            //remove category 1036

                            int toRemove = -1;
                            // Records the index of the last entry with Id 1036, so at most one
                            // entry is removed even if several carry that Id.
                            for (StoreCategory sc : tempCategories) {
                                if (sc.Id == 1036) {
                                    toRemove = tempCategories.indexOf(sc);
                                }
                            }
                            if (toRemove > -1) {
                                tempCategories.remove(toRemove);
                            }

                            //add up to 6 random
                            for (int i = 0; i < 6 && !tempCategories.isEmpty(); i++) {
                                StoreCategory cat = tempCategories.get(rand.nextInt(tempCategories.size()));

                                loadCategoryIssues(cat, i, forceRefresh);

                                //remove from list, no duplicates.
                                tempCategories.remove(cat);
                            }
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    /**
     * i is the slot index from loadStoreCategories, 0 to 5, so getCategoryViewType never reaches
     * its -1 default from here.
     */
    private void loadCategoryIssues(final StoreCategory cat, final int i, final boolean forceRefresh) {
        final long startTime = System.currentTimeMillis();

        dataService.fetchTopCategoryIssues(context, cat.Id, 0, 11, TOP_SUBS_LIMIT, new Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (isAdded()) {
                            int item = getCategoryViewType(i);
                            if (response != null && response.value != null && response.value.size() > 0) {
                                long delta = System.currentTimeMillis() - startTime;
                                AnalyticsTracker.getInstance(context).trackTiming(delta, "GetTopCategoryIssues");

                                ArrayList<Issue> tempIssues = sortIssues(response.value);
                                if (tempIssues.isEmpty()) {
                                    return;
                                }

                                SectionItem<Issue> hvi;
                                // Slots 1 and 4 (types 40 and 80) use the generic magazine title
                                // and layout argument 1; the other slots are titled with the
                                // category name.
                                if (item == CATEGORY_TYPE_B || item == CATEGORY_TYPE_E) {
                                    hvi = new SectionItem<Issue>(tempIssues, item, getString(R.string.pm_feature_magazine), 1);
                                    hvi.setCategory(cat);
                                } else {
                                    hvi = new SectionItem<Issue>(tempIssues, item, cat.Name, 0);
                                    hvi.setCategory(cat);
                                }

                                addSection(hvi);
                            }
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    private void loadPromotions(boolean forceRefresh) {

        final long startTime = System.currentTimeMillis();
        dataService.fetchPromotions(context, new Listener<GetPromotions>() {
                    @Override
                    public void onResponse(GetPromotions response) {
                        if (isAdded() && response != null && response.value != null) {
                            long delta = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(context).trackTiming(delta, "GetPmPromotions");

                            // The type starts at 11 and is incremented only for promotions that
                            // produce a section, so each shown promotion gets its own consecutive
                            // type; for [one issue, no issues, three titles] the sections get 11
                            // with argument 2, then 12 with argument 3.
                            int type = 11;
                            for (PmPromotion promo : response.value.Promotions) {
                                SectionItem<?> hvi = null;
                                // A promotion with one item takes the single-item SectionItem
                                // constructor, and one with several items takes the list
                                // constructor; a promotion with no items is skipped without using
                                // a type number.
                                if (promo.IsIssues) {
                                    if (promo.Issues != null && promo.Issues.size() != 0) {
                                        if (promo.Issues.size() == 1) {
                                            hvi = new SectionItem<Issue>(promo.Issues.get(0), type, promo.Heading, 2);
                                        } else {
                                            hvi = new SectionItem<Issue>(promo.Issues, type, promo.Heading, 0);
                                        }
                                    } else {
                                        continue;
                                    }
                                } else if (promo.Titles != null && promo.Titles.size() != 0) {

                                    if (promo.Titles.size() == 1) {
                                        hvi = new SectionItem<Magazine>(promo.Titles.get(0), type, promo.Heading, 4);
                                    } else {
                                        hvi = new SectionItem<Magazine>(promo.Titles, type, promo.Heading, 3);
                                    }
                                } else {
                                    continue;
                                }
                                type++;
                                hvi.setSubTitle(promo.SubHeading);
                                addSection(hvi);
                            }
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countSection();
                    }
                },
                forceRefresh);
    }

    /**
     * Shuffles, sorts by country, removes custom-only issues and then sorts by date, all in place
     * on the given list, which is returned; the date sort sets the final order, and earlier steps
     * only matter for entries it ranks equally, provided it is stable.
     */
    private ArrayList<Issue> sortIssues(ArrayList<Issue> issues) {

        Collections.shuffle(issues);

        ListUtils.sortIssuesByCountry(issues);

        ListUtils.removeCustomOnlyIssues(context, issues);

        ListUtils.sortIssuesByDate(issues);

        return issues;
    }

    /**
     * Same shuffle-then-country-sort as sortIssues, for magazines, in place on the given list.
     */
    private ArrayList<Magazine> sortMagazines(ArrayList<Magazine> magazines) {

        Collections.shuffle(magazines);

        ListUtils.sortMagazinesByCountry(magazines);

        return magazines;
    }


    /**
     * Adds a dismissible login card only when PromptUtils allows it; accepting opens the login
     * popup, and dismissing removes this exact item and redraws.
     */
    public void addLoginPrompt() {

        if (PromptUtils.canShowPrompt(context)) {
            final SectionItem<?> item = new SectionItem<Object>(0, LOGIN_PROMPT_TYPE);

            item.setRegisterListener(new BaseCard.CardCallback() {

                @Override
                public void onAccept() {
                    PopupLoginRegister.show(getActivity());
                }

                @Override
                public void onDismiss() {
                    // remove uses equals, the same test addSection uses to reject duplicates.
                    sections.remove(item);

                    showSections();
                }
            });

            addSection(item);
        }
    }

    private void addSubscriptionPrompt() {
        // Shown only once the latest-issues list exists and PromptUtils judges its size large
        // enough.
        if (latestIssues != null && PromptUtils.hasEnoughIssues(context, latestIssues.size())) {

            // Accepting this card does nothing; only dismissal changes the list.
            final SectionItem<?> item = new SectionItem<Object>(4, ISSUES_SECTION_TYPE);


            item.setRegisterListener(new BaseCard.CardCallback() {

                @Override
                public void onAccept() {
                    //no action
                }

                @Override
                public void onDismiss() {
                    sections.remove(item);

                    showSections();
                }
            });

            addSection(item);
        }
    }

    /**
     * Synchronized together with countSection and showSections so the list and counter are updated
     * together; an item equal to one already present is neither added nor counted.
     */
    protected synchronized void addSection(SectionItem hvi) {

        boolean exists = false;

        // A linear scan using SectionItem.equals, so the cost grows with the number of sections.
        for (SectionItem item : sections) {
            if (item.equals(hvi)) {
                exists = true;
                break;
            }
        }

        //skip duplicates.
        if (!exists) {
            sections.add(hvi);

            countSection();
        }

    }

    /**
     * Counts a section that loaded, or a request that failed, toward the limit. Sections are shown
     * only once the limit (5 by default) is reached, so failed requests do not leave the loading
     * view up for good; after that every new section redraws the list.
     */
    private synchronized void countSection() {
        loadedSectionCount++;
        if (loadedSectionCount >= getSectionLimit()) {
            showSections();
        }
    }

    /**
     * Subclasses can override this to change how many sections or failures must arrive before the
     * list is first shown.
     */
    protected int getSectionLimit() {
        return 5;
    }

    /**
     * Hides the loading view, sorts the shared list and shows it; after the first call of a load,
     * later sections update the same adapter instead of creating a new one.
     */
    private synchronized void showSections() {

        emptyView.setVisibility(View.GONE);

        // Sorts by SectionItem's natural ordering, so the on-screen order does not depend on the
        // order in which responses arrived.
        Collections.sort(sections);

        if (sectionAdapter == null) {
            // The download service is looked up from the activity each time the adapter asks for
            // it, not stored.
            sectionAdapter = new HomePageAdapter(context, sections, this, new LatestIssueList.DownloadServiceProvider() {
                @Override
                public IssueDownloadService2 getDownloadService() {
                    return pmActivity.getDownloadStatus().getDownloadService();
                }
            });
        } else {
            sectionAdapter.setItems(sections);
        }

        // Attaches the adapter only once per load, since later calls pass the list through
        // setItems.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(sectionAdapter);
        }
    }

    /**
     * Maps slot 0 to 5 to CATEGORY_TYPE_A to F, in order; any other index gives -1.
     */
    private int getCategoryViewType(int typeIndex) {
        int viewType;
        switch (typeIndex) {
            case 0:
                viewType = CATEGORY_TYPE_A;
                break;
            case 1:
                viewType = CATEGORY_TYPE_B;
                break;
            case 2:
                viewType = CATEGORY_TYPE_C;
                break;
            case 3:
                viewType = CATEGORY_TYPE_D;
                break;
            case 4:
                viewType = CATEGORY_TYPE_E;
                break;
            case 5:
                viewType = CATEGORY_TYPE_F;
                break;
            default:
                viewType = -1;
                break;
        }
        return viewType;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this screen's menu, including the refresh item, and sets up the search view from
        // the base fragment.
        inflater.inflate(R.menu.pm_home, menu);
        setupSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menu_refresh) {


            refresh();

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Looks the issue up by id in the latest-issues list and highlights it in the latest-issues
     * row when that row is shown.
     */
    @Override
    public void onPageNumber(int issueId) {
        Issue issue = null;
        for (Issue i : latestIssues) {
            if (i.getId() == issueId) {
                issue = i;
                break;
            }
        }

        if (issue != null && sectionAdapter != null) {

            //the latest issues list is the first child.
            View v = recyclerView.getLayoutManager().getChildAt(0);

            if (v != null && v instanceof LatestIssueList) {
                LatestIssueList latestIssuesView = (LatestIssueList) v;
                latestIssuesView.highlightIssue(issueId);
            }
        }
    }

    private void showWelcomeTour(){
        // The tour is shown when the feature flag is on, or when the account allows it and the
        // preference says it has not been seen; the preference is then set so the second case does
        // not repeat.
        boolean seenWelcomeTour = AppPreferences.getBooleanPref(context, "prefsseenwelcomescreen");
        if(FeatureFlags.isOptionOne() || (AccountManager2.canShowWelcomeTour(context) && !seenWelcomeTour)) {
            // Started from this fragment so its result comes back to onActivityResult below.
            ActivityWelcomeTourPm.start(this);
            AppPreferences.setBooleanPref(context, "prefsseenwelcomescreen", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request and result code pair opens the login popup; every other result goes to
        // the superclass.
        if(requestCode == 6001 && resultCode == 6004){
            PopupLoginRegister.show(getActivity());
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
