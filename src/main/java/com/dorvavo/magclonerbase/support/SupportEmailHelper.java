/*
 * Opens the system share chooser with an email draft addressed to the help address. The draft has
 * a subject and a body footer describing the app, account and device. The three public methods
 * differ only in chooser text and subject; all of them build the same body in buildSupportMessage
 * and send it through sendEmail.
 */
package com.dorvavo.magclonerbase.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.DeviceUtils;

public class SupportEmailHelper {

    private static final String HELP_EMAIL_ADDRESS = "help@reader-support.example";
    private static final String HELP_EMAIL = "help@reader-support.example";


    public static void sendHelpEmail(Context context) {
        sendEmail(context, HELP_EMAIL, context.getString(R.string.help_send_help_email),
                context.getString(R.string.help_android_app_help), buildSupportMessage(context));
    }



    public static void sendHelpEmailWithSubject(Context context, String subject) {
        sendEmail(context, HELP_EMAIL, context.getString(R.string.help_send_help_email),
                subject, buildSupportMessage(context));
    }


    public static void sendFeedbackEmail(Context context, String subject) {
        String message = buildSupportMessage(context);
        sendEmail(context, HELP_EMAIL, context.getString(R.string.help_send_feedback_email), subject, message);
    }



    @NonNull
    private static String buildSupportMessage(Context context) {
        // Account details supply the user id for every message and the username when the account
        // is not the current user.
        AccountManager2.AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        String title = context.getString(R.string.app_name);
        String version = "4.13.3";
        String deviceType = Build.MODEL;
        int osVersion = Build.VERSION.SDK_INT;
        // The platform label in brackets comes from DeviceUtils.isTablet: "Amazon" when it returns
        // true, otherwise "Google".
        String messageFooter = context.getString(R.string.help_email_info_description) + "\n\nApp Title: " + title
                + " | Android (" + ((DeviceUtils.isTablet(context)) ? "Amazon" : "Google")  + ")\nVersion: " + version + "\nAccount: "
                + accountDetails.getUserId() + "\nDevice Type: " + deviceType + "\nOS Version: " + osVersion;

        // The user's email is added only when isCurrentUser returns false.
        if (!accountDetails.isCurrentUser(context)) {
            messageFooter += "\nUser Email: " + accountDetails.getUsername();
        }
        return messageFooter;
    }



    private static void sendEmail(Context context, String emailAddress, String chooserText, String subject,
                                  String message) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("plain/text");
            // EXTRA_EMAIL expects an array of addresses, even for a single recipient.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // createChooser makes the user pick an app even when a default mail app is set; any
            // failure here, such as no app handling the intent, is swallowed and nothing is shown.
            context.startActivity(Intent.createChooser(sendIntent, chooserText));
        } catch (Exception ex) {

        }
    }
}
