/*
 * Fills in the welcome tour for a title with four pages: a welcome page, an epub, custom or print
 * page, a page using the PM strings, then a trial or purchase page. start passes the issue list
 * and subscription data through extras, and readIntentExtras reads them back before the base class
 * builds pages. The first issue drives the title, price, cover and best subscription. The issue
 * and subscription buttons on the purchase panel are clickable only on the last page. Buy,
 * subscribe and login each log an event and end the tour with result 6002, 6003 or 6004 for the
 * fragment that started it with request code 6001.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.views.WelcomeTourAnimatedView;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.pricing.SubscriptionPricing;
import com.dorvavo.magclonerreader.tracking.AnalyticsReporter;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public class ActivityWelcomeTourBranded extends ActivityWelcomeTourBase {

    /**
     * Page type values stored in the base class's page list; bindPageText switches on them.
     */
    public static final int PAGE_WELCOME = 0;
    public static final int PAGE_EPUB = 1;
    public static final int PAGE_CUSTOM = 2;
    public static final int PAGE_PRINT = 3;
    public static final int PAGE_PM = 4;
    public static final int PAGE_TRIAL = 5;
    public static final int PAGE_PURCHASE = 6;

    private static final String KEY_ISSUES = "issues";
    private static final String KEY_SUBSCRIPTIONS = "subs";

    /**
     * Read from the intent; the code always uses index 0, so the list must not be empty.
     */
    private ArrayList<Issue> issues;
    /**
     * May be null; every use checks it before reading subscription data.
     */
    private GetSubscriptions.GetSubscriptionsValue subscriptions;
    private WelcomeTourAnimatedView animatedView;

    private ImageView purchaseImage;
    private Button issueButton;
    private Button subscriptionButton;

    /**
     * Only the subscription value is put into the extras, not the whole GetSubscriptions object.
     * The fragment receives 6002, 6003 or 6004 in onActivityResult.
     */
    public static void start(@NonNull final BaseFragment fragment,
                             @NonNull final ArrayList<Issue> issues,
                             @NonNull final GetSubscriptions getSubscriptions) {
        Intent i = new Intent(fragment.getContext(), ActivityWelcomeTourBranded.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList(KEY_ISSUES, issues);
        b.putParcelable(KEY_SUBSCRIPTIONS, getSubscriptions.value);
        i.putExtras(b);
        fragment.startActivityForResult(i, 6001);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome_tour_branded;
    }

    @Override
    protected void readIntentExtras() {
        issues = getIntent().getParcelableArrayListExtra(KEY_ISSUES);
        subscriptions = getIntent().getParcelableExtra(KEY_SUBSCRIPTIONS);
    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();

        // The animated view is looked up here so it exists before initPages calls setupPages.
        animatedView = (WelcomeTourAnimatedView) findViewById(R.id.fragment_branded_welcome_animated_view);
    }

    @Override
    protected void initPages() {
        super.initPages();
        // Runs after the base class has built the page list, so the animated view gets the same
        // page types as the pager.
        animatedView.setupPages(getPageTypes(), issues);
    }

    @Override
    protected void setupPurchaseButtons() {
        purchaseImage = (ImageView) findViewById(R.id.welcome_tour_purchasing_image);
        // The purchase panel shows the first issue's cover and price.
        ImageLoader.getInstance(context).loadImage(issues.get(0).getMidCoverUrl(), purchaseImage);

        issueButton = (Button) findViewById(R.id.welcome_tour_purchasing_btn_issue);
        issueButton.setText(issues.get(0).getHumanPrice());
        issueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBuyIssueClicked();
            }
        });

        subscriptionButton = (Button) findViewById(R.id.welcome_tour_purchasing_btn_sub);
        TextView textViewSub = (TextView) findViewById(R.id.welcome_tour_purchasing_text_sub2);

        SubsInfoAppData sub = null;
        if (subscriptions != null) {
            // The best subscription is chosen for the first issue; without subscription data, sub
            // stays null and the subscription controls are hidden.
            sub = subscriptions.getBestSubscription(issues.get(0));

        }

        if (sub != null) {

            // The button label depends only on whether the best subscription has a free trial.
            if (sub.hasFreeTrial()) {
                subscriptionButton.setText(R.string.subscriptions_free_trial);
            } else {
                subscriptionButton.setText(R.string.subscriptions_view_offers);
            }
            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClicked();
                }
            });

            SubscriptionPricing pricing = new SubscriptionPricing(sub, issues.get(0),
                    subscriptions.getFrequency());

            // The per-issue price line is shown only for savings above 5 percent. For example, a
            // 10 percent saving shows the line and a 5 percent saving clears it.
            if (pricing.getSavingPercent() > 5) {
                String issuePrice = pricing.getPricePerIssue();
                // The plural form is chosen by the number of subscriptions in the list, and the
                // per-issue price is filled into the format.
                String description2
                        = String.format(getResources().getQuantityString(
                        R.plurals.subscriptions_issues_from,
                        subscriptions.getListSubsInfoAppData().size())
                        , issuePrice);

                textViewSub.setText(description2);
            } else {
                textViewSub.setText("");
            }
        } else {
            // Without a best subscription, both the subscription text and its button are removed
            // from the layout.
            textViewSub.setVisibility(View.GONE);
            subscriptionButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected ArrayList<Integer> buildPageTypes() {
        // Always builds exactly four entries, so the last page index is 3 and the base class's
        // slide events 1 to 4 cover every page.
        ArrayList<Integer> views = new ArrayList<>();
        views.add(PAGE_WELCOME);

        // Epub takes priority; because hasEpub is false on small screens, the custom page can only
        // appear on small screens.
        if (hasEpub()) {
            // Show a page on the 'e' offerings
            views.add(PAGE_EPUB);
        } else if (hasCustomIssues()) {
            // Show a page on the custom issues on mobile
            views.add(PAGE_CUSTOM);
        } else {
            // Show a print page if no 'e' offerings
            views.add(PAGE_PRINT);
        }

        views.add(PAGE_PM);

        // The last page depends on whether any subscription offers a trial, not only the best one
        // used by the purchase buttons.
        if (hasFreeTrialSubscription()) {
            views.add(PAGE_TRIAL);
        } else {
            views.add(PAGE_PURCHASE);
        }

        return views;

    }

    /**
     * Return true if the first issue has an epub edition and the screen is not small.
     */

    private boolean hasEpub() {
        // Requires a screen that is not small and the first issue to have an epub.
        return !DeviceUtils.isSmallScreen(context) &&
                issues.get(0).getHasEPub();
    }

    private boolean hasCustomIssues() {

        // Checked only on small screens; true as soon as any issue is custom.
        if (DeviceUtils.isSmallScreen(context)) {
            for (Issue issue : issues) {
                if (issue.isCustom()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines if a trial subscription can be shown based on the subscriptions
     * for the current issues and if they have a free trial.
     */

    private boolean hasFreeTrialSubscription() {

        // Returns false when the data is null or the list is null or empty; otherwise true if any
        // subscription has a free trial.
        if (subscriptions != null &&
                subscriptions.getListSubsInfoAppData() != null &&
                subscriptions.getListSubsInfoAppData().size() > 0) {

            for (SubsInfoAppData sub : subscriptions.getListSubsInfoAppData()) {
                if (sub.hasFreeTrial()) {
                    return true;
                }
            }
        }

        return false;
    }

    private int getTrialLengthDays2() {
        // Returns 0 days when the subscription data, the issues or the best subscription is
        // missing.
        if (subscriptions == null
                || issues == null
                || subscriptions.getBestSubscription(issues.get(0)) == null) {
            return 0;
        }
        return subscriptions.getBestSubscription(issues.get(0)).getTrialLengthDays();
    }

    private void onBuyIssueClicked() {

        tracker.trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeIssuePressed,
                Integer.valueOf(AppHelper.getTitleId(context)), context.getResources().getConfiguration());

        // The result code tells the caller the user chose to buy an issue.
        setResult(6002);
        finishTour();
    }

    private void onSubscribeClicked() {

        tracker.trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeSubscriptionPressed,
                Integer.valueOf(AppHelper.getTitleId(context)), context.getResources().getConfiguration());

        // The result code tells the caller the user chose to subscribe.
        setResult(6003);
        finishTour();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when AccountManager2.canOfferLogin returns true; otherwise there
        // are no menu items.
        if (AccountManager2.canOfferLogin(context)) {
            getMenuInflater().inflate(R.menu.welcome_tour, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Choosing login sends its event and ends the tour with result 6004; the call to super
        // still runs afterwards.
        if (item.getItemId() == R.id.menu_welcome_login) {
            tracker.trackEvent(AnalyticsReporter.AnalyticsEvent.WelcomeLogin,
                    Integer.valueOf(AppHelper.getTitleId(context)), context.getResources().getConfiguration());

            setResult(6004);
            finishTour();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateForPage(final int position) {
        // The animated view follows every page selection.
        animatedView.updatePage(position);

        // The purchase controls take taps only on the last page, where the purchase panel is fully
        // shown, so hidden or half-faded controls cannot be tapped earlier.
        if (position == getPageTypes().size() - 1) {
            issueButton.setClickable(true);
            subscriptionButton.setClickable(true);
            purchaseImage.setClickable(true);
        } else {
            issueButton.setClickable(false);
            subscriptionButton.setClickable(false);
            purchaseImage.setClickable(false);
        }
    }

    @Override
    protected void bindPageText(final int viewItem, TextView header, TextView description,
                                TextView subTitle) {
        switch (viewItem) {

            case PAGE_WELCOME:
                // The welcome header puts the first issue's title name into the format string.
                header.setText(String.format(getString(R.string
                                .welcome_tour_page_welcome_header),
                        issues.get(0).getTitleName()));
                description.setText(R.string.welcome_tour_page_welcome_description);
                // Every page type sets all three text views, so each page shows only the text
                // meant for its type.
                subTitle.setText("");
                break;

            case PAGE_EPUB:
                header.setText(R.string.welcome_tour_page_epub_header);
                description.setText(R.string.welcome_tour_page_epub_description);
                subTitle.setText("");
                break;

            case PAGE_CUSTOM:
                header.setText(R.string.welcome_tour_page_custom_header);
                description.setText(R.string.welcome_tour_page_custom_description);
                subTitle.setText("");
                break;

            case PAGE_PRINT:
                header.setText(R.string.welcome_tour_page_print_header);
                description.setText(R.string.welcome_tour_page_print_description);
                subTitle.setText("");
                break;

            case PAGE_PM:
                header.setText(R.string.welcome_tour_page_pm_header);
                description.setText(R.string.welcome_tour_page_pm_description);
                subTitle.setText("");
                break;

            case PAGE_TRIAL:
                header.setText(R.string.welcome_tour_page_purchase_trial_header);
                // Puts the trial length in days into the description; it shows 0 when
                // getTrialLengthDays2 finds no best subscription.
                description.setText(String.format(getString(R.string
                        .welcome_tour_page_purchase_trial_description), getTrialLengthDays2()));
                subTitle.setText(R.string.welcome_tour_page_purchase_trial_subtitle);
                break;

            case PAGE_PURCHASE:
                header.setText(R.string.welcome_tour_page_purchase_header);
                description.setText(R.string.welcome_tour_page_purchase_description);
                subTitle.setText("");
                break;
        }
    }

    @Override
    protected void animatePurchaseRoot(final int position, final float positionOffset,
                                       final int positionOffsetPixel) {
        super.animatePurchaseRoot(position, positionOffset, positionOffsetPixel);
        // On every scroll, the panel fade from the base class runs first, then the animated view
        // gets the same position and offset.
        animatedView.animatePage(position, positionOffset, positionOffsetPixel);
    }

}
