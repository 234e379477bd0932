/*
 * Runs a portrait-only, swipeable welcome tour with skip and next buttons, a circle page indicator
 * and a purchase panel that fades in before the last page. onCreate calls the subclass hooks in a
 * fixed order: getLayoutId for the content view, readIntentExtras, then setUpToolbar for the
 * shared views, then initPages. initPages takes the page type list from buildPageTypes, and the
 * pager adapter and the page-change listener read that list. Subclasses fill page text through
 * bindPageText, react to page changes through updateForPage, and close through finishTour. Skip,
 * last-page swipes and page views are reported to the analytics tracker.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.tracking.AnalyticsReporter;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public abstract class ActivityWelcomeTourBase extends BaseActivity {

    protected static final String LOG_TAG = "ActivityWelcome";
    protected Context context;
    protected AnalyticsTracker2 tracker;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private Button skipButton;
    private Button nextButton;
    private LinearLayout purchaseRoot;
    /**
     * Ordered page types from buildPageTypes; the list size is the page count, and its last index
     * counts as the final page throughout.
     */
    private ArrayList<Integer> pageTypes;

    protected void setupWindowLayout() {
        if (DeviceFeatures.isFeatureEnabled()) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass and must be set before setUpToolbar looks up its
        // views.
        setContentView(getLayoutId());
        // Locks the tour to portrait while still following the sensor between portrait and
        // upside-down portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setupWindowLayout();
        context = this;

        // Runs before initPages, so buildPageTypes and setupPurchaseButtons can use the data read
        // from the intent.
        readIntentExtras();
        setUpToolbar();
        // Needs the views found in setUpToolbar, so it must follow it.
        initPages();
        tracker = DeviceUtils.createTracker(this);
    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();

        viewPager = (ViewPager) findViewById(R.id.fragment_branded_welcome_viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(
                R.id.fragment_branded_welcome_circlepageindicator);
        skipButton = (Button) findViewById(R.id.fragment_branded_welcome_button_skip);
        nextButton = (Button) findViewById(R.id.fragment_branded_welcome_button_next);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the 1-based page number on which the user skipped. For example, skipping
                // on the first page reports 1.
                tracker.trackEventWithPage(
                        AnalyticsReporter.AnalyticsEvent.WelcomeSkipPressed,
                        Integer.valueOf(AppHelper.getTitleId(context)),
                        context.getResources().getConfiguration(), viewPager.getCurrentItem() + 1
                );
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page until the last page type; on the last page the same button
                // closes the tour.
                if (viewPager.getCurrentItem() < pageTypes.size() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        });

        // When DeviceFeatures reports the feature enabled, the status bar is made translucent.
        if (DeviceFeatures.isFeatureEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        purchaseRoot = (LinearLayout) findViewById(R.id.welcome_tour_purchasing_root);
    }

    protected void initPages() {
        // The page list must exist before the adapter is set, because getCount and instantiateItem
        // read it at once.
        pageTypes = buildPageTypes();
        setupViewPager();
        setupPurchaseButtons();
    }

    private void setupViewPager() {
        viewPager.setAdapter(new WelcomeTourPagerAdapter());
        pageIndicator.setViewPager(viewPager);
        // The listener is set on the indicator after setViewPager binds it to the pager, so the
        // callbacks here follow pager scrolls and selections.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
                animatePurchaseRoot(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(final int position) {

                // On the last page the next button reads as done and skip fades out over 200 ms.
                if (position == pageTypes.size() - 1) {
                    nextButton.setText(R.string.welcome_tour_done);

                    ObjectAnimator anim = ObjectAnimator.ofFloat(skipButton,
                            "alpha", 1f, 0f);
                    anim.setDuration(200);
                    anim.start();
                } else {
                    nextButton.setText(R.string.welcome_tour_next);
                    // Skip fades back in only if it was fully hidden, so it is not restarted at
                    // every page change.
                    if (skipButton.getAlpha() == 0) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(skipButton,
                                "alpha", 0f, 1f);
                        anim.setDuration(200);
                        anim.start();
                    }

                }

                // The subclass hook runs on every selection, before the analytics event for that
                // slide is sent.
                updateForPage(position);

                AnalyticsReporter.AnalyticsEvent type = null;

                // Only positions 0 to 3 have slide events; any later position leaves type null and
                // nothing is sent.
                switch (position) {
                    case 0:
                        type = AnalyticsReporter.AnalyticsEvent.WelcomeSlide1;
                        break;
                    case 1:
                        type = AnalyticsReporter.AnalyticsEvent.WelcomeSlide2;
                        break;
                    case 2:
                        type = AnalyticsReporter.AnalyticsEvent.WelcomeSlide3;
                        break;
                    case 3:
                        type = AnalyticsReporter.AnalyticsEvent.WelcomeSlide4;
                        break;
                }

                if (type != null) {
                    tracker.trackEvent(type,
                            Integer.valueOf(AppHelper.getTitleId(context)),
                            context.getResources().getConfiguration());
                }
            }

            @Override
            public void onPageScrollStateChanged(final int i) {

            }
        });
    }

    protected abstract int getLayoutId();

    /**
     * Called from onCreate before the views and pages are built.
     */
    protected abstract void readIntentExtras();

    /**
     * Called at the end of initPages, after the pager and indicator are set up.
     */
    protected abstract void setupPurchaseButtons();

    protected void finishTour() {
        // Runs the activity's exit transition where the platform supports it, otherwise just
        // finishes.
        ActivityCompat.finishAfterTransition(this);
    }

    public ArrayList<Integer> getPageTypes() {
        return pageTypes;
    }

    /**
     * Animate the pager transitioning to the purchasing page
     *
     * @param position            Position
     * @param positionOffset      Position Offset
     * @param positionOffsetPixel Position offset pixels
     */

    protected void animatePurchaseRoot(final int position, final float positionOffset,
                                       final int positionOffsetPixel) {
        // Acts only while scrolling from the second-to-last page toward the last one. Alpha
        // follows the scroll offset, and scale runs from 0.5 to 1: an offset of 0.5 gives alpha
        // 0.5 and scale 0.75, and an offset of 1 makes the panel fully shown.
        if (position == getPageTypes().size() - 2) {
            purchaseRoot.setAlpha(positionOffset);
            purchaseRoot.setScaleX(0.5f + (positionOffset / 2));
            purchaseRoot.setScaleY(0.5f + (positionOffset / 2));
        }
    }

    protected abstract void updateForPage(final int position);

    protected abstract void bindPageText(final int viewItem, TextView header, TextView description,
                                         TextView subTitle);

    protected abstract ArrayList<Integer> buildPageTypes();

    private class WelcomeTourPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One tour page per entry in the page type list.
            return getPageTypes().size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // A fresh text page is inflated for each position; its content depends only on the
            // page type at that position.
            View textDescriptionView = LayoutInflater.from(context).inflate(R.layout.item_branded_welcome_text, null);

            TextView header = (TextView) textDescriptionView.findViewById(
                    R.id.item_branded_welcome_text_header);
            TextView description = (TextView) textDescriptionView.findViewById(
                    R.id.item_branded_welcome_text_description);
            TextView subTitle = (TextView) textDescriptionView.findViewById(R.id.item_branded_welcome_text_subtitle);

            // The adapter position selects the page type, and bindPageText fills the page from
            // that type.
            int viewItem = pageTypes.get(position);

            Log.v(LOG_TAG, "View item = " + viewItem);

            bindPageText(viewItem, header, description, subTitle);

            container.addView(textDescriptionView);
            return textDescriptionView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object object) {
            // instantiateItem returned the inflated view itself, so the object can be removed as a
            // View.
            container.removeView((View) object);
        }
    }

}
