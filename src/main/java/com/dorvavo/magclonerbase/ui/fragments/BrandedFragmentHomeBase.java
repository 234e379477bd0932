/*
 * Home store screen that holds back its issue list until it has decided whether to show a welcome
 * tour. onCreateView builds the magazine, binds the views, and then shows the issues it already
 * has, starts a load, or restores saved state. showBestPriceText and showFreeTrialText set a flag
 * each when issue or subscription prices arrive. Once scheduleSpecialsPeek passes, showWelcomeTour
 * may start the tour activity, mark it as seen and call onIssuesReady again after 500 ms. While
 * the tour is pending, onIssuesReady passes on to the base only when an issue is already owned.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.activities.ActivityWelcomeTourBranded;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.Logger;

public abstract class BrandedFragmentHomeBase extends BaseStoreIssuesFragment {

    private static final String LOG_TAG3 = "BrandedFragmentHomeBase";
    /**
     * Limits the tour to one start per fragment instance, and lets the delayed onIssuesReady call
     * pass through once set.
     */
    private boolean welcomeShown;
    private boolean issuePricesAdded;
    private boolean subscriptionPricesAdded;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        subsPriceLoaded = true;
        context = getActivity();
        magazine = AppHelper.createMagazine(context);

        View v = inflater.inflate(R.layout.fragment_home_store, container, false);
        bindViews(v);

        //if issues not loaded then load or refresh them
        if (issues != null) {
            // Issues already present skip the loading screen and go straight to display.
            loadingScreen.setVisibility(View.GONE);
            onIssuesReady();
        } else {
            loadingScreen.setVisibility(View.VISIBLE);
            // A fresh start loads data, while a recreated fragment restores its saved state
            // instead of loading again.
            if (savedInstanceState == null) {
                refreshData(false);
                computeScrollOffset();
                updateListPadding();
            } else {
                restoreState(savedInstanceState);
            }
        }

        return v;
    }

    @Override
    protected void onIssuesReady() {

        Logger.verbose(LOG_TAG3, "doLoadedIssues");

        // When the tour is still due, the issues are displayed now only if one is owned, and
        // welcomeShown is set so the tour never starts. Otherwise display waits for
        // showWelcomeTour.
        if (!welcomeShown && (!hasSeenWelcomeScreen()) && showSpecialsPanel()) {
            if (hasOwnedIssue()) {
                welcomeShown = true;
                super.onIssuesReady();
            }
        } else {
            super.onIssuesReady();
        }
    }

    private void showWelcomeTour() {
        Logger.verbose(LOG_TAG3, "showWelcomeTour");

        if (showSpecialsPanel()) {
            //check whether an issue is already owned
            if (hasOwnedIssue()) {
                //an issue is owned, no welcome tour
            } else {
                //check whether the welcome screen was seen before
                if (!hasSeenWelcomeScreen()) {
                    //if not already shown
                    if (!welcomeShown) {
                        welcomeShown = true;
                        // The tour receives the current issues and subscriptions.
                        ActivityWelcomeTourBranded.start(this, issues, subscriptions);
                        // This is the key hasSeenWelcomeScreen reads, so the tour will not show
                        // again on later launches.
                        AppPreferences.setBooleanPref(context, "prefsseenwelcomescreen", true);
                        Handler handler = new Handler();
                        // After 500 ms onIssuesReady runs again, and because welcomeShown is now
                        // true it goes straight to the base display.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onIssuesReady();
                            }
                        }, 500);
                        Logger.verbose(LOG_TAG3, "Starting to show welcome tour");
                    }
                }
            }
        }
    }

    private boolean hasOwnedIssue() {

        boolean owned = false;
        // When isOptionOne is true, this check and hasSeenWelcomeScreen both report false, so
        // neither ownership nor the seen flag blocks the tour.
        if (!FeatureFlags.isOptionOne()) {
            for (Issue issue : issues) {
                if (issue.isOwned()) {
                    owned = true;
                    break;
                }
            }
        }

        return owned;
    }

    private boolean hasSeenWelcomeScreen() {
        boolean shown = false;
        if (!FeatureFlags.isOptionOne()) {
            shown = AppPreferences.getBooleanPref(context, "prefsseenwelcomescreen");
        }
        return shown;
    }

    private boolean showSpecialsPanel() {
        boolean showSpecials = false;
        if (AppParamPrefs.isShowWelcome(context)) {
            Logger.verbose(LOG_TAG3, "shouldShowWelcome");
            // This reads the first issue, so an empty issue list shows no specials. The first issue must
            // be paid, and at least one subscription must exist.
            showSpecials = !issues.isEmpty() && !issues.get(0).isFree() && (subscriptions != null && subscriptions.getSubsInfoAppData() != null && subscriptions.getSubsInfoAppData().size() > 0);
        }
        return showSpecials;
    }


    abstract protected void updateListPadding();

    abstract protected void computeScrollOffset();

    protected void showBestPriceText() {
        issuePricesAdded = true;
        Logger.verbose(LOG_TAG3, "Issue prices added");
        if (scheduleSpecialsPeek()) {
            showWelcomeTour();
        }
    }

    protected void showFreeTrialText() {
        subscriptionPricesAdded = true;
        Logger.verbose(LOG_TAG3, "Subscription prices added");
        if (scheduleSpecialsPeek()) {
            showWelcomeTour();
        }
    }

    private boolean scheduleSpecialsPeek() {
        // Issue prices must always be in. Subscription prices are needed only when subscriptions
        // exist and a subscription can be bought. For example, issue prices loaded with
        // subscriptions null gives true.
        return issuePricesAdded && (subscriptionPricesAdded || subscriptions == null || !subscriptions.value.canBuySub());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the store popup
        if (requestCode == 6001) {
            // Result codes 6002 and 6003 set pendingAction to 1 before starting an issue purchase
            // or the subscription popup, while 6004 and 6005 only open a popup.
            if (resultCode == 6002) {
                pendingAction = 1;
                startBuyIssue(latestIssue);
            } else if (resultCode == 6003) {
                pendingAction = 1;
                openSubscriptionPopup();
            } else if (resultCode == 6004) {
                openLoginPopup();
            } else if (resultCode == 6005) {
                openIssuePopup(latestIssue, null);
            }
        } else {
            // All other request codes are handled by the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
