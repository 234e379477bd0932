/*
 * Shows a magazine's store page: a header for the latest issue, a grid of back issues, an optional
 * subscription offer strip and, on small screens, a sliding panel of special issues. Loading
 * starts in loadHomeLayout, which saves app parameters and then fetches issues, subscriptions and
 * print subscriptions side by side; when any issue is custom, the issue path first runs a
 * background task that builds custom-issue data, and only then does onIssuesReady split the list
 * and fill the header. The loading screen clears in onDataReady only once both dataLoaded and
 * subsReceived are set, and that same step sets loadComplete, which gates the options menu.
 * Purchases, popups and search results come back through onActivityResult and listener callbacks
 * and end in the abstract purchase methods that subclasses provide. Every loading step uses views
 * found in bindViews, so bindViews has to run before any of them.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseController;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.archive.SpecialIssueTracker;
import com.dorvavo.magclonerbase.callbacks.DownloadStatusProvider;
import com.dorvavo.magclonerbase.support.AppPrefs;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.activities.ActivityGiftActivation;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.issuemenu.IssueFilter;
import com.dorvavo.magclonerbase.ui.popups.PopupIssue;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.ui.popups.PopupSubscriptions;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerbase.views.MagazineTypeIcon;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.pricing.SubscriptionPricing;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.tracking.AnalyticsReporter;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.ShareHelper;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.search.SearchIssueUi;
import com.dorvavo.magclonerreader.search.SearchTitleUi;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base for store screens that share the issue grid, latest-issue header, subscription strip and
 * specials panel; subclasses supply the actual purchase launches through the abstract methods.
 */
public abstract class BaseStoreIssuesFragment extends BaseFragment implements PurchaseController.PurchaseListener, IssueMagazineClickListener, PageNumberCallback {

    private static final String LOG_TAG = "BaseStoreIssues";


    /**
     * Set by onDataReady and saved across recreation; while false, onOptionsItemSelected consumes
     * every item and does nothing.
     */
    protected boolean loadComplete = false;

    private GridView issuesGrid;
    private HomeIssueAdapter issuesAdapter;

    private FrameLayout latestIssueRoot;
    private RelativeLayout latestHeaderLayout;
    private RelativeLayout subscriptionsLayout;
    private View subscriptionsDivider;
    protected AppCompatButton latestSubscribeButton;
    protected FrameLayout loadingScreen;
    /**
     * One of the two flags onDataReady waits for; both the success and error paths of
     * loadSubscriptions set it before calling onDataReady.
     */
    private boolean subsReceived = false;

    /**
     * Header height measured once after the first layout; it caps how far the header can slide up
     * while the grid scrolls.
     */
    private int latestHeaderHeight;
    private TextView latestTapForDetails;
    private ImageView latestCoverImage;
    private TextView latestTitle;
    private TextView latestSynopsis;
    private TextView subscribeText;
    protected AppCompatButton latestBuyButton;
    private View customBadge;
    private View epubBadge;
    private IssuePinProgress latestPinProgress;

    private Menu optionsMenu;
    private MenuItem refreshMenuItem;

    private Activity hostActivity;
    private DownloadStatusProvider issueDownloadHost;
    private TextView customText;
    private MagazineTypeIcon customIcon;
    private MagazineTypeIcon epubIcon;

    protected Magazine magazine;
    protected ArrayList<Issue> issues;
    protected GetSubscriptions subscriptions;
    /**
     * Field kept for subclasses.
     */
    protected Boolean subsPriceLoaded;

    /**
     * Built by CustomIssuesLoader as a list parallel to issues, with null wherever an issue has no
     * custom data, so index 0 belongs to the latest issue.
     */
    private ArrayList<CustomIssue> customIssues;

    protected Issue latestIssue;
    protected Issue pendingIssue;
    protected boolean dataLoaded;
    /**
     * Holds 1 while a welcome flow is in progress; the purchase and account callbacks log a
     * completion event for it and reset it to 0.
     */
    protected int pendingAction = 0;
    protected boolean pendingRefresh;
    /**
     * User id captured at each home-layout load; onResume compares it with the current account to
     * notice a login or logout made elsewhere.
     */
    private String userGuid;

    private View specialsFadingView;
    private GridView specialsGrid;
    private HomeIssueAdapter specialsAdapter;
    private ImageView specialCover1;
    private ImageView specialCover2;
    private ImageView specialCover3;
    private Drawable specialsTextBackground;
    private Drawable specialsImagesBackground;
    protected Context context;
    protected ActionBar actionBar;
    private boolean specialsPanelEnabled;

    /**
     * Every issue except the latest, minus any specials moved to the specials grid; positions here
     * match cells in the main grid.
     */
    private ArrayList<Issue> regularIssues;
    private View specialsDragView;
    private View specialsLayout;
    /**
     * Guards the one-time setup of the specials subtitle, covers and peek, so a later rebuild of
     * the lists does not repeat them.
     */
    private boolean specialsLoaded;
    private TextView specialsSubtitle;
    /**
     * Number of unseen special issues; once above zero its message replaces the show/hide subtitle
     * text for the rest of the fragment's life.
     */
    private int newSpecialsCount;
    protected static final int REQUEST_ISSUE_DETAIL = 1;
    private Handler peekHandler;
    /**
     * Cleared in onPause so a peek posted before pausing does nothing when its delay ends.
     */
    private boolean specialsPeekPending;
    private static final long SPECIAL_PEEK_DELAY_MS = 3 * 1000;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Highest top seen for the grid's first visible child, used as the zero point for how far the
     * grid has scrolled.
     */
    private int lastScrollOffset;
    private static final String KEY_LOADING_COMPLETE = "isloadingcomplete";
    /**
     * Request code for the print-subscription activation screen; any result from it reloads the
     * home layout.
     */
    private static final int REQUEST_PRINT_SUBSCRIPTION = 100;
    private GetPrintSubs.PrintSubsData printSubsData;
    private static final int MAX_SPECIAL_ISSUES = 8;
    private ArrayList<Issue> specialIssues;

    /**
     * Hides any soft keyboard left open from the previous screen once the fragment's view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    /**
     * The host activity has to provide download status; the cast is checked here so a wrong host
     * fails right away instead of on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        try {
            issueDownloadHost = (DownloadStatusProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Finds and wires every view this class uses later; it turns on the options menu and hooks up
     * the header buttons, grid clicks and the scroll-linked header movement.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindViews(final View view) {
        setHasOptionsMenu(true);

        actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        issuesGrid = (GridView) view.findViewById(R.id.homepage_gridView);

        latestIssueRoot = (FrameLayout) view.findViewById(R.id.home_latest_issue_linearlayout_root);
        latestHeaderLayout = (RelativeLayout) view.findViewById(R.id.home_latest_issue_relativelayout_issue);
        // The header height is only known after layout, so a one-shot listener reads it on the
        // first pass and then removes itself.
        latestIssueRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                com.dorvavo.magclonerreader.util.Logger.verbose("test", "Setting top padding");
                int headerHeight = view.findViewById(R.id.home_latest_issue_relativelayout_issue).getHeight();
                latestHeaderHeight = headerHeight;
                latestIssueRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        subscriptionsLayout = (RelativeLayout) view.findViewById(R.id.home_latest_issue_relativelayout_subs);

        issuesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The header slides up by as much as the grid has scrolled, but never by more than
                // its own height. For example, with a 200 px header, a 120 px scroll sets Y to
                // -120, and a 300 px scroll stops it at -200.
                int scrollOffset = computeScrollOffset();
                if (latestIssueRoot.getTop() == -latestHeaderHeight && scrollOffset < 0) {
                    com.dorvavo.magclonerreader.util.Logger.verbose("LatestIssue", "Not moving because off screen already");
                    return;
                } else {
                    com.dorvavo.magclonerreader.util.Logger.verbose("LatestIssue", "MaxHeaderScroll: " + latestHeaderHeight);
                    int movement = Math.max(-latestHeaderHeight, -scrollOffset);
                    latestIssueRoot.setY(movement);
                }
            }
        });

        // Both grids share one click listener, which reads the issue from whichever grid sent the
        // click.
        issuesGrid.setOnItemClickListener(itemClickListener);

        specialsGrid = (GridView) view.findViewById(R.id.homepage_gridview_specials);
        specialsGrid.setOnItemClickListener(itemClickListener);
        specialCover1 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue1);
        specialCover2 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue2);
        specialCover3 = (ImageView) view.findViewById(R.id.homepage_imageview_special_issue3);

        slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.homepage_sliding_up_panel);
        specialsFadingView = view.findViewById(R.id.homepage_specials_fading_view);
        specialsDragView = view.findViewById(R.id.homepage_specials_dragview);
        specialsLayout = view.findViewById(R.id.homepage_linearlayout_specials);
        specialsTextBackground = view.findViewById(R.id.homepage_specials_text_layout).getBackground();
        specialsImagesBackground = view.findViewById(R.id.homepage_specials_images_layout).getBackground();
        specialsSubtitle = (TextView) view.findViewById(R.id.homepage_textview_specials_subtitle);

        latestCoverImage = (ImageView) view.findViewById(R.id.home_latest_issue_imageview);
        latestTitle = (TextView) view.findViewById(R.id.home_latest_issue_textview_title);
        latestSynopsis = (TextView) view.findViewById(R.id.home_latest_issue_textview_synopsis);
        latestTapForDetails = (TextView) view.findViewById(R.id.home_latest_issue_tap_for_details);


        subscribeText = (TextView) view.findViewById(R.id.home_latest_issue_textview_subscribe);
        latestBuyButton = (AppCompatButton) view.findViewById(R.id.home_latest_issue_button_buy);
        latestSubscribeButton = (AppCompatButton) view.findViewById(R.id.home_latest_issue_button_subscribe);
        // The subscribe button on the offer strip opens the subscriptions popup, which only opens
        // once subscription data and the latest issue are loaded.
        latestSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscriptionPopup();
            }
        });
        subscriptionsDivider = view.findViewById(R.id.home_latest_issue_view_subs_divider);
        customBadge = view.findViewById(R.id.latest_issue_custom);
        epubBadge = view.findViewById(R.id.latest_issue_epub);
        customText = (TextView) view.findViewById(R.id.latest_issue_textview_custom);
        customIcon = (MagazineTypeIcon) view.findViewById(R.id.latest_issue_custom_icon);
        epubIcon = (MagazineTypeIcon) view.findViewById(R.id.latest_issue_epub_icon);

        latestPinProgress = (IssuePinProgress) view.findViewById(R.id.home_latest_issue_issuepinprogress);
        // Tapping the latest issue's progress pin asks for confirmation before handing the issue
        // to IssueFilter.
        latestPinProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchasePrompt();
            }
        });

        FrameLayout fl = (FrameLayout) view.findViewById(R.id.home_latest_issue_framelayout_cover);
        fl.setClickable(true);
        // The whole cover frame is tappable: an owned latest issue opens for reading, and one not
        // owned opens its detail popup.
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIssueTapped(latestIssue, latestCoverImage);
            }
        });


        loadingScreen = (FrameLayout) view.findViewById(R.id.storePurchaseLoadingScreen);
    }

    /**
     * Pads the grid so its first row starts below the header and its last row clears the specials
     * panel's collapsed bar. When the subscription strip is visible, the top padding runs to the
     * strip's bottom edge instead of the header's height: with a strip top of 180 px, a strip
     * height of 60 px and 8 px default padding, the top padding is 248 px.
     */
    private void updateListPadding() {
        if (isAdded()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
            int specialsheight = (specialsPanelEnabled ? getResources().getDimensionPixelSize(R.dimen.sliding_panel_header_height) : 0);
            int headerHeight = latestHeaderLayout.getHeight();
            if (subscriptionsLayout != null && subscriptionsLayout.getVisibility() == View.VISIBLE) {
                headerHeight = subscriptionsLayout.getTop() + subscriptionsLayout.getHeight();
            }
            issuesGrid.setPadding(padding, headerHeight + padding, padding, specialsheight + padding);
            issuesGrid.requestLayout();
            com.dorvavo.magclonerreader.util.Logger.verbose("test", "mheaderheight = " + headerHeight);
        }
    }

    /**
     * Returns how far the first visible cell sits below the highest top seen so far, and never a
     * negative number. If that cell moves up or stays put, the result is the difference. If it
     * moves lower, the new top becomes the reference and the result is 0. No visible child also
     * gives 0.
     */
    private int computeScrollOffset() {
        View firstChild = issuesGrid.getChildAt(0);
        if (firstChild != null) {
            int top = firstChild.getTop();
            if (lastScrollOffset == -1 || top > lastScrollOffset) {
                lastScrollOffset = top;
            } else {
                return lastScrollOffset - top;
            }
        }
        return 0;
    }

    /**
     * Starts a full refresh: the app-parameter request goes first, and the issue, subscription and
     * print-subscription loads then start from either of its callbacks. A forced reload also
     * starts the toolbar spinner. Clearing dataLoaded keeps the loading screen up until the new
     * issue list arrives.
     */
    protected void loadHomeLayout(final boolean forceServerReload, final boolean showError) {
        if (forceServerReload) {
            startRefreshAnimation();
        }
        dataLoaded = false;
        userGuid = AccountManager2.getAccountDetails(context).getUserGuid();

        ContentRequests serverVolley = ContentRequests.getInstance(context);
        serverVolley.fetchHomeLayout(context, magazine, new Response.Listener<GetHomeLayout>() {
            @Override
            public void onResponse(GetHomeLayout response) {
                // App parameters are saved before the follow-up loads start, so those loads and
                // the login menu can read the new values.
                AppParamPrefs.saveParams(context, response.value.AppParams);
                updateLoginMenu();
                loadIssuesFromServer(forceServerReload, showError);
                loadSubscriptions(forceServerReload);
                loadPrintSubs();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Loading carries on without the home layout
                loadIssuesFromServer(forceServerReload, showError);
                loadSubscriptions(forceServerReload);
                loadPrintSubs();
            }
        });
    }

    /**
     * Saves the issue list and the load-complete flag; restoreState reads these same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("issues", issues);
        outState.putBoolean(KEY_LOADING_COMPLETE, loadComplete);
    }

    /**
     * Shows the loading screen and forces a server reload when the stored last-update day is older
     * than today's whole-day count, or when the caller forces it; otherwise the request may use
     * cached data.
     */
    protected void refreshData(boolean forceRefresh) {
        hideRefreshAnimation();

        loadingScreen.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        Date date = new Date(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));

        // Dividing milliseconds by 86,400,000 turns the date into a whole number of days, the same
        // unit onIssuesLoaded stores.
        long todaysDays = date.getTime() / (1000 * 60 * 60 * 24);
        long lastUpdateDate = AppPreferences.getTitleLastUpdate(context, magazine.getTitleId());
        if (todaysDays > lastUpdateDate | forceRefresh) {
            loadHomeLayout(true, false);
        } else {
            loadHomeLayout(false, false);
        }

    }

    /**
     * Fetches the issue list. A forced reload is only requested when the network is up. The weak
     * reference and the visibility check drop any response that arrives after the fragment has
     * gone.
     */
    protected void loadIssuesFromServer(boolean forceServerReload, final boolean showError) {

        // With no network the forced flag is dropped, so the request can fall back to whatever the
        // request layer already holds.
        forceServerReload = DeviceUtils.isNetworkAvailable(context) && forceServerReload;

        final long startTime = System.currentTimeMillis();
        final WeakReference<BaseStoreIssuesFragment> weakReference = new WeakReference<>(this);
        ContentRequests serverVolley = ContentRequests.getInstance(context);
        serverVolley.fetchIssues(context, magazine,
                new Response.Listener<GetIssues>() {
                    @Override
                    public void onResponse(final GetIssues response) {
                        BaseStoreIssuesFragment frag = weakReference.get();
                        if (frag != null && frag.isVisible()) {
                            if (response != null && response.value != null) {
                                long duration = System.currentTimeMillis() - startTime;
                                AnalyticsTracker.getInstance(context).trackTimingWithLabel(duration, "GetIssues", magazine.getName());
                                com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "Getting mIssues from server");
                                // Replaces the shared issue list, which the custom loader, the
                                // grids and the saved state all read from here on.
                                issues = response.getIssuesArray(magazine);

                                // custom issues are loaded first
                                if (issues != null && issues.size() > 0) {
                                    for (Issue is : issues) {
                                        if (is.isCustom()) {
                                            // If any issue is custom, completion passes to the
                                            // background loader, which calls onIssuesLoaded when
                                            // it finishes; the early return keeps it from being
                                            // called twice.
                                            new CustomIssuesLoader(showError).execute();
                                            return;
                                        }
                                    }
                                }
                                boolean result = issues != null;
                                onIssuesLoaded(result, showError);
                            }
                        }
                    }
                },
                errorListener, forceServerReload);
    }

    /**
     * Errors from the issue fetch end the loading screen and refresh spinner. A general error is
     * shown if the user was waiting on either. dataLoaded stays false.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (isAdded()) {
                boolean waiting = loadingScreen.getVisibility() == View.VISIBLE
                        || (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null);
                loadingScreen.setVisibility(View.GONE);
                hideRefreshAnimation();
                if (waiting) {
                    DialogHelper.showGeneralErrorAlert(context);
                }
            }
        }
    };

    /**
     * Handles a finished issue load. A non-empty list records today as the last refresh day,
     * applies cached prices and builds the UI. An empty or failed load only shows an error when
     * the caller asked for one. Any exception is logged and swallowed.
     */
    private void onIssuesLoaded(boolean result, boolean showError) {
        try {
            if (result && issues != null && issues.size() > 0) {
                // Store now as the last time we refreshed the list
                Calendar cal = Calendar.getInstance();
                Date date = new Date(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE));

                long todaysDays = date.getTime() / (1000 * 60 * 60 * 24);
                AppPreferences.setTitleLastUpdate(context, todaysDays, magazine.getTitleId());
                refreshIssuePrices();
                onIssuesReady();
            } else if (showError) {
                DialogHelper.showGeneralErrorAlert(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called when an issue's read progress changes. The latest issue updates the header pin; any
     * other issue is searched first in the main grid's list and then in the specials list, and the
     * first match updates its visible cell.
     */
    @Override
    public void onPageNumber(int issueId) {
        if (latestIssue != null && latestIssue.getId() == issueId) {
            updatePinProgress();
        } else {
            for (int i = 0; i < regularIssues.size(); i++) {
                if (regularIssues.get(i).getId() == issueId) {
                    updateIssuePin(issuesGrid, issuesAdapter, i);
                    return;
                }
            }
            for (int i = 0; i < specialIssues.size(); i++) {
                if (specialIssues.get(i).getId() == issueId) {
                    updateIssuePin(specialsGrid, specialsAdapter, i);
                    return;
                }
            }
        }
    }

    /**
     * Converts a list position into a child index of the grid: position 12 with position 9 as the
     * first visible gives child 3. A cell scrolled off screen has no child view, and the exception
     * that follows is caught and only logged.
     */
    private void updateIssuePin(GridView gridView, HomeIssueAdapter adapter, int issuePositionInArray) {
        try {
            int firstView = gridView.getFirstVisiblePosition();
            int fixedPosition = issuePositionInArray - firstView;
            View v = gridView.getChildAt(fixedPosition);
            com.dorvavo.magclonerreader.util.Logger.verbose("BaseLibraryIssues", "fixedPosition = " + fixedPosition);
            IssuePinProgress progress = (IssuePinProgress) v.findViewById(R.id.card_issue_progress);
            adapter.updatePinProgress(issuePositionInArray, progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because the issue and subscription callbacks each call this method when their
     * half of the data is done.
     */
    protected synchronized void onDataReady() {
        // We need to wait for both sets of data to be loaded before hiding the progress bar
        if (dataLoaded && subsReceived) {
            loadingScreen.setVisibility(View.GONE);
            if (specialsPanelEnabled) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            hideRefreshAnimation();
            loadComplete = true;
        }
    }

    /**
     * Removing the spinner view also clears the "refresh in progress" state that the error
     * listener checks.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
                MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
            }
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    /**
     * Loads subscription plans. The offer strip stays hidden when the response has no data, the
     * user already has an active subscription, or issues remain on one. Otherwise cached prices
     * are applied and the strip is shown. Every path marks subsReceived and calls onDataReady so
     * the loading screen can clear.
     */
    protected void loadSubscriptions(final boolean forceRefresh) {
        MagazineStoreApi serverVolley = MagazineStoreApi.getInstance(context);

        serverVolley.fetchSubscriptions(context, magazine, new Response.Listener<GetSubscriptions>() {
            @Override
            public void onResponse(GetSubscriptions response) {
                // Marked before any parsing so that a malformed response still lets onDataReady
                // finish.
                subsReceived = true;
                subscriptions = response;
                try {
                    if (subscriptions.value == null ||subscriptions.value.isHasActiveSubscription() || subscriptions.value.getSubsRemaining() > 0) {
                        hideSubscriptions();
                        onDataReady();
                        return;
                    }
                    if (!DeviceUtils.isTablet(context)) {
                        boolean showAutoRenewables = false;

                        if (showAutoRenewables) {
                            ArrayList<SubsInfoAppData> subsAubleList = new ArrayList<>();
                            for (SubsInfoAppData subsObject : subscriptions.value.getListSubsInfoAppData()) {
                                if (!subsObject.isAutorenewable()) {
                                    subsAubleList.add(subsObject);
                                }
                            }
                            subscriptions.value.getListSubsInfoAppData().removeAll(subsAubleList);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hideSubscriptions();
                }

                onDataReady();
                // The same offer rules are checked again, this time also requiring at least one
                // plan; refreshSubscriptionPrices also calls updateSubscriptionUi after loading
                // prices.
                if (subscriptions != null
                        && subscriptions.value != null
                        && subscriptions.value.getListSubsInfoAppData() != null
                        && subscriptions.value.getListSubsInfoAppData().size() > 0
                        && subscriptions.value.isHasActiveSubscription() == false
                        && subscriptions.value.getSubsRemaining() == 0) {
                    refreshSubscriptionPrices();
                    updateSubscriptionUi();
                } else {
                    hideSubscriptions();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "getSubscriptions volley error:");
                error.printStackTrace();
                hideSubscriptions();
                subsReceived = true;
                onDataReady();
            }
        }, forceRefresh);
    }

    /**
     * Fills the subscription strip. With no data or no plans the strip is hidden. Otherwise the
     * strip is shown when nothing is active or remaining. A trial offer shows its text only when
     * the saving text is not shown. The button text comes from the response.
     */
    protected void updateSubscriptionUi() {
        if (isAdded()) {
            if (subscriptions == null) {
                com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "Subscriptionsdata was null");
                hideSubscriptions();
            } else if (subscriptions.value.getListSubsInfoAppData().size() == 0) {
                com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "no subs");
                hideSubscriptions();
            } else {
                if (subscriptions.value.isHasActiveSubscription() == false && subscriptions.value.getSubsRemaining() == 0) {
                    showSubscriptions();
                }

                if (subscriptions.value.hasFreeTrial()) {
                    if (!showBestPriceText()) {
                        showFreeTrialText();
                    }
                } else {
                    showBestPriceText();
                }
                latestSubscribeButton.setText(subscriptions.value.getSubButtonText());
            }
        }
    }

    /**
     * Writes a "save X% / issues from Y" line and returns true only when every plan and the latest
     * issue have real prices (micros of at least 1) and the best plan saves more than 5%. Any
     * other case, including a thrown exception, returns false and leaves the text as it was.
     */
    private boolean showBestPriceText() {
        try {
            if (!isAdded()) {
                return false;
            }

            boolean priceLoadedOk = true;
            for (SubsInfoAppData subsInfoAppData : subscriptions.value.getListSubsInfoAppData()) {
                if (subsInfoAppData.getPriceMicros() < 1) {
                    priceLoadedOk = false;
                    break;
                }
            }
            if (!priceLoadedOk) {
                return false;
            }
            if (latestIssue == null || latestIssue.getPriceMicros() < 1) {
                return false;
            }
            // The best plan is chosen against the latest issue's price, and SubscriptionPricing
            // turns it into a saving percentage and a price per issue.
            SubsInfoAppData bestSub = subscriptions.value.getBestSubscription(latestIssue);
            SubscriptionPricing pricing = new SubscriptionPricing(bestSub, latestIssue, subscriptions.value.getFrequency());
            if (pricing.getSavingPercent() > 5) {
                String percentage = pricing.getSavingPercent() + "%";
                String issuePrice = pricing.getPricePerIssue();
                String description1 = String.format(getResources().getQuantityString(R.plurals.subscriptions_save_with_sub,
                        subscriptions.value.getListSubsInfoAppData().size()), percentage);
                String description2 = String.format(getResources().getQuantityString(R.plurals.subscriptions_issues_from,
                        subscriptions.value.getListSubsInfoAppData().size()), issuePrice);
                // Break onto a second line when the text is too wide for one
                String testLength = description1 + " " + description2;
                String middle = " ";
                try {
                    Rect bounds = new Rect();
                    Paint textPaint = subscribeText.getPaint();
                    textPaint.getTextBounds(testLength, 0, testLength.length(), bounds);
                    int width = bounds.width();
                    // The two halves go on separate lines only when the joined text is wider than
                    // the view but less than twice its width. With a 300 px view, 450 px of text
                    // breaks onto two lines, while 700 px stays on one and is left to wrap.
                    if (width > subscribeText.getWidth() && width < subscribeText.getWidth() * 2) {
                        middle = "\n";
                    } else {
                        middle = " ";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String description = description1 + middle + description2;

                // Colours the first match of the percentage and of the per-issue price in the
                // brand colour.
                SpannableString span = new SpannableString(description);
                span.setSpan(new ForegroundColorSpan(getBrandColor()),
                        description.indexOf(percentage), description.indexOf(percentage) + percentage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(getBrandColor()),
                        description.indexOf(issuePrice), description.indexOf(issuePrice) + issuePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribeText.setText(span);
                return true;
            }
            return false;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the free-trial line, using a plural chosen by the longest trial length. It colours
     * four characters starting at the first case-insensitive match of the localized "free" word.
     * Any exception is logged and the text is left unchanged.
     */
    private void showFreeTrialText() {
        try {
            if (isAdded()) {
                subscriptions.value.getFreeIssueForTrial();
                int freeTriallength = (int) subscriptions.value.getMaxFreeTrialLength();
                String subText = getResources().getQuantityString(R.plurals.home_subs_get_latest_issue_with_free_trial, freeTriallength, freeTriallength);
                SpannableString span = new SpannableString(subText);
                int start = subText.toLowerCase().indexOf(getString(R.string.home_subs_free).toLowerCase());
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), start, start + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribeText.setText(span);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the strip and its divider and resets the scroll reference, because the grid's padding
     * and first-cell position change after this.
     */
    protected void hideSubscriptions() {
        com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "Hiding subscriptions");
        lastScrollOffset = 0;
        subscriptionsLayout.setVisibility(View.GONE);
        subscriptionsDivider.setVisibility(View.GONE);
        // Padding depends on post-layout sizes, so it is recomputed on the next layout pass by a
        // listener that removes itself after one run.
        subscriptionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateListPadding();
                subscriptionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shows the strip; as when hiding, the grid padding is recomputed after the next layout so the
     * first row clears the taller header.
     */
    protected void showSubscriptions() {
        com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "Showing subscriptions");
        subscriptionsLayout.setVisibility(View.VISIBLE);
        subscriptionsDivider.setVisibility(View.VISIBLE);
        subscriptionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateListPadding();
                subscriptionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    public abstract void launchSubscriptionPurchase(SubsInfoAppData selectedSub);

    public abstract void onPurchaseFailed();

    /**
     * After a successful purchase the whole page is reloaded so ownership and buttons refresh,
     * with errors shown; a pending welcome flow logs its issue-complete event and is cleared.
     */
    @Override
    public void onPurchaseSuccess() {
        this.loadHomeLayout(true, true);
        if (pendingAction != 0) {
            if (pendingAction == 1) {
                DeviceUtils.createTracker(context).trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeIssueComplete, Integer.valueOf(AppHelper.getTitleId(context)), context.getResources().getConfiguration());
            }
            pendingAction = 0;
        }
    }

    /**
     * An account change only reloads subscriptions, forcing the request; a pending welcome flow
     * logs its subscription-complete event and is cleared.
     */
    @Override
    public void onAccountUpdated() {
        loadSubscriptions(true);
        if (pendingAction != 0) {
            if (pendingAction == 1) {
                DeviceUtils.createTracker(context).trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeSubscriptionComplete, Integer.valueOf(AppHelper.getTitleId(context)), context.getResources().getConfiguration());
            }
            pendingAction = 0;
        }

    }

    /**
     * Keeps the latest print-subscription data for the restore dialog. Errors are ignored, so data
     * from an earlier success stays, and if there was none the dialog falls back to its defaults.
     */
    private void loadPrintSubs() {

        MagazineStoreApi serverVolley = MagazineStoreApi.getInstance(context);
        serverVolley.fetchPrintSubscriptions(context, magazine.getTitleGuid(), new Response.Listener<GetPrintSubs>() {
            @Override
            public void onResponse(GetPrintSubs response) {

                if (response != null && response.value != null) {
                    printSubsData = response.value;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Do nothing
            }
        });
    }

    /**
     * Turns on the specials panel only on small screens with at least two special issues;
     * otherwise the specials stay in the main grid. The flag is set before updateListPadding so
     * the grid gets bottom room for the panel's bar.
     */
    private void setupSpecials() {
        if (specialIssues.size() <= 1) {
            return;
        }
        if (!com.dorvavo.magclonerreader.util.DeviceUtils.isSmallScreen(context)) {
            return;
        }
        specialsPanelEnabled = true;
        updateListPadding();
        slidingPanel.setEnableDragViewTouchEvents(true);
        // If the panel is already open, the expanded state is applied again so the drag target and
        // fading match it.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            hideSpecialsPanel();
        }

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The fading overlay follows the slide offset and the panel backgrounds do the
                // opposite: at offset 0.25 the overlay alpha is 0.25 and both backgrounds get (1 -
                // 0.25) × 255 = 191.
                specialsFadingView.setAlpha(slideOffset);
                float reverseFade = (1 - slideOffset) * 255;
                specialsImagesBackground.setAlpha((int) reverseFade);
                specialsTextBackground.setAlpha((int) reverseFade);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // When collapsed, only the small drag handle moves the panel again, and the
                // full-opacity backgrounds come back.
                slidingPanel.setDragView(specialsDragView);
                specialsLayout.setClickable(false);
                specialsFadingView.setAlpha(0);
                specialsImagesBackground.setAlpha(255);
                specialsTextBackground.setAlpha(255);

                if (newSpecialsCount == 0) {
                    specialsSubtitle.setText(R.string.special_issues_panel_subtitle_show);
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                hideSpecialsPanel();
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

        // Specials leave the main grid's list, so each one shows only in the specials grid; this
        // removal also runs again every time the lists are rebuilt.
        regularIssues.removeAll(specialIssues);
        specialsAdapter = new HomeIssueAdapter(context, specialIssues, this, accentColour);
        specialsGrid.setAdapter(specialsAdapter);
        // Runs once per fragment: the count of new specials is taken once, the first three covers
        // are loaded and the peek is scheduled.
        if (!specialsLoaded) {
            if (newSpecialsCount == 0) {
                // The tracker gets the title id as its key in the multi-title app and an empty key
                // in single-title builds.
                newSpecialsCount = SpecialIssueTracker.countNewSpecialIssues(context, specialIssues,
                        AppHelper.isPocketmagsApp(context) ? String.valueOf(magazine.getTitleId()) : "");
            }
            if (newSpecialsCount > 0) {
                String s = newSpecialsCount + " " + getResources().getQuantityString(R.plurals.special_issues_new_issues, newSpecialsCount);
                // The count message then stays in the subtitle, because the collapse and expand
                // handlers only set the show/hide text while the count is 0.
                String message = "**" + s;
                specialsSubtitle.setText(message);
                specialsSubtitle.setTextColor(getResources().getColor(R.color.app_brand_colour));
            }
            if (specialIssues.size() > 0) {
                loadCover(specialIssues.get(0).getLowCoverUrl(), specialCover1);
                if (specialIssues.size() > 1) {
                    loadCover(specialIssues.get(1).getLowCoverUrl(), specialCover2);
                    if (specialIssues.size() > 2) {
                        loadCover(specialIssues.get(2).getLowCoverUrl(), specialCover3);
                    }
                }
            }
            specialsLoaded = true;
            showSpecialsPeek();
        }
    }

    /**
     * Loads a small cover into a preview slot; the slot is hidden when no bitmap comes back or the
     * download has nothing to return.
     */
    private void loadCover(String url, final ImageView image) {
        ImageLoader il = ImageLoader.getInstance(context);
        il.loadImageWithCallback(url, new ImageLoader.ImageDownloadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEmpty() {
                image.setVisibility(View.GONE);
            }
        });
    }

    /**
     * In the collapsed state the drag handle is the only drag target and becomes clickable.
     */
    private void showSpecialsPanel() {
        slidingPanel.setDragView(specialsDragView);
        specialsDragView.setClickable(true);
    }

    /**
     * Reveals the specials handle, but only if it is still hidden: after a delay with an animation
     * when the preference allows it, or right away otherwise.
     */
    public void showSpecialsPeek() {
        if (specialsDragView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (AppPrefs.shouldAnimateSpecials(context)) {
            scheduleSpecialsPeek();
        } else {
            specialsDragView.setVisibility(View.VISIBLE);
            showSpecialsPanel();
        }
    }

    /**
     * The peek waits three seconds on a handler made on first use; onPause removes the posted
     * callback and clears the pending flag.
     */
    private void scheduleSpecialsPeek() {
        specialsPeekPending = true;
        if (peekHandler == null) {
            peekHandler = new Handler();
        }
        peekHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                peekSpecials();
            }
        }, SPECIAL_PEEK_DELAY_MS);
    }

    /**
     * The pending flag and the visibility check make this do nothing if the fragment paused or the
     * handle became visible while the delay ran.
     */
    private void peekSpecials() {
        if (specialsPeekPending && specialsDragView.getVisibility() != View.VISIBLE) {
            specialsDragView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.specials_peek);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The handle becomes the drag target only after the peek animation ends, so
                    // the panel cannot be dragged while the animation runs.
                    showSpecialsPanel();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            specialsDragView.startAnimation(anim);
        }
    }

    /**
     * Applies the open state: the whole specials layout becomes the drag target so dragging
     * anywhere on it closes the panel, the overlay is opaque and the backgrounds are see-through.
     * An analytics event records each opening.
     */
    private void hideSpecialsPanel() {
        slidingPanel.setDragView(specialsLayout);
        specialsDragView.setClickable(false);
        specialsFadingView.setAlpha(1);
        if (newSpecialsCount == 0) {
            specialsSubtitle.setText(R.string.special_issues_panel_subtitle_hide);
        }
        specialsImagesBackground.setAlpha(0);
        specialsTextBackground.setAlpha(0);
        com.dorvavo.magclonerreader.tracking.AnalyticsTracker.trackEventWithLabel(context, "Homepage", "SpecialsPane", "Opened");
    }


    /**
     * Called when all data loading for the list of issues is complete
     */
    protected void onIssuesReady() {
        // An empty list forces a fresh server load instead of building empty grids.
        if (issues.size() == 0) {
            loadHomeLayout(true, false);
        } else {
            // On devices whose screen size is NONE, custom-only issues cannot be used and are
            // removed; if nothing remains, a dialog lets the user go back out of the screen.
            if (com.dorvavo.magclonerreader.util.DeviceUtils.getScreenSize(context) == DeviceUtils.ScreenSize.NONE) {
                com.dorvavo.magclonerbase.pm.util.ListUtils.removeCustomOnlyIssues(context, issues);
                if (issues.size() == 0) {
                    DialogHelper.showCancelableDialog(context,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    hostActivity.onBackPressed();
                                }
                            });
                    return;
                }
            }
            // Lists are built before the header so that latestIssue and the grids are set before
            // dataLoaded lets the loading screen close and the menu is enabled.
            setupIssueLists();
            bindLatestIssue();
            dataLoaded = true;
            onDataReady();
            setMenuEnabled(true);
        }
    }


    /**
     * Builds both grids from the issue list. Index 0 is the latest issue shown in the header, so
     * the main grid starts at index 1; this needs at least one issue, or subList throws. Specials
     * are taken from the whole list, so a special latest issue can also show in the specials grid.
     */
    protected void setupIssueLists() {
        regularIssues = new ArrayList<Issue>(issues.subList(1, issues.size()));

        specialIssues = new ArrayList<>();
        for (Issue issue : issues) {
            if (issue.isSpecial()) {
                specialIssues.add(issue);
            }
        }
        setupSpecials();
        issuesAdapter = new HomeIssueAdapter(context, regularIssues, this, accentColour);
        issuesGrid.setAdapter(issuesAdapter);
        // Fast scrolling is turned on only when the adapter reports more than eight sections.
        if (hasFastScroll()) {
            enableFastScroll();
        }
    }

    /**
     * True only when the main adapter exists and reports more than eight sections.
     */
    private boolean hasFastScroll() {
        return issuesAdapter != null && issuesAdapter.getSections() != null
                && issuesAdapter.getSections().length > 8;
    }

    private void enableFastScroll() {
        if (issuesGrid != null) {
            issuesGrid.setFastScrollEnabled(true);
            issuesGrid.setFastScrollAlwaysVisible(true);
        }
    }


    /**
     * Fills the header from issues.get(0). Small screens load the mid-size cover. The buy button's
     * label and tap action follow ownership, price and the app's edition. With no issues it starts
     * a forced refresh instead.
     */
    protected void bindLatestIssue() {
        if (issues != null && issues.size() != 0) {
            latestIssue = issues.get(0);

            String url = latestIssue.getLowCoverUrl();
            if (DeviceUtils.isSmallScreen(context)) {
                url = latestIssue.getMidCoverUrl();
            }

            ImageLoader.getInstance(context).loadImage(url, latestCoverImage);
            latestTitle.setText(latestIssue.getName());
            latestSynopsis.setText(latestIssue.getIssueSynopsis().replace("\n", " "));

            if (latestIssue.isOwned()) {
                // A custom-only owned issue counts as readable once more than 10% of its custom
                // data is downloaded; a regular issue counts once any download has happened.
                if (latestIssue.isCustomOnly() && customIssues != null) {
                    int percentDownloaded = IssueFiles.getCustomDownloadPercent(context, customIssues.get(0));
                    if (percentDownloaded > 10) {
                        latestBuyButton.setText(R.string.read);
                    } else {
                        latestBuyButton.setText(R.string.download);
                    }
                } else {
                    int percentDownloaded = IssueFiles.getDownloadPercent(context, latestIssue);
                    if (percentDownloaded > 0) {
                        latestBuyButton.setText(R.string.read);
                    } else {
                        latestBuyButton.setText(R.string.download);
                    }
                    latestTapForDetails.setVisibility(View.GONE);
                }
            } else if (latestIssue.isFree()) {
                latestBuyButton.setText(R.string.download);
            } else if (AppHelper.isSpecialEdition(context)) {
                latestBuyButton.setText(R.string.store_get_this_issue);
            } else if (latestIssue.getHumanPrice() == null) {
                latestBuyButton.setText(R.string.store_buy);
            } else {
                latestBuyButton.setText(latestIssue.getHumanPrice());
            }

            latestBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action is decided at tap time from the current latestIssue, so a later
                    // rebind or purchase needs no new listener.
                    try {
                        if (latestIssue.isOwned()) {
                            openOwnedIssue(latestIssue, latestCoverImage);
                        } else if (AppHelper.isSpecialEdition(context)) {
                            openSubscriptionPopup();
                        } else {
                            startBuyIssue(latestIssue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The custom badge is shown only for unowned custom issues on devices with a known
            // screen size, with different text for custom-only issues.
            if (latestIssue.isCustom() && DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE && !latestIssue.isOwned()) {
                customBadge.setVisibility(View.VISIBLE);
                if (latestIssue.isCustomOnly()) {
                    customText.setText(R.string.issue_popup_custom_only);
                } else {
                    customText.setText(R.string.issue_popup_custom);
                }
            } else {
                customBadge.setVisibility(View.GONE);
            }

            // Owned issues and issues without an EPUB hide the EPUB badge; this method never sets
            // it visible.
            if (!latestIssue.getHasEPub() || latestIssue.isOwned()) {
                epubBadge.setVisibility(View.GONE);
            }

            latestPinProgress.setIssue(latestIssue);
            updatePinProgress();
        } else {
            refreshData(true);
        }
    }


    /**
     * Passes the first custom issue to the pin only when the latest issue is owned and custom and
     * custom data has been built; otherwise the pin gets null as the custom issue.
     */
    private void updatePinProgress() {
        CustomIssue customIssue = null;
        if (latestIssue != null && latestIssue.isOwned() && latestIssue.isCustom() && customIssues != null && customIssues.size() > 0) {
            customIssue = customIssues.get(0);
        }

        latestPinProgress.updateProgress(latestIssue, customIssue);
    }

    public abstract void launchIssuePurchase(Issue issue);

    protected abstract void launchSubscribeAndBuy(Issue issue);

    /**
     * Hands this fragment to the gift-activation screen as its starter.
     */
    public void openGiftActivation() {
        ActivityGiftActivation.start(this);
    }

    /**
     * Opens the login/register popup only for logged-out users; otherwise it just logs an error.
     */
    public void openLoginPopup() {
        if (AccountManager2.isLoggedOut(context)) {
            PopupLoginRegister.start(this);
        } else {
            com.dorvavo.magclonerreader.util.Logger.error(LOG_TAG, "User is already logged in");
        }
    }

    /**
     * Sets a spinning refresh image as the refresh item's action view. It is only attached if none
     * is attached yet, so repeated calls keep a single spinner. A NullPointerException during
     * setup is caught and ignored.
     */
    private void startRefreshAnimation() {
        if (isAdded()) {
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                ImageView iv = (ImageView) inflater.inflate(R.layout.view_refresh_action_view, null);

                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.clockwise_refresh);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);

                if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) == null) {
                    MenuItemCompat.setActionView(refreshMenuItem, iv);
                }
            } catch (NullPointerException npe) {
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sa_home_menu, menu);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startActivityForResult(new Intent(context, SearchTitleUi.class).putParcelableArrayListExtra("issues", issues).putExtra("query", query), 5002);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        optionsMenu = menu;
        // The menu starts disabled until issues are available; onIssuesReady turns it back on.
        if (issues == null || issues.size() == 0) {
            setMenuEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateLoginMenu();
    }

    /**
     * Enables or disables every menu item at once; it does nothing before the menu is created.
     */
    private void setMenuEnabled(boolean enabled) {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setEnabled(enabled);
            }
        }
    }

    /**
     * The login item is shown only to logged-out users.
     */
    private void updateLoginMenu() {
        MenuItem menuLogin = optionsMenu.findItem(R.id.menu_login);
        menuLogin.setVisible(AccountManager2.isLoggedOut(context));
    }

    /**
     * Until loading completes, every item is reported as handled without doing anything, so
     * refresh, share and login cannot start early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (loadComplete) {
            if (item.getItemId() == R.id.menu_refresh) {
                loadHomeLayout(true, true);
            } else if (item.getItemId() == R.id.menu_share_single) {
                shareLatestIssue();
            } else if (item.getItemId() == R.id.menu_login) {
                openLoginPopup();
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }


    /**
     * Shares the latest issue with its cover bitmap when the cover view holds a BitmapDrawable;
     * any other drawable, or no drawable, shares without an image.
     */
    private void shareLatestIssue() {
        Bitmap bitmap = null;
        try {
            bitmap = ((BitmapDrawable) latestCoverImage.getDrawable()).getBitmap();
        } catch (Exception ex) {

        }
        ShareHelper.shareWithImage(getActivity(), latestIssue, bitmap);
    }

    /**
     * The issue comes from the adapter of the grid that was tapped, so one listener serves both
     * the main and specials grids.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            com.dorvavo.magclonerreader.tracking.AnalyticsTracker.trackEventWithLabel(context, "Homepage", "ViewIssueDetails", "BackIssue");
            Issue issue = (Issue) parent.getItemAtPosition(position);
            onIssueTapped(issue, view);
        }
    };

    @Override
    public void onIssueClicked(final View anchorView, int position) {
        // Positions refer to the grid that holds the anchor view, either the specials grid or
        // the main grid.
        GridView sourceGrid = (specialsGrid != null && isInside(anchorView, specialsGrid)) ? specialsGrid : issuesGrid;
        final Issue issue = (Issue) sourceGrid.getItemAtPosition(position);
        // IssueFilter runs the purchase or download flow; a change to the issue list rebuilds the
        // grids, and an update to a single issue refreshes its progress pin.
        IssueFilter.handleIssue(context, issue, anchorView, issueDownloadHost.getDownloadStatus().getDownloadService(),
                new IssueFilter.PurchaseFlowListener() {
                    @Override
                    public void onIssuesChanged() {
                        setupIssueLists();
                    }

                    @Override
                    public void onIssueUpdated(Issue mIssue) {
                        onPageNumber(issue.getId());
                    }
                });
    }

    /**
     * Walks up the parent chain from view and returns true if ancestor is found; a null view, or
     * reaching the root without a match, returns false.
     */
    private static boolean isInside(View view, View ancestor) {
        ViewParent parent = (view != null ? view.getParent() : null);
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    public void onIssueSelected(View view, Issue issue) {
    }

    @Override
    public void onMagazineSelected(View view, Magazine magazine) {
    }

    /**
     * Applies cached price, price micros and currency locale to each plan, keyed by subscription
     * id, and then refreshes the strip so the saving text can use them. Exceptions are logged and
     * swallowed.
     */
    protected void refreshSubscriptionPrices() {
        if (subscriptions == null) {
            return;
        }
        try {
            for (SubsInfoAppData subsObject : subscriptions.value.getListSubsInfoAppData()) {
                subsObject.setHumanPrice(PricePreferences.loadSubHumanPrice(context, subsObject.getSubscriptionId()));
                subsObject.setPriceMicros(PricePreferences.loadSubPriceMicros(context, subsObject.getSubscriptionId()));
                subsObject.setCurrencyLocale(PricePreferences.loadSubCurrencyLocale(context, subsObject.getSubscriptionId()));
            }
            updateSubscriptionUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies cached prices to each issue, keyed by its in-app purchase string; bindLatestIssue
     * and the saving text read these values.
     */
    protected void refreshIssuePrices() {
        for (Issue issue : issues) {
            issue.setHumanPrice(PricePreferences.loadIssueHumanPrice(context, issue.getAndroidInAppPurchaseString()));
            issue.setPriceMicros(PricePreferences.loadIssuePriceMicros(context, issue.getAndroidInAppPurchaseString()));
            issue.setCurrencyLocale(PricePreferences.loadIssueCurrencyLocale(context, issue.getAndroidInAppPurchaseString()));
        }
    }

    /**
     * Chooses how to buy an issue. Owned issues and offline devices stop here. An unused
     * subscription issue offers to spend it, unless the issue is special or free. The latest
     * issue, when plans exist, offers subscribe-or-buy. Any other issue is bought directly.
     */
    protected void startBuyIssue(Issue issue) {
        if (issue == null) {
            Log.e("BaseStoreIssueFragment", "Start buy issue: Issue is null");
        } else {
            Log.v("BaseStoreIssueFragment", "Start buy issue: " + issue.getName());
            if (!DeviceUtils.isNetworkAvailable(context)) {
                DialogHelper.showNoInternetAlert(context);
            } else if (!issue.isOwned()) {
                if (subscriptions != null && subscriptions.value != null && subscriptions.value.getSubsRemaining() > 0
                        && !issue.isSpecial() && !issue.isFree()) {
                    promptUseSubscription(issue);
                } else if (issue.getId() == latestIssue.getId() && subscriptions != null && subscriptions.getSubsInfoAppData() != null
                        && subscriptions.getSubsInfoAppData().size() > 0 && !issue.isSpecial() && !issue.isFree()) {
                    promptSubscribeOrBuy(issue);
                } else {
                    launchIssuePurchase(issue);
                }
            }
        }
    }

    /**
     * In the subscribe dialog, the negative button buys just this issue and the positive button
     * opens the subscription popup.
     */
    private void promptSubscribeOrBuy(final Issue issue) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        launchIssuePurchase(issue);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        openSubscriptionPopup();
                        break;
                    default:
                        break;
                }
            }
        };
        DialogHelper.showSubscribeDialog(context, listener);
    }

    /**
     * In the purchase dialog, the neutral button buys the issue outright and the positive button
     * hands it to the subclass's subscribe-and-buy flow.
     */
    private void promptUseSubscription(final Issue issue) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        launchIssuePurchase(issue);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        launchSubscribeAndBuy(issue);
                        break;
                    default:
                        break;
                }
            }
        };
        DialogHelper.showPurchaseDialog(context, listener);
    }

    /**
     * Opens the subscriptions popup only once plan data and the latest issue are both loaded; the
     * latest issue's price is passed so the popup can compare with it.
     */
    protected void openSubscriptionPopup() {
        if (subscriptions != null && subscriptions.value != null && latestIssue != null) {
            PopupSubscriptions.start(this, subscriptions.value, latestIssue.getHumanPrice(), latestIssue, toolbarColour, accentColour);
            com.dorvavo.magclonerreader.tracking.AnalyticsTracker.trackEventWithLabel(context, "Homepage", "Subscriptions", "OpenSubscriptions");
        }
    }

    /**
     * On return the header pin is refreshed and the brand tint applied. A changed account forces a
     * full refresh. If issues were already loaded, a quiet reload without a forced request brings
     * them up to date.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePinProgress();

        String currentLoginState = AccountManager2.getAccountDetails(context).getUserGuid();
        if (userGuid != null && !userGuid.equals(currentLoginState)) {
            refreshData(true);
        }

        applyBrandTint();
        if (issues != null && issues.size() > 0) {
            // If we've already loaded data, refresh it in the background
            loadHomeLayout(false, false);
        }

    }

    /**
     * Cancels any pending specials peek and removes the spinner so neither carries over once the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        specialsPeekPending = false;
        if (peekHandler != null) {
            peekHandler.removeCallbacksAndMessages(null);
        }
        hideRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseStoreIssuesFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);


        boolean openSpecials = false;
        // Results from the issue popup: 3001 buys the returned issue, 3002 buys the returned plan,
        // 3003/3008 reload, 3004 opens subscriptions and 3007 opens print-subscription activation.
        // The buy results and unknown codes ask for the specials peek afterwards.
        if (requestCode == 1001) {
            switch (resultCode) {
                case 3001:
                    Issue i = data.getParcelableExtra("issue");
                    if (i != null) {
                        startBuyIssue(i);
                    }
                    openSpecials = true;
                    break;
                case 3002:
                    SubsInfoAppData sub = data.getParcelableExtra("selectedsub");
                    if (sub != null) {
                        launchSubscriptionPurchase(sub);
                    }
                    openSpecials = true;
                    break;
                case 3003:
                case 3008:
                    loadHomeLayout(true, false);
                    break;
                case 3004:
                    openSubscriptionPopup();
                    break;
                case 3007:
                    openPrintSubscriptions();
                    break;
                default:
                    openSpecials = true;
            }

        } else if (requestCode == 1002) {
            // Results from the request-1002 screen: 3004 opens subscriptions, 3005 buys the latest
            // issue and 3006 shows the restore dialog; any other code asks for the specials peek.
            switch (resultCode) {
                case 3004:
                    openSubscriptionPopup();
                    openSpecials = false;
                    break;

                case 3005:
                    startBuyIssue(latestIssue);
                    openSpecials = false;
                    break;

                case 3006:
                    showRestoreDialog();
                    openSpecials = false;
                    break;

                default:
                    openSpecials = true;
                    break;
            }
        } else if (requestCode == 5002 && resultCode == 5001) {
            // A search result that is owned opens straight at the returned page, defaulting to
            // page 0; one not owned opens its detail popup.
            Issue found = data.getParcelableExtra("issue");
            if (found.isOwned()) {
                IssueOpener.openIssue(context, found, issueDownloadHost.getDownloadStatus().getDownloadService(),
                        null, data.getIntExtra(SearchIssueUi.PAGE_KEY, 0), "Search");
            } else {
                openIssuePopup(found, null);
            }
        } else if (requestCode == REQUEST_PRINT_SUBSCRIPTION) {
            loadHomeLayout(true, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            openSpecials = true;
        }
        // The peek is skipped when the branded home activity reports that specials were already
        // shown.
        if (openSpecials && getActivity() instanceof ActivityBrandedHome) {
            if (((ActivityBrandedHome) getActivity()).hasShownSpecials()) {
                openSpecials = false;
            }
        }
        if (openSpecials) {
            showSpecialsPeek();
        }
    }


    /**
     * Rebuilds from saved state: with saved issues the UI is rebuilt straight away, otherwise a
     * fresh load starts. Subscriptions are always fetched again, since onDataReady also needs
     * subsReceived before the loading screen clears.
     */
    public void restoreState(Bundle savedInstanceState) {
        com.dorvavo.magclonerreader.util.Logger.verbose("BaseStoreIssues", "Getting issues from savedInstanceState");
        issues = savedInstanceState.getParcelableArrayList("issues");
        loadComplete = savedInstanceState.getBoolean(KEY_LOADING_COMPLETE);
        if (issues == null) {
            loadHomeLayout(false, false);
        } else {
            onIssuesReady();
        }
        loadSubscriptions(false);
        loadPrintSubs();
    }


    /**
     * Passes the print-subscription flag and button text to the restore dialog when that data has
     * loaded, and false with no text otherwise.
     */
    public void showRestoreDialog() {
        DialogFragment dialog;
        if (printSubsData != null) {
            dialog = RestoreDialogFragment.newInstance(printSubsData.HasPrintSubscription, printSubsData.ActivationButtonText);
        } else {
            dialog = RestoreDialogFragment.newInstance(false, null);
        }
        dialog.show(getActivity().getSupportFragmentManager(), "restoredialog");
    }

    /**
     * Opens the print-subscription activation page for a result under REQUEST_PRINT_SUBSCRIPTION,
     * and shows a toast if it cannot be opened.
     */
    public void openPrintSubscriptions() {
        if (!ActivityWebView.launchSubscriptionActivation(context, this, magazine, REQUEST_PRINT_SUBSCRIPTION)) {
            Toast.makeText(context, getString(R.string.print_sub_error_loading), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds custom-issue data off the main thread; the result has one entry per issue, in the
     * same order, with null where no custom data applies.
     */
    private class CustomIssuesLoader extends AsyncTask<Void, Void, ArrayList<CustomIssue>> {

        private boolean showError;

        public CustomIssuesLoader(boolean showError) {
            this.showError = showError;
        }

        @Override
        protected ArrayList<CustomIssue> doInBackground(Void... params) {
            ArrayList<CustomIssue> customIssuesTemp = new ArrayList<>();
            CustomIssueBuilder dataLoader = new CustomIssueBuilder(context);
            // Works on a copy so that a list replaced or changed on the main thread does not
            // disturb the loop.
            ArrayList<Issue> issuesCopy = new ArrayList<>(issues);
            for (Issue issue : issuesCopy) {
                try {
                    if (issue.isOwned() && DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE) {
                        if (issue.isCustom()) {
                            CustomIssue customIssue = dataLoader.build(issue, false);
                            customIssuesTemp.add(customIssue);

                        } else {
                            // A null placeholder keeps each entry at the same index as its issue;
                            // a failed build gets one too.
                            customIssuesTemp.add(null);
                        }
                    } else {
                        customIssuesTemp.add(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    customIssuesTemp.add(null);
                }
            }
            return customIssuesTemp;
        }

        @Override
        protected void onPostExecute(ArrayList<CustomIssue> customIssuesTemp) {
            super.onPostExecute(customIssuesTemp);
            // An empty result or a detached fragment ends here, which leaves the load unfinished
            // and the loading screen up.
            if (customIssuesTemp == null || customIssuesTemp.size() == 0 || !isAdded()) {
                return;
            }

            customIssues = customIssuesTemp;
            // customIssues is set before onIssuesLoaded so bindLatestIssue can read the latest
            // issue's custom data.
            onDataReady();
            onIssuesLoaded(issues != null, showError);
        }
    }

    /**
     * Owned issues open for reading with an animation from the tapped view; the rest open the
     * detail popup. A null issue is logged and ignored.
     */
    private void onIssueTapped(Issue tappedIssue, View view) {
        if (tappedIssue == null) {
            com.dorvavo.magclonerreader.util.Logger.error("BaseStoreIssueFragment", "Issue is null");
            return;
        }
        if (tappedIssue.isOwned()) {
            openOwnedIssue(tappedIssue, view);
        } else {
            openIssuePopup(tappedIssue, view);
        }
    }

    /**
     * Only the latest issue's popup gets the subscription data, so that it can offer subscribing
     * as well as buying.
     */
    protected void openIssuePopup(Issue tappedIssue, View view) {
        if (tappedIssue.getId() == latestIssue.getId()) {
            PopupIssue.showPopupWithSubs(this, tappedIssue, (subscriptions != null ? subscriptions.value : null), view, toolbarColour, accentColour);
        } else {
            PopupIssue.showPopup(this, tappedIssue, view, toolbarColour, accentColour);
        }
    }

    /**
     * Opens an owned issue through the host's download service, scaling up from the tapped view.
     */
    private void openOwnedIssue(Issue tappedIssue, View view) {
        IssueOpener.openIssue(context, tappedIssue,
                issueDownloadHost.getDownloadStatus().getDownloadService(), AnimationOptions.makeScaleUpBundle(view),
                "HomePageLatestIssue");
    }


    /**
     * Asks for confirmation before sending the latest issue through IssueFilter; any button other
     * than positive just closes the dialog.
     */
    public void showPurchasePrompt() {
        DialogHelper.showCancelDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IssueFilter.handleIssue(context, latestIssue, issueDownloadHost.getDownloadStatus().getDownloadService(),
                            new IssueFilter.PurchaseFlowListener() {
                                @Override
                                public void onIssuesChanged() {
                                    setupIssueLists();
                                }

                                @Override
                                public void onIssueUpdated(Issue mIssue) {
                                    onPageNumber(latestIssue.getId());
                                }
                            });
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Hands back the download service of the host activity checked in onAttach.
     */
    @Override
    public IssueDownloadService2 getDownloadService() {
        return issueDownloadHost.getDownloadStatus().getDownloadService();
    }


    /**
     * An accent colour of 0 means no brand colour, and the views keep their default look;
     * otherwise the buttons, the pin and the badge icons take the accent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void applyBrandTint() {
        if (accentColour != 0) {
            latestBuyButton.setSupportBackgroundTintList(ColorStateList.valueOf((accentColour)));
            latestSubscribeButton.setSupportBackgroundTintList(ColorStateList.valueOf((accentColour)));

            latestPinProgress.setColour(accentColour);
            customIcon.setBackgroundColor(accentColour);
            epubIcon.setBackgroundColor(accentColour);
        }
    }

    /**
     * Falls back to the app's brand colour resource when no accent colour is set.
     */
    private int getBrandColor() {
        return (accentColour != 0 ? accentColour : getResources().getColor(R.color.app_brand_colour));
    }

}
