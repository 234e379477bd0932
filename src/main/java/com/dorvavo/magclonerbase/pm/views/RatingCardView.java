/*
 * Shows an in-feed card that asks for a star rating and then turns into one of two follow-up
 * prompts. Picking 4 or more stars moves to the happy state, which offers the store listing. Fewer
 * stars move to the feedback state, which offers a feedback email. The state set by those prompts
 * decides what each button does in onClick, and every branch records the user's choice in
 * AppPreferences before calling notifyClicked.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.AppHelper;

/**
 * Encouraging rating from users:
 * Rather than prompting users to rate on the App Store immediately, instead ask if they are happy with the app.
 * If they are, offer to ask them to rate on the App Store.
 * If they are not happy with the app, offer to send feedback instead.
 */
public class RatingCardView extends BaseCard implements View.OnClickListener {


    /**
     * Card phases; the current one is held in state and read by onClick to decide what a button
     * press means.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_HAPPY = 1;
    private static final int STATE_FEEDBACK = 2;
    private TextView titleView;
    private TextView subtitleView;
    private RatingBar ratingBar;
    private Button negativeButton;
    private Button positiveButton;
    private int state = STATE_INITIAL;
    /**
     * Ratings of this value or above count as happy, so 4 and 5 stars lead to the store prompt and
     * anything below 4 leads to feedback.
     */
    private static final int HAPPY_STAR_THRESHOLD = 4;

    public RatingCardView(Context context) {
        super(context);
        initViews(context);
    }

    private void reserved() {

    }

    private void initViews(Context context) {
        // In a layout-editor preview nothing is inflated and every view field stays null.
        if (isInEditMode())
            return;

        LayoutInflater.from(getContext()).inflate(R.layout.pm_card_rating, this, true);

        titleView = (TextView) findViewById(R.id.pm_card_rating_title);
        subtitleView = (TextView) findViewById(R.id.pm_card_rating_subtitle);
        ratingBar = (RatingBar) findViewById(R.id.pm_card_rating_rating_bar);
        negativeButton = (Button) findViewById(R.id.pm_card_rating_btn_negative);
        positiveButton = (Button) findViewById(R.id.pm_card_rating_btn_positive);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The prompt methods change state before any button can be pressed, so onClick
                // sees the new phase.
                if (rating >= HAPPY_STAR_THRESHOLD) {
                    showHappyPrompt();
                } else {
                    showFeedbackPrompt(rating);
                }
                // Disabling the bar after the first change keeps the card in the prompt chosen
                // first; a second rating cannot switch it.
                ratingBar.setEnabled(false);
            }
        });

        // Both buttons share one handler, which tells them apart by comparing the clicked view
        // with positiveButton.
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        switch (state) {
            case STATE_INITIAL:
                // Positive=Remind me later
                if (v == positiveButton) {
                    // remember to show me later
                    AppPreferences.resetRatingTimer(getContext());
                } else {
                    // remember to never show me again
                    AppPreferences.setSeenRating(getContext());
                }
                notifyClicked();
                break;
            case STATE_HAPPY:
                // Positive=rate
                if (v == positiveButton) {
                    rateOnStore();
                }
                // dont show the prompt again
                AppPreferences.setSeenRating(getContext());
                notifyClicked();
                break;
            case STATE_FEEDBACK:
                // positive=Send feedback
                if (v == positiveButton) {
                    sendFeedbackEmail();
                }
                // dont show the prompt again
                AppPreferences.setSeenRating(getContext());
                notifyClicked();
                break;
        }
    }

    private void showFeedbackPrompt(float rating) {
        state = STATE_FEEDBACK;
        // This is an exact comparison: only a rating of 3.0 gets the improvement text, while 1, 2
        // or any other value below 4 gets the sorry text.
        if (rating == 3) {
            titleView.setText(R.string.rating_can_we_improve);
            subtitleView.setText(R.string.rating_send_improvements_subtitle);
        } else {
            titleView.setText(R.string.rating_sorry_to_hear);
            subtitleView.setText(R.string.rating_feeback_subtitle);
        }
        // Only the positive button's text changes; the negative button keeps its initial label in
        // every phase.
        positiveButton.setText(R.string.rating_continue);
    }

    private void showHappyPrompt() {
        state = STATE_HAPPY;
        // user has clicked 4-5 stars and thus are happy
        titleView.setText(R.string.rating_happy_title);
        subtitleView.setText(R.string.rating_happy_subtitle);
        positiveButton.setText(R.string.rating_continue);
    }

    private void rateOnStore() {
        // Passes this app's own package name, so the listing opened is for the running app.
        AppHelper.openStoreListing(getContext(), getContext().getPackageName());
    }

    private void sendFeedbackEmail() {
        SupportEmailHelper.sendFeedbackEmail(getContext(), "Android App Feedback");
    }

}
