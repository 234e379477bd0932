/*
 * Walks an unowned paid issue from the home grid into its popup, then its preview, and back again,
 * checking what each screen shows and returns. setUp points the app at the server and replaces the
 * static billing service with one that prices the issue's SKU; tearDown puts a plain service back.
 * openHome binds the download service, adds the Google account, launches the home, waits for its
 * store loading screen to go and drains the intents started so far. until and loaded are the
 * polling helpers: until moves the main looper's clock on at each poll, and loaded counts image
 * slots that hold a loaded drawable.
 */
package com.dorvavo.magclonerbase.ui.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.disastersurvival.StubServer;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.activities.ActivityPreview;
import com.dorvavo.magclonerbase.views.PurchasePageView;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Issue popup and preview as the home opens them for an unowned paid issue (5002). */
@RunWith(RobolectricTestRunner.class)
public class PopupIssueTest {

    /**
     * Product id that the overriding billing service prices. It has to match the id the app
     * queries for issue 5002.
     */
    private static final String SKU = "com.dorvavo.disastersurvival.issue5002";

    @Before
    public void setUp() throws Exception {
        StubServer.pointAppAtIt();
        // Play knows the issue's price (the billing stand-in still sells nothing)
        IInAppBillingService.Stub.standIn = new UnpaidBillingService() {
            @Override
            public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
                Bundle result = super.getSkuDetails(api, pkg, type, skus);
                // Only a request naming this SKU gets the extra entry; any other query gets the
                // parent's answer unchanged.
                if (skus.getStringArrayList("ITEM_ID_LIST").contains(SKU)) {
                    // The entry is appended to the list the parent already built, as a JSON string
                    // whose price text, £2.99, is what the popup and purchase page are expected to
                    // show.
                    result.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"" + SKU
                            + "\",\"price\":\"£2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"GBP\"}");
                }
                return result;
            }
        };
    }

    @After
    public void tearDown() {
        // standIn is static, so without this reset the priced service would stay in place for
        // later tests.
        IInAppBillingService.Stub.standIn = new UnpaidBillingService();
    }

    @Test
    public void popupShowsIssueAndPreviewPagesAndReturnsTheBuy() throws Exception {
        ActivityBrandedHome home = openHome("popup" + System.nanoTime() + "@gmail.com");
        GridView grid = home.findViewById(R.id.homepage_gridView);
        int pos = 0;
        while (((Issue) grid.getItemAtPosition(pos)).getId() != 5002) pos++;
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, 0);

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PopupIssue.class.getName(), started.intent.getComponent().getClassName());
        // The popup is built from the intent the home started for a result, so it gets the same
        // extras the home passed.
        PopupIssue popup = Robolectric.buildActivity(PopupIssue.class, started.intent).setup().get();
        assertEquals("Issue 2: Shelter", ((TextView) popup.findViewById(R.id.popup_issue_textview_title)).getText().toString());
        assertEquals("£2.99", ((Button) popup.findViewById(R.id.popup_issue_button_buy_issue)).getText().toString());
        RecyclerView strip = popup.findViewById(R.id.popup_issue_recyclerview_preview);
        assertEquals(3, strip.getAdapter().getItemCount());
        // All three thumbnails must be laid out and showing a loaded image before the strip is
        // used; the adapter count alone does not show that the images have arrived.
        until(() -> strip.getChildCount() == 3 && loaded(strip, R.id.popup_issue_thumbnail_imageview, 3));

        // Shared to a social app, the cover goes out as a content Uri that the app may read.
        ResolveInfo social = new ResolveInfo();
        social.activityInfo = new ActivityInfo();
        social.activityInfo.packageName = "com.twitter.android";
        social.activityInfo.name = "com.twitter.android.Composer";
        social.nonLocalizedLabel = "Twitter";
        // A resolver entry for plain-text ACTION_SEND gives the package manager a social app to
        // report, so the share has an app to target.
        shadowOf(popup.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), social);
        // Sharing is tried only after the cover shows a bitmap.
        until(() -> ((ImageView) popup.findViewById(R.id.popup_issue_imageview_cover)).getDrawable() instanceof BitmapDrawable);
        shadowOf(popup).clickMenuItem(R.id.menu_share_single);
        // The chooser's first initial intent is taken as the one built for the registered app.
        Intent toSocial = (Intent) shadowOf(popup).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri cover = toSocial.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", cover.getScheme());
        // Reading one byte through the popup's content resolver shows the Uri resolves to real
        // data; read returns -1 only when the stream is empty.
        try (InputStream in = popup.getContentResolver().openInputStream(cover)) {
            assertTrue(in.read() != -1);
        }

        // Clicking the second thumbnail, index 1, opens the preview at that page, as the
        // getCurrentItem check confirms.
        strip.getChildAt(1).performClick();
        Intent previewIntent = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPreview.class.getName(), previewIntent.getComponent().getClassName());
        ActivityPreview preview = Robolectric.buildActivity(ActivityPreview.class, previewIntent).setup().get();
        ViewPager pager = preview.findViewById(R.id.previewViewPager);
        // Four pages for three thumbnails: the test expects the purchase page after the preview
        // images, at index 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // At least two of the pager's children must show a loaded preview image before the pager
        // is moved.
        until(() -> loaded(pager, R.id.previewItemImage, 2));
        pager.setCurrentItem(3, false);
        // Idling lets the pager create the views for page 3 before its children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        PurchasePageView purchase = null;
        // The purchase page is found by its type among the pager's children, not by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof PurchasePageView) purchase = (PurchasePageView) pager.getChildAt(i);
        }
        ArrayList<View> buy = new ArrayList<>();
        // The buy control is found by its price text, the same £2.99 the billing service reported.
        purchase.findViewsWithText(buy, "£2.99", View.FIND_VIEWS_WITH_TEXT);
        buy.get(0).performClick();
        assertTrue(preview.isFinishing());
        // The preview finishes with 3001 after the buy, and the popup is expected to pass that
        // same code on.
        assertEquals(3001, shadowOf(preview).getResultCode());

        // Robolectric does not deliver the result itself, so the preview's code and intent are fed
        // to the popup by hand.
        shadowOf(popup).receiveResult(previewIntent, 3001, shadowOf(preview).getResultIntent());
        assertTrue(popup.isFinishing());
        assertEquals(3001, shadowOf(popup).getResultCode());
        // The popup's result carries the Issue as a parcelable under "issue", and its id must
        // still be 5002.
        assertEquals(5002, ((Issue) shadowOf(popup).getResultIntent().getParcelableExtra("issue")).getId());
    }

    /** The home and the image loader post delayed work, so the clock is moved on while waiting. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each poll advances the main looper by 100 ms and runs whatever falls due before checking
        // done, so delayed posts fire without real waiting.
        StubServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private static boolean loaded(ViewGroup root, int imageId, int count) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            // findViewById also matches the child itself, so a child that is the image view is
            // counted too.
            ImageView image = root.getChildAt(i).findViewById(imageId);
            // Both a BitmapDrawable and a TransitionDrawable count as loaded; no drawable, or any
            // other kind, does not. For example, with 3 children of which 2 hold bitmaps and count
            // 3, n ends at 2 and the result is false.
            if (image != null && (image.getDrawable() instanceof BitmapDrawable || image.getDrawable() instanceof TransitionDrawable)) n++;
        }
        return n >= count;
    }

    private static ActivityBrandedHome openHome(String account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.bindDownloadService();
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        ActivityBrandedHome home = StubServer.launch(new Intent(), account).get();
        // The wait ends when the store loading screen exists and is GONE; while the view is
        // absent, polling goes on.
        until(() -> home.findViewById(R.id.storePurchaseLoadingScreen) != null
                && home.findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE);
        // Empties the queue of intents started for a result during launch, so the next one read is
        // the popup that the grid click starts.
        while (shadowOf(home).getNextStartedActivityForResult() != null) { }
        return home;
    }
}
