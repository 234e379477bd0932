/*
 * Shows a dialog for choosing a subscription. start packs the subscription list, single-issue
 * price, issue and two colours into an intent and launches this activity for a result with request
 * code 1001. onCreate binds the views, then populateSubscriptions reads the extras, loads the
 * cover, fills the price and frequency labels, finds the option with the highest saving and
 * inflates one row per option through bindSubOption. Tapping a row's button while online returns
 * result code 3002 with the chosen SubsInfoAppData and closes the dialog; the options menu adds a
 * help dialog.
 */
package com.dorvavo.magclonerbase.ui.popups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.views.ViewCornerTriangle;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.pricing.SubscriptionPricing;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.ui.PopupBase;

/**
 * Subscription selection popup
 */
public class PopupSubscriptions extends PopupBase {

    /**
     * Intent extra keys shared by start and populateSubscriptions; the two sides must use the same
     * strings for the data to arrive.
     */
    private static final String SUBS_KEY = "subs";
    private static final String PRICE_KEY = "price";
    private static final String ISSUE_KEY = "issue";

    /**
     * Public so the caller can read the chosen SubsInfoAppData from the result intent when the
     * result code is 3002.
     */
    public static final String SELECTED_SUB_KEY = "selectedsub";

    /**
     * Read from the intent in populateSubscriptions and also used by bindSubOption for the
     * frequency, so rows must be bound only after it is set.
     */
    private GetSubscriptions.GetSubscriptionsValue subscriptions;
    private Issue issue;


    private ImageView coverImage;
    private TextView frequencyView;
    private TextView issuePriceView;
    private TextView issuePriceAmountView;
    private LinearLayout subsContainer;




    private Context context;


    /**
     * Caller's onActivityResult sees request code 1001; singleIssuePrice may be null or empty, in
     * which case the price labels are hidden.
     */
    public static void start(Fragment fragment, GetSubscriptions.GetSubscriptionsValue subscriptions, String singleIssuePrice, Issue issue, int toolbarColour, int buttonColour){
        Intent intent = new Intent(fragment.getActivity(), PopupSubscriptions.class);
        // pass the data
        intent.putExtra(SUBS_KEY, subscriptions);
        intent.putExtra(PRICE_KEY, singleIssuePrice);
        intent.putExtra(ISSUE_KEY, issue);
        // Colour extras use literal keys rather than the constants above, so any reader must match
        // these exact strings.
        intent.putExtra("toolbar_colour", toolbarColour);
        intent.putExtra("button_colour", buttonColour);
        fragment.startActivityForResult(intent, 1001);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_subscriptions);
        setCompactDialogLayout();

        context = this;

        bindViews();

        // Builds the whole content before setUpToolbar runs; if subscriptions are missing only an
        // error is logged and the rows stay empty.
        populateSubscriptions();

        setUpToolbar();
    }



    private void bindViews(){
        coverImage = findViewById(R.id.popup_subscriptions_imageview_cover);
        frequencyView = findViewById(R.id.popup_subscriptions_textview_frequency_amount);
        issuePriceView = findViewById(R.id.popup_subscriptions_textview_issue_price);
        issuePriceAmountView = findViewById(R.id.popup_subscriptions_textview_issue_price_amount);
        subsContainer = findViewById(R.id.popup_subscriptions_linearlayout_subs);
    }


    private void populateSubscriptions(){
        subscriptions = (GetSubscriptions.GetSubscriptionsValue)getIntent().getParcelableExtra(SUBS_KEY);
        if(subscriptions == null) {
            // nothing to show
            Logger.error("PopupSubscription", "Subscriptions were null");
        } else {

            // Only read when subscriptions exist; issue is needed for the cover URL and for every
            // SubscriptionPricing built below.
            issue = getIntent().getParcelableExtra(ISSUE_KEY);

            // load cover
            ImageLoader.getInstance(this)
                    .loadImage(issue.getLowCoverUrl(), coverImage, false);

            // single issue price
            String issuePrice = getIntent().getStringExtra(PRICE_KEY);

            // INVISIBLE rather than GONE keeps the space of both labels, so the layout does not
            // shift when no price is known.
            if(issuePrice == null || issuePrice.equals("")){
                issuePriceAmountView.setVisibility(View.INVISIBLE);
                issuePriceView.setVisibility(View.INVISIBLE);
            } else {
                issuePriceAmountView.setVisibility(View.VISIBLE);
                issuePriceAmountView.setText(issuePrice);
            }

            // Frequency is shown as a plain number, e.g. 12 becomes "12".
            frequencyView.setText(String.valueOf(subscriptions.getFrequency()));

            // populate subs options
            View subView;


            // Find which sub has the highest saving
            int bestValueSubId = 0;
            // With zero or one option no best value is computed, so bestValueSubId stays 0 and the
            // saving check is skipped.
            long bestValueSaving = 0;
            if(subscriptions.getListSubsInfoAppData().size() > 1){
                for(SubsInfoAppData subAppData : subscriptions.getListSubsInfoAppData()){
                    SubscriptionPricing pricing = new SubscriptionPricing(subAppData, issue, subscriptions.getFrequency());
                    // Strictly greater, so on a tie the earlier option wins: savings 10, 20, 20
                    // mark the second option only; an option with 0 percent saving is never
                    // picked.
                    if(pricing.getSavingPercent() > bestValueSaving){
                        bestValueSubId = subAppData.getSubscriptionId();
                        bestValueSaving = pricing.getSavingPercent();
                    }
                }
            }

            for(SubsInfoAppData subAppData : subscriptions.getListSubsInfoAppData()){
                // A fresh row is inflated for each option, so each gets its own views and click
                // listener.
                subView = LayoutInflater.from(this).inflate(R.layout.popup_subscriptions_sub, null, false);

                // set up layout params so views resize to fit
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Weight 1 with wrap-content lets the container share its spare space equally
                // among the rows.
                params.weight = 1f;
                subView.setLayoutParams(params);

                // The best-value banner is chosen by matching subscription id.
                bindSubOption(subAppData, subView, subAppData.getSubscriptionId() == bestValueSubId);
                subsContainer.addView(subView);
            }




        }
    }



    private void bindSubOption(final SubsInfoAppData sub, View subView, boolean isBestvalue){
        // duration first
        TextView durationView = subView.findViewById(R.id.popup_subscriptions_sub_textview_duration);
        durationView.setText(sub.getName(context));

        SubscriptionPricing pricing = new SubscriptionPricing(sub, issue, subscriptions.getFrequency());

        // Example: a saving of 15 gives "15%", later formatted into the save text.
        String savePercent = pricing.getSavingPercent() + "%";
        String perIssuePrice = pricing.getPricePerIssue();


        // colour the per-issue price
        if(perIssuePrice != null && !perIssuePrice.equals("") && pricing.getSavingPercent() > 5){
            try{
                // The per-issue price is only highlighted when it is non-empty and the saving
                // exceeds 5 percent; otherwise the details view keeps its layout text.
                String detailsText = String.format(getString(R.string.subscriptions_price_per_issue), perIssuePrice);
                if(detailsText != null){
                    // indexOf finds the first place the price appears in the formatted text; the
                    // span covers exactly its length, e.g. "£2.50" at index 4 spans 4 to 9.
                    int hightlightStart = detailsText.indexOf(perIssuePrice);
                    int hightlightEnd = detailsText.indexOf(perIssuePrice) + perIssuePrice.length();
                    SpannableString boldSpan = new SpannableString(detailsText);
                    boldSpan.setSpan(new ForegroundColorSpan(resolveColour(buttonColour)), hightlightStart, hightlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView detailsView = subView.findViewById(R.id.popup_subscriptions_sub_textview_details);
                    detailsView.setText(boldSpan);
                }
            } catch(NullPointerException ex){
                ex.printStackTrace();
            }
        }

        // free trial
        if(sub.hasFreeTrial() && sub.getTrialLengthDays() > 0){
            // A free trial with a positive length takes precedence over the save text; both write
            // to the same details2 view.
            String trialText = String.format(getString(R.string.subscriptions_free_trial_length), sub.getTrialLengthDays(), sub.getHumanPrice());

            TextView saveView2 = subView.findViewById(R.id.popup_subscriptions_sub_textview_details2);
            saveView2.setText(trialText);

        } else if(pricing.getSavingPercent() > 5){
            // saving (only > 5% saving is shown)
            String saveText = String.format(getString(R.string.subscriptions_save_percentage), savePercent);

            TextView saveView2 = subView.findViewById(R.id.popup_subscriptions_sub_textview_details2);
            saveView2.setText(saveText);
        }

        AppCompatButton subButton = subView.findViewById(R.id.popup_subscriptions_sub_button);
        // button text
        if(sub.hasFreeTrial()){
            // Free-trial options show the trial label on the button even when the trial length is
            // zero, while the details line above needs a positive length.
            subButton.setText(R.string.subscriptions_start_trial);
        } else {
            subButton.setText(sub.getHumanPrice());
        }

        // Set button colour
        if(buttonColour != 0){
            // A buttonColour of 0 leaves the layout's own tint in place.
            subButton.setSupportBackgroundTintList(ColorStateList.valueOf(buttonColour));
        }

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network a toast is shown and the dialog stays open with no result set.
                if(!DeviceUtils.isNetworkAvailable(context)){
                    DialogHelper.showSaveToast(context);
                } else {
                    // return the selected sub to the caller
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(SELECTED_SUB_KEY, sub);
                    // Result 3002 carries the tapped option's SubsInfoAppData under
                    // SELECTED_SUB_KEY.
                    setResult(3002, returnIntent);
                    // track the selected subscription
                    AnalyticsTracker.trackEventWithLabel(context, "Homepage", "Subscriptions", "ClickSubscription_" + (sub.isAutorenewable() ? sub.getNumberOfMonths() + "_Months" : sub.getNumberOfIssues() + "_Issues"));
                    // Event label example: an auto-renewing 12-month option gives
                    // "ClickSubscription_12_Months", a 6-issue option gives
                    // "ClickSubscription_6_Issues".
                    finish();
                }

            }
        });

        // best value banner treatment
        if(isBestvalue){
            // Only the row matching bestValueSubId shows the banner; the triangle is recoloured
            // only when buttonColour is non-zero.
            View bestValueView = subView.findViewById(R.id.popup_subscriptions_sub_best_value);
            bestValueView.setVisibility(View.VISIBLE);

            if(buttonColour != 0){
                ViewCornerTriangle subMostPopularView = subView.findViewById(R.id.popup_subscriptions_triangle);
                subMostPopularView.setColour(buttonColour);
            }


        }



    }




    // .................................................................................
    //  OPTIONS MENU
    // .................................................................................

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subscription_details, menu);
        // Returning true makes the inflated subscription_details menu visible.
        return(true);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        // Only the info item is handled here; every other item, including the toolbar's own, goes
        // to the superclass.
        if (id == R.id.menu_subs_info) {
            showHelpDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }





    /**
     * Builds a cancelable help dialog from popup_subscriptions_help with an OK button that only
     * dismisses it.
     */
    private void showHelpDialog(){
        try{

            // build alert dialog
            View dialogView = LayoutInflater.from(context).inflate(R.layout.popup_subscriptions_help, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView)
                .setTitle(R.string.menu_subs_info)
                .setPositiveButton(R.string.ok
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true);

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } catch(Exception ex){
            // Any failure while inflating or showing the dialog is printed and ignored, leaving
            // the popup open.
            ex.printStackTrace();
        }
    }


}
