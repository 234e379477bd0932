/*
 * Base activity for a paged issue reader. It keeps an overlay of toolbar, thumbnail strip and page
 * seek bar in step with the Android system bars. It sends taps on interactive page regions
 * ("pickers") to galleries, web views, video and audio players, email, the dialer or another page.
 * It also shows issue download progress. Subclasses assign issue or customIssue, call initReader,
 * and supply page counts, thumbnail height and download hooks. The views are only looked up in
 * setUpToolbar, so the show, hide and toggle paths depend on it having run. Download progress
 * arrives as Handler messages through DownloadServiceTool, which is bound in onResume and unbound
 * in onPause and onDestroy.
 */
package com.dorvavo.magclonerreader.reader.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.BaseIssueTitle;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.reader.cache.ReaderCache;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.controllers.BookmarkPanel;
import com.dorvavo.magclonerreader.reader.enums.DownloadState;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.PickerAudioPanel;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.utils.LastReadIssueStore;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.reader.views.CustomViewPager;
import com.dorvavo.magclonerreader.reader.views.ReversibleSeekBar;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements PickerInteractionListener so page views can report plain taps, picker activations and
 * video clicks back here; isInteractive tells them whether the overlay is currently up.
 */
public abstract class BaseReader extends BaseActivity implements PickerInteractionListener {

    protected static final String ISSUE_KEY = "issue";
    protected static final String PAGE_KEY = "page";

    private static final String TAG9 = "BaseReader";
    /**
     * Duration of the overlay alpha fade, used for both the fade in and the fade out.
     */
    private static final int ANIMATION_DURATION_MS = 250;
    protected Issue issue;
    protected CustomIssue customIssue;
    protected boolean hasAudioPickers;

    protected CustomViewPager pager;
    protected ReversibleSeekBar pageSeekBar;
    protected UnderlinePageIndicator pageIndicator;
    protected BookmarkPanel readerController;
    protected DownloadServiceTool issueDownloader;
    protected MenuItem downloadMenuItem;
    protected RecyclerView thumbnailList;
    protected LinearLayout audioPickerPanel;
    protected Context context;
    protected AnalyticsTracker2 analytics;
    protected int pageIndex;
    private View controlsView;
    private ProgressBar progressBar;
    private FrameLayout audioContainer;
    private Animation fadeInAnim, showAudioAnim, hideAudioAnim;
    private DownloadProgressHandler downloadHandler;
    private MenuItem audioMenuItem;
    private ShareActionProvider shareProvider;
    private PickerAudioPanel audioPickerView;
    /**
     * Both are set in onCreate. startTime is never reset, so read time counts from activity
     * creation; pageStartTime restarts on every trackPageRead call.
     */
    private long startTime, pageStartTime;
    private View decorView;
    /**
     * True at start. Cleared in onPause and set again one second after onResume, so the listener
     * ignores bar changes that the reader itself causes on resume.
     */
    private boolean systemUiListening = true;
    private LinearLayoutManager layoutManager;
    /**
     * Starts as DOWNLOAD_COMPLETE, so toggleDownload does nothing until a progress message moves
     * the state to DOWNLOADING.
     */
    private DownloadState downloadState = DownloadState.DOWNLOAD_COMPLETE;
    /**
     * Seeded from getDownloadedPageCount in initReader and raised by one per progress message for
     * this issue; it is the numerator of the progress percentage.
     */
    private int downloadedPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Tablets without immersive support stay permanently fullscreen, because on those devices
        // hideSystemUi only switches the pager to low profile.
        if (DeviceUtils.isTablet(context) && !DeviceFeatures.isImmersiveSupported()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        analytics = DeviceUtils.createTracker(context);

        startTime = pageStartTime = System.currentTimeMillis();

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // 0x00000002 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION = nav bar
                // 0x00000004 View.SYSTEM_UI_FLAG_FULLSCREEN = status bar

                if (systemUiListening && DeviceFeatures.isImmersiveSupported()) {

                    // The navigation-bar bit decides the result: once the system clears
                    // HIDE_NAVIGATION the overlay is shown to match the bars, otherwise it is
                    // hidden.
                    boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

                    if (!visible && controlsView.getVisibility() == View.VISIBLE) {
                        visible = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                    }

                    Logger.verbose(TAG9, "SystemUi: " + visible);
                    if (visible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            }
        });

    }

    /**
     * Must run after issue is assigned, since it stores it as the saved and last-read issue and
     * seeds downloadedPages. The progress handler is created lazily and reused for every request,
     * while getCustomIssueHandler returns a new HideProgressHandler on each call.
     */
    protected void initReader(Intent intent) {
        IssueStore.saveIssue(getApplicationContext(), issue);
        LastReadIssueStore.save(context, issue);
        downloadedPages = getDownloadedPageCount();

        // Captured so the anonymous callback can hand the activity, not itself, to the handlers.
        BaseReader reader = this;

        issueDownloader = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
            @Override
            public Handler getIssueHandler() {
                if (downloadHandler == null) {
                    downloadHandler = new DownloadProgressHandler(reader);
                }
                return downloadHandler;
            }

            @Override
            public Handler getCustomIssueHandler() {
                return new HideProgressHandler(reader);
            }

            @Override
            public void onServiceReady() {
                // Once the service is bound, a download starts only if the subclass reports the
                // issue as incomplete.
                if (!isIssueDownloaded()) {
                    startDownload();
                }
            }
        });

    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();

        // Runs first because it leaves the toolbar INVISIBLE, the state showToolbar checks so it
        // can slide the toolbar in from above the first time.
        updateActionBar();

        audioContainer = (FrameLayout) findViewById(AppResources.IdRes.reader_audio_container);
        pager = (CustomViewPager) findViewById(AppResources.IdRes.reader_pager);
        pager.setPageMargin(getPageMargin());

        ViewTreeObserver vto = pager.getViewTreeObserver();
        // The listener removes itself after the first pass, so onPageLayoutReady runs exactly
        // once, when the pager has real dimensions.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onPageLayoutReady();
                ViewTreeObserver vto = pager.getViewTreeObserver();
                vto.removeOnGlobalLayoutListener(this);
            }
        });

        pageIndicator = (UnderlinePageIndicator) findViewById(AppResources.IdRes.reader_page_indicator);


        /**
         * Clicking the controls overlay hides the top and thumbnail control views
         */
        controlsView = findViewById(AppResources.IdRes.reader_controls);
        controlsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
                hideSystemUi();
            }
        });
        thumbnailList = (RecyclerView) findViewById(AppResources.IdRes.reader_thumbnails);
        // setupThumbnailList reads customIssue and issue, so both must be set by this point.
        setupThumbnailList();

        fadeInAnim = AnimationUtils.loadAnimation(context, AppResources.AnimRes.thumbnails_in);
        showAudioAnim = AnimationUtils.loadAnimation(this, AppResources.AnimRes.panel_in);
        hideAudioAnim = AnimationUtils.loadAnimation(this, AppResources.AnimRes.panel_out);

        pageSeekBar = (ReversibleSeekBar) findViewById(AppResources.IdRes.reader_seek_bar);
        // Right-to-left issues reverse the seek bar to match the reversed thumbnail layout. Custom
        // issues are never reversed, and the short-circuit means issue is not read for them.
        pageSeekBar.setReversed(customIssue == null && issue.getIsRtl());
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags scroll the thumbnails. The thumbnail scroll listener calls
                // setProgress, which reports fromUser as false, so the two views do not drive each
                // other in a loop.
                if (fromUser) {
                    thumbnailList.scrollToPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        audioPickerPanel = (LinearLayout) findViewById(AppResources.IdRes.reader_audio_picker_panel);

        progressBar = (ProgressBar) findViewById(AppResources.IdRes.reader_download_progress);

        // The reader opens with the overlay hidden; this call also hides the system bars and
        // slides the toolbar away.
        hideControls();

        loadHomeLayout();
    }

    private void loadHomeLayout() {

        // Colour theming is requested only in multi-title apps, with the issue cast to
        // BaseIssueTitle for the request.
        if (AppHelper.isMultiTitleApp(context)) {

            ContentRequests.getInstance(context).fetchHomeLayout(context, (BaseIssueTitle) issue, new Response.Listener<GetHomeLayout>() {
                @Override
                public void onResponse(GetHomeLayout getHomeLayout) {

                    // A null layout or a disabled home-layout feature leaves the default colours.
                    // Otherwise one button colour tints the progress bar and seek bar and is
                    // passed to the page indicator.
                    if (getHomeLayout != null && DeviceFeatures.isHomeLayoutEnabled()) {

                        progressBar.setProgressTintList(ColorStateList.valueOf(getHomeLayout.value.getButtonColour()));
                        pageIndicator.setSelectedColor(getHomeLayout.value.getButtonColour());
                        pageSeekBar.setProgressColour(getHomeLayout.value.getButtonColour());

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Do nothing.
                }
            });

        }
    }

    private void setupThumbnailList() {
        ViewGroup.LayoutParams layoutParams = thumbnailList.getLayoutParams();
        // The height comes from the subclass and is fixed here before setHasFixedSize(true), which
        // tells RecyclerView that adapter changes will not resize the list.
        layoutParams.height = getThumbnailHeight();
        thumbnailList.setLayoutParams(layoutParams);

        thumbnailList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Uses the same right-to-left rule as the seek bar, so a thumbnail position and a seek bar
        // progress value refer to the same page.
        layoutManager.setReverseLayout(customIssue == null && issue.getIsRtl());

        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastPosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Updates the seek bar only when the first visible position changes. For example,
                // scrolling from thumbnail 4 to 5 calls setProgress(5) once, not once per scrolled
                // pixel. lastPosition starts at 0, so scrolling that keeps position 0 first never
                // updates the seek bar.
                int pos = layoutManager.findFirstVisibleItemPosition();
                if (pos != lastPosition) {
                    pageSeekBar.setProgress(pos);
                    lastPosition = pos;
                }
            }
        });
    }

    /**
     * Sets up the action bar and its title from the current issue.
     */
    public void updateActionBar() {
        // The title is "TitleName | Name" in multi-title apps when a title name exists, otherwise
        // just the issue name. No title is set while issue is null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            if (issue != null) {
                if (AppHelper.isMultiTitleApp(context) && issue.getTitleName() != null) {
                    actionBar.setTitle(issue.getTitleName() + " | " + issue.getName());
                } else {
                    actionBar.setTitle(issue.getName());
                }
            }
            // Left INVISIBLE so the toolbar's first appearance goes through showToolbar.
            toolbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empty hook, called once after the pager's first global layout.
     */
    protected void onPageLayoutReady() {

    }

    /**
     * Height in pixels given to the thumbnail list's layout params in setupThumbnailList.
     */
    protected abstract int getThumbnailHeight();

    protected void toggleControls() {
        // GONE is the only state treated as hidden. hideControls sets GONE only when its fade
        // ends, so a toggle during that fade takes the hide branch again.
        if (controlsView.getVisibility() == View.GONE) {
            showControls();
            // The system bars are shown only here. The hide branch needs no extra call because
            // hideControls always hides them.
            showSystemUi();
        } else {
            hideControls();
        }
    }

    private void showSystemUi() {
        if (DeviceFeatures.isImmersiveSupported()) {
            if (decorView != null) {
                // Keeps the layout flags so content does not shift. It drops FULLSCREEN and
                // HIDE_NAVIGATION so the status and navigation bars reappear.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } else {
            // Without immersive support the pager's flags go back to visible; LOW_PROFILE in
            // hideSystemUi is the hidden counterpart.
            if (pager != null) {
                pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    protected void hideSystemUi() {
        if (DeviceFeatures.isImmersiveSupported()) {
            if (decorView != null) {
                // IMMERSIVE keeps the bars hidden while the user interacts with the pages. An edge
                // swipe brings them back, which the listener in onCreate turns into showing the
                // overlay.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        } else {
            if (pager != null) {
                pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    private void showControls() {

        // Does nothing if already visible, so repeated calls do not restart the animations.
        if (controlsView.getVisibility() != View.VISIBLE) {
            showToolbar();

            int gotoPage = pager.getCurrentItem();

            // In landscape double-page mode for normal issues, pager item n maps to page 2n-1.
            // Item 3 gives 5, and item 0 gives -1, which the next check clamps to 0. Custom issues
            // use the item index unchanged.
            if (LayoutModeResolver.resolveLayoutMode(context) == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE && customIssue == null) {
                gotoPage = (gotoPage * 2) - 1;
            }

            if (gotoPage < 0) {
                gotoPage = 0;
            }

            // Thumbnails and seek bar are positioned before they fade in, so they open on the
            // current page.
            thumbnailList.scrollToPosition(issue.getPageNumber(gotoPage));
            pageSeekBar.setProgress(issue.getPageNumber(gotoPage));
            // Opening the overlay closes the audio picker and the bookmark panel, so only one
            // layer is shown at a time.
            hideAudioPicker();
            if (readerController != null) {
                readerController.hidePanel();
            }
            // Visibility must be VISIBLE before the alpha animation starts, otherwise the fade
            // would not be seen.
            controlsView.setVisibility(View.VISIBLE);
            final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(controlsView, "alpha", 0f, 1f);
            fadeOut.setDuration(ANIMATION_DURATION_MS);
            fadeOut.start();
            thumbnailList.setVisibility(View.VISIBLE);
            thumbnailList.startAnimation(fadeInAnim);
            pageSeekBar.setVisibility(View.VISIBLE);
            pageSeekBar.startAnimation(fadeInAnim);
        }

    }

    protected void hideControls() {
        // The system bars and toolbar are hidden on every call, even when the overlay is already
        // gone, so the call also reasserts the hidden state.
        hideSystemUi();
        hideToolbar();
        if (controlsView.getVisibility() != View.GONE) {
            // The overlay stays VISIBLE during the fade and becomes GONE only in onAnimationEnd,
            // so isInteractive keeps returning true until the fade finishes.
            final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(controlsView, "alpha", 1f, 0f);
            fadeOut.setDuration(ANIMATION_DURATION_MS);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    controlsView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            fadeOut.start();

            // Each view gets its own animation instance, because the end listener sets that
            // specific view to GONE.
            thumbnailList.startAnimation(createHideAnimation(thumbnailList));
            pageSeekBar.startAnimation(createHideAnimation(pageSeekBar));
        }
    }

    private void showToolbar() {
        // On the first show after updateActionBar, the toolbar is made visible and moved up by its
        // height before animating back to translation 0. Later shows only animate the translation.
        if (toolbar.getVisibility() == View.INVISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setY(-toolbar.getHeight());
        }

        toolbar.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    private void hideToolbar() {
        // The toolbar is translated up by its own height but stays VISIBLE, so later shows skip
        // the repositioning step.
        toolbar.animate()
                .translationY(-toolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    private Animation createHideAnimation(final View view) {
        // A fresh animation is loaded per call, because one shared instance could only carry the
        // listener for a single view.
        Animation anim = AnimationUtils.loadAnimation(context, AppResources.AnimRes.thumbnails_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any context menu choice removes the selected bookmark; returning false leaves the item
        // for other handlers.
        if (readerController != null)
            readerController.removeSelectedBookmark();
        return false;
    }

    private void showAudioPicker() {
        if (audioPickerPanel != null) {
            audioPickerPanel.setVisibility(View.VISIBLE);
            audioPickerPanel.startAnimation(showAudioAnim);
        }
    }

    protected void hideAudioPicker() {
        // Acts only when the panel is visible, so touch and overlay paths can call it freely
        // without replaying the out animation.
        if (audioPickerPanel != null && audioPickerPanel.getVisibility() == View.VISIBLE) {
            audioPickerPanel.setVisibility(View.GONE);
            audioPickerPanel.startAnimation(hideAudioAnim);
        }
    }

    protected void showHowToIfNeeded(boolean showRegardless) {

        // The seen flag is stored separately for normal and custom issues, so each kind shows its
        // dialog once unless showRegardless is set.
        boolean hasSeenHowTo = ReaderPreferences.hasSeenHowToRead(context, customIssue != null);

        if (!hasSeenHowTo || showRegardless) {

            if (customIssue == null) { // Normal Issue
                DialogHelper.showSaveFailedAlert(this);
            } else { // Custom Issue
                DialogHelper.showHowToReadCustomAlert(this);
            }

            // Marked as seen even when the dialog was forced through showRegardless.
            ReaderPreferences.setSeenHowToRead(context, true, customIssue != null);

        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the audio panel first, then the bookmark panel. It leaves the reader through
        // super only when neither is open.
        if (audioPickerPanel != null && audioPickerPanel.getVisibility() == View.VISIBLE) {
            hideAudioPicker();
        } else if (readerController != null && readerController.isPanelShown()) {
            readerController.hidePanel();
        } else {
            super.onBackPressed();
        }
    }

    protected void goToPage(int page) {
        // An open overlay is closed before navigating.
        if (controlsView.getVisibility() == View.VISIBLE)
            toggleControls();
        // Nothing happens when page already equals the pager's current item.
        if (pager.getCurrentItem() != page) {
            Logger.verbose(TAG9, "setCurrentItem: " + page);
            pageIndicator.setCurrentItem(page);
        }
    }

    @Override
    public void onPickerTouch(MotionEvent e, int width, int height) {

        //  Toggle the nav bars if no modal controls visible
        if ((audioPickerPanel == null || audioPickerPanel.getVisibility() == View.GONE) && (readerController == null || !readerController.isPanelShown())) {
            toggleControls();
        }

        hideAudioPicker();

        if (readerController != null) {
            readerController.hidePanel();
        }
    }

    @Override
    public void onPickerOpened(final Picker picker, final int position, final View pickerView) {
        // While the overlay is visible, a picker tap only closes it and does not follow the link.
        if (isInteractive()) {
            toggleControls();
        } else {
            // Any failure in a case below, such as a name with no digits or a missing field, is
            // printed and the tap is dropped.
            try {
                switch (picker.LinkTypeId) {
                    case Picker.TYPE_GALLERY:

                        // A visible hotspot with exactly one gallery image uses up the first tap
                        // by clearing isHotSpotVisible. The next tap on it continues to the
                        // gallery.
                        if (picker.IsHotSpot && picker.isHotSpotVisible && picker.ListIssueGalleryImageAppData.size() == 1) {
                            picker.isHotSpotVisible = false;
                            return;
                        }

                        // Non-expandable pickers behave like a plain page tap.
                        if (picker.isNonExpandable()) {
                            onPickerTouch(null, 0, 0);
                            return;
                        }

                        PickerActivity.startWithTransition(context, issue, picker, position, customIssue != null, pickerView);
                        analytics.trackGalleryExpanded(issue.getTitleId(),
                                getResources().getConfiguration(), issue.getId(), picker.Id,
                                customIssue != null);
                        break;
                    case Picker.TYPE_URL:
                        ActivityWebView.openUrl(this, picker.Hyperlink);
                        trackPickerClick(picker);
                        break;
                    case Picker.TYPE_WEBVIEW:
                        PickerActivity.start(context, issue, picker, customIssue != null);
                        trackPickerClick(picker);
                        break;
                    case Picker.TYPE_VIDEO:
                        VideoPlayer.startVideo(context, issue, picker);
                        analytics.trackVideoViewed(issue.getTitleId(),
                                getResources().getConfiguration(), issue.getId(), picker.Id,
                                customIssue != null);
                        break;
                    case Picker.TYPE_AUDIO:
                        // Played or toggled in the panel built by showAudioPickers rather than
                        // opened in a new activity.
                        toggleAudioPicker(picker);
                        analytics.trackVideoViewed(issue.getTitleId(),
                                getResources().getConfiguration(), issue.getId(), picker.Id, false);
                        break;
                    case Picker.TYPE_PAGE_JUMP:
                        // The target comes from the digits in the picker name. For example, "Page
                        // 12" gives 12, then 11 for a normal issue or 12 for a custom issue. A
                        // name without digits makes Integer.valueOf throw, and the catch below
                        // handles it.
                        int id = Integer.valueOf(picker.Name.replaceAll("\\D+", ""));
                        id += (customIssue == null) ? -1 : 0;
                        goToPage(id);
                        break;
                    case Picker.TYPE_EMAIL:
                        String email = picker.Hyperlink.replace("http://", "");
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        trackPickerClick(picker);
                        break;
                    case Picker.TYPE_PHONE:
                        final String TEL_LINK_LABEL_PHONE = "tel:";
                        // The same stripping applies to phone numbers, which get a "tel:" prefix.
                        // ACTION_DIAL only opens the dialer and does not place the call.
                        String phoneNo = picker.Hyperlink.replace("http://", "");
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(TEL_LINK_LABEL_PHONE + phoneNo));
                        startActivity(dialIntent);
                        trackPickerClick(picker);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used by the link, email, phone and full-screen picker cases, all recorded as hyperlink
     * clicks.
     */
    private void trackPickerClick(Picker picker) {
        analytics.trackHyperlinkClicked(issue.getTitleId(),
                getResources().getConfiguration(), issue.getId(), picker.Id,
                customIssue != null);
    }

    @Override
    public void onPickerClick(Picker obj, int currentPosition) {

        // Opens the video at the playback position the picker reported.
        VideoPlayer.startVideoAtPosition(context, issue, obj, currentPosition);
        analytics.trackVideoViewed(issue.getTitleId(),
                getResources().getConfiguration(), issue.getId(), obj.Id,
                customIssue != null);
    }

    @Override
    public boolean isInteractive() {
        // Interactive mode is the same as overlay visibility, and it includes the 250 ms while the
        // overlay fades out.
        return controlsView.getVisibility() == View.VISIBLE;
    }

    protected boolean handleTouch(MotionEvent event, int viewWidth, int viewHeight) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with bind in onResume, so progress messages only arrive while the reader is in the
        // foreground.
        if (issueDownloader != null) {
            issueDownloader.unbind(context);
        }
        systemUiListening = false;

        try {
            // startTime is set only in onCreate, so each pause reports the whole seconds since
            // creation; a pause 95.4 s after creation reports 95. Any tracking exception is
            // swallowed.
            long elapsedTime = System.currentTimeMillis() - startTime;
            long readSeconds = (elapsedTime / 1000);

            //  Track issue read time
            analytics.trackIssueReadTime(issue.getTitleId(), getResources().getConfiguration(),
                    issue.getId(), readSeconds, customIssue != null);
        } catch (Exception e) {
            //  Tracking failures are ignored.
        }

        if (audioPickerView != null) audioPickerView.release();

        // The shared ReaderCache is cleared on every pause.
        ReaderCache.getInstance(context).clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();

        //Give the system UI a chance to tell us it's changed the bars
        Handler handler = new Handler();
        // The listener stays off for 1000 ms, so bar changes caused by hideSystemUi just above are
        // not taken as the user revealing the bars.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                systemUiListening = true;
            }
        }, 1000);

        if (issueDownloader != null) {
            issueDownloader.bind(context);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (issueDownloader != null) {
            issueDownloader.unbind(context);
        }
    }

    protected void trackPageRead(int pageNumber) {
        // pageStartTime is positive from onCreate on. The time since the last call is credited to
        // pageNumber and sent only above 5 whole seconds: 5999 ms gives 5 and is skipped, 6000 ms
        // gives 6 and is sent. The timer restarts either way.
        if (pageStartTime > 0) {
            long pageTime = System.currentTimeMillis() - pageStartTime;
            long readSeconds = (pageTime / 1000);
            if (readSeconds > 5) {
                //  Track page read time
                analytics.trackPageReadTime(issue.getTitleId(), getResources().getConfiguration(),
                        issue.getId(), pageNumber, readSeconds, customIssue != null);
            }
            pageStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Credits the time spent on the page being left and restarts the page timer.
     */
    protected void savePageProgress(int page) {
        trackPageRead(page);
    }

    protected void stopPageTimer(int page) {
        trackPageView(page);
    }

    /**
     * The issue's links arrive here; the audio ones fill the audio panel.
     */
    protected void handleHyperlinks(ArrayList<Picker> links) {
        showAudioPickers(links);
    }

    /**
     * While the overlay is up, page touches only toggle it.
     */
    protected boolean isPickerBlocked() {
        return isInteractive();
    }

    /**
     * Gap between pager pages, in pixels.
     */
    protected int getPageMargin() {
        return 0;
    }

    protected void trackPageView(int pageNumber) {
        // Records the page through trackClosedPage without a duration; trackPageRead carries the
        // time.
        analytics.trackClosedPage(issue.getTitleId(), getResources().getConfiguration(),
                issue.getId(), pageNumber, customIssue != null);
    }

    public void showAudioPickers(ArrayList<Picker> pickerArrayList) {

        // Stays null when nothing matches, so the panel is built only when at least one audio
        // picker exists.
        ArrayList<Picker> audioPicker = null;

        for (Picker p : pickerArrayList) {
            // 256 is the same link type that onPickerOpened routes to toggleAudioPicker.
            if (p.LinkTypeId == Picker.TYPE_AUDIO) {
                if (audioPicker == null) audioPicker = new ArrayList<>();
                audioPicker.add(p);
            }
        }

        if (audioPicker != null && audioPicker.size() > 0) {

            try {

                this.hasAudioPickers = true;

                // Rebuilding the menu makes onPrepareOptionsMenu show the audio item now that
                // hasAudioPickers is true.
                invalidateOptionsMenu();

                // Each call adds a new panel to audioContainer and replaces audioPickerView. The
                // panel starts hidden until a picker plays or the audio menu item toggles it.
                audioPickerView = new PickerAudioPanel(context, audioContainer);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                audioPickerView.setLayoutParams(params);
                audioContainer.addView(audioPickerView);
                audioPickerView.hide();

                audioPickerView.setPickers(audioPicker, issue);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    public void toggleAudioPicker(Picker picker) {
        if (hasAudioPickers && audioPickerView != null) {
            // A different picker starts playing, while the picker already selected toggles the
            // panel. Nothing happens before showAudioPickers has built the panel.
            if (!audioPickerView.isPickerSelected(picker)) {
                audioPickerView.playPicker(picker);
            } else {
                audioPickerView.toggle();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuRes.menu_reader, menu);

        //  Find the audio menu item
        audioMenuItem = menu.findItem(AppResources.IdRes.menu_audio);
        // The audio item follows hasAudioPickers. It is checked again in onPrepareOptionsMenu
        // because pickers can arrive after the menu is built.
        audioMenuItem.setVisible(hasAudioPickers);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (audioMenuItem != null) {
            audioMenuItem.setVisible(hasAudioPickers);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        boolean doublepage;
        boolean result = true;

        if (id == android.R.id.home) {
            finish();
        } else if (id == AppResources.IdRes.menu_first_page) {
            goToPage(0);
        } else if (id == AppResources.IdRes.menu_audio_picker_panel) {
            // These items are reached from the visible toolbar, so they first toggle the overlay
            // closed and then open their own panel or dialog.
            toggleControls();
            showAudioPicker();
        } else if (id == AppResources.IdRes.menu_bookmarks) {
            toggleControls();
            if (readerController != null) {
                readerController.showPanel();
            }
        } else if (id == AppResources.IdRes.menu_how_to) {
            toggleControls();
            showHowToIfNeeded(true);
        } else if (id == AppResources.IdRes.menu_double_page) {
            // Flips the landscape double-page preference and restarts with the same intent, so the
            // layout mode and page mapping are resolved again.
            doublepage = !ReaderPreferences.isDoublePageLandscape(context);
            ReaderPreferences.setDoublePageLandscape(context, doublepage);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else if (id == AppResources.IdRes.menu_audio) {
            toggleControls();
            audioPickerView.toggle();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public int getPageForItem(int position) {
        // In landscape double-page mode for normal issues, the index is doubled and, since the
        // product is always even, reduced by one: position 3 gives 5, position 0 gives -1. Other
        // modes return the position unchanged, and unlike showControls there is no clamp here.
        int page = position;
        if (LayoutModeResolver.resolveLayoutMode(context) == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE && customIssue == null) {
            page = position * 2;
            if (page % 2 == 0) {
                page -= 1;
            }
        }
        return page;
    }

    /**
     * Checked when the download service becomes ready; false leads to startDownload.
     */
    protected abstract boolean isIssueDownloaded();

    protected abstract void startDownload();

    /**
     * Divisor of the progress percentage. Minus one, it is the page index that marks the download
     * complete.
     */
    protected abstract int getPageCount();

    /**
     * Called for each progress message of this issue, after the progress bar has been updated.
     */
    protected abstract void onPageDownloaded(int page);

    /**
     * Seeds downloadedPages in initReader, so progress resumes from pages already on disk.
     */
    protected abstract int getDownloadedPageCount();

    @Override
    protected boolean isTranslucentStatusBarEnabled() {
        return DeviceFeatures.isImmersiveSupported();
    }

    protected void toggleDownload() {
        // Only DOWNLOADING and PAUSED switch; DOWNLOAD_COMPLETE is left alone. The state changes
        // before the service call, so the UI flips even if the call throws because the service is
        // not bound.
        if (downloadState == DownloadState.DOWNLOADING) {
            setDownloadState(DownloadState.PAUSED);
            try {
                issueDownloader.getDownloadService().getIssueDownloader().cancelAll();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else if (downloadState == DownloadState.PAUSED){
            setDownloadState(DownloadState.DOWNLOADING);
            try {
                // Resumes with the manager's existing queue, starting from the pager's current
                // item.
                issueDownloader.getDownloadService().getIssueDownloader().startDownload(issue,
                        issueDownloader.getDownloadService().getIssueDownloader().allowsMobileData(),
                        pager.getCurrentItem());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setDownloadState(DownloadState state) {
        downloadState = state;
        // The progress bar shows while downloading or paused. When downloadMenuItem is null, only
        // the bar changes.
        switch (downloadState) {
            case DOWNLOAD_COMPLETE:
                progressBar.setVisibility(View.GONE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(false);
                }
                break;
            case DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setIcon(AppResources.DrawableIds.ic_download_pause);
                    downloadMenuItem.setTitle(AppResources.StringRes.pause_download);
                    downloadMenuItem.setVisible(true);
                }
                break;
            case PAUSED:
                progressBar.setVisibility(View.VISIBLE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setIcon(AppResources.DrawableIds.ic_download_resume);
                    downloadMenuItem.setTitle(AppResources.StringRes.resume_download);
                    downloadMenuItem.setVisible(true);
                }
                break;
        }

    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Static with a WeakReference, so queued messages do not hold the activity. Any message hides
     * the progress bar, and nothing happens once the reader has been collected.
     */
    private static class HideProgressHandler extends Handler {
        private WeakReference<BaseReader> readerRef;

        private HideProgressHandler(BaseReader reader) {
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            if (readerRef != null && readerRef.get() != null) {
                readerRef.get().progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies one page-completion message to the reader; the lazily created instance is reused for
     * the whole download.
     */
    private static class DownloadProgressHandler extends Handler {

        private WeakReference<BaseReader> readerRef;

        private DownloadProgressHandler(BaseReader reader) {
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            try {

                // Check to make sure this notification is for the open issue.
                int downloadingIssueId = bundle.getInt("issueid");

                // Messages for other issue IDs are ignored.
                if (downloadingIssueId == readerRef.get().issue.getId()) {
                    // Get Page being downloaded.
                    int page = msg.getData().getInt("pagenumber");
                    if (readerRef != null) {
                        BaseReader baseReader = readerRef.get();
                        if (baseReader != null) {
                            baseReader.downloadedPages++;
                            // Percentage from pages counted so far. For example, 40 pages with 10
                            // downloaded gives 2.5 * 10 = 25. Double arithmetic avoids integer 100
                            // / 40 = 2, which would give 20.
                            final int progress = (int) ((100d / baseReader.getPageCount()) * baseReader.downloadedPages);

                            baseReader.setDownloadState(DownloadState.DOWNLOADING);
                            baseReader.progressBar.setIndeterminate(false);
                            baseReader.progressBar.setProgress(progress);

                            // Completion depends on the last page index arriving, not on
                            // downloadedPages. With 40 pages, receiving page 39 sets
                            // DOWNLOAD_COMPLETE.
                            if (page == baseReader.getPageCount() - 1) {
                                baseReader.setDownloadState(DownloadState.DOWNLOAD_COMPLETE);
                            }
                            baseReader.onPageDownloaded(page);
                            // Thumbnails are rebound so newly downloaded pages appear in the
                            // strip.
                            baseReader.thumbnailList.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
