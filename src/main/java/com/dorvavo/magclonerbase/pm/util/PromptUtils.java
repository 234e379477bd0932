/*
 * Decides whether signup and rating prompts may be shown, based on account state and stored
 * preferences.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.content.Context;

import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.account.AccountManager2;

public class PromptUtils {


    private static final int MIN_LATEST_ISSUES = 5;

    public static boolean canShowPrompt(Context context){
        AccountManager2.AccountDetails account = AccountManager2.getAccountDetails(context);

        // All three must hold: the account is the current user, the signup screen has not been
        // dismissed, and the remind-me period has expired.
        return account.isCurrentUser(context) && !AppPreferences.hasDismissedSignupScreen(context)  && AppPreferences.isRemindMeExpired(context);

    }
    public static boolean hasEnoughIssues(Context context, int noLatestIssues) {
        // Fewer than five latest issues always gives false; from five on, the stored rating prompt
        // preference decides.
        if (noLatestIssues < MIN_LATEST_ISSUES) {
            return false;
        } else {
            return AppPreferences.shouldShowRatingPrompt(context);
        }

    }

}
