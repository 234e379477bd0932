/*
 * Shows a custom-built issue as a horizontal pager of scroll pages, with thumbnails, a seek bar,
 * hotspot overlays and delayed media start. start() passes only the base issue, and initReader
 * rebuilds the CustomIssue from it, sets orientation, wires thumbnails and the starting page, and
 * requests hyperlinks before handing over to the base reader. When the base reports the page
 * layout ready, the pager adapter inflates one FrameLayout per scroll page and records it in
 * pageLayouts. The rest of the class reads the CustomScrollView back from each FrameLayout as
 * child 1. Page selection, picker taps, pause and resume all act on those scroll views.
 */
package com.dorvavo.magclonerreader.reader.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.reader.adapters.ReaderPageAdapter;
import com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.util.ShareHelper;
import com.dorvavo.magclonerreader.reader.callbacks.PageChangeReceiver;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;

import java.util.ArrayList;

public class ReadMagazineCustom extends BaseReader {
	
	private static final String LOG_TAG = "ReadMagazineCustom";

	/**
	 * A newly shown page resumes its views only after this delay. A newer call to onPageDownloaded
	 * within the delay cancels the older pending resume.
	 */
	private static final long PAGE_LOAD_DELAY_MS = 750;
    /**
     * Created with the activity, so its callbacks run on the thread that constructs it. It holds
     * only the delayed resume runnable, which lets removeCallbacksAndMessages(null) cancel it.
     */
    private Handler delayHandler = new Handler();
    /**
     * True from scheduling the delayed resume until it runs. onPause cancels the runnable but
     * leaves this flag set, so onResume knows to schedule it again.
     */
    private boolean pageResumePending = false;

	private IssuePagerAdapter pagerAdapter;

	/**
	 * Adapter position to show first: either the saved last position or 0.
	 */
	public int initialPage;

	/**
	 * Always set to this activity in setupPages and passed to every scroll view, which routes
	 * picker navigation back here.
	 */
	private PickerInteractionListener pageNavigator;
	/**
	 * Makes sure only the first instantiation of initialPage is shown and resumed eagerly. Later
	 * re-creations of that position wait for page selection.
	 */
	private boolean initialPageLoaded = false;
	private Magazine placeholderMagazine;
	/**
	 * Holds only the page containers the pager currently keeps alive: instantiateItem adds them
	 * and destroyItem removes them. It is null until setupPages runs.
	 */
	private ArrayList<FrameLayout> pageLayouts;

	/**
	 * startActivity(Intent, Bundle) needs API 16. Nothing is launched when the CustomIssue or its
	 * issue is null.
	 */
	@TargetApi(16)
	public static void start(Context context, CustomIssue customIssue, Bundle bundle) {
		if (customIssue != null && customIssue.getIssue() != null) {
			Intent i = new Intent(context, ReadMagazineCustom.class);
			i.putExtra("issue", customIssue.getIssue());
			context.startActivity(i, bundle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.READ_CUSTOM_ACTIVITY);
        initReader(getIntent());
    }

    @Override
    protected void initReader(Intent intent) {
        // Fills the inherited issue field. The custom layout is then rebuilt from it rather than
        // passed through the intent.
        issue = intent.getParcelableExtra("issue");
        CustomIssueBuilder customIssueBuilder = new CustomIssueBuilder(context);
        customIssue = customIssueBuilder.build(issue, true);

		placeholderMagazine = new Magazine(getString(AppResources.StringRes.PLACEHOLDER_NAME),
				getString(AppResources.StringRes.PLACEHOLDER_DESCRIPTION), "",
				"", 0, "", "", "", "", "");

		// A failed build ends the activity before any views, orientation or base setup are
		// touched.
		if (customIssue == null) {
            finish();
            return;
        }

		// Landscape issues are locked to sensor landscape. Portrait is forced only when the device
		// flag is set; otherwise orientation is left unchanged.
		if (customIssue.isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (DeviceUtils.isCustomFlagEnabled(context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setUpToolbar();
        setupPages();

        AnalyticsTracker.trackScreen(context, "Read Custom Issue - " + issue.getName(), true);
        // Called last, so the base reader sees customIssue, pageIndex and the thumbnail adapter
        // already in place.
        super.initReader(intent);
    }

    private void setupPages() {
        if (customIssue != null) {
            pageNavigator = this;
            pageLayouts = new ArrayList<>();

            // Thumbnail taps go through goToPage, the same path used by page-jump hotspots.
            thumbnailList.setAdapter(new ReaderPageAdapter(this, customIssue, new ReaderPageAdapter.PageSelectListener() {
                @Override
                public void onPageSelected(int pageNumber) {
                    goToPage(pageNumber);
                }
            }));

            // Uses the same scroll-page count that the pager adapter reports as its item count.
            pageSeekBar.setMax(customIssue.getScrollPages().size());

			//if we return to last page, get and set that page number
			if (ReaderPreferences.shouldReturnToLast(context)) {
				// The stored value is the adapter position that onPageSelected saves, not the
				// converted page number.
				initialPage = ReaderPreferences.getLastPageRead(context, issue, true);
			} else {
				initialPage = 0;
			}
			// Seeding pageIndex lets the first onPageSelected report the right previous page and
			// save progress for it.
			pageIndex = initialPage;

			// Asynchronous, so the pages work before, and without, any hyperlink data.
			fetchHyperlinks();
		}
	}

	/**
	 * Non-null responses go to handleHyperlinks. Errors are ignored, leaving pages without links
	 * rather than failing the reader.
	 */
	private void fetchHyperlinks() {
		Response.Listener<GetIssueHyperlinks> getHyperlinkResponseListener = new Response.Listener<GetIssueHyperlinks>() {
			@Override
			public void onResponse(GetIssueHyperlinks getIssueHyperlinks) {
				if (getIssueHyperlinks != null && getIssueHyperlinks.value != null) {
					handleHyperlinks(getIssueHyperlinks.value);
				}
			}

		};

		Response.ErrorListener getHyperlinkErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		};

		ContentRequests.getInstance(context).fetchIssueHyperlinks(context, customIssue.getIssue(), getHyperlinkResponseListener,
				getHyperlinkErrorListener, true, false);
	}

	@Override
	protected void onPageLayoutReady() {
        // The pager only gets its adapter here, after the base reader has its layout ready.
        setupPager();
    }

    private void setupPager() {
        pagerAdapter = new IssuePagerAdapter();
        pager.setAdapter(pagerAdapter);

        pageIndicator.setViewPager(pager);

        // The listener is set on the indicator, which is bound to the pager through setViewPager.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // pageIndex still holds the previous position here because it is updated only at
                // the end of this method. getPageForItem converts both positions before
                // broadcasting.
                int prevPage = getPageForItem(pageIndex);
                int thisPage = getPageForItem(page);
                PageChangeReceiver.broadcastPageChange(context, prevPage, thisPage, issue, (customIssue != null));
                pager.requestDisallowInterceptTouchEvent(false);

                // Stores the raw adapter position, which setupPages reads back as initialPage.
                ReaderPreferences.setLastPageRead(context, issue, page, true);

                com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView scrollPage;
                // Starts views on every attached child, not only the selected one. A child that
                // fails the cast is logged and skipped.
                int channelCount = pager.getChildCount();
                for (int i = 0; i < channelCount; i++) {
                    try {
                        scrollPage = ((com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView) ((FrameLayout) pager.getChildAt(i)).getChildAt(1));
                        if (scrollPage != null) {
                            scrollPage.startViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Shows the selected page at once and schedules its delayed resume.
                    onPageDownloaded(page);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Progress is saved for the page being left, before pageIndex moves to the new
                // one.
                savePageProgress(pageIndex);

                pageIndex = page;
            }
        });
        pageIndicator.setCurrentItem(initialPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pager != null) {
            pager.requestDisallowInterceptTouchEvent(false);
        }
        // Re-schedules a resume that onPause cancelled. The pageLayouts check covers a reader
        // whose pages were never set up.
        if (pageResumePending && pageLayouts != null) {
            onPageDownloaded(pageIndex);
        }
        // analytics is inherited and may be null, in which case tracking is skipped.
        if (analytics != null) {
            analytics.trackIssueOpened(issue.getName(), issue.getTitleId(), getResources().getConfiguration(),
                    issue.getId(), true);
        }
    }

    @Override
    public void onPickerTouch(MotionEvent ev, int width, int height) {
        boolean isHandled = false;
        // Touches go to this class first unless pickers are blocked or the event is null. Anything
        // unhandled falls through to the base reader.
        if (!isPickerBlocked()) {
            if (ev != null) {
                isHandled = handleTouch(ev, width, height);
            }
        }
        if (!isHandled) {
            super.onPickerTouch(ev, width, height);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // findItem returns null for an item that is absent from the menu. Catching around all five
        // calls means one missing item also leaves the remaining ones visible.
        try {
            menu.findItem(AppResources.IdRes.MENU_HIDE_ITEM_1).setVisible(false);
			menu.findItem(AppResources.IdRes.MENU_HIDE_ITEM_2).setVisible(false);
			menu.findItem(AppResources.IdRes.MENU_HIDE_ITEM_3).setVisible(false);
			menu.findItem(AppResources.IdRes.MENU_HIDE_ITEM_4).setVisible(false);
            menu.findItem(AppResources.IdRes.MENU_HIDE_ITEM_5).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onPickerOpened(Picker hotspot, int page, View pickerClicked) {
        // Page jumps take their target from the hotspot name. Example: "Page12b" keeps digits
        // "12", so goToPage(12). Every digit run is joined, so "A1B2" gives 12.
        if (hotspot.LinkTypeId == Picker.TYPE_PAGE_JUMP) {

            // go to the page number given in the hotspot name
            String name = hotspot.Name.replaceAll("\\D+", "");
            page = Integer.valueOf(name);
            goToPage(page);

			// a trailing letter selects the position within the scroll page ('a' = 0)
			String column = hotspot.Name.replaceAll("^.*\\d", "").toLowerCase();
			if (!column.equals("")) {
				// 97 is 'a', so "b" gives pos 1. Position 0 needs no scroll and is skipped.
				int pos = column.charAt(0) - 97;
				if (pos != 0) {
					// Picks the live scroll view whose adapter position equals the pager's current
					// item.
					for (FrameLayout pageLayout : pageLayouts) {
						com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView scrollPage = ((com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView) pageLayout.getChildAt(1));
						if (scrollPage.position == pager.getCurrentItem()) {
							scrollPage.scrollToPage(pos);
							break;
						}
					}
				}
			}
        } else {
            // For other link types the base reader acts first; the switch then only flips
            // visibility flags that the scroll views read.
            super.onPickerOpened(hotspot, page, pickerClicked);
            switch (hotspot.LinkTypeId) {
                // Walks every picker of every page. The matching picker either opens full-screen
                // video or a gallery, or toggles its overlay. Every other picker in the issue is
                // hidden, so at most one plain overlay is visible afterwards.
                case Picker.TYPE_HOTSPOT: // overlay
                    // handle HotSpot-type visibility
                    for (CustomScrollPage customScrollPage : customIssue.getScrollPages()) {
                        for (CustomPage customPage : customScrollPage.getCustomPages()) {
                            for (Picker h : customPage.getPicker()) {
                                if (h.Id == hotspot.PickerElementId) {
                                    // it's the picker matching the overlay triggered
                                    if (h.IsFullScreenHotSpot()) {
                                        if (h.LinkTypeId == Picker.TYPE_VIDEO) {
                                            VideoPlayer.startVideoAtPosition(context, customIssue.getIssue(), h, 0);
                                        } else if (h.LinkTypeId == Picker.TYPE_360_GALLERY || h.LinkTypeId == Picker.TYPE_GALLERY) {
                                            PickerActivity.startWithTransition(context, customIssue.getIssue(), h, 0, true, pickerClicked);
                                        }
                                    } else {
                                        h.isHotSpotVisible = !h.isHotSpotVisible;
                                    }
                                } else {
                                    h.isHotSpotVisible = false;
                                }
                            }
                        }
                    }
                    break;
                // Toggles each listed overlay and leaves all other pickers alone. An id listed
                // twice toggles twice and ends where it started.
                case Picker.TYPE_MULTI_HOTSPOT: // overlay container
                    for (int pickerId : hotspot.ListOverlayItems) {
                        for (CustomScrollPage customScrollPage : customIssue.getScrollPages()) {
                            for (CustomPage customPage : customScrollPage.getCustomPages()) {
                                for (Picker h : customPage.getPicker()) {
                                    if (h.Id == pickerId) {
                                        // it's the picker matching the overlay triggered
                                        h.isHotSpotVisible = !h.isHotSpotVisible;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case Picker.TYPE_CLOSE_BUTTON: // close container
                    // The break leaves only the innermost loop, so the search continues and the
                    // last picker with the parent id wins.
                    Picker hotspotToClose = null;
                    for (CustomScrollPage customScrollPage : customIssue.getScrollPages()) {
                        for (CustomPage customPage : customScrollPage.getCustomPages()) {
                            for (Picker h : customPage.getPicker()) {
                                if (h.Id == hotspot.OverlayParentId) {
                                    hotspotToClose = h;
                                    break;
                                }
                            }
                        }
                    }
                    if (hotspotToClose != null) {
                        // A single-overlay parent hides the picker named by the close button's own
                        // element id. A multi-overlay parent hides every item it lists.
                        if (hotspotToClose.LinkTypeId == Picker.TYPE_HOTSPOT) {
                            for (CustomScrollPage customScrollPage : customIssue.getScrollPages()) {
                                for (CustomPage customPage : customScrollPage.getCustomPages()) {
                                    for (Picker picker : customPage.getPicker()) {
                                        if (picker.Id == hotspot.PickerElementId) {
                                            // it's the picker matching the overlay triggered
                                            picker.isHotSpotVisible = false;
                                        }
                                    }
                                }
                            }
                        } else if (hotspotToClose.LinkTypeId == Picker.TYPE_MULTI_HOTSPOT) {
                            for (int pickerId : hotspotToClose.ListOverlayItems) {
                                for (CustomScrollPage customScrollPage : customIssue.getScrollPages()) {
                                    for (CustomPage customPage : customScrollPage.getCustomPages()) {
                                        for (Picker picker : customPage.getPicker()) {
                                            if (picker.Id == pickerId) {
                                                // it's the picker matching the overlay triggered
                                                picker.isHotSpotVisible = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // pause the views of every page
            CustomScrollView scrollPage;
            try {
                for (FrameLayout view : pageLayouts) {
                    scrollPage = (CustomScrollView) view.getChildAt(1);
                    if (scrollPage != null) {
                        scrollPage.pauseViews();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending resume but leaves pageResumePending set, so onResume schedules it
        // again.
        delayHandler.removeCallbacksAndMessages(null);
        savePageProgress(pageIndex);
        stopPageTimer(pageIndex);
        hideAllPages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == AppResources.IdRes.MENU_SHARE) {
            ShareHelper.share(context, issue);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Works on the pager's attached children, and a failure on one child does not stop the others.
     */
    public void hideAllPages() {
        CustomScrollView scrollPage;
        int channelCount = pager.getChildCount();
        for (int i = 0; i < channelCount; i++) {
            try {
                scrollPage = ((CustomScrollView) ((FrameLayout) pager.getChildAt(i)).getChildAt(1));
                if (scrollPage != null) {
                    scrollPage.hideAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getPageMargin() {
        int padding;
        if (customIssue.hasVerticalPages()) {
            padding = getResources().getDimensionPixelSize(AppResources.DimenRes.VERTICAL_PAGE_MARGIN);
        } else {
            padding = getResources().getDimensionPixelSize(AppResources.DimenRes.HORIZONTAL_PAGE_MARGIN);
        }
        return padding;
    }

    @Override
    protected boolean isIssueDownloaded() {
        int downloadPercent = IssueFiles.getCustomDownloadPercent(context, customIssue);
        // Counts 99 percent or more as fully downloaded.
        return (downloadPercent >= 99);
    }

    @Override
    protected void startDownload() {
        // Skips starting when this issue is already downloading, so repeated calls do not queue
        // duplicate downloads.
        if (!issueDownloader.getDownloadService().getCustomIssueDownloader().isDownloading(customIssue)) {
            issueDownloader.getDownloadService().getCustomIssueDownloader().startDownload(customIssue, false, 0);
        }
    }

    @Override
    protected void onPageDownloaded(final int page) {
        Logger.verbose(LOG_TAG, "Loading custom page: " + page);
        delayHandler.removeCallbacksAndMessages(null);
        pageResumePending = true;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageResumePending = false;
                CustomScrollView scrollPage;
                for (FrameLayout pageLayout : pageLayouts) {
                    scrollPage = (CustomScrollView) pageLayout.getChildAt(1);
                    if (scrollPage.position == page) {
                        scrollPage.resumeAll();
                        break;
                    }
                }
            }
        }, PAGE_LOAD_DELAY_MS);

        CustomScrollView scrollPage;
        for (FrameLayout pageLayout : pageLayouts) {
            scrollPage = (CustomScrollView) pageLayout.getChildAt(1);
            if (scrollPage.position == page) {
                scrollPage.showAll();
                break;
            }
        }
    }

    @Override
    protected int getPageCount() {
        // Counts download pages, not the scroll pages the adapter uses.
        return customIssue.getNumDownloadPages();
    }

    @Override
    protected int getDownloadedPageCount() {
        return IssueFiles.countCustomPages(context, customIssue);
    }

    @Override
    protected int getThumbnailHeight() {
        return thumbnailList.getLayoutParams().height;
    }

    /**
     * Scroll views are found through their position field rather than by child order.
     */
    private class IssuePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the FrameLayout returned by instantiateItem. Its scroll view is released
            // before the container leaves both the pager and pageLayouts.
            FrameLayout pageContainer = (FrameLayout) object;
            CustomScrollView scrollPage;
            scrollPage = (CustomScrollView) pageContainer.getChildAt(1);
            scrollPage.release();
            container.removeView(pageContainer);
            pageLayouts.remove(pageContainer);
        }

        @Override
        public int getCount() {
            return customIssue.getScrollPages().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

			// Inflated unattached; it is added to the container further down with addView.
			FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context)
					.inflate(AppResources.LayoutIds.CUSTOM_SCROLL_PAGE, container, false);

			ProgressBar progressBar = (ProgressBar) frameLayout.findViewById(AppResources.IdRes.PROGRESS_BAR);
			// Indeterminate tint lists exist only on newer platforms, so the tint is applied only
			// where the device supports it.
			if (DeviceFeatures.supportsIndeterminateTint()) {
                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(
                        AppResources.ColorRes.PROGRESS_TINT)));
            }

			com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView scrollPage =
					new com.dorvavo.magclonerreader.reader.custombuild.CustomScrollView(context);

			// The position given here is what onPageDownloaded and page jumps later compare
			// against the pager item.
			scrollPage.configure(customIssue.getScrollPages().get(position), customIssue, pager,
                    pageNavigator, position, analytics);


			// Lets the starting page show and resume right away instead of waiting for a page
			// selection.
			if (!initialPageLoaded && position == initialPage) {
				initialPageLoaded = true;
				scrollPage.resumeAll();
				scrollPage.showAll();
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// && binds tighter than ||, so this reads (portrait and jump) or exactly one custom
			// page. The margin is added top and bottom.
			if (LayoutModeResolver.resolveLayoutMode(context) == LayoutModeResolver.LayoutMode.PORTRAIT &&
					customIssue.getScrollPages().get(position).getIsJump() ||
					customIssue.getScrollPages().get(position).getCustomPages().size() == 1) {
				//if we are in portrait and jumps are turned on OR if there is only 1 thing to scroll
				//then add a margin
				params.setMargins(0, computeMargin(), 0, computeMargin());
				scrollPage.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
            scrollPage.setLayoutParams(params);

            frameLayout.addView(scrollPage);
            pageLayouts.add(frameLayout);

            // Inserted at index 0, so the container's child order does not follow adapter
            // position.
            container.addView(frameLayout, 0);

            return frameLayout;
        }

		/**
		 * Example: standard res portrait (768x1004) in a 1080x1920 pager gives ratios 0.711 and
		 * 0.523, scale 0.711, resized height 1411, margin (1920-1411)/2 = 254.
		 */
		private int computeMargin() {
			int margin = 0;

			int width;
			int height;
			if (DeviceUtils.getScreenSize(context) == DeviceUtils.ScreenSize.HIGHRES) {
				//highres baseWidth = 1536
				//highres baseHeight = 2008
				width = customIssue.isLandscape() ? 2008 : 1536;
				height = customIssue.isLandscape() ? 1536 : 2008;
			} else {
				//standard res baseWidth = 768
				//standard res baseHeight = 1004
				width = customIssue.isLandscape() ? 1004 : 768;
				height = customIssue.isLandscape() ? 768 : 1004;
			}

			float widthRatio = width / (float) pager.getWidth();
			float heightRatio = height / (float) pager.getHeight();

			// Taking the larger ratio scales the base page so that both sides fit inside the
			// pager.
			float scaleFactor = Math.max(widthRatio, heightRatio);

			int resizedHeight = (int) (height / scaleFactor);

			// The margin is 0 when the scaled page already fills the pager height.
			if (pager.getHeight() > resizedHeight) {
				margin = (pager.getHeight() - resizedHeight) / 2;
			}

			return margin;
		}

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself, so identity is enough.
            return v == o;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }
    }

}
