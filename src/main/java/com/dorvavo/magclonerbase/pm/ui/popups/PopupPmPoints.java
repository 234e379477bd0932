/*
 * Fetches the account's pending points and then shows a dialog that explains points. Every reply,
 * including an error, ends in the dialog, and the pending total is added only when a list came
 * back.
 */
package com.dorvavo.magclonerbase.pm.ui.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMPointsData;

/**
 * Explains the account points and adds the points still pending, fetched when it is opened.
 */
public class PopupPmPoints {

    /**
     * context supplies the strings and the request; activity hosts the dialog and is checked
     * before the dialog shows.
     */
    public static void show(final Context context, final Activity activity) {
        MagazineStoreApi.getInstance(context).fetchPointsData(context, new Response.Listener<GetPMPointsData>() {
            @Override
            public void onResponse(GetPMPointsData response) {
                String message = context.getString(R.string.pm_points_info);
                if (response != null && response.value != null) {
                    int pending = 0;
                    // Sums every pending entry, so amounts of 50 and 25 give 75, shown after a
                    // blank line; an empty list gives 0.
                    for (PMPointsData data : response.value) {
                        pending = pending + data.getAmount();
                    }
                    message = message + "\n\n" + context.getString(R.string.pm_points_pending, pending);
                }
                showDialog(activity, message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(activity, context.getString(R.string.pm_points_info));
            }
        }, true);
    }

    private static void showDialog(Activity activity, String message) {
        // The answer can come after the screen has closed.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.pm_points_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
