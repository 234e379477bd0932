/*
 * Shows a swipeable preview of an issue's preview pages, sometimes followed by a purchase page,
 * and reports the user's choice back to the caller as an activity result. start packs the issue,
 * magazine, subscription flag and start page into extras. onCreate unpacks them and decides
 * whether the purchase page is added. setUpToolbar then builds the pager, its adapter and an
 * underline indicator, and moves to the start page. PreviewPagerAdapter reads issue,
 * showPurchaseButton and the shared toDisplayIndex mapping, so these must be set before
 * setUpToolbar runs.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.views.PurchasePageView;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.viewpagerindicator.UnderlinePageIndicator;

public class ActivityPreview extends BaseActivity

{

    /**
     * Extras keys shared by start, which writes them, and onCreate, which reads them back.
     */
    private static final String KEY_SHOW_SUBSCRIPTIONS = "keyshowsubs";
    private static final String KEY_START_PAGE = "keystartpage";
    public Magazine magazine;
    public Activity hostActivity;
    int startPage;
    private Context context;
    private Issue issue;
    private AnalyticsTracker2 sessionTracker;
    /**
     * True when the adapter adds one purchase page after the preview pages; set in onCreate before
     * the adapter is created.
     */
    private boolean showPurchaseButton;
    private boolean showSubscriptions;
    /**
     * Given to every PurchasePageView the adapter creates, so a purchase or cancel on the last
     * page closes this activity with a result for the caller.
     */
    private PurchasePageView.ActionListener actionListener = new PurchasePageView.ActionListener() {
        @Override
        public void onPurchaseIssue() {
            // Returns the previewed issue to the caller with result code 3001 so the caller knows
            // which issue to buy.
            Intent i = new Intent();
            i.putExtra("issue", issue);
            setResult(3001, i);
            finish();
        }

        @Override
        public void onCancel() {
            // Cancelling sets result 3004 without extras before closing.
            setResult(3004);
            finish();
        }
    };

    /**
     * The three-argument startActivityForResult that takes an options Bundle needs API 16; the
     * bundle carries a scale-up animation from the given view.
     */
    @TargetApi(16)
    public static void start(Activity activity, Issue issue, Magazine magazine, boolean showSubscriptions, int startPage, View view) {
        Intent i = new Intent(activity, ActivityPreview.class);
        Bundle b = new Bundle();
        b.putParcelable("issue", issue);
        b.putParcelable("magazine", magazine);
        b.putBoolean(KEY_SHOW_SUBSCRIPTIONS, showSubscriptions);
        b.putInt(KEY_START_PAGE, startPage);
        i.putExtras(b);
        // Request code 1001 is the code the caller sees with the 3001 or 3004 result set by
        // actionListener.
        activity.startActivityForResult(i, 1001, AnimationOptions.makeScaleUpBundle(view));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        this.hostActivity = this;
        context = this;

        try {
            Bundle b = getIntent().getExtras();
            // Without extras there is no issue to preview, so the activity closes at once.
            if (b == null) {
                finish();
                return;
            }

            issue = (Issue) b.getParcelable("issue");
            magazine = (Magazine) b.getParcelable("magazine");
            showSubscriptions = b.getBoolean(KEY_SHOW_SUBSCRIPTIONS);
            startPage = b.getInt(KEY_START_PAGE);
        } catch (Exception e) {

            if (issue == null) {
                finish();
            }
        }

        // If no magazine was passed, one is built from the app context, so the purchase page
        // always gets a non-null magazine.
        if (magazine == null) {
            magazine = AppHelper.createMagazine(context);
        }

        // A purchase page is added only for priced issues (tier above 0) and only when AppHelper
        // does not report a special edition build.
        showPurchaseButton = issue.getPricingTier() > 0 && !AppHelper.isSpecialEdition(this);
        // Must come after issue, startPage and showPurchaseButton are set, because it creates the
        // adapter and looks up the start page.
        setUpToolbar();

        if (AppHelper.isPocketmagsApp(context)) {
            getSupportActionBar().setTitle(issue.getTitleAndName());
        }
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

        // Only on a fresh launch, so the tooltip does not appear again when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            showPreviewTooltip();
        }

        // Flushed in onPause, so the tracker must exist before the activity first pauses.
        sessionTracker = DeviceUtils.createTracker(context);

    }

    private void showPreviewTooltip() {
        // The dialog is shown only when the preference call returns false; OK just dismisses it.
        if (!AppPreferences.consumeShowTooltipPreview(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(R.string.tooltip_preview_message).setTitle(R.string.tooltip_preview_title);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();

        //show the actionBar up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Pager setup lives here, so it runs during onCreate after the extras have been read.
        final ViewPager pager = (ViewPager) findViewById(R.id.previewViewPager);
        final PreviewPagerAdapter adapter = new PreviewPagerAdapter();
        pager.setAdapter(adapter);
        final UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator) findViewById(R.id.previewUnderlinePageIndicator);
        pageIndicator.setViewPager(pager);
        // Finds the index of startPage among the issue's preview page numbers and passes that
        // index, mapped for reading direction, to the indicator. For example, pages [2, 5, 9] with
        // startPage 5 give index 1. If no page matches, the indicator is left unchanged.
        for (int i = 0; i < issue.getPreviewPages().size(); i++) {
            if (issue.getPreviewPages().get(i) == startPage) {
                pageIndicator.setCurrentItem(toDisplayIndex(i));
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean value;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }

        return value;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pushes pending analytics out whenever the screen leaves the foreground.
        sessionTracker.flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Maps a pager position to a preview page index. For right-to-left issues the order is
     * reversed: with 5 preview pages, position 0 maps to 4 and position 4 maps to 0. Math.max
     * keeps the result at 0 or above, so position 5 gives 0 rather than -1.
     */
    private int toDisplayIndex(final int position) {
        // If the issue is right to left then show the pages in reverse order
        return issue.getIsRtl() ? Math.max(0, issue.getPreviewPages().size() - 1 - position) : position;
    }

    /**
     * Builds one view per pager position: an image view for each preview page, plus a trailing
     * PurchasePageView when showPurchaseButton is set.
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public PreviewPagerAdapter() {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Removes the page view only when it is a FrameLayout or a PurchasePageView; other
            // objects stay in the pager.
            if (view instanceof FrameLayout) {
                ((ViewPager) collection).removeView((FrameLayout) view);
            } else if (view instanceof PurchasePageView) {
                ((ViewPager) collection).removeView((PurchasePageView) view);
            }
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            // One extra position for the purchase page. For example, 5 preview pages give a count
            // of 6.
            return showPurchaseButton ?
                    issue.getPreviewPages().size() + 1 : issue.getPreviewPages().size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            Object v;
            // Maps the position once; the mapped index picks both the purchase branch and the
            // preview image URL.
            int i = toDisplayIndex(position);
            // Left to right with 5 previews and a purchase page, the count is 6, so position 5
            // gives i = 5 >= 5 and builds the purchase page.
            if (i >= getCount() - 1 && showPurchaseButton) {
                int page = 8;
                try {
                    // The purchase page gets the page number after the last preview page. For
                    // example, previews [1, 2, 3] give 4. If the lookup throws, for instance
                    // because the list is empty, the starting value of 8 is kept.
                    page = issue.getPreviewPages().get(issue.getPreviewPages().size() - 1) + 1;
                } catch (Exception e) {
                }
                PurchasePageView b = new PurchasePageView(context, null);
                v = b;
                b.setup(issue, magazine, hostActivity, page, actionListener, showSubscriptions);
                ((ViewPager) collection).addView(b, 0);
            } else {
                v = inflater.inflate(R.layout.list_item_preview, null);
                ImageView iv = (ImageView) ((View) v).findViewById(R.id.previewItemImage);
                // Each preview image loads asynchronously by mapped page index; isCustomOnly
                // selects which URL variant getPreviewPageUrl builds.
                imageLoader.loadImage(issue.getPreviewPageUrl(i, issue.isCustomOnly()), iv);
                ((ViewPager) collection).addView((View) v, 0);
            }
            return v;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so a plain identity check
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }
    }
}
