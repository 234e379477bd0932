/*
 * Asks the user whether to continue to the magazine that InstallReferrer holds as a deep link
 * target, and passes the answer and that magazine to a callback. When no such magazine is found,
 * no dialog is shown and the callback is not called.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.InstallReferrer;
import com.dorvavo.magclonerreader.datamodel.Magazine;

public class ContinueDialog {

    public interface ContinueCallback{
         void onChoice(boolean willContinue, Magazine magazine);
    }

    public static void showContinueDialog(final Context context, final ContinueCallback callback){
        final Magazine magazine = InstallReferrer.getDeeplinkMagazine(context);

        if(magazine != null){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener: the positive button reports true and the
                // negative button reports false.
                callback.onChoice(which == DialogInterface.BUTTON_POSITIVE, magazine);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title and message strings are format patterns filled in with the magazine name.
        builder.setMessage(String.format(context.getString(R.string.deeplink_continue_dialog_message), magazine.getName()))
                .setTitle(String.format(context.getString(R.string.deeplink_continue_dialog_title), magazine.getName()))
                .setPositiveButton(context.getString(R.string.deeplink_continue_dialog_continue), dialogClickListener)
                .setNegativeButton(context.getString(R.string.deeplink_continue_dialog_cancel), dialogClickListener)
                .setCancelable(true);

        final AlertDialog alert = builder.create();
        // Cancelling the dialog, for example with back, also reports false, so the callback hears
        // about a choice even when no button was pressed.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onChoice(false, magazine);
            }
        });
        alert.show();}


    }
}
