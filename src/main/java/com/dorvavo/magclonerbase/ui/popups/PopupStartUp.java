package com.dorvavo.magclonerbase.ui.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.ui.PopupBase;

/**
 * PopupStartUp is a welcome popup that offers a subscription (or a free sample issue when no
 * subscription data is given), with options to restore purchases or go to the home screen.
 */
public class PopupStartUp extends PopupBase {

    /**
     * Keys for the intent extras; start() writes them and onCreate() reads them, so both sides
     * must use the same key.
     */
    private static final String SUBS_KEY = "subs";
    private static final String ISSUE_KEY = "issue";

    private GetSubscriptions.GetSubscriptionsValue subscriptions;
    private Issue issue;

    /**
     * Set at the end of onCreate; finish() measures its delay from this moment.
     */
    private long openedAtMillis;
    private static final long FINISH_DELAY_MS = 3000;


    private ImageView coverImage;
    private TextView titleView;
    private TextView descriptionView;
    private Button offerButton;
    private Button restoreButton;
    private Button homeButton;


    private Context context;

    /**
     * Set by every button before it calls finish(), so a chosen option always closes the popup
     * right away, whatever the delay.
     */
    private boolean choseOption = false;



    /**
     * Fire up this dialog
     * The offer text depends on whether the subscriptions have a free trial
     * Pass in null for subs to offer the issue as a free sample instead
     *
     * @param fragment fragment that receives the result
     * @param issue issue whose cover is shown
     * @param subs subscription data, or null
     */
    public static void start(Fragment fragment, Issue issue, @Nullable GetSubscriptions.GetSubscriptionsValue subs){
        Activity activity = fragment.getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, PopupStartUp.class);
            // pass the data
            intent.putExtra(SUBS_KEY, subs);
            intent.putExtra(ISSUE_KEY, issue);
            // 1002 is the request code the calling fragment sees in onActivityResult. If the
            // fragment is detached and has no activity, nothing is started.
            fragment.startActivityForResult(intent, 1002);
        }
    }

    /**
     * Overload for the case where subs is null
     * @param fragment fragment that receives the result
     * @param issue issue whose cover is shown
     */
    public static void start(Fragment fragment, Issue issue){
        start(fragment, issue, null);
    }








    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_startup);
        setCompactDialogLayout();

        setUpToolbar();

        context = this;

        bindViews();

        // A null extra is expected here: start() without subs stores null, and that choice leads
        // to the sample-issue branch.
        subscriptions = getIntent().getParcelableExtra(SUBS_KEY);
        issue = getIntent().getParcelableExtra(ISSUE_KEY);

        if(subscriptions != null){
            // subscription offer
            bindSubscriptionOffer();
        } else {
            // no valid subscription;
            bindSampleIssue();
        }

        // Both branches read issue, so a null issue extra would fail here as well.
        loadCover();


        // hide the up button
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // Stamped after the views are bound, so the delay runs from when the popup is ready, not
        // from the launch.
        openedAtMillis = System.currentTimeMillis();

        AnalyticsTracker.trackSimpleEvent(this, "WelcomeDialog", "Shown");
    }



    private void bindSubscriptionOffer(){
        boolean hasFreeTrial = subscriptions.hasFreeTrial();

        if(hasFreeTrial){
            // show number of free issues
            if(subscriptions.getFreeIssueForTrial() > 1)
                titleView.setText(getResources().getQuantityString(R.plurals.popup_startup_get_x_freeissues, subscriptions.getFreeIssueForTrial(), subscriptions.getFreeIssueForTrial()));
            else{
                // free issue 1
                titleView.setText(getString(R.string.popup_startup_get_latest_issue_free));
            }

            descriptionView.setText(getString(R.string.popup_startup_start_trial_sub_description));

        } else {
            titleView.setText(getString(R.string.popup_startup_subscribe_save));
            descriptionView.setText(getString(R.string.popup_start_subscription_description));
        }

        offerButton.setText(subscriptions.getSubButtonText());
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choseOption = true;
                AnalyticsTracker.trackEventWithLabel(context, "WelcomeDialog", "SelectedOption", "Subscription");
                // 3004 tells the caller the subscription offer was taken. No subscription data
                // goes back with it.
                setResult(3004);
                finish();
            }
        });
    }


    private void bindSampleIssue(){
        // no valid subscription, show free sample issue
        if(issue.isSpecial()){
            titleView.setText(getString(R.string.popup_startup_sample_issue));
            descriptionView.setText(getString(R.string.popup_startup_sample_description));
            offerButton.setText(getString(R.string.popup_startup_free_sample_button));
            offerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 3005 means the free sample was chosen. Unlike the other options, this one is
                    // not tracked.
                    setResult(3005);
                    choseOption = true;
                    finish();
                }
            });

        }



    }

    private void loadCover(){
        ImageLoader.getInstance(this)
                .loadImage(issue.getLowCoverUrl(), coverImage);
    }


    private void bindViews(){
        coverImage = findViewById(R.id.popup_welcome_imageview);
        titleView = findViewById(R.id.popup_welcome_title);
        descriptionView = findViewById(R.id.popup_welcome_description);
        offerButton = findViewById(R.id.popup_welcome_button_offer);

        restoreButton = findViewById(R.id.popup_welcome_button_restore);
        homeButton = findViewById(R.id.popup_welcome_button_home);

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.trackEventWithLabel(context, "WelcomeDialog", "SelectedOption", "Restore");
                // 3006 asks the caller to restore purchases.
                setResult(3006);
                choseOption = true;
                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home sets no result, so the caller gets the default result. It still marks a
                // choice so that finish() is not blocked.
                choseOption = true;
                finish();
            }
        });


    }





    @Override
    public void finish() {
        // only close once an option was chosen or the delay has passed since opening
        if(choseOption || System.currentTimeMillis() >= (openedAtMillis + FINISH_DELAY_MS)){
            super.finish();
        }
    }
}
